<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="engine" type="com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine" %>
<%@ attribute name="showStatsNumbers" type="java.lang.Boolean" %>
<c:if test="${not empty engine}">
<div class="testingProgressStats">
<span class="percentage">${not empty engine.totalPercentage ? engine.totalPercentage : 0}%</span>
<c:if test="${showStatsNumbers}"><span class="counts"><spring:message code="tags.testingProgressStats.completed" arguments="${engine.numberOfCompletedTestCaseRuns},${engine.totalNumberOfRunsTillFinished}"/></span></c:if>
<span class="timeSpent">${fn:escapeXml(engine.timeSpentHuman)}</span>
</div>
</c:if>
