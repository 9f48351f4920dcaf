<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- EditRepositoryPropertiesController (GET/POST /proj/scm/repository/properties.spr?repositoryId=..): the properties of a
     repository. command (RepositoryPropertiesCommand for managed repositories, ExternalRepositoryPropertiesCommand with
     repositoryUrl, user, password, sourcePackage for repositories elsewhere): repository, repositoryName, description,
     publicRead, commitOnlyWithTaskId, commitNeedsRole, votesRequired, tag; distributed; the type's capabilities
     supportsTag, supportsPackage, supportPublicRead. Saved with "submit"; without it the post cancels. --%>
<c:set var="managed" value="${command.repository.localManagedRepository}"/>
<html>
<head><title><spring:message code="scm.repository.properties.label"/>: <c:out value="${command.repository.name}"/></title></head>
<body>
<h1><spring:message code="scm.repository.properties.label"/>: <c:out value="${command.repository.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/scm/repository/properties.spr?repositoryId=${command.repository.id}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<c:if test="${command.repository.possibleToManage}">
		<tr><td class="mandatory"><label for="repositoryName"><spring:message code="project.create.scm.repositoryName.label"/>:</label></td>
			<td><form:input path="repositoryName" id="repositoryName" size="40"/> <form:errors path="repositoryName" cssClass="invalidfield"/></td></tr>
		</c:if>
		<tr><td class="optional"><label for="description"><spring:message code="project.description.label"/>:</label></td>
			<td><form:textarea path="description" id="description" rows="4" cols="60"/><form:hidden path="descriptionFormat"/></td></tr>
		<c:if test="${not managed}">
		<tr><td class="mandatory"><label for="repositoryUrl"><spring:message code="project.create.scm.repositoryUrl.label"/>:</label></td>
			<td><form:input path="repositoryUrl" id="repositoryUrl" size="60"/> <form:errors path="repository" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="user"><spring:message code="user.name.label"/>:</label></td>
			<td><form:input path="user" id="user" size="30" autocomplete="off"/></td></tr>
		<tr><td class="optional"><label for="password"><spring:message code="user.password.label"/>:</label></td>
			<td><tag:password path="password" id="password" size="30"/></td></tr>
		<c:if test="${supportsPackage}">
		<tr><td class="optional"><label for="sourcePackage"><spring:message code="scm.repository.package.label"/>:</label></td>
			<td><form:input path="sourcePackage" id="sourcePackage" size="30"/></td></tr>
		</c:if>
		</c:if>
		<c:if test="${supportsTag}">
		<tr><td class="optional"><label for="tag"><spring:message code="scm.repository.tag.label"/>:</label></td>
			<td><form:input path="tag" id="tag" size="30"/></td></tr>
		</c:if>
		<c:if test="${supportPublicRead}">
		<tr><td></td><td><label><form:checkbox path="publicRead"/> <spring:message code="project.create.scm.publicRead.label"/></label></td></tr>
		</c:if>
		<tr><td></td><td><label><form:checkbox path="commitOnlyWithTaskId"/> <spring:message code="scm.repository.commitOnlyWithTaskId.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="commitNeedsRole"/> <spring:message code="scm.repository.commitNeedsRole.label"/></label></td></tr>
		<c:if test="${distributed}">
		<tr><td class="optional"><label for="votesRequired"><spring:message code="scm.repository.votesRequired.label"/>:</label></td>
			<td><form:input path="votesRequired" id="votesRequired" size="3"/> <form:errors path="votesRequired" cssClass="invalidfield"/></td></tr>
		</c:if>
	</table>
	<p>
		<input type="submit" name="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
