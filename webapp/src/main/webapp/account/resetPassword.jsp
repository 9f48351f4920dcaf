<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ResetPasswordController (/resetPassword.spr?user_id=&code=, the link of the password reset mail): account (null when
     the code is wrong or expired; the reason is a global message), code. Posts password and password2. --%>
<html>
<head><title><spring:message code="user.password.reset.label"/></title></head>
<body>
<h1><spring:message code="user.password.reset.label"/><c:if test="${not empty account}">: <c:out value="${account.name}"/></c:if></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:choose>
<c:when test="${empty account}">
	<p><a href="<c:url value="/lostPassword.do"/>"><spring:message code="login.lostPassword.label"/></a></p>
</c:when>
<c:otherwise>
<form method="post" action="<c:url value="/resetPassword.spr"/>">
	<input type="hidden" name="user_id" value="${account.id}"/>
	<input type="hidden" name="code" value="${fn:escapeXml(code)}"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="password"><spring:message code="user.password.label"/>:</label></td>
			<td><input type="password" id="password" name="password" size="30" autocomplete="new-password"/></td></tr>
		<tr><td class="mandatory"><label for="password2"><spring:message code="user.password2.label"/>:</label></td>
			<td><input type="password" id="password2" name="password2" size="30" autocomplete="new-password"/></td></tr>
	</table>
	<p><input type="submit" value="<spring:message code="button.save"/>"/></p>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
