<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="id" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="greyPercentage" type="java.lang.Integer" %>
<%@ attribute name="greyTitle" type="java.lang.String" %>
<%@ attribute name="greenPercentage" type="java.lang.Integer" %>
<%@ attribute name="greenTitle" type="java.lang.String" %>
<%@ attribute name="redPercentage" type="java.lang.Integer" %>
<%@ attribute name="redTitle" type="java.lang.String" %>
<%@ attribute name="hideTotal" type="java.lang.Boolean" %>
<%@ attribute name="totalPercentage" type="java.lang.Integer" %>
<%@ attribute name="label" type="java.lang.String" %>
<%@ attribute name="percentages" type="java.lang.Integer[]" %>
<%@ attribute name="cssClasses" type="java.lang.String[]" %>
<%@ attribute name="titles" type="java.lang.String[]" %>
<%@ attribute name="bgcolors" type="java.lang.String[]" %>
<%@ attribute name="fontcolors" type="java.lang.String[]" %>
<div<c:if test="${not empty id}"> id="${id}"</c:if> class="progressBar" title="${fn:escapeXml(title)}">
<c:choose>
<c:when test="${not empty percentages}">
<c:forEach items="${percentages}" var="percentage" varStatus="segment">
<div class="segment ${cssClasses[segment.index]}" style="display: inline-block; width: ${percentage}%;<c:if test="${not empty bgcolors[segment.index]}"> background-color: ${bgcolors[segment.index]};</c:if><c:if test="${not empty fontcolors[segment.index]}"> color: ${fontcolors[segment.index]};</c:if>" title="${fn:escapeXml(titles[segment.index])}">&nbsp;</div></c:forEach>
</c:when>
<c:otherwise>
<c:if test="${greenPercentage > 0}"><div class="segment green" style="display: inline-block; width: ${greenPercentage}%;" title="${fn:escapeXml(greenTitle)}">&nbsp;</div></c:if>
<c:if test="${redPercentage > 0}"><div class="segment red" style="display: inline-block; width: ${redPercentage}%;" title="${fn:escapeXml(redTitle)}">&nbsp;</div></c:if>
<c:if test="${greyPercentage > 0}"><div class="segment grey" style="display: inline-block; width: ${greyPercentage}%;" title="${fn:escapeXml(greyTitle)}">&nbsp;</div></c:if>
</c:otherwise>
</c:choose>
<c:if test="${not hideTotal and not empty totalPercentage}"><span class="total">${totalPercentage}%</span></c:if>
<c:if test="${not empty label}"><span class="label">${fn:escapeXml(label)}</span></c:if>
</div>
