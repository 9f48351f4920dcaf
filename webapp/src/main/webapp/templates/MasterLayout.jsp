<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.opensymphony.com/sitemesh/decorator" prefix="decorator" %>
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
	function createNewBaseline(link, projectId, artifactId) {
		return inlinePopup.show("${pageContext.request.contextPath}/proj/doc/createBaseline.spr?" + (artifactId ? "doc_id=" + artifactId : "proj_id=" + projectId));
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
	</div>
</c:if>
<div id="content">
	<decorator:body/>
</div>
</body>
</html>
