<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ApplicationConfigurationConverterController (/sysadmin/configConfigurationConverter.spr): configurationConvertCommand
     (xmlContent, jsonContent). Posting converts the XML to JSON; _cancel goes back. --%>
<html>
<head><title><spring:message code="sysadmin.configuration.converter.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.configuration.converter.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="configurationConvertCommand" method="post" action="${pageContext.request.contextPath}/sysadmin/configConfigurationConverter.spr">
	<table style="width: 100%;">
		<tr>
			<td style="width: 50%;"><label for="xmlContent"><spring:message code="sysadmin.configuration.converter.xml.label"/>:</label><br/>
				<form:textarea path="xmlContent" id="xmlContent" rows="30" cssStyle="width: 100%; font-family: monospace;"/></td>
			<td style="width: 50%;"><label for="jsonContent"><spring:message code="sysadmin.configuration.converter.json.label"/>:</label><br/>
				<form:textarea path="jsonContent" id="jsonContent" rows="30" readonly="true" cssStyle="width: 100%; font-family: monospace;"/></td>
		</tr>
	</table>
	<p>
		<input type="submit" value="<spring:message code="sysadmin.configuration.converter.convert.label"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
