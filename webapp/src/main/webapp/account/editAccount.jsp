<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of CreateUpdateUserController (/createUser.spr: registration or a new account by an account administrator,
     /updateUser.spr?user_id=: editing an account). Command "command" (controller.form.UserForm) and the controller's
     reference data: dialogTitleKey, isAccountEditing, isAccountAdministrator, isEmailRegistry, isUserEmailEditable,
     isUserPasswordEditable, isModifyTimeZoneAndDateFormat, isAccountAdministratorOwn, userGroups, groupMembership,
     availableDateFormats, timeZoneOptions, countryOptions, industryOptions, languageOptions, captchaEnabled,
     showPrivacyAgreement, isLdap, isAccountDeactivated, isAccountInActivation, isAccountReactivationAllowed. --%>
<c:set var="onlyDateAndTimeZone" value="${isAccountEditing and not isAccountAdministrator and not isAccountAdministratorOwn and isModifyTimeZoneAndDateFormat}"/>
<c:url var="actionUrl" value="${isAccountEditing ? '/updateUser.spr' : '/createUser.spr'}"/>
<html>
<head><title><spring:message code="${dialogTitleKey}"/></title></head>
<body>
<h1><spring:message code="${dialogTitleKey}"/><c:if test="${isAccountEditing}">: <c:out value="${command.user.name}"/></c:if></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${isEmailRegistry}"><p class="hint"><spring:message code="user.registration.email.hint"/></p></c:if>

