<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ProjectController.approveProjectMembership (/proj/approveMembership.spr?proj_id=&role_id=&member_id=&accept=):
     project, role, member, isGroup, accept, referrer, comment. Posts the same parameters with comment (or _cancel). --%>
<html>
<head><title><spring:message code="${accept ? 'project.membership.accept.title' : 'project.membership.reject.title'}"/></title></head>
<body>
<h1><spring:message code="${accept ? 'project.membership.accept.title' : 'project.membership.reject.title'}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p><spring:message code="project.membership.application" arguments="${member.name},${role.name},${project.name}" htmlEscape="true"/></p>
<form method="post" action="<c:url value="/proj/approveMembership.spr"/>">
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<input type="hidden" name="role_id" value="${role.id}"/>
	<input type="hidden" name="member_id" value="${member.id}"/>
	<c:if test="${isGroup}"><input type="hidden" name="member_type" value="5"/></c:if>
	<input type="hidden" name="accept" value="${accept}"/>
	<input type="hidden" name="referrer" value="${fn:escapeXml(referrer)}"/>
	<p><label for="comment"><spring:message code="project.member.comment.label"/>:</label><br/><textarea id="comment" name="comment" rows="4" cols="60"><c:out value="${comment}"/></textarea></p>
	<p>
		<input type="submit" value="<spring:message code="${accept ? 'project.membership.accept.label' : 'project.membership.reject.label'}"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
