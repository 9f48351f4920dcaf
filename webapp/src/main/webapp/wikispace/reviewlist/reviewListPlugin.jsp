<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The reviews of items, in the review list plugin (ReviewListPlugin renders it): groupedByReview (review -> its reviewed
     items), statsPerReview, creationBaselinePerReview, pluginId. --%>
<div class="reviewListPlugin" id="reviewList-${pluginId}">
	<c:forEach items="${groupedByReview}" var="entry">
		<h4><a href="<c:url value="/proj/review/review.spr"><c:param name="reviewId" value="${entry.key.id}"/></c:url>"><c:out value="${entry.key.name}"/></a></h4>
		<ul><c:forEach items="${entry.value}" var="item"><li><c:out value="${item.name}"/></li></c:forEach></ul>
	</c:forEach>
	<c:if test="${empty groupedByReview}"><p><spring:message code="table.nothing.found"/></p></c:if>
</div>
