<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.opensymphony.com/sitemesh/decorator" prefix="decorator" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The page layout (SiteMesh decorator "main" and "popup", WEB-INF/decorators.xml): the page's title, head and
     body within the application's header; popups (meta decorator=popup) get no header. The header: the top menu
     (topMenuRenderer) and the tool menu (toolMenuRenderer) with the page's tool selected, the module the page names
     (meta module) or its handler does (request attribute module). --%>
<c:set var="popup"><decorator:getProperty property="meta.decorator"/></c:set>
<c:set var="currentUser" value="${sessionScope.userData}"/>
<c:set var="pageModule"><decorator:getProperty property="meta.module"/></c:set>
<c:set var="pageModule" value="${not empty pageModule ? pageModule : not empty requestScope.module ? requestScope.module : ''}"/>
<!DOCTYPE html>
<html>
<head>
	<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
	<title><decorator:title/></title>
	<script type="text/javascript">
	// the action menus' inlinePopup.show(url, options): the (form) page in a window of its own, sized by the options' width and
	// height or geometry ('large', 'half_half'); the form's close page (menu/closeInlinePopup.jsp) updates this page and closes it
	var inlinePopup = {show: function(url, options) {
		var o = options || {}, share = {large: 0.9, half_half: 0.5}[o.geometry] || 0.7;
		window.open(url, "inlinePopup", "resizable,scrollbars,width=" + (o.width || Math.round(screen.width * share)) + ",height=" + (o.height || Math.round(screen.height * share)));
		return false;
	}};
	// launch_url(url, options) of the menus' entries and of the wiki's links to pages not written yet: the same, the options or their geometry ('half_half')
	function launch_url(url, options) {
		return inlinePopup.show(url, typeof options === "string" ? {geometry: options} : options);
	}
	// the documents' and wiki pages' menus (ArtifactActionMenuBuilder, ArtifactListContextActionMenuBuilder and the builders on it,
	// WikiPageActionMenuBuilder): folders, diagrams, the list's selection, lock, follow, star, versions, comments, baselines, copy and paste
	function showPopupInline(url, options) {
		return inlinePopup.show(url, options);
	}
	function postAndReload(path, parameters) {
		return fetch("${pageContext.request.contextPath}" + path, {method: "POST", credentials: "same-origin", body: new URLSearchParams(parameters)})
			.then(function(response) { if (!response.ok) { throw new Error(path + ": " + response.status); } location.reload(); });
	}
	function createNewDirectory(link, projectId, directoryId) {
		location.href = "${pageContext.request.contextPath}/proj/doc/createDirectory.spr?proj_id=" + projectId + (directoryId ? "&doc_id=" + directoryId : "");
	}
	function showDocumentDiagramEditor(url) {
		return inlinePopup.show(url, {geometry: "large"});
	}
	// the document list's cut, copy, paste, delete, permissions and notification: its form sent with the entry's action
	function documentExtraActionsClickHandler(link) {
		var action = link.getAttribute("href"), form = document.getElementById("documentListForm");
		if (action !== "delete" || confirm('<spring:message code="documents.delete.confirm" text="Delete the selected documents?" javaScriptEscape="true"/>')) {
			form.elements["action"].value = action;
			form.submit();
		}
		return false;
	}
	function deleteOneArtifact(id, name) {
		if (confirm('<spring:message code="document.delete.confirm" text="Delete {0}?" javaScriptEscape="true"/>'.replace("{0}", name))) {
			var form = document.createElement("form");
			form.method = "post";
			form.action = "${pageContext.request.contextPath}/proj/doc/browse.do";
			form.innerHTML = '<input type="hidden" name="action" value="delete"/><input type="hidden" name="selectedArtifactIds" value="' + id + '"/>';
			document.body.appendChild(form).submit();
		}
		return false;
	}
	function ajaxDocumentLock(link, docId, lock) {
		postAndReload("/ajax/artifactLock.spr", {doc_id: docId, lock: lock});
		return false;
	}
	// Follow: subscribe is the new state; setNotificationsWithDefaults gets the current one
	function setNotifications(url, callback, entityTypeId, entityId, subscribe) {
		fetch(url, {method: "POST", credentials: "same-origin", body: new URLSearchParams({entityTypeId: entityTypeId, entityId: entityId, subscribed: subscribe})})
			.then(function(response) { if (!response.ok) { throw new Error(url + ": " + response.status); } callback(); });
	}
	function setNotificationsWithDefaults(entityTypeId, entityId, subscribed) {
		setNotifications("${pageContext.request.contextPath}/ajax/setNotification.spr", function() { location.reload(); }, entityTypeId, entityId, !subscribed);
	}
	// the star of a document or wiki page: the user's private tag #Starred
	function toggleFavouriteMenu(link, entityTypeId, entityId) {
		postAndReload("/ajax/setTagApplied.spr", {entityTypeId: entityTypeId, entityId: entityId, apply: link.className.indexOf("unstarIt") < 0, tagName: "#Starred"});
	}
	function confirmRestore(version) {
		return confirm('<spring:message code="document.version.restore.confirm" text="Restore version {0}?" javaScriptEscape="true"/>'.replace("{0}", version));
	}
	function confirmDeleteComment() {
		return confirm('<spring:message code="comment.delete.confirm" text="Delete this comment?" javaScriptEscape="true"/>');
	}
	// Copy of a wiki page: on the clipboard for the Paste of another page's menu
	function markPageForCopying(pageId, revision) {
		postAndReload("/ajax/wikis/markPageForCopying.spr", revision ? {doc_id: pageId, revision: revision} : {doc_id: pageId});
	}
	function showTrackerConfigurationDiagram(url) {
		return inlinePopup.show(url, {geometry: "large"});
	}
	// the dashboard's Paste Widget: the copied widget added to the dashboard
	function pasteWidget(dashboardId, projectId) {
		fetch("${pageContext.request.contextPath}/dashboard/pasteWidget.spr?dashboardId=" + dashboardId + (projectId ? "&projectId=" + projectId : ""), {credentials: "same-origin"})
			.then(function(response) { if (!response.ok) { throw new Error("pasteWidget: " + response.status); } location.reload(); });
	}
	// the header's menus: a tab's arrow or the user's name opens its popup (a tab's entries from ToolbarPopupController), a click elsewhere closes it
	document.addEventListener("click", function(event) {
		var trigger = event.target.closest("#header .inlinemenuTrigger"), popup = trigger && trigger.nextElementSibling, open = document.querySelector("#header .yuimenu.open");
		if (open && open !== popup && !open.contains(event.target)) {
			open.classList.remove("open");
		}
		if (!trigger || !event.target.matches(".menuArrowDown, .userQuickMenu") || !popup.classList.toggle("open")) {
			return;
		}
		var tab = trigger.closest("td[data-js-callback-function-after-show]"), args = tab && tab.getAttribute("data-js-callback-function-after-show-args");
		if (tab) {
			fetch("${pageContext.request.contextPath}/toolbarPopupItems.spr?tabId=" + trigger.id.replace(/_ToolBarItem$/, "") + "&projectId=${PROJECT_DTO.id}" + (args ? "&" + args : ""), {credentials: "same-origin"})
				.then(function(response) { return response.text(); }).then(function(html) {
					var row = document.createElement("tr");
					row.innerHTML = html;
					popup.querySelector(".bd").innerHTML = row.querySelector(".yuimenu .bd").innerHTML;
				});
		}
	});
	// the release, planner, card board, query and report menus (VersionMenuUtils, the Planner*, VersionsView*, Cardboard*, Report*
	// builders): showPopupInline as inlinePopup.show; an entry that names its script without calling it (the planner's moves, the
	// releases' mass moves, a relation's colour) runs it with its link, whose attributes and menu (data-item-id ...) give its arguments
	var codebeamer = window.codebeamer || {}, contextPath = "${pageContext.request.contextPath}";
	function showReviewLicenseWarning() {
		alert("<spring:message code="review.license.missing" text="Your licence lets you read reviews only."/>");
	}
	document.addEventListener("click", function(event) {
		var link = event.target.closest ? event.target.closest("a[onclick]") : null, name = link ? link.getAttribute("onclick") : "";
		var script = /^[\w$.]+$/.test(name) ? name.split(".").reduce(function(o, key) { return o && o[key]; }, window) : null;
		if (typeof script === "function") {
			event.preventDefault();
			script(link);
		}
	});
	function reload() {
		location.reload();
	}
	// a POST of the menus' jobs; its JSON answer's success reloads the page, a failure shows its message
	codebeamer.menuPost = function(url, params) {
		return fetch(contextPath + url, {method: "POST", credentials: "same-origin", body: new URLSearchParams(params)})
			.then(function(response) { return response.ok ? response.json() : {success: false}; });
	};
	codebeamer.menuDone = function(result) {
		if (result && result.success === false) {
			alert(result.message || "<spring:message code="error.message.label" text="The change failed."/>");
		} else {
			location.reload();
		}
	};
	codebeamer.planner = {
		attr: function(link, name) {
			var holder = link.closest("[" + name + "]");
			return holder ? holder.getAttribute(name) : null;
		},
		editItemInOverlay: function(link) {
			inlinePopup.show(contextPath + (link.getAttribute("duplicate") ? "/planner/duplicateItem.spr" : "/ajax/editIssue.spr") + "?task_id=" + codebeamer.planner.attr(link, "data-item-id"));
		},
		// a rank move in the release: the item before or after the one at the index that place(count, index now) gives
		rank: function(link, place) {
			var item = Number(codebeamer.planner.attr(link, "data-item-id")), release = link.getAttribute("releaseId");
			fetch(contextPath + "/ajax/planner/getRanks.spr?taskId=" + release, {credentials: "same-origin"}).then(function(response) { return response.json(); }).then(function(ranks) {
				var ids = Object.keys(ranks).sort(function(a, b) { return ranks[a] - ranks[b]; }).map(Number), from = ids.indexOf(item);
				var to = Math.max(0, Math.min(ids.length - 1, place(ids.length, from)));
				if (to !== from) {
					codebeamer.menuPost("/ajax/moveIssue.spr", {taskId: release, movedIssueId: item, referenceId: ids[to], position: to < from ? "before" : "after"}).then(codebeamer.menuDone);
				}
			});
		},
		sendIssueToTop: function(link) {
			codebeamer.planner.rank(link, function() { return 0; });
		},
		sendIssueToBottom: function(link) {
			codebeamer.planner.rank(link, function(count) { return count - 1; });
		},
		moveIssueUpOrDown: function(link) {
			var direction = link.getAttribute("direction"), percent = link.getAttribute("percent");
			codebeamer.planner.rank(link, function(count, index) {
				return direction === "middle" ? Math.floor(count / 2) : index + (direction === "top" ? -1 : 1) * (percent ? Math.ceil(count * percent / 100) : 10);
			});
		},
		// to another version, or (-1) the project backlog
		sendIssueToAnOtherVersion: function(link, versionId) {
			return codebeamer.menuPost("/ajax/planner/updateTargetReleaseOrParent.spr", {version_id: versionId || link.getAttribute("versionId"),
				issue_id: codebeamer.planner.attr(link, "data-item-id"), from_version_id: codebeamer.planner.attr(link, "data-version-id")}).then(function(result) {
				if (!versionId) {
					codebeamer.menuDone(result);
				}
				return result;
			});
		},
		sendIssueToBacklogAndResetRank: function(link) {
			codebeamer.planner.sendIssueToAnOtherVersion(link, -1).then(function() {
				return codebeamer.menuPost("/ajax/resetRankInBacklog.spr", {movedIssueId: codebeamer.planner.attr(link, "data-item-id"), projectId: codebeamer.planner.attr(link, "data-project-id")});
			}).then(reload);
		},
		// at the top, middle or bottom of the ranked project backlog
		toBacklog: function(link, position) {
			return codebeamer.menuPost("/ajax/moveIssueInBacklog.spr", {movedIssueId: codebeamer.planner.attr(link, "data-item-id"), position: position,
				projectId: link.getAttribute("projectId") || codebeamer.planner.attr(link, "data-project-id"), releaseTrackerId: codebeamer.planner.attr(link, "data-release-tracker-id") || ""}).then(reload);
		},
		fromRelease: function(link, position) {
			codebeamer.planner.sendIssueToAnOtherVersion(link, link.getAttribute("backlogId")).then(function() { codebeamer.planner.toBacklog(link, position); });
		},
		sendIssueToBacklogTopFromRelease: function(link) { codebeamer.planner.fromRelease(link, "top"); },
		sendIssueToBacklogMiddleFromRelease: function(link) { codebeamer.planner.fromRelease(link, "middle"); },
		sendIssueToBacklogBottomFromRelease: function(link) { codebeamer.planner.fromRelease(link, "bottom"); },
		sendIssueToBacklogTop: function(link) { codebeamer.planner.toBacklog(link, "top"); },
		sendIssueToBacklogMiddle: function(link) { codebeamer.planner.toBacklog(link, "middle"); },
		sendIssueToBacklogBottom: function(link) { codebeamer.planner.toBacklog(link, "bottom"); },
		sendIssueToBacklogNonRanked: function(link) {
			codebeamer.menuPost("/ajax/resetRankInBacklog.spr", {movedIssueId: codebeamer.planner.attr(link, "data-item-id"), projectId: codebeamer.planner.attr(link, "data-project-id")}).then(reload);
		},
		// the version menu: a sprint one level up (under its grand parent, or -1: on top), edit, delete, a new sprint in the release's tracker
		updateParentRelease: function(versionId, parentId) {
			codebeamer.menuPost("/ajax/planner/updateTargetReleaseOrParent.spr", {version_id: parentId || -1, issue_id: versionId}).then(codebeamer.menuDone);
		},
		editRelease: function(versionId) {
			inlinePopup.show(contextPath + "/ajax/editIssue.spr?task_id=" + versionId);
		},
		deleteRelease: function(versionId) {
			if (confirm("<spring:message code="planner.deleteVersion.confirm" text="Delete this release or sprint with its sprints?"/>")) {
				codebeamer.menuPost("/ajax/planner/deleteVersion.spr", {issue_id: versionId}).then(codebeamer.menuDone);
			}
		},
		addVersion: function(versionId) {
			inlinePopup.show(contextPath + "/planner/createVersion.spr?tracker_id=" + document.getElementById("release-" + versionId).getAttribute("data-tracker-id") + "&parent_version_id=" + versionId);
		},
		reloadLeftPane: reload,
		afterMassReleaseUpdate: reload,
		forceReportSelectorSearch: reload
	};
	// all open items of a release to another one; the entry's attributes name the callbacks after success and failure
	codebeamer.release = {massUpdateRelease: function(link) {
		codebeamer.menuPost("/trackers/ajax/massUpdateRelease.spr", {currentReleaseId: link.getAttribute("currentReleaseId"), newReleaseId: link.getAttribute("newReleaseId")}).then(function(result) {
			var callback = link.getAttribute(result.success ? "successCallback" : "failureCallback");
			callback.split(".").reduce(function(o, key) { return o[key]; }, window)(result);
		});
	}};
	codebeamer.cardboard = {afterMassReleaseUpdate: reload};
	var VersionStats = {
		generate: function(url, versionId, callback) {
			codebeamer.menuPost(url, {task_id: versionId}).then(function(result) {
				return result.success ? callback() : alert(result.message || "<spring:message code="planner.sprint.generate.failed" text="No sprint was generated."/>");
			});
		},
		generateSprintSchedule: function(versionId, callback) { VersionStats.generate("/ajax/agile/generateReleaseSchedule.spr", versionId, callback); },
		generateNextSprint: function(versionId, callback) { VersionStats.generate("/ajax/agile/generateNextSprint.spr", versionId, callback); },
		afterMassReleaseUpdate: reload,
		afterMassReleaseFailure: codebeamer.menuDone
	};
	// a relation's colour (the planner's relations)
	function showColorPicker(link) {
		var color = prompt("<spring:message code="planner.set.color.label" text="Set Color"/> (#rrggbb)");
		if (color) {
			codebeamer.menuPost("/ajax/planner/updateColor.spr", {issue_id: codebeamer.planner.attr(link, "data-item-id"), color: color}).then(codebeamer.menuDone);
		}
	}
	// the query page: find queries; its query to Excel
	codebeamer.ReportPage = {
		openFindQueries: function() {
			location.href = contextPath + "/proj/queries/picker.spr";
		},
		exportToExcel: function() {
			var form = document.getElementById("queryForm");
			location.href = contextPath + "/proj/queries/export.spr?queryId=" + form.elements["queryId"].value + "&cbQl=" + encodeURIComponent(form.elements["cbQl"].value);
		}
	};
	// the reports list's menu (an action combo box): a page's address opens, another entry (cut, copy, paste, delete, permissions)
	// goes as the action on the selection to the list's form
	codebeamer.selectionAction = function(select) {
		if (select.selectedIndex > 0 && select.value.charAt(0) === "/") {
			location.href = select.value;
		} else if (select.selectedIndex > 0) {
			select.form.elements["action"].value = select.value;
			select.form.submit();
		}
		return false;
	};
	// the trackers' Export to Office (TrackerListContextActionMenuBuilder, an item's Export): the export's form at the entry's data-url
	codebeamer.trackers = {exportToOffice: function(link) {
		return inlinePopup.show(link.getAttribute("data-url"), {geometry: "large"});
	}};
	// the item menu's cut, copy, copy to, move to, paste and delete ($(this).job(tracker, [ids], issueCopyMoveConfig.job, ...),
	// TrackerItemActionsMenuBuilder), sent to /trackers/ajax/{transfer,paste,remove}TrackerItems.spr; a transfer that would lose fields
	// asks first and goes on with the default field mapping
	var issueCopyMoveConfig = {cut: {cut: true}, copy: {}, copyTo: {copy: true}, moveTo: {}, "delete": {}, paste: {}};
	function $() {
		return itemMenu;
	}
	var itemMenu = {
		send: function(url, body) {
			return fetch(contextPath + url, {method: "POST", credentials: "same-origin", headers: {"Content-Type": "application/json"}, body: JSON.stringify(body)})
				.then(function(response) { return response.text().then(function(text) { if (!response.ok) { alert(text); throw new Error(text); } return text ? JSON.parse(text) : {}; }); });
		},
		transfer: function(trackerId, copy, transfer) {
			var url = "/trackers/ajax/transferTrackerItems.spr?tracker_id=" + trackerId + "&copy=" + copy;
			return itemMenu.send(url, transfer).then(function(result) {
				return result.mapping && itemMenu.goOn() ? itemMenu.send(url, Object.assign(transfer, {mapping: {}})) : result;
			});
		},
		goOn: function() {
			return confirm("<spring:message code="issue.copy.move.fields.lost" text="Some fields of the items have no place in the target tracker. Go on?" javaScriptEscape="true"/>");
		},
		items: function(ids) {
			return ids.map(function(id) { return {id: id}; });
		},
		cutCopyTrackerItemsToClipboard: function(tracker, ids, config) {
			itemMenu.send("/trackers/ajax/transferTrackerItems.spr?tracker_id=" + tracker.id + "&copy=" + !config.cut, {items: itemMenu.items(ids), destination: {clipboard: true}})
				.then(function() { location.reload(); });
		},
		showTrackerItemsCopyMoveToDialog: function(tracker, ids, config) {
			fetch(contextPath + "/rest/project/" + tracker.projectId + "/trackers", {credentials: "same-origin"}).then(function(response) { return response.json(); }).then(function(trackers) {
				var target = parseInt(prompt("<spring:message code="issue.copy.move.target" text="The tracker (its number) to put the items in:" javaScriptEscape="true"/>\n"
						+ trackers.map(function(other) { return other.uri.replace(/.*\//, "") + " " + other.name; }).join("\n")), 10);
				if (target) {
					itemMenu.transfer(tracker.id, !!config.copy, {items: itemMenu.items(ids), destination: {tracker: {id: target}}})
						.then(function() { location.href = contextPath + "/tracker/" + target; });
				}
			});
		},
		pasteTrackerItemsFromClipboard: function(destination, config) {
			// the handler moves cut items at once; copied ones (and a transfer that would lose fields) it only checks
			var target = {id: destination.id, tracker: {id: destination.tracker.id}, position: destination.position};
			itemMenu.send("/trackers/ajax/pasteTrackerItems.spr?tracker_id=" + destination.tracker.id, target).then(function(result) {
				if (result.mapping ? itemMenu.goOn() : result.copy && typeof result.items[0] === "number") {
					return itemMenu.send("/trackers/ajax/transferTrackerItems.spr?tracker_id=" + result.origin.uri.replace(/.*\//, "") + "&copy=" + result.copy,
							{items: itemMenu.items(result.items), destination: target, mapping: {}, clearClipboard: true});
				}
			}).then(function() { location.reload(); });
		},
		removeTrackerItems: function(tracker, ids, config, done) {
			if (confirm("<spring:message code="issue.delete.confirm" text="Delete the item?" javaScriptEscape="true"/>")) {
				itemMenu.send("/trackers/ajax/removeTrackerItems.spr?tracker_id=" + tracker.id, itemMenu.items(ids)).then(done);
			}
		}
	};
	// the tracker page's entries on the items checked in its table (TrackerListContextActionMenuBuilder: cut, copy, paste, mass edit,
	// copy/move to, delete and restore, whose address names the job; a test run of the test cases, review, export and tags of the
	// selection) and its reset ratings and new baseline
	var trackerActionsHandler = {onClickHandler: function(link) {
		var job = link.getAttribute("href"), row = link.closest("tr[data-item-id]"), tracker = row ? {id: +row.getAttribute("data-tracker-id"),
				projectId: +row.getAttribute("data-project-id")} : issueCopyMoveContext.tracker, ids = row ? [+row.getAttribute("data-item-id")] : trackerActionsHandler.selected();
		if (job == "paste") {
			itemMenu.pasteTrackerItemsFromClipboard({tracker: tracker}, issueCopyMoveConfig.paste);
		} else if (!ids.length) {
			trackerActionsHandler.none();
		} else if (job == "massEdit") {
			location.href = contextPath + "/proj/tracker/massUpdate.do?tracker_id=" + tracker.id + "&clipboard_task_id=" + ids.join("&clipboard_task_id=");
		} else if (job == "restore") {
			itemMenu.send("/trackers/ajax/restoreTrackerItems.spr?tracker_id=" + tracker.id, itemMenu.items(ids)).then(function() { location.reload(); });
		} else {
			itemMenu[{cut: "cutCopyTrackerItemsToClipboard", copy: "cutCopyTrackerItemsToClipboard", copyTo: "showTrackerItemsCopyMoveToDialog",
					moveTo: "showTrackerItemsCopyMoveToDialog", "delete": "removeTrackerItems"}[job]](tracker, ids, issueCopyMoveConfig[job], function() { location.reload(); });
		}
	}, selected: function() {
		return Array.prototype.map.call(document.querySelectorAll("input[name=selectedItems]:checked"), function(box) { return parseInt(box.value, 10); });
	}, none: function() {
		return !trackerActionsHandler.selected().length && !alert("<spring:message code="tracker.selection.empty" text="Please select the items first." javaScriptEscape="true"/>");
	}};
	// a tracker item table's row menu (displaytagTrackerItems' showContextMenu): the entries TrackerListContextActionMenuBuilder gives
	// for the row's item (/trackers/ajax/trackerItemMenuAsJson.spr) below its arrow, whose jobs trackerActionsHandler does on that item
	codebeamer.trackerItemRowMenu = function(arrow) {
		var open = arrow.parentNode.querySelector("ul");
		if (open) {
			open.remove();
			return false;
		}
		fetch(contextPath + "/trackers/ajax/trackerItemMenuAsJson.spr?builder=trackerListContextActionMenuBuilder&task_id=" + arrow.closest("tr").getAttribute("data-item-id"),
				{credentials: "same-origin"}).then(function(response) { return response.json(); }).then(function(answer) {
			var list = arrow.parentNode.appendChild(document.createElement("ul"));
			Object.keys(answer.items || {}).forEach(function(key) {
				var entry = answer.items[key], link = document.createElement(entry.disabled ? "span" : "a");
				if (!entry.separator) {
					link.textContent = entry.name;
					if (!entry.disabled) {
						link.setAttribute("href", entry.url || "#");
						Object.keys(entry.attributes || {}).forEach(function(name) { link.setAttribute(name, entry.attributes[name]); });
						if (entry.onClick) {
							link.setAttribute("onclick", entry.onClick);
						}
					}
					list.appendChild(document.createElement("li")).appendChild(link);
				}
			});
		});
		return false;
	};
	// a branch's Delete (ArtifactListContextActionMenuBuilder, the branches list): /branching/deleteBranch.spr, which answers the master
	// tracker's id where the page shown (currentBranchId) is gone with it
	function deleteBranch(branchId, name, currentBranchId) {
		if (confirm('<spring:message code="document.delete.confirm" text="Delete {0}?" javaScriptEscape="true"/>'.replace("{0}", name))) {
			fetch(contextPath + "/branching/deleteBranch.spr?branchId=" + branchId + (currentBranchId == null ? "" : "&currentBranchId=" + currentBranchId), {credentials: "same-origin"})
				.then(function(response) { return response.text(); })
				.then(function(tracker) { if (tracker && currentBranchId != null) { location.href = contextPath + "/tracker/" + tracker; } else { location.reload(); } });
		}
	}
	function createTestRunFromTestCases(testRunTrackerId) {
		if (!trackerActionsHandler.none()) {
			location.href = contextPath + "/proj/tracker/createtestrun.spr?tracker_id=" + testRunTrackerId + "&tests=" + trackerActionsHandler.selected().join(",");
		}
	}
	function sendSelectionToReview(projectId, baselineId, mergeRequest, isBranch) {
		return showPopupInline(contextPath + "/review/create/" + (mergeRequest ? "createMergeRequest" : "createTrackerItemReview") + ".spr?reviewType=trackerItemReview&sourceIds="
				+ trackerActionsHandler.selected().join(",") + "&projectIds=" + projectId + "&mergeRequest=" + mergeRequest + (baselineId ? "&baselineId=" + baselineId : ""), {geometry: "large"});
	}
	function exportSelectionToWord(trackerId, baselineId) {
		return inlinePopup.show(contextPath + "/exportRequirementsAsOffice.spr?tracker_id=" + trackerId + "&taskIds=" + trackerActionsHandler.selected().join(",") + (baselineId ? "&revision=" + baselineId : ""), {geometry: "large"});
	}
	function addItemIdsAndShowPopupInline(url) {
		var ids = trackerActionsHandler.selected();
		return showPopupInline(url + (ids.length ? "&itemIds=" + ids.join(";") : ""), {geometry: "half_half"});
	}
	function resetRatings(trackerId, viewId) {
		fetch(contextPath + "/proj/tracker/resetRatings.spr?tracker_id=" + trackerId + (viewId != null ? "&view_id=" + viewId : ""), {method: "POST", credentials: "same-origin"})
			.then(function(response) { return response.json(); })
			.then(function(result) { alert(result.success ? "<spring:message code="tracker.reset.ratings.done" text="The ratings are reset." javaScriptEscape="true"/>" : "<spring:message code="tracker.reset.ratings.failed" text="The ratings could not be reset." javaScriptEscape="true"/>"); });
	}
	// New Baseline (BaselineActionMenuBuilder): the baseline's form, of the project or of the page's tracker (or document)
	function createNewBaseline(link, projectId, artifactId) {
		return inlinePopup.show(contextPath + "/proj/doc/createBaseline.spr?proj_id=" + projectId + (artifactId == null ? ""
				: (window.issueCopyMoveContext && issueCopyMoveContext.tracker.id == artifactId ? "&tracker_id=" : "&doc_id=") + artifactId));
	}
	// the tool menu's Baselines (ToolMenuRenderer): the session's default baseline picked from the project's, the baselines page comparing with it, a new baseline
	codebeamer.Baselines = {
		changeDefaultBaseline: function(projectId) {
			fetch(contextPath + "/proj/ajax/baselines.spr?proj_id=" + projectId, {credentials: "same-origin", headers: {"X-Requested-With": "XMLHttpRequest"}})
				.then(function(response) { return response.text(); }).then(function(html) {
					var selector = document.getElementById("content").insertAdjacentElement("afterbegin", document.createElement("div"));
					selector.innerHTML = html;
					selector.addEventListener("submit", function(event) {
						event.preventDefault();
						codebeamer.menuPost("/proj/ajax/default/baseline.spr", new FormData(event.target)).then(codebeamer.menuDone);
					});
				});
		},
		compareWithBaseline: function(projectId, baselineId) {
			location.href = contextPath + "/proj/baselines.spr?proj_id=" + projectId + "&compare_with=" + baselineId;
		},
		createNewBaseline: function(projectId) {
			return createNewBaseline(null, projectId);
		}
	};
	// an item's review vote ($(this).showReviewDialog(review, trackerItemReviewDialog), TrackerItemTransitionsActionsMenuBuilder): approve (OK) or reject, sent to
	// the item's review handler /rest/item/{id}/version/{version}/review
	var trackerItemReviewDialog = {};
	itemMenu.showReviewDialog = function(review) {
		var rating = confirm(review.item.name + ": <spring:message code="issue.review.vote.confirm" text="OK approves it, Cancel rejects it." javaScriptEscape="true"/>") ? 1 : 0;
		fetch(contextPath + "/rest/item/" + review.item.id + "/version/" + review.item.version + "/review", {method: "POST", credentials: "same-origin",
				headers: {"Content-Type": "application/json"}, body: JSON.stringify({rating: rating})})
			.then(function(response) { return response.ok ? location.reload() : response.text().then(alert); });
	};
	// the delete entries of a comment, an attachment (TrackerItemAttachmentListContextActionMenuBuilder) and an association
	// (AssociationListContextActionMenuBuilder): their handler, once confirmed, which shows the item again
	function confirmDeleteAttachment(url) {
		if (confirm("<spring:message code="attachment.delete.confirm" text="Delete it?" javaScriptEscape="true"/>")) {
			location.href = url.replace(/&amp;/g, "&");
		}
		return false;
	}
	var confirmDeleteAssociation = confirmDeleteAttachment;
	// the document view's paragraph entries (DocumentViewActionsMenuBuilder): trackerObject's new item before, after or below a paragraph
	// (the tracker's new item form), its association form and reload; copy (the item right after itself) and comment
	var trackerObject = {
		getNode: function(id) {
			return {id: id, tracker: document.querySelector(".documentView").getAttribute("data-tracker-id")};
		},
		addRequirementBefore: function(node) {
			location.href = contextPath + "/tracker/" + node.tracker + "/create?before=" + node.id;
		},
		addRequirementAfter: function(node) {
			location.href = contextPath + "/tracker/" + node.tracker + "/create?after=" + node.id;
		},
		addChildRequirement: function(node) {
			location.href = contextPath + "/tracker/" + node.tracker + "/create?parent_id=" + node.id;
		},
		addAssociation: function(id) {
			return inlinePopup.show(contextPath + "/proj/tracker/addAssociation.do?from_type_id=9&from_id=" + id + "&inline=true", {geometry: "large"});
		},
		reloadIssue: function() {
			location.reload();
		}
	};
	codebeamer.trackers.copyTrackerItem = function(reload, trackerId, itemId) {
		itemMenu.send("/trackers/ajax/copyTrackerItems.spr?tracker_id=" + trackerId, {items: [{id: itemId}], destination: {id: itemId, tracker: {id: trackerId}, position: "After"}, mapping: {}})
			.then(function() { location.reload(); });
	};
	function addCommentInOverlay(itemId) {
		return inlinePopup.show(contextPath + "/proj/tracker/docview/showCommentDialog.spr?task_id=" + itemId, {geometry: "half_half"});
	}
	// a paragraph's referring-item entries (OverlayTrackerItemReferringItemActionsMenuBuilder), run with their link: a test case of the
	// paragraph's item made in the entry's tracker (/trackers/ajax/generateTestCase.spr), the new test run form of the test case in the
	// entry's run tracker, a referring or referred item's page; a referring item saved in a window of its own updates the view
	function generateTestCaseForId(link) {
		codebeamer.menuPost("/trackers/ajax/generateTestCase.spr", {issue_id: link.closest(".requirement").id, tracker_id: link.getAttribute("tracker_id")}).then(codebeamer.menuDone);
	}
	function generateTestRunForId(link) {
		location.href = contextPath + "/proj/tracker/createtestrun.spr?tracker_id=" + link.getAttribute("test_run_tracker_id") + "&tests=" + link.closest(".requirement").id;
	}
	function openIssue(link) {
		location.href = link.getAttribute("url");
	}
	function refreshAfterAddReference() {
		location.reload();
	}
	// a test run's Run and Run in Excel (TrackerItemActionsMenuBuilder, TestRunController's hint): the action the runner's handler answers,
	// the runner in a window of its own (launch_url) or the Excel download
	var testRuns = {runTestRun: function(runMode, params, allowOverlay) {
		fetch(contextPath + "/ajax/testmanagement/getTestRunnerAction.spr?runMode=" + runMode + "&allowOverlay=" + allowOverlay + "&" + params, {credentials: "same-origin"})
			.then(function(response) { return response.json(); })
			.then(function(action) { if (action.actionExec) { new Function(action.actionExec)(); } else { location.href = action.actionURL; } });
		return false;
	}};
	// an account's password reset (UserAccountActionMenuBuilder): the account gets a mail with the link to the reset page
	function requestPasswordReset(userId) {
		submitWithPost("${pageContext.request.contextPath}/requestPasswordReset.spr", {user_id: userId});
		return false;
	}
	// a tag's delete (LabelsPageContextActionMenuBuilder): asks first
	function deleteLabel(name) {
		return confirm("<spring:message code="label.delete.confirm" javaScriptEscape="true"/>".replace("{0}", name));
	}
	// confirmDelete() of the entries that delete what they name (a build, a forum message): asks first
	function confirmDelete() {
		return confirm("<spring:message code="action.delete.confirm" javaScriptEscape="true"/>");
	}
	// a review's Accept All (ReviewActionMenuBuilder): every item of the page's review (its data-review-id) in the state, then the page again
	codebeamer.review = {batchUpdateReviewItemState: function(state) {
		var body = new URLSearchParams({reviewId: document.querySelector("[data-review-id]").getAttribute("data-review-id"), state: state});
		fetch("${pageContext.request.contextPath}/ajax/review/batchUpdateReviewItem.spr", {method: "POST", body: body, credentials: "same-origin"}).then(function() {
			location.reload();
		});
		return false;
	}};
	// the project list's export (ProjectListPageActionMenuBuilder): the page's list as a spreadsheet (its form projectListExport)
	codebeamer.projects = {exportView: function() {
		document.getElementById("projectListExport").submit();
	}};
	// the project settings' export as a template (ProjectExportActionMenuBuilder): the project's configuration as a zip
	var exportAsTemplate = {url: "${pageContext.request.contextPath}/proj/admin/exportAsTemplate.spr"};
	function showTemplateExport(project, target) {
		submitWithPost(target.url, {proj_id: project.id});
		return false;
	}
	// showFancyConfirmDialogWithCallbacks(message, onOk) of the entries that delete a repository or a branch: asks (the
	// message's markup as its text), then calls onOk
	function showFancyConfirmDialogWithCallbacks(message, onOk) {
		var text = document.createElement("div");
		text.innerHTML = message;
		if (confirm(text.textContent)) {
			onOk();
		}
	}
	// a fork's delete (ScmRepositoryActionMenuBuilder): the confirmation names the fork's branches with changes its parent lacks
	function getforkChangesComparedToParent(repositoryId) {
		var request = new XMLHttpRequest();
		request.open("GET", "${pageContext.request.contextPath}/ajax/proj/scm/repository/hasChanges.spr?repositoryId=" + repositoryId, false);
		request.send();
		var branches = JSON.parse(request.responseText);
		return branches.length ? " " + "<spring:message code="scm.repository.fork.changes.warning" javaScriptEscape="true"/>".replace("{0}", branches.join(", ")) : "";
	}
	// a directory's Permissions (ScmDirActionMenuBuilder): the permissions of the directories chosen on the page
	function submitPermissionsForm() {
		document.getElementById("directoryPermissionsForm").submit();
	}
	// a pull request's Add Comment (ScmPullRequestActionMenuBuilder): the page's comment form, ready to type in
	function openCommentEditor() {
		var editor = document.getElementById("commentEditor");
		editor.scrollIntoView();
		editor.focus();
	}
	// submitWithPost(url, params) of the menus' entries that change what they name or answer a file (a repository's or
	// branch's delete, a project's export as a template): a POST of the parameters (name: value) to the address
	function submitWithPost(url, params) {
		var form = document.createElement("form");
		form.method = "post";
		form.action = url;
		for (var name in params || {}) {
			var input = form.appendChild(document.createElement("input"));
			input.type = "hidden";
			input.name = name;
			input.value = params[name];
		}
		document.body.appendChild(form).submit();
	}
	</script>
	<style type="text/css">
	/* the header's menus: a popup shows once opened (the script above), below its arrow; the selected tab's label in bold */
	#header .yuimenu { display: none; position: absolute; z-index: 10; background: #fff; border: 1px solid #999; padding: 2px 6px; }
	#header .yuimenu.open { display: block; }
	#header .yuimenu ul { list-style: none; margin: 0; padding: 0; }
	#header .menuArrowDown { width: 0; height: 0; margin-left: 4px; border: 5px solid transparent; border-top-color: #555; cursor: pointer; }
	#header .currentTabCenter .menuLabel { font-weight: bold; }
	</style>
	<decorator:head/>
</head>
<body>
<c:if test="${popup ne 'popup'}">
	<div id="header">
		<%-- the logo chosen on System Admin's Logo and Slogan (LogoAndSloganAction's settings in utils.Bundle), linked to its target --%>
		<spring:eval expression="T(java.util.ResourceBundle).getBundle('com.oblavel.codebeamer.utils.Bundle')" var="logoSettings"/>
		<c:if test="${logoSettings['logo.selected'] eq 'custom' and not empty logoSettings['custom.logo.url']}">
			<a class="logo" href="<c:url value="${empty logoSettings['logo.link.target.url'] ? '/' : logoSettings['logo.link.target.url']}"/>"><img src="<c:url value="${logoSettings['custom.logo.url']}"/>" alt=""/></a>
		</c:if>
		<c:set var="layoutRequest" value="${pageContext.request}"/>
		<spring:eval expression="@topMenuRenderer.render(layoutRequest, null)" var="topMenu"/>
		<div class="topMenu">${topMenu}
		<c:if test="${not empty currentUser and currentUser.name ne null}">
			| <spring:message code="layout.loggedInAs" arguments="${currentUser.name}" htmlEscape="true"/>
		</c:if>
		</div>
		<c:if test="${not empty currentUser and currentUser.name ne null}">
			<spring:eval expression="@toolMenuRenderer.render(layoutRequest, pageModule)" var="toolMenu"/>${toolMenu}
		</c:if>
		<%-- the language choice: the other languages than the one chosen in the session (UserSessionLocaleController), else the browser's --%>
		<c:set var="sessionLocale" value="${sessionScope['org.springframework.web.servlet.i18n.SessionLocaleResolver.LOCALE']}"/>
		<am:actionLink builder="languageChoiceMenuBuilder" subject="${empty sessionLocale ? pageContext.request.locale : sessionLocale}"/>
	</div>
</c:if>
<div id="content">
	<decorator:body/>
</div>
</body>
</html>
