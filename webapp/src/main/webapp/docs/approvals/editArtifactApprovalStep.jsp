<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A step of the approval workflow in its editor (CreateUpdateArtifactApprovalStepController:
     /createArtifactApprovalStep.spr?approvalworkflow_id= for a new one, /editArtifactApprovalStep.spr?approvalworkflow_id=
     &approvalstep_id= for an existing one): the form "command" (CreateUpdateArtifactApprovalStepForm: artifactApprovalStep
     with its name, approverReferenceIds: the approvers' reference ids, users as 1-{user id}, roles as 13-{role id}, separated
     by commas). Save keeps the step (deleteStepSubmit: drops it) with the editor's changes; both go back to the editor. --%>
<html>
<head><title><spring:message code="document.approvals.label" text="Approval workflows"/></title></head>
<body>
<h1><spring:message code="approval.step.label" text="Approval step"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post">
	<form:errors path="*" cssClass="error" element="div"/>
	<c:if test="${not empty param.approvalworkflow_id}"><input type="hidden" name="approvalworkflow_id" value="<c:out value="${param.approvalworkflow_id}"/>"/></c:if>
	<c:forEach items="id,approvalWorkflow.id,ordinal" var="name">
		<spring:bind path="command.artifactApprovalStep.${name}"><c:if test="${not empty status.value}"><input type="hidden" name="artifactApprovalStep.${name}" value="${status.value}"/></c:if></spring:bind>
	</c:forEach>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><form:input path="artifactApprovalStep.name" size="60"/></td></tr>
		<tr><td class="mandatory"><spring:message code="approval.approvers.label" text="Approvers"/>:</td>
			<td><form:input path="approverReferenceIds" size="40"/>
				<c:forEach items="${command.artifactApprovalStep.approverUsers}" var="approver"><c:out value="${approver.name}"/> </c:forEach><c:forEach items="${command.artifactApprovalStep.approverRoles}" var="approver"><c:out value="${approver.name}"/> </c:forEach>
				<div class="subtext"><spring:message code="approval.approvers.hint" text="Users as 1-{user id}, roles as 13-{role id}, separated by commas"/></div></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<c:if test="${not empty command.artifactApprovalStep.id}"><input type="submit" name="deleteStepSubmit" value="<spring:message code="action.delete.label"/>"/></c:if>
	<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
