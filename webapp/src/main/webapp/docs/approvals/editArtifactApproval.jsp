<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The editor of an approval workflow (CreateUpdateArtifactApprovalController: /createArtifactApproval.spr?proj_id= for a
     new one, /editArtifactApproval.spr?approvalworkflow_id= for an existing one): the form "command"
     (CreateUpdateArtifactApprovalForm: artifactApproval.name, selectedStep, approvalStepOrdering['step id'] and the buttons
     addNewStepSubmit, editStepSubmit, deleteStepSubmit), artifactApprovalSteps (with the changes not saved yet),
     canEditApprovalWorkflow, isApprovalWorkflowInUse, numberOfArtifactsUseThisWorkflow. The new and edit step buttons go to
     the step's editor; Save stores the workflow with its steps. --%>
<html>
<head><title><spring:message code="document.approvals.label" text="Approval workflows"/></title></head>
<body>
<h1><c:choose><c:when test="${empty command.artifactApproval.id}"><spring:message code="artifact.approval.workflow.create.label"/></c:when><c:otherwise><c:out value="${artifactApproval.name}"/></c:otherwise></c:choose></h1>
<ui:globalMessages/>
<c:if test="${isApprovalWorkflowInUse}"><p class="warning"><spring:message code="approval.in.use" text="Documents in approval: {0}" arguments="${numberOfArtifactsUseThisWorkflow}"/></p></c:if>
<form:form modelAttribute="command" method="post">
	<form:errors path="*" cssClass="error" element="div"/>
	<c:if test="${not empty command.approvalworkflow_id}"><input type="hidden" name="approvalworkflow_id" value="${command.approvalworkflow_id}"/></c:if>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><form:input path="artifactApproval.name" size="60"/></td></tr>
	</table>
	<table class="displaytag" id="approvalSteps">
		<c:forEach items="${artifactApprovalSteps}" var="step">
			<c:set var="stepId">${step.id}</c:set>
			<tr><td><input type="radio" name="selectedStep" value="${step.id}"/></td>
				<td><input type="text" name="approvalStepOrdering['${step.id}']" size="3" value="${command.approvalStepOrdering[stepId]}"/></td>
				<td><c:out value="${step.name}"/></td>
				<td><c:forEach items="${step.approverUsers}" var="approver"><c:out value="${approver.name}"/> </c:forEach><c:forEach items="${step.approverRoles}" var="approver"><c:out value="${approver.name}"/> </c:forEach></td></tr>
		</c:forEach>
		<c:if test="${empty artifactApprovalSteps}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
	</table>
	<c:if test="${canEditApprovalWorkflow}">
	<p>
		<input type="submit" name="addNewStepSubmit" value="<spring:message code="approval.step.create.label" text="New step"/>"/>
		<input type="submit" name="editStepSubmit" value="<spring:message code="action.edit.label"/>"/>
		<input type="submit" name="deleteStepSubmit" value="<spring:message code="action.delete.label"/>"/>
	</p>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	</c:if>
	<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
