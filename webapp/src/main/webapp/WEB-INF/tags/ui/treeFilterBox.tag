<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="treeId" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="minFilterLength" type="java.lang.Integer" %>
<%@ attribute name="emptyValue" type="java.lang.String" %>
<%@ attribute name="disableEnter" type="java.lang.String" %>
<%@ attribute name="triggerWithButton" type="java.lang.String" %>
<%@ attribute name="hideTreeOnNoMatch" type="java.lang.String" %>
<%@ attribute name="disableNativeFiltering" type="java.lang.Boolean" %>
<span class="treeFilterBox" style="${cssStyle}">
<input type="search" data-tree-id="${fn:escapeXml(treeId)}" data-min-filter-length="${minFilterLength}" data-disable-enter="${disableEnter}"
 data-hide-tree-on-no-match="${hideTreeOnNoMatch}" data-disable-native-filtering="${disableNativeFiltering}" placeholder="${fn:escapeXml(emptyValue)}"/>
<c:if test="${triggerWithButton == 'true'}"><button type="button"><spring:message code="tags.filter"/></button></c:if>
</span>
