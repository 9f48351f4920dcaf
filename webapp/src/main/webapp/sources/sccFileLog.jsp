<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmFileLogController (GET /scm/filelog.spr?repositoryId=..&path=branchOrTag/file[&branchOrTag=..], where branchOrTag may also be a revision): the history of one file: changelog
     (ScmChangeSet: revision, author, date, message, changedFiles), repository, filename, branches/branchOrTag (when the
     type supports branches on file listings). Empty when the repository is not found or may not be browsed. --%>
<html>
<head><title><spring:message code="scm.file.history.label"/>: <c:out value="${filename}"/></title></head>
<body>
<h1><spring:message code="scm.file.history.label"/>: <c:out value="${filename}"/></h1>
<ui:globalMessages/>
<c:if test="${not empty repository}">
<p><spring:message code="scm.repository.label"/>: <a href="<c:url value="/proj/scm/repository.spr?repositoryId=${repository.id}"/>"><c:out value="${repository.name}"/></a></p>
<c:if test="${supportsBranches and not empty branches}">
<form method="get" action="<c:url value="/scm/filelog.spr"/>">
	<input type="hidden" name="repositoryId" value="${repository.id}"/>
	<input type="hidden" name="path" value="<c:out value="${param.path}"/>"/>
	<label><spring:message code="scm.commit.branch.label"/>: <select name="branchOrTag"><option value=""></option>
		<c:forEach items="${branches}" var="branch"><option value="<c:out value="${branch}"/>"<c:if test="${branch == branchOrTag}"> selected="selected"</c:if>><c:out value="${branch}"/></option></c:forEach></select></label>
	<input type="submit" value="<spring:message code="button.go"/>"/>
</form>
</c:if>
<table class="displaytag fileLog">
<thead><tr><th><spring:message code="scm.changeset.revision.label"/></th><th><spring:message code="scm.changeset.author.label"/></th>
<th><spring:message code="scm.changeset.date.label"/></th><th><spring:message code="scm.changeset.message.label"/></th></tr></thead>
<tbody>
<c:forEach items="${changelog}" var="change">
	<tr><td><code><c:out value="${not empty change.shortRevision ? change.shortRevision : fn:substring(change.revision, 0, 10)}"/></code></td>
		<td><c:out value="${change.author}"/></td>
		<td><fmt:formatDate value="${change.date}" type="both" dateStyle="medium" timeStyle="short"/></td>
		<td><c:out value="${change.message}"/></td></tr>
</c:forEach>
<c:if test="${empty changelog}"><tr><td colspan="4"><spring:message code="scm.changesets.none"/></td></tr></c:if>
</tbody>
</table>
</c:if>
</body>
</html>
