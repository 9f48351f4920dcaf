<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="ids" type="java.lang.String" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="setToDefaultLabel" type="java.lang.String" %>
<%@ attribute name="defaultValue" type="java.lang.String" %>
<%@ attribute name="emptyValue" type="java.lang.String" %>
<%@ attribute name="labelMap" type="java.util.Map" %>
<%@ attribute name="specialValueResolver" type="java.lang.String" %>
<%@ attribute name="htmlId" type="java.lang.String" %>
<%@ attribute name="fieldName" type="java.lang.String" %>
<%@ attribute name="showPopupButton" type="java.lang.Boolean" %>
<%@ attribute name="showCurrentUser" type="java.lang.Boolean" %>
<%@ attribute name="showUnset" type="java.lang.Boolean" %>
<%@ attribute name="projectList" type="java.util.List" %>
<%@ attribute name="onlyCurrentProject" type="java.lang.Boolean" %>
<%@ attribute name="useAllProjects" type="java.lang.Boolean" %>
<%@ attribute name="requiredRoles" type="java.util.Collection" %>
<%@ attribute name="singleSelect" type="java.lang.Boolean" %>
<%@ attribute name="memberType" type="java.lang.Integer" %>
<%@ attribute name="allowUserSelection" type="java.lang.Boolean" %>
<%@ attribute name="allowRoleSelection" type="java.lang.Boolean" %>
<%@ attribute name="allowMemberFields" type="java.lang.Boolean" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="onlyUsersAndRolesWithPermissionsOnTracker" type="java.lang.Boolean" %>
<%@ attribute name="tracker_id" type="java.lang.Integer" %>
<%@ attribute name="status_id" type="java.lang.Integer" %>
<%@ attribute name="field_id" type="java.lang.Integer" %>
<%@ attribute name="task_id" type="java.lang.Integer" %>
<%@ attribute name="transition_id" type="java.lang.Integer" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="searchOnAllUsers" type="java.lang.Boolean" %>
<%@ attribute name="includeDisabledUsers" type="java.lang.Boolean" %>
<%@ attribute name="currentProject" type="java.lang.Integer" %>
<%@ attribute name="acceptEmail" type="java.lang.Boolean" %>
<%@ attribute name="existingJSON" type="java.lang.String" %>
<%@ attribute name="removeDoNotModifyBox" type="java.lang.Boolean" %>
<%@ attribute name="field" type="com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto" %>
<%@ attribute name="decorator" type="com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator" %>
<%@ attribute name="onlyMembers" type="java.lang.Boolean" %>
<%@ attribute name="ignoreCurrentProject" type="java.lang.Boolean" %>
<%@ attribute name="disableRoleFiltering" type="java.lang.Boolean" %>
<span class="userSelector ${cssClass}" id="${fn:escapeXml(htmlId)}" title="${fn:escapeXml(title)}" data-tracker-id="${tracker_id}" data-status-id="${status_id}"
 data-field-id="${field_id}" data-task-id="${task_id}" data-transition-id="${transition_id}" data-member-type="${memberType}" data-current-project="${currentProject}"
 data-single-select="${singleSelect}" data-allow-user-selection="${allowUserSelection}" data-allow-role-selection="${allowRoleSelection}"
 data-allow-member-fields="${allowMemberFields}" data-show-current-user="${showCurrentUser}" data-only-current-project="${onlyCurrentProject}"
 data-use-all-projects="${useAllProjects}" data-only-members="${onlyMembers}" data-ignore-current-project="${ignoreCurrentProject}"
 data-only-with-permissions-on-tracker="${onlyUsersAndRolesWithPermissionsOnTracker}" data-search-on-all-users="${searchOnAllUsers}"
 data-include-disabled-users="${includeDisabledUsers}" data-disable-role-filtering="${disableRoleFiltering}" data-accept-email="${acceptEmail}"
 data-special-value-resolver="${fn:escapeXml(specialValueResolver)}" data-existing="${fn:escapeXml(existingJSON)}">
<c:set var="chosenIds" value="${not empty ids ? ids : defaultValue}"/>
<c:choose>
<c:when test="${empty chosenIds}"><span class="emptyValue">${fn:escapeXml(not empty setToDefaultLabel ? setToDefaultLabel : emptyValue)}</span></c:when>
<c:otherwise><c:forTokens items="${chosenIds}" delims="," var="memberId" varStatus="member"><c:if test="${not member.first}">, </c:if><span class="member">${fn:escapeXml(not empty labelMap[memberId] ? labelMap[memberId] : memberId)}</span></c:forTokens></c:otherwise>
</c:choose>
<input type="hidden" name="${fn:escapeXml(fieldName)}" value="${fn:escapeXml(chosenIds)}"<c:if test="${disabled}"> disabled="disabled"</c:if>/>
<c:if test="${showUnset and not disabled}"><label><input type="checkbox" name="${fn:escapeXml(fieldName)}" value=""/> <spring:message code="tags.unset"/></label></c:if>
<c:if test="${showPopupButton and not disabled}"><button type="button" class="userSelectorPopup"><spring:message code="tags.select"/></button></c:if>
<c:if test="${not empty removeDoNotModifyBox and not removeDoNotModifyBox}"><label><input type="checkbox" name="${fn:escapeXml(fieldName)}_doNotModify" value="true"/> <spring:message code="tags.doNotModify"/></label></c:if>
</span>
