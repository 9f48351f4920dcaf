<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- MembersMultiActionController (/proj/showRoleObjectPermissions.spr?proj_id=&role_id=,
     /proj/showMemberObjectPermissions.spr?proj_id=&user_id=): project, role or member, permittedObjects
     (object type -> object -> granted permissions) --%>
<html>
<head><title><spring:message code="project.objectPermissions.title"/></title></head>
<body>
<h1><spring:message code="project.objectPermissions.title"/>: <c:out value="${project.name}"/> -
	<c:choose><c:when test="${not empty role}"><spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></c:when><c:otherwise><c:out value="${member.name}"/></c:otherwise></c:choose></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:choose>
<c:when test="${empty permittedObjects}"><p><spring:message code="table.nothing.found"/></p></c:when>
<c:otherwise>
	<table class="displaytag" id="permittedObjects">
		<c:forEach items="${permittedObjects}" var="type">
			<c:forEach items="${type.value}" var="object">
				<tr>
					<td><a href="<c:url value="${object.key.urlLink}"/>"><c:out value="${object.key.name}"/></a></td>
					<td><c:forEach items="${object.value}" var="permission" varStatus="st"><c:if test="${not st.first}">, </c:if><c:out value="${permission.name}"/></c:forEach></td>
				</tr>
			</c:forEach>
		</c:forEach>
	</table>
</c:otherwise>
</c:choose>
</body>
</html>
