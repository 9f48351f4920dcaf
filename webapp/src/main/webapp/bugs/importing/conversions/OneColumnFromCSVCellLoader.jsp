<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The settings of the OneColumnFromCSVCellLoader conversion (its getConfigurationJSP), included by
     /bugs/importing/assignImportColumns.jsp: one column of a cell that holds CSV text. Request attributes converter
     (the OneColumnFromCSVCellLoader) and converterPath (its binding path in importForm). --%>
<c:set var="converter" value="${requestScope.converter}"/>
<c:set var="path" value="${requestScope.converterPath}"/>
<label><spring:message code="import.conversion.csvCell.column.label"/>: <input type="text" name="${path}.columnIndex" value="${converter.columnIndex}" size="2"/></label>
<label><spring:message code="import.conversion.csvCell.startAtRow.label"/>: <input type="text" name="${path}.startAtRow" value="${converter.startAtRow}" size="2"/></label>
<label><spring:message code="import.fieldSeparator.label"/>: <input type="text" name="${path}.fieldSeparator" value="<c:out value="${converter.fieldSeparator}"/>" size="1"/></label>
