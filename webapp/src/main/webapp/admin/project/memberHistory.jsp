<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- Rendered by ProjectController.getMemberHistory (/proj/admin/memberHistory.spr): request attribute history (the
     revisions of a member's role association: status, comment, who and when) --%>
<table class="displaytag memberHistory">
	<thead><tr><th>#</th><th><spring:message code="user.status.label"/></th><th><spring:message code="project.member.comment.label"/></th><th><spring:message code="sysadmin.groups.modifiedBy.label"/></th><th><spring:message code="sysadmin.groups.modifiedAt.label"/></th></tr></thead>
	<c:forEach items="${history}" var="revision">
		<tr>
			<td>${revision.version}</td>
			<td><c:out value="${revision.status.name}"/></td>
			<td><c:out value="${revision.comment}"/></td>
			<td><c:out value="${revision.lastModifiedBy.name}"/></td>
			<td><fmt:formatDate value="${revision.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/></td>
		</tr>
	</c:forEach>
</table>
