<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- Rendered by BrowseProjectsController.getProjectInfo (/ajax/projects/getProjectInfo.spr?projectId=): request
     attributes projectId, statusDescription (wiki markup of the project's status), bugTrackerIds --%>
<div class="projectInfo" data-project-id="${projectId}" data-bug-tracker-ids="${bugTrackerIds}">
	<c:if test="${not empty statusDescription}"><div class="statusDescription"><c:out value="${statusDescription}"/></div></c:if>
	<p><a href="<c:url value="/proj/members.spr"><c:param name="proj_id" value="${projectId}"/></c:url>"><spring:message code="Members"/></a></p>
</div>
