<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestRunnerController.selectTestCaseRun (GET /testset/testRunner/selectTest.spr?task_id): the test case runs of the run
     (testCaseRunsToRun); choosing one opens it in the runner (selectedTestCaseRunId). --%>
<html>
<head><title><spring:message code="testrunner.selectTest" text="Choose a test case"/></title></head>
<body>
<ul>
<c:forEach items="${testCaseRunsToRun}" var="run">
<li><a href="<c:url value="/testset/testRunner.spr?task_id=${command.task_id}&selectedTestCaseRunId=${run.delegate.id}"/>"><c:out value="${run.delegate.name}"/></a> <span class="subtext"><c:out value="${run.testRunStatus}"/></span></li>
</c:forEach>
</ul>
</body>
</html>
