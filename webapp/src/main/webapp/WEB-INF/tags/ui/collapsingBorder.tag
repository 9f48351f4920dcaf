<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="label" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="tooltip" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="hideIfEmpty" type="java.lang.Boolean" %>
<%@ attribute name="id" type="java.lang.String" %>
<%@ attribute name="open" type="java.lang.Boolean" %>
<%@ attribute name="onChange" type="java.lang.String" %>
<jsp:doBody var="collapsingBorderContent"/>
<c:if test="${not hideIfEmpty or not empty fn:trim(collapsingBorderContent)}">
<details<c:if test="${not empty id}"> id="${id}"</c:if> class="collapsingBorder ${cssClass}" style="${cssStyle}"<c:if test="${open}"> open="open"</c:if><c:if test="${not empty onChange}"> ontoggle="${fn:escapeXml(onChange)}"</c:if><c:if test="${not empty tooltip}"> title="${fn:escapeXml(tooltip)}"</c:if>>
<summary>${fn:escapeXml(not empty label ? label : title)}</summary>
${collapsingBorderContent}
</details>
</c:if>
