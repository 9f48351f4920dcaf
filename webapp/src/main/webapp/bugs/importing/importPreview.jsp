<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importIssue, view-state ImportPreview: the items as they will be imported (importForm.rowMetaData: row -> RowMeta
     with target (the new or updated item), updateRow, failedWithError; rowsSelectedForImport), request scope
     finishAllowed. Events: next (bindAndValidate, importData), back, cancel. --%>
<html>
<head><title><spring:message code="tracker.issues.import.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.import.title"/>: <c:out value="${importForm.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="displaytag importPreview">
	<thead><tr><th><spring:message code="import.preview.import.label"/></th><th><spring:message code="import.preview.row.label"/></th><th><spring:message code="import.preview.action.label"/></th>
		<c:forEach items="${importForm.mappedFieldsTranslated}" var="field"><th><c:out value="${field.translatedLabel}"/></th></c:forEach></tr></thead>
	<tbody>
	<c:forEach items="${importForm.rowMetaData}" var="row">
		<tr><td><input type="checkbox" name="rowsSelectedForImport" value="${row.key}"<c:if test="${importForm.isRowSelectedForImport(row.key)}"> checked="checked"</c:if><c:if test="${not empty row.value.failedWithError}"> disabled="disabled"</c:if>/></td>
			<td>${row.key}</td>
			<td><c:choose><c:when test="${not empty row.value.failedWithError}"><span class="invalidfield"><c:out value="${row.value.failedWithError}"/></span></c:when>
				<c:when test="${row.value.updateRow}"><spring:message code="import.preview.update.label"/> #${row.value.target.id}</c:when>
				<c:otherwise><spring:message code="import.preview.new.label"/></c:otherwise></c:choose></td>
			<c:forEach items="${importForm.mappedFieldsTranslated}" var="field">
				<c:set var="column" value="${importForm.getColumnMapped(field.field.id)}"/>
				<td><c:out value="${importForm.dataList[row.key - 1][column]}"/></td>
			</c:forEach></tr>
	</c:forEach>
	</tbody>
	</table>
	<input type="hidden" name="_rowsSelectedForImport" value="on"/>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="import.finish.label"/>"<c:if test="${not finishAllowed}"> disabled="disabled"</c:if>/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
