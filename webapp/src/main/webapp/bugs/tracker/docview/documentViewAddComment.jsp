<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- DocumentViewCommentController.showCommentOverlay / addComment (/proj/tracker/docview/showCommentDialog.spr?task_id,
     POST /proj/tracker/docview/addAttachment.spr): the comments of a paragraph of the document view (issue, attachments)
     and a new one (command AddAttachmentCommand: task_id, description, format, visibility, commentType); a review's Reject
     All (BatchReviewItemUpdateController) posts it to its postCommentUrl instead; the handlers' errors are global messages. --%>
<html>
<head><title><spring:message code="comment.add.label" text="Add comment"/>: <c:out value="${issue.name}"/></title></head>
<body>
<ui:showSpringErrors errors="${requestScope['org.springframework.validation.BindingResult.command']}"/>
<ui:globalMessages/>
<p><a href="<c:url value="${issue.urlLink}"/>"><c:out value="${issue.keyAndId}"/></a> <c:out value="${issue.name}"/></p>
<c:set var="itemAttachments" value="${attachments}" scope="request"/>
<jsp:include page="/bugs/renderComments.jsp"/>
<c:if test="${canAddCommentsAttachments != false}">
<form action="<c:url value="${not empty postCommentUrl ? postCommentUrl : '/proj/tracker/docview/addAttachment.spr'}"/>" method="post">
<input type="hidden" name="task_id" value="${not empty command.task_id ? command.task_id : issue.id}"/>
<input type="hidden" name="format" value="W"/>
<input type="hidden" name="visibility" value="<c:out value="${defaultVisibility}"/>"/>
<textarea name="description" rows="5" cols="80"><c:out value="${command.description}"/></textarea><br/>
<c:if test="${not empty commentTypes}"><select name="commentType"><option value=""></option><c:forEach items="${commentTypes}" var="type"><option value="${type}"><spring:message code="review.comment.type.${type}.add.label" text="${type}"/></option></c:forEach></select></c:if>
<input type="submit" class="button" value="<spring:message code="comment.add.label" text="Add comment"/>"/>
</form>
</c:if>
</body>
</html>
