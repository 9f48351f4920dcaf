<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- PlannerController (rendered for the planner's AJAX refresh): the planner's content for the current scope and filter. --%>
<div class="plannerContent" data-tracker-id="${currentTracker.id}" data-version-id="${currentVersion.id}">
<jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/>
<c:if test="${not empty historyItemsHtml}"><div class="plannerHistory">${historyItemsHtml}</div></c:if>
</div>
