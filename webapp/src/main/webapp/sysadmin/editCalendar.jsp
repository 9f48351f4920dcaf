<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of EditCalendarController (/sysadmin/editCalendar.spr[?proj_id=]): the work week and the holidays of the
     system (or a project) calendar. command (EditCalendarForm: proj_id, dir_id, addMoreCounter, weekday[] (day, workday,
     hours, validFrom, validUntil), holiday[] (date, state, description, hours, validFrom, validUntil)); daysOfWeek,
     states, fullDateFormat, monthDayFormat. "addMore" adds empty rows, _cancel goes back. --%>
<html>
<head><title><spring:message code="sysadmin.calendar.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.calendar.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/editCalendar.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<form:hidden path="proj_id"/>
	<form:hidden path="dir_id"/>
	<form:hidden path="addMoreCounter"/>
	<h2><spring:message code="sysadmin.calendar.workWeek.label"/></h2>
	<table class="displaytag" id="weekdays">
		<thead><tr><th><spring:message code="sysadmin.calendar.day.label"/></th><th><spring:message code="sysadmin.calendar.workday.label"/></th><th><spring:message code="sysadmin.calendar.hours.label"/></th><th><spring:message code="sysadmin.calendar.validFrom.label"/> (${fullDateFormat})</th><th><spring:message code="sysadmin.calendar.validUntil.label"/> (${fullDateFormat})</th></tr></thead>
		<c:forEach items="${command.weekday}" var="weekday" varStatus="st">
		<tr>
			<td><form:select path="weekday[${st.index}].day" disabled="${weekday.disabled}"><c:forEach items="${daysOfWeek}" var="day"><form:option value="${day.key}" label="${day.value}"/></c:forEach></form:select></td>
			<td><form:checkbox path="weekday[${st.index}].workday" disabled="${weekday.disabled}"/></td>
			<td><form:input path="weekday[${st.index}].hours" size="20" disabled="${weekday.disabled}"/></td>
			<td><form:input path="weekday[${st.index}].validFrom" size="12" disabled="${weekday.disabled}"/></td>
			<td><form:input path="weekday[${st.index}].validUntil" size="12" disabled="${weekday.disabled}"/> <form:errors path="weekday[${st.index}]" cssClass="invalidfield"/></td>
		</tr>
		</c:forEach>
	</table>
	<h2><spring:message code="sysadmin.calendar.holidays.label"/></h2>
	<table class="displaytag" id="holidays">
		<thead><tr><th><spring:message code="sysadmin.calendar.date.label"/> (${fullDateFormat} / ${monthDayFormat})</th><th><spring:message code="user.status.label"/></th><th><spring:message code="sysadmin.calendar.description.label"/></th><th><spring:message code="sysadmin.calendar.hours.label"/></th><th><spring:message code="sysadmin.calendar.validFrom.label"/></th><th><spring:message code="sysadmin.calendar.validUntil.label"/></th></tr></thead>
		<c:forEach items="${command.holiday}" var="holiday" varStatus="st">
		<tr>
			<td><form:input path="holiday[${st.index}].date" size="12" disabled="${holiday.disabled}"/></td>
			<td><form:select path="holiday[${st.index}].state" disabled="${holiday.disabled}"><c:forEach items="${states}" var="state"><form:option value="${state.key}" label="${state.value}"/></c:forEach></form:select></td>
			<td><form:input path="holiday[${st.index}].description" size="30" disabled="${holiday.disabled}"/></td>
			<td><form:input path="holiday[${st.index}].hours" size="20" disabled="${holiday.disabled}"/></td>
			<td><form:input path="holiday[${st.index}].validFrom" size="12" disabled="${holiday.disabled}"/></td>
			<td><form:input path="holiday[${st.index}].validUntil" size="12" disabled="${holiday.disabled}"/> <form:errors path="holiday[${st.index}]" cssClass="invalidfield"/></td>
		</tr>
		</c:forEach>
	</table>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="addMore" value="<spring:message code="sysadmin.calendar.addMore.label"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
