<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="branch" type="com.oblavel.codebeamer.persistence.dto.BranchDto" %>
<c:if test="${not empty branch}"><a class="branchBadge" href="<c:url value="${branch.urlLink}"/>"<c:if test="${not empty branch.color}"> style="border-color: ${branch.color};"</c:if>>${fn:escapeXml(branch.name)}</a></c:if>
