<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The widgets that can be added to a dashboard (WidgetPickerController, /dashboard/widgetPicker.spr?dashboardId=):
     widgetsByCategory (category -> widget informations: type, name, shortDescription), dashboardId, columnNumber,
     rowNumber, dashboardUrl. A widget is chosen by opening its editor (/dashboard/widgetEditor.spr?widgetType=). --%>
<html>
<head><title><spring:message code="dashboard.add.widget.action.label" text="Add Widget"/></title></head>
<body>
<h1><spring:message code="dashboard.add.widget.action.label" text="Add Widget"/></h1>
<p><a href="${dashboardUrl}"><spring:message code="dashboard.back.label" text="Back to the dashboard"/></a></p>
<c:forEach items="${widgetsByCategory}" var="category">
	<h3><spring:message code="dashboard.widget.category.${category.key}" text="${category.key}"/></h3>
	<ul class="widgetList">
		<c:forEach items="${category.value}" var="widgetInfo">
			<li><a href="<c:url value="/dashboard/widgetEditor.spr"><c:param name="dashboardId" value="${dashboardId}"/><c:param name="widgetType" value="${widgetInfo.type}"/><c:param name="columnNumber" value="${columnNumber}"/><c:param name="rowNumber" value="${rowNumber}"/></c:url>"><spring:message code="${widgetInfo.name}" text="${widgetInfo.name}"/></a>
				<c:if test="${not empty widgetInfo.shortDescription}"> - <spring:message code="${widgetInfo.shortDescription}" text="${widgetInfo.shortDescription}"/></c:if></li>
		</c:forEach>
	</ul>
</c:forEach>
</body>
</html>
