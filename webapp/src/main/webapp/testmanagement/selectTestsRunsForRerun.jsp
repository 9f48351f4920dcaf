<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestRunController.selectTestRunsForRerun (GET /proj/tracker/testmanagement/selectTestRunsForRerun.spr?task_id): the
     test case runs of a test set run (the item's children, as the item page lists them: subTasks) to run again; the
     chosen ones go to the test run form (/proj/tracker/createtestrun.spr?task_id, removeSelectedChildRuns). --%>
<html>
<head><title><spring:message code="tracker.testRun.rerun.title" text="Run again"/></title></head>
<body>
<form action="<c:url value="/proj/tracker/createtestrun.spr"/>" method="get">
<input type="hidden" name="task_id" value="${param.task_id}"/>
<ul>
<c:forEach items="${subTasks.list}" var="run"><li><label><input type="checkbox" name="removeSelectedChildRuns" value="${run.id}"/> <c:out value="${run.keyAndId}"/> <c:out value="${run.name}"/> <span class="subtext"><c:out value="${run.status.name}"/></span></label></li></c:forEach>
</ul>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
</body>
</html>
