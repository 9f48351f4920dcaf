<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="tracker_id" type="java.lang.Integer" %>
<%@ attribute name="field_id" type="java.lang.Integer" %>
<%@ attribute name="label" type="com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto" %>
<%@ attribute name="ids" type="java.lang.String" %>
<%@ attribute name="issue" type="com.oblavel.codebeamer.persistence.dto.TrackerItemDto" %>
<%@ attribute name="emptyValue" type="java.lang.String" %>
<%@ attribute name="emptyText" type="java.lang.String" %>
<%@ attribute name="labelMap" type="java.util.Map" %>
<%@ attribute name="specialValueResolver" type="java.lang.String" %>
<%@ attribute name="editing" type="java.lang.Boolean" %>
<span class="references" data-tracker-id="${tracker_id}" data-field-id="${field_id}" data-issue-id="${issue.id}" data-editing="${editing}">
<c:choose>
<c:when test="${empty ids or ids == emptyValue}">${fn:escapeXml(emptyText)}</c:when>
<c:otherwise><c:forTokens items="${ids}" delims="," var="referenceId" varStatus="reference"><c:if test="${not reference.first}">, </c:if><span class="reference">${fn:escapeXml(not empty labelMap[referenceId] ? labelMap[referenceId] : referenceId)}</span></c:forTokens></c:otherwise>
</c:choose>
</span>
