<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- AjaxIssueEditorController.showForm (GET /trackers/ajax/getIssueProperties.spr; rendered): an item's editable fields in
     the document view's side panel (command addUpdateTaskForm), saved by POST /trackers/ajax/saveIssueProperties.spr,
     which answers JSON. --%>
<form class="editIssueProperties" onsubmit="var f = this; fetch('<c:url value="/trackers/ajax/saveIssueProperties.spr"/>', {method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(f))}).then(function(r) { return r.text(); }).then(function(t) { f.querySelector('.saveResult').textContent = t; }); return false;">
<c:if test="${isLocked}"><p class="warning"><spring:message code="issue.locked.label" text="Locked by"/> <c:out value="${locker.name}"/></p></c:if>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/> <span class="saveResult"></span>
</form>
