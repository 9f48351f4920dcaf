<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="entitySubscription" type="com.oblavel.codebeamer.persistence.dto.SubscriptionDto" %>
<%@ attribute name="hideUnsubscribed" type="java.lang.String" %>
<c:choose>
<c:when test="${not empty entitySubscription}">
<span class="subscriptionInfo subscribed">
<c:if test="${entitySubscription.readEventSetting.subscribed}"><spring:message code="tags.subscriptionInfo.read"/></c:if>
<c:if test="${entitySubscription.writeEventSetting.subscribed}"><spring:message code="tags.subscriptionInfo.write"/></c:if>
</span>
</c:when>
<c:when test="${hideUnsubscribed != 'true'}"><span class="subscriptionInfo unsubscribed"><spring:message code="tags.subscriptionInfo.none"/></span></c:when>
</c:choose>
