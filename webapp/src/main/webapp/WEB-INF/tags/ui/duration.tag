<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="property" type="java.lang.String" %>
<%@ attribute name="value" type="java.lang.String" %>
<%@ attribute name="allowFutureDuration" type="java.lang.Boolean" %>
<input type="text" class="duration" name="${fn:escapeXml(property)}" value="${fn:escapeXml(value)}" data-allow-future-duration="${allowFutureDuration}"
 title="<spring:message code="tags.duration.hint"/>"/>
