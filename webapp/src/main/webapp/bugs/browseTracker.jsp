<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- BrowseTrackerAction (/proj/tracker/browseTracker.do, /proj/cmdb/browseCategory.do; /tracker/{id} through
     RestfulUrlController): a tracker's items in the chosen view (view_id). Table views load their items from
     POST /proj/tracker/showTrackerItems.spr (the tracker's default cbQL); document views (layout DOCUMENT_LAYOUT, e.g. view -11)
     show the paragraphs the action put (/bugs/tracker/docview/documentViewCenterPanel.jsp; a subtree: subtreeRoot); release trackers show
     their versions (versionsViewModel). --%>
<c:set var="documentView" value="${paragraphs != null and not empty selectedViewDto and (selectedViewDto.layoutId == 1 or selectedViewDto.layoutId == 5)}"/>
<html>
<head><title><c:out value="${tracker.name}"/></title><meta name="module" content="tracker"/></head>
<body>
<ui:title header="${tracker.name}" description="${tracker.description}"/>
<ui:globalMessages/>
<c:if test="${not empty baseline}"><p class="warning"><spring:message code="tracker.baseline.label" text="Baseline"/>: <c:out value="${baseline.name}"/></p></c:if>
<c:if test="${not empty branch}"><p class="information"><spring:message code="tracker.branching.branch.label" text="Branch"/>: <c:out value="${branch.name}"/></p></c:if>
<%-- the tracker's menu (categoryListContextActionMenuBuilder's for a configuration item category) and its views; the entries on a
     selection work on the items checked in the table, in the tracker issueCopyMoveContext names --%>
<div class="trackerActions">
<c:catch var="actionsError"><am:actionLink builder="${tracker.category ? 'categoryListContextActionMenuBuilder' : 'trackerListContextActionMenuBuilder'}" subject="${trackerMenuData}"
	keys="newTrackerItem,newTestRun*,customizeTracker,transitionsGraph,traceabilityBrowser,traceabilityMatrix,riskMatrixDiagram,sprintPlanning,showRelatedDocumentView,import,exportToWord,exportSelectionToWord,cut,copy,paste,massEdit,copyTo,moveTo,delete,restore,addTag,Follow,Lock,Unlock,resetVotes,sendToReview,sendMergeRequest,sendSelectionToReview,sendMergeRequestFromSelection,showPendingMergeRequests,showBaselinesAndBranches,createBranch,merge,mergeFromMaster,newBaseline,referenceSettings"/></c:catch>
</div>
<div class="trackerViews">
<c:catch var="viewsError"><am:actionLink builder="trackerViewsActionMenuBuilder" subject="${trackerMenuData}" keys="showTableView,showDocumentView,showDocumentViewExtended,showCardboardView,coverageBrowser,testRunBrowser,createView,editView,duplicateView,setAsDefault,unsetAsDefault"/></c:catch>
</div>
<script type="text/javascript">var issueCopyMoveContext = {tracker: {id: ${tracker.id}, projectId: ${tracker.project.id}}};</script>
<form action="<c:url value="/proj/tracker/browseTracker.do"/>" method="get" class="viewSelector">
<input type="hidden" name="tracker_id" value="${tracker.id}"/>
<spring:message code="tracker.view.label" text="View"/>: <input type="text" name="view_id" size="5" value="${selectedView}"/>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
<c:if test="${not empty selectedViewDto}"><span class="subtext"><c:out value="${selectedViewDto.name}"/></span></c:if>
</form>
<c:choose>
<c:when test="${documentView}"><jsp:include page="/bugs/tracker/docview/documentViewCenterPanel.jsp"/></c:when>
<c:when test="${not empty versionsViewModel}"><jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/></c:when>
<c:otherwise>
<div id="trackerItems" data-tracker-id="${tracker.id}"></div>
<script type="text/javascript">
(function() {
	var body = new URLSearchParams();
	body.append("trackerId", "${tracker.id}");
	body.append("projectId", "${tracker.project.id}");
	<%-- a document view (layout 1 or 5) loads its paragraphs from the document view controller --%>
	<c:choose><c:when test="${selectedViewDto.layoutId == 1 or selectedViewDto.layoutId == 5}">fetch("<c:url value="/trackers/ajax/getDocumentView.spr"><c:param name="tracker_id" value="${tracker.id}"/><c:param name="view_id" value="${selectedViewDto.id}"/><c:param name="subtreeRoot" value="${param.subtreeRoot}"/><c:param name="buildSubtree" value="${not empty param.subtreeRoot}"/></c:url>", {credentials: "same-origin", headers: {"X-Requested-With": "XMLHttpRequest"}})</c:when>
	<c:otherwise>fetch("<c:url value="/proj/tracker/showTrackerItems.spr"/>", {method: "POST", credentials: "same-origin", headers: {"X-Requested-With": "XMLHttpRequest"}, body: body})</c:otherwise></c:choose>
		.then(function(response) { return response.text(); })
		.then(function(html) { document.getElementById("trackerItems").innerHTML = html; });
})();
</script>
</c:otherwise>
</c:choose>
</body>
</html>
