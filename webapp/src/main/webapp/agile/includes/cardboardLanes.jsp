<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CardboardController (rendered by showCardboard.spr / quickFilterCardboardView.spr): the cardboard's columns (columns:
     each a group of statuses) with their cards (issuesGrouped: column -> items) and each tracker's statuses per column
     (statusesPerColumns, JSON: tracker id -> column id -> status ids); errorMessage: the query failed. --%>
<c:choose>
<c:when test="${not empty errorMessage}"><div class="error"><c:out value="${errorMessage}"/></div></c:when>
<c:otherwise>
<c:if test="${trimmed}"><p class="warning"><spring:message code="cardboard.trimmed" text="Not all items are shown."/></p></c:if>
<table class="cardboard" data-statuses-per-columns="<c:out value="${statusesPerColumns}"/>"><tr>
<c:forEach items="${columns}" var="column">
<td class="cardboardColumn" data-column-id="${column.id}" valign="top"><h4><c:out value="${column.name}"/></h4>
<c:forEach items="${issuesGrouped[column]}" var="card">
<c:set var="story" value="${card}" scope="request"/><c:set var="color" value="${colors[card]}" scope="request"/>
<jsp:include page="/agile/includes/card.jsp"/>
</c:forEach>
</td>
</c:forEach>
</tr></table>
</c:otherwise>
</c:choose>
