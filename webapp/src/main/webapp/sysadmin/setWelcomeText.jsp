<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- servlet.admin.SetWelcomeTextController (/sysadmin/configWelcomeText.spr): command (welcomeText, welcomeTextFormat,
     loginText, loginTextFormat, keepLoginTextStype): the texts of the welcome page and of the login page --%>
<html>
<head><title><spring:message code="sysadmin.welcomeText.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.welcomeText.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/configWelcomeText.spr">
	<h2><spring:message code="sysadmin.welcomeText.welcome.label"/></h2>
	<p><form:select path="welcomeTextFormat">
		<form:option value="W"><spring:message code="text.format.W"/></form:option>
		<form:option value="H"><spring:message code="text.format.H"/></form:option>
		<form:option value=""><spring:message code="text.format."/></form:option>
	</form:select></p>
	<p><form:textarea path="welcomeText" rows="12" cols="100"/></p>
	<h2><spring:message code="sysadmin.welcomeText.login.label"/></h2>
	<p><form:select path="loginTextFormat">
		<form:option value="W"><spring:message code="text.format.W"/></form:option>
		<form:option value="H"><spring:message code="text.format.H"/></form:option>
		<form:option value=""><spring:message code="text.format."/></form:option>
	</form:select>
	<label><form:checkbox path="keepLoginTextStype"/> <spring:message code="sysadmin.welcomeText.keepStyle.label"/></label></p>
	<p><form:textarea path="loginText" rows="8" cols="100"/></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
