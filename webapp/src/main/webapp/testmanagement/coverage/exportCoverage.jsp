<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CoverageBrowserExportController / TestRunBrowserExportController (/trackers/coverage/exportTrackerCoverage.spr,
     exportReleaseCoverage.spr, exportTestRunBrowser.spr): exports the coverage (or test run) browser's rows to Excel with
     the browser's filter (command, carried over as the query). downloadUrl: the export is ready. --%>
<html>
<head><title><spring:message code="tracker.coverage.export" text="Export"/></title></head>
<body>
<c:choose>
<c:when test="${not empty downloadUrl}"><p><a href="${downloadUrl}"><spring:message code="export.download.label" text="Download"/> <c:out value="${fileName}"/></a></p></c:when>
<c:otherwise>
<form method="post">
<c:forEach items="${paramValues}" var="p"><c:forEach items="${p.value}" var="v"><input type="hidden" name="${p.key}" value="<c:out value="${v}"/>"/></c:forEach></c:forEach>
<p><spring:message code="tracker.coverage.export.hint" text="The rows are exported to an Excel file."/></p>
<input type="submit" class="button" value="<spring:message code="tracker.coverage.export" text="Export"/>"/>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
