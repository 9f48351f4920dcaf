<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- QuerySubscriptionController.newSubscription / editSubscription (GET /proj/query/newSubscription.spr?queryId,
     /proj/query/editSubscription.spr?queryId&subscriptionId): a subscription to a query's results, saved by
     POST /ajax/queries/saveSubscription.spr (name, queryId, subscriptionId, recipients, resultThreshold, cron and the
     frequency fields of QuerySubscriptionFrequencyCommand). The recipients are the ticked boxes, comma separated, as
     QuerySubscriptionSupport reads them: "0" for the user, "projectId_roleId" for the members of a role that may run the
     query (possibleRecipients). --%>
<html>
<head><title><spring:message code="queries.subscription.label" text="Subscription"/></title></head>
<body>
<form id="subscriptionForm" onsubmit="return saveSubscription();">
<input type="hidden" name="queryId" value="${queryId}"/>
<c:if test="${not empty subscriptionId}"><input type="hidden" name="subscriptionId" value="${subscriptionId}"/></c:if>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="queries.name.label" text="Name"/>:</td><td><input type="text" name="name" size="50" value="<c:out value="${existingName}"/>"/></td></tr>
<tr><td class="mandatory"><spring:message code="queries.subscription.recipients.label" text="Recipients"/>:</td><td><input type="hidden" name="recipients" value=""/>
<label><input type="checkbox" class="recipient" value="0"<c:if test="${isNew or existingPersonalSubscription}"> checked="checked"</c:if>/> <spring:message code="queries.subscription.me.label" text="Me"/></label>
<c:set var="roles" value=",${existingRoles},"/>
<c:forEach items="${possibleRecipients}" var="entry"><c:forEach items="${entry.value}" var="role"><c:set var="recipient" value="${entry.key.id}_${role.id}"/>
<br/><label><input type="checkbox" class="recipient" value="${recipient}"<c:if test="${fn:contains(roles, ','.concat(recipient).concat(','))}"> checked="checked"</c:if>/> <c:out value="${entry.key.name}"/>: <c:out value="${role.name}"/></label></c:forEach></c:forEach></td></tr>
<tr><td><spring:message code="queries.subscription.threshold.label" text="Only when at least this many items"/>:</td><td><input type="text" name="resultThreshold" size="5" value="${existingResultThreshold}"/></td></tr>
<tr><td class="mandatory"><spring:message code="queries.subscription.cron.label" text="Schedule (cron)"/>:</td><td><input type="text" name="cron" size="30" value="<c:out value="${not empty existingCron ? existingCron : '0 0 8 ? * MON-FRI'}"/>"/> <span class="subtext"><c:out value="${userTimeZone}"/></span></td></tr>
<tr><td></td><td><label><input type="radio" name="daily" value="true" checked="checked"/> <spring:message code="queries.subscription.daily" text="Daily"/></label>
<input type="hidden" name="frequencyAt" value="8"/></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<span id="subscriptionResult"></span>
</form>
<script type="text/javascript">
function saveSubscription() {
	var form = document.getElementById("subscriptionForm");
	var recipients = [];
	form.querySelectorAll("input.recipient:checked").forEach(function(box) { recipients.push(box.value); });
	form.elements["recipients"].value = recipients.join(",");
	fetch("<c:url value="/ajax/queries/saveSubscription.spr"/>", {method: "POST", credentials: "same-origin", body: new URLSearchParams(new FormData(form))})
		.then(function(response) { return response.text(); })
		.then(function(text) { document.getElementById("subscriptionResult").textContent = text; });
	return false;
}
</script>
</body>
</html>
