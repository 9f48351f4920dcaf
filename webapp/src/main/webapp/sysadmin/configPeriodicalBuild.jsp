<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ConfigSysadminPeriodicalBuildController (/sysadmin/configPeriodicalBuild.spr): command (hour, minute, period, runNow) --%>
<html>
<head><title><spring:message code="sysadmin.periodicalBuild.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.periodicalBuild.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/configPeriodicalBuild.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><spring:message code="sysadmin.periodicalBuild.start.label"/>:
		<form:input path="hour" size="2"/> : <form:input path="minute" size="2"/>
		<form:errors path="hour" cssClass="invalidfield"/> <form:errors path="minute" cssClass="invalidfield"/></p>
	<p><label for="period"><spring:message code="sysadmin.periodicalBuild.period.label"/>:</label> <form:input path="period" id="period" size="6"/> <form:errors path="period" cssClass="invalidfield"/></p>
	<p><label><form:checkbox path="runNow"/> <spring:message code="sysadmin.periodicalBuild.runNow.label"/></label></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
