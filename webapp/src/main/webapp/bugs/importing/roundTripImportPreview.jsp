<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importIssue, view-state RoundTripImportPreview: the changes made outside to a Word document exported from this
     tracker (importForm.roundTripChanges: RoundTripChange with interwikiLink, original, modified, nameDiff and
     descriptionDiff (HTML), nameDiffers, descriptionDiffers, propertiesWritable, comments). The ones to save are posted
     as namesToImport, descriptionsToImport, propertiesToImport (interwiki links) and commentsToImport (ids).
     Events: next (bind, saveImportFromWordRoundTrip), back, cancel. --%>
<html>
<head><title><spring:message code="tracker.issues.import.roundtrip.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.import.roundtrip.title"/>: <c:out value="${importForm.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="displaytag roundTripChanges">
	<thead><tr><th><spring:message code="tracker.issue.label"/></th><th><spring:message code="roundtrip.name.label"/></th><th><spring:message code="roundtrip.description.label"/></th><th><spring:message code="roundtrip.properties.label"/></th><th><spring:message code="roundtrip.comments.label"/></th></tr></thead>
	<tbody>
	<c:forEach items="${importForm.roundTripChanges}" var="change">
		<tr><td><c:out value="${change.interwikiLink}"/></td>
			<td><c:if test="${change.nameDiffers}"><label><input type="checkbox" name="namesToImport" value="<c:out value="${change.interwikiLink}"/>"<c:if test="${not change.nameEditable}"> disabled="disabled"</c:if> checked="checked"/> ${change.nameDiff}</label></c:if></td>
			<td><c:if test="${change.descriptionDiffers}"><label><input type="checkbox" name="descriptionsToImport" value="<c:out value="${change.interwikiLink}"/>"<c:if test="${not change.descriptionEditable}"> disabled="disabled"</c:if> checked="checked"/> ${change.descriptionDiff}</label></c:if></td>
			<td><c:if test="${not empty change.propertiesWritable}"><label><input type="checkbox" name="propertiesToImport" value="<c:out value="${change.interwikiLink}"/>" checked="checked"/> <c:forEach items="${change.propertiesWritable}" var="p"><c:out value="${p}"/> </c:forEach></label></c:if></td>
			<td><c:forEach items="${change.comments}" var="comment"><label><input type="checkbox" name="commentsToImport" value="${comment.id}" checked="checked"/> <c:out value="${comment.description}"/></label><br/></c:forEach></td></tr>
	</c:forEach>
	</tbody>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="import.finish.label"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
