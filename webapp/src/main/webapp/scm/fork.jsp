<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ForkController (GET/POST /scm/fork.spr?repositoryId=..): a fork (a copy that can send pull requests back) of a
     repository. command (ForkForm: repository, type, repositoryName (required, ForkValidator), description, publicRead,
     commitOnlyWithTaskId). Cancel with _cancel. --%>
<html>
<head><title><spring:message code="scm.repository.action.fork.label"/></title></head>
<body>
<h1><spring:message code="scm.repository.action.fork.label"/>: <c:out value="${command.repository.name}"/></h1>
<ui:globalMessages/>
<c:if test="${not empty command}">
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/scm/fork.spr?repositoryId=${empty param.repositoryId ? command.repository.id : param.repositoryId}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="type"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="repositoryName"><spring:message code="project.create.scm.repositoryName.label"/>:</label></td>
			<td><form:input path="repositoryName" id="repositoryName" size="40"/> <form:errors path="repositoryName" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="description"><spring:message code="project.description.label"/>:</label></td>
			<td><form:textarea path="description" id="description" rows="4" cols="60"/><form:hidden path="descriptionFormat"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="publicRead"/> <spring:message code="project.create.scm.publicRead.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="commitOnlyWithTaskId"/> <spring:message code="scm.repository.commitOnlyWithTaskId.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" value="<spring:message code="scm.repository.action.fork.label"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</c:if>
</body>
</html>
