<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The statistics of a review (ReviewController.showStatistics, /proj/review/statistics.spr?reviewId=&revision=): review,
     stastPerUser (user -> votes: total, reviewed, accepted, rejected, comments), statsPerItem, pieChart, creationBaseline,
     and for a review with an earlier version stastPerUserPrevious, statsPerItemPrevious, pieChartPrevious,
     hasPreviousVersion; branchMergeRequest, sourceBranch, targetBranch, revision, user, hasEditLicense. --%>
<html>
<head><title><spring:message code="review.statistics.label" text="Statistics"/>: <c:out value="${review.name}"/></title></head>
<body>
<h1><spring:message code="review.statistics.label" text="Statistics"/>: <a href="<c:url value="/proj/review/review.spr"><c:param name="reviewId" value="${review.id}"/></c:url>"><c:out value="${review.name}"/></a></h1>
<ui:globalMessages/>
<p><spring:message code="issue.status.label" text="Status"/>: <c:out value="${review.status.name}"/></p>
<table class="displaytag" id="statsPerUser">
	<thead><tr><th><spring:message code="review.reviewers.label" text="Reviewers"/></th><th><spring:message code="review.reviewed.label" text="Reviewed"/></th><th><spring:message code="review.accepted.label" text="accepted"/></th><th><spring:message code="review.rejected.label" text="rejected"/></th><th><spring:message code="wiki.comments.label" text="Comments"/></th></tr></thead>
	<c:forEach items="${stastPerUser}" var="entry">
		<tr><td><c:out value="${entry.key.name}"/></td><td><c:out value="${entry.value.reviewed}"/> / <c:out value="${entry.value.total}"/></td><td><c:out value="${entry.value.accepted}"/></td><td><c:out value="${entry.value.rejected}"/></td><td><c:out value="${entry.value.comments}"/></td></tr>
	</c:forEach>
</table>
<c:if test="${not empty pieChart}"><div class="reviewChart">${pieChart}</div></c:if>
</body>
</html>
