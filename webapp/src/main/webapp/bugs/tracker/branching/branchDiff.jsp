<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerMergingController.showDiff / showBranchMergeRequestDiff (/branching/diff.spr?branchId[&targetBranchId],
     /branching/branchMergeRequestDiff.spr): what differs between a branch (sourceBranch) and its target (targetBranch or
     the master tracker): items created on the branch, changed on the branch or on the target, deleted; merged by
     POST /branching/merge.spr (a TrackerMergeCommand as JSON: branchId, targetBranchId, copyToTarget, updatedFields,
     deleteOnTarget, markAsMerged, comment), answered as JSON. --%>
<html>
<head><title><spring:message code="tracker.branching.diff.title" text="Compare with the branch"/>: <c:out value="${sourceBranch.name}"/></title></head>
<body>
<p><c:out value="${sourceBranch.name}"/> &rarr; <c:out value="${not empty targetBranch ? targetBranch.name : tracker.name}"/></p>
<c:if test="${mergeRequestClosed}"><p class="information"><spring:message code="tracker.branching.mergeRequest.closed" text="The merge request is closed."/></p></c:if>
<c:forEach items="${[['tracker.branching.diff.created','Created on the branch',createdOnBranch],['tracker.branching.diff.divergedOnBranch','Changed on the branch',divergedOnBranch],['tracker.branching.diff.divergedOnMaster','Changed on the target',divergedOnMaster],['tracker.branching.diff.conflicted','Changed on both',conflicted],['tracker.branching.diff.deleted','Deleted on the branch',deletedOnBranch]]}" var="group">
<c:if test="${not empty group[2]}">
<h4><spring:message code="${group[0]}" text="${group[1]}"/></h4>
<ul><c:forEach items="${group[2]}" var="item"><li><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.keyAndId}"/></a> <c:out value="${item.name}"/></li></c:forEach></ul>
</c:if>
</c:forEach>
<c:if test="${editable and not disableEditing}">
<h4><spring:message code="tracker.branching.merge.label" text="Merge"/></h4>
<textarea id="mergeCommand" rows="6" cols="90">{"branchId": ${empty sourceBranch.id ? 'null' : sourceBranch.id}, "targetBranchId": ${empty targetBranchId ? 'null' : targetBranchId}, "mergeFromMaster": ${mergeFromMaster == true}, "copyToTarget": [<c:forEach items="${createdOnBranch}" var="item" varStatus="st">${item.id}<c:if test="${not st.last}">,</c:if></c:forEach>], "comment": ""}</textarea><br/>
<button type="button" class="button" onclick="fetch('<c:url value="/branching/merge.spr"/>', {method: 'POST', credentials: 'same-origin', headers: {'Content-Type': 'application/json'}, body: document.getElementById('mergeCommand').value}).then(function(r) { return r.text(); }).then(function(t) { document.getElementById('mergeResult').textContent = t; });"><spring:message code="tracker.branching.merge.label" text="Merge"/></button>
<span id="mergeResult"></span>
</c:if>
</body>
</html>
