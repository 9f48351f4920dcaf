<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The permissions of documents (ArtifactController.showMultipleArtifactPermissions, /proj/doc/permissions.spr?selectedArtifactIds=):
     artifacts, roles (the project's roles), artifactAccessJSON (the current grants), artifactOwnerField, canModifyPermission,
     showRecursiveControl, projAdminRoleId, artifactPermissionsUrl (changes are posted there as JSON), referrer, module,
     artifactType. --%>
<html>
<head><title><spring:message code="document.permissions.title"/></title></head>
<body>
<h1><spring:message code="document.permissions.title"/></h1>
<ui:globalMessages/>
<ul id="artifacts"><c:forEach items="${artifacts}" var="artifact"><li><a href="<c:url value="${artifact.urlLink}"/>"><c:out value="${artifact.name}"/></a></li></c:forEach></ul>
<table class="displaytag" id="roles">
	<c:forEach items="${roles}" var="role"><tr><td><c:out value="${role.name}"/></td></tr></c:forEach>
</table>
<pre id="artifactAccess" data-url="${artifactPermissionsUrl}"><c:out value="${artifactAccessJSON}"/></pre>
<c:if test="${not empty referrer}"><p><a href="<c:out value="${referrer}"/>"><spring:message code="button.back" text="Back"/></a></p></c:if>
</body>
</html>
