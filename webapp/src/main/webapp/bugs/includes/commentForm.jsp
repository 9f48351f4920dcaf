<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- A new comment on an item (param itemId), saved by InlineCommentController.saveComment
     (POST /ajax/tracker/inlineComment.spr: task_id, description, format, visibility; answers the new comment's id or
     {"success":false,...}). defaultVisibility: who may read it, as the item page put it. --%>
<form id="commentForm_${param.itemId}" class="commentForm" onsubmit="return saveComment_${param.itemId}(this);">
<input type="hidden" name="task_id" value="${param.itemId}"/>
<input type="hidden" name="format" value="W"/>
<input type="hidden" name="visibility" value="<c:out value="${defaultVisibility}"/>"/>
<textarea name="description" rows="4" cols="80"></textarea><br/>
<input type="submit" class="button" value="<spring:message code="comment.add.label" text="Add comment"/>"/>
<span class="commentResult"></span>
</form>
<script type="text/javascript">
function saveComment_${param.itemId}(form) {
	var result = form.querySelector(".commentResult");
	if (!form.elements["description"].value.trim()) {
		result.textContent = "<spring:message code="comment.empty.error" text="The comment is empty." javaScriptEscape="true"/>";
		return false;
	}
	fetch("<c:url value="/ajax/tracker/inlineComment.spr"/>", {method: "POST", credentials: "same-origin", body: new URLSearchParams(new FormData(form))})
		.then(function(response) { return response.text(); })
		.then(function(text) {
			if (/^\d+$/.test(text.trim())) { window.location.reload(); } else { result.textContent = text; }
		});
	return false;
}
</script>
