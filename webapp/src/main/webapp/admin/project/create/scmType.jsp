<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state ScmType: the kind of source code repository of the new project.
     createProjectForm (type, availableScmSystems: type -> "true" or the reason why it cannot be used).
     Events: next, finish (without a repository), back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.scm.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<c:forEach items="${createProjectForm.availableScmSystems}" var="scm">
		<p><label><form:radiobutton path="type" value="${scm.key}" disabled="${scm.value != 'true'}"/> <spring:message code="scm.type.${scm.key}" text="${scm.key}"/></label>
			<c:if test="${scm.value != 'true'}"><span class="hint"><c:out value="${scm.value}"/></span></c:if></p>
	</c:forEach>
	<form:errors path="type" cssClass="invalidfield"/>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="project.create.next.label"/>"/>
		<input type="submit" name="_eventId_finish" value="<spring:message code="project.create.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
