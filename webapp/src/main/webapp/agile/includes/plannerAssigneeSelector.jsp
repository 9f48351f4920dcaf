<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%-- PlannerController.renderInplaceAssigneeEditor / renderInplaceTeamEditor: the editor of an item's assignee (or team) field
     in the planner (item, fieldLayout, ids: the current values). --%>
<div class="plannerAssigneeSelector">
<bugs:userSelector ids="${ids}" fieldName="value" htmlId="planner_${item.id}_${fieldLayout.id}" singleSelect="${not fieldLayout.multipleSelection}"/>
</div>
