<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ScmPullRequestController.view (GET /proj/scm/pullrequest/view.spr?task_id=..): one pull request: pullRequest (name,
     description, status, priority, source/target repository and branch, submitter, assignedTo), priorityOptions,
     canMerge, canUpdate, alreadyMerged, comments and addPullRequestCommentForm (POST
     /proj/scm/pullrequest/addcomment.spr), the change sets and differences (pullRequestChanges.jspf) unless hideTabs,
     hasNewChanges, sourceBranchExists/targetBranchExists, votingEnabled, votesRequired, conflictDiffs. Its menu
     (scmPullRequestActionMenuBuilder): merge, reject, revoke and resend open /pullrequest/updatePullRequest.jsp
     (/pullrequest/{id}/merge ...), Add Comment the comment form (commentEditor). --%>
<c:set var="pr" value="${pullRequest}"/>
<html>
<head><title><spring:message code="pullRequest.label"/> #${pr.id}: <c:out value="${pr.name}"/></title></head>
<body>
<h1><spring:message code="pullRequest.label"/> #${pr.id}: <c:out value="${pr.name}"/></h1>
<ui:globalMessages/>
<table class="propertyTable">
	<tr><td class="optional"><spring:message code="pullRequest.status.label"/>:</td><td><c:out value="${pr.pullRequestStatus}"/><c:if test="${alreadyMerged}"> (<spring:message code="pullRequest.merged.label"/>)</c:if></td></tr>
	<tr><td class="optional"><spring:message code="pullRequest.source.label"/>:</td><td><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${pr.sourceRepository.id}"/>"><c:out value="${pr.sourceRepository.name}"/></a> (<c:out value="${pr.sourceBranch}"/>)</td></tr>
	<tr><td class="optional"><spring:message code="pullRequest.target.label"/>:</td><td><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${pr.targetRepository.id}"/>"><c:out value="${pr.targetRepository.name}"/></a> (<c:out value="${pr.targetBranch}"/>)</td></tr>
	<tr><td class="optional"><spring:message code="pullRequest.submitted.label"/>:</td><td><c:out value="${pr.submitter.name}"/> <fmt:formatDate value="${pr.submittedAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<tr><td class="optional"><spring:message code="pullRequest.integrators.label"/>:</td><td><c:forEach items="${pr.assignedTo}" var="integrator"><c:out value="${integrator.name}"/> </c:forEach></td></tr>
	<c:if test="${votesRequired > 0}"><tr><td class="optional"><spring:message code="pullRequest.votesRequired.label"/>:</td><td>${votesRequired}</td></tr></c:if>
	<tr><td class="optional"><spring:message code="project.description.label"/>:</td><td><pre><c:out value="${pr.description}"/></pre></td></tr>
</table>
<c:if test="${hasNewChanges and pr.pending}"><p class="information"><spring:message code="pullRequest.hasNewChanges.label"/></p></c:if>

<p class="actions"><am:actionLink builder="scmPullRequestActionMenuBuilder" subject="${pr}"/></p>

<c:if test="${canUpdate}">
<form method="post" action="<c:url value="/proj/scm/pullrequest/update.spr?task_id=${pr.id}"/>">
	<label><spring:message code="pullRequest.name.label"/>: <input type="text" name="name" value="<c:out value="${pr.name}"/>" size="60"/></label>
	<label><spring:message code="pullRequest.priority.label"/>: <select name="priority"><c:forEach items="${priorityOptions}" var="option"><option value="${option.id}"<c:if test="${option.id == pr.priority}"> selected="selected"</c:if>><c:out value="${option.name}"/></option></c:forEach></select></label>
	<input type="submit" value="<spring:message code="button.save"/>"/>
</form>
</c:if>

<c:if test="${not hideTabs}">
<%@ include file="/WEB-INF/jspf/pullRequestChanges.jspf" %>
</c:if>

<h2><spring:message code="pullRequest.comments.label"/></h2>
<c:forEach items="${comments}" var="comment">
	<div class="comment"><div class="subtext"><c:out value="${not empty comment.submitter.name ? comment.submitter.name : comment.submitter.id}"/> <fmt:formatDate value="${comment.submittedAt}" type="both" dateStyle="medium" timeStyle="short"/></div>
		<pre><c:out value="${comment.description}"/></pre></div>
</c:forEach>
<form:form modelAttribute="addPullRequestCommentForm" method="post" action="${pageContext.request.contextPath}/proj/scm/pullrequest/addcomment.spr">
	<form:hidden path="comment.trackerItem.id"/>
	<input type="hidden" name="comment.descriptionFormat" value="W"/>
	<form:textarea path="comment.description" id="commentEditor" rows="4" cols="80"/><br/>
	<input type="submit" value="<spring:message code="pullRequest.comment.add.label"/>"/>
</form:form>
</body>
</html>
