<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="from" type="java.lang.Integer" %>
<%@ attribute name="to" type="java.lang.Integer" %>
<%@ attribute name="clearable" type="java.lang.Boolean" %>
<%@ attribute name="association" type="com.oblavel.codebeamer.persistence.dto.AssociationDto" %>
<%@ attribute name="revision" type="java.lang.Integer" %>
<c:if test="${not empty association and association.suspected}">
<span class="suspectedLinkBadge" data-from="${from}" data-to="${to}" data-association-id="${association.id}" data-revision="${revision}"><spring:message code="tags.suspected"/>
<c:if test="${clearable}"><button type="button" class="clearSuspected"><spring:message code="tags.suspected.clear"/></button></c:if></span>
</c:if>
