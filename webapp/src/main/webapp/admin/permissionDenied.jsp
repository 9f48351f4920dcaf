<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Permission denied (/permissionDenied.do, the security filter and the controllers that refuse an action):
     the reason is among the messages; operationResult, if a controller gives one --%>
<html>
<head><title><spring:message code="permissionDenied.title"/></title></head>
<body>
<h1><spring:message code="permissionDenied.title"/></h1>
<ui:globalMessages/>
<p><spring:message code="permissionDenied.message"/></p>
<c:if test="${not empty operationResult}"><p><c:out value="${operationResult}"/></p></c:if>
<p><a href="<c:url value="/"/>"><spring:message code="layout.home.label"/></a></p>
</body>
</html>
