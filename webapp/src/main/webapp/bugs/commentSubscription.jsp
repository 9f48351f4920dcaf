<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- InlineCommentController.getRelatedUsers (rendered, GET /ajax/tracker/getRelatedUsers.spr?itemId): whom a new comment
     of the item notifies (commentSubscriptionJSON: the predefined subscribers), sent as the comment's subscription and
     emailSubject. --%>
<c:if test="${isShow}">
<div class="commentSubscription" data-item-id="${itemId}">
<spring:message code="comment.subscription.label" text="Notify"/>:
<input type="text" name="subscription" size="60" value="<c:out value="${commentSubscriptionJSON}"/>"/>
<spring:message code="comment.subscription.subject.label" text="Subject"/>: <input type="text" name="emailSubject" size="40"/>
</div>
</c:if>
