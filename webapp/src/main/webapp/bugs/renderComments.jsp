<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- The comments and attachments of an item (itemAttachments: TrackerItemAttachmentGroup, newest first): included by the
     item page, rendered by InlineCommentController.renderComment / renderAllComments; each with its menu (reply, edit, delete) and each
     attachment's (delete). --%>
<div class="comments">
<c:forEach items="${itemAttachments}" var="group">
<div class="comment" id="${group.dto.id}">
<div class="commentHeader"><c:if test="${not empty group.dto.owner}"><tag:userLink user_id="${group.dto.owner.id}"/></c:if> <span class="subtext"><tag:dateFormat value="${group.dto.createdAt}"/></span>
<span class="commentActions"><am:actionLink builder="trackerItemAttachmentListContextActionMenuBuilder" subject="${group}" keys="reply,edit,delete"/></span></div>
<div class="commentText"><tag:transformText value="${group.dto.description}" format="${group.dto.descriptionFormat}" owner="${group.trackerItem}"/></div>
<c:forEach items="${group.attachments}" var="attachment">
<c:if test="${not empty attachment.dto.name}"><div class="attachment"><a href="<c:url value="/displayDocument/${attachment.dto.name}?task_id=${group.trackerItem.id}&artifact_id=${attachment.dto.id}"/>"><c:out value="${attachment.dto.name}"/></a> <am:actionLink builder="trackerItemAttachmentListContextActionMenuBuilder" subject="${attachment}" keys="delete"/></div></c:if>
</c:forEach>
</div>
</c:forEach>
<c:if test="${empty itemAttachments}"><p class="subtext"><spring:message code="comments.none" text="No comments"/></p></c:if>
</div>
