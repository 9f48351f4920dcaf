<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The editor of a dashboard widget (DashboardController: /dashboard/widgetEditor.spr?dashboardId=&widgetType= for a new
     widget, ?dashboardId=&widgetId= for an existing one; the form goes to /dashboard/addWidget.spr or
     /dashboard/updateWidget.spr and comes back here with the messages when it is refused): editorForm (the widget's
     own fields, rendered by its editor renderer: params[<attribute>]), widget, widgetTitle, isAddingWidget/newWidget,
     widgetType, widgetId, dashboardId, projectId, columnNumber, rowNumber, dashboardUrl, isLivePreviewWidget,
     widgetPreview. The title is required. --%>
<c:set var="adding" value="${isAddingWidget or newWidget}"/>
<c:set var="title" value="${not empty param.title ? param.title : (not empty widget.title ? widget.title : widgetTitle)}"/>
<html>
<head><title><c:out value="${widgetTitle}"/></title></head>
<body>
<h1><c:out value="${widgetTitle}"/></h1>
<p><a href="${dashboardUrl}"><spring:message code="dashboard.back.label" text="Back to the dashboard"/></a></p>
<ui:globalMessages/>
<form method="post" action="<c:url value="${adding ? '/dashboard/addWidget.spr' : '/dashboard/updateWidget.spr'}"/>">
	<input type="hidden" name="dashboardId" value="${dashboardId}"/>
	<c:if test="${not empty projectId}"><input type="hidden" name="projectId" value="${projectId}"/></c:if>
	<c:choose>
		<c:when test="${adding}">
			<input type="hidden" name="widgetType" value="<c:out value="${widgetType}"/>"/>
			<input type="hidden" name="columnNumber" value="${empty columnNumber ? 0 : columnNumber}"/>
			<input type="hidden" name="rowNumber" value="${empty rowNumber ? 0 : rowNumber}"/>
		</c:when>
		<c:otherwise><input type="hidden" name="widgetId" value="<c:out value="${not empty widgetId ? widgetId : widget.id}"/>"/></c:otherwise>
	</c:choose>
	<table class="formTableWithSpacing widgetEditor">
		<tr><td class="mandatory"><spring:message code="widget.editor.field.label.title" text="Title"/>:</td><td><input type="text" name="title" size="60" value="<c:out value="${title}"/>"/></td></tr>
		<tr><td class="optional"><spring:message code="widget.editor.field.label.color" text="Color"/>:</td><td><input type="text" name="color" size="10" value="<c:out value="${widget.color}"/>"/></td></tr>
		<tr><td class="optional"><spring:message code="widget.editor.field.label.headerHidden" text="Hide header"/>:</td><td><input type="checkbox" name="headerHidden" value="true"<c:if test="${widget.headerHidden}"> checked="checked"</c:if>/></td></tr>
		${editorForm}
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<a href="${dashboardUrl}"><spring:message code="button.cancel"/></a>
</form>
<c:if test="${isLivePreviewWidget and not empty widgetPreview}">
	<h3><spring:message code="widget.editor.preview.label" text="Preview"/></h3>
	<div class="widgetPreview">${widgetPreview}</div>
</c:if>
</body>
</html>
