<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The settings of a review (ReviewController, GET/POST /proj/review/edit.spr?reviewId=): review, reviewTracker, errors,
     command (EditReviewForm: reviewName, deadline, reviewers and moderators (comma separated accounts), notify flags).
     The name, a reviewer and a moderator are required. --%>
<html>
<head><title><spring:message code="review.edit.label" text="Edit"/>: <c:out value="${review.name}"/></title></head>
<body>
<h1><spring:message code="review.edit.label" text="Edit"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/review/edit.spr">
	<form:errors path="*" cssClass="error" element="div"/>
	<form:hidden path="reviewId"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><form:input path="reviewName" size="60"/></td></tr>
		<tr><td class="mandatory"><spring:message code="review.reviewers.label" text="Reviewers"/>:</td><td><form:input path="reviewers" size="60"/></td></tr>
		<tr><td class="mandatory"><spring:message code="review.moderators.label" text="Moderators"/>:</td><td><form:input path="moderators" size="60"/></td></tr>
		<tr><td class="optional"><spring:message code="review.deadline.label" text="Deadline"/>:</td><td><form:input path="deadline" size="20"/></td></tr>
		<tr><td class="optional"></td><td><label><form:checkbox path="notifyReviewers"/> <spring:message code="review.notify.reviewers" text="Notify the reviewers"/></label></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
