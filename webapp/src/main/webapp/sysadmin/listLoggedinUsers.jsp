<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ListLoggedInUsers (/sysadmin/loggedinUsers): userSessions, isFloating, licenseCode, showLicenses, licensesInuse,
     usedLicenses, nrOfLastDays, dailyLoggins (date, count), onlineTime (user, time, count), onlineTimeGroupByUser --%>
<html>
<head><title><spring:message code="sysadmin.loggedinUsers.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.loggedinUsers.title"/> (${fn:length(userSessions)})</h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<table class="displaytag" id="userSessions">
	<thead><tr>
		<th><spring:message code="user.name.label"/></th>
		<th><spring:message code="user.hostName.label"/></th>
		<th><spring:message code="sysadmin.loggedinUsers.loginAt.label"/></th>
		<c:if test="${showLicenses}"><th><spring:message code="user.licenseType.label"/></th></c:if>
	</tr></thead>
	<c:forEach items="${userSessions}" var="session">
	<tr>
		<td><a href="<c:url value="/userdata.spr"><c:param name="user_id" value="${session.user.id}"/></c:url>"><c:out value="${session.user.name}"/></a></td>
		<td><c:out value="${session.remoteHost}"/></td>
		<td><fmt:formatDate value="${session.loginAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
		<c:if test="${showLicenses}"><td><c:forEach items="${session.licenses}" var="license" varStatus="st"><c:if test="${not st.first}">, </c:if><c:out value="${license.key}"/>: <c:out value="${license.value}"/></c:forEach></td></c:if>
	</tr>
	</c:forEach>
</table>
<c:if test="${showLicenses and isFloating}">
	<p><spring:message code="sysadmin.loggedinUsers.floatingInUse.label"/>: ${licensesInuse}</p>
	<ul><c:forEach items="${usedLicenses}" var="license"><li><c:out value="${license.product}"/>: ${license.inUse}</li></c:forEach></ul>
</c:if>

<form method="get" action="<c:url value="/sysadmin/loggedinUsers.spr"/>">
	<p><spring:message code="sysadmin.loggedinUsers.lastDays.label"/>: <input type="text" name="nrOfLastDays" size="4" value="${nrOfLastDays}"/>
		<label><input type="radio" name="onlineTimeGroupByUser" value="user"<c:if test="${onlineTimeGroupByUser == 'user'}"> checked="checked"</c:if>/> <spring:message code="sysadmin.loggedinUsers.groupByUser.label"/></label>
		<label><input type="radio" name="onlineTimeGroupByUser" value="day"<c:if test="${onlineTimeGroupByUser != 'user'}"> checked="checked"</c:if>/> <spring:message code="sysadmin.loggedinUsers.groupByDay.label"/></label>
		<input type="submit" value="<spring:message code="button.search"/>"/></p>
</form>
<h2><spring:message code="sysadmin.loggedinUsers.dailyLogins.label"/></h2>
<table class="displaytag" id="dailyLogins">
	<c:forEach items="${dailyLoggins}" var="stat"><tr><td><fmt:formatDate value="${stat.date}" dateStyle="medium"/></td><td>${stat.count}</td></tr></c:forEach>
</table>
<h2><spring:message code="sysadmin.loggedinUsers.onlineTime.label"/></h2>
<table class="displaytag" id="onlineTime">
	<c:forEach items="${onlineTime}" var="stat"><tr><td><c:out value="${stat.user.name}"/></td><td><fmt:formatDate value="${stat.time}" dateStyle="medium"/></td><td>${stat.count}</td></tr></c:forEach>
</table>
</body>
</html>
