<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Struts /lostPassword.do (servlet.LostPasswordAction: "populate" and "failure"): lostPasswordForm (user, email); with
     "send" the accounts of the name or email get a password reset link (ResetPasswordController). --%>
<html>
<head><title><spring:message code="login.lostPassword.label"/></title></head>
<body>
<h1><spring:message code="login.lostPassword.label"/></h1>
<div class="errors"><html:errors/></div>
<p><spring:message code="login.lost.hint"/></p>
<form method="post" action="<c:url value="/lostPassword.do"/>">
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="user"><spring:message code="login.user.label"/>:</label></td>
			<td><input type="text" id="user" name="user" size="40" value="${fn:escapeXml(lostPasswordForm.map.user)}" autofocus="autofocus"/></td></tr>
		<tr><td class="optional"><label for="email"><spring:message code="user.email.label"/>:</label></td>
			<td><input type="text" id="email" name="email" size="40" value="${fn:escapeXml(lostPasswordForm.map.email)}"/></td></tr>
	</table>
	<p>
		<input type="submit" name="send" value="<spring:message code="login.lost.send.label"/>"/>
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
