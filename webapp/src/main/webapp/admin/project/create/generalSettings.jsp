<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state ProjectGeneralSettings: name, key, description, category, dates, status and flags of
     the new project. createProjectForm (name, keyName, description, categories, category, startDate, closeDate, status,
     template, generateWikiPages, generalSettingsTemplateName) and its errors (CreateProjectValidator).
     Events: finish (create), scm (set up a source code repository first), back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.general.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not empty createProjectForm.generalSettingsTemplateName}"><p class="hint"><spring:message code="project.create.basedOn.label" arguments="${createProjectForm.generalSettingsTemplateName}" htmlEscape="true"/></p></c:if>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="name"><spring:message code="project.name.label"/>:</label></td>
			<td><form:input path="name" id="name" size="60" maxlength="255"/> <form:errors path="name" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="keyName"><spring:message code="project.key.label"/>:</label></td>
			<td><form:input path="keyName" id="keyName" size="20" maxlength="20"/> <form:errors path="keyName" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="description"><spring:message code="project.description.label"/>:</label></td>
			<td><form:textarea path="description" id="description" rows="6" cols="60"/> <form:errors path="description" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="category"><spring:message code="project.category.label"/>:</label></td>
			<td><form:select path="category" id="category">
					<form:option value=""/>
					<c:forEach items="${createProjectForm.categories}" var="category"><form:option value="${category}"><spring:message code="project.category.${category}.label" text="${category}"/></form:option></c:forEach>
				</form:select>
				<form:errors path="category" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="startDate"><spring:message code="project.startDate.label"/>:</label></td>
			<td><form:input path="startDate" id="startDate" size="20"/> <form:errors path="startDate" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="closeDate"><spring:message code="project.endDate.label"/>:</label></td>
			<td><form:input path="closeDate" id="closeDate" size="20"/> <form:errors path="closeDate" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="status"><spring:message code="project.status.label"/>:</label></td>
			<td><form:input path="status" id="status" size="60"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="template"/> <spring:message code="project.template.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="generateWikiPages"/> <spring:message code="project.create.generateWikiPages.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_scm" value="<spring:message code="project.create.scm.label"/>"/>
		<input type="submit" name="_eventId_finish" value="<spring:message code="project.create.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
