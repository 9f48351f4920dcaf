<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of AvailableLanguagesController (/sysadmin/languages.spr): command (languages: the codes offered to the
     users), installed (language name -> code). At least one language is required. --%>
<html>
<head><title><spring:message code="sysadmin.languages.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.languages.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/languages.spr">
	<c:forEach items="${installed}" var="language">
		<label><form:checkbox path="languages" value="${language.value}"/> <c:out value="${language.key}"/></label><br/>
	</c:forEach>
	<form:errors path="languages" element="div" cssClass="invalidfield"/>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
