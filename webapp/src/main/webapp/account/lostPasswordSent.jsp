<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- Struts /lostPassword.do ("success"): the reset link was mailed --%>
<html>
<head><title><spring:message code="login.lostPassword.label"/></title></head>
<body>
<h1><spring:message code="login.lostPassword.label"/></h1>
<p class="information"><spring:message code="login.lost.sent"/></p>
<p><a href="<c:url value="/login.spr"/>"><spring:message code="Login"/></a></p>
</body>
</html>
