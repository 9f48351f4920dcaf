<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TestRunnerAddBugController.showEditView / saveRelatedBug (/testmanagement/testRunnerAddBug.spr): a bug found while
     running a test case (command addUpdateTaskForm, prefilled from the run; reportBugCommand: testCaseId,
     bugTemplateId); closeOverlay/issueAdded: the bug was saved. --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><spring:message code="testrunner.reportBug.title" text="Report a bug"/></title></head>
<body>
<c:choose>
<c:when test="${closeOverlay == 'true'}">
<p class="information"><spring:message code="issue.added.label" text="Saved"/>: <a href="<c:url value="${issueAdded.urlLink}"/>"><c:out value="${issueAdded.keyAndId}"/></a> <c:out value="${issueAdded.name}"/></p>
</c:when>
<c:otherwise>
<ui:title header="${form.tracker.name}" description="${transitionName}"/>
<ui:globalMessages/>
<form action="<c:url value="/testmanagement/testRunnerAddBug.spr"/>" method="post">
<c:if test="${not empty reportBugCommand.testCaseId}"><input type="hidden" name="testCaseId" value="${reportBugCommand.testCaseId}"/></c:if>
<c:if test="${not empty reportBugCommand.bugTemplateId}"><input type="hidden" name="bugTemplateId" value="<c:out value="${reportBugCommand.bugTemplateId}"/>"/></c:if>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
