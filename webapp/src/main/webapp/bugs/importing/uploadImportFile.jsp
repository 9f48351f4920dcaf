<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.oblavel.codebeamer.flow.form.CSVLoader" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importIssue (/importIssue.spr?tracker_id=..), view-state UploadImportFile: the file whose rows become items of
     the tracker. Flow scope importForm (ImportIssueForm: tracker, uploadConversationId, fileFormat and fileFormats,
     charsetName and availableCharsetNames, fieldSeparator (CSV), startImportAtRow, dateFormat and availableDateFormats,
     numberFormat and numberFormats, tag, emptyTracker); request attributes cancelUrl, hasTrackerMandatoryFields.
     Events (to the request attribute flowUrl): next (the file is read: createDataList), cancel. --%>
<html>
<head><title><spring:message code="tracker.issues.import.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.import.title"/>: <c:out value="${importForm.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" id="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><spring:message code="import.fileFormat.label"/>:
		<c:forEach items="${importForm.fileFormats}" var="format"><label><form:radiobutton path="fileFormat" value="${format}"/> <spring:message code="import.fileFormat.${format}"/></label> </c:forEach></p>
	<%@ include file="/WEB-INF/jspf/importUpload.jspf" %>
	<form:errors path="uploadConversationId" cssClass="invalidfield"/>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="charsetName"><spring:message code="import.charset.label"/>:</label></td>
			<td><form:select path="charsetName" id="charsetName"><c:forEach items="${importForm.availableCharsetNames}" var="cs"><form:option value="${cs.value}"><c:out value="${cs.name}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="optional"><label for="fieldSeparator"><spring:message code="import.fieldSeparator.label"/>:</label></td>
			<td><select name="fieldSeparator" id="fieldSeparator"><c:forEach items="${CSVLoader.getAllFieldSeparators()}" var="separator"><option value="<c:out value="${separator.value}"/>"<c:if test="${separator.value == (empty importForm.fieldSeparator ? ',' : importForm.fieldSeparator)}"> selected="selected"</c:if>><c:out value="${separator.name}"/></option></c:forEach></select></td></tr>
		<tr><td class="optional"><label for="startImportAtRow"><spring:message code="import.startImportAtRow.label"/>:</label></td>
			<td><form:input path="startImportAtRow" id="startImportAtRow" size="3"/></td></tr>
		<tr><td class="optional"><label for="dateFormat"><spring:message code="import.dateFormat.label"/>:</label></td>
			<td><form:select path="dateFormat" id="dateFormat"><c:forEach items="${importForm.availableDateFormats}" var="df"><form:option value="${df.value}"><c:out value="${df.name}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="optional"><label for="numberFormat"><spring:message code="import.numberFormat.label"/>:</label></td>
			<td><form:select path="numberFormat" id="numberFormat"><c:forEach items="${importForm.numberFormats}" var="nf"><form:option value="${nf.value}"><c:out value="${nf.name}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td class="optional"><label for="tag"><spring:message code="import.tag.label"/>:</label></td>
			<td><form:input path="tag" id="tag" size="30"/></td></tr>
	</table>
	<c:if test="${hasTrackerMandatoryFields}"><p class="hint"><spring:message code="import.mandatoryFields.hint"/> <a href="${trackerCustomizeUrl}"><spring:message code="tracker.configuration.label"/></a></p></c:if>
	<p>
		<input type="submit" name="_eventId_next" value="<spring:message code="button.next"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
