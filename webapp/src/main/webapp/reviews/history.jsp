<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The versions of a review (ReviewController.showReviewHistory, /proj/review/history.spr?reviewId=): review, revisions
     (the review's versions), hasLicense, layoutList, baselineExtraColumn, decorator. --%>
<html>
<head><title><spring:message code="document.history.label" text="History"/>: <c:out value="${review.name}"/></title></head>
<body>
<h1><spring:message code="document.history.label" text="History"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<table class="displaytag" id="reviewHistory">
	<c:forEach items="${revisions}" var="revision">
		<tr><td><c:out value="${revision.version}"/></td><td><c:out value="${revision.submitter.name}"/></td><td><fmt:formatDate value="${revision.submittedAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	</c:forEach>
	<c:if test="${empty revisions}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
