<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- QueriesExportController.export: the exported file (kept in the temporary storage) to download; data: what was
     exported. --%>
<html>
<head><title><spring:message code="queries.export.label" text="Export"/></title></head>
<body>
<p><a href="${downloadUrl}"><spring:message code="export.download.label" text="Download"/></a></p>
<c:if test="${not empty data}"><p class="subtext"><c:out value="${data}"/></p></c:if>
</body>
</html>
