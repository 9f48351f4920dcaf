<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- UsersAndGroupsController.showUsers (/sysadmin/users.spr): users (a page), groups, groupMembers, userCount, command;
     each user's menu (userAccountsPageUsersContextMenuBuilder: edit) --%>
<html>
<head><title><spring:message code="sysadmin.user.list.label"/></title></head>
<body>
<h1><spring:message code="sysadmin.user.list.label"/> (${userCount})</h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>

<p>
	<a href="<c:url value="/sysadmin.do"/>"><spring:message code="sysadmin.label"/></a>
	| <a href="<c:url value="/createUser.spr"/>"><spring:message code="sysadmin.users.new.label"/></a>
	| <a href="<c:url value="/sysadmin/userGroups.spr"/>"><spring:message code="user.groups.label"/></a>
	| <a href="<c:url value="/sysadmin/excelExport.spr"><c:param name="groupId" value="${command.groupId}"/><c:param name="userFilter" value="${command.userFilter}"/><c:param name="activeFilter" value="${command.activeFilter}"/><c:param name="listType" value="${command.listType}"/></c:url>"><spring:message code="sysadmin.users.export.label"/></a>
</p>

<form:form modelAttribute="command" method="get" action="${pageContext.request.contextPath}/sysadmin/users.spr" cssClass="filterForm">
	<fieldset>
		<legend><spring:message code="sysadmin.users.filter.options"/></legend>
		<label><spring:message code="group.name.label"/>:
			<form:select path="groupId">
				<form:option value=""><spring:message code="useradmin.user.active.filter.all"/></form:option>
				<c:forEach items="${groups}" var="group">
					<form:option value="${group.id}"><spring:message code="group.${group.name}.label" text="${group.name}"/> (${groupMembers[group.id]})</form:option>
				</c:forEach>
			</form:select>
		</label>
		<label><spring:message code="user.status.label"/>:
			<form:select path="activeFilter">
				<form:option value=""><spring:message code="useradmin.user.active.filter.all"/></form:option>
				<form:option value="active"><spring:message code="useradmin.user.active.filter.active"/></form:option>
				<form:option value="inactive"><spring:message code="useradmin.user.active.filter.inactive"/></form:option>
			</form:select>
		</label>
		<label><form:radiobutton path="listType" value="short"/> <spring:message code="useradmin.briefList"/></label>
		<label><form:radiobutton path="listType" value="long"/> <spring:message code="useradmin.detailedList"/></label>
		<label><spring:message code="sysadmin.user.name.filter"/>: <form:input path="userFilter"/></label>
		<input type="submit" value="<spring:message code="button.search"/>"/>
	</fieldset>
</form:form>

<c:set var="detailed" value="${listType == 'long'}"/>
<table class="displaytag" id="users">
	<thead>
		<tr>
			<th><a href="?sort=name&amp;dir=${users.sortCriterion == 'name' and users.sortDirection.name == 'ascending' ? 'desc' : 'asc'}&amp;groupId=${command.groupId}&amp;activeFilter=${fn:escapeXml(command.activeFilter)}&amp;listType=${fn:escapeXml(command.listType)}&amp;userFilter=${fn:escapeXml(command.userFilter)}"><spring:message code="user.name.label"/></a></th>
			<th><spring:message code="user.realName.label"/></th>
			<th><spring:message code="user.email.label"/></th>
			<c:if test="${canViewCompany}"><th><spring:message code="user.company.label"/></th></c:if>
			<c:if test="${detailed}">
				<th><spring:message code="user.phone.label"/></th>
				<th><spring:message code="user.country.label"/></th>
				<th><spring:message code="user.registryDate.label"/></th>
			</c:if>
			<th><a href="?sort=lastLogin&amp;dir=${users.sortCriterion == 'lastLogin' and users.sortDirection.name == 'ascending' ? 'desc' : 'asc'}&amp;groupId=${command.groupId}&amp;activeFilter=${fn:escapeXml(command.activeFilter)}&amp;listType=${fn:escapeXml(command.listType)}&amp;userFilter=${fn:escapeXml(command.userFilter)}"><spring:message code="user.lastLogin.label"/></a></th>
			<th><spring:message code="user.status.label"/></th>
		</tr>
	</thead>
	<tbody>
	<c:forEach items="${users.list}" var="user">
		<tr class="${user.activated ? 'active' : 'inactive'}">
			<td><c:out value="${user.name}"/> <am:actionLink builder="userAccountsPageUsersContextMenuBuilder" subject="${user}"/></td>
			<td><a href="<c:url value="/userdata.spr"><c:param name="user_id" value="${user.id}"/></c:url>"><c:out value="${user.realName}"/></a></td>
			<td><c:out value="${user.email}"/></td>
			<c:if test="${canViewCompany}"><td><c:out value="${user.company}"/></td></c:if>
			<c:if test="${detailed}">
				<td><c:out value="${user.phone}"/></td>
				<td><c:out value="${user.countryName}"/></td>
				<td><fmt:formatDate value="${user.registryDate}" type="both" dateStyle="medium" timeStyle="short"/></td>
			</c:if>
			<td><fmt:formatDate value="${user.lastLogin}" type="both" dateStyle="medium" timeStyle="short"/></td>
			<td><spring:message code="user.${user.status}" text="${user.status}"/></td>
		</tr>
	</c:forEach>
	<c:if test="${empty users.list}">
		<tr><td colspan="8"><spring:message code="table.nothing.found"/></td></tr>
	</c:if>
	</tbody>
</table>
<p class="pager">
	<c:url var="pageUrl" value="/sysadmin/users.spr"><c:param name="groupId" value="${command.groupId}"/><c:param name="activeFilter" value="${command.activeFilter}"/><c:param name="listType" value="${command.listType}"/><c:param name="userFilter" value="${command.userFilter}"/><c:param name="sort" value="${users.sortCriterion}"/><c:param name="dir" value="${users.sortDirection.name == 'descending' ? 'desc' : 'asc'}"/></c:url>
	<c:if test="${users.pageNumber > 1}"><a href="${pageUrl}&amp;page=${users.pageNumber - 1}"><spring:message code="paging.previous.label"/></a></c:if>
	<spring:message code="paging.page.label" arguments="${users.pageNumber}"/>
	<c:if test="${users.fullListSize > users.pageNumber * users.objectsPerPage}"><a href="${pageUrl}&amp;page=${users.pageNumber + 1}"><spring:message code="paging.next.label"/></a></c:if>
</p>
</body>
</html>
