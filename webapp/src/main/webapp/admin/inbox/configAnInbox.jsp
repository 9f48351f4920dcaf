<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ConfigAnInboxController (/sysadmin/configAnInbox.spr?inboxId=.. or ?action=Add; its form view): an e-mail inbox that
     is polled (command: InboxForm with inboxId, inboxDto (name, description, email, protocol, server, account, passwd,
     useSsl, folderName, deleteFromServer, allowedEmails (all_cb, project_members or all: DefaultUserEmailResolvingStrategy
     reads no other), extraAllowedEmails (addresses separated by spaces or ;), enabled), defaultUser (the submitter of the items whose sender
     is unknown)). Buttons: addOrSaveAction, testConnectionAction, deleteAction, _cancel. The name, description, account,
     server and e-mail address are required (InboxDtoValidator). --%>
<html>
<head><title><spring:message code="admin.inbox.title"/></title></head>
<body>
<h1><spring:message code="admin.inbox.title"/><c:if test="${not empty command.inboxDto.name}">: <c:out value="${command.inboxDto.name}"/></c:if></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/configAnInbox.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="inboxId"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="name"><spring:message code="admin.inbox.name.label"/>:</label></td>
			<td><form:input path="inboxDto.name" id="name" size="40"/> <form:errors path="inboxDto.name" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="description"><spring:message code="admin.inbox.description.label"/>:</label></td>
			<td><form:input path="inboxDto.description" id="description" size="60"/> <form:errors path="inboxDto.description" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="email"><spring:message code="user.email.label"/>:</label></td>
			<td><form:input path="inboxDto.email" id="email" size="40"/> <form:errors path="inboxDto.email" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="protocol"><spring:message code="admin.inbox.protocol.label"/>:</label></td>
			<td><form:select path="inboxDto.protocol" id="protocol"><form:option value="imap">IMAP</form:option><form:option value="pop3">POP3</form:option></form:select>
				<label><form:checkbox path="inboxDto.useSsl"/> SSL</label></td></tr>
		<tr><td class="mandatory"><label for="server"><spring:message code="sysadmin.inboxes.server.label"/>:</label></td>
			<td><form:input path="inboxDto.server" id="server" size="40"/> <form:errors path="inboxDto.server" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="account"><spring:message code="admin.inbox.account.label"/>:</label></td>
			<td><form:input path="inboxDto.account" id="account" size="30" autocomplete="off"/> <form:errors path="inboxDto.account" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="passwd"><spring:message code="user.password.label"/>:</label></td>
			<td><tag:password path="inboxDto.passwd" id="passwd" size="30"/></td></tr>
		<tr><td class="optional"><label for="folderName"><spring:message code="admin.inbox.folder.label"/>:</label></td>
			<td><form:input path="inboxDto.folderName" id="folderName" size="30"/></td></tr>
		<tr><td class="mandatory"><label for="allowedEmails"><spring:message code="admin.inbox.allowedEmails.label"/>:</label></td>
			<td><form:select path="inboxDto.allowedEmails" id="allowedEmails">
				<c:forEach var="allowed" items="all_cb,project_members,all"><form:option value="${allowed}"><spring:message code="admin.inbox.allowedEmails.${allowed}"/></form:option></c:forEach>
			</form:select></td></tr>
		<tr><td class="optional"><label for="extraAllowedEmails"><spring:message code="admin.inbox.extraAllowedEmails.label"/>:</label></td>
			<td><form:input path="inboxDto.extraAllowedEmails" id="extraAllowedEmails" size="60"/></td></tr>
		<tr><td class="optional"><label for="defaultUser"><spring:message code="admin.inbox.defaultUser.label"/>:</label></td>
			<td><form:input path="defaultUser" id="defaultUser" size="20"/> <form:errors path="inboxDto.defaultUserId" cssClass="invalidfield"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="inboxDto.deleteFromServer"/> <spring:message code="admin.inbox.deleteFromServer.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="inboxDto.enabled"/> <spring:message code="sysadmin.inboxes.enabled.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="addOrSaveAction" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="testConnectionAction" value="<spring:message code="admin.inbox.testConnection.label"/>"/>
		<c:if test="${not command.newInbox}"><input type="submit" name="deleteAction" value="<spring:message code="button.delete"/>"/></c:if>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
