<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- Registration success view of CreateUpdateUserController when the configuration registers by email: reached by a
     redirect with the parameters text (the "verification email sent" message) and targetURL (where to go next) --%>
<html>
<head><title><spring:message code="user.registration.title"/></title></head>
<body>
<h1><spring:message code="user.registration.title"/></h1>
<p class="information"><c:out value="${param.text}"/></p>
<p><a href="${fn:startsWith(param.targetURL, '/') and not fn:startsWith(param.targetURL, '//') ? fn:escapeXml(param.targetURL) : pageContext.request.contextPath.concat('/')}"><spring:message code="popup.continue.label"/></a></p>
</body>
</html>
