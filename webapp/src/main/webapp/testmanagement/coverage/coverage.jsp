<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- CoverageController.showCoverageBrowser / showReleaseCoverageBrowser (/trackers/coverage/coverage.spr?tracker_id,
     releaseCoverage.spr?release_id) and TestRunBrowserController.showTestRunBrowser (testRunBrowser.spr): how a
     tracker's items (or a release's) are covered by test cases and their runs. The filter form (command CoverageForm)
     reloads the page; the rows come from treeUrl (getCoverageTree.spr, ...; /testmanagement/coverage/includes/coverageRows.jsp)
     with the same parameters; exportUrl exports them. --%>
<html>
<head><title><spring:message code="tracker.coverage.title" text="Coverage"/>: <c:out value="${not empty tracker ? tracker.name : release.name}"/></title></head>
<body>
<ui:title header="${not empty tracker ? tracker.name : release.name}"/>
<ui:globalMessages/>
<c:if test="${testManagementEnabled == 'false'}"><p class="warning"><spring:message code="testmanagement.license.disabled" text="Test management is not licensed."/></p></c:if>
<form id="coverageForm" method="get">
<c:forEach items="${paramValues}" var="p"><c:if test="${p.key == 'tracker_id' or p.key == 'task_id' or p.key == 'release_id' or p.key == 'view_id'}"><input type="hidden" name="${p.key}" value="<c:out value="${p.value[0]}"/>"/></c:if></c:forEach>
<spring:message code="tracker.coverage.status.label" text="Coverage"/>: <select name="filterRequirementsByCoverage"><option value=""></option><c:forTokens items="Covered,NotCovered,Failed,Passed,PartlyPassed,Blocked,Incomplete" delims="," var="option"><option value="${option}" <c:if test="${command.filterRequirementsByCoverage == option}">selected="selected"</c:if>><spring:message code="tracker.coverage.status.${option}" text="${option}"/></option></c:forTokens></select>
<label><input type="checkbox" name="hideIncomplete" value="true" <c:if test="${command.hideIncomplete}">checked="checked"</c:if>/> <spring:message code="tracker.coverage.hideIncomplete" text="Hide incomplete"/></label>
<label><input type="checkbox" name="showColors" value="true" <c:if test="${command.showColors}">checked="checked"</c:if>/> <spring:message code="tracker.coverage.showColors" text="Colors"/></label>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
<a href="#" onclick="window.location.href = '${exportUrl}?' + new URLSearchParams(new FormData(document.getElementById('coverageForm'))); return false;"><spring:message code="tracker.coverage.export" text="Export"/></a>
</form>
<c:if test="${not empty trackers}"><p class="subtext"><spring:message code="tracker.coverage.trackers" text="Trackers"/>: <c:forEach items="${trackers}" var="t" varStatus="st"><c:out value="${t.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></p></c:if>
<table class="displaytag coverage"><tbody id="coverageRows"></tbody></table>
<script type="text/javascript">
(function() {
	var params = new URLSearchParams(new FormData(document.getElementById("coverageForm")));
	<c:if test="${not empty trackerIds}">params.set("filterTrackerIds", "${trackerIds}");</c:if>
	<c:if test="${not empty referringTrackerIds}">params.set("referringTrackerIds", "${referringTrackerIds}");</c:if>
	fetch("<c:url value="/trackers/coverage/ajax/${treeUrl}"/>?" + params, {credentials: "same-origin"})
		.then(function(response) { return response.text(); })
		.then(function(html) { document.getElementById("coverageRows").innerHTML = html; });
})();
</script>
</body>
</html>
