<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importAccount, view-state ImportPreview: the accounts as they will be made (importForm.importedAccounts: new,
     updatedAccounts, errorAccounts), the group (userGroups, groupId) and the licence types (availableUserTypes).
     Events: next (importData), back, cancel. --%>
<html>
<head><title><spring:message code="useradmin.importUsers.title"/></title></head>
<body>
<h1><spring:message code="useradmin.importUsers.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:forEach items="${importForm.userGroups}" var="group"><c:if test="${group.id == importForm.groupId}"><p><spring:message code="import.accounts.group.label"/>: <c:out value="${group.name}"/></p></c:if></c:forEach>
<table class="displaytag importPreview">
<thead><tr><th><spring:message code="import.preview.action.label"/></th><th><spring:message code="user.name.label"/></th><th><spring:message code="user.firstName.label"/></th><th><spring:message code="user.lastName.label"/></th><th><spring:message code="user.email.label"/></th></tr></thead>
<tbody>
<c:forEach items="${importForm.importedAccounts}" var="u"><tr><td><spring:message code="import.preview.new.label"/></td><td><c:out value="${u.name}"/></td><td><c:out value="${u.firstName}"/></td><td><c:out value="${u.lastName}"/></td><td><c:out value="${u.email}"/></td></tr></c:forEach>
<c:forEach items="${importForm.updatedAccounts}" var="u"><tr><td><spring:message code="import.preview.update.label"/></td><td><c:out value="${u.name}"/></td><td><c:out value="${u.firstName}"/></td><td><c:out value="${u.lastName}"/></td><td><c:out value="${u.email}"/></td></tr></c:forEach>
<c:forEach items="${importForm.errorAccounts}" var="u"><tr class="invalidfield"><td><spring:message code="import.preview.error.label"/></td><td><c:out value="${u.name}"/></td><td><c:out value="${u.firstName}"/></td><td><c:out value="${u.lastName}"/></td><td><c:out value="${u.email}"/></td></tr></c:forEach>
</tbody>
</table>
<form method="post" action="${flowUrl}">
	<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
	<input type="submit" name="_eventId_next" value="<spring:message code="import.finish.label"/>"/>
	<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
