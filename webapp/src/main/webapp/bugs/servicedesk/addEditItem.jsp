<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- CreateServiceDeskItemController (GET/POST /servicedesk/addItem.spr?tracker_id): a new service desk request
     (command addUpdateTaskForm); trackerSettings: the tracker's service desk title and description, fieldSettings:
     the labels the service desk gives the fields. --%>
<%-- the configured title, or the key of the default (sysadmin.serviceDesk.title.default) --%>
<spring:message var="deskTitle" code="${serviceDeskTitle}" text="${serviceDeskTitle}" htmlEscape="true"/>
<html>
<head><title>${deskTitle}: <c:out value="${trackerTitle}"/></title></head>
<body>
<ui:title header="${trackerSettings.title}" description="${trackerSettings.description}"/>
<ui:globalMessages/>
<form action="<c:url value="/servicedesk/addItem.spr"/>" method="post">
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="tracker.serviceDesk.submit.button" text="Submit"/>"/>
<a href="<c:url value="/servicedesk/serviceDesk.spr"/>"><spring:message code="button.cancel"/></a>
</form>
</body>
</html>
