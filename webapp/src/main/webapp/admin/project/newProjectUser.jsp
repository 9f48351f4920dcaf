<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /proj/admin/newProjectUser.do (NewProjectUserAction; also its input and "add_and_add" page):
     newProjectUserForm (availableNonProjectUsers, groups, role_id, users, userFilter, groupFilter); availableRoles, proj_id. ADD_AND_ADD adds and shows the form again. --%>
<c:set var="form" value="${newProjectUserForm}"/>
<html>
<head><title><spring:message code="project.members.add.label"/></title></head>
<body>
<h1><spring:message code="project.members.add.label"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<div class="errors"><html:errors/></div>
<form method="post" action="<c:url value="/proj/admin/newProjectUser.do"/>">
	<input type="hidden" name="proj_id" value="${form.proj_id}"/>
	<p><spring:message code="user.groups.label"/>:
		<select name="groupFilter">
			<c:forEach items="${form.groups}" var="group"><option value="${fn:escapeXml(group.value)}"<c:if test="${group.value == form.groupFilter}"> selected="selected"</c:if>><c:out value="${group.label}"/></option></c:forEach>
		</select>
		<spring:message code="sysadmin.user.name.filter"/>: <input type="text" name="userFilter" value="${fn:escapeXml(form.userFilter)}" size="20"/></p>
	<p><select name="users" multiple="multiple" size="12">
		<c:forEach items="${form.availableNonProjectUsers}" var="candidate"><option value="${candidate.value}"><c:out value="${candidate.label}"/></option></c:forEach>
	</select></p>
	<p><c:forEach items="${form.availableRoles}" var="role"><label><input type="checkbox" name="role_id" value="${role.id}"/> <spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></label> </c:forEach></p>
	<p>
		<input type="submit" name="ADD" value="<spring:message code="project.members.add.label"/>"/>
		<input type="submit" name="ADD_AND_ADD" value="<spring:message code="project.members.addAndAdd.label"/>"/>
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
