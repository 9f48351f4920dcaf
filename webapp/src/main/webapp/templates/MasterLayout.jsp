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
