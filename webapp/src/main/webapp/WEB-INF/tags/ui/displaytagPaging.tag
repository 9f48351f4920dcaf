<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="itemNumber" type="java.lang.String" %>
<%@ attribute name="items" type="java.lang.Object" %>
<%@ attribute name="defaultPageSize" type="java.lang.String" %>
<%@ attribute name="requestURI" type="java.lang.Object" %>
<%@ attribute name="excludedParams" type="java.lang.String" %>
<c:set var="pagingItemCount" value="${not empty itemNumber ? itemNumber : fn:length(items)}"/>
<div class="displaytagPaging">
<span class="itemCount"><spring:message code="tags.displaytagPaging.items" arguments="${pagingItemCount}"/></span>
<span class="pageSizes"><spring:message code="tags.displaytagPaging.pageSize"/>
<c:forEach items="25,50,100" var="size">
<c:url var="pageSizeUrl" value="${not empty requestURI ? requestURI : ''}"><c:param name="pagesize" value="${size}"/></c:url>
<c:choose><c:when test="${size == (empty param.pagesize ? defaultPageSize : param.pagesize)}"><strong>${size}</strong></c:when><c:otherwise><a href="${fn:escapeXml(pageSizeUrl)}">${size}</a></c:otherwise></c:choose>
</c:forEach>
</span>
</div>
