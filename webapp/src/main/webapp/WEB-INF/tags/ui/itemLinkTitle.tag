<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ tag import="com.oblavel.codebeamer.persistence.dto.TrackerItemDto" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="item" type="com.oblavel.codebeamer.persistence.dto.base.NamedDto" %>
<%@ attribute name="decorator" type="com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator" %>
<%
	// Tracker items are titled with their key and id, other entities with their name only.
	Object titled = jspContext.getAttribute("item");
	jspContext.setAttribute("itemKeyAndId", titled instanceof TrackerItemDto ? ((TrackerItemDto) titled).getKeyAndId() : null);
%>
<c:if test="${not empty item}"><c:if test="${not empty itemKeyAndId}">[${fn:escapeXml(itemKeyAndId)}] </c:if>${fn:escapeXml(item.name)}</c:if>
