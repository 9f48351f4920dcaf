<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state SelectKindOfNewProject: the kind of the new project (clean, from a template project,
     from an uploaded template, with demo data). createProjectForm (kindOfNewProject, kindOfNewProjectsAvailable,
     templateProjects, templateProjId, demoDataPackNames, demoDataPack, templateUploadConversationId).
     Events: next, cancel; posted to flowExecutionUrl. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.kind.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<c:set var="available" value="${createProjectForm.kindOfNewProjectsAvailable}"/>
	<p><label><form:radiobutton path="kindOfNewProject" value="clean"/> <spring:message code="project.create.kind.clean"/></label></p>
	<c:if test="${available.template}">
		<p><label><form:radiobutton path="kindOfNewProject" value="template"/> <spring:message code="project.create.kind.template"/></label>
			<form:select path="templateProjId">
				<c:forEach items="${createProjectForm.templateProjects}" var="templateProject"><form:option value="${templateProject.id}"><c:out value="${templateProject.name}"/></form:option></c:forEach>
			</form:select></p>
	</c:if>
	<p><label><form:radiobutton path="kindOfNewProject" value="uploadedTemplate"/> <spring:message code="project.create.kind.uploadedTemplate"/></label>
		<form:hidden path="templateUploadConversationId"/>
		<ui:fileUpload single="true" uploadConversationId="${createProjectForm.templateUploadConversationId}"/></p>
	<c:if test="${available.demo}">
		<p><label><form:radiobutton path="kindOfNewProject" value="demo"/> <spring:message code="project.create.kind.demo"/></label>
			<form:select path="demoDataPack">
				<c:forEach items="${createProjectForm.demoDataPackNames}" var="pack"><form:option value="${pack}"><c:out value="${pack}"/></form:option></c:forEach>
			</form:select></p>
	</c:if>
	<p>
		<input type="submit" name="_eventId_next" value="<spring:message code="project.create.next.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
