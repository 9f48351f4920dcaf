<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- PlannerController (rendered for the planner's AJAX refresh, /ajax/planner.spr): the planner's content for the current scope
     and filter, with its lists of items (plannerRenderedIssueLists: the releases', or with filter_versions -1 the project
     backlog's, which has no version). --%>
<div class="plannerContent" data-tracker-id="${currentTracker.id}" data-version-id="${currentVersion.id}">
<jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/>
<div class="plannerIssues"><c:forEach items="${plannerRenderedIssueLists}" var="issueList">
<div class="plannerIssueList"<c:if test="${not empty issueList.versionId}"> data-version-id="${issueList.versionId}"</c:if>><h4>${issueList.versionNameUrl}</h4>${issueList.issueListHtml}</div>
</c:forEach></div>
<c:if test="${not empty historyItemsHtml}"><div class="plannerHistory">${historyItemsHtml}</div></c:if>
</div>
