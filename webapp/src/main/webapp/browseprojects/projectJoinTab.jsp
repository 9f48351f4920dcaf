<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- Rendered by BrowseProjectsController.getProjectJoinTab (/projects/getProjectJoinTab.spr[?filter=&page=&pagesize=]):
     request attributes joinableProjects (a page of {project, members}), isAlreadyMember (project id -> true) --%>
<div class="projectJoinTab">
<form method="get" action="<c:url value="/projects/getProjectJoinTab.spr"/>">
	<input type="text" name="filter" value="${fn:escapeXml(param.filter)}" size="20"/> <input type="submit" value="<spring:message code="button.search"/>"/>
</form>
<table class="displaytag" id="joinableProjects">
	<thead><tr><th><spring:message code="project.name.label"/></th><th><spring:message code="project.description.label"/></th><th><spring:message code="Members"/></th><th></th></tr></thead>
	<c:forEach items="${joinableProjects.list}" var="row">
		<c:set var="project" value="${row.project}"/>
		<tr>
			<td><a href="<c:url value="${project.urlLink}"/>"><c:out value="${project.name}"/></a></td>
			<td><c:out value="${project.shortDescription}"/></td>
			<td>${fn:length(row.members)}</td>
			<td><c:choose>
				<c:when test="${isAlreadyMember[project.id]}"><spring:message code="project.browser.member.label"/></c:when>
				<c:otherwise><a href="<c:url value="/proj/applyMembership.spr"><c:param name="targetProjectId" value="${project.id}"/><c:param name="join" value="true"/></c:url>"><spring:message code="project.join.label"/></a></c:otherwise>
			</c:choose></td>
		</tr>
	</c:forEach>
	<c:if test="${empty joinableProjects.list}"><tr><td colspan="4"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
<p class="pager">
	<c:if test="${joinableProjects.pageNumber > 1}"><a href="<c:url value="/projects/getProjectJoinTab.spr"><c:param name="filter" value="${param.filter}"/><c:param name="page" value="${joinableProjects.pageNumber - 1}"/></c:url>"><spring:message code="paging.previous.label"/></a></c:if>
	<c:if test="${joinableProjects.fullListSize > joinableProjects.pageNumber * joinableProjects.objectsPerPage}"><a href="<c:url value="/projects/getProjectJoinTab.spr"><c:param name="filter" value="${param.filter}"/><c:param name="page" value="${joinableProjects.pageNumber + 1}"/></c:url>"><spring:message code="paging.next.label"/></a></c:if>
</p>
</div>
