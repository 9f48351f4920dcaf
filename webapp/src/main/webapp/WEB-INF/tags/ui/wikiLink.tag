<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ tag import="com.oblavel.codebeamer.persistence.dto.TrackerDto,com.oblavel.codebeamer.persistence.dto.TrackerItemDto,com.oblavel.codebeamer.persistence.dto.base.ReferableDto" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="item" type="com.oblavel.codebeamer.persistence.dto.base.NamedDto" %>
<%@ attribute name="user" type="com.oblavel.codebeamer.persistence.dto.UserDto" %>
<%@ attribute name="showSuspectedBadge" type="java.lang.Boolean" %>
<%@ attribute name="alwaysShowVersionBadge" type="java.lang.Boolean" %>
<%@ attribute name="association" type="com.oblavel.codebeamer.persistence.dto.AssociationDto" %>
<%@ attribute name="associationIsIncoming" type="java.lang.Boolean" %>
<%@ attribute name="referenceWrapper" type="com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto" %>
<%@ attribute name="hideBadges" type="java.lang.Boolean" %>
<%@ attribute name="hideBranchBadge" type="java.lang.Boolean" %>
<%@ attribute name="showItemName" type="java.lang.Boolean" %>
<%@ attribute name="showTooltip" type="java.lang.Boolean" %>
<%@ attribute name="forceBaselineAware" type="java.lang.Boolean" %>
<%@ attribute name="excludeLink" type="java.lang.Boolean" %>
<%@ attribute name="target" type="java.lang.String" %>
<%@ attribute name="hideJumpToDocViewBadge" type="java.lang.Boolean" %>
<%@ attribute name="useKeyInLabel" type="java.lang.Boolean" %>
<%@ attribute name="showDependenciesBadge" type="java.lang.Boolean" %>
<%
	// The label is the item's key (tracker key, or key and id of an item) when asked for, else its name;
	// only referable entities have a link.
	Object linked = jspContext.getAttribute("item");
	String linkKey = null;
	if (Boolean.TRUE.equals(useKeyInLabel)) {
		if (linked instanceof TrackerDto) {
			linkKey = ((TrackerDto) linked).getKeyName();
		} else if (linked instanceof TrackerItemDto) {
			linkKey = ((TrackerItemDto) linked).getKeyAndId();
		}
	}
	jspContext.setAttribute("linkKey", linkKey);
	jspContext.setAttribute("linkUrl", linked instanceof ReferableDto ? ((ReferableDto) linked).getUrlLink() : null);
	jspContext.setAttribute("linkVersion", linked instanceof TrackerItemDto ? ((TrackerItemDto) linked).getVersion() : null);
%>
<c:if test="${not empty item}">
<c:set var="linkLabel"><c:choose><c:when test="${not empty linkKey}">${fn:escapeXml(linkKey)}<c:if test="${showItemName}"> ${fn:escapeXml(item.name)}</c:if></c:when><c:otherwise>${fn:escapeXml(item.name)}</c:otherwise></c:choose></c:set>
<span class="wikiLink">
<c:choose>
<c:when test="${excludeLink or empty linkUrl}">${linkLabel}</c:when>
<c:otherwise><a href="<c:url value="${linkUrl}"/>"<c:if test="${not empty target}"> target="${fn:escapeXml(target)}"</c:if><c:if test="${showTooltip}"> title="${fn:escapeXml(item.name)}"</c:if>>${linkLabel}</a></c:otherwise>
</c:choose>
<c:if test="${alwaysShowVersionBadge and not empty linkVersion}"><span class="versionBadge">v${linkVersion}</span></c:if>
<c:if test="${not hideBadges}">
<c:if test="${showSuspectedBadge and not empty association and association.suspected}"><span class="suspectedBadge"><spring:message code="tags.suspected"/></span></c:if>
</c:if>
<c:if test="${showDependenciesBadge and not empty association and association.unresolvedDependencies}"><span class="dependenciesBadge"><spring:message code="tags.unresolvedDependencies"/></span></c:if>
</span>
</c:if>
