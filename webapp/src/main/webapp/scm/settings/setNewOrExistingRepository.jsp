<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow scmProjectSettings, view-state setNewOrExistingRepository: a new repository managed by the application or an
     existing one the project reads. Flow scope scmForm (type, createNewRepository). Events: submit, back, cancel. --%>
<html>
<head><title><spring:message code="scm.repository.creation.title"/></title></head>
<body>
<h1><spring:message code="scm.repository.creation.title"/> - <spring:message code="scmtype.${scmForm.type}.displayname" text="${scmForm.type}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="scmForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><label><form:radiobutton path="createNewRepository" value="true"/> <spring:message code="project.create.scm.new.label"/></label></p>
	<p><label><form:radiobutton path="createNewRepository" value="false"/> <spring:message code="project.create.scm.existing.label"/></label></p>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_submit" value="<spring:message code="button.next"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
