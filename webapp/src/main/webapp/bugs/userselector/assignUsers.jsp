<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- UserSelectorController (old-style; command selectAssignedUsersCommand: UserSelectorCommand): chooses users, roles,
     groups or member fields of a project (members: the users with their roles, rolesAndMembers, groupsAndRoles,
     memberFields). The filter posts back to the same URL; the chosen ids go to the opener's field. --%>
<c:set var="command" value="${selectAssignedUsersCommand}"/>
<html>
<head><title><spring:message code="user.selector.title" text="Choose users"/></title></head>
<body>
<form method="post">
<c:forEach items="${paramValues}" var="p"><c:if test="${p.key != 'selectedUserIds' and p.key != 'selectedRoleIds' and p.key != 'filter'}"><c:forEach items="${p.value}" var="v"><input type="hidden" name="${p.key}" value="<c:out value="${v}"/>"/></c:forEach></c:if></c:forEach>
<input type="text" name="filter" size="30" value="<c:out value="${param.filter}"/>"/> <input type="submit" class="button" value="<spring:message code="button.search"/>"/>
</form>
<form id="userSelection">
<c:if test="${not empty members}">
<h4><spring:message code="user.selector.users" text="Users"/></h4>
<ul><c:forEach items="${members}" var="member"><li><label><input type="checkbox" name="selectedUserIds" value="${member.id}"/> <c:out value="${member.name}"/> <span class="subtext"><c:out value="${member.realName}"/></span></label></li></c:forEach></ul>
</c:if>
<c:if test="${canViewRoles and not empty rolesAndMembers}">
<h4><spring:message code="user.selector.roles" text="Roles"/></h4>
<ul><c:forEach items="${rolesAndMembers}" var="entry"><li><label><input type="checkbox" name="selectedRoleIds" value="${entry.key.id}"/> <c:out value="${entry.key.name}"/></label></li></c:forEach></ul>
</c:if>
<c:if test="${canSelectFields}">
<h4><spring:message code="user.selector.fields" text="Member fields"/></h4>
<ul><c:forEach items="${memberFields}" var="field"><li><label><input type="checkbox" name="selectedFieldIds" value="${field.id}"/> <c:out value="${field.label}"/></label></li></c:forEach></ul>
</c:if>
<c:if test="${empty members and empty rolesAndMembers}"><p class="subtext"><spring:message code="user.selector.none" text="Nobody found."/></p></c:if>
<button type="button" class="button" onclick="var ids = []; document.querySelectorAll('#userSelection input:checked').forEach(function(b) { ids.push(b.name + ':' + b.value); }); if (window.opener && window.opener.setSelectedUsers) { window.opener.setSelectedUsers(ids); } window.close();"><spring:message code="button.ok"/></button>
</form>
</body>
</html>
