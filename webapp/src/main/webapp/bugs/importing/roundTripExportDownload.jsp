<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ImportExportRequirementController.exportRequirements (POST /exportRequirementsAsOffice.spr) and
     ExportWikiPageController.exportWikiPages (several wiki pages): the export is done; the document is kept in the temporary
     storage for a while: downloadUrl (the message above also links it), data (its bytes); command: the export's form (the
     tracker of a RoundtripExportCommand linked). --%>
<html>
<head><title><spring:message code="tracker.issues.exportToOffice.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.exportToOffice.title"/></h1>
<ui:globalMessages/>
<p><a href="${downloadUrl}" id="exportDownload"><spring:message code="tracker.issues.export.download.label"/></a> (<c:out value="${fn:length(data)}"/> bytes)</p>
<c:if test="${command['class'].simpleName == 'RoundtripExportCommand' and not empty command.tracker}"><p><a href="<c:url value="${command.tracker.urlLink}"/>"><c:out value="${command.tracker.name}"/></a></p></c:if>
</body>
</html>
