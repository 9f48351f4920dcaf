<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%-- The items a cbQL query found (items: a page of TrackerItemDto) in the columns of layoutList, rendered by decorator:
     QueriesController.runQueriesAjax (POST /proj/queries/runQuery.spr), TrackerController.showReportSelectorResult
     (POST /proj/tracker/showTrackerItems.spr, rendered), DisplaytagTrackerItemsInlineEditController.reloadRelationBox
     and reloadSprintHistory; included by /queries/main.jsp. errorMessage: the query's error. --%>
<c:choose>
<c:when test="${not empty errorMessage}"><div class="error"><c:out value="${errorMessage}"/></div></c:when>
<c:otherwise>
<c:set var="resultItems" value="${items['class'].simpleName == 'PaginatedDtoList' ? items.list : items}"/>
<bugs:displaytagTrackerItems items="${resultItems}" layoutList="${layoutList}" decorator="${decorator}" reportId="${reportId}"
	selection="${selectable}" inlineEdit="${inlineEdit}" browseTrackerMode="${browseTrackerMode}" forceOpenInNewWindow="${forceOpenInNewWindow}" showHeaderIfEmpty="${true}"
	showContextMenu="${decorator.addContextMenu}" queriesResult="${plannerMode ? null : decorator.result}"/>
<c:if test="${not empty items and items['class'].simpleName == 'PaginatedDtoList'}">
<p class="subtext queryResultCount"><spring:message code="queries.result.count" text="{0} items" arguments="${items.fullListSize}"/></p>
</c:if>
</c:otherwise>
</c:choose>
