<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- TrackerBranchingController.listBranchesAndBaselines (GET /branching/trackerBaselinesAndBranches.spr?trackerId|project_id):
     the tracker's (or project's) baselines and the tracker's branches (branches: BranchNode in tree order). --%>
<div class="branchesAndBaselines">
<c:if test="${not hideBaselines and not empty baselines}">
<h4><spring:message code="tracker.baselines.label" text="Baselines"/></h4>
<ul><c:forEach items="${baselines}" var="b"><li><a href="<c:url value="${not empty tracker ? tracker.urlLink : ''}?revision=${b.baseline.id}"/>"><c:out value="${not empty b.baseline ? b.baseline.name : b.name}"/></a></li></c:forEach></ul>
</c:if>
<c:if test="${canViewBranches}">
<h4><spring:message code="tracker.branching.branches.label" text="Branches"/></h4>
<ul><c:forEach items="${branches}" var="node"><li style="margin-left: ${node.level * 16}px;"><a href="<c:url value="/tracker/${node.id}"/>"><c:out value="${node.name}"/></a>
	<%-- its Delete (deleteBranch: /branching/deleteBranch.spr), offered to the project's branch admins --%>
	<c:catch var="branchMenuError"><am:actionLink builder="newSkinArtifactListContextActionMenuBuilder" subject="${node.branch}" keys="deleteBranch"/></c:catch></li></c:forEach></ul>
<c:if test="${canCreateBranch}"><p><a href="<c:url value="/branching/createBranch.spr?trackerId=${tracker.id}"/>"><spring:message code="tracker.branching.create.title" text="New branch"/></a></p></c:if>
</c:if>
</div>
