<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- A document (file) and its properties (ArtifactController.showArtifactDetails, /proj/doc/details.spr?doc_id=, also
     /doc/{id}): document, documentRevision (ArtifactRevision: version, baseline), documentRevisionNumber, isBranch,
     canModifyPermission. Its content is served by /displayDocument/{name}?doc_id=&revision=; a new version is
     uploaded with /proj/doc/upload.do?doc_id= (or over WebDAV). Its menu (allArtifactActionsMenuBuilder: properties,
     comment, association, tag, lock, delete, follow; for a wiki document its markup, Word and tracker exports), its
     versions (each with its version menu: show, restore) and comments (each with its menu: edit, delete). --%>
<html>
<head><title><c:out value="${document.name}"/></title></head>
<body>
<h1><c:out value="${document.name}"/></h1>
<ui:globalMessages/>
<p>
	<a href="<c:url value="/displayDocument/${document.name}"><c:param name="doc_id" value="${document.id}"/><c:if test="${not empty documentRevisionNumber}"><c:param name="revision" value="${documentRevisionNumber}"/></c:if></c:url>"><spring:message code="document.download.label" text="Download"/></a>
	<c:if test="${document.writable}">| <a href="<c:url value="/proj/doc/upload.do"><c:param name="doc_id" value="${document.id}"/><c:param name="proj_id" value="${document.project.id}"/></c:url>"><spring:message code="document.version.create.label"/></a></c:if>
	<c:if test="${not empty document.parent}">| <a href="<c:url value="${document.parent.urlLink}"/>"><spring:message code="document.directory.label"/></a></c:if>
	<c:if test="${canModifyPermission}">| <a href="<c:url value="/proj/doc/permissions.spr"><c:param name="selectedArtifactIds" value="${document.id}"/></c:url>"><spring:message code="document.permissions.title"/></a></c:if>
</p>
<div class="actionBar" id="documentActions"><am:actionLink builder="allArtifactActionsMenuBuilder" subject="${documentRevision}"
	keys="Edit Properties,Edit,Add Comment,Add Association,Add Tag,Favourite,lock-artifact,unlock-artifact,viewInOtherFormat,exportOneWikiPage,importOneWikiPage,ExportToTracker,Delete...,Undelete,Follow"/></div>
<table class="propertyTable" id="documentProperties">
	<tr><td><spring:message code="document.version.label"/>:</td><td><c:out value="${not empty documentRevision.version ? documentRevision.version : document.version}"/><c:if test="${not empty documentRevision.baseline}"> (<c:out value="${documentRevision.baseline.name}"/>)</c:if></td></tr>
	<tr><td><spring:message code="document.fileSize.label"/>:</td><td><c:out value="${document.fileSize}"/></td></tr>
	<tr><td><spring:message code="document.owner.label"/>:</td><td><tag:userLink user_id="${document.owner.id}"/></td></tr>
	<tr><td><spring:message code="document.lastModifiedBy.tooltip"/>:</td><td><tag:userLink user_id="${document.lastModifiedBy.id}"/> <fmt:formatDate value="${document.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<tr><td><spring:message code="document.description.label"/>:</td><td><c:out value="${document.description}"/></td></tr>
	<tr><td><spring:message code="document.comment.label"/>:</td><td><c:out value="${document.comment}"/></td></tr>
	<c:if test="${isBranch}"><tr><td colspan="2"><spring:message code="document.branch.label" text="Branch"/></td></tr></c:if>
</table>
<%-- the document's approval workflow: the steps' decisions, the steps still pending, and the form of the pending step,
     which its approver approves or rejects (ApproveArtifactController, /proj/doc/approveArtifact.spr); the project's
     workflows, of which its owner or a project administrator applies one or none --%>
<tag:document doc_id="${document.id}" var="approvalDocument" approvalHistoryVar="approvalHistory" approvalStateVar="approvalState" historyVar="documentHistory" commentsVar="documentComments"
	canApprovePendingStepVar="canApprovePendingStep" approvalWorkflowsVar="approvalWorkflows" canApplyOrRemoveApprovalWorkflowVar="canApplyOrRemoveApprovalWorkflow"/>
<c:set var="approvalArtifact" value="${document}"/><c:set var="approvalForwardUrl" value="/proj/doc/details.spr?doc_id=${document.id}"/>
<%@ include file="/WEB-INF/jspf/artifactApproval.jspf" %>
<c:if test="${not empty approvalHistory or not empty approvalState}">
<table class="propertyTable" id="approvalState">
	<c:forEach items="${approvalHistory}" var="entry">
		<tr><td><c:out value="${entry.step.name}"/>:</td><td><spring:message code="document.approval.${entry.approved ? 'approved' : 'rejected'}.label"
			text="${entry.approved ? 'Approved' : 'Rejected'}"/> <c:out value="${entry.comment}"/></td></tr>
	</c:forEach>
	<c:forEach items="${approvalState}" var="entry"><c:if test="${empty entry.approved}">
		<c:if test="${empty pendingApproval}"><c:set var="pendingApproval" value="${entry}"/></c:if>
		<tr><td><c:out value="${entry.step.name}"/>:</td><td><spring:message code="document.approval.pending.label" text="Pending"/></td></tr>
	</c:if></c:forEach>
</table>
</c:if>
<c:if test="${canApprovePendingStep and not empty pendingApproval}">
<form action="<c:url value="/proj/doc/approveArtifact.spr"/>" method="post" id="approveArtifact">
	<input type="hidden" name="artifactId" value="${document.id}"/>
	<input type="hidden" name="approvalStepId" value="${pendingApproval.step.id}"/>
	<input type="hidden" name="revision" value="${document.version}"/>
	<input type="hidden" name="forwardUrl" value="/proj/doc/details.spr?doc_id=${document.id}"/>
	<c:out value="${pendingApproval.step.name}"/>: <input type="text" name="comment"/>
	<input type="submit" name="approved" value="<spring:message code="document.approval.approve.label" text="Approve"/>"/>
	<input type="submit" name="rejected" value="<spring:message code="document.approval.reject.label" text="Reject"/>"/>
</form>
</c:if>
<h3><spring:message code="document.history.label" text="History"/></h3>
<table class="displaytag" id="documentHistory">
	<c:forEach items="${documentHistory.list}" var="version">
		<tr><td><c:out value="${version.version}"/></td><td><tag:userLink user_id="${version.lastModifiedBy.id}"/></td>
			<td><fmt:formatDate value="${version.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td><td><c:out value="${version.comment}"/></td>
			<td class="actionLinks"><am:actionLink builder="artifactHistoryActionMenuBuilder" subject="${version}"/></td></tr>
	</c:forEach>
</table>
<h3><spring:message code="wiki.comments.label" text="Comments and attachments"/></h3>
<table class="displaytag" id="documentComments">
	<c:forEach items="${documentComments}" var="comment">
		<tr><td><tag:userLink user_id="${comment.dto.lastModifiedBy.id}"/></td><td><c:out value="${comment.dto.description}"/>
			<c:forEach items="${comment.attachments}" var="attachment"><br/><a href="<c:url value="${attachment.urlLink}"/>"><c:out value="${attachment.dto.name}"/></a></c:forEach></td>
			<td class="actionLinks"><am:actionLink builder="artifactCommentActionMenuBuilder" subject="${comment.dto}" keys="editComment,deleteComment"/></td></tr>
	</c:forEach>
	<c:if test="${empty documentComments}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
