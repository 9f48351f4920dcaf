<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- After the logout (SigninController, /logout): loggedOut, the user who logged out --%>
<html>
<head><title><spring:message code="logout.title"/></title></head>
<body>
<h1><spring:message code="logout.title"/></h1>
<p><spring:message code="logout.message"/></p>
<p><a href="<c:url value="/login.spr"/>"><spring:message code="logout.login.again"/></a></p>
</body>
</html>
