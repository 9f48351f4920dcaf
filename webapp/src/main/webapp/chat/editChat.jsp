<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A new chat's or a chat's settings (Struts /proj/chat/addChat.do, /proj/chat/customize.do?chat_id=, ChatConfigAction
     "editing"): the form chatConfigForm (chat_id, name, description, descriptionFormat) and, for a chat, chat. It posts
     to /proj/chat/saveChat.do, which saves the chat (or with DELETE removes it) and shows the chats. --%>
<c:set var="form" value="${chatConfigForm.map}"/>
<html>
<head><title><spring:message code="${empty chat ? 'chat.create.label' : 'chat.customize.label'}"/></title><meta name="module" content="chat"/></head>
<body>
<h1><spring:message code="${empty chat ? 'chat.create.label' : 'chat.customize.label'}"/><c:if test="${not empty chat}">: <c:out value="${chat.name}"/></c:if></h1>
<ui:globalMessages/>
<form method="post" action="<c:url value="/proj/chat/saveChat.do"/>">
	<input type="hidden" name="proj_id" value="${requestScope.PROJECT_DTO.id}"/>
	<input type="hidden" name="chat_id" value="<c:out value="${form.chat_id}"/>"/>
	<input type="hidden" name="descriptionFormat" value="<c:out value="${form.descriptionFormat}"/>"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="chat.label" text="Chat"/>:</td><td><input type="text" name="name" size="60" value="<c:out value="${form.name}"/>"/></td></tr>
		<tr><td class="optional"><spring:message code="document.description.label"/>:</td><td><textarea name="description" rows="5" cols="80"><c:out value="${form.description}"/></textarea></td></tr>
	</table>
	<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
	<c:if test="${not empty chat}"><input type="submit" class="button" name="DELETE" value="<spring:message code="button.delete"/>"/></c:if>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
