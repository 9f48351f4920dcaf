<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Installer: system administrator</title></head>
<body>
<h1>System administrator</h1>
<%@ include file="messages.jspf" %>
<form method="post" action="${flowExecutionUrl}">
  <p>User name <input name="userName" value="<c:out value='${systemAdminForm.userName}'/>"/>
     Password <input type="password" name="password"/></p>
  <p>Email <input name="email" value="<c:out value='${systemAdminForm.email}'/>"/></p>
  <p>First name <input name="firstName" value="<c:out value='${systemAdminForm.firstName}'/>"/>
     Last name <input name="lastName" value="<c:out value='${systemAdminForm.lastName}'/>"/></p>
  <p><button type="submit" name="_eventId_next">Next</button></p>
</form>
</body>
</html>
