<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- UsersAndGroupsController.showUserDetails (/userdata?user_id=): targetUser, isOwnUserPage, userGroups, userCountryName,
     userLanguageName, userTimezoneName, dateExample, serviceDeskEnabled, userLicenses, trackerItemStats, subscribed*,
     and the permission flags (isAnonymous, canModifyAny, canModifyAccount, canView*); the account's menus
     (userAccountActionMenuBuilder: edit, home page, e-mail, password reset, photo, SSH keys) --%>
<html>
<head><title><spring:message code="user.account.label"/><c:if test="${not empty targetUser}">: <c:out value="${targetUser.name}"/></c:if></title></head>
<body>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:choose>
<c:when test="${empty targetUser}">
	<h1><spring:message code="user.account.label"/></h1>
	<p class="warning"><spring:message code="user.unknown"/></p>
</c:when>
<c:otherwise>
<h1><ui:userPhoto userId="${targetUser.id}" userName="${targetUser.name}"/> <c:out value="${targetUser.name}"/><c:if test="${not empty targetUser.realName}"> (<c:out value="${targetUser.realName}"/>)</c:if></h1>

<c:if test="${not isAnonymous}">
<p class="actions">
	<am:actionLink builder="userAccountActionMenuBuilder" subject="${targetUser}"/>
	<c:if test="${isOwnUserPage}"><a href="<c:url value="/userPreferences.spr"/>"><spring:message code="user.preferences.label"/></a></c:if>
</p>
</c:if>

<table class="propertyTable">
	<tr><td class="optional"><spring:message code="user.name.label"/>:</td><td><c:out value="${targetUser.name}"/></td></tr>
	<tr><td class="optional"><spring:message code="user.firstName.label"/>:</td><td><c:out value="${targetUser.firstName}"/></td></tr>
	<tr><td class="optional"><spring:message code="user.lastName.label"/>:</td><td><c:out value="${targetUser.lastName}"/></td></tr>
	<c:if test="${canViewEmail}"><tr><td class="optional"><spring:message code="user.email.label"/>:</td><td><a href="mailto:${fn:escapeXml(targetUser.email)}"><c:out value="${targetUser.email}"/></a></td></tr></c:if>
	<c:if test="${canViewPhone}">
		<tr><td class="optional"><spring:message code="user.phone.label"/>:</td><td><c:out value="${targetUser.phone}"/></td></tr>
		<tr><td class="optional"><spring:message code="user.mobile.label"/>:</td><td><c:out value="${targetUser.mobile}"/></td></tr>
	</c:if>
	<c:if test="${canViewCompany}"><tr><td class="optional"><spring:message code="user.company.label"/>:</td><td><c:out value="${targetUser.company}"/></td></tr></c:if>
	<c:if test="${canViewAddress}">
		<tr><td class="optional"><spring:message code="user.address.label"/>:</td><td><c:out value="${targetUser.address}"/> <c:out value="${targetUser.zip}"/> <c:out value="${targetUser.city}"/> <c:out value="${targetUser.state}"/></td></tr>
	</c:if>
	<tr><td class="optional"><spring:message code="user.country.label"/>:</td><td><c:out value="${userCountryName}"/></td></tr>
	<tr><td class="optional"><spring:message code="user.language.label"/>:</td><td><c:out value="${userLanguageName}"/></td></tr>
	<tr><td class="optional"><spring:message code="user.timeZone.label"/>:</td><td><c:out value="${userTimezoneName}"/></td></tr>
	<tr><td class="optional"><spring:message code="user.dateFormat.label"/>:</td><td><c:out value="${dateExample}"/></td></tr>
	<c:if test="${canViewSkills}"><tr><td class="optional"><spring:message code="user.skills.label"/>:</td><td><c:out value="${targetUser.skills}"/></td></tr></c:if>
	<tr><td class="optional"><spring:message code="user.status.label"/>:</td><td><spring:message code="user.${targetUser.status}" text="${targetUser.status}"/></td></tr>
	<tr><td class="optional"><spring:message code="user.registryDate.label"/>:</td><td><fmt:formatDate value="${targetUser.registryDate}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<tr><td class="optional"><spring:message code="user.lastLogin.label"/>:</td><td><fmt:formatDate value="${targetUser.lastLogin}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<c:if test="${canViewRole}">
		<tr><td class="optional"><spring:message code="user.groups.label"/>:</td>
			<td><c:forEach items="${userGroups}" var="group" varStatus="st"><c:if test="${not st.first}">, </c:if><spring:message code="group.${group.name}.label" text="${group.name}" htmlEscape="true"/></c:forEach></td></tr>
	</c:if>
	<c:forEach items="${userLicenses}" var="license">
		<tr><td class="optional"><spring:message code="user.license.label"/>:</td><td><c:out value="${license.key}"/><c:if test="${not empty license.value}"> (<c:out value="${license.value}"/>)</c:if></td></tr>
	</c:forEach>
</table>

<c:if test="${not empty trackerItemStats}">
	<h2><spring:message code="user.issues.open"/></h2>
	<table class="propertyTable">
		<tr><td class="optional"><spring:message code="user.issues.All"/>:</td><td>${trackerItemStats.all}</td></tr>
		<tr><td class="optional"><spring:message code="user.issues.Assigned to"/>:</td><td>${trackerItemStats.assigned}</td></tr>
		<tr><td class="optional"><spring:message code="user.issues.Submitted by"/>:</td><td>${trackerItemStats.submitted}</td></tr>
		<tr><td class="optional"><spring:message code="user.issues.Subscribed by"/>:</td><td>${trackerItemStats.subscribed}</td></tr>
	</table>
</c:if>

<c:if test="${isOwnUserPage}">
	<h2><spring:message code="user.subscriptions.label"/></h2>
	<table class="propertyTable">
		<tr><td class="optional"><spring:message code="Documents"/>:</td><td>${subscribedDocuments}</td></tr>
		<tr><td class="optional"><spring:message code="Wiki"/>:</td><td>${subscribedWikipages}</td></tr>
		<tr><td class="optional"><spring:message code="Trackers"/>:</td><td>${subscribedTrackers}</td></tr>
	</table>
</c:if>
</c:otherwise>
</c:choose>
</body>
</html>
