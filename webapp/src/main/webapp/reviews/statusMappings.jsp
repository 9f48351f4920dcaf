<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The statuses the reviewed items get (CompleteReviewController.closeReview with status SET_STATUSES): review,
     targetItemStatuses (the statuses each item may get), statGroupsPerItem (the votes per item), updatedItems,
     approvedItems, command (CompleteReviewForm: statusChanges per item, approvedStatusIds, rejectedStatusIds). --%>
<html>
<head><title><spring:message code="review.complete.setStatuses" text="Set the statuses of the items"/></title></head>
<body>
<h1><spring:message code="review.complete.setStatuses" text="Set the statuses of the items"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/review/completeReview.spr">
	<form:hidden path="reviewId"/>
	<input type="hidden" name="status" value="FINISH"/>
	<table class="displaytag">
		<c:forEach items="${statGroupsPerItem}" var="entry">
			<tr><td><c:out value="${entry.key.name}"/></td><td><c:out value="${entry.value}"/></td></tr>
		</c:forEach>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
