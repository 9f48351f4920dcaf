<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ScmRepositoryManagerController.viewScmRepository (GET /proj/scm/repository.spr?repositoryId=..) and
     updateNotifications (POST with SEARCH): one source code repository: repository, repositoryModel (ScmRepositoryModel),
     canClone, canPush, missingSSHKey/addSSHKeyURL, repoSynchState (while a synchronization runs), projAdminRoleId,
     entitySubscriptions; its tabs: visibleModulesMap (tab -> true) and module (the selected tab, remembered in the cookie
     "repository", as the controller reads it through TabContainerTag) with the data of that tab only:
     changesets (command, commits, commitsStat, canBrowseFiles, canViewSource, integratedRevisions, supportsBranches),
     files (command, files, changeSetMap, dirname, supportsBranchesTagsOnFileListing), branchesAndTags
     (repositoryTagsAndBranches, supportSubmodules, subAndSupermodules), pullrequests (pullRequests, totalSize, submodule),
     permissions (roles, visiblePermissions, trackerPermissionDep, trackerAccessJSON, canUpdate), notifications
     (roles, users, subscriberIds, canUpdate), forks (repositoryModel.forks), statistics (nothing). The menus: the
     repository's (scmRepositoryActionMenuBuilder: new repository, fork, send a pull request, properties, delete, branch
     permissions), a directory's (scmDirActionMenuBuilder: the chosen directories' permissions), each file's
     (scmFileListContextActionMenuBuilder) and each branch's or tag's (scmTagBranchListContextActionMenuBuilder). --%>
<c:set var="repoUrl" value="${pageContext.request.contextPath}/proj/scm/repository.spr?repositoryId=${repository.id}"/>
<html>
<head><title><spring:message code="scm.repository.label"/>: <c:out value="${repository.name}"/></title><meta name="module" content="sources"/></head>
<body>
<h1><spring:message code="scm.repository.label"/>: <c:out value="${repository.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not empty repository.description}"><p class="description"><c:out value="${repository.description}"/></p></c:if>

<table class="propertyTable">
	<tr><td class="optional"><spring:message code="scm.repository.type.label"/>:</td><td><spring:message code="scmtype.${repository.type}.displayname" text="${repository.type}"/></td></tr>
	<c:if test="${not empty repositoryModel.parentDto}">
	<tr><td class="optional"><spring:message code="scm.repository.forkOf.label"/>:</td><td><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${repositoryModel.parentDto.id}"/>"><c:out value="${repositoryModel.parentDto.name}"/></a></td></tr>
	</c:if>
	<c:if test="${canClone and not empty repositoryModel.externalAccessUrl}">
	<tr><td class="optional"><spring:message code="scm.repository.cloneUrl.label"/>:</td><td><code class="cloneUrl"><c:out value="${repositoryModel.externalAccessUrl}"/></code></td></tr>
	</c:if>
	<c:forEach items="${repositoryModel.pullSources}" var="url">
	<tr><td class="optional"><spring:message code="scm.repository.pullSource.label"/>:</td><td><code><c:out value="${url}"/></code></td></tr>
	</c:forEach>
	<c:if test="${canPush}"><c:forEach items="${repositoryModel.pushDestinations}" var="url">
	<tr><td class="optional"><spring:message code="scm.repository.pushDestination.label"/>:</td><td><code><c:out value="${url}"/></code></td></tr>
	</c:forEach></c:if>
	<tr><td class="optional"><spring:message code="scm.repository.lastPush.label"/>:</td><td><fmt:formatDate value="${repositoryModel.lastPushDate}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<tr><td class="optional"><spring:message code="scm.repository.size.label"/>:</td><td><c:out value="${repositoryModel.repositorySize}"/></td></tr>
</table>
<c:if test="${missingSSHKey}"><div class="warning"><spring:message code="scm.repository.missing.ssh.key"/> <a href="${addSSHKeyURL}"><spring:message code="scm.repository.add.ssh.key"/></a></div></c:if>

<p class="actions">
	<a href="<c:url value="/proj/scm/repositories.spr?proj_id=${repository.project.id}"/>"><spring:message code="scm.repository.browse.label"/></a>
	| <a href="<c:url value="/proj/scm/repository/synchronize.spr?repositoryId=${repository.id}"/>"><spring:message code="scm.repository.synchronize.label"/></a>
	| <am:actionLink builder="scmRepositoryActionMenuBuilder" subject="${repository}" keys="newRepository,fork,pullRequest,properties,delete,configBranchPermissions"/>
</p>

<c:choose>
<c:when test="${not empty repoSynchState}">
	<div class="information"><spring:message code="scm.repository.synchronizing.label"/> <c:out value="${repoSynchState}"/></div>
