<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- PlannerController.getProjectBacklog (POST /ajax/planner/backlogControls.spr, type filter): the filter of the project
     backlog (pb_filter_text). --%>
<div class="plannerBacklogFilter">
<c:if test="${hasAgileLicense}"><input type="text" name="pb_filter_text" size="30" value="<c:out value="${projectBacklogState.filterText}"/>" placeholder="<spring:message code="planner.backlog.filter" text="Filter"/>"/></c:if>
</div>
