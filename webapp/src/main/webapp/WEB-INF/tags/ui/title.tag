<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="header" type="java.lang.String" %>
<%@ attribute name="description" type="java.lang.String" %>
<%@ attribute name="icon" type="java.lang.String" %>
<%@ attribute name="style" type="java.lang.String" %>
<%@ attribute name="titleStyle" type="java.lang.String" %>
<%@ attribute name="alreadyInTable" type="java.lang.Boolean" %>
<%@ attribute name="colSpan" type="java.lang.String" %>
<%@ attribute name="extraColSpan" type="java.lang.String" %>
<%@ attribute name="topMargin" type="java.lang.String" %>
<%@ attribute name="bottomMargin" type="java.lang.String" %>
<%@ attribute name="separatorGapHeight" type="java.lang.String" %>
<%@ attribute name="grayGapHeight" type="java.lang.String" %>
<%@ attribute name="separatorDecoration" type="java.lang.String" %>
<%-- header is also the name of an implicit EL object, so the attribute is read from the page scope --%>
<c:set var="titleContent">
<div class="title" style="${style}<c:if test="${not empty topMargin}"> margin-top: ${topMargin}px;</c:if><c:if test="${not empty bottomMargin}"> margin-bottom: ${bottomMargin}px;</c:if>">
<div class="header" style="${titleStyle}"><c:if test="${not empty icon}"><img src="<c:url value="${icon}"/>" alt=""/> </c:if>${pageScope.header}</div>
<c:if test="${not empty description}"><div class="description">${description}</div></c:if>
<c:if test="${not empty separatorGapHeight or not empty separatorDecoration}"><div class="separator" style="<c:if test="${not empty separatorGapHeight}">height: ${separatorGapHeight}px;</c:if>">${separatorDecoration}</div></c:if>
<c:if test="${not empty grayGapHeight}"><div class="grayGap" style="height: ${grayGapHeight}px;"></div></c:if>
</div>
</c:set>
<c:choose>
<c:when test="${alreadyInTable}"><tr><td colspan="${not empty colSpan ? colSpan : 1}">${titleContent}</td><c:if test="${not empty extraColSpan}"><td colspan="${extraColSpan}"></td></c:if></tr></c:when>
<c:otherwise>${titleContent}</c:otherwise>
</c:choose>
