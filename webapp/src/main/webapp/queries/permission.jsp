<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- QueriesPermissionController.showPermissionAjax / savePermissionAjax (/proj/query/permission.spr): saves a query
     (command QueriesSaveForm: name, description, cbQl, queryId, advanced, duplicate, ajax, isPublic) and who may use
     it (permissions: project, role, access; added ones in addedPermissions as JSON). errorMessage: why it was not saved. --%>
<html>
<head><title><spring:message code="queries.save.title" text="Save query"/></title></head>
<body>
<c:if test="${not empty errorMessage}"><div class="error"><c:out value="${errorMessage}"/></div></c:if>
<form action="<c:url value="/proj/query/permission.spr"/>" method="post">
<input type="hidden" name="queryId" value="${queryId}"/>
<input type="hidden" name="ajax" value="false"/>
<input type="hidden" name="advanced" value="${advanced == null ? true : advanced}"/>
<input type="hidden" name="duplicate" value="${duplicate == null ? false : duplicate}"/>
<c:if test="${not empty fields}"><input type="hidden" name="fields" value="<c:out value="${fields}"/>"/></c:if>
<c:if test="${not empty columnWidths}"><input type="hidden" name="columnWidths" value="<c:out value="${columnWidths}"/>"/></c:if>
<c:if test="${reportSelector}">
<input type="hidden" name="reportSelectorContainerId" value="<c:out value="${reportSelectorContainerId}"/>"/>
<input type="hidden" name="reportSelectorSaveMode" value="${reportSelectorSaveMode}"/>
<c:if test="${not empty reportSelectorTrackerId}"><input type="hidden" name="reportSelectorTrackerId" value="${reportSelectorTrackerId}"/></c:if>
<c:if test="${not empty reportSelectorReleaseId}"><input type="hidden" name="reportSelectorReleaseId" value="${reportSelectorReleaseId}"/></c:if>
</c:if>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="queries.name.label" text="Name"/>:</td><td><input type="text" name="name" size="60" value="<c:out value="${duplicate ? '' : query.name}"/>"/></td></tr>
<tr><td><spring:message code="queries.description.label" text="Description"/>:</td><td><textarea name="description" rows="3" cols="60"><c:out value="${query.description}"/></textarea></td></tr>
<tr><td><spring:message code="queries.cbql.label" text="cbQL"/>:</td><td><textarea name="cbQl" rows="3" cols="60"><c:out value="${not empty param.cbQl ? param.cbQl : query.query}"/></textarea></td></tr>
<c:if test="${reportSelector and canUserAdminPublicReport}"><tr><td></td><td><label><input type="checkbox" name="isPublic" <c:if test="${isPublic}">checked="checked"</c:if>/> <spring:message code="queries.public.label" text="Public"/></label></td></tr></c:if>
</table>
<c:if test="${not reportSelector}">
<h4><spring:message code="queries.permissions.label" text="Permissions"/></h4>
<table class="displaytag">
<thead><tr><th><spring:message code="project.label" text="Project"/></th><th><spring:message code="role.label" text="Role"/></th><th><spring:message code="queries.access.label" text="Access"/></th></tr></thead>
<tbody>
<c:forEach items="${permissions}" var="permission"><tr><td><c:out value="${permission.projectName}"/></td><td><c:out value="${permission.roleName}"/></td><td>${permission.access}</td></tr></c:forEach>
<c:if test="${empty permissions}"><tr><td colspan="3"><spring:message code="queries.permissions.none" text="Only you"/></td></tr></c:if>
</tbody>
</table>
<p><spring:message code="queries.permissions.add.label" text="Add permissions (JSON)"/>: <input type="text" name="addedPermissions" size="60" value="[]"/></p>
</c:if>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
</body>
</html>
