<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of ConfigMailConnectionController (/sysadmin/configMail.spr): command (ConfigMailCommand: mailServerConfig,
     locationURL, testEmailAddress, checkConnection). "sendTestEmail" sends a test mail and shows the form again,
     _cancel goes back. The password field shows a placeholder for the stored password (PasswordTag). --%>
<html>
<head><title><spring:message code="sysadmin.mail.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.mail.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/configMail.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<h2><spring:message code="sysadmin.mail.server.label"/></h2>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="host"><spring:message code="sysadmin.mail.host.label"/>:</label></td>
			<td><form:input path="mailServerConfig.host" id="host" size="40"/> <form:errors path="mailServerConfig.host" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="port"><spring:message code="sysadmin.mail.port.label"/>:</label></td>
			<td><form:input path="mailServerConfig.smtp_port" id="port" size="6"/> <form:errors path="mailServerConfig.smtp_port" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="user"><spring:message code="sysadmin.mail.user.label"/>:</label></td>
			<td><form:input path="mailServerConfig.user" id="user" size="40" autocomplete="off"/></td></tr>
		<tr><td class="optional"><label for="password"><spring:message code="sysadmin.mail.password.label"/>:</label></td>
			<td><tag:password path="mailServerConfig.password" id="password" size="40" autocomplete="new-password"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="mailServerConfig.ssl"/> SSL</label> <label><form:checkbox path="mailServerConfig.startTLS"/> STARTTLS</label></td></tr>
		<tr><td class="optional"><label for="from"><spring:message code="sysadmin.mail.from.label"/>:</label></td>
			<td><form:input path="mailServerConfig.fromAddress" id="from" size="40"/> <form:errors path="mailServerConfig.fromAddress" cssClass="invalidfield"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="mailServerConfig.usePersonal"/> <spring:message code="sysadmin.mail.usePersonal.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="mailServerConfig.showProjectNameInSubjects"/> <spring:message code="sysadmin.mail.showProjectNameInSubjects.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="mailServerConfig.sendingEmailsInBackground"/> <spring:message code="sysadmin.mail.background.label"/></label></td></tr>
		<tr><td class="optional"><label for="recipientsLimit"><spring:message code="sysadmin.mail.recipientsLimit.label"/>:</label></td>
			<td><form:input path="mailServerConfig.recipientsLimit" id="recipientsLimit" size="6"/> <form:errors path="mailServerConfig.recipientsLimit" cssClass="invalidfield"/></td></tr>
	</table>
	<h2><spring:message code="sysadmin.mail.location.label"/></h2>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="scheme"><spring:message code="sysadmin.mail.scheme.label"/>:</label></td>
			<td><form:select path="locationURL.scheme" id="scheme"><form:option value="http"/><form:option value="https"/></form:select></td></tr>
		<tr><td class="mandatory"><label for="hostName"><spring:message code="sysadmin.mail.hostName.label"/>:</label></td>
			<td><form:input path="locationURL.hostName" id="hostName" size="40"/> <form:errors path="locationURL.hostName" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="locationPort"><spring:message code="sysadmin.mail.port.label"/>:</label></td>
			<td><form:input path="locationURL.port" id="locationPort" size="6"/> <form:errors path="locationURL.port" cssClass="invalidfield"/></td></tr>
	</table>
	<h2><spring:message code="sysadmin.mail.test.label"/></h2>
	<p><label><form:checkbox path="checkConnection"/> <spring:message code="sysadmin.mail.checkConnection.label"/></label></p>
	<p><label for="testEmailAddress"><spring:message code="sysadmin.mail.testEmailAddress.label"/>:</label> <form:input path="testEmailAddress" id="testEmailAddress" size="40"/>
		<input type="submit" name="sendTestEmail" value="<spring:message code="sysadmin.mail.sendTestEmail.label"/>"/>
		<form:errors path="checkConnection" cssClass="invalidfield"/></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
