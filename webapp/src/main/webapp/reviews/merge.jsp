<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Merging the items of a merge request (CompleteReviewController.closeReview with status MERGE): review, sourceTracker,
     targetTracker, itemMergePairs (item -> its pair in the target), diffsPerItem, fieldMapping, noSwapBranched, command. --%>
<html>
<head><title><spring:message code="review.merge.label" text="Merge"/></title></head>
<body>
<h1><spring:message code="review.merge.label" text="Merge"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<p><c:out value="${sourceTracker.name}"/> &rarr; <c:out value="${targetTracker.name}"/></p>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/review/completeReview.spr">
	<form:hidden path="reviewId"/>
	<input type="hidden" name="status" value="MERGE_AND_FINISH"/>
	<table class="displaytag">
		<c:forEach items="${itemMergePairs}" var="pair"><tr><td><c:out value="${pair.key.name}"/></td><td><c:out value="${pair.value.name}"/></td></tr></c:forEach>
	</table>
	<input type="submit" class="button" value="<spring:message code="review.merge.label" text="Merge"/>"/>
</form:form>
</body>
</html>
