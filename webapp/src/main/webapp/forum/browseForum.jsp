<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.oblavel.codebeamer.controller.ControllerUtils,com.oblavel.codebeamer.manager.TrackerManager,org.apache.commons.lang.math.NumberUtils" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The topics of a forum (Struts /proj/forum/browseForum.do?forum_id=&format=&view_filter=&forumFilter=, the session form
     forumBrowseForm): the table is written by the servlet ListForumMessages (/proj/forum/listForumMessages), which this
     page includes with the same parameters. The forum's menu (forumsListContextActionMenuBuilder: new topic, customize). --%>
<%
	request.setAttribute("forum", TrackerManager.getInstance().findById(ControllerUtils.getCurrentUser(request), NumberUtils.createInteger(request.getParameter("forum_id"))));
%>
<html>
<head><title><spring:message code="forums.title" text="Forums"/></title></head>
<body>
<ui:globalMessages/>
<p>
	<am:actionLink builder="forumsListContextActionMenuBuilder" subject="${forum}"/>
	<c:if test="${not empty requestScope.PROJECT_DTO}">| <a href="<c:url value="/proj/forum.do"><c:param name="proj_id" value="${requestScope.PROJECT_DTO.id}"/></c:url>"><spring:message code="forums.title" text="Forums"/></a></c:if>
</p>
<form method="get" action="<c:url value="/proj/forum/browseForum.do"/>">
	<input type="hidden" name="forum_id" value="<c:out value="${param.forum_id}"/>"/>
	<input type="text" name="forumFilter" value="<c:out value="${param.forumFilter}"/>"/>
	<select name="format">
		<option value="">-</option>
		<option value="sort"<c:if test="${param.format eq 'sort'}"> selected="selected"</c:if>><spring:message code="forum.format.threaded" text="Threaded"/></option>
		<option value="flat"<c:if test="${param.format eq 'flat'}"> selected="selected"</c:if>><spring:message code="forum.format.flat" text="Flat"/></option>
	</select>
	<input type="submit" class="button" value="<spring:message code="search.label" text="Search"/>"/>
</form>
<jsp:include page="/proj/forum/listForumMessages"/>
</body>
</html>