</c:when>
<c:otherwise>
<%-- the tabs: the controller shows the tab named in the cookie "repository" --%>
<ul class="tabs" id="repository">
	<c:forEach items="${['changesets', 'files', 'branchesAndTags', 'pullrequests', 'forks', 'permissions', 'notifications', 'statistics']}" var="tab">
		<c:if test="${visibleModulesMap[tab]}">
		<li class="${tab == module ? 'selected' : ''}"><a href="${repoUrl}&amp;module=${tab}" onclick="document.cookie='repository=${tab}; path=/';"><spring:message code="scm.repository.tab.${tab}"/></a></li>
		</c:if>
	</c:forEach>
</ul>

<div class="tabContent" id="${module}">
<c:choose>
<c:when test="${module == 'changesets'}">
	<form method="get" action="<c:url value="/proj/scm/repository.spr"/>">
		<input type="hidden" name="repositoryId" value="${repository.id}"/>
		<label><spring:message code="scm.commit.search.label"/>: <input type="text" name="commentRevisionOrFile" value="<c:out value="${command.commentRevisionOrFile}"/>"/></label>
		<label><spring:message code="scm.commit.user.label"/>: <input type="text" name="userName" value="<c:out value="${command.userName}"/>" size="12"/></label>
		<c:if test="${supportsBranches and not empty command.branches}">
		<label><spring:message code="scm.commit.branch.label"/>: <select name="branchOrTag"><option value="all"><spring:message code="scm.branches.all.label"/></option>
			<c:forEach items="${command.branches}" var="branch"><option value="<c:out value="${branch}"/>"<c:if test="${branch == command.branchOrTag}"> selected="selected"</c:if>><c:out value="${branch}"/></option></c:forEach></select></label>
		</c:if>
		<input type="submit" value="<spring:message code="search.submit.label"/>"/>
	</form>
	<p><spring:message code="scm.commits.label"/>: ${commitsStat[0].all}</p>
	<table class="displaytag changesets">
	<thead><tr><th><spring:message code="scm.changeset.revision.label"/></th><th><spring:message code="scm.changeset.author.label"/></th>
	<th><spring:message code="scm.changeset.date.label"/></th><th><spring:message code="scm.changeset.message.label"/></th><th><spring:message code="scm.changeset.files.label"/></th></tr></thead>
	<tbody>
	<c:forEach items="${commits.list}" var="commit">
		<tr>
			<td><a href="<c:url value="/proj/scm/sccChangeSet.spr?commit_id=${commit.id}"/>"><c:out value="${fn:length(commit.revision) > 10 ? fn:substring(commit.revision, 0, 10) : commit.revision}"/></a>
				<c:if test="${integratedRevisions[commit.revision] == 'true'}"><span class="badge"><spring:message code="scm.commit.integrated.label"/></span></c:if></td>
			<td><ui:changeSetAuthor changeSet="${commit}"/></td>
			<td><fmt:formatDate value="${commit.submittedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
			<td><c:out value="${commit.description}"/>
				<c:forEach items="${commit.trackerItems}" var="item"> <a href="<c:url value="${item.urlLink}"/>">#${item.id}</a></c:forEach></td>
			<td>${commit.changeCount}</td>
		</tr>
	</c:forEach>
	<c:if test="${empty commits.list}"><tr><td colspan="5"><spring:message code="scm.changesets.none"/></td></tr></c:if>
	</tbody>
	</table>
	<c:if test="${commits.fullListSize > commits.objectsPerPage}">
	<p class="paging"><c:forEach begin="1" end="${(commits.fullListSize + commits.objectsPerPage - 1) / commits.objectsPerPage}" var="p">
		<a href="${repoUrl}&amp;pageNumber=${p}">${p}</a> </c:forEach></p>
	</c:if>
</c:when>

