<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The page GlobalExceptionHandler redirects to when a handler's parameters do not bind (e.g. a text where an id is
     expected) or fail its input validation. --%>
<html>
<head><title><spring:message code="error.page.notFound.title"/></title></head>
<body>
<h1><spring:message code="error.page.notFound.title"/></h1>
<p><spring:message code="error.page.notFound.message"/></p>
<p><a href="<c:url value="/"/>"><spring:message code="layout.home.label"/></a></p>
</body>
</html>
