<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="fieldName" type="java.lang.String" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="roles" type="java.util.Collection" %>
<%@ attribute name="selectedRoleRefs" type="java.util.Collection" %>
<%@ attribute name="scope" type="java.lang.Object" %>
<table class="selectRolesTable">
<c:forEach items="${roles}" var="role">
<c:set var="roleSelected" value="${false}"/>
<c:forEach items="${selectedRoleRefs}" var="selectedRole"><c:if test="${selectedRole.id == role.id}"><c:set var="roleSelected" value="${true}"/></c:if></c:forEach>
<tr><td><input type="checkbox" name="${fn:escapeXml(fieldName)}" value="${role.id}" id="${fn:escapeXml(fieldName)}_${role.id}"<c:if test="${roleSelected}"> checked="checked"</c:if><c:if test="${disabled}"> disabled="disabled"</c:if>/></td>
<td><label for="${fn:escapeXml(fieldName)}_${role.id}">${fn:escapeXml(role.name)}</label></td></tr>
</c:forEach>
</table>
