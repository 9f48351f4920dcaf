<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="entity" type="com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto" %>
<%@ attribute name="entityTypeId" type="java.lang.String" %>
<%@ attribute name="entityId" type="java.lang.String" %>
<%@ attribute name="on" type="java.lang.Boolean" %>
<%@ attribute name="favourite" type="java.lang.Boolean" %>
<%@ attribute name="tagName" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="enabled" type="java.lang.Boolean" %>
<c:if test="${enabled != false}">
<c:set var="taggedId" value="${not empty entityId ? entityId : entity.id}"/>
<c:set var="tagLabelCode" value="${favourite ? 'tags.ajaxTagging.favourite' : 'tags.ajaxTagging.tag'}"/>
<span class="ajaxTagging ${on ? 'on' : 'off'} ${cssClass}" style="${cssStyle}" data-entity-type-id="${fn:escapeXml(entityTypeId)}" data-entity-id="${fn:escapeXml(taggedId)}" data-tag-name="${fn:escapeXml(tagName)}"
 title="<spring:message code="${tagLabelCode}"/>">${on ? '&#9733;' : '&#9734;'} <spring:message code="${tagLabelCode}"/></span>
</c:if>
