<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The deleted things of a project (TrashController.getTrashContents, /trash.spr?projectId=&orgDitchnetTabPaneId=):
     per tab (work items, documents, wiki pages, ...) <tab>Count and <tab>List (a page of them, PaginatedDtoList), the
     open tab openTabId; projectId, searchText, idGenerator, clearTrashURL, possibleToDeleteItems. Restored or deleted for
     good by /trash/restore*.spr and delete*.spr (a JSON list of the ids: work items by id, the others by idGenerator). --%>
<c:set var="list" value="${requestScope[openTabId += 'List'].list}"/>
<c:set var="kind" value="${openTabId == 'workItemTrash' ? 'WorkItems' : 'Artifacts'}"/>
<html>
<head><title><spring:message code="trash.title" text="Trash"/></title></head>
<body>
<h1><spring:message code="trash.title" text="Trash"/></h1>
<ui:globalMessages/>
<p><c:forEach items="${requestScope}" var="attribute"><c:if test="${fn:endsWith(attribute.key, 'Count')}"><a href="<c:url value="/trash.spr"><c:param name="projectId" value="${projectId}"/><c:param name="orgDitchnetTabPaneId" value="${fn:substringBefore(attribute.key, 'Count')}"/></c:url>"><spring:message code="trash.tab.${fn:substringBefore(attribute.key, 'Count')}" text="${fn:substringBefore(attribute.key, 'Count')}"/> (${attribute.value})</a> </c:if></c:forEach></p>
<table class="displaytag" id="trash">
	<c:forEach items="${list}" var="entry"><tr><td><input type="checkbox" name="selected" value="${kind == 'WorkItems' ? entry.id : idGenerator[entry]}"/></td><td><c:out value="${entry.name}"/></td></tr></c:forEach>
	<c:if test="${empty list}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
<c:if test="${not empty list}"><p><button type="button" class="button" onclick="trash('restore')"><spring:message code="action.restore.label"/></button>
<c:if test="${kind == 'Artifacts' or possibleToDeleteItems}"><button type="button" class="button" onclick="trash('delete')"><spring:message code="button.delete"/></button></c:if></p>
<script type="text/javascript">
function trash(action) {
	var ids = [];
	document.querySelectorAll("#trash input[name=selected]:checked").forEach(function(box) { ids.push(${kind == 'WorkItems' ? 'Number(box.value)' : 'box.value'}); });
	fetch("${pageContext.request.contextPath}/trash/" + action + "${kind}.spr?projectId=${projectId}", {method: "POST", credentials: "same-origin", headers: {"Content-Type": "application/json"}, body: JSON.stringify(ids)})
		.then(function() { location.reload(); });
}
</script></c:if>
<c:if test="${not empty clearTrashURL}"><p><button type="button" class="button" onclick="fetch('${clearTrashURL}', {method: 'POST', credentials: 'same-origin'}).then(function() { location.reload(); })"><spring:message code="trash.clear" text="Empty the trash"/></button></p></c:if>
</body>
</html>
