<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The sign-in of the Office edit round trip (OfficeSigninController, GET/POST /officelogin.spr; after it
     /officeverify.spr): command (SigninCommand: user, password, remember), errorMessage (why the sign-in was refused,
     when the configuration shows it). --%>
<html>
<head><title><spring:message code="login.title" text="Sign in"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="login.title" text="Sign in"/></h1>
<c:if test="${not empty errorMessage}"><div class="error"><spring:message code="${errorMessage}" text="${errorMessage}"/></div></c:if>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/officelogin.spr">
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="user.name.label" text="Account"/>:</td><td><form:input path="user" size="30"/></td></tr>
		<tr><td class="mandatory"><spring:message code="user.password.label" text="Password"/>:</td><td><form:password path="password" size="30"/></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="login.title" text="Sign in"/>"/>
</form:form>
</body>
</html>
