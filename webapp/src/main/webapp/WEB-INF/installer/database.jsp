<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Installer: database</title></head>
<body>
<h1>Database</h1>
<%@ include file="messages.jspf" %>
<form id="databaseForm" method="post" action="${flowExecutionUrl}">
  <p>Type
    <select name="type">
      <c:forEach var="t" items="builtin,mysql,oracle">
        <option value="${t}" ${databaseForm.type == t ? 'selected' : ''} ${t == 'builtin' && databaseForm.builtInDisabled ? 'disabled' : ''}>${t}</option>
      </c:forEach>
    </select></p>
  <p>Host <input name="host" value="<c:out value='${databaseForm.host}'/>"/>
     Port <input name="port" value="<c:out value='${databaseForm.port}'/>"/>
     Schema <input name="schema" value="<c:out value='${databaseForm.schema}'/>"/></p>
  <p>Admin user <input name="adminUser" value="<c:out value='${databaseForm.adminUser}'/>"/>
     Admin password <input type="password" name="adminPassword"/></p>
  <p><input type="checkbox" name="useCustomSchemaCredentials" value="true"/> Own schema user:
     user <input name="schemaUser" value="<c:out value='${databaseForm.schemaUser}'/>"/>
     password <input type="password" name="schemaPassword"/></p>
  <p><button type="button" onclick="testConnection()">Test connection</button> <span id="testResult"></span></p>
  <p><button type="submit" name="_eventId_next">Next</button></p>
</form>
<script>
function testConnection() {
  var form = document.getElementById("databaseForm"), data = {};
  ["type", "host", "port", "schema", "adminUser", "adminPassword"].forEach(function(name) {
    data[name] = form.elements[name].value || null;
  });
  fetch("${pageContext.request.contextPath}/installer/testconnection.spr", {
    method: "POST", headers: {"Content-Type": "application/json"}, body: JSON.stringify(data)
  }).then(function(response) { return response.json(); }).then(function(result) {
    document.getElementById("testResult").innerHTML = result.message;
  });
}
</script>
</body>
</html>
