<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ProjectController.showNewMembers (/proj/addMembers.spr?proj_id=[&role_id=&groupId=]), also after addNewMembers,
     addLdapMembers, inviteViaEmail failed: project, roles, selectedRoles, groups, groupMembers, groupCandidates ("5-id" ->
     label), tooManyCandidates (the users are chosen by name, not listed by the handler), selectedMembers, roleId, groupId,
     referrer, comment, command (AddMembersCommand), inviteOnly, canCreateNewAccount, hasGroupViewPermission,
     ldapEnabled and the LDAP settings, ldapErrorMessage, emailErrorMessage (with the addresses given, userEmails, and the invalid ones' messages,
     emailErrors), selectedTabId.
     Forms: add users/groups with roles (/proj/addMembers.spr: member = [USER:id] / [ARTIFACT... group], role_id, comment),
     invite by email (/proj/inviteViaEmail.spr), add LDAP users (/proj/addLdapMembers.spr). --%>
<spring:eval expression="@userDao.findAll()" var="allUsers"/>
<html>
<head><title><spring:message code="project.members.add.label"/>: <c:out value="${project.name}"/></title></head>
<body>
<h1><spring:message code="project.members.add.label"/>: <c:out value="${project.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>

<c:if test="${not inviteOnly}">
<form method="post" action="<c:url value="/proj/addMembers.spr"/>">
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<input type="hidden" name="referrer" value="${fn:escapeXml(referrer)}"/>
	<c:if test="${not empty groupId}"><input type="hidden" name="groupId" value="${groupId}"/></c:if>
	<h2><spring:message code="project.roles.label"/></h2>
	<c:forEach items="${roles}" var="role">
		<label><input type="checkbox" name="role_id" value="${role.id}"<c:if test="${selectedRoles[role.id]}"> checked="checked"</c:if>/> <spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></label><br/>
	</c:forEach>
	<h2><spring:message code="project.members.users.label"/></h2>
	<select name="member" multiple="multiple" size="12">
		<c:forEach items="${allUsers}" var="candidate">
			<c:if test="${candidate.activated}">
				<c:set var="memberKey" value="[USER:${candidate.id}]"/>
				<option value="${memberKey}"<c:if test="${selectedMembers[memberKey]}"> selected="selected"</c:if>><c:out value="${candidate.name}"/><c:if test="${not empty candidate.realName}"> - <c:out value="${candidate.realName}"/></c:if></option>
			</c:if>
		</c:forEach>
	</select>
	<c:if test="${hasGroupViewPermission and not empty groupCandidates}">
		<h2><spring:message code="user.groups.label"/></h2>
		<c:forEach items="${groupCandidates}" var="candidate">
			<label><input type="checkbox" name="member" value="${candidate.key}"<c:if test="${selectedMembers[candidate.key]}"> checked="checked"</c:if>/> <c:out value="${candidate.value}"/></label><br/>
		</c:forEach>
	</c:if>
	<p><label for="comment"><spring:message code="project.member.comment.label"/>:</label><br/><textarea id="comment" name="comment" rows="3" cols="60"><c:out value="${command.comment}"/></textarea></p>
	<p>
		<input type="submit" value="<spring:message code="project.members.add.label"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
		<c:if test="${canCreateNewAccount}"><a href="<c:url value="/createUser.spr"/>"><spring:message code="sysadmin.users.new.label"/></a></c:if>
	</p>
</form>
</c:if>

<h2><spring:message code="project.members.invite.label"/></h2>
<c:if test="${not empty emailErrorMessage}"><div class="error"><c:out value="${emailErrorMessage}"/></div></c:if>
<c:forEach items="${emailErrors}" var="error"><div class="error"><c:out value="${error.key}: ${error.value}"/></div></c:forEach>
<form method="post" action="<c:url value="/proj/inviteViaEmail.spr"/>">
	<input type="hidden" name="projectId" value="${project.id}"/>
	<input type="hidden" name="referer" value="${fn:escapeXml(referrer)}"/>
	<c:forEach items="${roles}" var="role">
		<label><input type="checkbox" name="roleId" value="${role.id}"<c:if test="${selectedRoles[role.id]}"> checked="checked"</c:if>/> <spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></label>
	</c:forEach>
	<p><label for="addedEmails"><spring:message code="project.members.invite.emails.label"/>:</label><br/><textarea id="addedEmails" name="addedEmails" rows="3" cols="60"><c:forEach items="${userEmails}" var="email" varStatus="status"><c:out value="${email}"/><c:if test="${not status.last}">,</c:if></c:forEach></textarea></p>
	<p><label for="emailComment"><spring:message code="project.member.comment.label"/>:</label><br/><textarea id="emailComment" name="emailComment" rows="3" cols="60"><c:out value="${emailComment}"/></textarea></p>
	<p><input type="submit" value="<spring:message code="project.members.invite.label"/>"/></p>
</form>

<c:if test="${ldapEnabled}">
	<h2><spring:message code="project.members.ldap.label"/></h2>
	<c:if test="${not empty ldapErrorMessage}"><div class="error"><c:out value="${ldapErrorMessage}"/></div></c:if>
	<form method="post" action="<c:url value="/ajax/proj/ldapMembers.spr"/>">
		<input type="hidden" name="proj_id" value="${project.id}"/>
		<p><spring:message code="project.members.ldap.filter.label"/>: <input type="text" name="filterParam" size="30"/> <input type="submit" value="<spring:message code="button.search"/>"/>
			(<c:out value="${ldapServerUrl}"/> <c:out value="${ldapUserBase}"/>)</p>
	</form>
</c:if>
</body>
</html>
