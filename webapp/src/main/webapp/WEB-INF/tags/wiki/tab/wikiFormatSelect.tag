<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="id" type="java.lang.String" %>
<%@ attribute name="formControl" type="java.lang.String" %>
<%@ attribute name="tabContainerId" type="java.lang.String" %>
<%@ attribute name="name" type="java.lang.String" %>
<%@ attribute name="value" type="java.lang.String" %>
<%@ attribute name="springPath" type="java.lang.String" %>
<%@ attribute name="strutsProperty" type="java.lang.String" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<c:set var="formatField" value="${not empty name ? name : (not empty springPath ? springPath : strutsProperty)}"/>
<select<c:if test="${not empty id}"> id="${fn:escapeXml(id)}"</c:if> class="wikiFormatSelect" name="${fn:escapeXml(formatField)}" data-form-control="${fn:escapeXml(formControl)}" data-tab-container-id="${fn:escapeXml(tabContainerId)}"<c:if test="${disabled}"> disabled="disabled"</c:if>>
<option value="W"<c:if test="${value == 'W'}"> selected="selected"</c:if>><spring:message code="tags.wiki.format.wiki"/></option>
<option value="H"<c:if test="${value == 'H'}"> selected="selected"</c:if>><spring:message code="tags.wiki.format.html"/></option>
<option value=""<c:if test="${not empty value and value != 'W' and value != 'H'}"> selected="selected"</c:if>><spring:message code="tags.wiki.format.plain"/></option>
</select>
