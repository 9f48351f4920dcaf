<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The rows of the items of a review (ReviewController renders it for /ajax/review/reviewFragment.spr; reviewList.jsp
     includes it): reviewItems (reviewItem: id, name, status, urlLink), newVersions (items changed since the review
     started), review. --%>
<c:forEach items="${reviewItems}" var="reviewItem">
	<c:set var="item" value="${reviewItem.reviewItem}"/>
	<tr data-item="${item.id}">
		<td><c:out value="${item.id}"/></td>
		<td><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.name}"/></a><c:if test="${not empty newVersions and newVersions.contains(item.id)}"> <span class="newVersion">*</span></c:if></td>
		<td><c:out value="${item.status.name}"/></td>
	</tr>
</c:forEach>
