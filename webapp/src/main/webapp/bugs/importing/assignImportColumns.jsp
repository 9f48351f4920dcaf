<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importIssue, view-state AssignImportColumns: which column of the file goes into which field of the tracker
     (/WEB-INF/jspf/importColumnMapping.jspf), the submitter and status of the new items (defaultUserId of userList,
     defaultStatusId of statusList), and the part of the file (selectedImportDataPart of importDataParts: sheets).
     Events: next (bind, validateMapping: every required field mapped), selectOtherPart, back, cancel. --%>
<html>
<head><title><spring:message code="tracker.issues.import.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.import.title"/>: <c:out value="${importForm.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<c:if test="${importForm.multiDataParts}">
	<p><label><spring:message code="import.dataPart.label"/>: <form:select path="selectedImportDataPart"><form:options items="${importForm.importDataParts}"/></form:select></label>
		<input type="submit" name="_eventId_selectOtherPart" value="<spring:message code="button.go"/>"/></p>
	</c:if>
	<%@ include file="/WEB-INF/jspf/importColumnMapping.jspf" %>
	<c:if test="${not empty importForm.conversions}">
	<h3><spring:message code="import.conversions.label"/></h3>
	<table class="displaytag conversions">
	<c:forEach items="${importForm.conversions}" var="conversion" varStatus="status">
		<c:if test="${conversion.availableImportValueConverters.size() > 1}">
		<tr><td>${conversion.column + 1}: <c:out value="${conversion.field.description}"/></td>
			<td><select name="conversions[${status.index}].selectedConversionId"><option value=""><spring:message code="import.conversion.none" text="None"/></option><c:forEach items="${conversion.availableImportValueConverters}" var="converter">
				<option value="<c:out value="${converter.id}"/>"<c:if test="${converter.id == conversion.selectedConversionId}"> selected="selected"</c:if>><spring:message code="import.conversion.${converter.id}" text="${converter.id}"/></option></c:forEach></select>
			<c:if test="${not empty conversion.importValueConverter.configurationJSP}">
				<c:set var="converter" value="${conversion.importValueConverter}" scope="request"/>
				<c:set var="converterPath" value="conversions[${status.index}].importValueConverter" scope="request"/>
				<jsp:include page="${conversion.importValueConverter.configurationJSP}"/>
			</c:if></td></tr>
		</c:if>
	</c:forEach>
	</table>
	</c:if>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="defaultUserId"><spring:message code="import.defaultSubmitter.label"/>:</label></td>
			<td><form:select path="defaultUserId" id="defaultUserId"><c:forEach items="${importForm.userList}" var="u"><form:option value="${u.value}"><c:out value="${u.name}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="optional"><label for="defaultStatusId"><spring:message code="import.defaultStatus.label"/>:</label></td>
			<td><form:select path="defaultStatusId" id="defaultStatusId"><c:forEach items="${importForm.statusList}" var="st"><form:option value="${st.value}"><c:out value="${st.name}"/></form:option></c:forEach></form:select></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="button.next"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
