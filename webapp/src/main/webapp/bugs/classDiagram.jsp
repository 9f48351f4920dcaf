<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.displayClassDiagram (GET /proj/tracker/classDiagram.spr): the trackers of the project (or the
     one tracker) and their reference fields as a diagram; the selection of trackers is saved to
     /proj/tracker/classDiagramSave.spr (proj_id, selectedTrackers: ids separated by commas). --%>
<html>
<head><title><spring:message code="tracker.classDiagram.label" text="Tracker class diagram"/>: <c:out value="${trackerMode ? trackerName : project.name}"/></title></head>
<body>
<ui:title header="${trackerMode ? trackerName : project.name}"/>
<div class="classDiagram">${graphHtmlMarkup}</div>
<c:if test="${not trackerMode}">
<form id="classDiagramSelection" onsubmit="return saveSelection();">
<spring:message code="tracker.classDiagram.selected.label" text="Trackers shown (ids)"/>:
<input type="text" name="selectedTrackers" size="60" value="<c:forEach items="${selectedVisibleTrackers}" var="id" varStatus="st">${id}<c:if test="${not st.last}">,</c:if></c:forEach>"/>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
<script type="text/javascript">
function saveSelection() {
	var form = document.getElementById("classDiagramSelection");
	var body = new URLSearchParams();
	body.append("proj_id", "${projectId}");
	body.append("selectedTrackers", form.elements["selectedTrackers"].value);
	fetch("${contextpath}/proj/tracker/classDiagramSave.spr", {method: "POST", credentials: "same-origin", body: body})
		.then(function() { window.location.reload(); });
	return false;
}
</script>
</c:if>
</body>
</html>
