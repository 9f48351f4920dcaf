<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.oblavel.codebeamer.controller.ControllerUtils,com.oblavel.codebeamer.manager.TrackerManager" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The CMDB categories of a project (Struts /proj/cmdb.do?proj_id=, a forward to this page): the project of the request
     (PROJECT_DTO) and its categories (TrackerManager.findByProject with cmdb true). The menus: the page's
     (categoryListPageActionMenuBuilder: New Category; its cut, copy, paste and delete name no server call) and each
     category's (categoryListContextActionMenuBuilder: its items, its settings). --%>
<c:set var="project" value="${requestScope.PROJECT_DTO}"/>
<%
	Object project = request.getAttribute("PROJECT_DTO");
	if (project != null) {
		request.setAttribute("categories", TrackerManager.getInstance().findByProject(ControllerUtils.getCurrentUser(request), (com.oblavel.codebeamer.persistence.dto.ProjectDto) project, Boolean.TRUE));
	}
%>
<html>
<head><title><spring:message code="cmdb.categories.label"/></title><meta name="module" content="cmdb"/></head>
<body>
<h1><spring:message code="cmdb.categories.label"/><c:if test="${not empty project}">: <c:out value="${project.name}"/></c:if></h1>
<ui:globalMessages/>
<p><am:actionLink builder="categoryListPageActionMenuBuilder" keys="createNewCategory"/></p>
<table class="displaytag" id="categories">
	<thead><tr><th><spring:message code="cmdb.category.label" text="Category"/></th><th><spring:message code="document.description.label"/></th><th></th></tr></thead>
	<c:forEach items="${categories}" var="category">
		<tr>
			<td><a href="<c:url value="${category.urlLink}"/>"><c:out value="${category.name}"/></a></td>
			<td><c:out value="${category.description}"/></td>
			<td><am:actionLink builder="categoryListContextActionMenuBuilder" subject="${category}" keys="viewConfigItems,customizeTracker"/></td>
		</tr>
	</c:forEach>
	<c:if test="${empty categories}"><tr><td colspan="3"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
