<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.oblavel.codebeamer.controller.ControllerUtils,com.oblavel.codebeamer.manager.TrackerItemManager,org.apache.commons.lang.math.NumberUtils" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- A forum topic with its replies (Struts /proj/forum/viewMessage.do?thread_id=&highlight_msg_id=): the servlet
     ViewForumMessage (/proj/forum/viewForumMessage, included here with the same parameters) leaves the topic's HTML in
     viewForumMessageServletOutput and the topic's labels in entityLabels. The topic's menu (forumPostPageActionMenuBuilder:
     its forum's entries, add a tag; its Favourite names no server call). --%>
<%
	request.setAttribute("topic", TrackerItemManager.getInstance().findById(ControllerUtils.getCurrentUser(request), NumberUtils.createInteger(request.getParameter("thread_id"))));
%>
<jsp:include page="/proj/forum/viewForumMessage"/>
<html>
<head><title><spring:message code="forumPost.label" text="Forum topic"/></title></head>
<body>
<ui:globalMessages/>
<p><a href="<c:url value="/proj/forum/createComment.spr"><c:param name="thread_id" value="${param.thread_id}"/><c:param name="reply" value="true"/></c:url>"><spring:message code="forumPost.reply.button" text="Reply"/></a>
	<am:actionLink builder="forumPostPageActionMenuBuilder" subject="${topic}" keys="submitNewTopic,customizeForum,addLabel"/></p>
<div id="forumThread">${requestScope.viewForumMessageServletOutput}</div>
<c:if test="${not empty entityLabels}">
	<p><spring:message code="label.labels.label" text="Tags"/>: <c:forEach items="${entityLabels}" var="label" varStatus="st"><c:out value="${label.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></p>
</c:if>
</body>
</html>
