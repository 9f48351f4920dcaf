<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ImportExportRequirementController (GET/POST /exportRequirementsAsOffice.spr?tracker_id=..[&taskIds=..]): the export
     of the tracker's items to Word (simpleWordExport, roundtripWordExport: a document that can be edited and imported
     back), Excel (excelExport, roundtripExcelExport) or MS Project (msprojectExport). command (RoundtripExportCommand:
     tracker, taskIds, exportKind, exportChildren, paragraphReNumbering, templateSelection.templateName,
     addDescriptionToExcelExport, hideRoundtripExport, hideMsProjectExport, allowToExportWord), templateNames and
     templateDescriptions (the export templates of the tracker), downloadDefaultRoundtripTemplateUrl. A successful
     export shows /bugs/importing/roundTripExportDownload.jsp. The Word export program's upload
     (/uploadRenderedExportDocx.spr) returns this page without a command: no form then. --%>
<html>
<head><title><spring:message code="tracker.issues.exportToOffice.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.exportToOffice.title"/>: <c:out value="${command.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not empty command}">
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/exportRequirementsAsOffice.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<input type="hidden" name="tracker_id" value="${command.trackerId}"/>
	<c:if test="${not empty command.taskIds}"><input type="hidden" name="taskIds" value="<c:forEach items="${command.taskIds}" var="id" varStatus="s">${id}<c:if test="${not s.last}">,</c:if></c:forEach>"/></c:if>
	<c:if test="${not empty command.viewId}"><form:hidden path="viewId"/></c:if>
	<p><spring:message code="tracker.issues.export.kind.label"/>:</p>
	<p><label><form:radiobutton path="exportKind" value="simpleWordExport"/> <spring:message code="tracker.issues.export.kind.simpleWordExport"/></label><br/>
		<c:if test="${not command.hideRoundtripExport}"><label><form:radiobutton path="exportKind" value="roundtripWordExport"/> <spring:message code="tracker.issues.export.kind.roundtripWordExport"/></label><br/></c:if>
		<label><form:radiobutton path="exportKind" value="excelExport"/> <spring:message code="tracker.issues.export.kind.excelExport"/></label><br/>
		<c:if test="${not command.hideRoundtripExport}"><label><form:radiobutton path="exportKind" value="roundtripExcelExport"/> <spring:message code="tracker.issues.export.kind.roundtripExcelExport"/></label><br/></c:if>
		<c:if test="${not command.hideMsProjectExport}"><label><form:radiobutton path="exportKind" value="msprojectExport"/> <spring:message code="tracker.issues.export.kind.msprojectExport"/></label></c:if></p>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="templateName"><spring:message code="tracker.issues.export.template.label"/>:</label></td>
			<td><select name="templateSelection.templateName" id="templateName"><option value=""><spring:message code="tracker.issues.export.template.default"/></option>
				<c:forEach items="${templateNames}" var="template"><option value="<c:out value="${template.name}"/>"<c:if test="${template.name == command.templateSelection.templateName}"> selected="selected"</c:if> title="<c:out value="${template.description}"/>"><c:out value="${template.name}"/></option></c:forEach></select>
				<input type="hidden" name="templateSelection.uploadConversationId" value="<c:out value="${command.templateSelection.uploadConversationId}"/>"/>
				<a href="<c:url value="${downloadDefaultRoundtripTemplateUrl}"/>"><spring:message code="tracker.issues.export.template.download"/></a></td></tr>
		<tr><td class="optional"><label for="paragraphReNumbering"><spring:message code="tracker.issues.export.numbering.label"/>:</label></td>
			<td><form:select path="paragraphReNumbering" id="paragraphReNumbering">
				<c:forEach items="${['keepOriginalNumbers', 'startWithOne', 'removeNumbers']}" var="n"><form:option value="${n}"><spring:message code="tracker.issues.export.numbering.${n}"/></form:option></c:forEach></form:select></td></tr>
		<tr><td></td><td><label><form:checkbox path="exportChildren"/> <spring:message code="tracker.issues.export.children.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="addDescriptionToExcelExport"/> <spring:message code="tracker.issues.export.description.label"/></label></td></tr>
	</table>
	<p><input type="submit" value="<spring:message code="tracker.issues.export.submit"/>"/></p>
</form:form>
</c:if>
</body>
</html>
