<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- UsersAndGroupsController.editGroup / crudGroup (/sysadmin/editGroup.spr): group, name, description, ldapGroup,
     history, templates, permissions (bit/name -> granted), actionType (create/edit), editable --%>
<html>
<head><title><spring:message code="sysadmin.groups.${actionType}.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.groups.${actionType}.title"/><c:if test="${not empty name}">: <c:out value="${name}"/></c:if></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>

<form method="post" action="<c:url value="/sysadmin/editGroup.spr"/>">
	<c:if test="${not empty group.id}"><input type="hidden" name="groupId" value="${group.id}"/></c:if>
	<c:if test="${not empty param.templateId}"><input type="hidden" name="templateId" value="${fn:escapeXml(param.templateId)}"/></c:if>
	<table class="formTableWithSpacing">
		<tr>
			<td class="mandatory"><label for="name"><spring:message code="group.name.label"/>:</label></td>
			<td><input type="text" id="name" name="name" size="60" maxlength="255" value="${fn:escapeXml(name)}"<c:if test="${not editable}"> disabled="disabled"</c:if>/></td>
		</tr>
		<tr>
			<td><label for="description"><spring:message code="sysadmin.groups.description.label"/>:</label></td>
			<td><textarea id="description" name="description" rows="3" cols="60"<c:if test="${not editable}"> disabled="disabled"</c:if>><c:out value="${description}"/></textarea></td>
		</tr>
		<tr>
			<td><label for="ldapGroup"><spring:message code="sysadmin.groups.ldapGroup.label"/>:</label></td>
			<td><input type="text" id="ldapGroup" name="ldapGroup" size="60" value="${fn:escapeXml(ldapGroup)}"<c:if test="${not editable}"> disabled="disabled"</c:if>/></td>
		</tr>
		<c:if test="${not empty templates and editable}">
		<tr>
			<td><label for="templateId"><spring:message code="sysadmin.groups.template.label"/>:</label></td>
			<td>
				<select id="templateId" onchange="location.href='<c:url value="/sysadmin/editGroup.spr"/>?templateId=' + this.value">
					<option value=""></option>
					<c:forEach items="${templates}" var="template">
						<option value="${template.id}"<c:if test="${param.templateId == template.id}"> selected="selected"</c:if>><spring:message code="group.${template.name}.label" text="${template.name}" htmlEscape="true"/></option>
					</c:forEach>
				</select>
			</td>
		</tr>
		</c:if>
	</table>

	<h2><spring:message code="sysadmin.groups.permissions.label"/></h2>
	<table class="displaytag" id="permissions">
		<c:forEach items="${permissions}" var="permission">
		<tr>
			<td><input type="checkbox" id="permission_${permission.key.id}" name="permission" value="${permission.key.id}"<c:if test="${permission.value}"> checked="checked"</c:if><c:if test="${not editable}"> disabled="disabled"</c:if>/></td>
			<td><label for="permission_${permission.key.id}"><spring:message code="permission.${permission.key.name}.label" text="${permission.key.name}"/></label></td>
			<td class="hint"><spring:message code="permission.${permission.key.name}.tooltip" text=""/></td>
		</tr>
		</c:forEach>
	</table>

	<p>
		<c:if test="${editable}">
			<input type="submit" name="SAVE" value="<spring:message code="button.save"/>"/>
			<c:if test="${actionType == 'edit'}"><input type="submit" name="DELETE" value="<spring:message code="button.delete"/>" onclick="return confirm('<spring:message code="sysadmin.groups.delete.confirm" javaScriptEscape="true"/>');"/></c:if>
		</c:if>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>

<c:if test="${not empty history}">
	<h2><spring:message code="user.history.label"/></h2>
	<table class="displaytag" id="history">
		<thead><tr><th>#</th><th><spring:message code="group.name.label"/></th><th><spring:message code="sysadmin.groups.modifiedBy.label"/></th><th><spring:message code="sysadmin.groups.modifiedAt.label"/></th></tr></thead>
		<c:forEach items="${history}" var="revision">
		<tr>
			<td>${revision.version}</td>
			<td><c:out value="${revision.name}"/></td>
			<td><c:out value="${revision.lastModifiedBy.name}"/></td>
			<td><fmt:formatDate value="${revision.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
		</tr>
		</c:forEach>
	</table>
</c:if>
</body>
</html>
