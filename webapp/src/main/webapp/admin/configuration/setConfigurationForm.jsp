<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ApplicationConfigurationController (/sysadmin/configConfiguration.spr): configurationModel (ConfigurationPageModel:
     configuration, configurations, previusConfigurationSelected, dateTimeFormatPattern), configurationCommand (version,
     content). Buttons: save (no flag), _select (show the chosen version), _cancel. --%>
<html>
<head><title><spring:message code="sysadmin.configuration.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.configuration.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="configurationCommand" method="post" action="${pageContext.request.contextPath}/sysadmin/configConfiguration.spr">
	<p>
		<label for="version"><spring:message code="sysadmin.configuration.version.label"/>:</label>
		<form:select path="version" id="version">
			<c:forEach items="${configurationModel.configurations}" var="configuration">
				<fmt:formatDate var="createdAt" value="${configuration.createdAt}" pattern="${configurationModel.dateTimeFormatPattern}"/>
				<form:option value="${configuration.version}">${configuration.version} - ${createdAt}<c:if test="${not empty configuration.creator}"> - <c:out value="${configuration.creator.name}"/></c:if></form:option>
			</c:forEach>
		</form:select>
		<input type="submit" name="_select" value="<spring:message code="sysadmin.configuration.select.label"/>"/>
	</p>
	<c:if test="${configurationModel.previusConfigurationSelected}"><p class="warning"><spring:message code="sysadmin.configuration.info.previous.message"/></p></c:if>
	<p><form:textarea path="content" rows="40" cols="120" cssStyle="width: 100%; font-family: monospace;"/></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
