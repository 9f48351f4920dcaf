<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- BubbleChartController.getChart (GET /bubblechart/chart.spr?task_id): the items of a release as a bubble chart (chart: its
     markup) over two fields, sized by a third (command BubbleChartForm); colorMap: the items' colors. --%>
<html>
<head><title><spring:message code="cmdb.version.bubbleChart.label" text="Bubble chart"/></title></head>
<body>
<form action="<c:url value="/bubblechart/chart.spr"/>" method="get">
<input type="hidden" name="task_id" value="${command.task_id}"/>
<spring:message code="bubbleChart.xAxis" text="X axis field"/>: <input type="text" name="xAxisFieldId" size="5" value="${command.xAxisFieldId}"/>
<spring:message code="bubbleChart.yAxis" text="Y axis field"/>: <input type="text" name="yAxisFieldId" size="5" value="${command.yAxisFieldId}"/>
<spring:message code="bubbleChart.size" text="Size field"/>: <input type="text" name="bubbleSizeFieldId" size="5" value="${command.bubbleSizeFieldId}"/>
<label><input type="checkbox" name="showClosed" value="true" <c:if test="${command.showClosed}">checked="checked"</c:if>/> <spring:message code="bubbleChart.showClosed" text="Closed items too"/></label>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
</form>
<div class="bubbleChart">${chart}</div>
</body>
</html>
