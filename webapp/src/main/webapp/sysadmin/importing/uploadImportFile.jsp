<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.oblavel.codebeamer.flow.form.CSVLoader" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importAccount (/importAccount.spr), view-state UploadImportFile: the CSV or Excel file of user accounts (one a
     row). Flow scope importForm (ImportAccountForm: uploadConversationId, fileFormat/fileFormats, charsetName,
     fieldSeparator, startImportAtRow). Events (to flowUrl): next (bind, validateFileExtensionForAccountImport: .csv,
     .xls, .xlsx; the file is read), cancel. --%>
<html>
<head><title><spring:message code="useradmin.importUsers.title"/></title></head>
<body>
<h1><spring:message code="useradmin.importUsers.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" id="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><spring:message code="import.fileFormat.label"/>:
		<c:forEach items="${importForm.fileFormats}" var="format"><label><form:radiobutton path="fileFormat" value="${format}"/> <spring:message code="import.fileFormat.${format}"/></label> </c:forEach></p>
	<%@ include file="/WEB-INF/jspf/importUpload.jspf" %>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="charsetName"><spring:message code="import.charset.label"/>:</label></td>
			<td><form:select path="charsetName" id="charsetName"><c:forEach items="${importForm.availableCharsetNames}" var="cs"><form:option value="${cs.value}"><c:out value="${cs.name}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="optional"><label for="fieldSeparator"><spring:message code="import.fieldSeparator.label"/>:</label></td>
			<td><select name="fieldSeparator" id="fieldSeparator"><c:forEach items="${CSVLoader.getAllFieldSeparators()}" var="separator"><option value="<c:out value="${separator.value}"/>"<c:if test="${separator.value == (empty importForm.fieldSeparator ? ',' : importForm.fieldSeparator)}"> selected="selected"</c:if>><c:out value="${separator.name}"/></option></c:forEach></select></td></tr>
		<tr><td class="optional"><label for="startImportAtRow"><spring:message code="import.startImportAtRow.label"/>:</label></td>
			<td><form:input path="startImportAtRow" id="startImportAtRow" size="3"/></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_next" value="<spring:message code="button.next"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
