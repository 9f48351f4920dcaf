<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ attribute name="date" type="java.util.Date" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="userName" type="java.lang.String" %>
<%@ attribute name="userId" type="java.lang.String" %>
<%@ attribute name="lastModifiedAt" type="java.util.Date" %>
<%@ attribute name="lastModifiedBy" type="java.lang.Integer" %>
<span class="submission ${cssClass}" style="${cssStyle}">
<c:choose><c:when test="${not empty userId}"><tag:userLink user_id="${userId}" name="${userName}"/></c:when><c:otherwise>${fn:escapeXml(userName)}</c:otherwise></c:choose>
<c:if test="${not empty date}"><span class="date"><tag:dateFormat value="${date}"/></span></c:if>
<c:if test="${not empty lastModifiedAt}"><span class="modified"><spring:message code="tags.submission.modified"/> <c:if test="${not empty lastModifiedBy}"><tag:userLink user_id="${lastModifiedBy}"/> </c:if><tag:dateFormat value="${lastModifiedAt}"/></span></c:if>
</span>
