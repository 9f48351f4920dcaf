<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="wiki" type="java.lang.String" %>
<%@ attribute name="owner" type="com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto" %>
<%@ attribute name="uploadConversationId" type="java.lang.String" %>
<%@ attribute name="title" type="java.lang.String" %>
<details class="editWikiInOverlay" data-owner-id="${owner.id}">
<summary>${fn:escapeXml(not empty title ? title : '')}<c:if test="${empty title}"><spring:message code="tags.edit"/></c:if></summary>
<textarea name="wiki" rows="10" cols="80">${fn:escapeXml(wiki)}</textarea>
<c:if test="${not empty uploadConversationId}"><input type="hidden" name="uploadConversationId" value="${fn:escapeXml(uploadConversationId)}"/></c:if>
</details>
