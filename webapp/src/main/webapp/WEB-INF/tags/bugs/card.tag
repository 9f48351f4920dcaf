<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="isEditable" type="java.lang.Boolean" %>
<%@ attribute name="disableEditing" type="java.lang.Boolean" %>
<%@ attribute name="story" type="com.oblavel.codebeamer.persistence.dto.TrackerItemDto" %>
<%@ attribute name="explanation" type="java.lang.String" %>
<%@ attribute name="groupIndex" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="color" type="java.lang.String" %>
<%@ attribute name="colorItem" type="com.oblavel.codebeamer.persistence.dto.TrackerItemDto" %>
<c:if test="${not empty story}">
<c:set var="cardColor" value="${not empty color ? color : (not empty colorItem ? colorItem.tracker.color : '')}"/>
<div class="card ${cssClass}" data-id="${story.id}" data-group-index="${fn:escapeXml(groupIndex)}" data-editable="${isEditable and not disableEditing}"<c:if test="${not empty cardColor}"> style="border-left: 4px solid ${cardColor};"</c:if>>
<div class="key"><a href="<c:url value="${story.urlLink}"/>">${fn:escapeXml(story.keyAndId)}</a></div>
<div class="name">${fn:escapeXml(story.name)}</div>
<c:if test="${not empty story.status}"><div class="status">${fn:escapeXml(story.status.name)}</div></c:if>
<c:if test="${not empty explanation}"><div class="explanation">${fn:escapeXml(explanation)}</div></c:if>
</div>
</c:if>
