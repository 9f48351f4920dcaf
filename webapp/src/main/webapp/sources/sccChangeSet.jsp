<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmChangeSetController (GET/POST /proj/scm/sccChangeSet.spr?commit_id=..): one change set (commit) of a repository:
     commit (revision, description, author/submitter, date, changeFiles, trackerItems, scmTask: the ids of the items it
     names), repository, canEdit (the item ids can be changed: posted as scmTask, _cancel cancels), canViewSource,
     pushedCommits/commitCount (the commits of a push), tagsAndBranches (commit -> branches and tags holding it),
     mergeChain/chainMap (where it was merged from), supermodules. The files link to their differences
     (/proj/sources/scmFileDiff) and history (/scm/filelog.spr). --%>
<html>
<head><title><spring:message code="scm.changeset.label"/>: <c:out value="${commit.revision}"/></title></head>
<body>
<h1><spring:message code="scm.changeset.label"/> <c:out value="${commit.revision}"/></h1>
<ui:globalMessages/>
<table class="propertyTable">
	<tr><td class="optional"><spring:message code="scm.repository.label"/>:</td><td><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${repository.id}"/>"><c:out value="${repository.name}"/></a></td></tr>
	<tr><td class="optional"><spring:message code="scm.changeset.author.label"/>:</td><td><ui:changeSetAuthor changeSet="${commit}"/></td></tr>
	<tr><td class="optional"><spring:message code="scm.changeset.date.label"/>:</td><td><fmt:formatDate value="${commit.submittedAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
	<tr><td class="optional"><spring:message code="scm.changeset.message.label"/>:</td><td><pre class="commitMessage"><c:out value="${commit.description}"/></pre></td></tr>
	<tr><td class="optional"><spring:message code="scm.changeset.items.label"/>:</td>
		<td><c:forEach items="${commit.trackerItems}" var="item"><a href="<c:url value="${item.urlLink}"/>">#${item.id} <c:out value="${item.name}"/></a><br/></c:forEach></td></tr>
	<c:if test="${not empty tagsAndBranches[commit]}">
	<tr><td class="optional"><spring:message code="scm.branches-and-tags.label"/>:</td>
		<td><c:forEach items="${tagsAndBranches[commit]}" var="symbol"><c:out value="${symbol.name}"/> </c:forEach></td></tr>
	</c:if>
	<c:if test="${fn:length(mergeChain) > 1}">
	<tr><td class="optional"><spring:message code="scm.changeset.mergeChain.label"/>:</td>
		<td><c:forEach items="${mergeChain}" var="repo"><c:out value="${repo.name}"/> </c:forEach></td></tr>
	</c:if>
</table>

<c:if test="${canEdit}">
<form method="post" action="<c:url value="/proj/scm/sccChangeSet.spr?commit_id=${commit.id}"/>">
	<label for="scmTask"><spring:message code="scm.changeset.items.edit.label"/>:</label>
	<input type="text" name="scmTask" id="scmTask" value="<c:out value="${commit.scmTask}"/>" size="40"/>
	<input type="submit" value="<spring:message code="button.save"/>"/>
	<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</c:if>

<c:forEach items="${not empty pushedCommits ? pushedCommits.list : commits}" var="c">
<h3><c:if test="${c.id != commit.id}"><a href="<c:url value="/proj/scm/sccChangeSet.spr?commit_id=${c.id}"/>"><c:out value="${c.revision}"/></a> <c:out value="${c.description}"/></c:if></h3>
<table class="displaytag changeFiles">
<thead><tr><th><spring:message code="scm.changeset.action.label"/></th><th><spring:message code="scm.file.name.label"/></th><th><spring:message code="scm.changeset.revision.label"/></th><th></th></tr></thead>
<tbody>
<c:forEach items="${c.changeFiles}" var="file">
	<tr><td><c:out value="${file.action}"/></td>
		<td><c:out value="${file.path}"/></td>
		<td><c:out value="${file.oldRevision}"/> &rarr; <c:out value="${file.newRevision}"/></td>
		<td><c:if test="${canViewSource}">
			<a href="<c:url value="/proj/sources/scmFileDiff.spr"><c:param name="repositoryId" value="${repository.id}"/><c:param name="changesetId" value="${c.id}"/><c:param name="filename" value="${file.path}"/></c:url>"><spring:message code="scm.changeset.diff.label"/></a>
			| <a href="<c:url value="/scm/filelog.spr"><c:param name="repositoryId" value="${repository.id}"/><c:param name="isDir" value="false"/><c:param name="path" value="${c.revision}/${file.path}"/></c:url>"><spring:message code="scm.file.history.label"/></a>
		</c:if></td></tr>
</c:forEach>
</tbody>
</table>
</c:forEach>
<c:if test="${not empty pushedCommits}"><p><spring:message code="scm.commits.label"/>: ${commitCount}</p></c:if>
</body>
</html>
