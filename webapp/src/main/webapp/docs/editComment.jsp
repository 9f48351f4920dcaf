<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A comment on a document or wiki page (Struts /proj/doc/editComment.do and /proj/wiki/editComment.do,
     DocumentCommentCrudAction: populate shows, method=create|update saves): the form documentCommentForm (doc_id,
     commentId, comment, uploadConversationId), document, commentId. --%>
<c:set var="form" value="${documentCommentForm}"/>
<html>
<head><title><spring:message code="document.comment.label"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="document.comment.label"/><c:if test="${not empty document}">: <c:out value="${document.name}"/></c:if></h1>
<html:errors/>
<form method="post" action="<c:url value="${document.wikiPage ? '/proj/wiki/editComment.do' : '/proj/doc/editComment.do'}"/>">
	<input type="hidden" name="method" value="${empty commentId ? 'create' : 'update'}"/>
	<input type="hidden" name="doc_id" value="<c:out value="${form.doc_id}"/>"/>
	<c:if test="${not empty commentId}"><input type="hidden" name="commentId" value="${commentId}"/></c:if>
	<textarea name="comment" rows="6" cols="70"><c:out value="${form.comment}"/></textarea><br/>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
