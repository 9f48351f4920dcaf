<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.getTrackerPermissions (GET /proj/tracker/permissions.spr): the roles' permissions on the tracker
     (trackerAccessJSON), saved as JSON to trackerPermissionsUrl; trackerPermissionDep lists the permissions. --%>
<html>
<head><title><spring:message code="tracker.permissions.label" text="Permissions"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}" description="${isRepository ? 'Repository' : ''}"/>
<table class="displaytag">
<thead><tr><th>id</th><th><spring:message code="tracker.permission.label" text="Permission"/></th><th><spring:message code="tracker.description.label"/></th></tr></thead>
<tbody>
<c:forEach items="${trackerPermissionDep}" var="permission"><tr><td>${permission.id}</td><td><c:out value="${permission.name}"/></td><td><c:out value="${permission.description}"/></td></tr></c:forEach>
</tbody>
</table>
<p><spring:message code="tracker.permissions.owner.hint" text="Role id {0}: {1}" arguments="${trackerOwnerField.id},${trackerOwnerField.name}"/>; <spring:message code="tracker.permissions.admin.hint" text="Project Admin role id"/>: ${projAdminRoleId}</p>
<c:set var="jsonEditorId" value="permissions" scope="request"/>
<c:set var="jsonEditorUrl" value="${trackerPermissionsUrl}" scope="request"/>
<c:set var="jsonEditorValue" value="${trackerAccessJSON}" scope="request"/>
<c:set var="jsonEditorReadOnly" value="${false}" scope="request"/>
<jsp:include page="/bugs/includes/jsonEditor.jsp"/>
<p><a href="<c:url value="/proj/tracker/configuration.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.configuration.label" text="Configuration"/></a></p>
</body>
</html>
