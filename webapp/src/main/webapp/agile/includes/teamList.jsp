<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- PlannerController (GET /ajax/planner/getTeamHierarchy.spr; rendered): the teams of the planner's scope as a tree
     (teamHierarchy). --%>
<ul class="teamList">
<c:forEach items="${teamHierarchy}" var="team"><li><c:out value="${team.team.name}"/></li></c:forEach>
</ul>
