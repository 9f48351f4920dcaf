<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The invitation of project members to a chat (Struts /proj/chat/inviteMembers.do?chat_id=, SendInvitationMail): on GET
     chat, members (the project's users), canViewCompany; the form posts chat_id, subject, details and the chosen user_id
     values, which are mailed the invitation, and this page then says so. --%>
<html>
<head><title><spring:message code="chat.invite.label"/></title><meta name="module" content="chat"/></head>
<body>
<h1><spring:message code="chat.invite.label"/><c:if test="${not empty chat}">: <c:out value="${chat.name}"/></c:if></h1>
<ui:globalMessages/>
<c:choose>
<c:when test="${empty chat}">
	<p class="information"><spring:message code="chat.invite.sent" text="The invitation was sent."/></p>
	<p><a href="<c:url value="/proj/chat/interact.do"><c:param name="chat_id" value="${param.chat_id}"/></c:url>"><spring:message code="chat.join.label"/></a></p>
</c:when>
<c:otherwise>
<form method="post" action="<c:url value="/proj/chat/inviteMembers.do"/>">
	<input type="hidden" name="chat_id" value="${chat.id}"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="chat.invite.subject.label" text="Subject"/>:</td><td><input type="text" name="subject" size="60" value="<c:out value="${chat.name}"/>"/></td></tr>
		<tr><td class="optional"><spring:message code="chat.invite.details.label" text="Details"/>:</td><td><textarea name="details" rows="5" cols="80"></textarea></td></tr>
		<tr><td class="optional"><spring:message code="Members"/>:</td>
			<td><c:forEach items="${members}" var="member"><label><input type="checkbox" name="user_id" value="${member.id}"/> <c:out value="${member.name}"/><c:if test="${canViewCompany and not empty member.company}"> (<c:out value="${member.company}"/>)</c:if></label><br/></c:forEach></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.send" text="Send"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
