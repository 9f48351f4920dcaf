<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- PlannerController.getProjectBacklog (POST /ajax/planner/backlogControls.spr, type history): the items of the project
     backlog the user visited lately (historyItemsHtml, historyItemCount). --%>
<div class="plannerBacklogHistory">
<c:choose><c:when test="${historyItemCount > 0}">${historyItemsHtml}</c:when><c:otherwise><p class="subtext"><spring:message code="planner.backlog.history.none" text="No items visited lately."/></p></c:otherwise></c:choose>
</div>
