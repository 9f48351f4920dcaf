<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ConfigSysadminPeriodicalInboxController (/sysadmin/configPeriodicalInbox.spr): period (minutes), inboxes,
     invalidPeriod. The form posts period (or _cancel); /sysadmin/pollInboxNow.spr polls at once. The
     inboxes' menu (inboxActionMenuBuilder): new inbox, new main inbox, each inbox's settings. --%>
<html>
<head><title><spring:message code="sysadmin.inboxes.period.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.inboxes.period.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form method="post" action="<c:url value="/sysadmin/configPeriodicalInbox.spr"/>">
	<p><label for="period"><spring:message code="sysadmin.inboxes.period.label"/>:</label>
		<input type="text" id="period" name="period" size="6" value="${period}"/>
		<c:if test="${invalidPeriod}"><span class="invalidfield"><spring:message code="sysadmin.inboxes.period.invalid"/></span></c:if></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
		<a href="<c:url value="/sysadmin/pollInboxNow.spr"/>"><spring:message code="sysadmin.inboxes.pollNow.label"/></a>
	</p>
</form>
<h2><spring:message code="sysadmin.inboxes.label"/></h2>
<p><am:actionLink builder="inboxActionMenuBuilder"/></p>
<table class="displaytag" id="inboxes">
	<thead><tr><th><spring:message code="sysadmin.inboxes.name.label"/></th><th><spring:message code="user.email.label"/></th><th><spring:message code="sysadmin.inboxes.server.label"/></th><th><spring:message code="sysadmin.inboxes.enabled.label"/></th><th></th></tr></thead>
	<c:forEach items="${inboxes}" var="inbox">
		<tr><td><a href="<c:url value="/sysadmin/configAnInbox.spr"><c:param name="inboxId" value="${inbox.id}"/></c:url>"><c:out value="${inbox.name}"/></a></td><td><c:out value="${inbox.email}"/></td><td><c:out value="${inbox.protocol}"/>://<c:out value="${inbox.server}"/></td><td><spring:message code="boolean.${inbox.enabled}.label"/></td><td><am:actionLink builder="inboxActionMenuBuilder" subject="${inbox}" keys="editInbox"/></td></tr>
	</c:forEach>
	<c:if test="${empty inboxes}"><tr><td colspan="5"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
