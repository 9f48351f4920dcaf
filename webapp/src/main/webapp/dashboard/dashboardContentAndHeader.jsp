<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The header and the widgets of a dashboard (displayPage.jsp and dashboard.jsp include it; WikiAjaxEditController
     renders it alone): dashboard (the dashboard's wiki page), projectId, editable. The widgets are rendered by
     /dashboard/retrieve.spr (DashboardController.getDashboard, the dashboard templates). --%>
<div id="dashboardHeader">
	<h1><c:out value="${dashboard.name}"/></h1>
	<c:if test="${not empty dashboard.description}"><p class="dashboardDescription"><c:out value="${dashboard.description}"/></p></c:if>
</div>
<div id="dashboardContent">
	<%-- (the request's own dashboardId/projectId parameters go along with the include: they are not given twice) --%>
	<c:set var="retrieveUrl" value="/dashboard/retrieve.spr?x=1"/>
	<c:if test="${empty param.dashboardId}"><c:set var="retrieveUrl" value="${retrieveUrl}&dashboardId=${dashboard.id}"/></c:if>
	<c:if test="${empty param.projectId and not empty projectId}"><c:set var="retrieveUrl" value="${retrieveUrl}&projectId=${projectId}"/></c:if>
	<c:import url="${retrieveUrl}"/>
</div>
