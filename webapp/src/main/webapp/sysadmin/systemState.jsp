<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- SystemStateController.getSystemDashboard (/sysadmin/systemDashboard.spr): systemInformation (label -> value),
     versionName, jvmArguments, systemProperties, logFiles (FileInfoModel), javamemoryModels (GaugeModel),
     systemStartupTimestamps, systemMonitoringChartDtos (title, data) --%>
<html>
<head><title><spring:message code="sysadmin.dashboard.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.dashboard.title"/> - <c:out value="${versionName}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p>
	<a href="<c:url value="/sysadmin/systemMonitoring.spr"/>"><spring:message code="sysadmin.dashboard.monitoring"/></a>
	| <a href="<c:url value="/sysadmin/codebeamerStatistics.spr"/>"><spring:message code="sysadmin.statistics.title"/></a>
	| <a href="<c:url value="/sysadmin/download/cb-info.spr"/>"><spring:message code="sysadmin.dashboard.download.label"/></a>
</p>
<table class="propertyTable">
	<c:forEach items="${systemInformation}" var="property">
		<tr><td class="optional"><c:out value="${property.key}"/>:</td><td><c:out value="${property.value}"/></td></tr>
	</c:forEach>
</table>

<h2><spring:message code="sysadmin.dashboard.memory.label"/></h2>
<table class="displaytag" id="memory">
	<c:forEach items="${javamemoryModels}" var="gauge">
		<tr><td><c:out value="${gauge.label}"/></td><td>${gauge.used} / ${gauge.max} <c:out value="${gauge.unit}"/></td></tr>
	</c:forEach>
</table>

<h2><spring:message code="sysadmin.dashboard.monitoring"/></h2>
<c:forEach items="${systemMonitoringChartDtos}" var="chart" varStatus="st">
	<ui:systemMonitoringChart containerId="monitoringChart${st.index}" title="${chart.title}" values="${chart.data}" systemStartupTimestamps="${systemStartupTimestamps}"/>
</c:forEach>

<h2><spring:message code="sysadmin.dashboard.logFiles.label"/></h2>
<table class="displaytag" id="logFiles">
	<c:forEach items="${logFiles}" var="file">
		<tr><td><c:out value="${file.name}"/></td><td><c:out value="${file.sizeFormatted}"/></td><td><fmt:formatDate value="${file.lastModified}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	</c:forEach>
</table>

<h2><spring:message code="sysadmin.dashboard.jvmArguments.label"/></h2>
<pre><c:out value="${jvmArguments}"/></pre>
<h2><spring:message code="sysadmin.dashboard.systemProperties.label"/></h2>
<pre><c:out value="${systemProperties}"/></pre>
</body>
</html>
