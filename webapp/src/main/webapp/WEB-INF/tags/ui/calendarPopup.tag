<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="textFieldId" type="java.lang.String" %>
<%@ attribute name="fieldLabel" type="java.lang.String" %>
<%@ attribute name="otherFieldId" type="java.lang.String" %>
<%@ attribute name="disabled" type="java.lang.String" %>
<%@ attribute name="draggable" type="java.lang.Boolean" %>
<%@ attribute name="moveToViewPort" type="java.lang.Boolean" %>
<button type="button" class="calendarPopup" data-text-field-id="${fn:escapeXml(textFieldId)}" data-other-field-id="${fn:escapeXml(otherFieldId)}"
 data-draggable="${draggable}" data-move-to-view-port="${moveToViewPort}"<c:if test="${disabled == 'true'}"> disabled="disabled"</c:if>
<c:if test="${not empty fieldLabel}"> title="<spring:message code="tags.calendarPopup.title" arguments="${fieldLabel}" argumentSeparator="&#0;" htmlEscape="true"/>"</c:if>><spring:message code="tags.calendarPopup.label"/></button>
