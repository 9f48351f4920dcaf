<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="engine" type="com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine" %>
<%@ attribute name="id" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="hideTotal" type="java.lang.Boolean" %>
<%@ attribute name="showPercentages" type="java.lang.Boolean" %>
<%@ attribute name="showCounts" type="java.lang.Boolean" %>
<c:if test="${not empty engine}">
<c:set var="testingPercentage" value="${not empty engine.totalPercentage ? engine.totalPercentage : 0}"/>
<div<c:if test="${not empty id}"> id="${fn:escapeXml(id)}"</c:if> class="testingProgressBar" title="${fn:escapeXml(title)}">
<div class="segment green" style="display: inline-block; width: ${testingPercentage}%;">&nbsp;</div>
<c:if test="${showPercentages or not hideTotal}"><span class="percentage">${testingPercentage}%</span></c:if>
<c:if test="${showCounts}"><span class="counts">${engine.numberOfCompletedTestCaseRuns} / ${engine.totalNumberOfRunsTillFinished}</span></c:if>
</div>
</c:if>
