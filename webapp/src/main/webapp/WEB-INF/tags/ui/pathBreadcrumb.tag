<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="path" type="java.lang.String" %>
<%@ attribute name="baseURL" type="java.lang.String" %>
<%@ attribute name="rootName" type="java.lang.String" %>
<%@ attribute name="requestParameterName" type="java.lang.String" %>
<%@ attribute name="separator" type="java.lang.String" %>
<c:set var="pathParameter" value="${not empty requestParameterName ? requestParameterName : 'path'}"/>
<c:set var="pathSeparator" value="${not empty separator ? separator : ' / '}"/>
<span class="pathBreadcrumb">
<c:set var="pathBaseUrl" value="${not empty baseURL ? baseURL : ''}"/>
<c:url var="segmentUrl" value="${pathBaseUrl}"><c:param name="${pathParameter}" value=""/></c:url>
<a href="${fn:escapeXml(segmentUrl)}">${fn:escapeXml(not empty rootName ? rootName : '/')}</a>
<c:set var="segmentPath" value=""/>
<c:forTokens items="${path}" delims="/" var="segment">
<c:set var="segmentPath" value="${segmentPath}/${segment}"/>
${fn:escapeXml(pathSeparator)}<c:url var="segmentUrl" value="${pathBaseUrl}"><c:param name="${pathParameter}" value="${segmentPath}"/></c:url><a href="${fn:escapeXml(segmentUrl)}">${fn:escapeXml(segment)}</a>
</c:forTokens>
</span>
