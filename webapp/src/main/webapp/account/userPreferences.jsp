<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- UserPreferencesController (/userPreferences.spr): userPreferencesCommand, request attribute hasAgileLicense --%>
<html>
<head><title><spring:message code="user.preferences.label"/></title></head>
<body>
<h1><spring:message code="user.preferences.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="userPreferencesCommand" method="post" action="${pageContext.request.contextPath}/userPreferences.spr">
	<p><label><form:checkbox path="browserTabOpeningSupported"/> <spring:message code="user.preferences.browserTabOpeningSupported.label"/></label></p>
	<p><label><form:checkbox path="alwaysDisplayContextMenuIcons"/> <spring:message code="user.preferences.alwaysDisplayContextMenuIcons.label"/></label></p>
	<p><label><form:checkbox path="doubleClickEditOnDocView"/> <spring:message code="user.preferences.doubleClickEditOnDocView.label"/></label></p>
	<p><label><form:checkbox path="doubleClickEditOnWikiSection"/> <spring:message code="user.preferences.doubleClickEditOnWikiSection.label"/></label></p>
	<p><label><form:checkbox path="expandDefaultViewsSection"/> <spring:message code="user.preferences.expandDefaultViewsSection.label"/></label></p>
	<c:if test="${hasAgileLicense}">
		<p><label><form:checkbox path="openPlannerProductBacklog"/> <spring:message code="user.preferences.openPlannerProductBacklog.label"/></label></p>
		<p><spring:message code="user.preferences.releaseView.label"/>:
			<label><form:radiobutton path="releaseView" value="RELEASE_DASHBOARD"/> <spring:message code="user.preferences.releaseView.RELEASE_DASHBOARD"/></label>
			<label><form:radiobutton path="releaseView" value="PLANNER"/> <spring:message code="user.preferences.releaseView.PLANNER"/></label>
		</p>
	</c:if>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<a href="javascript:history.back()"><spring:message code="button.cancel"/></a>
	</p>
</form:form>
</body>
</html>
