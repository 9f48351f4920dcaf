<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A new forum topic, a reply or an edited message (CreateUpdateCommentController: /proj/forum/createComment.spr?forum_id=
     for a topic, ?thread_id=&reply=true[&msg_id=] for a reply, /proj/forum/editComment.spr?thread_id=[&msg_id=] to
     edit): the form "command" (CreateUpdateCommentForm: forumPost.name = the subject, forumPost.description = the
     message, forumPost.descriptionFormat). --%>
<html>
<head><title><spring:message code="forumPost.label" text="Forum topic"/></title></head>
<body>
<h1><c:choose><c:when test="${param.reply}"><spring:message code="forumPost.reply.button" text="Reply"/></c:when><c:when test="${not empty param.thread_id}"><spring:message code="forumPost.edit.label" text="Edit message"/></c:when><c:otherwise><spring:message code="forumPost.create.label" text="New topic"/></c:otherwise></c:choose></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post">
	<form:errors path="*" cssClass="error" element="div"/>
	<c:forEach items="forum_id,thread_id,msg_id,reply" var="name">
		<c:if test="${not empty param[name]}"><input type="hidden" name="${name}" value="<c:out value="${param[name]}"/>"/></c:if>
	</c:forEach>
	<input type="hidden" name="forumPost.descriptionFormat" value="W"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="forumPost.topic.label" text="Topic"/>:</td><td><form:input path="forumPost.name" size="80"/></td></tr>
		<tr><td class="optional"><spring:message code="forumPost.message.label" text="Message"/>:</td><td><form:textarea path="forumPost.description" rows="12" cols="80"/></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
