<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importAccount, view-state ImportPreview: the accounts as they will be made or updated (importForm.rowMetaData:
     row -> RowMeta with target (the account), updateRow, failedWithError), the group (userGroups, groupId) and the licence types (availableUserTypes).
     Events: next (bind: rowsSelectedForImport, the rows ticked; importData), back, cancel. --%>
<html>
<head><title><spring:message code="useradmin.importUsers.title"/></title></head>
<body>
<h1><spring:message code="useradmin.importUsers.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:forEach items="${importForm.userGroups}" var="group"><c:if test="${group.id == importForm.groupId}"><p><spring:message code="import.accounts.group.label"/>: <c:out value="${group.name}"/></p></c:if></c:forEach>
<form method="post" action="${flowUrl}">
<table class="displaytag importPreview">
<thead><tr><th><spring:message code="import.preview.import.label"/></th><th><spring:message code="import.preview.action.label"/></th><th><spring:message code="user.name.label"/></th><th><spring:message code="user.firstName.label"/></th><th><spring:message code="user.lastName.label"/></th><th><spring:message code="user.email.label"/></th></tr></thead>
<tbody>
<c:forEach items="${importForm.rowMetaData}" var="row"><c:set var="u" value="${row.value.target}"/>
<tr><td><c:if test="${not empty u}"><input type="checkbox" name="rowsSelectedForImport" value="${row.key}"<c:if test="${empty row.value.failedWithError}"> checked="checked"</c:if>/></c:if></td>
	<td><c:choose><c:when test="${not empty row.value.failedWithError}"><span class="invalidfield"><c:out value="${row.value.failedWithError}"/></span></c:when>
	<c:when test="${row.value.updateRow}"><spring:message code="import.preview.update.label"/></c:when>
	<c:otherwise><spring:message code="import.preview.new.label"/></c:otherwise></c:choose></td>
	<td><c:out value="${u.name}"/></td><td><c:out value="${u.firstName}"/></td><td><c:out value="${u.lastName}"/></td><td><c:out value="${u.email}"/></td></tr>
</c:forEach>
</tbody>
</table>
	<input type="hidden" name="_rowsSelectedForImport" value="on"/>
	<input type="submit" name="_eventId_back" value="<spring:message code="button.back"/>"/>
	<input type="submit" name="_eventId_next" value="<spring:message code="import.finish.label"/>"/>
	<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
