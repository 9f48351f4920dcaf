<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- PlannerController.renderVersionStatistics (POST /ajax/planner/renderVersionStatistics.spr): the open and closed items
     and story points of a release (issueStatsByAssignee: the assignees and the aggregated totals; loggedInUserIds: who is logged in). --%>
<table class="displaytag plannerVersionStats">
<thead><tr><th><spring:message code="tracker.field.Assigned to.label" text="Assigned to"/></th><th><spring:message code="planner.stats.open" text="Open"/></th><th><spring:message code="planner.stats.storyPoints" text="Story points"/></th></tr></thead>
<tbody>
<c:forEach items="${issueStatsByAssignee.groups}" var="group">
<tr><td colspan="3"><c:out value="${group.name}"/><c:if test="${loggedInUserIds.contains(group.id)}"> &bull;</c:if></td></tr>
</c:forEach>
<c:if test="${not empty issueStatsByAssignee.aggregatedTotals}"><tr><th><spring:message code="planner.stats.total" text="Total"/></th><th>${issueStatsByAssignee.aggregatedTotals.open}</th><th>${issueStatsByAssignee.aggregatedTotals.openStoryPoints}</th></tr></c:if>
</tbody>
</table>
