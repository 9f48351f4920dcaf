<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ProjectController.applyForProjectMembership (/proj/applyMembership.spr?targetProjectId=[&join=]): project, join
     (true: join, false: leave), referrer. Posts targetProjectId, join, referrer, comment (or _cancel). --%>
<html>
<head><title><spring:message code="${join ? 'project.join.title' : 'project.leave.title'}" arguments="${project.name}" htmlEscape="true"/></title></head>
<body>
<h1><spring:message code="${join ? 'project.join.title' : 'project.leave.title'}" arguments="${project.name}" htmlEscape="true"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${join and not empty project.description}"><div class="description"><c:out value="${project.description}"/></div></c:if>
<form method="post" action="<c:url value="/proj/applyMembership.spr"/>">
	<input type="hidden" name="targetProjectId" value="${project.id}"/>
	<input type="hidden" name="join" value="${join}"/>
	<input type="hidden" name="referrer" value="${fn:escapeXml(referrer)}"/>
	<p><label for="comment"><spring:message code="project.member.comment.label"/>:</label><br/><textarea id="comment" name="comment" rows="4" cols="60"></textarea></p>
	<p>
		<input type="submit" value="<spring:message code="${join ? 'project.join.label' : 'project.leave.label'}"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
