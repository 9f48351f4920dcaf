<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- AjaxIssueEditorController (GET /trackers/ajax/readIssueProperties.spr, /reviews/ajax/getIssueProperties.spr; rendered):
     an item's fields (layout, rendered by decorated) in the document view's side panel, and its comments. --%>
<div class="issuePropertiesPanel" data-item-id="${item.id}">
<c:if test="${showItemLink}"><p><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.keyAndId}"/></a> <c:out value="${item.name}"/></p></c:if>
<table class="propertyTable">
<c:forEach items="${layout.fields}" var="field">
<c:if test="${not field.hidden and field.id != 3 and field.id != 80 and not field.table and not field.tableColumn}">
<c:set var="fieldValue" value="${decorated.getRenderValue(field)}"/>
<c:if test="${not empty fieldValue}"><tr><td><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/>:</td><td>${fieldValue}</td></tr></c:if>
</c:if>
</c:forEach>
</table>
<c:if test="${not empty itemAttachments}"><jsp:include page="/bugs/renderComments.jsp"/></c:if>
</div>
