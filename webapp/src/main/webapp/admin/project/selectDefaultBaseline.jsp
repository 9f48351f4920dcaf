<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- ProjectController.showProjectBaselineSelector (/proj/ajax/baselines.spr?proj_id=[&baseline_param_name=&selection_side=]):
     user, locale, project, baselines (ArtifactDto), completedBaselines, baselineParamName, selectionSide, baselineRenderer,
     baselineDecorator. A fragment: each baseline sets the session's default baseline (/proj/ajax/default/baseline.spr). --%>
<div class="baselineSelector" data-selection-side="${selectionSide}">
<table class="displaytag" id="baselineSelector">
	<c:forEach items="${baselines}" var="baseline">
		<tr>
			<td><form method="post" action="<c:url value="/proj/ajax/default/baseline.spr"/>"><input type="hidden" name="baseline_id" value="${baseline.id}"/><input type="submit" value="<spring:message code="project.baselines.select.label"/>"/></form></td>
			<td><c:out value="${baseline.name}"/></td>
			<td><fmt:formatDate value="${baseline.createdAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
		</tr>
	</c:forEach>
	<c:if test="${empty baselines}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</div>
