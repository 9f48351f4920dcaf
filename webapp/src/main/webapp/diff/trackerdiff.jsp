<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerDiffController.getDiff (GET /trackerdiff/trackerdiff.spr?trackerId&version&headVersion): a tracker's settings
     now and in an earlier version (diff: TrackerDiff with its fields); a tracker administrator (enabled) sets chosen
     settings back (POST the same URL: trackerId, trackerVersion, trackerFieldIds). --%>
<html>
<head><title><spring:message code="tracker.diff.title" text="Compare tracker versions"/>: <c:out value="${diff.trackerLabel}"/></title></head>
<body>
<form action="<c:url value="/trackerdiff/trackerdiff.spr"/>" method="post">
<input type="hidden" name="trackerId" value="${tracker.id}"/>
<input type="hidden" name="trackerVersion" value="${diff.trackerVersionNumber}"/>
<table class="displaytag trackerDiff">
<thead><tr><th></th><th><spring:message code="tracker.diff.head" text="Now"/></th><th><spring:message code="issue.version.label" text="Version"/> ${diff.trackerVersionNumber}</th><th></th></tr></thead>
<tbody>
<c:forEach items="${diff.fields}" var="field">
<tr class="${field.different ? 'different' : ''}"><td><spring:message code="${field.headLabel}" text="${field.headLabel}"/></td><td><c:out value="${field.headValue}"/></td><td><c:out value="${field.versionValue}"/></td>
<td><c:if test="${enabled and field.different and field.editable}"><input type="checkbox" name="trackerFieldIds" value="${field.id}"/></c:if></td></tr>
</c:forEach>
</tbody>
</table>
<c:if test="${enabled and diff.differenceCount > 0}"><input type="submit" class="button" value="<spring:message code="tracker.diff.restore" text="Set back the chosen settings"/>"/></c:if>
</form>
</body>
</html>
