<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- The form view of CreateDirectoryController (old-style, /proj/doc/createDirectory.spr; command: the new folder, an
     ArtifactDto): a folder of the project's documents (proj_id) or in a folder (doc_id, its path: scopeName), its name
     and description. --%>
<html>
<head><title><spring:message code="documents.directory.create.label" text="New directory"/></title></head>
<body>
<h1><spring:message code="documents.directory.create.label" text="New directory"/><c:if test="${not empty scopeName}">: <c:out value="${scopeName}"/></c:if></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post">
<form:errors path="*" cssClass="error" element="div"/>
<c:forEach items="doc_id,proj_id" var="name"><c:if test="${not empty param[name]}"><input type="hidden" name="${name}" value="<c:out value="${param[name]}"/>"/></c:if></c:forEach>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="document.name.label" text="Name"/>:</td><td><form:input path="name" size="60"/></td></tr>
<tr><td><spring:message code="document.description.label" text="Description"/>:</td><td><form:textarea path="description" rows="3" cols="60"/></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
