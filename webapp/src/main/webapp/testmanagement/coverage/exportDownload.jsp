<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CoverageBrowserExportController / TestRunBrowserExportController (POST): the exported file to download. --%>
<html>
<head><title><spring:message code="tracker.coverage.export" text="Export"/></title></head>
<body>
<p><a href="${downloadUrl}"><spring:message code="export.download.label" text="Download"/> <c:out value="${fileName}"/></a></p>
</body>
</html>
