<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- Where ErrorHandlerFilter sends a request whose web flow (e.g. a wizard) another request of the session holds --%>
<html>
<head><title><spring:message code="error.page.title"/></title></head>
<body>
<h1><spring:message code="error.page.title"/></h1>
<p><spring:message code="error.flow.locked.message"/></p>
<p><a href="<c:url value="/"/>"><spring:message code="layout.home.label"/></a></p>
</body>
</html>
