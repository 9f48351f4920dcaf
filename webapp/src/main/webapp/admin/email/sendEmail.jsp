<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- SendEmailController (/sysadmin/sendEmail.spr): emailCommand (SendEmailCommand: type #all# / #loggedin#, subject,
     textFormat, message); after a failed submission also the binding result of sendEmailCommand. --%>
<html>
<head><title><spring:message code="sysadmin.email.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.email.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<ui:showSpringErrors errors="${requestScope['org.springframework.validation.BindingResult.sendEmailCommand']}"/>
<form:form modelAttribute="emailCommand" method="post" action="${pageContext.request.contextPath}/sysadmin/sendEmail.spr">
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="sysadmin.email.to.label"/>:</td>
			<td><label><form:radiobutton path="type" value="#loggedin#"/> <spring:message code="sysadmin.email.to.loggedin"/></label>
				<label><form:radiobutton path="type" value="#all#"/> <spring:message code="sysadmin.email.to.all"/></label></td></tr>
		<tr><td class="mandatory"><label for="subject"><spring:message code="sysadmin.email.subject.label"/>:</label></td>
			<td><form:input path="subject" id="subject" size="80"/></td></tr>
		<tr><td class="optional"><label for="textFormat"><spring:message code="sysadmin.email.format.label"/>:</label></td>
			<td><form:select path="textFormat" id="textFormat">
				<form:option value="W"><spring:message code="text.format.W"/></form:option>
				<form:option value="H"><spring:message code="text.format.H"/></form:option>
				<form:option value=""><spring:message code="text.format."/></form:option>
			</form:select></td></tr>
		<tr><td class="mandatory"><label for="message"><spring:message code="sysadmin.email.message.label"/>:</label></td>
			<td><form:textarea path="message" id="message" rows="15" cols="80"/></td></tr>
	</table>
	<p>
		<input type="submit" value="<spring:message code="user.email.send"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
