<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Two revisions of a wiki page, an item or an SCM file side by side (AbstractDiffViewerController and its wiki page,
     item, item pair and SCM file controllers, e.g. /proj/wiki/compareWikiPageRevisions.spr?doc_id=&revision1=&revision2=):
     diff (the rendered difference), pageTitle, command (revisionInfo1/revisionInfo2: revision, changeDate, changedBy,
     comment; diffRenderers, diffRendererSelected, allowWrap, parametersToKeep), getRevisionsAjaxUrl (the revisions of
     the entity as JSON). --%>
<html>
<head><title><c:out value="${pageTitle}"/></title></head>
<body>
<h1><c:out value="${pageTitle}"/></h1>
<ui:globalMessages/>
<form method="get" action="">
	<c:forEach items="${command.parametersToKeep}" var="kept"><input type="hidden" name="<c:out value="${kept.key}"/>" value="<c:out value="${kept.value}"/>"/></c:forEach>
	<table class="formTableWithSpacing" id="revisions">
		<tr>
			<td><spring:message code="scm.diffviewer.revision1.label" text="Revision"/>: <input type="text" name="revision1" size="10" value="<c:out value="${command.revisionInfo1.revision}"/>"/>
				<c:if test="${not empty command.revisionInfo1.changeDate}">(<c:out value="${command.revisionInfo1.changedBy}"/>, <fmt:formatDate value="${command.revisionInfo1.changeDate}" type="both" dateStyle="medium" timeStyle="short"/>)</c:if></td>
			<td><spring:message code="scm.diffviewer.revision2.label" text="Revision"/>: <input type="text" name="revision2" size="10" value="<c:out value="${command.revisionInfo2.revision}"/>"/>
				<c:if test="${not empty command.revisionInfo2.changeDate}">(<c:out value="${command.revisionInfo2.changedBy}"/>, <fmt:formatDate value="${command.revisionInfo2.changeDate}" type="both" dateStyle="medium" timeStyle="short"/>)</c:if></td>
			<td><select name="diffRendererSelected">
				<c:forEach items="${command.diffRenderers}" var="renderer"><option value="${renderer}"<c:if test="${renderer eq command.diffRendererSelected}"> selected="selected"</c:if>>${renderer}</option></c:forEach>
			</select></td>
			<td><label><input type="checkbox" name="swap" value="true"/> <spring:message code="scm.diffviewer.swap.label" text="Swap"/></label></td>
			<td><input type="submit" class="button" value="<spring:message code="wiki.compare.label" text="Compare"/>"/></td>
		</tr>
	</table>
</form>
<div id="diffContainer" class="diff"${command.allowWrap ? '' : ' style="white-space:nowrap"'}>${diff}</div>
</body>
</html>
