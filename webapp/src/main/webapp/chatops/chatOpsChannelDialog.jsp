<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ChatOpsChannelManagementController.getChatOpsChannelManagementPage (/chatops/channelManagement.spr?workItem_id=N):
     workItem; without the user's chat token accountNotConnected and warningMessage; else workspaceDomain,
     attachedChannels (AttachedChatOpsChannel; null with error), defaultInitialMessage, defaultInviteUsers, threadURL.
     The forms and links call the controller's handlers (GET, answering JSON). --%>
<c:set var="itemKey" value="${workItem.tracker.keyName}-${workItem.id}"/>
<html>
<head><title><spring:message code="slack.manageChannels.menuitem.name"/></title></head>
<body>
<h1><spring:message code="slack.manageChannels.menuitem.name"/>: <c:out value="${itemKey}"/></h1>
<ui:globalMessages/>
<c:if test="${not empty warningMessage}"><div class="warning"><c:out value="${warningMessage}"/></div></c:if>
<c:if test="${not empty error}"><div class="error"><c:out value="${error}"/></div></c:if>
<c:if test="${not accountNotConnected}">
<c:if test="${not empty workspaceDomain}"><p><spring:message code="slack.workspace.label" text="Workspace"/>: <c:out value="${workspaceDomain}"/></p></c:if>
<c:if test="${not empty threadURL}"><p><a href="<c:out value="${threadURL}"/>" target="_blank"><spring:message code="slack.manageChannels.threadInitialMessage"/></a></p></c:if>

<h2><spring:message code="slack.workitemdetails.attachedchannels.field.title"/></h2>
<table class="displaytag" id="attachedChannels">
	<c:forEach items="${attachedChannels}" var="channel">
		<tr><td><c:out value="${channel.name}"/><c:if test="${channel.privateChannel}"> (<spring:message code="slack.workitemdetails.attachedchannels.privateChannel"/>)</c:if></td>
			<td><a href="<c:url value="/chatops/removeChannelFromWorkItem.spr"><c:param name="workItem_id" value="${workItem.id}"/><c:param name="channel_id" value="${channel.id}"/></c:url>"><spring:message code="slack.detachchannel.title" arguments="${itemKey}"/></a></td></tr>
	</c:forEach>
	<c:if test="${empty attachedChannels}"><tr><td colspan="2"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>

<h2><spring:message code="slack.attachchannel.actions.attachToThis"/></h2>
<p><a href="<c:url value="/chatops/getSelectableChatOpsChannels.spr"><c:param name="workItem_id" value="${workItem.id}"/><c:param name="isPrivate" value="false"/></c:url>"><spring:message code="slack.attachchannel.actions.switchToPublic"/></a>
	<a href="<c:url value="/chatops/getSelectableChatOpsChannels.spr"><c:param name="workItem_id" value="${workItem.id}"/><c:param name="isPrivate" value="true"/></c:url>"><spring:message code="slack.attachchannel.actions.switchToPrivate"/></a></p>
<form method="get" action="<c:url value="/chatops/joinWorkItemToChatOpsChannel.spr"/>">
	<input type="hidden" name="workItem_id" value="${workItem.id}"/>
	<p><label><spring:message code="slack.manageChannels.channelId.label" text="Channel ID"/>: <input type="text" name="channel_id"/></label>
		<label><spring:message code="slack.createchannel.dialog.input.channelName"/>: <input type="text" name="channel_name"/></label>
		<label><spring:message code="slack.createchannel.dialog.input.typeSelect.private"/>: <select name="is_private"><option value="false"><spring:message code="boolean.false.label"/></option><option value="true"><spring:message code="boolean.true.label"/></option></select></label></p>
	<p><label><spring:message code="slack.manageChannels.initialMessage.label" text="Initial message"/>: <input type="text" name="initial_message" size="80" value="<c:out value="${defaultInitialMessage}"/>"/></label></p>
	<p><label><spring:message code="slack.manageChannels.inviteUsers.label" text="Invite users"/>: <input type="text" name="inviteUsers" value="<c:out value="${defaultInviteUsers}"/>"/></label></p>
	<p><input type="submit" value="<spring:message code="slack.attachchannel.actions.attachToThis"/>"/></p>
</form>

<h2><spring:message code="slack.attachchannel.actions.attachToNew"/></h2>
<form method="get" action="<c:url value="/chatops/createChatOpsChannelAndJoinhWorkItem.spr"/>">
	<input type="hidden" name="workItem_id" value="${workItem.id}"/>
	<p><label><spring:message code="slack.createchannel.dialog.input.channelName"/>: <input type="text" name="channel_name"/></label>
		<label><spring:message code="slack.createchannel.dialog.input.typeSelect"/>: <select name="is_private"><option value="false"><spring:message code="slack.createchannel.dialog.input.typeSelect.public"/></option><option value="true"><spring:message code="slack.createchannel.dialog.input.typeSelect.private"/></option></select></label></p>
	<p><label><spring:message code="slack.manageChannels.purpose.label" text="Purpose"/>: <input type="text" name="channel_purpose" size="80"/></label></p>
	<p><label><spring:message code="slack.manageChannels.initialMessage.label" text="Initial message"/>: <input type="text" name="initial_message" size="80" value="<c:out value="${defaultInitialMessage}"/>"/></label></p>
	<p><label><spring:message code="slack.manageChannels.inviteUsers.label" text="Invite users"/>: <input type="text" name="inviteUsers" value="<c:out value="${defaultInviteUsers}"/>"/></label></p>
	<p><input type="submit" value="<spring:message code="slack.createchannel.dialog.title"/>"/></p>
</form>
</c:if>
</body>
</html>
