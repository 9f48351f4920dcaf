<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The open merge requests (ReviewController.showPendingMergeRequests, /proj/review/mergeRequests.spr?tracker_id=&onlyOpen=):
     reviews (the merge requests), hasLicense, hasEditLicense, trackerId, onlyOpen. --%>
<html>
<head><title><spring:message code="review.mergeRequests.label" text="Merge requests"/></title></head>
<body>
<h1><spring:message code="review.mergeRequests.label" text="Merge requests"/></h1>
<ui:globalMessages/>
<table class="displaytag" id="mergeRequests">
	<c:forEach items="${reviews}" var="review">
		<tr><td><a href="<c:url value="/proj/review/review.spr"><c:param name="reviewId" value="${review.id}"/></c:url>"><c:out value="${review.name}"/></a></td><td><c:out value="${review.status.name}"/></td></tr>
	</c:forEach>
	<c:if test="${empty reviews}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
