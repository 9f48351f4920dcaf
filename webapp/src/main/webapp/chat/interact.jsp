<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.oblavel.codebeamer.controller.ControllerUtils,com.oblavel.codebeamer.persistence.dao.impl.ChatMessageDaoImpl,com.oblavel.codebeamer.persistence.dao.impl.EntityCache,org.apache.commons.lang.math.NumberUtils" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A chat (Struts /proj/chat/interact.do?chat_id=, the chats' Join): its messages, the last one anchored last_message,
     and the form of a new message, which posts to /proj/chat/submitMessage.do (SubmitMessageAction: chat_id, message). --%>
<%
	Integer chatId = NumberUtils.createInteger(request.getParameter("chat_id"));
	request.setAttribute("chat", EntityCache.getInstance(ControllerUtils.getCurrentUser(request)).getArtifact(chatId));
	request.setAttribute("messages", ChatMessageDaoImpl.getInstance().findByChatId(chatId));
%>
<html>
<head><title><c:out value="${chat.name}"/></title><meta name="module" content="chat"/></head>
<body>
<h1><c:out value="${chat.name}"/></h1>
<ui:globalMessages/>
<table class="displaytag" id="messages">
	<c:forEach items="${messages}" var="message" varStatus="st">
		<tr<c:if test="${st.last}"> id="last_message"</c:if>>
			<td><c:out value="${message.submitter.name}"/></td>
			<td><fmt:formatDate value="${message.submittedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
			<td><c:out value="${message.message}"/></td>
		</tr>
	</c:forEach>
</table>
<form method="post" action="<c:url value="/proj/chat/submitMessage.do"/>">
	<input type="hidden" name="chat_id" value="${chat.id}"/>
	<input type="text" name="message" size="80"/>
	<input type="submit" class="button" value="<spring:message code="chat.send.label" text="Send"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
