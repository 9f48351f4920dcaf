<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of LdapConfigurationController (/sysadmin/configLdap.spr): sign-in through LDAP / Active Directory.
     command (LdapConfigurationForm: realm, server, serverUrls, mapping, cache, testUser); after a test, testResult (the
     authenticated user). Buttons: save, _test (test the login of testUser), _cancel. --%>
<html>
<head><title><spring:message code="configLDAP.title"/></title></head>
<body>
<h1><spring:message code="configLDAP.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/configLdap.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<tr><td></td><td><label><form:checkbox path="realm.enabled"/> <spring:message code="configLDAP.enabled.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="realm.fallback"/> <spring:message code="configLDAP.fallback.label"/></label></td></tr>
		<tr><td class="mandatory"><label for="serverUrls"><spring:message code="configLDAP.serverUrls.label"/>:</label></td>
			<td><form:textarea path="serverUrls" id="serverUrls" rows="3" cols="60"/> <form:errors path="server.urls" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="userDn"><spring:message code="configLDAP.userDn.label"/>:</label></td>
			<td><form:input path="server.userDn" id="userDn" size="60" autocomplete="off"/></td></tr>
		<tr><td class="optional"><label for="password"><spring:message code="configLDAP.password.label"/>:</label></td>
			<td><tag:password path="server.password" id="password" size="40" autocomplete="new-password"/></td></tr>
		<tr><td class="optional"><label for="userPattern"><spring:message code="configLDAP.userPattern.label"/>:</label></td>
			<td><form:input path="realm.userPattern" id="userPattern" size="60"/> <form:errors path="realm.userPattern" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="userSearch"><spring:message code="configLDAP.userSearch.label"/>:</label></td>
			<td><form:input path="realm.userSearch" id="userSearch" size="60"/> <form:errors path="realm.userSearch" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="userBase"><spring:message code="configLDAP.userBase.label"/>:</label></td>
			<td><form:input path="realm.userBase" id="userBase" size="60"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="realm.userSubtree"/> <spring:message code="configLDAP.userSubtree.label"/></label></td></tr>
		<tr><td class="optional"><label for="mailSuffix"><spring:message code="configLDAP.mailSuffix.label"/>:</label></td>
			<td><form:input path="mapping.mailSuffix" id="mailSuffix" size="40"/></td></tr>
		<tr><td></td><td><label><form:checkbox path="cache.enabled"/> <spring:message code="configLDAP.cache.label"/></label></td></tr>
		<tr><td class="optional"><label for="successTTL"><spring:message code="configLDAP.successTTL.label"/>:</label></td>
			<td><form:input path="cache.successTTL" id="successTTL" size="10"/> <form:errors path="cache.successTTL" cssClass="invalidfield"/></td></tr>
		<tr><td class="optional"><label for="failureTTL"><spring:message code="configLDAP.failureTTL.label"/>:</label></td>
			<td><form:input path="cache.failureTTL" id="failureTTL" size="10"/> <form:errors path="cache.failureTTL" cssClass="invalidfield"/></td></tr>
	</table>
	<h2><spring:message code="configLDAP.test.label"/></h2>
	<p>
		<label for="testUser.name"><spring:message code="user.name.label"/>:</label> <form:input path="testUser.name" id="testUser.name" size="20" autocomplete="off"/>
		<label for="testUser.password"><spring:message code="user.password.label"/>:</label> <form:password path="testUser.password" id="testUser.password" size="20" autocomplete="off"/>
		<input type="submit" name="_test" value="<spring:message code="configLDAP.test.button"/>"/>
		<form:errors path="testUser" cssClass="invalidfield"/> <form:errors path="testUser.name" cssClass="invalidfield"/>
	</p>
	<c:if test="${not empty testResult}">
		<p class="information"><spring:message code="configLDAP.test.result"/>: <c:out value="${testResult.name}"/> (<c:out value="${testResult.realName}"/>, <c:out value="${testResult.email}"/>)</p>
	</c:if>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
