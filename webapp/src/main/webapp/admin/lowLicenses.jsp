<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /low_licenses.do: the login (LicenseChecker, SmLogin) found no free licence for the account --%>
<html>
<head><title><spring:message code="login.lowLicenses.title"/></title></head>
<body>
<h1><spring:message code="login.lowLicenses.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p><spring:message code="login.lowLicenses.message"/></p>
<p><a href="<c:url value="/login.spr"/>"><spring:message code="Login"/></a></p>
</body>
</html>
