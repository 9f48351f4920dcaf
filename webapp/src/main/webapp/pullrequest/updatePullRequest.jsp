<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmPullRequestController.showMergeForm/showRejectForm/showRevokeForm/showResendForm (GET
     /proj/scm/pullrequest/{merge,reject,revoke,resend}.spr?task_id=..): the comment of a merge (status COMPLETED),
     rejection (REJECTED), revocation (REVOKED) or a resending (PENDING: with the priority and the last revision to
     include: pullRequest, priorityOptions, changeSets). updatePullRequestForm (pullRequestId, status, comment); posted
     to the same URL, _cancel cancels. --%>
<c:set var="status" value="${updatePullRequestForm.status}"/>
<c:set var="action" value="${status == 'COMPLETED' ? 'merge' : status == 'REJECTED' ? 'reject' : status == 'REVOKED' ? 'revoke' : 'resend'}"/>
<html>
<head><title><spring:message code="pullRequest.${action}.label"/></title></head>
<body>
<h1><spring:message code="pullRequest.${action}.label"/> #${updatePullRequestForm.pullRequestId}</h1>
<ui:globalMessages/>
<form:form modelAttribute="updatePullRequestForm" method="post" action="${pageContext.request.contextPath}/proj/scm/pullrequest/${action}.spr?task_id=${updatePullRequestForm.pullRequestId}">
	<form:hidden path="pullRequestId"/>
	<c:if test="${action == 'resend'}">
	<p><label><spring:message code="pullRequest.priority.label"/>: <select name="pullRequest.priority"><c:forEach items="${priorityOptions}" var="option"><option value="${option.id}"<c:if test="${option.id == pullRequest.priority}"> selected="selected"</c:if>><c:out value="${option.name}"/></option></c:forEach></select></label></p>
	<p><label><spring:message code="pullRequest.lastRevision.label"/>: <select name="pullRequest.sourceLastRevision"><c:forEach items="${changeSets}" var="changeSet"><option value="<c:out value="${changeSet.revision}"/>"<c:if test="${changeSet.revision == pullRequest.sourceLastRevision}"> selected="selected"</c:if>><c:out value="${changeSet.revision}"/> <c:out value="${changeSet.description}"/></option></c:forEach></select></label></p>
	</c:if>
	<p><label for="comment"><spring:message code="pullRequest.comment.label"/>:</label><br/>
		<form:textarea path="comment" id="comment" rows="5" cols="80"/></p>
	<p><input type="submit" value="<spring:message code="pullRequest.${action}.label"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/></p>
</form:form>
</body>
</html>
