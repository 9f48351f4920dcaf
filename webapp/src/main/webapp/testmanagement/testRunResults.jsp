<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- TestRunController.createTestCaseRunResult (GET /ajax/testrun/testRunResults.spr?task_id): the results of a test run,
     through the TestRunResults wiki plugin (testRunResultsParams: its parameters, testRunId first). --%>
<div class="testRunResults" data-item-id="${testRunItem.id}">
<tag:transformText value="[{TestRunResults ${testRunResultsParams}}]" format="W" owner="${testRunItem}"/>
</div>
