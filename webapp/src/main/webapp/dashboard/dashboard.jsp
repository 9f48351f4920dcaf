<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A dashboard on its own page (DashboardController.showDashboard, /dashboard/dashboard.spr?dashboardId=&projectId=):
     dashboard, projectId, editable. --%>
<html>
<head><title><c:out value="${dashboard.name}"/></title></head>
<body>
<ui:globalMessages/>
<jsp:include page="/dashboard/dashboardActionMenuBar.jsp"/>
<jsp:include page="/dashboard/dashboardContentAndHeader.jsp"/>
</body>
</html>
