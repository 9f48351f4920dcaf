<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- QueriesExportController.export: the exported file (kept in the temporary storage) to download; the global message
     tells what was exported (items, comments, images, time) with the file's link. --%>
<html>
<head><title><spring:message code="queries.export.label" text="Export"/></title></head>
<body>
<p><a href="${downloadUrl}"><spring:message code="export.download.label" text="Download"/></a></p>
<ui:globalMessages/>
</body>
</html>
