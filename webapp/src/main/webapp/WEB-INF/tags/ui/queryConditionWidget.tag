<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="resultContainerId" type="java.lang.String" %>
<%@ attribute name="queryId" type="java.lang.Integer" %>
<%@ attribute name="showDefaultQuery" type="java.lang.Boolean" %>
<%@ attribute name="queryString" type="java.lang.String" %>
<%@ attribute name="advancedMode" type="java.lang.Boolean" %>
<form class="queryConditionWidget" method="get" data-result-container-id="${fn:escapeXml(resultContainerId)}" data-show-default-query="${showDefaultQuery}" data-advanced-mode="${advancedMode}">
<c:if test="${not empty queryId}"><input type="hidden" name="queryId" value="${queryId}"/></c:if>
<textarea name="queryString" rows="2" cols="80">${fn:escapeXml(queryString)}</textarea>
<button type="submit"><spring:message code="tags.search"/></button>
</form>
