<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="branch" type="com.oblavel.codebeamer.persistence.dto.TrackerDto" %>
<c:if test="${not empty branch}"><span class="branchStyle" style="<c:if test="${not empty branch.color}">border-left: 3px solid ${branch.color}; </c:if>">${fn:escapeXml(branch.name)}</span></c:if>
