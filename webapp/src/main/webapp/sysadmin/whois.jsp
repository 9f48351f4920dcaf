<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /whois.do?host=&user_id= (WhoisAction): request attributes user, hostName, whois (property/value), geoLocation --%>
<html>
<head><title><spring:message code="sysadmin.whois.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.whois.title"/>: <c:out value="${param.host}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<table class="propertyTable">
	<c:if test="${not empty user}"><tr><td class="optional"><spring:message code="user.label"/>:</td><td><c:out value="${user.name}"/> (<c:out value="${user.realName}"/>)</td></tr></c:if>
	<tr><td class="optional"><spring:message code="user.hostName.label"/>:</td><td><c:out value="${hostName}"/></td></tr>
	<c:if test="${not empty geoLocation}"><tr><td class="optional"><spring:message code="sysadmin.whois.location.label"/>:</td><td><c:out value="${geoLocation}"/></td></tr></c:if>
	<c:forEach items="${whois}" var="entry">
		<tr><td class="optional"><c:out value="${entry.property}"/>:</td><td><c:out value="${entry.value}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
