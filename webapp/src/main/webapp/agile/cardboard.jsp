<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- CardboardController.getCardboardView (GET /cardboard/cardboard.spr?task_id: a release) and getCardboardViewForTracker
     (/cardboard/trackerCardboard.spr?tracker_id): the cardboard: the items as cards in the columns of their statuses.
     The lanes come from POST /proj/tracker/showCardboard.spr (releaseId or trackerId, view: reportId;
     /agile/includes/cardboardLanes.jsp). command: CardboardForm (swimlanes, filters); the menu of its subject (type: release or
     a tracker's). A card dragged to another column gets the first status its tracker has there (statusesPerColumns of the
     lanes) by POST /ajax/cardboard/updateField.spr; a refused move shows the controller's message. --%>
<html>
<head><title><spring:message code="cardboard.label" text="Cardboard"/>: <c:out value="${subject.name}"/></title></head>
<body>
<ui:title header="${subject.name}"/>
<ui:globalMessages/>
<form id="cardboardForm" method="get">
<c:if test="${not empty param.task_id}"><input type="hidden" name="task_id" value="<c:out value="${param.task_id}"/>"/></c:if>
<c:if test="${not empty param.tracker_id}"><input type="hidden" name="tracker_id" value="<c:out value="${param.tracker_id}"/>"/></c:if>
<c:if test="${not empty views}"><spring:message code="tracker.view.label" text="View"/>: <select name="view_id"><option value=""></option><c:forEach items="${views}" var="view"><option value="${view.id}" <c:if test="${view.id == viewId}">selected="selected"</c:if>><c:out value="${view.name}"/></option></c:forEach></select></c:if>
<c:if test="${not empty choiceFields}"><spring:message code="cardboard.swimlanes.label" text="Swimlanes"/>: <select name="swimlanes"><option value=""></option><c:forEach items="${choiceFields}" var="field"><option value="${field.id}" <c:if test="${field.id.toString() == command.swimlanes}">selected="selected"</c:if>><c:out value="${field.label}"/></option></c:forEach></select></c:if>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
<c:set var="cardboardScope" value="${not empty param.task_id ? 'task_id' : 'tracker_id'}=${not empty param.task_id ? param.task_id : tracker.id}"/>
<am:actionLink builder="${type == 'release' ? 'cardboardExtendedActionMenuBuilder' : 'cardboardActionMenuBuilder'}" subject="${subject}"/>
<a href="<c:url value="/planner/createIssue.spr?${cardboardScope}"/>"><spring:message code="planner.newItem.label" text="New item"/></a>
</form>
<div class="error" id="cardboardMessage"></div>
<div id="cardboardLanes"></div>
<script type="text/javascript">
(function() {
	var body = new URLSearchParams();
	var lanes = document.getElementById("cardboardLanes"), dragged = null;
	<c:choose><c:when test="${not empty param.task_id}">body.append("releaseId", "<spring:escapeBody javaScriptEscape="true">${param.task_id}</spring:escapeBody>");</c:when><c:otherwise>body.append("trackerId", "${tracker.id}");
	body.append("projectId", "${tracker.project.id}");</c:otherwise></c:choose>
	<c:if test="${not empty viewId}">body.append("reportId", "${viewId}");</c:if>
	function load() {
		fetch("<c:url value="/proj/tracker/showCardboard.spr"/>", {method: "POST", credentials: "same-origin", headers: {"X-Requested-With": "XMLHttpRequest"}, body: body})
			.then(function(response) { return response.text(); })
			.then(function(html) { lanes.innerHTML = html; });
	}
	function statuses(column) {
		return ((JSON.parse(lanes.querySelector(".cardboard").getAttribute("data-statuses-per-columns"))[dragged.getAttribute("data-tracker-id")] || {})[column.getAttribute("data-column-id")] || []).filter(function(id) { return id > 0; });
	}
	lanes.addEventListener("dragstart", function(event) {
		dragged = event.target.closest(".card");
		event.dataTransfer.setData("text/plain", dragged.id);
	});
	lanes.addEventListener("dragover", function(event) {
		var column = event.target.closest(".cardboardColumn");
		if (dragged && column && column != dragged.closest(".cardboardColumn") && statuses(column).length) {
			event.preventDefault();
		}
	});
	lanes.addEventListener("drop", function(event) {
		var column = event.target.closest(".cardboardColumn");
		var move = new URLSearchParams({issue_id: dragged.getAttribute("data-item-id"), valueId: Math.min.apply(null, statuses(column)), releaseId: "${subject.id}"});
		event.preventDefault();
		fetch("<c:url value="/ajax/cardboard/updateField.spr"/>", {method: "POST", credentials: "same-origin", headers: {"X-Requested-With": "XMLHttpRequest"}, body: move})
			.then(function(response) { return response.text().then(function(text) {
				document.getElementById("cardboardMessage").textContent = response.ok ? "" : text;
				load();
			}); });
		dragged = null;
	});
	load();
})();
</script>
</body>
</html>
