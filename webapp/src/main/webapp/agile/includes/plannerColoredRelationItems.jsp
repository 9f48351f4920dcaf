<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- PlannerController.coloredRelationItems (POST /ajax/planner/coloredRelationItems.spr): the items the planner's items
     may be colored by (groups, or categoryTreeHtml: a category tree); closedGroups: the ids of collapsed groups. --%>
<div class="plannerColoredRelationItems" data-closed-groups="<c:out value="${closedGroups}"/>">
<c:choose>
<c:when test="${categoryTreeIsNotEmpty}">${categoryTreeHtml}</c:when>
<c:otherwise>
<c:forEach items="${groups}" var="group"><div class="group"><strong><c:out value="${group.key.name}"/></strong>
<ul><c:forEach items="${group.value}" var="item"><li><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.name}"/></a></li></c:forEach></ul></div></c:forEach>
</c:otherwise>
</c:choose>
</div>
