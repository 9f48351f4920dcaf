<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /sysadmin/documentsSummary.do: the document storage of all projects (tag:allProjectsDocumentSummary; with
     emptyTrash=true and projectIds the trash of the chosen projects is emptied first). Each project links to its
     document repository (mount point) page. --%>
<tag:allProjectsDocumentSummary var="summary" emptyTrash="${param.emptyTrash == 'true'}" projectIds="${param.projectIds}"/>
<html>
<head><title><spring:message code="sysadmin.documentsSummary.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.documentsSummary.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<table class="displaytag" id="documentsSummary">
	<thead><tr><th><spring:message code="project.name.label"/></th><th><spring:message code="sysadmin.documentsSummary.files.label"/></th><th><spring:message code="sysadmin.documentsSummary.dirs.label"/></th><th><spring:message code="sysadmin.documentsSummary.usedSize.label"/></th><th><spring:message code="sysadmin.documentsSummary.trash.label"/></th><th><spring:message code="sysadmin.mountPoint.label"/></th><th></th></tr></thead>
	<c:forEach items="${summary.projects}" var="row">
	<tr>
		<td><c:out value="${row.project.name}"/></td>
		<td>${row.filesInUse} (${row.filesInTrash})</td>
		<td>${row.dirsInUse} (${row.dirsInTrash})</td>
		<td><tag:fileSizeFormat value="${row.usedSize}"/></td>
		<td><tag:fileSizeFormat value="${row.trashSize}"/></td>
		<td><a href="<c:url value="/sysadmin/setProjectMountPoint.do"><c:param name="proj_id" value="${row.project.id}"/></c:url>"><c:out value="${empty row.project.mountPoint ? '-' : row.project.mountPoint}"/></a></td>
		<td><c:if test="${row.filesInTrash > 0 or row.dirsInTrash > 0}"><a href="<c:url value="/sysadmin/documentsSummary.do"><c:param name="emptyTrash" value="true"/><c:param name="projectIds" value="${row.project.id}"/></c:url>" onclick="return confirm('<spring:message code="sysadmin.documentsSummary.emptyTrash.confirm" javaScriptEscape="true"/>');"><spring:message code="sysadmin.documentsSummary.emptyTrash.label"/></a></c:if></td>
	</tr>
	</c:forEach>
	<tr class="total"><td><spring:message code="sysadmin.documentsSummary.total.label"/></td><td>${summary.totalFilesInUse} (${summary.totalFilesInTrash})</td><td>${summary.totalDirsInUse} (${summary.totalDirsInTrash})</td>
		<td><tag:fileSizeFormat value="${summary.totalUsedSize}"/></td><td><tag:fileSizeFormat value="${summary.totalTrashSize}"/></td><td></td><td></td></tr>
</table>
</body>
</html>
