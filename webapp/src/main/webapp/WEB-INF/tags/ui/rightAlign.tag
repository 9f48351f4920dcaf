<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="tableCssClass" type="java.lang.String" %>
<%@ attribute name="tableCssStyle" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="filler" fragment="true" %>
<%@ attribute name="fillerCSSClass" type="java.lang.String" %>
<%@ attribute name="fillerCSSStyle" type="java.lang.String" %>
<%@ attribute name="rightAligned" fragment="true" %>
<%@ attribute name="rightAlignedCSSClass" type="java.lang.String" %>
<%@ attribute name="rightAlignedCSSStyle" type="java.lang.String" %>
<%@ attribute name="filler2" fragment="true" %>
<%@ attribute name="fillerCSSClass2" type="java.lang.String" %>
<%@ attribute name="fillerCSSStyle2" type="java.lang.String" %>
<%@ attribute name="filler3" fragment="true" %>
<%@ attribute name="fillerCSSClass3" type="java.lang.String" %>
<%@ attribute name="fillerCSSStyle3" type="java.lang.String" %>
<table class="rightAlign ${tableCssClass}" style="width: 100%; ${tableCssStyle}"><tr class="${cssClass}" style="${cssStyle}">
<td class="filler ${fillerCSSClass}" style="${fillerCSSStyle}"><jsp:invoke fragment="filler"/></td>
<c:if test="${not empty filler2}"><td class="filler ${fillerCSSClass2}" style="${fillerCSSStyle2}"><jsp:invoke fragment="filler2"/></td></c:if>
<c:if test="${not empty filler3}"><td class="filler ${fillerCSSClass3}" style="${fillerCSSStyle3}"><jsp:invoke fragment="filler3"/></td></c:if>
<td class="rightAligned ${rightAlignedCSSClass}" style="text-align: right; ${rightAlignedCSSStyle}"><jsp:invoke fragment="rightAligned"/></td>
</tr></table>
