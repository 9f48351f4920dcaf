<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The licence page (ConfigLicenseController, /sysadmin/configLicense.spr; the security filter sends here while no
     valid licence is installed): license (the current LicenseCode), licenseXML, code (its checksum), licenseUsage
     (while showing it); command (ConfigLicenseCommand: stage showingCurrentLicense, editingLicense or confirmLicense;
     newLicense; previousLicense); newLicense (the request attribute: the licence to confirm) --%>
<html>
<head><title><spring:message code="sysadmin.license.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.license.title"/></h1>
<ui:globalMessages/>

<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/configLicense.spr">
	<form:hidden path="stage"/>
	<form:errors path="*" element="div" cssClass="error"/>

	<table>
		<tr><th><spring:message code="sysadmin.license.hostId.label"/></th><td><c:out value="${license.physicalHostId}"/></td></tr>
		<tr><th><spring:message code="sysadmin.license.company.label"/></th><td><c:out value="${license.companyName}"/></td></tr>
		<tr><th><spring:message code="sysadmin.license.checksum.label"/></th><td><c:out value="${code}"/></td></tr>
	</table>

	<c:if test="${not empty licenseUsage}">
		<h2><spring:message code="sysadmin.license.usage.label"/></h2>
		<ul>
			<c:forEach items="${licenseUsage}" var="product">
				<li><c:out value="${product.key.type}"/>:
					<c:forEach items="${product.value}" var="usage"><c:out value="${usage.key}"/> <c:out value="${usage.value}"/>; </c:forEach>
				</li>
			</c:forEach>
		</ul>
	</c:if>

	<c:choose>
		<c:when test="${command.stage eq 'showingCurrentLicense'}">
			<h2><spring:message code="sysadmin.license.current.label"/></h2>
			<pre><c:out value="${licenseXML}"/></pre>
			<p><button type="submit" name="editLicense"><spring:message code="sysadmin.license.edit.label"/></button></p>
		</c:when>
		<c:when test="${command.stage eq 'editingLicense'}">
			<h2><spring:message code="sysadmin.license.new.label"/></h2>
			<p><form:textarea path="newLicense" rows="20" cols="100"/></p>
			<form:hidden path="previousLicense"/>
			<p>
				<button type="submit"><spring:message code="button.ok"/></button>
				<c:if test="${not empty command.previousLicense}"><button type="submit" name="revertToPrevious"><spring:message code="sysadmin.license.revert.label"/></button></c:if>
				<button type="submit" name="_cancel"><spring:message code="button.cancel"/></button>
			</p>
		</c:when>
		<c:otherwise>
			<h2><spring:message code="sysadmin.license.confirm.label"/></h2>
			<form:hidden path="newLicense"/>
			<c:if test="${not empty newLicense}"><p><c:out value="${newLicense.companyName}"/> <c:out value="${newLicense.type}"/></p></c:if>
			<p>
				<button type="submit" name="confirmLicense"><spring:message code="button.save"/></button>
				<button type="submit" name="editLicense"><spring:message code="button.edit"/></button>
			</p>
		</c:otherwise>
	</c:choose>
</form:form>
</body>
</html>
