<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="containerId" type="java.lang.String" %>
<%@ attribute name="widthModifier" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="values" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="systemStartupTimestamps" type="java.lang.String" %>
<div id="${fn:escapeXml(containerId)}" class="systemMonitoringChart ${cssClass}" data-width-modifier="${fn:escapeXml(widthModifier)}"
 data-values="${fn:escapeXml(values)}" data-system-startup-timestamps="${fn:escapeXml(systemStartupTimestamps)}">
<c:if test="${not empty title}"><div class="title">${fn:escapeXml(title)}</div></c:if>
</div>
