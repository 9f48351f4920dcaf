<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- BrowseTrackerAction (/proj/tracker/browseTracker.do, /proj/cmdb/browseCategory.do; /tracker/{id} through
     RestfulUrlController): a tracker's items in the chosen view (view_id). Table views load their items from
     POST /proj/tracker/showTrackerItems.spr (the tracker's default cbQL); document views (layout DOCUMENT_LAYOUT, e.g. view -11)
     show the paragraphs the action put (/bugs/tracker/docview/documentViewCenterPanel.jsp); release trackers show
     their versions (versionsViewModel). --%>
<c:set var="documentView" value="${paragraphs != null and not empty selectedViewDto and (selectedViewDto.layoutId == 1 or selectedViewDto.layoutId == 5)}"/>
<html>
<head><title><c:out value="${tracker.name}"/></title><meta name="module" content="tracker"/></head>
<body>
<ui:title header="${tracker.name}" description="${tracker.description}"/>
<ui:globalMessages/>
<c:if test="${not empty baseline}"><p class="warning"><spring:message code="tracker.baseline.label" text="Baseline"/>: <c:out value="${baseline.name}"/></p></c:if>
<c:if test="${not empty branch}"><p class="information"><spring:message code="tracker.branching.branch.label" text="Branch"/>: <c:out value="${branch.name}"/></p></c:if>
<div class="trackerActions">
<a class="actionLink" href="<c:url value="/proj/tracker/submitNew.spr?tracker_id=${tracker.id}"/>"><spring:message code="issue.new.label" text="New item"/></a>
<a class="actionLink" href="<c:url value="/proj/tracker/browseTracker.do?tracker_id=${tracker.id}&view_id=-2"/>"><spring:message code="tracker.view.allItems" text="All items"/></a>
<a class="actionLink" href="<c:url value="/proj/tracker/browseTracker.do?tracker_id=${tracker.id}&view_id=-11"/>"><spring:message code="tracker.view.documentView" text="Document view"/></a>
<a class="actionLink" href="<c:url value="/proj/tracker/traceabilitybrowser.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.traceability.browser.label" text="Traceability browser"/></a>
<c:if test="${tracker.type.name == 'Risk'}"><a class="actionLink" href="<c:url value="/proj/tracker/riskmatrix.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.riskMatrix.label" text="Risk matrix"/></a></c:if>
<a class="actionLink" href="<c:url value="/proj/tracker/configuration.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.configuration.label" text="Configuration"/></a>
</div>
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
	<%-- a document view (layout 1 or 5) loads its paragraphs from the document view controller --%>
	<c:choose><c:when test="${selectedViewDto.layoutId == 1 or selectedViewDto.layoutId == 5}">fetch("<c:url value="/trackers/ajax/getDocumentView.spr?tracker_id=${tracker.id}"/>", {credentials: "same-origin"})</c:when>
	<c:otherwise>fetch("<c:url value="/proj/tracker/showTrackerItems.spr"/>", {method: "POST", credentials: "same-origin", body: body})</c:otherwise></c:choose>
		.then(function(response) { return response.text(); })
		.then(function(html) { document.getElementById("trackerItems").innerHTML = html; });
})();
</script>
</c:otherwise>
</c:choose>
</body>
</html>
