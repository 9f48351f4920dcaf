<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="selectedValue" type="java.lang.String" %>
<%@ attribute name="callbackFunctionName" type="java.lang.String" %>
<%@ attribute name="htmlName" type="java.lang.String" %>
<%@ attribute name="projectId" type="java.lang.String" %>
<%@ attribute name="onlyFilteredTrackers" type="java.lang.String" %>
<%@ attribute name="showBranches" type="java.lang.Boolean" %>
<%@ attribute name="listBranchesOnTopLevel" type="java.lang.String" %>
<%@ attribute name="filterTrackerIds" type="java.lang.String" %>
<%@ attribute name="multiple" type="java.lang.Boolean" %>
<select class="trackerSelector" name="${fn:escapeXml(htmlName)}"<c:if test="${multiple}"> multiple="multiple"</c:if> data-project-id="${fn:escapeXml(projectId)}"
 data-only-filtered-trackers="${onlyFilteredTrackers}" data-filter-tracker-ids="${fn:escapeXml(filterTrackerIds)}" data-show-branches="${showBranches}"
 data-list-branches-on-top-level="${listBranchesOnTopLevel}"<c:if test="${not empty callbackFunctionName}"> onchange="${fn:escapeXml(callbackFunctionName)}(this);"</c:if>>
<c:forTokens items="${selectedValue}" delims="," var="selectedTracker"><option value="${fn:escapeXml(selectedTracker)}" selected="selected">${fn:escapeXml(selectedTracker)}</option></c:forTokens>
</select>
