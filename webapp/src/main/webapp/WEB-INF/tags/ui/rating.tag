<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ tag import="com.oblavel.codebeamer.persistence.dto.TrackerItemDto,com.oblavel.codebeamer.persistence.dto.WikiPageDto" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="voting" type="java.lang.Boolean" %>
<%@ attribute name="onlyForWikiOrIssue" type="java.lang.Boolean" %>
<%@ attribute name="title" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="entity" type="com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto" %>
<%
	// With onlyForWikiOrIssue the rating is shown for wiki pages and tracker items only.
	Object rated = jspContext.getAttribute("entity");
	jspContext.setAttribute("ratingShown", rated != null
			&& (!Boolean.TRUE.equals(onlyForWikiOrIssue) || rated instanceof WikiPageDto || rated instanceof TrackerItemDto));
%>
<c:if test="${ratingShown}">
<form class="rating ${cssClass}" method="post" data-entity-id="${entity.id}">
<c:if test="${not empty title}"><span class="title">${fn:escapeXml(title)}</span></c:if>
<c:choose>
<c:when test="${voting}">
<button type="submit" name="vote" value="1"<c:if test="${disabled}"> disabled="disabled"</c:if>>+1</button>
<button type="submit" name="vote" value="-1"<c:if test="${disabled}"> disabled="disabled"</c:if>>-1</button>
</c:when>
<c:otherwise>
<c:forEach begin="1" end="5" var="stars"><button type="submit" name="rating" value="${stars}" title="${stars}"<c:if test="${disabled}"> disabled="disabled"</c:if>>&#9734;</button></c:forEach>
</c:otherwise>
</c:choose>
</form>
</c:if>
