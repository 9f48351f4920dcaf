<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- VersionStatsController.displayConfigurationPage (GET /bugs/tracker/versionStats/configuration.spr): which related items
     the release statistics follow: the direction (directionInput: INCOMING, OUTGOING, BOTH_WAY) and the tracker types
     left out (excludedTrackerTypes: ids separated by commas), saved to submitUrl. --%>
<html>
<head><title><spring:message code="cmdb.version.relations.configuration" text="Related items"/></title></head>
<body>
<form action="${submitUrl}" method="post" onsubmit="var ids = []; this.querySelectorAll('input.type:checked').forEach(function(b) { ids.push(b.value); }); this.elements['excludedTrackerTypes'].value = ids.join(','); return true;">
<input type="hidden" name="excludedTrackerTypes" value=""/>
<p><label><input type="radio" name="directionInput" value="INCOMING" <c:if test="${icomingRelationsEnabled}">checked="checked"</c:if>/> <spring:message code="issue.relations.incoming.label" text="Incoming"/></label>
<label><input type="radio" name="directionInput" value="OUTGOING" <c:if test="${outgoingRelationsEnabled}">checked="checked"</c:if>/> <spring:message code="issue.relations.outgoing.label" text="Outgoing"/></label>
<label><input type="radio" name="directionInput" value="BOTH_WAY" <c:if test="${bothRelationDirectionsEnabled}">checked="checked"</c:if>/> <spring:message code="issue.relations.both.label" text="Both"/></label></p>
<p><spring:message code="tracker.traceability.browser.excludedTypes" text="Tracker types left out"/>:<br/>
<c:forEach items="${availableTrackerTypes}" var="type"><c:set var="excluded" value="${false}"/><c:forEach items="${excludedTrackerTypes}" var="e"><c:if test="${e == type.id or e == type}"><c:set var="excluded" value="${true}"/></c:if></c:forEach>
<label><input type="checkbox" class="type" value="${type.id}" <c:if test="${excluded}">checked="checked"</c:if>/> <spring:message code="tracker.type.${type.name}" text="${type.name}"/></label> </c:forEach></p>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
</body>
</html>
