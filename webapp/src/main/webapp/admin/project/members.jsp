<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ProjectController.showMembers (/proj/members.spr?proj_id=[&role_id=&status_id=&layout=settings|list|vcard&memberFilter=]):
     project, roles, roleMembers, roleId, statusId, memberFilter, memberLayout, the permission flags (canViewRoles,
     canViewMembers, canAdminMembers, isProjectAdmin, canViewEmail, ...), projectIsDisabled, projectAdmins and by layout:
     settings: users (id -> user), userRoles, userAssocs, userGroups, userGroupRoles, userGroupAssocs;
     list: members (a page); vcard: membersPerRole (role -> members), groupMemberCount. The menus: the page's
     (membersPageActionsMenuBuilder: add members or groups, join requests, new role, e-mail, export), its layouts
     (memberViewsActionMenuBuilder) and each member's (membersPageUsersContextActionListMenuBuilder: roles, remove, leave). --%>
<c:set var="layout" value="${empty memberLayout ? 'settings' : memberLayout}"/>
<html>
<head><title><spring:message code="project.members.title" arguments="${project.name}" htmlEscape="true"/></title><meta name="module" content="members"/></head>
<body>
<h1><spring:message code="project.members.title" arguments="${project.name}" htmlEscape="true"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p>
	<am:actionLink builder="membersPageActionsMenuBuilder" subject="${project}"/>
	<c:if test="${isProjectAdmin}"><a href="<c:url value="/proj/admin/roles.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="project.roles.label"/></a></c:if>
	| <am:actionLink builder="memberViewsActionMenuBuilder" subject="${project}"/>
</p>
<form method="get" action="<c:url value="/proj/members.spr"/>">
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<input type="hidden" name="layout" value="${fn:escapeXml(layout)}"/>
	<c:if test="${canViewRoles}">
		<select name="role_id"><option value=""><spring:message code="project.members.allRoles"/></option>
			<c:forEach items="${roles}" var="role"><option value="${role.id}"<c:if test="${role.id == roleId}"> selected="selected"</c:if>><spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/> (${empty roleMembers[role.id] ? 0 : roleMembers[role.id]})</option></c:forEach>
		</select>
	</c:if>
	<input type="text" name="memberFilter" value="${fn:escapeXml(memberFilter)}" size="20"/>
	<input type="submit" value="<spring:message code="button.search"/>"/>
</form>

<c:choose>
<c:when test="${layout == 'list'}">
	<table class="displaytag" id="members">
		<c:forEach items="${members.list}" var="member">
			<tr><td><c:out value="${member.name}"/></td></tr>
		</c:forEach>
	</table>
</c:when>
<c:when test="${layout == 'vcard'}">
	<c:forEach items="${membersPerRole}" var="entry">
		<h2><spring:message code="role.${entry.key.name}.label" text="${entry.key.name}" htmlEscape="true"/></h2>
		<ul><c:forEach items="${entry.value}" var="member"><li><c:out value="${member.name}"/><c:if test="${not empty groupMemberCount[member.id]}"> (${groupMemberCount[member.id]})</c:if></li></c:forEach></ul>
	</c:forEach>
</c:when>
<c:otherwise>
	<table class="displaytag" id="members">
		<thead><tr><th><spring:message code="project.member.label"/></th><c:if test="${canViewEmail}"><th><spring:message code="user.email.label"/></th></c:if><c:if test="${canViewRoles}"><th><spring:message code="project.roles.label"/></th></c:if><th></th></tr></thead>
		<c:forEach items="${userGroups}" var="entry">
			<c:set var="group" value="${entry.value}"/>
			<tr class="group">
				<td><spring:message code="group.${group.name}.label" text="${group.name}" htmlEscape="true"/></td>
				<c:if test="${canViewEmail}"><td></td></c:if>
				<c:if test="${canViewRoles}"><td><c:forEach items="${userGroupRoles[group.id]}" var="role" varStatus="st"><c:if test="${not st.first}">, </c:if><spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></c:forEach></td></c:if>
				<td><am:actionLink builder="membersPageUsersContextActionListMenuBuilder" subject="${group}"/></td>
			</tr>
		</c:forEach>
		<c:forEach items="${users}" var="entry">
			<c:set var="member" value="${entry.value}"/>
			<tr class="user">
				<td><a href="<c:url value="/userdata.spr"><c:param name="user_id" value="${member.id}"/></c:url>"><c:out value="${member.name}"/></a><c:if test="${not empty member.realName}"> (<c:out value="${member.realName}"/>)</c:if></td>
				<c:if test="${canViewEmail}"><td><c:out value="${member.email}"/></td></c:if>
				<c:if test="${canViewRoles}"><td><c:forEach items="${userRoles[member.id]}" var="role" varStatus="st"><c:if test="${not st.first}">, </c:if><spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/><c:if test="${userAssocs[member.id][role.id].status.id == assocStatusRejectedId}"> (<spring:message code="project.membership.rejected"/>)</c:if><c:if test="${canAdminMembers and userAssocs[member.id][role.id].status.id == assocStatusSubmittedId}"><c:forEach items="true,false" var="accept">
					<a href="<c:url value="/proj/approveMembership.spr"><c:param name="proj_id" value="${project.id}"/><c:param name="role_id" value="${role.id}"/><c:param name="member_id" value="${member.id}"/><c:param name="accept" value="${accept}"/></c:url>"><spring:message code="${accept ? 'project.membership.accept.label' : 'project.membership.reject.label'}"/></a></c:forEach></c:if></c:forEach></td></c:if>
				<td><am:actionLink builder="membersPageUsersContextActionListMenuBuilder" subject="${member}"/></td>
			</tr>
		</c:forEach>
		<c:if test="${empty users and empty userGroups}"><tr><td colspan="4"><spring:message code="table.nothing.found"/></td></tr></c:if>
	</table>
</c:otherwise>
</c:choose>
</body>
</html>
