<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importAccount, view-state AssignImportColumns: which column goes into which account field
     (/WEB-INF/jspf/importColumnMapping.jspf; the name and the e-mail address are required), and how the accounts are
     made: defaultStatus, groupId (of userGroups, filled once the preview was shown), overwrite (update existing
     accounts), sendEmails. Events: next (bindAndValidate, validateMapping), back, cancel. --%>
<html>
<head><title><spring:message code="useradmin.importUsers.title"/></title></head>
<body>
<h1><spring:message code="useradmin.importUsers.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="importForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<%@ include file="/WEB-INF/jspf/importColumnMapping.jspf" %>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><label for="defaultStatus"><spring:message code="import.accounts.defaultStatus.label"/>:</label></td>
			<td><form:select path="defaultStatus" id="defaultStatus"><form:option value="activated"><spring:message code="user.activated"/></form:option><form:option value="inactivation"><spring:message code="user.inactivation"/></form:option><form:option value="disabled"><spring:message code="user.disabled"/></form:option></form:select></td></tr>
		<c:if test="${not empty importForm.userGroups}">
		<tr><td class="optional"><label for="groupId"><spring:message code="import.accounts.group.label"/>:</label></td>
			<td><form:select path="groupId" id="groupId"><c:forEach items="${importForm.userGroups}" var="group"><form:option value="${group.id}"><c:out value="${group.name}"/></form:option></c:forEach></form:select></td></tr>
		</c:if>
		<tr><td></td><td><label><form:checkbox path="overwrite"/> <spring:message code="import.accounts.overwrite.label"/></label></td></tr>
		<tr><td></td><td><label><form:checkbox path="sendEmails"/> <spring:message code="import.accounts.sendEmails.label"/></label></td></tr>
	</table>
	<p>
		<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
		<input type="submit" name="_eventId_next" value="<spring:message code="button.next"/>"/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
