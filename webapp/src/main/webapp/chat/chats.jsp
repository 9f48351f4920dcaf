<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The chats of a project (Struts /proj/chat.do?proj_id=, BrowseChatAction): chats (ChatStatsDto: a chat with its posts
     of today and in all). The menus: the page's (chatPageActionsMenuBuilder: new chat) and each chat's
     (chatContextActionsMenuBuilder: invite members, join, customize). --%>
<html>
<head><title><spring:message code="chats.title" text="Chats"/></title><meta name="module" content="chat"/></head>
<body>
<h1><spring:message code="chats.title" text="Chats"/><c:if test="${not empty requestScope.PROJECT_DTO}">: <c:out value="${requestScope.PROJECT_DTO.name}"/></c:if></h1>
<ui:globalMessages/>
<p><am:actionLink builder="chatPageActionsMenuBuilder"/></p>
<table class="displaytag" id="chats">
	<thead><tr><th><spring:message code="chat.label" text="Chat"/></th><th><spring:message code="document.description.label"/></th><th><spring:message code="chat.posts.today.label" text="Posts today"/></th><th><spring:message code="chat.posts.label" text="Posts"/></th><th></th></tr></thead>
	<c:forEach items="${chats}" var="chat">
		<tr>
			<td><a href="<c:url value="/proj/chat/interact.do"><c:param name="chat_id" value="${chat.id}"/></c:url>"><c:out value="${chat.name}"/></a></td>
			<td><c:out value="${chat.description}"/></td>
			<td>${chat.todayPosts}</td>
			<td>${chat.totalPosts}</td>
			<td><am:actionLink builder="chatContextActionsMenuBuilder" subject="${chat}"/></td>
		</tr>
	</c:forEach>
	<c:if test="${empty chats}"><tr><td colspan="5"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
