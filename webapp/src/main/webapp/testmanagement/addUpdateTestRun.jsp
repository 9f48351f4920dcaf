<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TestRunController.showForm / showFormMulti / submit (/proj/tracker/createtestrun.spr?tracker_id&tests|task_id,
     /proj/tracker/createtestrunmultiplesources.spr): a new test run of a test set or of test cases (command
     AddUpdateTestRunCommand: tests, testSetId, testConfigurationsSelected (new runs) or testConfigurationId from testConfigurations, releaseId from releases,
     createTestRunForEachTestCase, runOnlyAcceptedTestCases, saveAndRun). --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><c:out value="${form.tracker.name}"/>: <c:out value="${transitionName}"/></title></head>
<body>
<ui:title header="${form.tracker.name}" description="${not empty testSet ? testSet.name : ''}"/>
<ui:globalMessages/>
<c:if test="${testSetOrTestCaseMissing}"><p class="warning"><spring:message code="tracker.testRun.testSetOrTestCaseMissing" text="The test set or a test case is missing."/></p></c:if>
<form action="<c:url value="/proj/tracker/createtestrun.spr"/>" method="post">
<c:forEach items="${form.tests}" var="test"><input type="hidden" name="tests" value="<c:out value="${test}"/>"/></c:forEach>
<c:if test="${not empty form.testSetId}"><input type="hidden" name="testSetId" value="${form.testSetId}"/></c:if>
<c:if test="${not empty form.orignalTestSetName}"><input type="hidden" name="orignalTestSetName" value="<c:out value="${form.orignalTestSetName}"/>"/></c:if>
<c:if test="${not empty form.removeSelectedChildRuns}"><input type="hidden" name="removeSelectedChildRuns" value="<c:out value="${form.removeSelectedChildRuns}"/>"/></c:if>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<table class="formTableWithSpacing">
<c:if test="${hasPossibleTestConfigurations}">
<tr><td class="${testConfigurationRequired ? 'mandatory' : 'optional'}"><spring:message code="tracker.type.Testconf"/>:</td>
<td><c:choose><c:when test="${form.creatingTestRun}"><c:forEach items="${testConfigurations}" var="conf"><label><input type="checkbox" name="testConfigurationsSelected[${conf.id}]" value="true" <c:if test="${form.testConfigurationsSelected[conf.id] or conf.id == defaultConfiguration}">checked="checked"</c:if>/> <c:out value="${conf.name}"/></label> </c:forEach></c:when>
<c:otherwise><select name="testConfigurationId"><option value=""></option><c:forEach items="${testConfigurations}" var="conf"><option value="${conf.id}" <c:if test="${conf.id == form.testConfigurationId or conf.id == defaultConfiguration}">selected="selected"</c:if>><c:out value="${conf.name}"/></option></c:forEach></select></c:otherwise></c:choose></td></tr>
</c:if>
<c:if test="${hasPossibleReleases}">
<tr><td class="optional"><spring:message code="tracker.type.Release"/>:</td>
<td><select name="releaseId"><option value=""></option><c:forEach items="${releases}" var="release"><option value="${release.id}" <c:if test="${release.id == form.releaseId or release.id == defaultRelease}">selected="selected"</c:if>><c:out value="${release.name}"/></option></c:forEach></select></td></tr>
</c:if>
<tr><td></td><td><input type="hidden" name="_createTestRunForEachTestCase" value="on"/><label><input type="checkbox" name="createTestRunForEachTestCase" value="true" <c:if test="${form.createTestRunForEachTestCase}">checked="checked"</c:if>/> <spring:message code="tracker.testRun.createForEachTestCase" text="One run for each test case"/></label></td></tr>
<tr><td></td><td><input type="hidden" name="_runOnlyAcceptedTestCases" value="on"/><label><input type="checkbox" name="runOnlyAcceptedTestCases" value="true" <c:if test="${form.runOnlyAcceptedTestCases}">checked="checked"</c:if>/> <spring:message code="tracker.testRun.runOnlyAcceptedTestCases" text="Run only accepted test cases"/></label></td></tr>
<c:if test="${form.showIncludeTestsRecursively}"><tr><td></td><td><input type="hidden" name="_includeTestsRecursively" value="on"/><label><input type="checkbox" name="includeTestsRecursively" value="true" <c:if test="${form.includeTestsRecursively}">checked="checked"</c:if>/> <spring:message code="tracker.testRun.includeTestsRecursively" text="The tests below them too"/></label></td></tr></c:if>
<c:if test="${form.creatingTestRun}"><tr><td class="optional"><spring:message code="tracker.testRun.distributeRunsStrategy" text="Runs of the assignees"/>:</td>
<td><select name="distributeRunsStrategy"><c:forEach items="${form.distributeRunsStrategies}" var="strategy"><option value="${strategy}" <c:if test="${strategy == form.distributeRunsStrategy}">selected="selected"</c:if>><spring:message code="tracker.testRun.distributeRunsStrategy.${strategy}" text="${strategy}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${form.restarting}"><tr><td class="optional"><spring:message code="tracker.testRun.rerun.title" text="Run again"/>:</td>
<td><c:forEach items="${form.applicableReRunSelectors}" var="reRun"><label><input type="radio" name="reRunSelectorName" value="${reRun}" <c:if test="${reRun == form.reRunSelectorName}">checked="checked"</c:if>/> <spring:message code="${reRun.messageCode}"/></label> </c:forEach>
<input type="hidden" name="_rerunClearsResults" value="on"/><label><input type="checkbox" name="rerunClearsResults" value="true" <c:if test="${form.rerunClearsResults}">checked="checked"</c:if>/> <spring:message code="tracker.testRun.rerunClearsResults" text="Clear the results"/></label>
<c:if test="${not form.forceCopyOnReRun}"><input type="hidden" name="_restartOnCopy" value="on"/><label><input type="checkbox" name="restartOnCopy" value="true" <c:if test="${form.restartOnCopy}">checked="checked"</c:if>/> <spring:message code="tracker.testRun.restartOnCopy" text="Run a copy"/></label></c:if></td></tr></c:if>
</table>
<c:if test="${not empty smartTestSet.testCases}">
<p><spring:message code="tracker.type.Testcase.plural"/>: <c:forEach items="${smartTestSet.testCases}" var="testCase" varStatus="st"><a href="<c:url value="${testCase.urlLink}"/>"><c:out value="${testCase.name}"/></a><c:if test="${not st.last}">, </c:if></c:forEach></p>
</c:if>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="button" name="saveAndRun" value="<spring:message code="tracker.testRun.saveAndRun" text="Save and Run"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
