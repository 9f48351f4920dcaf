<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state SelectNewOrExistingRepository: a new managed repository or an existing one.
     createProjectForm (type, createNewRepository). Events: submit, back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="scm.type.${createProjectForm.type}" text="${createProjectForm.type}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><label><form:radiobutton path="createNewRepository" value="true"/> <spring:message code="project.create.scm.new.label"/></label></p>
	<p><label><form:radiobutton path="createNewRepository" value="false"/> <spring:message code="project.create.scm.existing.label"/></label></p>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_submit" value="<spring:message code="project.create.next.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
