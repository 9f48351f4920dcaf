<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importIssue, view-state WordImportPreview: the items read from a Word document (request attributes
     htmlPreViewMarkup: the document with the found items marked, usedStyles: its outline styles, styleActions,
     availableTrackers, categories, makeParagraphsToHeading1). importForm.outlineStyles are the styles that start an item.
     Events: refresh (bind: read again with the chosen styles), next (bindAndValidate, importData), back, cancel. --%>
<html>
<head><title><spring:message code="tracker.issues.import.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.import.title"/>: <c:out value="${importForm.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><spring:message code="word.import.styles.label"/>:
		<c:forEach items="${usedStyles}" var="style"><label><input type="checkbox" name="outlineStyles" value="<c:out value="${style}"/>"<c:if test="${importForm.outlineStyles.contains(style)}"> checked="checked"</c:if>/> <c:out value="${style}"/></label> </c:forEach>
		<input type="hidden" name="_outlineStyles" value="on"/>
		<label><form:checkbox path="makeParagraphsToHeading1"/> <spring:message code="word.import.paragraphsToHeading1.label"/></label>
		<input type="submit" name="_eventId_refresh" value="<spring:message code="button.refresh"/>"/></p>
	<div class="wordImportPreview">${htmlPreViewMarkup}</div>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="import.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
