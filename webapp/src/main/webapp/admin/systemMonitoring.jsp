<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- SystemStateController.getSystemMonitoringPage (/sysadmin/systemMonitoring.spr): systemStartupTimestamps,
     systemMonitoringChartDtos (title, data: the chart values as JSON) --%>
<html>
<head><title><spring:message code="sysadmin.dashboard.monitoring"/></title></head>
<body>
<h1><spring:message code="sysadmin.dashboard.monitoring"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<ui:systemMonitoringChartSynchronizer/>
<c:forEach items="${systemMonitoringChartDtos}" var="chart" varStatus="st">
	<ui:systemMonitoringChart containerId="monitoringChart${st.index}" title="${chart.title}" values="${chart.data}" systemStartupTimestamps="${systemStartupTimestamps}"/>
</c:forEach>
<c:if test="${empty systemMonitoringChartDtos}"><p><spring:message code="table.nothing.found"/></p></c:if>
</body>
</html>
