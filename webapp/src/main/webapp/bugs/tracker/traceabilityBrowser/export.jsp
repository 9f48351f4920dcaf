<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TraceabilityController.exportUI (GET /proj/tracker/traceabilitybrowser_export.spr): exports the traceability
     browser's table (command: TraceabilityBrowserExportCommand, carried over as hidden fields) to Excel. --%>
<html>
<head><title><spring:message code="tracker.traceability.browser.export" text="Export"/></title></head>
<body>
<form action="<c:url value="/proj/tracker/traceabilitybrowser_export.spr"/>" method="post">
<input type="hidden" name="tracker_id" value="${param.tracker_id}"/>
<c:forEach items="${['initialTrackerList','initialCbQL','trackerList','viewId','revisionId','levelReferenceTypes']}" var="name">
<c:if test="${not empty command[name]}"><input type="hidden" name="${name}" value="<c:out value="${command[name]}"/>"/></c:if>
</c:forEach>
<input type="hidden" name="showAssociations" value="${command.showAssociations}"/>
<input type="hidden" name="showOutgoingAssociations" value="${command.showOutgoingAssociations}"/>
<input type="hidden" name="showRelations" value="${command.showRelations}"/>
<input type="hidden" name="showOutgoingRelations" value="${command.showOutgoingRelations}"/>
<input type="hidden" name="showChildren" value="${command.showChildren}"/>
<input type="hidden" name="showDescription" value="${command.showDescription}"/>
<input type="hidden" name="ignoreRedundants" value="${command.ignoreRedundants}"/>
<input type="hidden" name="excludeFoldersAndInformation" value="${command.excludeFoldersAndInformation}"/>
<input type="hidden" name="exportKind" value="excelExport"/>
<p><spring:message code="tracker.traceability.browser.export.hint" text="The table is exported to an Excel file."/></p>
<input type="submit" class="button" value="<spring:message code="tracker.traceability.browser.export" text="Export"/>"/>
</form>
</body>
</html>
