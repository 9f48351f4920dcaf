<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- QuerySubscriptionController.manageSubscriptions / deleteSubscription / stopSubscription / enableSubscription
     (/proj/query/*Subscription(s).spr): the user's query subscriptions (result: ReportQuartzScheduleDto). --%>
<html>
<head><title><spring:message code="queries.subscriptions.label" text="Query subscriptions"/></title></head>
<body>
<table class="displaytag">
<thead><tr><th><spring:message code="queries.name.label" text="Name"/></th><th><spring:message code="queries.label" text="Query"/></th><th><spring:message code="queries.subscription.frequency.label" text="Frequency"/></th><th></th></tr></thead>
<tbody>
<c:forEach items="${result}" var="subscription">
<tr><td><c:out value="${subscription.dto.name}"/></td><td><c:out value="${subscription.cbQL.name}"/></td><td><c:out value="${subscription.frequencyText}"/></td>
<td><a href="<c:url value="/proj/query/editSubscription.spr?queryId=${subscription.cbQL.id}&subscriptionId=${subscription.dto.id}"/>"><spring:message code="button.edit"/></a>
 | <a href="<c:url value="/proj/query/${subscription.stopped ? 'enableSubscription' : 'stopSubscription'}.spr?subscriptionId=${subscription.dto.id}"/>"><spring:message code="${subscription.stopped ? 'queries.subscription.enable' : 'queries.subscription.stop'}" text="${subscription.stopped ? 'Enable' : 'Stop'}"/></a>
 | <a href="<c:url value="/proj/query/deleteSubscription.spr?subscriptionId=${subscription.dto.id}"/>"><spring:message code="button.delete"/></a></td></tr>
</c:forEach>
<c:if test="${empty result}"><tr><td colspan="4"><spring:message code="queries.subscriptions.none" text="No subscriptions"/></td></tr></c:if>
</tbody>
</table>
</body>
</html>
