<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow createProject, view-state ImportConfiguration: the import settings of an uploaded ReqIF file. View scope reqIF
     (what ReqIFController.showImportConfiguration found), reqifTrackerlist (tracker configuration -> preview items),
     reqifDecorator; createProjectForm (importConfigJSON: the import configuration as JSON, importAllAssets,
     showImportAllAssets). Events: finish, back, cancel. --%>
<html>
<head><title><spring:message code="project.create.title"/></title></head>
<body>
<h1><spring:message code="project.create.title"/> - <spring:message code="project.create.import.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="createProjectForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<c:if test="${not empty reqifTrackerlist}">
		<h2><spring:message code="project.create.import.preview.label"/></h2>
		<c:forEach items="${reqifTrackerlist}" var="tracker">
			<h3><c:out value="${tracker.key.name}"/> (${fn:length(tracker.value)})</h3>
			<ul><c:forEach items="${tracker.value}" var="item"><li><c:out value="${item.name}"/></li></c:forEach></ul>
		</c:forEach>
	</c:if>
	<c:if test="${not empty reqIF}">
		<table class="propertyTable"><c:forEach items="${reqIF}" var="entry"><tr><td class="optional"><c:out value="${entry.key}"/>:</td><td><c:out value="${entry.value}"/></td></tr></c:forEach></table>
	</c:if>
	<c:if test="${createProjectForm.showImportAllAssets}"><p><label><form:checkbox path="importAllAssets"/> <spring:message code="project.create.import.allAssets.label"/></label></p></c:if>
	<p><label for="importConfigJSON"><spring:message code="project.create.import.config.label"/>:</label><br/>
		<form:textarea path="importConfigJSON" id="importConfigJSON" rows="10" cols="100" cssStyle="font-family: monospace;"/>
		<form:errors path="importConfigJSON" cssClass="invalidfield"/></p>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="project.create.back.label"/>"/>
		<input type="submit" name="_eventId_finish" value="<spring:message code="project.create.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
