<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The approval workflows of a project (ArtifactApprovalMultiActionController.showArtifactApprovals): artifactApprovals,
     artifactApprovalSteps (per workflow), artifactApprovalAppliedTo and artifactApprovalActiveInstances (the documents per
     workflow). --%>
<html>
<head><title><spring:message code="document.approvals.label" text="Approval workflows"/></title></head>
<body>
<h1><spring:message code="document.approvals.label" text="Approval workflows"/></h1>
<table class="displaytag" id="approvals">
	<c:forEach items="${artifactApprovals}" var="approval">
		<tr><td><a href="<c:url value="/listArtifactsInApproval.spr"><c:param name="approvalworkflow_id" value="${approval.id}"/></c:url>"><c:out value="${approval.name}"/></a></td>
			<td><c:out value="${fn:length(artifactApprovalAppliedTo[approval.id])}"/></td></tr>
	</c:forEach>
	<c:if test="${empty artifactApprovals}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