<c:when test="${module == 'files'}">
	<form method="get" action="<c:url value="/proj/scm/repository.spr"/>">
		<input type="hidden" name="repositoryId" value="${repository.id}"/>
		<input type="hidden" name="path" value="<c:out value="${dirname}"/>"/>
		<c:if test="${supportsBranchesTagsOnFileListing}">
		<label><spring:message code="scm.commit.branch.label"/>: <select name="branchOrTag">
			<c:forEach items="${command.branches}" var="branch"><option value="<c:out value="${branch}"/>"<c:if test="${branch == command.branchOrTag}"> selected="selected"</c:if>><c:out value="${branch}"/></option></c:forEach>
			<c:forEach items="${command.tags}" var="tag"><option value="<c:out value="${tag}"/>"<c:if test="${tag == command.branchOrTag}"> selected="selected"</c:if>><c:out value="${tag}"/></option></c:forEach>
		</select></label>
		<input type="submit" value="<spring:message code="button.go"/>"/>
		</c:if>
	</form>
	<p class="path">/<c:out value="${dirname}"/> <am:actionLink builder="scmDirActionMenuBuilder"/></p>
	<%-- the directories chosen for the directory menu's Permissions (submitPermissionsForm) --%>
	<form method="get" action="<c:url value="/proj/scm/repository/directoryPermissions.spr"/>" id="directoryPermissionsForm">
	<input type="hidden" name="repositoryId" value="${repository.id}"/>
	<input type="hidden" name="basedir" value="<c:out value="${dirname}"/>"/>
	<table class="displaytag files">
	<thead><tr><th></th><th><spring:message code="scm.file.name.label"/></th><th><spring:message code="scm.changeset.revision.label"/></th>
	<th><spring:message code="scm.changeset.author.label"/></th><th><spring:message code="scm.changeset.date.label"/></th><th><spring:message code="scm.changeset.message.label"/></th><th></th></tr></thead>
	<tbody>
	<c:forEach items="${files.list}" var="file">
		<tr>
			<td><c:if test="${file.directory}"><input type="checkbox" name="dirname" value="<c:out value="${file.relativePath}"/>"/></c:if></td>
			<td><a href="<c:url value="${file.getOpenUrlLink(command.branchOrTag, repository.id)}"/>"><c:out value="${file.name}"/><c:if test="${file.directory}">/</c:if></a></td>
			<td><c:out value="${fn:length(file.revision) > 10 ? fn:substring(file.revision, 0, 10) : file.revision}"/></td>
			<td><c:out value="${file.author}"/></td>
			<td><fmt:formatDate value="${file.date}" type="both" dateStyle="medium" timeStyle="short"/></td>
			<td><c:out value="${file.commitMessage}"/></td>
			<td><am:actionLink builder="scmFileListContextActionMenuBuilder" subject="${file}"/></td>
		</tr>
	</c:forEach>
	<c:if test="${empty files.list}"><tr><td colspan="7"><spring:message code="scm.files.none"/></td></tr></c:if>
	</tbody>
	</table>
	</form>
</c:when>

<c:when test="${module == 'branchesAndTags'}">
	<table class="displaytag branches">
	<thead><tr><th><spring:message code="scm.symbol.name.label"/></th><th><spring:message code="scm.symbol.kind.label"/></th><th></th></tr></thead>
	<tbody>
	<c:forEach items="${repositoryTagsAndBranches}" var="symbol">
		<tr><td><a href="<c:url value="/proj/scm/repository.spr"><c:param name="repositoryId" value="${repository.id}"/><c:param name="branchOrTag" value="${symbol.name}"/></c:url>" onclick="document.cookie='repository=changesets; path=/';"><c:out value="${symbol.name}"/></a></td>
			<td><spring:message code="${symbol.tag ? 'scm.tag.label' : 'scm.branch.label'}"/></td>
			<td><am:actionLink builder="scmTagBranchListContextActionMenuBuilder" subject="${symbol}"/></td></tr>
	</c:forEach>
	<c:if test="${empty repositoryTagsAndBranches}"><tr><td colspan="3"><spring:message code="scm.branches.none"/></td></tr></c:if>
	</tbody>
	</table>
</c:when>

<c:when test="${module == 'pullrequests'}">
	<p class="filters">
		<c:forEach items="${['pending', 'completed', 'rejected', 'all']}" var="status">
			<a href="${repoUrl}&amp;submodule=${status}"><spring:message code="pullRequest.status.${status}.label"/></a>
		</c:forEach>
	</p>
	<table class="displaytag pullRequests">
	<thead><tr><th><spring:message code="pullRequest.label"/></th><th><spring:message code="pullRequest.source.label"/></th><th><spring:message code="pullRequest.target.label"/></th><th><spring:message code="pullRequest.status.label"/></th><th><spring:message code="pullRequest.submitted.label"/></th></tr></thead>
	<tbody>
	<c:forEach items="${pullRequests}" var="pr">
		<tr><td><a href="<c:url value="/proj/scm/pullrequest/view.spr?task_id=${pr.id}"/>">#${pr.id} <c:out value="${pr.name}"/></a></td>
			<td><c:out value="${pr.sourceRepository.name}"/> (<c:out value="${pr.sourceBranch}"/>)</td>
			<td><c:out value="${pr.targetRepository.name}"/> (<c:out value="${pr.targetBranch}"/>)</td>
			<td><c:out value="${pr.pullRequestStatus}"/></td>
			<td><ui:submission userName="${pr.submitter.name}" userId="${pr.submitter.id}" date="${pr.submittedAt}"/></td></tr>
	</c:forEach>
	<c:if test="${empty pullRequests}"><tr><td colspan="5"><spring:message code="pullRequest.none"/></td></tr></c:if>
	</tbody>
	</table>
