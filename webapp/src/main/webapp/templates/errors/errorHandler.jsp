<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The error page (ErrorHandlerController, /errorHandler.spr, where ErrorHandlerFilter sends a request that failed):
     errorHandlerContext (the failed request and its exception, if the session still holds it), serverInfo --%>
<html>
<head><title><spring:message code="error.page.title"/></title></head>
<body>
<h1><spring:message code="error.page.title"/></h1>
<p><spring:message code="error.page.message"/></p>
<c:if test="${not empty errorHandlerContext}">
	<p><c:out value="${errorHandlerContext.timestamp}"/> <c:out value="${errorHandlerContext.requestURL}"/></p>
	<c:if test="${not empty errorHandlerContext.throwable}"><p><c:out value="${errorHandlerContext.throwable}"/></p></c:if>
</c:if>
<p><c:out value="${serverInfo}"/></p>
<p><a href="<c:url value="/"/>"><spring:message code="layout.home.label"/></a></p>
</body>
</html>
