<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TraceabilityController.managePresets (GET /traceabilityBrowser/managePresets.spr): the saved traceability browser
     settings of the project; each opens the browser (browserUrl with its urlParams), a project admin deletes them
     (deletePresetUrl: name, proj_id). --%>
<html>
<head><title><spring:message code="tracker.traceability.browser.presets" text="Saved settings"/></title></head>
<body>
<table class="displaytag">
<thead><tr><th><spring:message code="tracker.name.label"/></th><th><spring:message code="tracker.traceability.browser.initial.label" text="Initial items"/></th><th><spring:message code="tracker.traceability.browser.levels.label" text="Levels"/></th><th></th></tr></thead>
<tbody>
<c:forEach items="${settings}" var="setting">
<tr><td><a href="${browserUrl}?${setting.urlParams}<c:if test="${not empty revisionId}">&revision=${revisionId}</c:if>"><c:out value="${setting.name}"/></a></td>
<td><c:forEach items="${setting.initialTrackerParams}" var="p"><c:out value="${p.label}"/> </c:forEach></td>
<td><c:forEach items="${setting.trackerParams}" var="level">[<c:forEach items="${level}" var="p"><c:out value="${p.label}"/> </c:forEach>] </c:forEach></td>
<td><c:if test="${userIsProjectAdmin}"><form action="${deletePresetUrl}" method="post"><input type="hidden" name="name" value="<c:out value="${setting.name}"/>"/><input type="hidden" name="proj_id" value="${projectId}"/><input type="submit" class="linkButton" value="<spring:message code="button.delete"/>"/></form></c:if></td></tr>
</c:forEach>
<c:if test="${empty settings}"><tr><td colspan="4"><spring:message code="tracker.traceability.browser.presets.none" text="No saved settings"/></td></tr></c:if>
</tbody>
</table>
</body>
</html>
