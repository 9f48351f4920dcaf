<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ServiceDeskConfigurationController (/sysadmin/serviceDeskConfiguration.spr): command (enabled, title, description,
     trackerOrder: the ids of the service desk trackers in their order), trackers, licenseDisabled --%>
<html>
<head><title><spring:message code="sysadmin.serviceDesk.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.serviceDesk.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${licenseDisabled}"><p class="warning"><spring:message code="sysadmin.serviceDesk.license.disabled"/></p></c:if>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/serviceDeskConfiguration.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<p><label><form:checkbox path="enabled"/> <spring:message code="sysadmin.serviceDesk.enabled.label"/></label></p>
	<p><label for="title"><spring:message code="sysadmin.serviceDesk.titleField.label"/>:</label> <form:input path="title" id="title" size="60"/></p>
	<p><label for="description"><spring:message code="sysadmin.serviceDesk.description.label"/>:</label><br/><form:textarea path="description" id="description" rows="5" cols="80"/></p>
	<h2><spring:message code="Trackers"/></h2>
	<c:forEach items="${trackers}" var="tracker">
		<label><form:checkbox path="trackerOrder" value="${tracker.id}"/> <c:out value="${tracker.project.name}"/> &raquo; <c:out value="${tracker.name}"/></label><br/>
	</c:forEach>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<a href="<c:url value="/sysadmin.do"/>"><spring:message code="button.cancel"/></a>
	</p>
</form:form>
</body>
</html>
