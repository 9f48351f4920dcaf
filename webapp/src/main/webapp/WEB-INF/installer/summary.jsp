<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><title>Installer: summary</title></head>
<body>
<h1>Summary</h1>
<%@ include file="messages.jspf" %>
<table>
  <c:forEach var="entry" items="${summary}">
    <tr><td><spring:message code="${entry.key}"/></td><td><c:out value="${entry.value}"/></td></tr>
  </c:forEach>
</table>

<h2>Mail settings test</h2>
<form id="mailForm">
  <p>SMTP host <input name="host"/> Port <input name="port" value="25"/>
     <input type="checkbox" name="ssl" value="true"/> SSL <input type="checkbox" name="startTls" value="true"/> STARTTLS</p>
  <p>User <input name="user"/> From <input name="from"/> Send a test email to <input name="testEmail"/></p>
  <p><button type="button" onclick="testMail()">Test mail settings</button> <span id="mailResult"></span></p>
</form>

<form method="post" action="${flowExecutionUrl}">
  <p><button type="submit" name="_eventId_finish">Finish and restart</button></p>
</form>
<script>
function testMail() {
  var form = document.getElementById("mailForm"), data = {
    serverScheme: location.protocol.replace(":", ""), serverHost: location.hostname,
    serverPort: Number(location.port || (location.protocol == "https:" ? 443 : 80))
  };
  ["host", "port", "user", "from", "testEmail"].forEach(function(name) { data[name] = form.elements[name].value || null; });
  data.ssl = form.elements.ssl.checked;
  data.startTls = form.elements.startTls.checked;
  fetch("${pageContext.request.contextPath}/installer/testMailSettings.spr", {
    method: "POST", headers: {"Content-Type": "application/json"}, body: JSON.stringify(data)
  }).then(function(response) { return response.json(); }).then(function(result) {
    document.getElementById("mailResult").textContent = result.success ? "OK" : result.message;
  });
}
</script>
</body>
</html>
