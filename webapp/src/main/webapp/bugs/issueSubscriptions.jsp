<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerNotificationController.getTrackerItemNotificationConfiguration (GET /notifications.spr?task_id): who is
     notified of the item's changes (notificationsJSON), saved as JSON to notificationsUrl. --%>
<html>
<head><title><spring:message code="tracker.notification.label" text="Notifications"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}"/>
<c:set var="jsonEditorId" value="notifications" scope="request"/>
<c:set var="jsonEditorUrl" value="${notificationsUrl}" scope="request"/>
<c:set var="jsonEditorValue" value="${notificationsJSON}" scope="request"/>
<c:set var="jsonEditorReadOnly" value="${not canSubscribeSelf and not canSubscribeOthers}" scope="request"/>
<jsp:include page="/bugs/includes/jsonEditor.jsp"/>
</body>
</html>
