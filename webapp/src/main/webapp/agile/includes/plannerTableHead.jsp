<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- PlannerIssuesRenderer.renderTableHead (rendered): the head of the planner's item table. --%>
<tr><th><spring:message code="tracker.field.Summary.label" text="Summary"/></th><th><spring:message code="tracker.field.Status.label" text="Status"/></th><th><spring:message code="tracker.field.Assigned to.label" text="Assigned to"/></th>
<th><spring:message code="tracker.field.Story Points.label" text="Story Points"/></th></tr>
