<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- BranchPermissionsController (GET/POST /proj/scm/repository/configureBranchPermissions.spr?repositoryId=..): who may
     push to each branch of the repository. branchPermissionsCommand (repository, branches, defaultBranch,
     defaultInheritance, inheritances, rolesDecorated, canUpdate, settings[branch]: inheritance (use_default,
     from_default_branch_in_same_repository, from_same_branch_in_parent_repository, from_other_branch, custom),
     branchToInheritFrom, ownerPermissions, rolesWithPermission). --%>
<c:set var="command" value="${branchPermissionsCommand}"/>
<html>
<head><title><spring:message code="scm.branches.configure.permissions"/></title></head>
<body>
<h1><spring:message code="scm.branches.configure.permissions"/>: <c:out value="${command.repository.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="branchPermissionsCommand" method="post" action="${pageContext.request.contextPath}/proj/scm/repository/configureBranchPermissions.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="repositoryId"/>
	<p><label><spring:message code="scm.branches.permissions.default.label"/>:
		<form:select path="defaultInheritance">
			<c:forEach items="${command.inheritances}" var="inheritance"><form:option value="${inheritance}"><spring:message code="scm.branches.permissions.inheritance.${inheritance}" text="${inheritance}"/></form:option></c:forEach>
		</form:select></label></p>
	<table class="displaytag branchPermissions">
	<thead><tr><th><spring:message code="scm.branch.label"/></th><th><spring:message code="scm.branches.permissions.inheritance.label"/></th>
		<th><spring:message code="scm.branches.permissions.owner.label"/></th>
		<c:forEach items="${command.rolesDecorated}" var="role"><th><c:out value="${role.name}"/></th></c:forEach></tr></thead>
	<tbody>
	<c:forEach items="${command.branches}" var="branch">
		<c:set var="setting" value="${command.settings[branch]}"/>
		<tr>
			<td><c:out value="${branch}"/><c:if test="${branch == command.defaultBranch}"> (<spring:message code="scm.branches.default.label"/>)</c:if></td>
			<td><select name="settings[${branch}].inheritance">
				<c:forEach items="${['use_default', 'from_default_branch_in_same_repository', 'from_same_branch_in_parent_repository', 'from_other_branch', 'custom']}" var="option">
					<option value="${option}"<c:if test="${setting.inheritance == option}"> selected="selected"</c:if>><spring:message code="scm.branches.permissions.option.${option}"/></option>
				</c:forEach></select>
				<select name="settings[${branch}].branchToInheritFrom"><option value=""></option>
				<c:forEach items="${command.branches}" var="other"><c:if test="${other != branch}"><option value="<c:out value="${other}"/>"<c:if test="${setting.branchToInheritFrom == other}"> selected="selected"</c:if>><c:out value="${other}"/></option></c:if></c:forEach></select></td>
			<td><input type="checkbox" name="settings[${branch}].ownerPermissions" value="true"<c:if test="${setting.ownerPermissions}"> checked="checked"</c:if>/>
				<input type="hidden" name="_settings[${branch}].ownerPermissions" value="on"/></td>
			<c:forEach items="${command.rolesDecorated}" var="role">
				<td><input type="checkbox" name="settings[${branch}].rolesWithPermission" value="${role.id}"<c:if test="${setting.rolesWithPermission.contains(role.id)}"> checked="checked"</c:if>/></td>
			</c:forEach>
		</tr>
	</c:forEach>
	<c:if test="${empty command.branches}"><tr><td colspan="3"><spring:message code="scm.branches.none"/></td></tr></c:if>
	</tbody>
	</table>
	<p>
		<c:if test="${command.canUpdate}"><input type="submit" value="<spring:message code="button.save"/>"/></c:if>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
