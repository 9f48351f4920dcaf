<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.getTrackerConfiguration (GET /proj/tracker/configuration.spr) and setTrackerConfiguration (POST):
     the tracker's configuration: general settings, fields, permissions, workflow, escalation, notifications.
     Each part is edited on its own screen (the links); this page shows what is configured. --%>
<html>
<head><title><spring:message code="tracker.configuration.label" text="Configuration"/>: <c:out value="${trackerName}"/></title></head>
<body>
<ui:title header="${trackerName}" description="${TrackerTypeName}"/>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not empty baseline}"><p class="warning"><spring:message code="tracker.baseline.label" text="Baseline"/>: <c:out value="${baseline.name}"/></p></c:if>
<c:if test="${linkedLayout}"><p class="information"><spring:message code="tracker.template.linked" text="The configuration is inherited from the template"/>: ${templateTrackerName}</p></c:if>

<h3><spring:message code="tracker.settings.title" text="General"/></h3>
<table class="propertyTable">
<tr><td><spring:message code="tracker.name.label"/>:</td><td>${trackerName}</td></tr>
<tr><td><spring:message code="tracker.keyName.label"/>:</td><td><c:out value="${tracker.keyName}"/></td></tr>
<tr><td><spring:message code="tracker.type.label" text="Type"/>:</td><td><c:out value="${TrackerTypeName}"/> (<spring:message code="tracker.type.${tracker.type.name}" text="${tracker.type.name}"/>)</td></tr>
<tr><td><spring:message code="tracker.description.label"/>:</td><td><c:out value="${trackerDesc}"/></td></tr>
<tr><td><spring:message code="tracker.usingWorkflow.label" text="Workflow"/>:</td><td>${tracker.usingWorkflow}</td></tr>
</table>
<c:if test="${canAdminTracker}"><p><a href="<c:url value="/proj/tracker/editTracker.spr?tracker_id=${tracker_id}"/>"><spring:message code="button.edit"/></a></p></c:if>

<h3><spring:message code="tracker.fields.label" text="Fields"/></h3>
<table class="displaytag">
<thead><tr><th>#</th><th><spring:message code="tracker.field.label.label" text="Label"/></th><th><spring:message code="tracker.field.type.label" text="Type"/></th><th><spring:message code="tracker.field.listable.label" text="List"/></th><th><spring:message code="tracker.field.required.label" text="Mandatory"/></th></tr></thead>
<tbody>
<c:forEach items="${trackerFields}" var="field"><c:if test="${not field.hidden}">
<tr><td>${field.id}</td><td><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/></td><td><spring:message code="tracker.field.valueType.${field.typeName}.label" text="${field.typeName}"/></td><td>${field.listable}</td><td>${field.required}</td></tr>
</c:if></c:forEach>
</tbody>
</table>
<c:if test="${canAdminTracker}"><p><a href="<c:url value="/proj/tracker/layout.spr?tracker_id=${tracker_id}"/>"><spring:message code="tracker.fields.edit.label" text="Edit the fields"/></a></p></c:if>

<h3><spring:message code="tracker.permissions.label" text="Permissions"/></h3>
<p><a href="<c:url value="/proj/tracker/permissions.spr?tracker_id=${tracker_id}"/>"><spring:message code="tracker.permissions.edit.label" text="Edit the permissions"/></a></p>

<h3><spring:message code="tracker.stateTransitions.label" text="State transitions"/></h3>
<table class="displaytag">
<thead><tr><th><spring:message code="tracker.transition.name.label" text="Name"/></th><th><spring:message code="tracker.transition.from.label" text="From"/></th><th><spring:message code="tracker.transition.to.label" text="To"/></th></tr></thead>
<tbody>
<c:forEach items="${transitions}" var="transition">
<tr><td><a href="<c:url value="/proj/tracker/stateTransition.spr?tracker_id=${tracker_id}&transitionId=${transition.id}"/>"><c:out value="${transition.name}"/></a></td>
<td><c:out value="${transition.fromStatusName}"/></td><td><c:out value="${transition.toStatusName}"/></td></tr>
</c:forEach>
</tbody>
</table>
<c:if test="${canAdminTracker}"><p><a href="<c:url value="/proj/tracker/stateTransitions.spr?tracker_id=${tracker_id}"/>"><spring:message code="tracker.stateTransitions.edit.label" text="Edit the workflow"/></a>
 | <a href="<c:url value="/proj/tracker/workflowGraph.spr?tracker_id=${tracker_id}"/>"><spring:message code="tracker.workflow.graph.label" text="Workflow diagram"/></a></p></c:if>

<c:if test="${not empty escalationsJSON}">
<h3><spring:message code="tracker.escalation.label" text="Escalation"/></h3>
<jsp:include page="/bugs/tracker/adminEscalation.jsp"/>
</c:if>

<c:if test="${not empty notificationsUrl}">
<h3><spring:message code="tracker.notification.label" text="Notifications"/></h3>
<c:set var="jsonEditorId" value="notifications" scope="request"/>
<c:set var="jsonEditorUrl" value="${notificationsUrl}" scope="request"/>
<c:set var="jsonEditorValue" value="${notificationsJSON}" scope="request"/>
<c:set var="jsonEditorReadOnly" value="${not canSubscribeSelf and not canSubscribeOthers}" scope="request"/>
<jsp:include page="/bugs/includes/jsonEditor.jsp"/>
</c:if>

<form action="${configurationUrl}" method="post">
<input type="hidden" name="tracker_id" value="${tracker_id}"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.back" text="Back"/>"/>
</form>
</body>
</html>
