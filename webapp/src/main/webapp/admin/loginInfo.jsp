<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%-- The login page (SigninController, /login.spr): command (SigninCommand: user, password, remember), showCancel,
     canRegister, lostPasswordAvailable, isCookiesAllowed; errors of the login (realm, licence) in bindingResult --%>
<html>
<head><title><spring:message code="login.title"/></title></head>
<body>
<h1><spring:message code="login.title"/></h1>

<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/login.spr">
	<c:forEach var="error" items="${bindingResult.allErrors}">
		<div class="error"><spring:message message="${error}"/></div>
	</c:forEach>
	<p>
		<label for="user"><spring:message code="login.user.label"/></label>
		<form:input path="user" id="user" autofocus="autofocus"/>
	</p>
	<p>
		<label for="password"><spring:message code="login.password.label"/></label>
		<form:password path="password" id="password"/>
	</p>
	<c:if test="${isCookiesAllowed}">
		<p><label><form:checkbox path="remember"/> <spring:message code="login.remember.label"/></label></p>
	</c:if>
	<p>
		<button type="submit"><spring:message code="Login"/></button>
		<c:if test="${showCancel}"><button type="submit" name="_cancelled" value="true"><spring:message code="button.cancel"/></button></c:if>
	</p>
</form:form>

<c:if test="${lostPasswordAvailable}">
	<p><a href="<c:url value="/lostPassword.do"/>"><spring:message code="login.lostPassword.label"/></a></p>
</c:if>
<c:if test="${canRegister}">
	<p><a href="<c:url value="/createUser.spr"/>"><spring:message code="login.register.label"/></a></p>
</c:if>
</body>
</html>
