<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Installation completed</title></head>
<body>
<h1>The installation is completed</h1>
<p><a href="${pageContext.request.contextPath}/">Go to the application</a></p>
</body>
</html>
