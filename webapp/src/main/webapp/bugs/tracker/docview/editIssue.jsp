<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- DocumentViewOverlayIssueController (GET/POST /docview/createIssue.spr?tracker_id[&parent_id|before|after]): a new item
     of the document view, in an overlay (command addUpdateTaskForm); after saving /bugs/tracker/docview/close.jsp. --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><c:out value="${form.tracker.name}"/>: <c:out value="${transitionName}"/></title></head>
<body>
<ui:globalMessages/>
<form action="<c:url value="/docview/createIssue.spr"/>" method="post">
<input type="hidden" name="isPopup" value="true"/>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
