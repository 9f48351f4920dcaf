<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- ProjectTrackerConfigurationController (GET/POST /proj/admin/trackersConfiguration.spr): the order of the project's trackers on
     its tracker list (projectTrackerConfig: ProjectTrackerConfigurationCommand; trackerOrder: ids separated by
     commas); reload: saved, the page under the overlay is reloaded. --%>
<html>
<head><title><spring:message code="project.trackers.order.title" text="Order of the trackers"/></title></head>
<body>
<ui:globalMessages/>
<c:if test="${reload}"><script type="text/javascript">if (window.parent !== window) { window.parent.location.reload(); }</script></c:if>
<form action="<c:url value="/proj/admin/trackersConfiguration.spr"/>" method="post">
<input type="hidden" name="proj_id" value="${projectTrackerConfig.proj_id}"/>
<p><c:forEach items="${projectTrackerConfig.orderOptions}" var="option">
<label><input type="radio" name="orderOfTrackers" value="${option}" <c:if test="${option == projectTrackerConfig.orderOfTrackers}">checked="checked"</c:if>/> <spring:message code="project.trackers.order.${option}" text="${option}"/></label>
</c:forEach></p>
<p><spring:message code="project.trackers.order.custom.label" text="Custom order (tracker ids)"/>: <input type="text" name="trackerOrder" size="60" value="<c:out value="${projectTrackerConfig.trackerOrder}"/>"/></p>
<c:if test="${not empty trackers}"><ul><c:forEach items="${trackers}" var="tracker"><li>${tracker.id}: <c:out value="${tracker.name}"/></li></c:forEach></ul></c:if>
<c:if test="${canUpdate}"><input type="submit" class="button" value="<spring:message code="button.save"/>"/></c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
