<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- A comment with attachments on an item (command AddAttachmentCommand: task_id, artifact_id when editing one, description,
     format, visibility, subscription): the form view of AddAttachmentController (old-style, /proj/tracker/addAttachment.spr;
     task/attachment, memberFields and roles who may read it;
     closeAfterSubmit and targetURL, the page to go back to, sent on) and ReviewAddCommentController.showCommentOverlay
     (/proj/review/addAttachment.spr; issue, revision). Posts back to the URL it came from. --%>
<c:set var="subject" value="${not empty task ? task : issue}"/>
<c:set var="actionUrl" value="${requestScope['javax.servlet.forward.servlet_path']}"/>
<html>
<head><title><spring:message code="comment.add.label" text="Add comment"/>: <c:out value="${subject.name}"/></title></head>
<body>
<p><a href="<c:url value="${subject.urlLink}"/>"><c:out value="${subject.keyAndId}"/></a> <c:out value="${subject.name}"/></p>
<form:form modelAttribute="command" action="${pageContext.request.contextPath}${not empty actionUrl ? actionUrl : '/proj/tracker/addAttachment.spr'}" method="post">
<form:errors path="*" cssClass="error" element="div"/>
<form:hidden path="task_id"/>
<c:if test="${not empty command.artifact_id}"><form:hidden path="artifact_id"/></c:if>
<c:if test="${not empty revision}"><input type="hidden" name="revision" value="<c:out value="${revision}"/>"/></c:if>
<input type="hidden" name="format" value="W"/>
<c:if test="${not empty param.closeAfterSubmit}"><input type="hidden" name="closeAfterSubmit" value="true"/><input type="hidden" name="targetURL" value="<c:out value="${param.targetURL}"/>"/></c:if>
<form:textarea path="description" rows="6" cols="80"/><br/>
<c:if test="${not empty roles or not empty memberFields}">
<spring:message code="comment.visibility.label" text="Visible to"/>:
<select name="visibility"><option value="<c:out value="${defaultVisibility}"/>"><spring:message code="comment.visibility.default" text="Default"/></option>
<c:forEach items="${roles}" var="role"><option value="13-${role.id}"><c:out value="${role.name}"/></option></c:forEach>
<c:forEach items="${memberFields}" var="field"><option value="3-${field.id}"><c:out value="${field.label}"/></option></c:forEach>
</select><br/>
</c:if>
<ui:fileUpload uploadConversationId="${command.uploadConversationId}"/>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
