<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TraceabilityController.export (POST /proj/tracker/traceabilitybrowser_export.spr): the exported file, kept in the
     temporary storage, to download. --%>
<html>
<head><title><spring:message code="tracker.traceability.browser.export" text="Export"/></title></head>
<body>
<p><a href="${downloadUrl}"><spring:message code="export.download.label" text="Download"/> <c:out value="${fileName}"/></a></p>
<script type="text/javascript">window.location.href = "<spring:escapeBody javaScriptEscape="true">${downloadUrl}</spring:escapeBody>";</script>
</body>
</html>
