<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ActivateUserController (/activateUser.spr?code=&email=): the account of a member invited by email is completed and
     activated. userActivationForm (activationCode, user: name, firstName, lastName, email, password, timeZonePattern,
     dateFormatPattern; password2), availableDateFormats, timeZoneOptions, countryOptions; showForm (false when the code
     is invalid: the errors are the global messages). Errors of valangUserFormValidator beside the fields. --%>
<html>
<head><title><spring:message code="user.activation.title"/></title></head>
<body>
<h1><spring:message code="user.activation.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${showForm != false and not empty userActivationForm.user}">
<form:form modelAttribute="userActivationForm" method="post" action="${pageContext.request.contextPath}/activateUser.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="activationCode"/>
	<form:hidden path="user.email"/>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><spring:message code="user.email.label"/>:</td><td><c:out value="${userActivationForm.user.email}"/></td></tr>
		<tr><td class="mandatory"><label for="name"><spring:message code="user.name.label"/>:</label></td>
			<td><form:input path="user.name" id="name" size="40"/> <form:errors path="user.name" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="password"><spring:message code="user.password.label"/>:</label></td>
			<td><form:password path="user.password" id="password" size="40" autocomplete="new-password"/> <form:errors path="user.password" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="password2"><spring:message code="user.password2.label"/>:</label></td>
			<td><form:password path="password2" id="password2" size="40" autocomplete="new-password"/> <form:errors path="password2" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="firstName"><spring:message code="user.firstName.label"/>:</label></td>
			<td><form:input path="user.firstName" id="firstName" size="40"/> <form:errors path="user.firstName" cssClass="invalidfield"/></td></tr>
		<tr><td class="mandatory"><label for="lastName"><spring:message code="user.lastName.label"/>:</label></td>
			<td><form:input path="user.lastName" id="lastName" size="40"/> <form:errors path="user.lastName" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="timeZone"><spring:message code="user.timeZone.label"/>:</label></td>
			<td><form:select path="user.timeZonePattern" id="timeZone"><form:option value=""/><form:options items="${timeZoneOptions}" itemValue="value" itemLabel="name"/></form:select></td></tr>
		<tr><td class="optional"><label for="dateFormat"><spring:message code="user.dateFormat.label"/>:</label></td>
			<td><form:select path="user.dateFormatPattern" id="dateFormat"><form:options items="${availableDateFormats}" itemValue="value" itemLabel="name"/></form:select></td></tr>
	</table>
	<p><input type="submit" value="<spring:message code="user.activation.submit.label"/>"/></p>
</form:form>
</c:if>
</body>
</html>
