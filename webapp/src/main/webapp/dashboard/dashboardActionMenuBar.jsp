<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The action bar of a dashboard (WikiAjaxEditController renders it; dashboard.jsp includes it): dashboard, projectId,
     editable. Shown as a wiki page (pageRevision), also its menu's paste of a copied widget, its new branch of the
     project's trackers and, on the trackers' home page, their class diagram and traceability browser
     (dashboardActionMenuBuilder). --%>
<div class="actionBar" id="dashboardActionBar">
	<c:if test="${editable}">
		<a href="<c:url value="/dashboard/widgetPicker.spr"><c:param name="dashboardId" value="${dashboard.id}"/></c:url>"><spring:message code="dashboard.add.widget.action.label" text="Add Widget"/></a>
		| <a href="<c:url value="/dashboard/create.spr"><c:param name="parent_id" value="${dashboard.id}"/><c:if test="${not empty projectId}"><c:param name="projectId" value="${projectId}"/></c:if></c:url>"><spring:message code="wiki.child.dashboard.create.label"/></a> |
	</c:if>
	<a href="<c:url value="/proj/wiki/displayWikiPageProperties.spr"><c:param name="doc_id" value="${dashboard.id}"/></c:url>"><spring:message code="document.properties.label"/></a>
	<c:if test="${not empty pageRevision}"><am:actionLink builder="dashboardActionMenuBuilder" subject="${dashboard}" keys="${empty sessionScope.WIDGET_TO_COPY_KEY ? '' : 'pasteWidget,'}createMultiBranch,classDiagram,traceabilityBrowser"/></c:if>
</div>
