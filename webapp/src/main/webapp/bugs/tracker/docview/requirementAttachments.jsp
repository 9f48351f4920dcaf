<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- CreateUpdateTrackerItemController.getCommentsAndAttachments / addCommentToRequirement / updateRequirementComment /
     deleteRequirementComment: the comments and attachments of an item in the document view (fragment). New comments
     are posted to /proj/tracker/addCommentToRequirement.spr (task_id, description). --%>
<div class="requirementAttachments" data-item-id="${item.id}">
<c:forEach items="${attachments}" var="group">
<div class="comment" id="comment-${group.dto.id}">
<div class="commentHeader"><tag:userLink user_id="${group.dto.owner.id}"/> <span class="subtext"><tag:dateFormat value="${group.dto.createdAt}"/></span></div>
<div class="commentText"><c:out value="${group.dto.description}"/></div>
<c:forEach items="${group.attachments}" var="attachment">
<c:if test="${attachment.dto.id != group.dto.id and not empty attachment.dto.name}"><div class="attachment"><a href="<c:url value="/displayDocument/${attachment.dto.name}?task_id=${item.id}&artifact_id=${attachment.dto.id}"/>"><c:out value="${attachment.dto.name}"/></a></div></c:if>
</c:forEach>
<c:if test="${canAddCommentsAttachments}">
<form action="<c:url value="/proj/tracker/deleteRequirementComment.spr"/>" method="post" class="inline">
<input type="hidden" name="task_id" value="${item.id}"/><input type="hidden" name="comment_id" value="${group.dto.id}"/>
<input type="submit" class="linkButton" value="<spring:message code="button.delete"/>"/></form>
</c:if>
</div>
</c:forEach>
<c:if test="${empty attachments}"><p class="subtext"><spring:message code="comments.none" text="No comments"/></p></c:if>
<c:if test="${canAddCommentsAttachments}">
<form action="<c:url value="/proj/tracker/addCommentToRequirement.spr"/>" method="post">
<input type="hidden" name="task_id" value="${item.id}"/>
<textarea name="description" rows="3" cols="60"></textarea><br/>
<input type="submit" class="button" value="<spring:message code="comment.add.label" text="Add comment"/>"/>
</form>
</c:if>
</div>
