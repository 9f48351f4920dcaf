<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- ServiceDeskController.showItem (GET /servicedesk/showItem.spr?task_id): one's service desk request (task), its
     comments (itemAttachments, commentCount), closing it (POST /servicedesk/closeItem.spr issue_id), a new comment and the menu's
     add attachment (serviceDeskItemActionMenuBuilder: addAttachment.spr in a window of its own, then back here). --%>
<%-- the configured title, or the key of the default (sysadmin.serviceDesk.title.default) --%>
<spring:message var="deskTitle" code="${serviceDeskTitle}" text="${serviceDeskTitle}" htmlEscape="true"/>
<html>
<head><title>${deskTitle}: <c:out value="${task.name}"/></title></head>
<body>
<ui:title header="${task.name}" description="${trackerTitle}"/>
<ui:globalMessages/>
<table class="propertyTable">
<tr><td>#</td><td>${task.id}</td></tr>
<tr><td><spring:message code="tracker.field.Status.label" text="Status"/>:</td><td><c:out value="${task.status.name}"/></td></tr>
<tr><td><spring:message code="tracker.field.Submitted at.label" text="Submitted at"/>:</td><td><tag:dateFormat value="${task.submittedAt}"/></td></tr>
<tr><td><c:out value="${descriptionLabel}"/>:</td><td><tag:transformText value="${task.description}" format="${task.descriptionFormat}" owner="${task}"/></td></tr>
</table>
<c:if test="${canClose}"><form action="<c:url value="/servicedesk/closeItem.spr"/>" method="post"><input type="hidden" name="issue_id" value="${task.id}"/><input type="submit" class="button" value="<spring:message code="tracker.serviceDesk.close.button" text="Close the request"/>"/></form></c:if>
<h4><spring:message code="comments.label" text="Comments"/> (${commentCount})</h4>
<c:forEach items="${itemAttachments}" var="group">
<div class="comment"><div class="commentHeader"><c:out value="${group.dto.owner.name}"/> <tag:dateFormat value="${group.dto.createdAt}"/></div>
<div class="commentText"><tag:transformText value="${group.dto.description}" format="${group.dto.descriptionFormat}" owner="${task}"/></div></div>
</c:forEach>
<c:if test="${commentListTruncated}"><p><a href="<c:url value="/servicedesk/showItem.spr?task_id=${task.id}&showAllComments=true"/>"><spring:message code="comments.showAll" text="All comments"/></a></p></c:if>
<c:catch var="actionsError"><am:actionLink builder="serviceDeskItemActionMenuBuilder" subject="${task}" keys="addAttachment"/></c:catch>
<c:if test="${canAddComment}"><jsp:include page="/bugs/includes/commentForm.jsp"><jsp:param name="itemId" value="${task.id}"/></jsp:include></c:if>
<p><a href="<c:url value="/servicedesk/serviceDesk.spr"/>">${deskTitle}</a></p>
</body>
</html>
