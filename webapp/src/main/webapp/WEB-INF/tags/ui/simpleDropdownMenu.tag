<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="selectId" type="java.lang.String" %>
<%@ attribute name="label" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<span class="simpleDropdownMenu ${cssClass}" style="${cssStyle}">
<c:if test="${not empty label}"><label for="${fn:escapeXml(selectId)}">${fn:escapeXml(label)}</label></c:if>
<select id="${fn:escapeXml(selectId)}" name="${fn:escapeXml(selectId)}"><jsp:doBody/></select>
</span>
