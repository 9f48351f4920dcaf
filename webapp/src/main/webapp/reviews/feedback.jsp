<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%-- The comments on a review and its items (ReviewController.showFeedback, /proj/review/feedback.spr?reviewId=&filter=):
     review, itemAttachments (a page of ItemAttachmentNode: attachment = the comment group of an item, level), counts (per filter), filter, canAddComment, commentCommand, decorated,
     revision, pageNumber, pageSize. --%>
<html>
<head><title><spring:message code="review.feedback.label" text="Feedback"/>: <c:out value="${review.name}"/></title></head>
<body>
<h1><spring:message code="review.feedback.label" text="Feedback"/>: <a href="<c:url value="/proj/review/review.spr"><c:param name="reviewId" value="${review.id}"/></c:url>"><c:out value="${review.name}"/></a></h1>
<ui:globalMessages/>
<table class="displaytag" id="reviewComments">
<c:forEach items="${itemAttachments.list}" var="node">
	<tr>
		<td><c:out value="${node.attachment.trackerItem.name}"/></td>
		<td style="padding-left:${node.level * 20}px"><tag:userLink user_id="${node.attachment.dto.owner.id}"/>: <c:out value="${node.attachment.dto.description}"/></td>
	</tr>
</c:forEach>
</table>
<c:if test="${empty itemAttachments.list}"><p><spring:message code="table.nothing.found"/></p></c:if>
</body>
</html>
