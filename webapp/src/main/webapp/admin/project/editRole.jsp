<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ProjectController.editRole / crudRole (/proj/admin/editRole.spr?proj_id=[&role_id=]): actionType (create/edit),
     project, role (ArtifactDto), name, description, templateId, permissions (bit/name -> granted), history, editable,
     roles (when creating: the roles a new one can be based on), command (EditRoleForm). Buttons: save, DELETE, _cancel. --%>
<html>
<head><title><spring:message code="project.role.${actionType}.title"/></title></head>
<body>
<h1><spring:message code="project.role.${actionType}.title"/>: <c:out value="${project.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/admin/editRole.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<c:if test="${actionType == 'edit'}"><input type="hidden" name="role_id" value="${param.role_id}"/></c:if>
	<c:if test="${actionType == 'create'}"><input type="hidden" name="templateId" value="${templateId}"/></c:if>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="name"><spring:message code="project.role.name.label"/>:</label></td>
			<td><form:input path="name" id="name" size="40" maxlength="255" disabled="${not editable}"/> <form:errors path="name" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="description"><spring:message code="sysadmin.groups.description.label"/>:</label></td>
			<td><form:textarea path="description" id="description" rows="3" cols="60" disabled="${not editable}"/></td></tr>
		<c:if test="${actionType == 'create' and not empty roles}">
		<tr><td class="optional"><label for="templateRole"><spring:message code="project.role.template.label"/>:</label></td>
			<td><select id="templateRole" onchange="location.href='<c:url value="/proj/admin/editRole.spr"><c:param name="proj_id" value="${project.id}"/></c:url>&amp;templateId=' + this.value">
				<c:forEach items="${roles}" var="templateRole"><option value="${templateRole.id}"<c:if test="${templateRole.id == templateId}"> selected="selected"</c:if>><spring:message code="role.${templateRole.name}.label" text="${templateRole.name}" htmlEscape="true"/></option></c:forEach>
			</select></td></tr>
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
			<c:if test="${actionType == 'edit'}"><input type="submit" name="DELETE" value="<spring:message code="button.delete"/>" onclick="return confirm('<spring:message code="project.role.delete.confirm" javaScriptEscape="true"/>');"/></c:if>
		</c:if>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
<c:if test="${not empty history}">
	<h2><spring:message code="user.history.label"/></h2>
	<table class="displaytag" id="history">
		<c:forEach items="${history}" var="revision">
		<tr><td>${revision.version}</td><td><c:out value="${revision.name}"/></td><td><c:out value="${revision.lastModifiedBy.name}"/></td><td><fmt:formatDate value="${revision.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
		</c:forEach>
	</table>
</c:if>
</body>
</html>
