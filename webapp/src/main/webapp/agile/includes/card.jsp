<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- One card of the cardboard (story: the item; color: its category color): included by cardboardLanes.jsp, rendered by
     CardboardController.renderCard. Editing opens /cardboard/editCard.spr; an editable card is dragged to another column
     (agile/cardboard.jsp). --%>
<div class="card" id="card-${story.id}" data-item-id="${story.id}" data-tracker-id="${story.tracker.id}" draggable="${isEditable != false}" style="border-left: 4px solid ${not empty color ? color : '#ccc'};">
<a href="<c:url value="${story.urlLink}"/>"><c:out value="${story.keyAndId}"/></a> <c:out value="${story.name}"/>
<div class="subtext"><c:out value="${story.status.name}"/><c:forEach items="${story.assignedTo}" var="user"> &middot; <c:out value="${user.name}"/></c:forEach><c:if test="${not empty story.storyPoints}"> &middot; ${story.storyPoints} SP</c:if></div>
<c:if test="${isEditable != false}"><a class="subtext" href="<c:url value="/cardboard/editCard.spr?task_id=${story.id}"/>"><spring:message code="button.edit"/></a></c:if>
</div>
