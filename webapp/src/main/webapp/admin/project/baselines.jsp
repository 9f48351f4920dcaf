<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ProjectController.showProjectBaselines (/proj/baselines.spr?proj_id=) and ProjectBaselinesController: user, locale,
     baselines / completedBaselines (ArtifactRevision: dto = the baseline artifact), createNewBaseline,
     isBaselineCreationRunning, compareWith, baseline1, baseline2, isComparisonPage, baselineRenderer, baselineDecorator.
     Two baselines are compared on the same page (baseline1, baseline2; compareWith, the tool menu's Show Baseline
     Changes: the first one, chosen). A new baseline of the project is made on the form of /proj/doc/createBaseline.spr
     (createNewBaseline: the page goes straight there). Its filters (baselineFilterActionMenuBuilder: all, the
     project's, the trackers', the folders' baselines). --%>
<c:url var="newBaseline" value="/proj/doc/createBaseline.spr"><c:param name="proj_id" value="${param.proj_id}"/></c:url>
<c:if test="${createNewBaseline}"><c:redirect url="${newBaseline}" context="/"/></c:if>
<html>
<head><title><spring:message code="project.baselines.label"/></title><meta name="module" content="baselines"/></head>
<body>
<h1><spring:message code="project.baselines.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p><a href="${newBaseline}"><spring:message code="baseline.create.label"/></a></p>
<div class="actionBar" id="baselineFilters"><am:actionLink builder="baselineFilterActionMenuBuilder" subject="${requestScope.PROJECT_DTO}"/></div>
<form method="get" action="<c:url value="/proj/baselines.spr"/>">
	<input type="hidden" name="proj_id" value="${param.proj_id}"/>
	<table class="displaytag" id="baselines">
		<thead><tr><th><spring:message code="project.baselines.compare.label"/></th><th><spring:message code="project.name.label"/></th><th><spring:message code="project.description.label"/></th><th><spring:message code="project.createdBy.label"/></th><th><spring:message code="project.createdAt.label"/></th></tr></thead>
		<c:forEach items="${baselines}" var="baseline">
			<tr>
				<td><input type="radio" name="baseline1" value="${baseline.dto.id}"<c:if test="${baseline.dto.id == baseline1 or baseline.dto.id == compareWith}"> checked="checked"</c:if>/> <input type="radio" name="baseline2" value="${baseline.dto.id}"<c:if test="${baseline.dto.id == baseline2}"> checked="checked"</c:if>/></td>
				<td><a href="<c:url value="${baseline.urlLink}"/>"><c:out value="${baseline.dto.name}"/></a></td>
				<td><c:out value="${baseline.dto.description}"/></td>
				<td><tag:userLink user_id="${baseline.dto.owner.id}"/></td>
				<td><fmt:formatDate value="${baseline.dto.createdAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
			</tr>
		</c:forEach>
		<c:if test="${empty baselines}"><tr><td colspan="5"><spring:message code="table.nothing.found"/></td></tr></c:if>
	</table>
	<c:if test="${not empty baselines}"><p><input type="submit" value="<spring:message code="project.baselines.compare.label"/>"/></p></c:if>
</form>
<c:if test="${isComparisonPage}">
	<p><a href="<c:url value="/proj/doc/compareBaselines.spr"><c:param name="baseline1" value="${baseline1}"/><c:param name="baseline2" value="${baseline2}"/></c:url>"><spring:message code="project.baselines.compare.label"/>: #${baseline1} - #${baseline2}</a></p>
</c:if>
</body>
</html>
