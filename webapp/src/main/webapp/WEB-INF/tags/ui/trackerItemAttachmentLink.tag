<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="revision" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="trackerItemAttachment" type="com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision" %>
<%@ attribute name="newskin" type="java.lang.String" %>
<c:if test="${not empty trackerItemAttachment and not empty trackerItemAttachment.dto}">
<c:url var="attachmentUrl" value="${trackerItemAttachment.dto.urlLink}"><c:if test="${not empty revision}"><c:param name="revision" value="${revision}"/></c:if></c:url>
<a class="trackerItemAttachmentLink ${cssClass}" style="${cssStyle}" href="${fn:escapeXml(attachmentUrl)}">${fn:escapeXml(trackerItemAttachment.dto.name)}</a>
</c:if>
