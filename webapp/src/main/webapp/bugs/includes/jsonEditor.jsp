<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- A configuration that its handler takes as a JSON request body (tracker permissions, notifications, escalation
     rules): the JSON its page was given, editable, saved by POST to the handler's URL. Request attributes:
     jsonEditorId (unique on the page), jsonEditorUrl, jsonEditorValue, jsonEditorReadOnly. --%>
<div class="jsonEditor" id="${jsonEditorId}">
<textarea id="${jsonEditorId}_json" rows="12" cols="120" <c:if test="${jsonEditorReadOnly}">readonly="readonly"</c:if>><c:out value="${jsonEditorValue}"/></textarea>
<c:if test="${not jsonEditorReadOnly}">
<br/><button type="button" class="button" onclick="return saveJson_${jsonEditorId}();"><spring:message code="button.save"/></button>
<span id="${jsonEditorId}_result"></span>
<script type="text/javascript">
function saveJson_${jsonEditorId}() {
	var result = document.getElementById("${jsonEditorId}_result");
	var body = document.getElementById("${jsonEditorId}_json").value;
	try { JSON.parse(body); } catch (e) { result.textContent = e.message; return false; }
	fetch("<spring:escapeBody javaScriptEscape="true">${jsonEditorUrl}</spring:escapeBody>", {method: "POST", credentials: "same-origin", headers: {"Content-Type": "application/json"}, body: body})
		.then(function(response) {
			return response.text().then(function(text) {
				if (response.ok) { window.location.reload(); } else { result.textContent = response.status + " " + text; }
			});
		});
	return false;
}
</script>
</c:if>
</div>
