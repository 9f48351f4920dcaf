<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- PlannerController.getPlanner (GET /planner/planner.spr?task_id|tracker_id): the planner of a release tracker or a
     release (currentTracker, currentVersion, its menu): its releases (versionsViewModel, with their version and mass move
     menus), the items planned for them (plannerRenderedIssueLists, each item's menu from /trackers/ajax/trackerItemMenuAsJson.spr),
     the project backlog's (/ajax/planner.spr) and the items they may be coloured by (/ajax/planner/coloredRelationItems.spr,
     each with its menu). --%>
<html>
<head><title><spring:message code="planner.label" text="Planner"/>: <c:out value="${not empty currentVersion ? currentVersion.name : currentTracker.name}"/></title></head>
<body>
<ui:title header="${not empty currentVersion ? currentVersion.name : currentTracker.name}" description="${currentTracker.name}"/>
<ui:globalMessages/>
<c:if test="${not empty currentVersion}"><p class="releaseMenu"><am:actionLink builder="agileVersionScopeActionMenuBuilder" subject="${currentVersion}"/></p></c:if>
<c:if test="${not hasAgileLicense}"><p class="warning"><spring:message code="planner.license.disabled" text="The agile features are not licensed."/></p></c:if>
<p><c:if test="${canCreateNewRelease}"><a href="<c:url value="/proj/tracker/submitNew.spr?tracker_id=${currentTracker.id}"/>"><spring:message code="planner.newRelease.label" text="New release"/></a> | </c:if>
<c:set var="plannerScope" value="${not empty currentVersion ? 'task_id' : 'tracker_id'}=${not empty currentVersion ? currentVersion.id : currentTracker.id}"/>
<a href="<c:url value="/planner/createIssue.spr?${plannerScope}"/>"><spring:message code="planner.newItem.label" text="New item"/></a>
 | <a href="<c:url value="/cardboard/${not empty currentVersion ? 'cardboard' : 'trackerCardboard'}.spr?${plannerScope}"/>"><spring:message code="cardboard.label" text="Cardboard"/></a></p>
<div class="plannerLayout">
<c:set var="releaseMenuBuilders" value="plannerVersionActionMenuBuilder,plannerReleaseActionMenuBuilder" scope="request"/>
<div class="plannerReleases"><jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/></div>
<div class="plannerIssues" id="plannerIssues" data-project-id="${currentTracker.project.id}" data-release-tracker-id="${plannerReleaseTrackerId}">
<c:forEach items="${plannerRenderedIssueLists}" var="issueList">
<div class="plannerIssueList" data-version-id="${issueList.versionId}"><h4>${issueList.versionNameUrl}</h4>${issueList.issueListHtml}</div>
</c:forEach>
</div>
<div class="plannerBacklog" id="plannerBacklog" data-project-id="${currentTracker.project.id}" data-release-tracker-id="${plannerReleaseTrackerId}"></div>
<div class="plannerRelations" id="plannerRelations"></div>
</div>
<script type="text/javascript">
(function() {
	// an item's or a relation's menu (/trackers/ajax/trackerItemMenuAsJson.spr: the builder's entries for the item, in the release
	// shown), below its anchor: each entry a link with its address, script and attributes, a submenu's entries below it
	function renderMenu(items) {
		var list = document.createElement("ul");
		Object.keys(items || {}).forEach(function(key) {
			var entry = items[key], item = list.appendChild(document.createElement("li")), link = document.createElement("a");
			if (!entry.separator && !entry.disabled) {
				link.textContent = entry.name;
				link.href = entry.url || "#";
				Object.keys(entry.attributes || {}).forEach(function(name) { link.setAttribute(name, entry.attributes[name]); });
				if (entry.onClick) {
					link.setAttribute("onclick", entry.onClick);
				}
				item.appendChild(link);
				if (entry.items) {
					item.appendChild(renderMenu(entry.items));
				}
			}
		});
		return list;
	}
	function openMenu(anchor, itemId, builder) {
		var versionId = anchor.closest("[data-version-id]"), menu = document.createElement("div");
		var url = "<c:url value="/trackers/ajax/trackerItemMenuAsJson.spr"/>?builder=" + builder + "&task_id=" + itemId + "&releaseTrackerId=${plannerReleaseTrackerId}"
			+ (versionId ? "&currentVersionId=" + versionId.getAttribute("data-version-id") : "");
		menu.className = "plannerMenu";
		anchor.parentNode.insertBefore(menu, anchor.nextSibling);
		fetch(url, {credentials: "same-origin"}).then(function(response) { return response.json(); }).then(function(answer) { menu.appendChild(renderMenu(answer.items)); });
	}
	document.querySelector(".plannerLayout").addEventListener("click", function(event) {
		var anchor = event.target.closest(".issueMenu");
		if (anchor && !anchor.getAttribute("data-opened")) {
			anchor.setAttribute("data-opened", "true");
			openMenu(anchor, anchor.closest("[data-item-id]").getAttribute("data-item-id"), "plannerItemActionMenuBuilder");
		}
	});
	var backlog = new URLSearchParams(), body = new URLSearchParams();
	backlog.append("${not empty currentVersion ? 'task_id' : 'tracker_id'}", "${not empty currentVersion ? currentVersion.id : currentTracker.id}");
	backlog.append("filter_versions", "-1");
	"${filterTrackerIds}".split(",").filter(Boolean).forEach(function(trackerId) { backlog.append("tracker_filters", trackerId); });
	if (backlog.has("tracker_filters")) {
		fetch("<c:url value="/ajax/planner.spr"/>", {method: "POST", credentials: "same-origin", body: backlog})
			.then(function(response) { return response.json(); })
			.then(function(answer) {
				var rendered = document.createElement("div");
				rendered.innerHTML = answer.rendered;
				document.getElementById("plannerBacklog").appendChild(rendered.querySelector(".plannerIssues"));
			});
	}
	body.append("${not empty currentVersion ? 'version_id' : 'tracker_id'}", "${not empty currentVersion ? currentVersion.id : currentTracker.id}");
	fetch("<c:url value="/ajax/planner/coloredRelationItems.spr"/>", {method: "POST", credentials: "same-origin", body: body})
		.then(function(response) { return response.text(); })
		.then(function(html) {
			var relations = document.getElementById("plannerRelations");
			relations.innerHTML = html;
			relations.querySelectorAll(".relation[data-id]").forEach(function(relation) {
				if (Number(relation.getAttribute("data-id")) > 0) {
					relation.setAttribute("data-item-id", relation.getAttribute("data-id"));
					openMenu(relation.firstChild, relation.getAttribute("data-id"), "plannerRelationsActionMenuBuilder");
				}
			});
		});
})();
</script>
</body>
</html>
