<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ProjectController.showMemberRoles (/proj/editMemberRoles.spr?proj_id=&member_id=[&member_type=]), posted to
     /proj/setMemberRoles.spr: project, roles (the project's roles), member, memberRoles (role id -> association),
     isGroup, canEdit, isAdmin, hasAdminRole, referrer, comment --%>
<html>
<head><title><spring:message code="project.member.roles.title"/></title></head>
<body>
<h1><spring:message code="project.member.roles.title"/>: <c:choose><c:when test="${isGroup}"><spring:message code="group.${member.name}.label" text="${member.name}" htmlEscape="true"/></c:when><c:otherwise><c:out value="${member.name}"/></c:otherwise></c:choose></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form method="post" action="<c:url value="/proj/setMemberRoles.spr"/>">
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<input type="hidden" name="member_id" value="${member.id}"/>
	<c:if test="${isGroup}"><input type="hidden" name="member_type" value="5"/></c:if>
	<input type="hidden" name="referrer" value="${fn:escapeXml(referrer)}"/>
	<c:forEach items="${roles}" var="role">
		<label><input type="checkbox" name="role_id" value="${role.id}"<c:if test="${not empty memberRoles[role.id]}"> checked="checked"</c:if><c:if test="${not canEdit}"> disabled="disabled"</c:if>/> <spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></label><br/>
	</c:forEach>
	<c:if test="${canEdit}">
		<p><label for="comment"><spring:message code="project.member.comment.label"/>:</label><br/><textarea id="comment" name="comment" rows="3" cols="60"><c:out value="${comment}"/></textarea></p>
		<p><input type="submit" value="<spring:message code="button.save"/>"/>
			<a href="<c:url value="/proj/removeMember.spr"><c:param name="proj_id" value="${project.id}"/><c:param name="member_id" value="${member.id}"/><c:if test="${isGroup}"><c:param name="member_type" value="5"/></c:if></c:url>" onclick="return confirm('<spring:message code="project.member.remove.confirm" javaScriptEscape="true"/>');"><spring:message code="project.member.remove.label"/></a>
			<a href="<c:url value="/proj/members.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="button.cancel"/></a></p>
	</c:if>
</form>
</body>
</html>
