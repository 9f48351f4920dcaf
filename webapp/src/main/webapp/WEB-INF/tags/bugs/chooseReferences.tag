<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="tracker_id" type="java.lang.Integer" %>
<%@ attribute name="task_id" type="java.lang.Integer" %>
<%@ attribute name="status_id" type="java.lang.Integer" %>
<%@ attribute name="transition_id" type="java.lang.Integer" %>
<%@ attribute name="ids" type="java.lang.String" %>
<%@ attribute name="label" type="com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="forceMultiSelect" type="java.lang.Boolean" %>
<%@ attribute name="setToDefaultLabel" type="java.lang.String" %>
<%@ attribute name="defaultValue" type="java.lang.String" %>
<%@ attribute name="labelMap" type="java.util.Map" %>
<%@ attribute name="specialValueResolver" type="java.lang.String" %>
<%@ attribute name="emptyValue" type="java.lang.String" %>
<%@ attribute name="showUnset" type="java.lang.Boolean" %>
<%@ attribute name="unsetValue" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="removeDoNotModifyBox" type="java.lang.Boolean" %>
<%@ attribute name="showPopupButton" type="java.lang.Boolean" %>
<%@ attribute name="htmlId" type="java.lang.String" %>
<%@ attribute name="fieldName" type="java.lang.String" %>
<%@ attribute name="workItemMode" type="java.lang.Boolean" %>
<%@ attribute name="workItemTrackerIds" type="java.lang.String" %>
<%@ attribute name="reportMode" type="java.lang.Boolean" %>
<%@ attribute name="onChangeHandler" type="java.lang.String" %>
<%@ attribute name="decorator" type="com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator" %>
<span class="chooseReferences ${cssClass}" id="${fn:escapeXml(htmlId)}" title="${fn:escapeXml(title)}" data-tracker-id="${tracker_id}" data-task-id="${task_id}" data-status-id="${status_id}"
 data-transition-id="${transition_id}" data-field-id="${label.id}" data-multi-select="${forceMultiSelect or label.multipleSelection}" data-work-item-mode="${workItemMode}"
 data-work-item-tracker-ids="${fn:escapeXml(workItemTrackerIds)}" data-report-mode="${reportMode}" data-special-value-resolver="${fn:escapeXml(specialValueResolver)}"
 data-on-change-handler="${fn:escapeXml(onChangeHandler)}">
<c:set var="chosenIds" value="${not empty ids ? ids : defaultValue}"/>
<c:choose>
<c:when test="${empty chosenIds}"><span class="emptyValue">${fn:escapeXml(not empty setToDefaultLabel ? setToDefaultLabel : emptyValue)}</span></c:when>
<c:otherwise><c:forTokens items="${chosenIds}" delims="," var="referenceId" varStatus="reference"><c:if test="${not reference.first}">, </c:if><span class="reference">${fn:escapeXml(not empty labelMap[referenceId] ? labelMap[referenceId] : referenceId)}</span></c:forTokens></c:otherwise>
</c:choose>
<input type="hidden" name="${fn:escapeXml(fieldName)}" value="${fn:escapeXml(chosenIds)}"<c:if test="${disabled}"> disabled="disabled"</c:if>/>
<c:if test="${showUnset and not disabled}"><label><input type="checkbox" name="${fn:escapeXml(fieldName)}" value="${fn:escapeXml(unsetValue)}"/> <spring:message code="tags.unset"/></label></c:if>
<c:if test="${showPopupButton and not disabled}"><button type="button" class="chooseReferencesPopup"><spring:message code="tags.select"/></button></c:if>
<c:if test="${not removeDoNotModifyBox and reportMode}"><label><input type="checkbox" name="${fn:escapeXml(fieldName)}_doNotModify" value="true"/> <spring:message code="tags.doNotModify"/></label></c:if>
</span>
