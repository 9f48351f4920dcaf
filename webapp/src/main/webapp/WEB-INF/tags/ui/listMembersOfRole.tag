<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="role" type="com.oblavel.codebeamer.persistence.dto.RoleDto" %>
<%@ attribute name="scope" type="java.lang.Object" %>
<c:if test="${not empty role}">
<span class="role" title="${fn:escapeXml(role.shortDescription)}">${fn:escapeXml(role.name)}</span>
</c:if>
