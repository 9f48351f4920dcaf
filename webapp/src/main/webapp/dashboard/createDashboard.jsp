<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A new dashboard (DashboardController, /dashboard/create.spr): the form addDashboardCommand (name, description,
     projectId, trackerId, parent_id: a child dashboard of that page). --%>
<html>
<head><title><spring:message code="dashboard.create.title" text="New dashboard"/></title></head>
<body>
<h1><spring:message code="dashboard.create.title" text="New dashboard"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="addDashboardCommand" method="post" action="${pageContext.request.contextPath}/dashboard/create.spr">
	<c:if test="${not empty addDashboardCommand.projectId}"><form:hidden path="projectId"/></c:if>
	<c:if test="${not empty addDashboardCommand.trackerId}"><form:hidden path="trackerId"/></c:if>
	<c:if test="${not empty addDashboardCommand.parent_id}"><form:hidden path="parent_id"/></c:if>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><form:input path="name" size="60" required="required"/></td></tr>
		<tr><td class="optional"><spring:message code="document.description.label"/>:</td><td><form:textarea path="description" rows="4" cols="60"/></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
