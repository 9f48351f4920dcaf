<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state SelectComponentsToCopy: what to copy (or inherit) from the template project.
     Request attributes components (component -> its entities), templateProject; createProjectForm.componentsToCopySelection
     (components, copyFromTemplate, defaultInherit, componentItems/itemsToCopy/itemsToInherit per component).
     The component list is shown by /admin/project/create/components.jsp. Events: next, back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.components.title" arguments="${templateProject.name}" htmlEscape="true"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<jsp:include page="/admin/project/create/components.jsp"/>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="project.create.next.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
