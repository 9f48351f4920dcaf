<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- InlineCommentController.showEditor (rendered, GET /ajax/tracker/inlineComment.spr?commentId): the editor of a
     comment; saved by POST /ajax/tracker/inlineComment.spr (task_id, artifact_id: the edited comment, reply,
     description, visibility). --%>
<div class="inlineCommentEditor">
<input type="hidden" name="artifact_id" value="<c:out value="${param.commentId}"/>"/>
<input type="hidden" name="format" value="W"/>
<textarea name="description" rows="4" cols="80"></textarea>
</div>
