<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestRunnerAddBugController.selectTrackerForAddingBug / onSelectedTrackerForAddingBug
     (/testmanagement/selectTrackerForAddBug.spr): the tracker a bug found by the test runner goes to (trackersByProject;
     command ReportBugCommand: tracker_id, testCaseId, bugTemplateId), then the bug's editor. --%>
<html>
<head><title><spring:message code="testrunner.reportBug.title" text="Report a bug"/></title></head>
<body>
<form action="${not empty submitUrl ? submitUrl : pageContext.request.contextPath.concat('/testmanagement/selectTrackerForAddBug.spr')}" method="post">
<input type="hidden" name="testCaseId" value="${command.testCaseId}"/>
<input type="hidden" name="bugTemplateId" value="<c:out value="${command.bugTemplateId}"/>"/>
<select name="tracker_id"><option value=""></option>
<c:forEach items="${trackersByProject}" var="entry"><optgroup label="<c:out value="${entry.key.name}"/>"><c:forEach items="${entry.value}" var="tracker"><option value="${tracker.id}" <c:if test="${tracker.id == selectedTrackerId}">selected="selected"</c:if>><c:out value="${tracker.name}"/></option></c:forEach></optgroup></c:forEach>
</select>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
</body>
</html>
