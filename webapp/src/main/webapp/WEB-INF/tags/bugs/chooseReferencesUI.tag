<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="tracker_id" type="java.lang.Integer" %>
<%@ attribute name="field_id" type="java.lang.Integer" %>
<%@ attribute name="label" type="com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto" %>
<%@ attribute name="ids" type="java.lang.String" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="labelMap" type="java.util.Map" %>
<%@ attribute name="specialValueResolver" type="java.lang.String" %>
<%@ attribute name="emptyValue" type="java.lang.String" %>
<%@ attribute name="htmlId" type="java.lang.String" %>
<%@ attribute name="fieldName" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="ajaxEnabled" type="java.lang.Boolean" %>
<%@ attribute name="ajaxURLParameters" type="java.lang.String" %>
<%@ attribute name="onclick" type="java.lang.String" %>
<%@ attribute name="showPopupButton" type="java.lang.Boolean" %>
<%@ attribute name="userSelectorMode" type="java.lang.Boolean" %>
<%@ attribute name="acceptEmail" type="java.lang.Boolean" %>
<%@ attribute name="workItemMode" type="java.lang.Boolean" %>
<%@ attribute name="workItemTrackerIds" type="java.lang.String" %>
<%@ attribute name="reportMode" type="java.lang.Boolean" %>
<%@ attribute name="multiSelect" type="java.lang.Boolean" %>
<%@ attribute name="removeDoNotModifyBox" type="java.lang.Boolean" %>
<%@ attribute name="existingJSON" type="java.lang.String" %>
<%@ attribute name="reqContext" type="java.lang.String" %>
<%@ attribute name="onChange" type="java.lang.String" %>
<%@ attribute name="onChangeHandler" type="java.lang.String" %>
<span class="chooseReferences ${cssClass}" id="${fn:escapeXml(htmlId)}" title="${fn:escapeXml(title)}" data-tracker-id="${tracker_id}" data-field-id="${field_id}"
 data-ajax-enabled="${ajaxEnabled}" data-ajax-url-parameters="${fn:escapeXml(ajaxURLParameters)}" data-user-selector-mode="${userSelectorMode}" data-accept-email="${acceptEmail}"
 data-work-item-mode="${workItemMode}" data-work-item-tracker-ids="${fn:escapeXml(workItemTrackerIds)}" data-report-mode="${reportMode}" data-multi-select="${multiSelect}"
 data-special-value-resolver="${fn:escapeXml(specialValueResolver)}" data-existing="${fn:escapeXml(existingJSON)}" data-context="${fn:escapeXml(reqContext)}"
 data-on-change-handler="${fn:escapeXml(onChangeHandler)}"<c:if test="${not empty onclick}"> onclick="${fn:escapeXml(onclick)}"</c:if>>
<c:choose>
<c:when test="${empty ids}"><span class="emptyValue">${fn:escapeXml(emptyValue)}</span></c:when>
<c:otherwise><c:forTokens items="${ids}" delims="," var="referenceId" varStatus="reference"><c:if test="${not reference.first}">, </c:if><span class="reference">${fn:escapeXml(not empty labelMap[referenceId] ? labelMap[referenceId] : referenceId)}</span></c:forTokens></c:otherwise>
</c:choose>
<input type="hidden" name="${fn:escapeXml(fieldName)}" value="${fn:escapeXml(ids)}"<c:if test="${not empty onChange}"> onchange="${fn:escapeXml(onChange)}"</c:if><c:if test="${disabled}"> disabled="disabled"</c:if>/>
<c:if test="${showPopupButton and not disabled}"><button type="button" class="chooseReferencesPopup"><spring:message code="tags.select"/></button></c:if>
<c:if test="${not removeDoNotModifyBox and reportMode}"><label><input type="checkbox" name="${fn:escapeXml(fieldName)}_doNotModify" value="true"/> <spring:message code="tags.doNotModify"/></label></c:if>
</span>
