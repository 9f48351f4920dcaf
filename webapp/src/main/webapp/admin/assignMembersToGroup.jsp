<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- UsersAndGroupsController.assignMembersToUserGroup (/sysadmin/assignMembersToGroup.spr): request attributes group, referrer.
     The submission posts the chosen accounts as interwiki links ([USER:id]) in "members". --%>
<spring:eval expression="@userDao.findAll()" var="allUsers"/>
<html>
<head><title><spring:message code="sysadmin.groups.assignMembers.label"/></title></head>
<body>
<h1><spring:message code="sysadmin.groups.assignMembers.label"/>: <spring:message code="group.${group.name}.label" text="${group.name}" htmlEscape="true"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form method="post" action="<c:url value="/sysadmin/assignMembersToGroup.spr"/>">
	<input type="hidden" name="groupId" value="${group.id}"/>
	<input type="hidden" name="referrer" value="${fn:escapeXml(referrer)}"/>
	<p><label for="members"><spring:message code="sysadmin.groups.members.label"/>:</label></p>
	<select id="members" name="members" multiple="multiple" size="15">
		<c:forEach items="${allUsers}" var="user">
			<c:if test="${not group.isMember(user)}"><option value="[USER:${user.id}]"><c:out value="${user.name}"/><c:if test="${not empty user.realName}"> (<c:out value="${user.realName}"/>)</c:if></option></c:if>
		</c:forEach>
	</select>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<c:choose>
			<c:when test="${empty referrer}"><c:url var="cancelUrl" value="/sysadmin/userGroups.spr"/></c:when>
			<c:otherwise><c:set var="cancelUrl" value="${referrer}"/></c:otherwise>
		</c:choose>
		<a href="${fn:escapeXml(cancelUrl)}"><spring:message code="button.cancel"/></a>
	</p>
</form>
</body>
</html>
