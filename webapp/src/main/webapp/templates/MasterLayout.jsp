<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.opensymphony.com/sitemesh/decorator" prefix="decorator" %>
<%-- The page layout (SiteMesh decorator "main" and "popup", WEB-INF/decorators.xml): the page's title, head and
     body within the application's header; popups (meta decorator=popup) get no header. --%>
<c:set var="popup"><decorator:getProperty property="meta.decorator"/></c:set>
<c:set var="currentUser" value="${sessionScope.userData}"/>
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
	// the menus' showPopupInline(url, options) (Add Attachment, Add Tag, Create branch, Send to review): the same; contextPath, which some
	// entries' scripts put before their addresses
	var contextPath = "${pageContext.request.contextPath}";
	function showPopupInline(url, options) {
		return inlinePopup.show(url, options);
	}
	// the trackers' Export to Office (TrackerListContextActionMenuBuilder, an item's Export): the export's form at the entry's data-url
	var codebeamer = window.codebeamer || {};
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
		var job = link.getAttribute("href"), tracker = issueCopyMoveContext.tracker, ids = trackerActionsHandler.selected();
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
	// a test run's Run and Run in Excel (TrackerItemActionsMenuBuilder, TestRunController's hint): the action the runner's handler answers,
	// the runner in a window of its own (launch_url) or the Excel download
	var testRuns = {runTestRun: function(runMode, params, allowOverlay) {
		fetch(contextPath + "/ajax/testmanagement/getTestRunnerAction.spr?runMode=" + runMode + "&allowOverlay=" + allowOverlay + "&" + params, {credentials: "same-origin"})
			.then(function(response) { return response.json(); })
			.then(function(action) { if (action.actionExec) { new Function(action.actionExec)(); } else { location.href = action.actionURL; } });
		return false;
	}};
	</script>
	<decorator:head/>
</head>
<body>
<c:if test="${popup ne 'popup'}">
	<div id="header">
		<a href="<c:url value="/"/>"><spring:message code="layout.home.label"/></a>
		<c:if test="${not empty currentUser and currentUser.name ne null}">
			| <a href="<c:url value="/projects/browse.spr"/>"><spring:message code="browse.projects.label"/></a>
			| <a href="<c:url value="/sysadmin.do"/>"><spring:message code="layout.sysadmin.label"/></a>
			| <spring:message code="layout.loggedInAs" arguments="${currentUser.name}" htmlEscape="true"/>
			| <a href="<c:url value="/logout.spr"/>"><spring:message code="Logout"/></a>
		</c:if>
	</div>
</c:if>
<div id="content">
	<decorator:body/>
</div>
</body>
</html>
