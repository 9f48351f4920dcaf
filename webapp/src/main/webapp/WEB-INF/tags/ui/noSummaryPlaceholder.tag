<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="value" type="java.lang.String" %>
<c:choose><c:when test="${empty fn:trim(value)}"><span class="noSummary"><spring:message code="tags.noSummaryPlaceholder"/></span></c:when><c:otherwise>${fn:escapeXml(value)}</c:otherwise></c:choose>
