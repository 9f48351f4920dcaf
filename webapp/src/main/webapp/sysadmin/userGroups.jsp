<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- UsersAndGroupsController.showUserGroups (/sysadmin/userGroups.spr), also after saving a group: groups, groupMembers, canCreateGroup;
     each group's menu (userAccountsPageRolesContextMenuBuilder: edit, assign members) --%>
<html>
<head><title><spring:message code="user.groups.label"/></title></head>
<body>
<h1><spring:message code="user.groups.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>

<p>
	<a href="<c:url value="/sysadmin.do"/>"><spring:message code="sysadmin.label"/></a>
	| <a href="<c:url value="/sysadmin/users.spr"/>"><spring:message code="sysadmin.user.list.label"/></a>
	<c:if test="${canCreateGroup}">| <a href="<c:url value="/sysadmin/editGroup.spr"/>"><spring:message code="sysadmin.groups.new.label"/></a></c:if>
</p>

<table class="displaytag" id="groups">
	<thead>
		<tr>
			<th><spring:message code="group.name.label"/></th>
			<th><spring:message code="sysadmin.groups.description.label"/></th>
			<th><spring:message code="sysadmin.groups.members.label"/></th>
			<th></th>
		</tr>
	</thead>
	<tbody>
	<c:forEach items="${groups}" var="group">
		<tr>
			<td><a href="<c:url value="/sysadmin/editGroup.spr"><c:param name="groupId" value="${group.id}"/></c:url>"><spring:message code="group.${group.name}.label" text="${group.name}" htmlEscape="true"/></a></td>
			<td><spring:message code="group.${group.name}.tooltip" text="${group.attributes.description}" htmlEscape="true"/></td>
			<td><a href="<c:url value="/sysadmin/users.spr"><c:param name="groupId" value="${group.id}"/></c:url>">${groupMembers[group.id]}</a></td>
			<td><am:actionLink builder="userAccountsPageRolesContextMenuBuilder" subject="${group}"/></td>
		</tr>
	</c:forEach>
	</tbody>
</table>
</body>
</html>
