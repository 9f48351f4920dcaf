<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow importIssue, view-state ImportResult: what the import did (the messages, with links to the new items;
     request attributes importedItems (count) and importErrors; importForm.importedItems). Event: continue (to the
     tracker). --%>
<html>
<head><title><spring:message code="tracker.issues.import.title"/></title></head>
<body>
<h1><spring:message code="tracker.issues.import.title"/>: <c:out value="${importForm.tracker.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not empty importedItems}"><p><spring:message code="import.result.count" arguments="${importedItems},${empty importErrors ? 0 : importErrors}"/></p></c:if>
<ul class="importedItems">
<c:forEach items="${importForm.importedItems}" var="item"><li><a href="<c:url value="${item.urlLink}"/>">#${item.id} <c:out value="${item.name}"/></a></li></c:forEach>
</ul>
<form method="post" action="${flowUrl}">
	<input type="submit" name="_eventId_continue" value="<spring:message code="button.continue"/>"/>
</form>
</body>
</html>
