<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmRepositoryDirectoryPermissionsController.viewPermissions (GET /proj/scm/repository/directoryPermissions.spr?
     repositoryId=..&basedir=..&dirname=..): the read and write permissions of the roles on directories of a repository
     whose type supports them (else doesNotSupport). command (DirPermissionsForm: basedir, dirname, recursive,
     rolesWithReadPermissions, rolesWithWritePermissions), request attribute roles, canUpdate. Posted back to the same
     URL with submit. --%>
<html>
<head><title><spring:message code="scm.repository.permissions.directories.action.tooltip"/></title></head>
<body>
<h1><spring:message code="scm.repository.permissions.directories.action.tooltip"/>: <c:out value="${repository.name}"/></h1>
<ui:globalMessages/>
<c:choose>
<c:when test="${doesNotSupport}">
	<p class="information"><spring:message code="scm.repository.permissions.directories.not.supported"/></p>
	<p><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${repository.id}"/>"><c:out value="${repository.name}"/></a></p>
</c:when>
<c:otherwise>
<form method="post" action="<c:url value="/proj/scm/repository/directoryPermissions.spr"/>">
	<input type="hidden" name="repositoryId" value="${repository.id}"/>
	<input type="hidden" name="basedir" value="<c:out value="${command.basedir}"/>"/>
	<p><spring:message code="scm.repository.permissions.directories.label"/>:
		<c:forEach items="${command.directories}" var="dir"><code><c:out value="${dir}"/></code> </c:forEach></p>
	<c:forEach items="${command.dirname}" var="dir"><input type="hidden" name="dirname" value="<c:out value="${dir}"/>"/></c:forEach>
	<table class="displaytag">
	<thead><tr><th><spring:message code="role.label"/></th><th><spring:message code="scm.repository.permissions.read.label"/></th><th><spring:message code="scm.repository.permissions.write.label"/></th></tr></thead>
	<tbody>
	<c:forEach items="${roles}" var="role">
		<tr><td><c:out value="${role.name}"/></td>
			<td><input type="checkbox" name="rolesWithReadPermissions" value="${role.id}"<c:if test="${command.hasReadPermission(role.id)}"> checked="checked"</c:if>/></td>
			<td><input type="checkbox" name="rolesWithWritePermissions" value="${role.id}"<c:if test="${command.hasWritePermission(role.id)}"> checked="checked"</c:if>/></td></tr>
	</c:forEach>
	</tbody>
	</table>
	<p><label><input type="checkbox" name="recursive" value="true"/> <spring:message code="scm.repository.permissions.recursive.label"/></label></p>
	<p><c:if test="${canUpdate}"><input type="submit" name="submit" value="<spring:message code="button.save"/>"/></c:if>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/></p>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
