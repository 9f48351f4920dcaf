<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The deleted things of a project (TrashController.getTrashContents, /proj/trash.spr?projectId=&orgDitchnetTabPaneId=):
     per tab (work items, documents, wiki pages, ...) <tab>Count and, for the open tab (openTabId), <tab>List; projectId,
     searchText, idGenerator, clearTrashURL, possibleToDeleteOnlyItems. Restored or deleted for good by
     /proj/trash/restore*.spr and delete*.spr. --%>
<c:set var="list" value="${requestScope[openTabId += 'List']}"/>
<html>
<head><title><spring:message code="trash.title" text="Trash"/></title></head>
<body>
<h1><spring:message code="trash.title" text="Trash"/></h1>
<ui:globalMessages/>
<p><c:forEach items="${requestScope}" var="attribute"><c:if test="${fn:endsWith(attribute.key, 'Count')}"><a href="<c:url value="/proj/trash.spr"><c:param name="projectId" value="${projectId}"/><c:param name="orgDitchnetTabPaneId" value="${fn:substringBefore(attribute.key, 'Count')}"/></c:url>"><spring:message code="trash.tab.${fn:substringBefore(attribute.key, 'Count')}" text="${fn:substringBefore(attribute.key, 'Count')}"/> (${attribute.value})</a> </c:if></c:forEach></p>
<table class="displaytag" id="trash">
	<c:forEach items="${list}" var="entry"><tr><td><c:out value="${entry.name}"/></td></tr></c:forEach>
	<c:if test="${empty list}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
<c:if test="${not empty clearTrashURL}"><p><a href="${clearTrashURL}"><spring:message code="trash.clear" text="Empty the trash"/></a></p></c:if>
</body>
</html>
