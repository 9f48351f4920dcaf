<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- PlannerController.getIssuePageForVersion (POST /ajax/plannerPager.spr): the next page of the planner's scope: its
     releases with their items (versionsViewModel). --%>
<jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/>
