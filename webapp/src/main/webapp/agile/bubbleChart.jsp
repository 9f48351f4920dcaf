<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- BubbleChartController.getChart (GET /bubblechart/chart.spr?task_id): the items of a release (subject) as a bubble chart
     (chart: the markup of the BubbleVisualization plugin, rendered here) over two fields, sized by a third, chosen among
     the items' numeric fields (possibleFields; command BubbleChartForm); colorMap: the items' colors (the legend). --%>
<html>
<head><title><spring:message code="cmdb.version.bubbleChart.label" text="Bubble chart"/></title></head>
<body>
<form action="<c:url value="/bubblechart/chart.spr"/>" method="get">
<input type="hidden" name="task_id" value="${command.task_id}"/>
<c:forEach items="${['xAxisFieldId', 'yAxisFieldId', 'bubbleSizeFieldId']}" var="dimension" varStatus="index">
<spring:message code="${index.index == 0 ? 'bubbleChart.xAxis' : index.index == 1 ? 'bubbleChart.yAxis' : 'bubbleChart.size'}"/>:
<select name="${dimension}"><c:forEach items="${possibleFields}" var="field"><option value="${field.id}" <c:if test="${field.id == command[dimension]}">selected="selected"</c:if>><c:out value="${field.label}"/></option></c:forEach></select>
</c:forEach>
<label><input type="checkbox" name="showClosed" value="true" <c:if test="${command.showClosed}">checked="checked"</c:if>/> <spring:message code="bubbleChart.showClosed" text="Closed items too"/></label>
<input type="submit" class="button" value="<spring:message code="button.show" text="Show"/>"/>
</form>
<div class="bubbleChart"><tag:transformText value="${chart}" format="W" owner="${subject}"/></div>
<ul class="bubbleChartLegend"><c:forEach items="${colorMap}" var="entry"><li><span style="background-color: #${entry.value};">&nbsp;&nbsp;&nbsp;</span>
<a href="<c:url value="${entry.key.urlLink}"/>"><c:out value="${entry.key.keyAndId}"/></a> <c:out value="${entry.key.name}"/></li></c:forEach></ul>
</body>
</html>
