<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- The item editor: AddUpdateTaskController (/proj/tracker/submitNew.spr, /proj/tracker/addUpdateTrackerItem.spr,
     /proj/tracker/newIssue.spr, /proj/cmdb/...) and the other handlers of BaseAddUpdateTaskController that use it
     (risk, mitigation, service desk, test run, document view, test runner bugs). The form posts back to the handler's
     own URL: SUBMIT saves, SUBMIT_AND_NEW saves and opens a new one, _cancel goes back. closeOverlay/issueAdded: the
     test runner's bug was saved. --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<c:set var="actionUrl" value="${requestScope['javax.servlet.forward.servlet_path']}"/>
<html>
<head><title><c:out value="${form.tracker.name}"/>: <c:out value="${empty form.trackerItem.id ? transitionName : form.trackerItem.name}"/></title></head>
<body>
<c:if test="${closeOverlay == 'true'}"><p class="information"><spring:message code="issue.added.label" text="Saved"/>: <a href="<c:url value="${issueAdded.urlLink}"/>"><c:out value="${issueAdded.keyAndId}"/></a></p></c:if>
<ui:title header="${form.tracker.name}" description="${transitionName}"/>
<ui:globalMessages/>
<c:if test="${locked or isLocked}"><p class="warning"><spring:message code="issue.locked.label" text="Locked by"/> <c:out value="${locker.name}"/></p></c:if>
<form id="addUpdateTaskForm" action="${pageContext.request.contextPath}${not empty actionUrl ? actionUrl : '/proj/tracker/submitNew.spr'}" method="post">
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<c:if test="${empty form.trackerItem.id and canSubmitNew}"><input type="submit" class="button" name="SUBMIT_AND_NEW" value="<spring:message code="issue.saveAndNew.label" text="Save and New"/>"/></c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
