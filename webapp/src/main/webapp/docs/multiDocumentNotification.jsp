<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Who is notified about documents (ArtifactController.showMultipleArtifactNotifications, /proj/doc/notifications.spr?selectedArtifactIds=):
     artifacts, notifyOnRead, notifyOnWrite (the subscribers' reference ids; notifyOnReadSubscribers, notifyOnWriteSubscribers:
     their labels, already escaped), canSubscribeSelf, canSubscribeOthers, canModifyPermission,
     artifactNotificationssUrl (changes are posted there as JSON), project, referrer, notOnlyDirectory, hasDirectory.
     The user subscribes to or unsubscribes from them on read and on change (the others' subscriptions stay). --%>
<c:set var="me" value="1-${pageContext.request.userPrincipal.id}"/>
<html>
<head><title><spring:message code="documents.notifications.label" text="Notifications"/></title></head>
<body>
<h1><spring:message code="documents.notifications.label" text="Notifications"/></h1>
<ui:globalMessages/>
<ul id="artifacts"><c:forEach items="${artifacts}" var="artifact"><li><a href="<c:url value="${artifact.urlLink}"/>"><c:out value="${artifact.name}"/></a></li></c:forEach></ul>
<p><spring:message code="documents.notify.read" text="On read"/>: <c:forEach items="${notifyOnReadSubscribers}" var="subscriber" varStatus="st">${subscriber.label}<c:if test="${not st.last}">, </c:if></c:forEach></p>
<p><spring:message code="documents.notify.write" text="On change"/>: <c:forEach items="${notifyOnWriteSubscribers}" var="subscriber" varStatus="st">${subscriber.label}<c:if test="${not st.last}">, </c:if></c:forEach></p>
<c:if test="${canSubscribeSelf or canSubscribeOthers}">
<form id="documentNotifications" onsubmit="return saveDocumentNotifications(this);">
	<label><input type="checkbox" name="notifyOnRead"<c:if test="${fn:contains(','.concat(notifyOnRead).concat(','), ','.concat(me).concat(','))}"> checked="checked"</c:if>/> <spring:message code="documents.notify.me.read" text="Notify me on read"/></label>
	<label><input type="checkbox" name="notifyOnWrite"<c:if test="${fn:contains(','.concat(notifyOnWrite).concat(','), ','.concat(me).concat(','))}"> checked="checked"</c:if>/> <spring:message code="documents.notify.me.write" text="Notify me on change"/></label>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
<script type="text/javascript">
function saveDocumentNotifications(form) {
	var me = "${me}", subscribers = {notifyOnRead: "${notifyOnRead}", notifyOnWrite: "${notifyOnWrite}"};
	var body = {artifacts: [<c:forEach items="${artifacts}" var="artifact" varStatus="st">{id: ${artifact.id}}<c:if test="${not st.last}">, </c:if></c:forEach>]};
	for (var option in subscribers) {
		var refs = subscribers[option].split(",").filter(function(ref) { return ref && ref !== me; });
		if (form.elements[option].checked) { refs.push(me); }
		body[option] = refs.join(",");
	}
	fetch("${artifactNotificationssUrl}", {method: "POST", credentials: "same-origin", headers: {"Content-Type": "application/json"}, body: JSON.stringify(body)})
		.then(function(response) { if (response.ok) { location.href = "<c:url value="/proj/doc/notifications.spr"/>?" + body.artifacts.map(function(a) { return "selectedArtifactIds=" + a.id; }).join("&"); } });
	return false;
}
</script>
</c:if>
<c:if test="${not empty referrer}"><p><a href="<c:out value="${referrer}"/>"><spring:message code="button.back" text="Back"/></a></p></c:if>
</body>
</html>
