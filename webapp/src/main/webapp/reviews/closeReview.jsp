<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Completing a review (CompleteReviewController, GET/POST /proj/review/completeReview.spr?reviewId=): review,
     reviewTracker, cummulatedStats (the votes), statGroupsPerItem, targetItemStatuses, requiresSignature, noTargetTracker,
     isPopup, comment, command (CompleteReviewForm: status FINISH|RESTART|SET_STATUSES|MERGE|MERGE_AND_FINISH|FINISH_FOR_USER,
     comment, baselineSignature). Its errors (e.g. a wrong signature) come back here. --%>
<html>
<head><title><spring:message code="review.complete.label" text="Complete the review"/></title></head>
<body>
<h1><spring:message code="review.complete.label" text="Complete the review"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<c:if test="${not empty cummulatedStats}"><p><spring:message code="review.statistics.label" text="Statistics"/>: <c:out value="${cummulatedStats.reviewed}"/> / <c:out value="${cummulatedStats.total}"/> (<spring:message code="review.accepted.label" text="accepted"/> <c:out value="${cummulatedStats.accepted}"/>, <spring:message code="review.rejected.label" text="rejected"/> <c:out value="${cummulatedStats.rejected}"/>)</p></c:if>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/review/completeReview.spr">
	<form:errors path="*" cssClass="error" element="div"/>
	<form:hidden path="reviewId"/>
	<p>
		<label><form:radiobutton path="status" value="FINISH"/> <spring:message code="review.complete.finish" text="Finish the review"/></label><br/>
		<label><form:radiobutton path="status" value="SET_STATUSES"/> <spring:message code="review.complete.setStatuses" text="Set the statuses of the items"/></label><br/>
		<label><form:radiobutton path="status" value="RESTART"/> <spring:message code="review.complete.restart" text="Request a new version"/></label>
	</p>
	<p><spring:message code="document.comment.label"/>: <form:textarea path="comment" rows="3" cols="60"/></p>
	<c:if test="${requiresSignature}"><p><spring:message code="review.signature.label" text="Signature (password)"/>: <form:password path="baselineSignature"/></p></c:if>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
