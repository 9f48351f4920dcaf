<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state CreateManagedRepository: the new repository managed by the application.
     createProjectForm (type, repositoryName, repositoryDescription, publicRead). Events: submit (create), back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.scm.new.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="repositoryName"><spring:message code="project.create.scm.repositoryName.label"/>:</label></td>
			<td><form:input path="repositoryName" id="repositoryName" size="40"/> <form:errors path="repositoryName" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="repositoryDescription"><spring:message code="project.description.label"/>:</label></td>
			<td><form:textarea path="repositoryDescription" id="repositoryDescription" rows="4" cols="60"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="publicRead"/> <spring:message code="project.create.scm.publicRead.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_submit" value="<spring:message code="project.create.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
