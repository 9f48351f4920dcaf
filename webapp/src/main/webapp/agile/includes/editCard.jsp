<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- OverlayIssueEditorController (/cardboard/createIssue.spr, /cardboard/editCard.spr, /ajax/editIssue.spr,
     /planner/createVersion.spr, /planner/duplicateItem.spr) and AjaxIssueEditorController: an item (a card) in an overlay
     of the cardboard or the planner (command addUpdateTaskForm); release: the release of a new item; duplicate: a copy.
     Posts to the handler's own URL; afterwards /agile/includes/close.jsp. --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<c:set var="actionUrl" value="${requestScope['javax.servlet.forward.servlet_path']}"/>
<c:if test="${actionUrl == '/planner/createVersion.spr' or actionUrl == '/planner/duplicateItem.spr'}"><c:set var="actionUrl" value="/cardboard/createIssue.spr"/></c:if>
<html>
<head><title><c:out value="${form.tracker.name}"/>: <c:out value="${empty form.trackerItem.id ? transitionName : form.trackerItem.name}"/></title></head>
<body>
<ui:globalMessages/>
<c:if test="${isLocked}"><p class="warning"><spring:message code="issue.locked.label" text="Locked by"/> <c:out value="${locker.name}"/></p></c:if>
<form action="${pageContext.request.contextPath}${not empty actionUrl ? actionUrl : '/cardboard/createIssue.spr'}" method="post">
<c:if test="${not empty release}"><input type="hidden" name="release" value="${release}"/></c:if>
<c:if test="${duplicate}"><input type="hidden" name="duplicate" value="true"/></c:if>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
