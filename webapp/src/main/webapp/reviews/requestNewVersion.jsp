<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A new version of a review (CompleteReviewController, GET/POST /proj/review/requestNewVersion.spr?reviewId=; also
     the RESTART choice of completing): review, command (RequestNewVersionForm: reviewId, newVersionType, comment,
     baselineSignature), requiresSignature. --%>
<html>
<head><title><spring:message code="review.complete.restart" text="Request a new version"/></title></head>
<body>
<h1><spring:message code="review.complete.restart" text="Request a new version"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/review/requestNewVersion.spr">
	<form:errors path="*" cssClass="error" element="div"/>
	<form:hidden path="reviewId"/>
	<c:if test="${requiresSignature}"><p><spring:message code="review.signature.label" text="Signature (password)"/>: <form:password path="baselineSignature"/></p></c:if>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
