<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The documents of a project or of a directory (Struts /proj/doc.do?proj_id= or ?doc_id=, also /dir/{id};
     ListProjectDocsAction): the session form listDocumentForm (currentDirectory, baseline, content = the page of
     artifacts, searchPattern, proj_id), isBaselined. The menu of the directory (artifactActionMenuBuilder: new folder,
     file, wiki page, diagram, baseline; cut, copy, paste, delete, permissions, notification of the selection, which go
     to /proj/doc/browse.do, BrowsingAction, as the form's action) and of each document (its list context menu). The
     reports (objectType 5, /proj/report.do) have the reports' menu (ReportsActionMenuBuilder: its entries' URLs name
     the action on the selection) and each report its own. --%>
<c:set var="form" value="${listDocumentForm}"/>
<html>
<head><title><spring:message code="documents.title" text="Documents"/></title><meta name="module" content="${form.objectType == 5 ? 'report' : form.objectType == 16 ? 'cmdb' : 'docs'}"/></head>
<body>
<h1><spring:message code="documents.title" text="Documents"/><c:if test="${not empty form.currentDirectory}">: <c:out value="${form.currentDirectory.name}"/></c:if></h1>
<ui:globalMessages/>
<html:errors/>
<p>
	<c:if test="${not empty form.currentDirectory.parent}"><a href="<c:url value="${form.currentDirectory.parent.urlLink}"/>"><spring:message code="documents.up.label" text="Up"/></a> |</c:if>
	<c:if test="${not empty form.currentDirectory}"><a href="<c:url value="/proj/doc.do"><c:param name="proj_id" value="${form.proj_id}"/></c:url>"><spring:message code="documents.top.label" text="Top level"/></a> |</c:if>
	<a href="<c:url value="/proj/wiki/createWikiPage.spr"><c:param name="proj_id" value="${form.proj_id}"/></c:url>"><spring:message code="wiki.create.title" text="New wiki page"/></a>
</p>
<div class="actionBar" id="documentActions"><am:actionLink builder="artifactActionMenuBuilder" subject="${form}"/></div>
<form method="get" action="<c:url value="/proj/doc.do"/>">
	<input type="hidden" name="proj_id" value="${form.proj_id}"/>
	<c:if test="${not empty form.currentDirectory}"><input type="hidden" name="doc_id" value="${form.currentDirectory.id}"/></c:if>
	<input type="text" name="searchPattern" value="<c:out value="${form.searchPattern}"/>"/> <input type="submit" class="button" value="<spring:message code="search.label" text="Search"/>"/>
</form>
<form method="post" action="<c:url value="/proj/doc/browse.do"/>" id="documentListForm">
	<input type="hidden" name="proj_id" value="${form.proj_id}"/>
	<input type="hidden" name="action" value=""/>
	<c:if test="${form.objectType == 5}"><am:actionGenerator builder="reportsActionMenuBuilder" subject="${form}" actionListName="reportActions"><am:actionComboBox actions="${reportActions}" onchange="return codebeamer.selectionAction(this);"/></am:actionGenerator></c:if>
	<table class="displaytag" id="documents">
		<thead><tr><th></th><th><spring:message code="document.name.label"/></th><th><spring:message code="document.type.label"/></th><th><spring:message code="document.version.label"/></th><th><spring:message code="document.fileSize.label"/></th><th><spring:message code="document.lastModifiedBy.tooltip"/></th><th><spring:message code="document.modifications.label"/></th><th></th></tr></thead>
		<c:forEach items="${form.content.list}" var="entry">
			<c:set var="doc" value="${entry['class'].simpleName eq 'ArtifactRevision' ? entry.dto : entry}"/>
			<tr>
				<td><input type="checkbox" name="selectedArtifactIds" value="${doc.id}"/></td>
				<td><a href="<c:url value="${doc.urlLink}"/>"><c:out value="${doc.name}"/></a></td>
				<td><c:choose><c:when test="${doc.typeId == 2}"><spring:message code="document.type.directory"/></c:when><c:when test="${doc.wikiPage}"><spring:message code="document.type.wikiNote"/></c:when><c:otherwise><spring:message code="document.type.file"/></c:otherwise></c:choose></td>
				<td><c:out value="${doc.version}"/></td>
				<td><c:out value="${doc.fileSize}"/></td>
				<td><tag:userLink user_id="${doc.lastModifiedBy.id}"/></td>
				<td><fmt:formatDate value="${doc.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
				<td class="actionLinks"><am:actionLink builder="${form.objectType == 5 ? 'reportsListContextActionMenuBuilder' : 'newSkinArtifactListContextActionMenuBuilder'}" subject="${entry}"/></td>
			</tr>
		</c:forEach>
		<c:if test="${empty form.content.list}"><tr><td colspan="8"><spring:message code="table.nothing.found"/></td></tr></c:if>
	</table>
</form>
</body>
</html>
