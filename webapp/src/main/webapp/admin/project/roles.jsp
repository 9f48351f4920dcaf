<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ProjectController.showRoles (/proj/admin/roles.spr?proj_id=): project, roles (ProjectRole), roleMembers (role id ->
     member count), projectAdminRoles, projMembers, roleTableDecorator; each role's menu (membersPageRoleContextActionListMenuBuilder) --%>
<html>
<head><title><spring:message code="project.roles.title" arguments="${project.name}" htmlEscape="true"/></title></head>
<body>
<h1><spring:message code="project.roles.title" arguments="${project.name}" htmlEscape="true"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p>
	<a href="<c:url value="/proj/admin.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="project.settings.title"/></a>
	| <a href="<c:url value="/proj/members.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="Members"/></a>
	| <a href="<c:url value="/proj/admin/editRole.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="project.role.new.label"/></a>
</p>
<table class="displaytag" id="roles">
	<thead><tr><th><spring:message code="project.role.label"/></th><th><spring:message code="sysadmin.groups.description.label"/></th><th><spring:message code="project.role.members.label"/></th><th></th></tr></thead>
	<c:forEach items="${roles}" var="role">
	<tr>
		<td><a href="<c:url value="/proj/admin/editRole.spr"><c:param name="proj_id" value="${project.id}"/><c:param name="role_id" value="${role.id}"/></c:url>"><spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></a><c:if test="${projectAdminRoles[role.id]}"> *</c:if></td>
		<td><spring:message code="role.${role.name}.tooltip" text="${role.attributes.description}" htmlEscape="true"/></td>
		<td><a href="<c:url value="/proj/members.spr"><c:param name="proj_id" value="${project.id}"/><c:param name="role_id" value="${role.id}"/></c:url>">${empty roleMembers[role.id] ? 0 : roleMembers[role.id]}</a></td>
		<td><am:actionLink builder="membersPageRoleContextActionListMenuBuilder" subject="${role}"/></td>
	</tr>
	</c:forEach>
</table>
<p><spring:message code="project.role.members.label"/>: ${projMembers}</p>
</body>
</html>
