<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- SendEmailOnProjectController (/proj/sendEmail.spr?proj_id=): emailCommand (SendEmailCommandOnProject: projectId,
     projectName, includeGroups, subject, textFormat, message); after a failed submission the handler's warnings (an
     empty subject or message) name what is missing. --%>
<html>
<head><title><spring:message code="project.email.title" arguments="${emailCommand.projectName}" htmlEscape="true"/></title></head>
<body>
<h1><spring:message code="project.email.title" arguments="${emailCommand.projectName}" htmlEscape="true"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="emailCommand" method="post" action="${pageContext.request.contextPath}/proj/sendEmail.spr">
	<form:hidden path="projectId"/>
	<form:hidden path="projectName"/>
	<table class="formTableWithSpacing">
		<tr><td></td><td><label><form:checkbox path="includeGroups"/> <spring:message code="project.email.includeGroups.label"/></label></td></tr>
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
