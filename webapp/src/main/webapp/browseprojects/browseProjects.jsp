<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- BrowseProjectsController.showSet (/projects/browse.spr): categories (CategoryKey -> ProjectProperties), workingSets
     (working set -> ProjectProperties), editableProjects, deletedProjects, activeProjects, statusOptions, defaultColors,
     activeColoring, anonymous, canVisitWebshop (may create projects), webshopUrl, projectLimitExceededWindowContent,
     defaultTab. The joinable projects tab is /projects/getProjectJoinTab.spr (projectJoinTab.jsp). The menu
     (projectListPageActionMenuBuilder): the project list, new project, working sets and the export of the list. --%>
<html>
<head><title><spring:message code="browse.projects.label"/></title><meta name="module" content="project_browser"/></head>
<body>
<h1><spring:message code="browse.projects.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p>
	<am:actionLink builder="projectListPageActionMenuBuilder"/>
	<a href="<c:url value="/projects/getProjectJoinTab.spr"/>"><spring:message code="project.browser.join.label"/></a>
</p>
<%-- the listed projects, of every status, for the menu's export (codebeamer.projects.exportView) --%>
<form id="projectListExport" action="<c:url value="/projects/export.spr"/>">
	<input type="hidden" name="colorMode" value="statuscolor"/>
	<c:forEach items="${statusOptions}" var="status"><input type="hidden" name="colors" value="${status.key}"/></c:forEach>
</form>
<c:forEach items="${categories}" var="category">
	<h2><spring:message code="project.category.${category.key.name}.label" text="${category.key.name}" htmlEscape="true"/></h2>
	<ul class="projects">
		<c:forEach items="${category.value}" var="properties">
			<li style="border-left: 4px solid ${fn:escapeXml(properties.color)}; padding-left: 4px;">
				<a href="<c:url value="${properties.project.urlLink}"/>"><c:out value="${properties.project.name}"/></a>
				<c:if test="${not empty properties.project.keyName}">(<c:out value="${properties.project.keyName}"/>)</c:if>
				<c:if test="${not empty properties.status}"><span class="status" style="color: ${fn:escapeXml(statusOptions[properties.status])};">&#9679;</span></c:if>
				<c:if test="${not empty editableProjects[properties.project.id]}"><a href="<c:url value="/proj/admin.spr"><c:param name="proj_id" value="${properties.project.id}"/></c:url>"><spring:message code="project.settings.title"/></a></c:if>
			</li>
		</c:forEach>
	</ul>
</c:forEach>
<c:if test="${not empty workingSets}">
	<h2><spring:message code="my.workingsets.label"/></h2>
	<c:forEach items="${workingSets}" var="workingSet">
		<h3><c:out value="${workingSet.key.name}"/></h3>
		<ul class="projects"><c:forEach items="${workingSet.value}" var="properties"><li><a href="<c:url value="${properties.project.urlLink}"/>"><c:out value="${properties.project.name}"/></a></li></c:forEach></ul>
	</c:forEach>
</c:if>
<c:if test="${not empty deletedProjects}">
	<h2><spring:message code="project.browser.removed.label"/></h2>
	<ul class="projects"><c:forEach items="${deletedProjects}" var="project"><li><c:out value="${project.name}"/>
		<a href="<c:url value="/proj/admin.spr"><c:param name="proj_id" value="${project.id}"/><c:param name="options" value="IgnoreDeletedFlag"/></c:url>"><spring:message code="project.settings.title"/></a></li></c:forEach></ul>
</c:if>
<c:if test="${empty activeProjects}"><p><spring:message code="project.browser.none"/></p></c:if>
</body>
</html>
