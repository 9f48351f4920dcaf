<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- After a review was exported (ReviewExportController.exportReview / exportReviewToDocx): review, command; the file is
     offered by the export's download URL of the request (downloadUrl). --%>
<p><spring:message code="review.export.ready" text="The export is ready."/> <c:if test="${not empty downloadUrl}"><a href="<c:url value="${downloadUrl}"/>"><spring:message code="document.download.label" text="Download"/></a></c:if></p>
