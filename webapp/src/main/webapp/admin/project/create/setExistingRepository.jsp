<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state SetExistingRepository: an existing repository the project reads.
     createProjectForm (type, repositoryUrl, repositoryName, user, password, encoding, synchronization).
     Events: submit (create), back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.scm.existing.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="repositoryUrl"><spring:message code="project.create.scm.repositoryUrl.label"/>:</label></td>
			<td><form:input path="repositoryUrl" id="repositoryUrl" size="60"/> <form:errors path="repositoryUrl" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="repositoryName"><spring:message code="project.create.scm.repositoryName.label"/>:</label></td>
			<td><form:input path="repositoryName" id="repositoryName" size="40"/> <form:errors path="repositoryName" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="user"><spring:message code="user.name.label"/>:</label></td>
			<td><form:input path="user" id="user" size="30" autocomplete="off"/></td></tr>
		<tr><td class="optional"><label for="password"><spring:message code="user.password.label"/>:</label></td>
			<td><form:password path="password" id="password" size="30" autocomplete="new-password"/></td></tr>
		<tr><td class="optional"><label for="encoding"><spring:message code="project.create.scm.encoding.label"/>:</label></td>
			<td><form:input path="encoding" id="encoding" size="15"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="synchronization"/> <spring:message code="project.create.scm.synchronization.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_submit" value="<spring:message code="project.create.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
