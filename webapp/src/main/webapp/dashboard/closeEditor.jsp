<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- After a widget was added or changed (DashboardController.addWidget/updateWidget; ?addingNewWidget=true or
     ?widgetId=): widget (the new widget in its container, escaped for JavaScript), columnNumber, isFirst, and the
     editor's dashboardId. Goes back to the dashboard, where the widget shows. --%>
<c:set var="dashboardUrl"><c:url value="/wiki/${not empty dashboardId ? dashboardId : param.dashboardId}"/></c:set>
<html>
<head>
	<title><spring:message code="widget.editor.saved" text="The widget is saved"/></title>
	<meta http-equiv="refresh" content="0; url=${dashboardUrl}"/>
</head>
<body>
<p><spring:message code="widget.editor.saved" text="The widget is saved"/>. <a href="${dashboardUrl}"><spring:message code="dashboard.back.label" text="Back to the dashboard"/></a></p>
</body>
</html>
