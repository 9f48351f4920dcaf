<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The documents in an approval workflow (ArtifactApprovalMultiActionController.listArtifactsInApproval,
     ?approvalworkflow_id=): artifactApproval, artifactApprovalAppliedTo, artifactApprovalActiveInstances, artifactApprovalSteps. --%>
<html>
<head><title><c:out value="${artifactApproval.name}"/></title></head>
<body>
<h1><c:out value="${artifactApproval.name}"/></h1>
<table class="displaytag" id="artifactsInApproval">
	<c:forEach items="${artifactApprovalActiveInstances[artifactApproval.id]}" var="artifact"><tr><td><a href="<c:url value="${artifact.urlLink}"/>"><c:out value="${artifact.name}"/></a></td></tr></c:forEach>
	<c:if test="${empty artifactApprovalActiveInstances[artifactApproval.id]}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
