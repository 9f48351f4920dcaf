<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- SwaggerEditorController (/v2/swagger/editor.spr, /v2/swagger/console.spr): no model; shows the REST API v2's
     OpenAPI document that the application serves at /rest/v2/swagger.json. --%>
<c:url var="swaggerJson" value="/rest/v2/swagger.json"/>
<html>
<head><title><spring:message code="swagger.editor.info.title"/></title></head>
<body>
<h1><spring:message code="swagger.editor.info.title"/></h1>
<p><spring:message code="swagger.editor.info.description"/> <a href="${swaggerJson}" id="swaggerJsonLink">${swaggerJson}</a></p>
<pre id="swaggerDocument"></pre>
<script type="text/javascript">
	fetch("${swaggerJson}", { credentials: "same-origin" })
		.then(function(response) { return response.text(); })
		.then(function(text) {
			var shown = text;
			try { shown = JSON.stringify(JSON.parse(text), null, 2); } catch (e) {}
			document.getElementById("swaggerDocument").textContent = shown;
		});
</script>
</body>
</html>
