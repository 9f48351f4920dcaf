<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- SlackIntegrationSettingsController (/sysadmin/slackIntegrationConfiguration.spr, posts to /sysadmin/saveSlackConfig.spr
     with "save" or "validateToken"): config (SlackConfigurationModel) --%>
<html>
<head><title><spring:message code="sysadmin.slackIntegration.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.slackIntegration.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="config" method="post" action="${pageContext.request.contextPath}/sysadmin/saveSlackConfig.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td></td><td><label><form:checkbox path="enabled"/> <spring:message code="sysadmin.slackIntegration.enabled.label"/></label></td></tr>
		<tr><td class="mandatory"><label for="botOauthToken"><spring:message code="sysadmin.slackIntegration.botOauthToken.label"/>:</label></td>
			<td><form:input path="botOauthToken" id="botOauthToken" size="60" autocomplete="off"/> <input type="submit" name="validateToken" value="<spring:message code="sysadmin.slackIntegration.validateToken.label"/>"/>
				<form:errors path="botOauthToken" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><spring:message code="sysadmin.slackIntegration.workspace.label"/>:</td>
			<td><c:out value="${config.slackWorkspaceName}"/> <c:out value="${config.slackWorkspaceUrl}"/> <c:out value="${config.teamId}"/>
				<form:hidden path="slackWorkspaceName"/><form:hidden path="slackWorkspaceUrl"/><form:hidden path="teamId"/></td></tr>
		<tr><td class="mandatory"><label for="verificationToken"><spring:message code="sysadmin.slackIntegration.verificationToken.label"/>:</label></td>
			<td><form:input path="verificationToken" id="verificationToken" size="60" autocomplete="off"/> <form:errors path="verificationToken" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="clientId"><spring:message code="sysadmin.slackIntegration.clientId.label"/>:</label></td>
			<td><form:input path="clientId" id="clientId" size="60"/> <form:errors path="clientId" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="clientSecret"><spring:message code="sysadmin.slackIntegration.clientSecret.label"/>:</label></td>
			<td><form:input path="clientSecret" id="clientSecret" size="60" autocomplete="off"/> <form:errors path="clientSecret" cssClass="invalidfield"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="notificationsEnabled"/> <spring:message code="sysadmin.slackIntegration.notificationsEnabled.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="save" value="<spring:message code="button.save"/>"/>
		<a href="<c:url value="/sysadmin.do"/>"><spring:message code="button.cancel"/></a>
	</p>
</form:form>
</body>
</html>
