<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- PlannerIssuesRenderer (rendered for each item of the planner): the anchor of the item's context menu
     (issueMenuItemId: "context-menu-" and the item's id). --%>
<span class="issueMenu" id="<c:out value="${issueMenuItemId}"/>">&#8942;</span>
