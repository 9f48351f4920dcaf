<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TraceabilityController.showMain (GET /proj/tracker/traceabilitybrowser.spr?tracker_id): the traceability browser. The
     form chooses the initial items (initialTrackerList: "trackerId viewId[ branchId]"), the trackers or tracker types
     of the next levels (trackerList: levels separated by commas, ids in a level by spaces; ids under 1000 are types)
     and what to follow; the table comes from /proj/tracker/loadTraceability.spr with the same parameters (an empty
     filter left out: the initial items are then those of initialTrackerList). --%>
<html>
<head><title><spring:message code="tracker.traceability.browser.label" text="Traceability browser"/>: <c:out value="${currentTracker.name}"/></title></head>
<body>
<ui:title header="${currentTracker.name}"/>
<c:if test="${projectLevel}">
<%-- the project's page (proj_id, no tracker): the trackers to start from --%>
<h3><spring:message code="tracker.traceability.browser.initial.label" text="Initial items"/></h3>
<ul><c:forEach items="${projectWorkTrackers}" var="entity"><li><a href="${browserUrl}${entity.id}"><c:out value="${entity.name}"/></a></li></c:forEach></ul>
<c:if test="${not empty projectConfigTrackers}"><ul><c:forEach items="${projectConfigTrackers}" var="entity"><li><a href="${browserUrl}${entity.id}"><c:out value="${entity.name}"/></a></li></c:forEach></ul></c:if>
</c:if>
<c:if test="${not projectLevel}">
<c:if test="${not empty baseline}"><p class="warning"><c:out value="${baseline.name}"/></p></c:if>
<form id="traceabilityForm" action="${browserUrl}${currentTrackerDto.id}" method="get">
<input type="hidden" name="tracker_id" value="${currentTrackerDto.id}"/>
<c:if test="${not empty revisionId}"><input type="hidden" name="revision" value="<c:out value="${revisionId}"/>"/></c:if>
<c:if test="${not empty branchId}"><input type="hidden" name="branchId" value="${branchId}"/></c:if>
<table class="formTableWithSpacing">
<tr><td><spring:message code="tracker.traceability.browser.initial.label" text="Initial items"/>:</td>
<td><input type="text" name="initialTrackerList" size="30" value="<c:out value="${currentInitialTrackerList}"/>"/>
<c:forEach items="${currentInitialTrackerParameters}" var="p"><c:out value="${p.label}"/> </c:forEach>
<select name="view_id"><c:forEach items="${defaultViews}" var="view"><option value="${view.id}" <c:if test="${view.id == currentViewId}">selected="selected"</c:if>><c:out value="${view.name}"/></option></c:forEach></select></td></tr>
<tr><td><spring:message code="tracker.traceability.browser.initialCbQL.label" text="Filter (cbQL)"/>:</td><td><input type="text" name="initialCbQL" size="60" value="<c:out value="${currentInitialCbQL}"/>"/></td></tr>
<tr><td><spring:message code="tracker.traceability.browser.levels.label" text="Levels"/>:</td>
<td><input type="text" name="trackerList" size="30" value="<c:out value="${currentTrackerList}"/>"/>
<c:forEach items="${currentTrackerParameters}" var="level" varStatus="st">[<c:forEach items="${level}" var="p"><c:out value="${p.label}"/> </c:forEach>]</c:forEach></td></tr>
<tr><td></td><td>
<label><input type="checkbox" name="showOutgoingRelations" value="true" <c:if test="${showOutgoingRelationsSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.outgoingReferences" text="Outgoing references"/></label>
<label><input type="checkbox" name="showIncomingRelations" value="true" <c:if test="${showRelationsSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.incomingReferences" text="Incoming references"/></label>
<label><input type="checkbox" name="showOutgoingAssociations" value="true" <c:if test="${showOutgoingAssociationsSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.outgoingAssociations" text="Outgoing associations"/></label>
<label><input type="checkbox" name="showIncomingAssociations" value="true" <c:if test="${showAssociationsSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.incomingAssociations" text="Incoming associations"/></label>
<label><input type="checkbox" name="showChildren" value="true" <c:if test="${showChildrenSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.children" text="Children"/></label>
<label><input type="checkbox" name="showDescription" value="true" <c:if test="${showDescriptionSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.description" text="Description"/></label>
<label><input type="checkbox" name="ignoreRedundants" value="true" <c:if test="${ignoreRedundantsSetting}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.ignoreRedundants" text="Ignore redundant items"/></label>
<input type="hidden" name="excludeFoldersAndInformation" value="${not showFoldersSetting}"/>
<input type="hidden" name="levelReferenceTypes" value="<c:out value="${levelReferenceTypes}"/>"/>
</td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
<a href="${manageSettingUrl}"><spring:message code="tracker.traceability.browser.presets" text="Saved settings"/></a> |
<a href="${configUrl}"><spring:message code="tracker.traceability.browser.configuration" text="Settings"/></a> |
<a href="#" onclick="window.location.href = '${exportUrl}&' + traceabilityQuery(); return false;"><img src="${exportToExcelImgUrl}" alt=""/> <spring:message code="tracker.traceability.browser.export" text="Export"/></a>
</form>
<p><spring:message code="tracker.traceability.browser.trackers.label" text="Trackers"/>: <c:forEach items="${trackerEntities}" var="entity" varStatus="st">${entity.id}: <c:out value="${entity.name}"/><c:if test="${not st.last}">, </c:if></c:forEach><br/>
<spring:message code="tracker.traceability.browser.trackerTypes.label" text="Tracker types"/>: <c:forEach items="${trackerTypeEntities}" var="entity" varStatus="st">${entity.id}: <c:out value="${entity.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></p>
<div id="traceabilityTable"></div>
<script type="text/javascript">
function traceabilityQuery() {
	var form = document.getElementById("traceabilityForm");
	var params = new URLSearchParams(new FormData(form));
	params.set("view_id", form.elements["view_id"].value);
	if (!params.get("initialCbQL")) { params.delete("initialCbQL"); }
	return params.toString();
}
(function() {
	fetch("${contextPath}/proj/tracker/loadTraceability.spr?" + traceabilityQuery(), {credentials: "same-origin", headers: {"Accept": "application/json"}})
		.then(function(response) { return response.ok ? response.json() : response.text().then(function(t) { return "<pre>" + response.status + "</pre>"; }); })
		.then(function(html) { document.getElementById("traceabilityTable").innerHTML = html; });
})();
</script>
</c:if>
</body>
</html>
