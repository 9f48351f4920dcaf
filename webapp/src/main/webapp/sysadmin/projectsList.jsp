<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of ListAndDeleteProjectsController (/sysadmin/projectsList.spr): command (projectId: the projects to remove;
     removed projects are deleted for good), projects, projectAdmins (project id -> administrators), showActions (take
     ownership), isFileToDelete ("deleteButtonFromFile" deletes the projects listed in the file). --%>
<html>
<head><title><spring:message code="sysadmin.projects.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.projects.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/projectsList.spr">
	<table class="displaytag" id="projects">
		<thead><tr><th></th><th><spring:message code="project.name.label"/></th><th><spring:message code="project.key.label"/></th><th><spring:message code="project.createdBy.label"/></th><th><spring:message code="project.createdAt.label"/></th><th><spring:message code="project.administrators.label"/></th><th><spring:message code="user.status.label"/></th><c:if test="${showActions}"><th></th></c:if></tr></thead>
		<c:forEach items="${projects}" var="project">
		<tr class="${project.deleted ? 'deleted' : ''}">
			<td><form:checkbox path="projectId" value="${project.id}"/></td>
			<td><a href="<c:url value="${project.urlLink}"/>"><c:out value="${project.name}"/></a></td>
			<td><c:out value="${project.keyName}"/></td>
			<td><c:out value="${project.createdBy.name}"/></td>
			<td><fmt:formatDate value="${project.createdAt}" dateStyle="medium"/></td>
			<td><c:forEach items="${projectAdmins[project.id]}" var="admin" varStatus="st"><c:if test="${not st.first}">, </c:if><c:out value="${admin.name}"/></c:forEach></td>
			<td><spring:message code="${project.deleted ? 'sysadmin.projects.removed' : 'sysadmin.projects.active'}"/></td>
			<c:if test="${showActions}"><td><a href="<c:url value="/sysadmin/takeOwnership.spr"><c:param name="project_id" value="${project.id}"/></c:url>"><spring:message code="sysadmin.projects.takeOwnership.label"/></a></td></c:if>
		</tr>
		</c:forEach>
	</table>
	<p class="hint"><spring:message code="sysadmin.projects.delete.hint"/></p>
	<p>
		<input type="submit" name="deleteButton" value="<spring:message code="button.delete"/>" onclick="return confirm('<spring:message code="sysadmin.projects.delete.confirm" javaScriptEscape="true"/>');"/>
		<c:if test="${isFileToDelete}"><input type="submit" name="deleteButtonFromFile" value="<spring:message code="sysadmin.projects.deleteFromFile.label"/>"/></c:if>
		<a href="<c:url value="/sysadmin.do"/>"><spring:message code="button.cancel"/></a>
	</p>
</form:form>
</body>
</html>
