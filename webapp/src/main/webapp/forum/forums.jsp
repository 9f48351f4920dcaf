<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.oblavel.codebeamer.controller.ControllerUtils,com.oblavel.codebeamer.manager.TrackerManager" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The forums of a project (Struts /proj/forum.do?proj_id=, a forward to this page): the project of the request
     (PROJECT_DTO) and its trackers of the forum type (TrackerTypeDto.FORUM_POST, 100), each opened with
     /proj/forum/browseForum.do?forum_id=. The menus: the page's (forumsPageActionMenuBuilder: new forum; its cut, copy,
     paste and delete name no server call) and each forum's (forumsListContextActionMenuBuilder: new topic, customize). --%>
<c:set var="project" value="${requestScope.PROJECT_DTO}"/>
<%
	Object project = request.getAttribute("PROJECT_DTO");
	if (project != null) {
		request.setAttribute("trackers", TrackerManager.getInstance().findByProject(ControllerUtils.getCurrentUser(request), (com.oblavel.codebeamer.persistence.dto.ProjectDto) project));
	}
%>
<html>
<head><title><spring:message code="forums.title" text="Forums"/></title></head>
<body>
<h1><spring:message code="forums.title" text="Forums"/><c:if test="${not empty project}">: <c:out value="${project.name}"/></c:if></h1>
<ui:globalMessages/>
<p><am:actionLink builder="forumsPageActionMenuBuilder" subject="${project}" keys="newForum"/></p>
<table class="displaytag" id="forums">
	<thead><tr><th><spring:message code="forum.label" text="Forum"/></th><th><spring:message code="document.description.label"/></th><th></th></tr></thead>
	<c:forEach items="${trackers}" var="forum">
		<c:if test="${forum.type.id == 100}">
			<tr>
				<td><a href="<c:url value="/proj/forum/browseForum.do"><c:param name="forum_id" value="${forum.id}"/></c:url>"><c:out value="${forum.name}"/></a></td>
				<td><c:out value="${forum.description}"/></td>
				<td><am:actionLink builder="forumsListContextActionMenuBuilder" subject="${forum}"/></td>
			</tr>
		</c:if>
	</c:forEach>
</table>
</body>
</html>
