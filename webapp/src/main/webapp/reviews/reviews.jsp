<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The reviews (ReviewController.showReviews, /proj/review/reviews.spr?onlyOpen=): hasLicense, hasEditLicense, reviews
     (each review: name, status, submitter, reviewers, moderators, deadline), progressColumn (the progress of each review),
     onlyOpen, showMergeRequests, groupingOptions, isGrouped, pageSize, layoutList, decorator, command (ListReviewsForm). --%>
<html>
<head><title><spring:message code="review.reviews.label" text="Reviews"/></title><meta name="module" content="review"/></head>
<body>
<h1><spring:message code="review.reviews.label" text="Reviews"/></h1>
<ui:globalMessages/>
<c:choose>
<c:when test="${not hasLicense}"><p class="warning"><spring:message code="review.no.license" text="Reviews are not licensed."/></p></c:when>
<c:otherwise>
	<p><a href="<c:url value="/proj/review/reviews.spr"><c:param name="onlyOpen" value="${not onlyOpen}"/></c:url>"><c:choose><c:when test="${onlyOpen}"><spring:message code="review.show.all" text="Show all reviews"/></c:when><c:otherwise><spring:message code="review.show.open" text="Show open reviews"/></c:otherwise></c:choose></a></p>
	<table class="displaytag" id="reviews">
		<thead><tr><th><spring:message code="review.label" text="Review"/></th><th><spring:message code="issue.status.label" text="Status"/></th><th><spring:message code="review.reviewers.label" text="Reviewers"/></th><th><spring:message code="review.progress.label" text="Progress"/></th></tr></thead>
		<c:forEach items="${reviews}" var="review">
			<tr>
				<td><a href="<c:url value="/proj/review/review.spr"><c:param name="reviewId" value="${review.id}"/></c:url>"><c:out value="${review.name}"/></a></td>
				<td><c:out value="${review.status.name}"/></td>
				<% pageContext.setAttribute("reviewers", new com.oblavel.codebeamer.persistence.dto.ReviewDto((com.oblavel.codebeamer.persistence.dto.TrackerItemDto) pageContext.getAttribute("review")).getReviewers()); %>
				<td><c:forEach items="${reviewers}" var="reviewer" varStatus="st"><c:out value="${reviewer.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></td>
				<td>${progressColumn[review]}</td>
			</tr>
		</c:forEach>
		<c:if test="${empty reviews}"><tr><td colspan="4"><spring:message code="table.nothing.found"/></td></tr></c:if>
	</table>
</c:otherwise>
</c:choose>
</body>
</html>
