<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- /proj/report/exportWiki.do (Struts forward), reached from ExportTrackerReportResults (/proj/report/export.do) with the
     report's results as wiki markup (request attribute wikiExport), to copy. --%>
<html>
<head><title><spring:message code="report.export.wiki.title" text="Report as wiki markup"/></title></head>
<body>
<textarea rows="30" cols="120" readonly="readonly"><c:out value="${wikiExport}"/></textarea>
</body>
</html>
