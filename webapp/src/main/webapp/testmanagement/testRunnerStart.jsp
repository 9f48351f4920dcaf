<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestRunnerController.testRunnerStart (/testmanagement/testRunnerWarnNonAccepted.spr): the run has test cases that are
     not accepted; running them anyway goes through executeAction (the runner's start), or
     POST /testmanagement/forceRunningNonAcceptedTestCases.spr. --%>
<html>
<head><title><spring:message code="testrunner.title" text="Test runner"/></title></head>
<body>
<p class="warning"><spring:message code="testrunner.nonAccepted.warning" text="Some test cases of this run are not accepted."/></p>
<form action="<c:url value="/testmanagement/forceRunningNonAcceptedTestCases.spr"/>" method="post">
<input type="hidden" name="task_id" value="${command.task_id}"/>
<input type="submit" class="button" value="<spring:message code="testrunner.nonAccepted.runAnyway" text="Run them anyway"/>"/>
</form>
<c:if test="${not empty executeAction}"><p>${executeAction.renderAsHTMLLink(pageContext.request, false, false, false, '', '')}</p></c:if>
</body>
</html>
