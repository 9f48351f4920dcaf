<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmPullRequestController.showSendForm1 (GET /proj/scm/pullrequest/send.spr?repositoryId=..): the first step of a pull
     request from a fork (the source) to the repository it was forked from (the target): the branches.
     sendPullRequestForm.pullRequest (sourceRepository, sourceBranch, targetRepository, targetBranch); the next step is
     POST /proj/scm/pullrequest/send2.spr. --%>
<c:set var="pr" value="${sendPullRequestForm.pullRequest}"/>
<html>
<head><title><spring:message code="scm.repository.action.send.pull.request"/></title></head>
<body>
<h1><spring:message code="scm.repository.action.send.pull.request"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="sendPullRequestForm" method="post" action="${pageContext.request.contextPath}/proj/scm/pullrequest/send2.spr?repositoryId=${pr.sourceRepository.id}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="pullRequest.source.label"/>:</td>
			<td><c:out value="${pr.sourceRepository.name}"/> <form:input path="pullRequest.sourceBranch" size="30"/></td></tr>
		<tr><td class="mandatory"><spring:message code="pullRequest.target.label"/>:</td>
			<td><c:out value="${pr.targetRepository.name}"/> <form:input path="pullRequest.targetBranch" size="30"/></td></tr>
	</table>
	<p><input type="submit" value="<spring:message code="button.next"/>"/>
		<a href="<c:url value="/proj/scm/repository.spr?repositoryId=${pr.sourceRepository.id}"/>"><spring:message code="button.cancel"/></a></p>
</form:form>
</body>
</html>
