<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Properties of a wiki page (WikiPageMultiActionController.displayWikiPageProperties,
     /proj/wiki/displayWikiPageProperties.spr?doc_id=): documentRevision (the page), pageRevision, isDashboard,
     attributes (name -> value), pageHistory (its versions, paged by pageSize), pageChildren, docComments,
     pageIncomingLinks / pageOutgoingLinks, pageLock, approvalWorkflows, approvalHistory, baselines, canApplyOrRemoveApprovalWorkflow,
     userCanBrowseHistory / userCanDiffRevisions, forwardDocId. Two versions are compared with the diff viewer. --%>
<html>
<head><title><spring:message code="document.properties.label"/>: <c:out value="${documentRevision.name}"/></title></head>
<body>
<h1><a href="<c:url value="${documentRevision.urlLink}"/>"><c:out value="${documentRevision.name}"/></a> - <spring:message code="document.properties.label"/></h1>
<ui:globalMessages/>
<table class="propertyTable" id="pageAttributes">
	<tr><td><spring:message code="document.owner.label"/>:</td><td><tag:userLink user_id="${documentRevision.owner.id}"/></td></tr>
	<tr><td><spring:message code="document.version.label"/>:</td><td><c:out value="${documentRevision.version}"/></td></tr>
	<tr><td><spring:message code="document.lastModifiedBy.tooltip"/>:</td><td><tag:userLink user_id="${documentRevision.lastModifiedBy.id}"/> <fmt:formatDate value="${documentRevision.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<c:if test="${not empty pageLock}"><tr><td><spring:message code="document.locked.label"/>:</td><td><c:out value="${pageLock}"/></td></tr></c:if>
	<c:forEach items="${attributes}" var="attribute">
		<tr><td><c:out value="${attribute.key}"/>:</td><td><c:out value="${attribute.value}"/></td></tr>
	</c:forEach>
</table>

<c:if test="${userCanBrowseHistory}">
	<h3><spring:message code="document.history.label" text="History"/></h3>
	<form method="get" action="<c:url value="/proj/wiki/compareWikiPageRevisions.spr"/>">
		<input type="hidden" name="doc_id" value="${documentRevision.id}"/>
		<table class="displaytag" id="pageHistory">
			<thead><tr><th></th><th><spring:message code="document.version.label"/></th><th><spring:message code="document.lastModifiedBy.tooltip"/></th><th><spring:message code="document.modifications.label"/></th><th><spring:message code="document.comment.label"/></th><th></th></tr></thead>
			<c:forEach items="${pageHistory.list}" var="version" varStatus="st">
				<tr>
					<td><input type="radio" name="revision1" value="${version.version}"<c:if test="${st.index == 1}"> checked="checked"</c:if>/><input type="radio" name="revision2" value="${version.version}"<c:if test="${st.first}"> checked="checked"</c:if>/></td>
					<td><a href="<c:url value="/proj/wiki/displayWikiPageRevision.spr"><c:param name="doc_id" value="${documentRevision.id}"/><c:param name="version" value="${version.version}"/></c:url>"><c:out value="${version.version}"/></a></td>
					<td><tag:userLink user_id="${version.lastModifiedBy.id}"/></td>
					<td><fmt:formatDate value="${version.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
					<td><c:out value="${version.comment}"/></td>
					<td><c:if test="${not st.first}"><a href="<c:url value="/proj/wiki/restoreWikiPageRevision.spr"><c:param name="doc_id" value="${documentRevision.id}"/><c:param name="version" value="${version.version}"/></c:url>"><spring:message code="document.version.restore.label"/></a></c:if></td>
				</tr>
			</c:forEach>
		</table>
		<c:if test="${userCanDiffRevisions and pageHistory.fullListSize > 1}"><input type="submit" class="button" value="<spring:message code="wiki.compare.label" text="Compare"/>"/></c:if>
	</form>
</c:if>

<c:if test="${not empty pageChildren}">
	<h3><spring:message code="wiki.children.label" text="Child pages"/></h3>
	<ul><c:forEach items="${pageChildren}" var="child"><c:set var="childPage" value="${child['class'].simpleName eq 'ArtifactRevision' ? child.dto : child}"/><li><a href="<c:url value="${childPage.urlLink}"/>"><c:out value="${childPage.name}"/></a></li></c:forEach></ul>
</c:if>

<h3><spring:message code="wiki.links.label" text="References"/></h3>
<table class="displaytag" id="pageLinks">
	<c:forEach items="${pageIncomingLinks}" var="link"><tr><td>&larr;</td><td><c:out value="${link}"/></td></tr></c:forEach>
	<c:forEach items="${pageOutgoingLinks}" var="link"><tr><td>&rarr;</td><td><c:out value="${link}"/></td></tr></c:forEach>
	<c:if test="${empty pageIncomingLinks and empty pageOutgoingLinks}"><tr><td colspan="2"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>

<c:set var="approvalArtifact" value="${documentRevision}"/><c:set var="approvalForwardUrl" value="/proj/wiki/displayWikiPageProperties.spr?doc_id=${documentRevision.id}"/>
<%@ include file="/WEB-INF/jspf/artifactApproval.jspf" %>
<c:if test="${not empty approvalHistory}">
	<h3><spring:message code="document.approval.history.label" text="Approval history"/></h3>
	<ul><c:forEach items="${approvalHistory}" var="entry"><li><c:out value="${entry}"/></li></c:forEach></ul>
</c:if>

<c:if test="${not empty baselines}">
	<h3><spring:message code="project.baselines.label"/></h3>
	<ul><c:forEach items="${baselines}" var="baseline"><li><c:out value="${baseline.name}"/></li></c:forEach></ul>
</c:if>

<h3><spring:message code="wiki.comments.label" text="Comments and attachments"/></h3>
<ul id="docComments">
	<c:forEach items="${docComments}" var="comment">
		<li><c:out value="${comment.dto.description}"/> (<tag:userLink user_id="${comment.dto.lastModifiedBy.id}"/>)
			<c:forEach items="${comment.attachments}" var="attachment"> <a href="<c:url value="${attachment.urlLink}"/>"><c:out value="${attachment.dto.name}"/></a></c:forEach></li>
	</c:forEach>
</ul>
</body>
</html>
