<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%-- Flow createReview (WEB-INF/flows/createReview.xml), view-states selectItems and previewSelectionWithName: the name of
     the new review or merge request and the items it will have. createReviewForm (reviewName, reviewType, mergeRequest),
     request attributes subjects (the trackers, releases, report or items of the link) and itemCount; the errors of
     createReviewFormValidator. Event: next. --%>
<html>
<head><title><spring:message code="${createReviewForm.mergeRequest ? 'review.create.mergeRequest.title' : 'review.create.title'}"/></title></head>
<body>
<h1><spring:message code="${createReviewForm.mergeRequest ? 'review.create.mergeRequest.title' : 'review.create.title'}"/></h1>
<form:form modelAttribute="createReviewForm" method="post" action="${flowExecutionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="reviewName"><spring:message code="review.name.label"/>:</label></td>
			<td><form:input path="reviewName" id="reviewName" size="60" maxlength="255"/></td></tr>
	</table>
	<h2><spring:message code="review.items.label"/> (<c:out value="${itemCount}"/>)</h2>
	<ul id="reviewSubjects">
		<c:forEach items="${subjects}" var="subject"><li><c:out value="${subject.name}"/></li></c:forEach>
	</ul>
	<p><input type="submit" name="_eventId_next" value="<spring:message code="button.next"/>"/></p>
</form:form>
</body>
</html>
