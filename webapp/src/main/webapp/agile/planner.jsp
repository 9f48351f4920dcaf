<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- PlannerController.getPlanner (GET /planner/planner.spr?task_id|tracker_id): the planner of a release tracker or a
     release (currentTracker, currentVersion): its releases (versionsViewModel) and the items planned for them, found by
     the cbQL query releaseId IN (...) through /proj/queries/runQuery.spr. --%>
<html>
<head><title><spring:message code="planner.label" text="Planner"/>: <c:out value="${not empty currentVersion ? currentVersion.name : currentTracker.name}"/></title></head>
<body>
<ui:title header="${not empty currentVersion ? currentVersion.name : currentTracker.name}" description="${currentTracker.name}"/>
<ui:globalMessages/>
<c:if test="${not hasAgileLicense}"><p class="warning"><spring:message code="planner.license.disabled" text="The agile features are not licensed."/></p></c:if>
<p><c:if test="${canCreateNewRelease}"><a href="<c:url value="/proj/tracker/submitNew.spr?tracker_id=${currentTracker.id}"/>"><spring:message code="planner.newRelease.label" text="New release"/></a> | </c:if>
<c:set var="plannerScope" value="${not empty currentVersion ? 'task_id' : 'tracker_id'}=${not empty currentVersion ? currentVersion.id : currentTracker.id}"/>
<a href="<c:url value="/planner/createIssue.spr?${plannerScope}"/>"><spring:message code="planner.newItem.label" text="New item"/></a>
 | <a href="<c:url value="/cardboard/cardboard.spr?${plannerScope}"/>"><spring:message code="cardboard.label" text="Cardboard"/></a></p>
<div class="plannerLayout">
<div class="plannerReleases"><jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/></div>
<div class="plannerIssues" id="plannerIssues"></div>
</div>
<script type="text/javascript">
(function() {
	var releaseIds = [<c:forEach items="${versionsViewModel.trackerItems}" var="version" varStatus="st">${version.id}<c:if test="${not st.last}">,</c:if></c:forEach>];
	if (!releaseIds.length) { return; }
	var body = new URLSearchParams();
	body.append("cbQl", "releaseId IN (" + releaseIds.join(",") + ")");
	fetch("<c:url value="/proj/queries/runQuery.spr"/>", {method: "POST", credentials: "same-origin", body: body})
		.then(function(response) { return response.text(); })
		.then(function(html) { document.getElementById("plannerIssues").innerHTML = html; });
})();
</script>
</body>
</html>
