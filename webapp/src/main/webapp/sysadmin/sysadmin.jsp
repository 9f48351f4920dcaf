<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /sysadmin.do: the system administration page, the links to its screens (the controllers come back here) --%>
<html>
<head><title><spring:message code="sysadmin.label"/></title><meta name="module" content="sysadmin"/></head>
<body>
<h1><spring:message code="sysadmin.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>

<h2><spring:message code="sysadmin.section.accounts"/></h2>
<ul>
	<li><a href="<c:url value="/sysadmin/users.spr"/>"><spring:message code="sysadmin.user.list.label"/></a></li>
	<li><a href="<c:url value="/createUser.spr"/>"><spring:message code="sysadmin.users.new.label"/></a></li>
	<li><a href="<c:url value="/sysadmin/userGroups.spr"/>"><spring:message code="user.groups.label"/></a></li>
	<li><a href="<c:url value="/sysadmin/loggedinUsers.spr"/>"><spring:message code="sysadmin.loggedinUsers.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/sendEmail.spr"/>"><spring:message code="sysadmin.email.title"/></a></li>
</ul>

<h2><spring:message code="sysadmin.section.projects"/></h2>
<ul>
	<li><a href="<c:url value="/sysadmin/projectsList.spr"/>"><spring:message code="sysadmin.projects.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/documentsSummary.do"/>"><spring:message code="sysadmin.documentsSummary.title"/></a></li>
	<li><a href="<c:url value="/createProject.spr"/>"><spring:message code="project.create.title"/></a></li>
</ul>

<h2><spring:message code="sysadmin.section.configuration"/></h2>
<ul>
	<li><a href="<c:url value="/sysadmin/configConfiguration.spr"/>"><spring:message code="sysadmin.configuration.title"/></a>
		(<a href="<c:url value="/sysadmin/configConfigurationConverter.spr"/>"><spring:message code="sysadmin.configuration.converter.title"/></a>)</li>
	<li><a href="<c:url value="/sysadmin/configLicense.spr"/>"><spring:message code="sysadmin.license.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/configMail.spr"/>"><spring:message code="sysadmin.mail.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/configLdap.spr"/>"><spring:message code="configLDAP.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/configWelcomeText.spr"/>"><spring:message code="sysadmin.welcomeText.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/logoAndSlogan.do"/>"><spring:message code="sysadmin.logoAndSlogan.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/languages.spr"/>"><spring:message code="sysadmin.languages.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/editCalendar.spr"/>"><spring:message code="sysadmin.calendar.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/IPFilterConfiguration"/>"><spring:message code="sysadmin.ipFilter.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/mrAccessUrl.spr"/>"><spring:message code="sysadmin.setMRAccessUrl.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/configPeriodicalInbox.spr"/>"><spring:message code="sysadmin.inboxes.period.title"/></a>
		(<a href="<c:url value="/sysadmin/configAnInbox.spr"/>"><spring:message code="sysadmin.inboxes.label"/></a>)</li>
	<li><a href="<c:url value="/sysadmin/configPeriodicalBuild.spr"/>"><spring:message code="sysadmin.periodicalBuild.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/serviceDeskConfiguration.spr"/>"><spring:message code="sysadmin.serviceDesk.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/slackIntegrationConfiguration.spr"/>"><spring:message code="sysadmin.slackIntegration.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/remoteSystemConnections.spr"/>"><spring:message code="sysadmin.remoteSystemConnections.title"/></a></li>
	<li><a href="<c:url value="/audit/entries.spr"><c:param name="auditTab" value="config"/></c:url>"><spring:message code="sysadmin.audit.title"/></a></li>
</ul>

<h2><spring:message code="sysadmin.section.system"/></h2>
<ul>
	<li><a href="<c:url value="/sysadmin/systemDashboard.spr"/>"><spring:message code="sysadmin.dashboard.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/systemMonitoring.spr"/>"><spring:message code="sysadmin.dashboard.monitoring"/></a></li>
	<li><a href="<c:url value="/sysadmin/codebeamerStatistics.spr"/>"><spring:message code="sysadmin.statistics.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/logging.spr"/>"><spring:message code="sysadmin.logging.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/clusterTesting.spr"/>"><spring:message code="sysadmin.cluster.testing.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/jobManager.spr"/>"><spring:message code="sysadmin.jobs.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/indexing.spr"/>"><spring:message code="sysadmin.indexing.title"/></a></li>
	<li><a href="<c:url value="/sysadmin/isql.spr"/>"><spring:message code="sysadmin.isql.title"/></a></li>
</ul>
</body>
</html>