<form:form modelAttribute="command" method="post" action="${actionUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="referrerURL"/>
	<c:if test="${isAccountEditing}">
		<input type="hidden" name="user_id" value="${command.user.id}"/>
		<form:hidden path="user.id"/>
		<%-- without the password fields below: the unchanged passwords, which the form's check compares --%>
		<c:if test="${onlyDateAndTimeZone or not isUserPasswordEditable or isLdap}"><form:hidden path="user.password"/><form:hidden path="password2"/></c:if>
	</c:if>
	<c:forEach items="${command.userLicense}" var="license">
		<input type="hidden" name="userLicense" value="${fn:escapeXml(license)}"/>
		<input type="hidden" name="userLicenseType['${fn:escapeXml(license)}']" value="${command.userLicenseType[license]}"/>
	</c:forEach>

	<table class="formTableWithSpacing">
	<c:if test="${not onlyDateAndTimeZone}">
		<tr>
			<td class="mandatory"><label for="user.name"><spring:message code="user.name.label"/>:</label></td>
			<td>
				<c:choose>
					<c:when test="${not isAccountEditing or isAccountAdministrator}"><form:input path="user.name" id="user.name" size="40" maxlength="255" autocomplete="username"/></c:when>
					<c:otherwise><c:out value="${command.user.name}"/><form:hidden path="user.name"/></c:otherwise>
				</c:choose>
				<form:errors path="user.name" cssClass="invalidfield"/>
			</td>
		</tr>
		<c:if test="${isUserPasswordEditable and not isLdap}">
		<tr>
			<td class="${isAccountEditing ? 'optional' : 'mandatory'}"><label for="user.password"><spring:message code="user.password.label"/>:</label></td>
			<td><form:password path="user.password" id="user.password" size="40" showPassword="${isAccountEditing}" autocomplete="new-password"/> <form:errors path="user.password" cssClass="invalidfield"/></td>
		</tr>
		<tr>
			<td class="${isAccountEditing ? 'optional' : 'mandatory'}"><label for="password2"><spring:message code="user.password2.label"/>:</label></td>
			<td><form:password path="password2" id="password2" size="40" showPassword="${isAccountEditing}" autocomplete="new-password"/> <form:errors path="password2" cssClass="invalidfield"/></td>
		</tr>
		</c:if>
		<tr>
			<td class="mandatory"><label for="user.firstName"><spring:message code="user.firstName.label"/>:</label></td>
			<td><form:input path="user.firstName" id="user.firstName" size="40" maxlength="255"/> <form:errors path="user.firstName" cssClass="invalidfield"/></td>
		</tr>
		<tr>
			<td class="mandatory"><label for="user.lastName"><spring:message code="user.lastName.label"/>:</label></td>
			<td><form:input path="user.lastName" id="user.lastName" size="40" maxlength="255"/> <form:errors path="user.lastName" cssClass="invalidfield"/></td>
		</tr>
		<tr>
			<td class="mandatory"><label for="user.email"><spring:message code="user.email.label"/>:</label></td>
			<td>
				<c:choose>
					<c:when test="${isUserEmailEditable}"><form:input path="user.email" id="user.email" size="40" maxlength="255"/></c:when>
					<c:otherwise><c:out value="${command.user.email}"/><form:hidden path="user.email"/></c:otherwise>
				</c:choose>
				<form:errors path="user.email" cssClass="invalidfield"/>
			</td>
		</tr>
		<tr>
			<td class="${command.phoneMandatory ? 'mandatory' : 'optional'}"><label for="user.phone"><spring:message code="user.phone.label"/>:</label></td>
			<td><form:input path="user.phone" id="user.phone" size="40"/> <form:errors path="user.phone" cssClass="invalidfield"/></td>
		</tr>
		<tr>
			<td class="optional"><label for="user.mobile"><spring:message code="user.mobile.label"/>:</label></td>
			<td><form:input path="user.mobile" id="user.mobile" size="40"/></td>
		</tr>
		<tr>
			<td class="${command.companyMandatory ? 'mandatory' : 'optional'}"><label for="user.company"><spring:message code="user.company.label"/>:</label></td>
			<td><form:input path="user.company" id="user.company" size="40"/> <form:errors path="user.company" cssClass="invalidfield"/></td>
		</tr>
		<tr>
			<td class="${command.industryMandatory ? 'mandatory' : 'optional'}"><label for="industry"><spring:message code="user.industry.label"/>:</label></td>
			<td>
				<form:select path="industry" id="industry">
					<form:option value=""/>
					<c:forEach items="${industryOptions}" var="option"><form:option value="${option.value}" label="${option.key}"/></c:forEach>
				</form:select>
				<form:errors path="industry" cssClass="invalidfield"/>
			</td>
		</tr>
		<tr>
			<td class="${command.postalAddressMandatory ? 'mandatory' : 'optional'}"><label for="user.address"><spring:message code="user.address.label"/>:</label></td>
			<td><form:input path="user.address" id="user.address" size="40"/> <form:errors path="user.address" cssClass="invalidfield"/></td>
		</tr>
		<tr>
			<td class="optional"><label for="user.zip"><spring:message code="user.zip.label"/>:</label></td>
			<td><form:input path="user.zip" id="user.zip" size="10"/></td>
		</tr>
		<tr>
			<td class="optional"><label for="user.city"><spring:message code="user.city.label"/>:</label></td>
			<td><form:input path="user.city" id="user.city" size="40"/></td>
		</tr>
		<tr>
			<td class="optional"><label for="user.state"><spring:message code="user.state.label"/>:</label></td>
			<td><form:input path="user.state" id="user.state" size="40"/></td>
		</tr>
		<tr>
			<td class="${command.countryMandatory ? 'mandatory' : 'optional'}"><label for="user.country"><spring:message code="user.country.label"/>:</label></td>
			<td>
				<form:select path="user.country" id="user.country">
					<form:option value=""/>
					<c:forEach items="${countryOptions}" var="option"><form:option value="${option.value}" label="${option.key}"/></c:forEach>
				</form:select>
				<form:errors path="user.country" cssClass="invalidfield"/>
			</td>
		</tr>
		<tr>
			<td class="optional"><label for="user.language"><spring:message code="user.language.label"/>:</label></td>
			<td>
				<form:select path="user.language" id="user.language">
					<c:forEach items="${languageOptions}" var="option"><form:option value="${option.value}" label="${option.key}"/></c:forEach>
				</form:select>
			</td>
		</tr>
	</c:if>
		<tr>
			<td class="optional"><label for="user.timeZonePattern"><spring:message code="user.timeZone.label"/>:</label></td>
			<td>
				<form:select path="user.timeZonePattern" id="user.timeZonePattern">
					<form:option value=""/>
					<form:options items="${timeZoneOptions}" itemValue="value" itemLabel="name"/>
				</form:select>
			</td>
		</tr>
		<tr>
			<td class="optional"><label for="user.dateFormatPattern"><spring:message code="user.dateFormat.label"/>:</label></td>
			<td>
				<form:select path="user.dateFormatPattern" id="user.dateFormatPattern">
					<form:options items="${availableDateFormats}" itemValue="value" itemLabel="name"/>
				</form:select>
			</td>
		</tr>
	<c:if test="${not onlyDateAndTimeZone}">
		<tr>
			<td class="optional"><label for="user.skills"><spring:message code="user.skills.label"/>:</label></td>
			<td><form:textarea path="user.skills" id="user.skills" rows="3" cols="40"/></td>
		</tr>
		<c:if test="${isAccountAdministrator}">
			<tr>
				<td class="optional"><spring:message code="user.status.label"/>:</td>
				<td>
					<label><form:radiobutton path="user.status" value="activated"/> <spring:message code="user.activated"/></label>
					<label><form:radiobutton path="user.status" value="disabled"/> <spring:message code="user.disabled"/></label>
					<c:if test="${isAccountInActivation}"><label><form:radiobutton path="user.status" value="inactivation"/> <spring:message code="user.inactivation"/></label></c:if>
				</td>
			</tr>
			<tr>
				<td class="optional"><label for="expiryDate"><spring:message code="user.accountExpiry.label"/>:</label></td>
				<td><form:input path="expiryDate" id="expiryDate" size="20"/></td>
			</tr>
			<tr>
				<td class="optional"><spring:message code="user.groups.label"/>:</td>
				<td>
					<c:forEach items="${userGroups}" var="group">
						<label><form:checkbox path="groupId" value="${group.id}"/> <spring:message code="group.${group.name}.label" text="${group.name}" htmlEscape="true"/></label><br/>
					</c:forEach>
				</td>
			</tr>
		</c:if>
		<c:if test="${captchaEnabled and not isAccountEditing and not isAccountAdministrator}">
			<tr>
				<td class="mandatory"><label for="captcha"><spring:message code="user.captcha.label"/>:</label></td>
				<td><form:input path="captcha" id="captcha" size="10"/> <form:errors path="captcha" cssClass="invalidfield"/></td>
			</tr>
		</c:if>
		<c:if test="${showPrivacyAgreement}">
			<tr><td></td><td><label><form:checkbox path="marketingConsentAccepted"/> <spring:message code="user.marketingConsent.label"/></label></td></tr>
			<tr><td></td><td><label><form:checkbox path="salesConsentAccepted"/> <spring:message code="user.salesConsent.label"/></label></td></tr>
		</c:if>
	</c:if>
	</table>
	<p>
		<input type="submit" value="<spring:message code="${isAccountEditing ? 'button.save' : 'user.register.label'}"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
