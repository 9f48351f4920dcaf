<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ClusterTestingController (/sysadmin/clusterTesting.spr): clusterTestingModel (serverMode, lastCallAt,
     dateTimeFormatPattern, durationOptions), clusterTestingCommand (networkError, duration). --%>
<html>
<head><title><spring:message code="sysadmin.cluster.testing.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.cluster.testing.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<table class="propertyTable">
	<tr><td class="optional"><spring:message code="sysadmin.cluster.serverMode.label"/>:</td><td>${clusterTestingModel.serverMode}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.cluster.lastCallAt.label"/>:</td>
		<td><c:if test="${not empty clusterTestingModel.lastCallAt}"><fmt:formatDate value="${clusterTestingModel.lastCallAt}" pattern="${clusterTestingModel.dateTimeFormatPattern}"/></c:if></td></tr>
</table>
<form:form modelAttribute="clusterTestingCommand" method="post" action="${pageContext.request.contextPath}/sysadmin/clusterTesting.spr">
	<p><label><form:checkbox path="networkError"/> <spring:message code="sysadmin.cluster.networkError.label"/></label></p>
	<p><label for="duration"><spring:message code="sysadmin.cluster.duration.label"/>:</label>
		<form:select path="duration" id="duration"><form:options items="${clusterTestingModel.durationOptions}"/></form:select></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
