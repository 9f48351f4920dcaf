<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Who is notified about documents (ArtifactController.showMultipleArtifactNotifications, /proj/doc/notifications.spr?selectedArtifactIds=):
     artifacts, notifyOnRead, notifyOnWrite (the subscribers), canSubscribeSelf, canSubscribeOthers, canModifyPermission,
     artifactNotificationssUrl (changes are posted there as JSON), project, referrer, notOnlyDirectory, hasDirectory. --%>
<html>
<head><title><spring:message code="documents.notifications.label" text="Notifications"/></title></head>
<body>
<h1><spring:message code="documents.notifications.label" text="Notifications"/></h1>
<ui:globalMessages/>
<ul id="artifacts"><c:forEach items="${artifacts}" var="artifact"><li><a href="<c:url value="${artifact.urlLink}"/>"><c:out value="${artifact.name}"/></a></li></c:forEach></ul>
<p><spring:message code="documents.notify.read" text="On read"/>: <c:out value="${notifyOnRead}"/></p>
<p><spring:message code="documents.notify.write" text="On change"/>: <c:out value="${notifyOnWrite}"/></p>
<c:if test="${not empty referrer}"><p><a href="<c:out value="${referrer}"/>"><spring:message code="button.back" text="Back"/></a></p></c:if>
</body>
</html>
