<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tracker" uri="trackertaglib" %>
<%-- TraceabilityMatrixController.showTrackerSelector (GET /proj/tracker/traceabilitymatrix.spr?proj_id): chooses the two
     trackers (and their views) of the traceability matrix, shown by /proj/tracker/traceabilitymatrix2.spr; those of the request
     (a tracker menu's Traceability Matrix: tracker_id, h_view_id, v_tracker_id, v_view_id) chosen. --%>
<html>
<head><title><spring:message code="tracker.traceability.matrix.label" text="Traceability matrix"/></title></head>
<body>
<tracker:itemsStat proj_id="${projectId}" var="trackerStats"/>
<form action="<c:url value="/proj/tracker/traceabilitymatrix2.spr"/>" method="get">
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="tracker.traceability.matrix.horizontal" text="Horizontal tracker (columns)"/>:</td>
<td><select name="tracker_id"><c:forEach items="${trackerStats}" var="stat"><option value="${stat.tracker.id}" <c:if test="${stat.tracker.id == param.tracker_id}">selected="selected"</c:if>><c:out value="${stat.tracker.name}"/></option></c:forEach></select>
<spring:message code="tracker.view.label" text="View"/> <input type="text" name="h_view_id" size="5" value="<c:out value="${empty param.h_view_id ? -2 : param.h_view_id}"/>"/></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.traceability.matrix.vertical" text="Vertical tracker (rows)"/>:</td>
<td><select name="v_tracker_id"><c:forEach items="${trackerStats}" var="stat"><option value="${stat.tracker.id}" <c:if test="${stat.tracker.id == param.v_tracker_id}">selected="selected"</c:if>><c:out value="${stat.tracker.name}"/></option></c:forEach></select>
<spring:message code="tracker.view.label" text="View"/> <input type="text" name="v_view_id" size="5" value="<c:out value="${empty param.v_view_id ? -2 : param.v_view_id}"/>"/></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
</form>
</body>
</html>
