<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmPullRequestController.showSendForm2 (POST /proj/scm/pullrequest/send2.spr) and send (POST
     /proj/scm/pullrequest/send.spr, shown again on errors): the pull request to send. sendPullRequestForm (pullRequest:
     id (when a pending one is resent), name and description (required), priority, source/target repository and branch,
     sourceFirstRevision, sourceLastRevision; integratorsToNotify: user id -> chosen), integrators,
     mergeCapableIntegrators, priorityOptions, the change sets and differences (includes.jspf), canMerge, hasNewChanges,
     sourceLastRevisionPicked (true: only the last revision was changed and the form is shown again). --%>
<c:set var="pr" value="${sendPullRequestForm.pullRequest}"/>
<html>
<head><title><spring:message code="scm.repository.action.send.pull.request"/></title></head>
<body>
<h1><spring:message code="scm.repository.action.send.pull.request"/></h1>
<ui:globalMessages/>
<p><c:out value="${pr.sourceRepository.name}"/> (<c:out value="${pr.sourceBranch}"/>) &rarr; <c:out value="${pr.targetRepository.name}"/> (<c:out value="${pr.targetBranch}"/>)</p>
<form:form modelAttribute="sendPullRequestForm" method="post" action="${pageContext.request.contextPath}/proj/scm/pullrequest/send.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="pullRequest.id"/>
	<form:hidden path="pullRequest.sourceRepository.id"/>
	<form:hidden path="pullRequest.targetRepository.id"/>
	<form:hidden path="pullRequest.sourceBranch"/>
	<form:hidden path="pullRequest.targetBranch"/>
	<form:hidden path="pullRequest.sourceFirstRevision"/>
	<input type="hidden" name="sourceLastRevisionPicked" value="false"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="name"><spring:message code="pullRequest.name.label"/>:</label></td>
			<td><form:input path="pullRequest.name" id="name" size="80"/> <form:errors path="nameValid" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="description"><spring:message code="project.description.label"/>:</label></td>
			<td><form:textarea path="pullRequest.description" id="description" rows="6" cols="80"/> <form:errors path="descriptionValid" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="priority"><spring:message code="pullRequest.priority.label"/>:</label></td>
			<td><form:select path="pullRequest.priority" id="priority"><c:forEach items="${priorityOptions}" var="option"><form:option value="${option.id}"><c:out value="${option.name}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="optional"><label for="sourceLastRevision"><spring:message code="pullRequest.lastRevision.label"/>:</label></td>
			<td><form:select path="pullRequest.sourceLastRevision" id="sourceLastRevision"><c:forEach items="${changeSets}" var="changeSet"><form:option value="${changeSet.revision}"><c:out value="${changeSet.revision}"/> <c:out value="${changeSet.description}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="mandatory"><spring:message code="pullRequest.integrators.label"/>:</td>
			<td><c:forEach items="${integrators}" var="integrator">
				<label><input type="checkbox" name="integratorsToNotify[${integrator.id}]" value="true"<c:if test="${sendPullRequestForm.integratorsToNotify[integrator.id]}"> checked="checked"</c:if>/> <c:out value="${integrator.name}"/>
					<c:if test="${not mergeCapableIntegrators[integrator.id]}">(<spring:message code="pullRequest.integrator.readOnly.label"/>)</c:if></label>
				<input type="hidden" name="_integratorsToNotify[${integrator.id}]" value="on"/><br/>
			</c:forEach>
			<form:errors path="integratorsToNotify" cssClass="invalidfield"/></td></tr>
	</table>
	<p><input type="submit" value="<spring:message code="scm.repository.action.send.pull.request"/>"/>
		<a href="<c:url value="/proj/scm/repository.spr?repositoryId=${pr.sourceRepository.id}"/>"><spring:message code="button.cancel"/></a></p>
</form:form>
<%@ include file="/WEB-INF/jspf/pullRequestChanges.jspf" %>
</body>
</html>
