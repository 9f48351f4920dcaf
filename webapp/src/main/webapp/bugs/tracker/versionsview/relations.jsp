<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerItemRelationsController.getTrackerItemRelationsInRelease (POST /trackers/ajax/getTrackerItemRelationsInRelease.spr):
     the items that refer to or are referred by an item of a release, as rows of the release's item list. --%>
<c:forEach items="${trackerItems}" var="item">
<tr class="relatedItem" data-id="${item.id}" data-has-children="${trackerItemBranchIndicator.trackerItemsHavingRelatedItems.contains(item.id)}">
<td><c:if test="${not empty item.iconUrl}"><img src="<c:url value="${item.iconUrl}"/>" alt=""/></c:if></td>
<td><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.keyAndId}"/></a> <c:out value="${item.name}"/></td>
<td><c:out value="${item.status.name}"/></td>
<td><c:forEach items="${item.assignedTo}" var="user" varStatus="st"><c:out value="${user.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></td>
</tr>
</c:forEach>
