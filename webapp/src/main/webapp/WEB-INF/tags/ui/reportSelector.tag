<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="queryString" type="java.lang.String" %>
<%@ attribute name="trackerId" type="java.lang.Integer" %>
<%@ attribute name="releaseId" type="java.lang.Integer" %>
<%@ attribute name="releaseTrackerId" type="java.lang.Integer" %>
<%@ attribute name="projectId" type="java.lang.Integer" %>
<%@ attribute name="viewId" type="java.lang.Integer" %>
<%@ attribute name="defaultViewId" type="java.lang.Integer" %>
<%@ attribute name="showGroupBy" type="java.lang.Boolean" %>
<%@ attribute name="showOrderBy" type="java.lang.Boolean" %>
<%@ attribute name="hideAndOr" type="java.lang.Boolean" %>
<%@ attribute name="maxGroupByElements" type="java.lang.Integer" %>
<%@ attribute name="maxOrderByElements" type="java.lang.Integer" %>
<%@ attribute name="isDocumentView" type="java.lang.Boolean" %>
<%@ attribute name="isDocumentExtendedView" type="java.lang.Boolean" %>
<%@ attribute name="trackerItemTableId" type="java.lang.String" %>
<%@ attribute name="resultContainerId" type="java.lang.String" %>
<%@ attribute name="resultRenderUrl" type="java.lang.String" %>
<%@ attribute name="resultJsCallback" type="java.lang.String" %>
<%@ attribute name="filterProjectIds" type="java.lang.String" %>
<%@ attribute name="filterTrackerIds" type="java.lang.String" %>
<%@ attribute name="traceabilityTrackerId" type="java.lang.Integer" %>
<%@ attribute name="isPlanner" type="java.lang.Boolean" %>
<%@ attribute name="isBranchMode" type="java.lang.Boolean" %>
<%@ attribute name="triggerResultAfterInit" type="java.lang.Boolean" %>
<%@ attribute name="contextualSearch" type="java.lang.Boolean" %>
<%@ attribute name="sticky" type="java.lang.Boolean" %>
<%@ attribute name="mergeToActionBar" type="java.lang.Boolean" %>
<%@ attribute name="onlyBranchableTrackers" type="java.lang.Boolean" %>
<%@ attribute name="autoHeight" type="java.lang.Boolean" %>
<%@ attribute name="useSimpleSelectedText" type="java.lang.Boolean" %>
<%@ attribute name="showResizeableColumns" type="java.lang.Boolean" %>
<form class="reportSelector" method="get" action="${fn:escapeXml(resultRenderUrl)}" data-result-container-id="${fn:escapeXml(resultContainerId)}"
 data-tracker-item-table-id="${fn:escapeXml(trackerItemTableId)}" data-result-js-callback="${fn:escapeXml(resultJsCallback)}"
 data-show-group-by="${showGroupBy}" data-show-order-by="${showOrderBy}" data-hide-and-or="${hideAndOr}" data-max-group-by-elements="${maxGroupByElements}"
 data-max-order-by-elements="${maxOrderByElements}" data-document-view="${isDocumentView}" data-document-extended-view="${isDocumentExtendedView}"
 data-planner="${isPlanner}" data-branch-mode="${isBranchMode}" data-trigger-result-after-init="${triggerResultAfterInit}" data-contextual-search="${contextualSearch}"
 data-sticky="${sticky}" data-merge-to-action-bar="${mergeToActionBar}" data-only-branchable-trackers="${onlyBranchableTrackers}" data-auto-height="${autoHeight}"
 data-use-simple-selected-text="${useSimpleSelectedText}" data-show-resizeable-columns="${showResizeableColumns}">
<c:if test="${not empty projectId}"><input type="hidden" name="projectId" value="${projectId}"/></c:if>
<c:if test="${not empty trackerId}"><input type="hidden" name="trackerId" value="${trackerId}"/></c:if>
<c:if test="${not empty releaseId}"><input type="hidden" name="releaseId" value="${releaseId}"/></c:if>
<c:if test="${not empty releaseTrackerId}"><input type="hidden" name="releaseTrackerId" value="${releaseTrackerId}"/></c:if>
<c:if test="${not empty viewId or not empty defaultViewId}"><input type="hidden" name="viewId" value="${not empty viewId ? viewId : defaultViewId}"/></c:if>
<c:if test="${not empty traceabilityTrackerId}"><input type="hidden" name="traceabilityTrackerId" value="${traceabilityTrackerId}"/></c:if>
<c:if test="${not empty filterProjectIds}"><input type="hidden" name="filterProjectIds" value="${fn:escapeXml(filterProjectIds)}"/></c:if>
<c:if test="${not empty filterTrackerIds}"><input type="hidden" name="filterTrackerIds" value="${fn:escapeXml(filterTrackerIds)}"/></c:if>
<textarea name="queryString" rows="2" cols="80">${fn:escapeXml(queryString)}</textarea>
<button type="submit"><spring:message code="tags.search"/></button>
</form>
