<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A wiki page (or dashboard) at /wiki/{id} and /proj/wiki/displayWikiPageRevision.spr?doc_id=&revision=
     (WikiPageMultiActionController.displayWikiPage): wikiPage, pageRevision, pageContent (HTML), canEditPage/canEdit,
     PAGE_LOCKER, navBarPage/navBarContent, pageChildren, docComments (comment groups with attachments), entityLabels,
     entitySubscription, userCanBrowseHistory/userCanDiffRevisions, dashboard/editable/projectId for dashboards,
     errorMessages when the page is deleted or not readable. --%>
<html>
<head><title><c:out value="${wikiPage.name}"/></title><meta name="module" content="${wikiPage.trackerPage ? 'tracker' : 'wikispace'}"/></head>
<body>
<ui:globalMessages/>
<c:choose>
<c:when test="${not empty errorMessages}">
	<div class="error"><c:out value="${errorMessages}"/></div>
</c:when>
<c:otherwise>
	<c:choose>
		<c:when test="${wikiPage.dashboard}"><jsp:include page="/dashboard/dashboardActionMenuBar.jsp"/><jsp:include page="/dashboard/dashboardContentAndHeader.jsp"/></c:when>
		<c:otherwise><jsp:include page="/wikispace/includes/displayPageActionBar.jsp"/><jsp:include page="/wikispace/includes/wikiPageContentAndHeader.jsp"/></c:otherwise>
	</c:choose>

	<c:if test="${not empty pageChildren}">
		<h3><spring:message code="wiki.children.label" text="Child pages"/></h3>
		<ul id="pageChildren">
			<c:forEach items="${pageChildren}" var="child">
				<c:set var="childPage" value="${child['class'].simpleName eq 'ArtifactRevision' ? child.dto : child}"/>
				<li><a href="<c:url value="${childPage.urlLink}"/>"><c:out value="${childPage.name}"/></a></li>
			</c:forEach>
		</ul>
	</c:if>

	<c:if test="${not empty entityLabels}">
		<p id="entityLabels"><spring:message code="label.labels.label" text="Tags"/>:
			<c:forEach items="${entityLabels}" var="label" varStatus="st"><c:out value="${label.name}"/><c:if test="${not st.last}">, </c:if></c:forEach>
		</p>
	</c:if>

	<h3><spring:message code="wiki.comments.label" text="Comments and attachments"/></h3>
	<table class="displaytag" id="docComments">
		<c:forEach items="${docComments}" var="comment">
			<tr>
				<td><tag:userLink user_id="${comment.dto.lastModifiedBy.id}"/><br/><fmt:formatDate value="${comment.dto.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
				<td><c:out value="${comment.dto.description}"/>
					<c:forEach items="${comment.attachments}" var="attachment">
						<br/><a href="<c:url value="${attachment.urlLink}"/>"><c:out value="${attachment.dto.name}"/></a>
					</c:forEach>
				</td>
			</tr>
		</c:forEach>
		<c:if test="${empty docComments}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
	</table>
</c:otherwise>
</c:choose>
</body>
</html>
