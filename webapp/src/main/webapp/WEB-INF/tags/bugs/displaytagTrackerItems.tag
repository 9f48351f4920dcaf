<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="items" type="java.lang.Object" %>
<%@ attribute name="reportId" type="java.lang.Integer" %>
<%@ attribute name="layoutList" type="java.util.List" %>
<%@ attribute name="decorator" type="com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator" %>
<%@ attribute name="includeBaselineInTtId" type="java.lang.Boolean" %>
<%@ attribute name="showContextMenu" type="java.lang.String" %>
<%@ attribute name="forceOpenInNewWindow" type="java.lang.String" %>
<%@ attribute name="selection" type="java.lang.Boolean" %>
<%@ attribute name="selectionFieldName" type="java.lang.String" %>
<%@ attribute name="multiSelect" type="java.lang.Boolean" %>
<%@ attribute name="allowSelectionPredicate" type="org.apache.commons.collections.Predicate" %>
<%@ attribute name="selectedItems" type="java.lang.String[]" %>
<%@ attribute name="defaultsort" type="java.lang.Integer" %>
<%@ attribute name="defaultorder" type="java.lang.Object" %>
<%@ attribute name="requestURI" type="java.lang.Object" %>
<%@ attribute name="pagesize" type="java.lang.Object" %>
<%@ attribute name="excludedParams" type="java.lang.String" %>
<%@ attribute name="export" type="java.lang.Boolean" %>
<%@ attribute name="clearNavigationList" type="java.lang.Boolean" %>
<%@ attribute name="paginationParamPrefix" type="java.lang.String" %>
<%@ attribute name="htmlId" type="java.lang.String" %>
<%@ attribute name="exportTypes" type="java.lang.String" %>
<%@ attribute name="exportMode" type="java.lang.Boolean" %>
<%@ attribute name="extraColumn" type="java.util.Map" %>
<%@ attribute name="extraColumnLabel" type="java.lang.String" %>
<%@ attribute name="extraColumnClass" type="java.lang.String" %>
<%@ attribute name="hideIconColumn" type="java.lang.String" %>
<%@ attribute name="globalSortable" type="java.lang.String" %>
<%@ attribute name="isReview" type="java.lang.String" %>
<%@ attribute name="hideItemChildrenHandler" type="java.lang.Boolean" %>
<%@ attribute name="plannerMode" type="java.lang.Boolean" %>
<%@ attribute name="inlineEdit" type="java.lang.Boolean" %>
<%@ attribute name="inlineEditBuildTransitionMenu" type="java.lang.Boolean" %>
<%@ attribute name="showHeaderIfEmpty" type="java.lang.Boolean" %>
<%@ attribute name="resizableColumns" type="java.lang.Boolean" %>
<%@ attribute name="disableResizableColumns" type="java.lang.Boolean" %>
<%@ attribute name="browseTrackerMode" type="java.lang.Boolean" %>
<%@ attribute name="queriesResult" type="com.oblavel.codebeamer.controller.QueriesResult" %>
<table<c:if test="${not empty htmlId}"> id="${fn:escapeXml(htmlId)}"</c:if> class="trackerItems" data-report-id="${reportId}" data-inline-edit="${inlineEdit}" data-planner-mode="${plannerMode}">
<c:if test="${not empty items or showHeaderIfEmpty}">
<tr>
<c:if test="${selection}"><th class="selection"></th></c:if>
<c:if test="${hideIconColumn != 'true'}"><th class="icon"></th></c:if>
<c:if test="${showContextMenu == 'true'}"><th class="rowMenu"></th></c:if>
<c:choose>
<c:when test="${not empty layoutList and not empty decorator}"><c:forEach items="${layoutList}" var="column"><th>${fn:escapeXml(column.label)}</th></c:forEach></c:when>
<c:otherwise><th><spring:message code="tags.trackerItems.id"/></th><th><spring:message code="tags.trackerItems.summary"/></th></c:otherwise>
</c:choose>
<c:if test="${not empty extraColumn}"><th class="${extraColumnClass}">${fn:escapeXml(extraColumnLabel)}</th></c:if>
</tr>
</c:if>
<%-- a grouped (select/group by) query's result: above a group's first item its headers with the group's count, after the last item the total
     (QueriesGroupInfo of QueriesGroupCounter), as QueryResultTrackerLayoutDecorator.startRow and finishRow draw them --%>