</c:when>

<c:when test="${module == 'forks'}">
	<ul class="forks">
	<c:forEach items="${repositoryModel.forks}" var="fork">
		<li><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${fork.dto.id}"/>"><c:out value="${fork.dto.name}"/></a> (<c:out value="${fork.dto.project.name}"/>)</li>
	</c:forEach>
	<c:if test="${empty repositoryModel.forks}"><li><spring:message code="scm.repository.forks.none"/></li></c:if>
	</ul>
</c:when>

<c:when test="${module == 'permissions'}">
	<form method="post" action="<c:url value="/proj/scm/repository.spr"/>" id="permissionsForm">
		<input type="hidden" name="repositoryId" value="${repository.id}"/>
		<input type="hidden" name="module" value="permissions"/>
		<table class="displaytag permissions">
		<thead><tr><th><spring:message code="role.label"/></th>
			<c:forEach items="${trackerPermissionDep}" var="permission"><th title="<c:out value="${permission.description}"/>"><c:out value="${permission.name}"/></th></c:forEach></tr></thead>
		<tbody>
		<c:forEach items="${roles}" var="role">
			<tr><td><c:out value="${role.name}"/></td>
			<c:forEach items="${trackerPermissionDep}" var="permission">
				<td><input type="checkbox" name="permissions_${role.id}" value="${permission.id}" data-role="${role.id}"<c:if test="${not canUpdate}"> disabled="disabled"</c:if>/></td>
			</c:forEach></tr>
		</c:forEach>
		</tbody>
		</table>
		<c:if test="${canUpdate}"><input type="submit" name="submit" value="<spring:message code="button.save"/>"/></c:if>
	</form>
	<%-- the roles' current permissions (trackerAccessJSON: [{id, name, access: bit mask, ...}]) tick their boxes --%>
	<script type="text/javascript">
	(function() {
		var access = ${empty trackerAccessJSON ? '[]' : trackerAccessJSON};
		for (var i = 0; i < access.length; i++) {
			var boxes = document.querySelectorAll('#permissionsForm input[data-role="' + access[i].id + '"]');
			for (var j = 0; j < boxes.length; j++) {
				if ((access[i].access & boxes[j].value) != 0) { boxes[j].checked = true; }
			}
		}
	})();
	</script>
</c:when>

<c:when test="${module == 'notifications'}">
	<form method="post" action="<c:url value="/proj/scm/repository.spr"/>">
		<input type="hidden" name="repositoryId" value="${repository.id}"/>
		<input type="hidden" name="module" value="notifications"/>
		<h3><spring:message code="role.label"/></h3>
		<c:forEach items="${roles}" var="role">
			<c:set var="ref" value="13-${role.id}"/>
			<c:set var="checked" value="false"/><c:forEach items="${subscriberIds}" var="s"><c:if test="${s == ref}"><c:set var="checked" value="true"/></c:if></c:forEach>
			<label><input type="checkbox" name="roleIds" value="${ref}"<c:if test="${checked}"> checked="checked"</c:if><c:if test="${not canUpdate}"> disabled="disabled"</c:if>/> <c:out value="${role.name}"/></label><br/>
		</c:forEach>
		<h3><spring:message code="user.label"/></h3>
		<p><input type="text" name="userFilter" value="<c:out value="${param.userFilter}"/>"/> <input type="submit" name="SEARCH" value="<spring:message code="search.submit.label"/>"/></p>
		<c:forEach items="${users}" var="u">
			<c:set var="ref" value="1-${u.id}"/>
			<c:set var="checked" value="false"/><c:forEach items="${subscriberIds}" var="s"><c:if test="${s == ref}"><c:set var="checked" value="true"/></c:if></c:forEach>
			<label><input type="checkbox" name="userIds" value="${ref}"<c:if test="${checked}"> checked="checked"</c:if><c:if test="${not canUpdate}"> disabled="disabled"</c:if>/> <c:out value="${u.name}"/></label><br/>
		</c:forEach>
		<c:if test="${canUpdate}"><input type="submit" name="submit" value="<spring:message code="button.save"/>"/></c:if>
	</form>
</c:when>

<c:when test="${module == 'statistics'}">
	<p><spring:message code="scm.commits.label"/>: <c:out value="${repositoryModel.lastChangeSetDate}"/></p>
</c:when>
</c:choose>
</div>
</c:otherwise>
</c:choose>
</body>
</html>
