<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="helpURL" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="useImage" type="java.lang.String" %>
<a class="helpLink ${cssClass}" style="${cssStyle}" href="${fn:escapeXml(helpURL)}" target="_blank" title="${fn:escapeXml(title)}"><c:choose><c:when test="${useImage == 'true'}">?</c:when><c:otherwise><spring:message code="tags.helpLink"/></c:otherwise></c:choose></a>
