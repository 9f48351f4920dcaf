<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- A review (ReviewController.showReview, /proj/review/review.spr?reviewId=&revision=): review (name, status, deadline,
     reviewers, moderators), isModerator, isReviewer, canEdit, hasEditLicense, canViewCommentsAttachments,
     canAddCommentsAttachments, filters, itemAccordionStateJson, revision, branchMergeRequest, branchId, targetTracker,
     user, command (ShowReviewForm). Its items are listed by /ajax/review/review.spr (reviewList.jsp), included here. The
     review's menu (reviewActionMenuBuilder: its views, edit, done, request a new version, accept all, reject all; its
     export to Word names no server call), whose scripts (codebeamer.review) read the review's id from data-review-id. --%>
<html>
<head><title><c:out value="${review.name}"/></title><meta name="module" content="review"/></head>
<body>
<h1 data-review-id="${review.id}"><c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<p><am:actionLink builder="reviewActionMenuBuilder" subject="${review}" keys="review,feedback,statistics,history,edit,done,requestNewVersion,acceptAll,rejectAll"/></p>
<table class="propertyTable">
	<tr><td><spring:message code="issue.status.label" text="Status"/>:</td><td><c:out value="${review.status.name}"/></td></tr>
	<tr><td><spring:message code="review.reviewers.label" text="Reviewers"/>:</td><td><c:forEach items="${review.reviewers}" var="u" varStatus="st"><c:out value="${u.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></td></tr>
	<tr><td><spring:message code="review.moderators.label" text="Moderators"/>:</td><td><c:forEach items="${review.moderators}" var="u" varStatus="st"><c:out value="${u.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></td></tr>
	<c:if test="${not empty review.deadline}"><tr><td><spring:message code="review.deadline.label" text="Deadline"/>:</td><td><fmt:formatDate value="${review.deadline}" type="date" dateStyle="medium"/></td></tr></c:if>
</table>
<p><a href="<c:url value="/ajax/review/review.spr"><c:param name="reviewId" value="${review.id}"/></c:url>"><spring:message code="review.items.label" text="Items of the review"/></a></p>
<script type="text/javascript">
	// called by the Reject All form's window once the review's items are rejected (BatchReviewItemUpdateController): the review again
	function refreshAfterRejectAll() {
		location.reload();
	}
</script>
</body>
</html>
