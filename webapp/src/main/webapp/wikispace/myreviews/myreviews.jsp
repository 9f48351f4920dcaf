<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The reviews of the user, in the "my reviews" plugin (MyReviewsPlugin renders it): reviews, progressColumn, hasLicense,
     hasEditLicense, project, isExportMode, pluginTableId, pageSize, layoutList, decorator, onlyOpen. --%>
<table class="displaytag" id="${pluginTableId}">
	<c:forEach items="${reviews}" var="review">
		<tr><td><a href="<c:url value="/proj/review/review.spr"><c:param name="reviewId" value="${review.id}"/></c:url>"><c:out value="${review.name}"/></a></td><td><c:out value="${review.status.name}"/></td><td><c:out value="${progressColumn[review]}"/></td></tr>
	</c:forEach>
	<c:if test="${empty reviews}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
