<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TestRunnerController.showTestRunner / run (/testset/testRunner.spr?task_id: the test set run): runs the current test
     case (editedTestRun, its steps with results: stepsResults; the test case's fields: testCaseDecorator). The form
     (command TestRunnerCommand) posts actualResults and stepResult per step, the conclusion and the result of the
     test case (defaultResult); navigation moves to another test case, endRunStatus/endRunResult end the run. --%>
<html>
<head><title><spring:message code="testrunner.title" text="Test runner"/></title></head>
<body>
<ui:globalMessages/>
<c:choose>
<c:when test="${empty editedTestRun}"><p class="information"><spring:message code="testrunner.noTestCase" text="There is no test case to run."/></p></c:when>
<c:otherwise>
<h3><a href="<c:url value="${editedTestRun.delegate.urlLink}"/>"><c:out value="${editedTestRun.delegate.name}"/></a>
<span class="subtext"><c:out value="${editedTestRun.testRunStatus}"/> <c:out value="${editedTestRun.testRunResult}"/></span></h3>
<form action="<c:url value="/testset/testRunner.spr"/>" method="post">
<input type="hidden" name="task_id" value="${command.task_id}"/>
<input type="hidden" name="editedTestRunId" value="${command.editedTestRunId}"/>
<input type="hidden" name="timeSpent" value="${command.timeSpent}"/>
<c:if test="${not empty command.uploadConversationId}"><input type="hidden" name="uploadConversationId" value="<c:out value="${command.uploadConversationId}"/>"/></c:if>
<table class="displaytag testRunnerSteps">
<thead><tr><th>#</th><th><spring:message code="testmanagement.testStep.action" text="Action"/></th><th><spring:message code="testmanagement.testStep.expectedResult" text="Expected result"/></th>
<th><spring:message code="testmanagement.testStep.actualResult" text="Actual result"/></th><th><spring:message code="testmanagement.testStep.result" text="Result"/></th></tr></thead>
<tbody>
<c:forEach items="${editedTestRun.stepsResults}" var="step" varStatus="st">
<tr><td>${st.count}</td><td><c:out value="${step.action}"/></td><td><c:out value="${step.expectedResult}"/></td>
<td><textarea name="actualResults" rows="2" cols="30"><c:out value="${step.actualResult}"/></textarea></td>
<td><select name="stepResult"><option value=""></option><c:forEach items="${['PASSED','FAILED','BLOCKED']}" var="r"><option value="${r}" <c:if test="${step.result == r}">selected="selected"</c:if>><spring:message code="testrun.result.${r}.label" text="${r}"/></option></c:forEach></select></td></tr>
</c:forEach>
</tbody>
</table>
<p><spring:message code="testrunner.conclusion.label" text="Conclusion"/>:<br/><textarea name="conclusion" rows="3" cols="80"><c:out value="${command.conclusion}"/></textarea></p>
<p><spring:message code="testrunner.result.label" text="Result of the test case"/>:
<select name="defaultResult"><option value=""></option><c:forEach items="${['PASSED','FAILED','BLOCKED']}" var="r"><option value="${r}" <c:if test="${command.defaultResult == r}">selected="selected"</c:if>><spring:message code="testrun.result.${r}.label" text="${r}"/></option></c:forEach></select></p>
<input type="submit" class="button" name="save" value="<spring:message code="button.save"/>"/>
<input type="submit" class="button" name="nextTextCase" value="<spring:message code="testrunner.saveAndNext" text="Save and next"/>"/>
<button type="submit" class="button" name="pauseRun" value="true"><spring:message code="testrunner.pause" text="Pause"/></button>
<button type="submit" class="button" name="endRunStatus" value="COMPLETED"><spring:message code="testrunner.endRun" text="End the run"/></button>
<a href="<c:url value="/testset/testRunner/selectTest.spr?task_id=${command.task_id}"/>"><spring:message code="testrunner.selectTest" text="Choose a test case"/></a>
</form>
<c:if test="${not empty attachments}"><p><c:forEach items="${attachments}" var="attachment"><a href="<c:url value="/displayDocument/${attachment.dto.name}?task_id=${attachment.trackerItem.id}&artifact_id=${attachment.dto.id}"/>"><c:out value="${attachment.dto.name}"/></a> </c:forEach></p></c:if>
</c:otherwise>
</c:choose>
</body>
</html>
