<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow scmProjectSettings, view-state setExistingRepository: an existing repository elsewhere that the project reads
     (synchronized into the application). Flow scope scmForm (type, repositoryUrl, repositoryName, user, password,
     encoding, attributeNames: which of the fields the type uses). Events: submit (bindAndValidate: the repository is
     contacted), back, cancel. --%>
<html>
<head><title><spring:message code="scm.repository.creation.title"/></title></head>
<body>
<h1><spring:message code="scm.repository.creation.title"/> - <spring:message code="project.create.scm.existing.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="scmForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="repositoryUrl"><spring:message code="project.create.scm.repositoryUrl.label"/>:</label></td>
			<td><form:input path="repositoryUrl" id="repositoryUrl" size="60"/> <form:errors path="repository" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="repositoryName"><spring:message code="project.create.scm.repositoryName.label"/>:</label></td>
			<td><form:input path="repositoryName" id="repositoryName" size="40"/> <form:errors path="repositoryName" cssClass="invalidfield"/></td></tr>
		<c:if test="${scmForm.attributeNames.contains('tag')}">
		<tr><td class="optional"><label for="tag"><spring:message code="scm.repository.tag.label"/>:</label></td>
			<td><form:input path="tag" id="tag" size="30"/></td></tr>
		</c:if>
		<c:if test="${scmForm.attributeNames.contains('package')}">
		<tr><td class="optional"><label for="scmPackage"><spring:message code="scm.repository.package.label"/>:</label></td>
			<td><form:input path="scmPackage" id="scmPackage" size="30"/></td></tr>
		</c:if>
		<tr><td class="optional"><label for="user"><spring:message code="user.name.label"/>:</label></td>
			<td><form:input path="user" id="user" size="30" autocomplete="off"/></td></tr>
		<tr><td class="optional"><label for="password"><spring:message code="user.password.label"/>:</label></td>
			<td><form:password path="password" id="password" size="30" autocomplete="new-password"/></td></tr>
		<tr><td class="optional"><label for="encoding"><spring:message code="project.create.scm.encoding.label"/>:</label></td>
			<td><form:input path="encoding" id="encoding" size="15"/></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
