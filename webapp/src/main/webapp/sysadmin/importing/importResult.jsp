<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importAccount, view-state ImportResult: the accounts made (importForm.importedAccounts), updated
     (updatedAccounts) and failed (errorAccounts), with the import's messages. Event: continue (to the users list). --%>
<html>
<head><title><spring:message code="useradmin.importUsers.title"/></title></head>
<body>
<h1><spring:message code="useradmin.importUsers.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<ul class="importedAccounts">
<c:forEach items="${importForm.importedAccounts}" var="u"><li><spring:message code="import.preview.new.label"/>: <c:out value="${u.name}"/></li></c:forEach>
<c:forEach items="${importForm.updatedAccounts}" var="u"><li><spring:message code="import.preview.update.label"/>: <c:out value="${u.name}"/></li></c:forEach>
<c:forEach items="${importForm.errorAccounts}" var="u"><li class="invalidfield"><spring:message code="import.preview.error.label"/>: <c:out value="${u.name}"/></li></c:forEach>
</ul>
<form method="post" action="${flowUrl}">
	<input type="submit" name="_eventId_continue" value="<spring:message code="button.continue"/>"/>
</form>
</body>
</html>
