<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TraceabilityMatrixController.showMatrix (GET /proj/tracker/traceabilitymatrix2.spr): the items of one tracker (columns)
     against those of another (rows); a cell shows the dependency between the two (dependencyMap[vertical][horizontal]:
     H2V, V2H, BI). When editable, a cell's dependency is changed through /proj/tracker/updatedependency.spr
     (task_id, v_task_id, direction, propagateSuspected). --%>
<html>
<head><title><spring:message code="tracker.traceability.matrix.label" text="Traceability matrix"/></title></head>
<body>
<p><c:out value="${horizontalTracker.name}"/> (<c:out value="${horizontalTrackerView.name}"/>) &times; <c:out value="${verticalTracker.name}"/> (<c:out value="${verticalTrackerView.name}"/>)
 | <a href="${exportLink}"><spring:message code="tracker.traceability.matrix.export" text="Export to Excel"/></a></p>
<table class="displaytag traceabilityMatrix">
<thead><tr><th></th><c:forEach items="${horizontalTrackerItems}" var="h"><th><a href="<c:url value="${h.urlLink}"/>" title="<c:out value="${h.name}"/>">${h.id}</a></th></c:forEach></tr></thead>
<tbody>
<c:forEach items="${verticalTrackerItems}" var="v">
<tr><th><a href="<c:url value="${v.urlLink}"/>"><c:out value="${v.keyAndId}"/></a> <c:out value="${v.name}"/></th>
<c:forEach items="${horizontalTrackerItems}" var="h">
<c:set var="dependency" value="${dependencyMap[v.id][h.id]}"/>
<td class="dependency" data-h="${h.id}" data-v="${v.id}">
<c:choose>
<c:when test="${allowEditingTraceabilityMatrix and editable}">
<select onchange="updateDependency(this)"><c:forEach items="${['NONE','H2V','V2H','BI']}" var="d"><option value="${d}" <c:if test="${d == (empty dependency ? 'NONE' : dependency.direction.name())}">selected="selected"</c:if>>${d == 'NONE' ? '' : (d == 'H2V' ? '&darr;' : (d == 'V2H' ? '&rarr;' : '&harr;'))}</option></c:forEach></select>
</c:when>
<c:otherwise><c:if test="${not empty dependency}">${dependency.direction}</c:if></c:otherwise>
</c:choose>
</td>
</c:forEach>
</tr>
</c:forEach>
</tbody>
</table>
<script type="text/javascript">
function updateDependency(select) {
	var cell = select.parentNode;
	var body = new URLSearchParams();
	body.append("task_id", cell.getAttribute("data-h"));
	body.append("v_task_id", cell.getAttribute("data-v"));
	body.append("direction", select.value);
	body.append("propagateSuspected", "false");
	fetch("<c:url value="/proj/tracker/updatedependency.spr"/>", {method: "POST", credentials: "same-origin", body: body})
		.then(function(response) { if (!response.ok) { alert(response.status); } });
}
</script>
</body>
</html>