<c:set var="columns" value="${(selection ? 1 : 0) + (hideIconColumn != 'true' ? 1 : 0) + (showContextMenu == 'true' ? 1 : 0) + (not empty layoutList and not empty decorator ? fn:length(layoutList) : 2) + (not empty extraColumn ? 1 : 0)}"/>
<c:forEach items="${items}" var="trackerItem" varStatus="row">
<c:forEach items="${queriesResult.groups}" var="group"><c:if test="${group.starRow == row.index}"><c:forEach items="${group.headers}" var="groupHeader" varStatus="h">
<c:set var="count" value="${group.getCountValue(h.index + group.groupSize - fn:length(group.headers))}"/>
<tr class="skipIdent"><td class="groupping-level groupping-level-top" colspan="${columns}">${groupHeader}<c:if test="${count > 0}"> (${count.intValue()} <spring:message code="queries.group.header.${count == 1 ? 'single' : 'multiple'}"/>)</c:if></td></tr>
</c:forEach></c:if></c:forEach>
<tr<c:if test="${showContextMenu == 'true'}"> data-item-id="${trackerItem.id}" data-tracker-id="${trackerItem.tracker.id}" data-project-id="${trackerItem.project.id}"</c:if>>
<c:if test="${selection}">
<c:set var="itemSelected" value="${false}"/>
<c:forEach items="${selectedItems}" var="selectedItem"><c:if test="${selectedItem == trackerItem.id.toString()}"><c:set var="itemSelected" value="${true}"/></c:if></c:forEach>
<td class="selection"><input type="${multiSelect != false ? 'checkbox' : 'radio'}" name="${fn:escapeXml(not empty selectionFieldName ? selectionFieldName : 'selectedItems')}" value="${trackerItem.id}"<c:if test="${itemSelected}"> checked="checked"</c:if>/></td>
</c:if>
<c:if test="${hideIconColumn != 'true'}"><td class="icon"><c:if test="${not empty trackerItem.iconUrl}"><img src="<c:url value="${trackerItem.iconUrl}"/>" alt=""/></c:if></td></c:if>
<%-- the row's menu: the entries of the tracker's list context builder for the item (codebeamer.trackerItemRowMenu) --%>
<c:if test="${showContextMenu == 'true'}"><td class="rowMenu"><a href="#" class="menuArrowDown" onclick="return codebeamer.trackerItemRowMenu(this);">&#9662;</a></td></c:if>
<c:choose>
<c:when test="${not empty layoutList and not empty decorator}">
${decorator.initRow(trackerItem, row.index, row.index)}
<c:forEach items="${layoutList}" var="column"><td>${decorator.getRenderValue(column)}</td></c:forEach>
</c:when>
<c:otherwise><td>${trackerItem.id}</td><td><a href="<c:url value="${trackerItem.urlLink}"/>"<c:if test="${forceOpenInNewWindow == 'true'}"> target="_blank"</c:if>>${fn:escapeXml(trackerItem.name)}</a></td></c:otherwise>
</c:choose>
<c:if test="${not empty extraColumn}"><td class="${extraColumnClass}">${extraColumn[trackerItem.id]}</td></c:if>
</tr>
<c:if test="${row.last and not empty queriesResult.groups}"><c:set var="count" value="${queriesResult.totalGroup.getCountValue(0)}"/>
<tr class="skipIdent"><td class="groupping-level groupping-level-top groupping-level-footer" colspan="${columns}">${queriesResult.totalGroup.headers[0]}<c:if test="${count > 0}"> (${count.intValue()} <spring:message code="queries.group.header.${count == 1 ? 'single' : 'multiple'}"/>)</c:if></td></tr>
</c:if>
</c:forEach>
</table>
