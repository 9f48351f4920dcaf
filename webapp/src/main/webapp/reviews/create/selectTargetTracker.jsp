<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%-- Flow createReview, view-state selectTargetTracker: the tracker (id) that takes the changes of the merge request.
     createReviewForm (targetTrackerId), request attribute sourceTracker. Events: next, back. --%>
<html>
<head><title><spring:message code="review.create.mergeRequest.title"/></title></head>
<body>
<h1><spring:message code="review.create.mergeRequest.title"/></h1>
<form:form modelAttribute="createReviewForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<c:if test="${not empty sourceTracker}"><p><spring:message code="review.create.sourceTracker.label"/>: <c:out value="${sourceTracker.name}"/></p></c:if>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="targetTrackerId"><spring:message code="review.create.targetTracker.label"/>:</label></td>
			<td><form:input path="targetTrackerId" id="targetTrackerId" size="10"/></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="button.next"/>"/>
	</p>
</form:form>
</body>
</html>
