<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Exporting a review (ReviewExportController.exportReviewUI, GET /reviews/exportReviewAsDocx.spr?reviewId=): review,
     command (ExportReviewCommand: reviewId, filter). --%>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/reviews/exportReviewAsDocx.spr">
	<form:hidden path="reviewId"/>
	<p><spring:message code="review.export.label" text="Export"/>: <c:out value="${review.name}"/></p>
	<input type="submit" class="button" value="<spring:message code="review.export.label" text="Export"/>"/>
</form:form>
