<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- LoggingConfiguratorController (/sysadmin/logging.spr): command (log4jchanges: log4j properties to apply now);
     after a submission loggingChanges (the loggers whose level changed). --%>
<html>
<head><title><spring:message code="sysadmin.logging.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.logging.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/logging.spr">
	<p><label for="log4jchanges"><spring:message code="sysadmin.logging.changes.label"/>:</label></p>
	<p><form:textarea path="log4jchanges" id="log4jchanges" rows="10" cols="100" cssStyle="font-family: monospace;"/></p>
	<p class="hint"><spring:message code="sysadmin.logging.changes.hint"/></p>
	<p>
		<input type="submit" value="<spring:message code="sysadmin.logging.apply.label"/>"/>
		<a href="<c:url value="/sysadmin.do"/>"><spring:message code="button.cancel"/></a>
	</p>
</form:form>
<c:if test="${loggingChanges != null}">
	<h2><spring:message code="sysadmin.logging.result.label"/></h2>
	<c:choose>
		<c:when test="${empty loggingChanges}"><p><spring:message code="sysadmin.logging.result.none"/></p></c:when>
		<c:otherwise>
			<table class="displaytag" id="loggingChanges">
				<thead><tr><th><spring:message code="sysadmin.logging.logger.label"/></th><th><spring:message code="sysadmin.logging.oldLevel.label"/></th><th><spring:message code="sysadmin.logging.newLevel.label"/></th></tr></thead>
				<c:forEach items="${loggingChanges}" var="change">
					<tr><td><c:out value="${change.logger.name}"/></td><td>${change.oldLevel}</td><td>${change.newLevel}</td></tr>
				</c:forEach>
			</table>
		</c:otherwise>
	</c:choose>
</c:if>
</body>
</html>
