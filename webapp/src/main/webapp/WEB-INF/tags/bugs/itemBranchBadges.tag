<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="bugs" tagdir="/WEB-INF/tags/bugs" %>
<%@ attribute name="item" type="com.oblavel.codebeamer.persistence.dto.TrackerItemDto" %>
<%@ attribute name="branch" type="com.oblavel.codebeamer.persistence.dto.BranchDto" %>
<%@ attribute name="itemDivergedOnMaster" type="java.lang.Boolean" %>
<%@ attribute name="itemDivergedOnBranch" type="java.lang.Boolean" %>
<%@ attribute name="itemCreatedOnBranch" type="java.lang.Boolean" %>
<%@ attribute name="targetBranchLabel" type="java.lang.String" %>
<c:if test="${not empty item}">
<span class="itemBranchBadges">
<c:if test="${not empty branch}"><bugs:trackerBranchBadge branch="${branch}"/></c:if>
<c:if test="${itemCreatedOnBranch}"><span class="badge"><spring:message code="tags.branch.createdOnBranch"/></span></c:if>
<c:if test="${itemDivergedOnBranch}"><span class="badge"><spring:message code="tags.branch.divergedOnBranch"/></span></c:if>
<c:if test="${itemDivergedOnMaster}"><span class="badge"><spring:message code="tags.branch.divergedOnMaster" arguments="${targetBranchLabel}" argumentSeparator="&#0;" htmlEscape="true"/></span></c:if>
</span>
</c:if>
