<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The configuration page of ParametersInDocumentManagementConfiguration (getConfigurationJSPPage), included with the bean
     as request attribute storageConfiguration: the Excel document that holds the parameters (selectedDocumentId). --%>
<div class="parameterStorageConfiguration">
<spring:message code="testing.parameters.excel.label" text="Excel document (id)"/>:
<input type="text" name="selectedDocumentId" size="8" value="${storageConfiguration.selectedDocumentId}"/>
<c:if test="${not empty storageConfiguration.selectedDocument}"><a href="<c:url value="${storageConfiguration.selectedDocument.urlLink}"/>"><c:out value="${storageConfiguration.selectedDocument.name}"/></a></c:if>
<c:if test="${not empty storageConfiguration.directoryURL}"><a href="<c:url value="${storageConfiguration.directoryURL}"/>"><spring:message code="document.directory.label" text="Directory"/></a></c:if>
</div>
