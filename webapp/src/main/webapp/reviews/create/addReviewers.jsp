<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%-- Flow createReview, view-state addReviewers: moderators and reviewers (comma separated "<group type>-<id>" references,
     e.g. 1-1 for the account 1), deadline, signature and notification settings of the new review. createReviewForm and
     the errors of createReviewFormValidator.validateAddReviewers. Events: finish (creates the review), back. --%>
<html>
<head><title><spring:message code="${createReviewForm.mergeRequest ? 'review.create.mergeRequest.title' : 'review.create.title'}"/></title></head>
<body>
<h1><spring:message code="${createReviewForm.mergeRequest ? 'review.create.mergeRequest.title' : 'review.create.title'}"/>: <c:out value="${createReviewForm.reviewName}"/></h1>
<form:form modelAttribute="createReviewForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="moderators"><spring:message code="review.moderators.label"/>:</label></td>
			<td><form:input path="moderators" id="moderators" size="40"/></td></tr>
		<tr><td class="mandatory"><label for="reviewers"><spring:message code="review.reviewers.label"/>:</label></td>
			<td><form:input path="reviewers" id="reviewers" size="40"/></td></tr>
		<tr><td class="optional"><label for="deadline"><spring:message code="review.deadline.label"/>:</label></td>
			<td><form:input path="deadline" id="deadline" size="20"/></td></tr>
		<tr><td class="optional"><label for="minimumSignaturesRequired"><spring:message code="review.create.minimumSignatures.label"/>:</label></td>
			<td><form:input path="minimumSignaturesRequired" id="minimumSignaturesRequired" size="5"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="requiresSignature"/> <spring:message code="review.create.requiresSignature.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="publicReview"/> <spring:message code="review.create.publicReview.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="notifyReviewers"/> <spring:message code="review.notify.reviewers"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="notifyModerators"/> <spring:message code="review.create.notifyModerators.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_finish" value="<spring:message code="review.create.finish.label"/>"/>
	</p>
</form:form>
</body>
</html>
