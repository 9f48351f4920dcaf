<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The approval workflows of a project (ArtifactApprovalMultiActionController.showArtifactApprovals): artifactApprovals,
     artifactApprovalSteps (per workflow), artifactApprovalAppliedTo and artifactApprovalActiveInstances (the documents per
     workflow). The approvals tab of the project's administration (admin/project/main.jsp) includes it. --%>
<h2><spring:message code="document.approvals.label" text="Approval workflows"/></h2>
<p><a href="<c:url value="/createArtifactApproval.spr"><c:param name="proj_id" value="${param.proj_id}"/></c:url>"><spring:message code="artifact.approval.workflow.create.label"/></a></p>
<table class="displaytag" id="approvals">
	<thead><tr><th><spring:message code="document.name.label"/></th><th><spring:message code="approval.steps.label" text="Steps"/></th><th><spring:message code="approval.documents.label" text="Documents"/></th><th></th></tr></thead>
	<c:forEach items="${artifactApprovals}" var="approval">
		<tr><td><a href="<c:url value="/listArtifactsInApproval.spr"><c:param name="approvalworkflow_id" value="${approval.id}"/></c:url>"><c:out value="${approval.name}"/></a></td>
			<td><c:forEach items="${artifactApprovalSteps[approval.id]}" var="step" varStatus="st"><c:if test="${not st.first}">, </c:if><c:out value="${step.name}"/></c:forEach></td>
			<td><c:out value="${fn:length(artifactApprovalAppliedTo[approval.id])}"/></td>
			<td><a href="<c:url value="/editArtifactApproval.spr"><c:param name="approvalworkflow_id" value="${approval.id}"/></c:url>"><spring:message code="action.edit.label"/></a>
				| <a href="<c:url value="/deleteArtifactApproval.spr"><c:param name="approvalworkflow_id" value="${approval.id}"/></c:url>"
					onclick="return confirm('<spring:message code="approval.delete.confirm" text="Delete this approval workflow?" javaScriptEscape="true"/>');"><spring:message code="action.delete.label"/></a></td></tr>
	</c:forEach>
	<c:if test="${empty artifactApprovals}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
