<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /user_sessions.do: the login found other sessions of the same account (AbstractSigninController, SmLogin).
     Lists the account's sessions (security.acl.SessionListener) to end some of them; posts sessionId + KILL to
     /invalidateUserSessions.do, which goes on to the page the login intercepted. --%>
<spring:eval expression="T(com.oblavel.codebeamer.security.acl.SessionListener).getSessionValues()" var="allSessions"/>
<c:set var="me" value="${pageContext.request.userPrincipal}"/>
<html>
<head><title><spring:message code="login.sessions.title"/></title></head>
<body>
<h1><spring:message code="login.sessions.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p><spring:message code="login.sessions.hint"/></p>
<form method="post" action="<c:url value="/invalidateUserSessions.do"/>">
	<table class="displaytag" id="sessions">
		<thead><tr><th></th><th><spring:message code="user.hostName.label"/></th><th><spring:message code="login.sessions.lastAccessed.label"/></th></tr></thead>
		<c:forEach items="${allSessions}" var="userSession">
			<c:if test="${not empty me and userSession.user.id == me.id and userSession.id != pageContext.session.id}">
			<tr>
				<td><input type="checkbox" name="sessionId" value="${userSession.id}" checked="checked"/></td>
				<td><c:out value="${userSession.remoteHost}"/> (<c:out value="${userSession.remoteAddr}"/>)</td>
				<td><fmt:formatDate value="${userSession.lastAccessedDate}" type="both" dateStyle="medium" timeStyle="short"/></td>
			</tr>
			</c:if>
		</c:forEach>
	</table>
	<p>
		<input type="submit" name="KILL" value="<spring:message code="login.sessions.kill.label"/>"/>
		<input type="submit" name="KEEP" value="<spring:message code="login.sessions.keep.label"/>"/>
	</p>
</form>
</body>
</html>
