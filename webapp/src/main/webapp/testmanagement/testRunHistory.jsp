<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- TestRunHistoryController.testRunHistory (/ajax/testmanagement/testRunHistory.spr?task_id): the runs of a test case or
     test set (testRuns: a page of items, testRunMap: their TestRun), filtered by release, configuration, assignee and
     date (releases, configurations, assignees; command TestRunHistoryCommand). --%>
<div class="testRunHistory">
<form action="<c:url value="/ajax/testmanagement/testRunHistory.spr"/>" method="get">
<input type="hidden" name="task_id" value="${command.task_id}"/>
<select name="releaseId"><option value=""><spring:message code="tracker.type.Release"/></option><c:forEach items="${releases}" var="r"><option value="${r.id}" <c:if test="${r.id == command.releaseId}">selected="selected"</c:if>><c:out value="${r.name}"/></option></c:forEach></select>
<select name="configurationId"><option value=""><spring:message code="tracker.type.Testconf"/></option><c:forEach items="${configurations}" var="r"><option value="${r.id}" <c:if test="${r.id == command.configurationId}">selected="selected"</c:if>><c:out value="${r.name}"/></option></c:forEach></select>
<select name="assigneeId"><option value=""><spring:message code="tracker.field.Assigned to.label" text="Assigned to"/></option><c:forEach items="${assignees}" var="r"><option value="${r.id}" <c:if test="${r.id == command.assigneeId}">selected="selected"</c:if>><c:out value="${r.name}"/></option></c:forEach></select>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
<table class="displaytag">
<thead><tr><th><spring:message code="tracker.type.Testrun" text="Test Run"/></th><th><spring:message code="tracker.field.Status.label" text="Status"/></th><th><spring:message code="testmanagement.testStep.result" text="Result"/></th><th><spring:message code="tracker.field.Modified at.label" text="Modified at"/></th></tr></thead>
<tbody>
<c:forEach items="${testRuns.list}" var="run">
<tr><td><a href="<c:url value="${run.urlLink}"/>"><c:out value="${run.keyAndId}"/></a> <c:out value="${run.name}"/></td><td><c:out value="${run.status.name}"/></td>
<td><c:out value="${testRunMap[run].testRunResult}"/></td><td><tag:dateFormat value="${run.modifiedAt}"/></td></tr>
</c:forEach>
<c:if test="${empty testRuns.list}"><tr><td colspan="4"><spring:message code="testmanagement.testRuns.none" text="No runs"/></td></tr></c:if>
</tbody>
</table>
</div>
