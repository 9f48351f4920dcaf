<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- QueriesExportController.showExport / export (/proj/queries/export.spr): exports the items of a query (cbQl, queryId,
     fields, release context) to Excel (excelExport=1) or through an Excel template (excelExport=3: template, project);
     projects: the recently visited ("recent") and the other ("all") projects of the user. --%>
<html>
<head><title><spring:message code="queries.export.label" text="Export"/></title></head>
<body>
<ui:globalMessages/>
<form action="<c:url value="/proj/queries/export.spr"/>" method="post">
<c:if test="${not empty queryId}"><input type="hidden" name="queryId" value="${queryId}"/></c:if>
<input type="hidden" name="cbQl" value="<c:out value="${cbQl}"/>"/>
<c:if test="${not empty fields}"><input type="hidden" name="fields" value="<c:out value="${fields}"/>"/></c:if>
<c:if test="${not empty releaseId}"><input type="hidden" name="releaseId" value="${releaseId}"/></c:if>
<c:if test="${not empty releaseTrackerId}"><input type="hidden" name="releaseTrackerId" value="${releaseTrackerId}"/></c:if>
<c:if test="${not empty sprintHistory}"><input type="hidden" name="sprintHistory" value="${sprintHistory}"/></c:if>
<input type="hidden" name="officeExportUploadConversationId" value="<c:out value="${uploadConversationId}"/>"/>
<p><label><input type="radio" name="excelExport" value="1" checked="checked"/> Excel</label>
<label><input type="radio" name="excelExport" value="3"/> <spring:message code="queries.export.template.label" text="Template"/></label></p>
<c:if test="${not empty templateNames}">
<p><spring:message code="queries.export.template.label" text="Template"/>: <select name="template"><c:forEach items="${templateNames}" var="template"><option value="<c:out value="${template.name}"/>"><c:out value="${template.name}"/></option></c:forEach></select></p>
</c:if>
<c:if test="${not empty projects}">
<p><spring:message code="project.label" text="Project"/>: <select name="project"><c:forEach items="recent,all" var="group"><c:forEach items="${projects[group]}" var="project"><option value="${project.id}"><c:out value="${project.name}"/></option></c:forEach></c:forEach></select></p>
</c:if>
<input type="submit" class="button" value="<spring:message code="queries.export.label" text="Export"/>"/>
</form>
</body>
</html>
