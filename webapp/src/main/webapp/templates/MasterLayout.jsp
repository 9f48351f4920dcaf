<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.opensymphony.com/sitemesh/decorator" prefix="decorator" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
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
	// the menus' scripts named codebeamer.*
	var codebeamer = window.codebeamer || {};
	// showPopupInline(url, options) of the menus' entries (a member's roles, adding members, a group's members): inlinePopup.show
	function showPopupInline(url, options) {
		return inlinePopup.show(url, options);
	}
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
	// a tracker's class diagram (TrackerHomePageTreeActionMenuBuilder) in inlinePopup.show's window
	function showTrackerConfigurationDiagram(url) {
		return inlinePopup.show(url, {geometry: "large"});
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
