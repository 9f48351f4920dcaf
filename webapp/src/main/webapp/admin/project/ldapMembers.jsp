<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- ProjectController.findLdapUsers (/ajax/proj/ldapMembers.spr, filterParam): user, locale, ldapUsers (the found LDAP
     accounts), the LDAP settings (usernameMapped, emailMapped, firstNameMapped, lastNameMapped, availableLicense).
     The chosen ones are added by /proj/addLdapMembers.spr (userSelected, roleId, projectId, notification*). --%>
<c:set var="projId" value="${param.proj_id}"/>
<c:choose>
<c:when test="${empty ldapUsers}"><p><spring:message code="table.nothing.found"/></p></c:when>
<c:otherwise>
<form method="post" action="<c:url value="/proj/addLdapMembers.spr"/>">
	<input type="hidden" name="projectId" value="${fn:escapeXml(param.proj_id)}"/>
	<table class="displaytag" id="ldapUsers">
		<thead><tr><th></th><th><spring:message code="user.name.label"/></th><c:if test="${firstNameMapped or lastNameMapped}"><th><spring:message code="user.realName.label"/></th></c:if><c:if test="${emailMapped}"><th><spring:message code="user.email.label"/></th></c:if></tr></thead>
		<c:forEach items="${ldapUsers}" var="ldapUser">
			<tr><td><input type="checkbox" name="userSelected" value="${fn:escapeXml(ldapUser.name)}"/></td><td><c:out value="${ldapUser.name}"/></td>
				<c:if test="${firstNameMapped or lastNameMapped}"><td><c:out value="${ldapUser.firstName}"/> <c:out value="${ldapUser.lastName}"/></td></c:if>
				<c:if test="${emailMapped}"><td><c:out value="${ldapUser.email}"/></td></c:if></tr>
		</c:forEach>
	</table>
	<spring:eval expression="@projectManager.getDefinedRoles(T(java.lang.Integer).valueOf(projId))" var="projectRoles"/>
	<p><c:forEach items="${projectRoles}" var="role"><label><input type="checkbox" name="roleId" value="${role.id}"/> <spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></label> </c:forEach>
		<label><input type="checkbox" name="notificationEnabled" value="true"/> <spring:message code="project.members.ldap.notify.label"/></label></p>
	<p><textarea name="notificationComment" rows="3" cols="60"></textarea></p>
	<p><input type="submit" value="<spring:message code="project.members.add.label"/>"/></p>
</form>
</c:otherwise>
</c:choose>
