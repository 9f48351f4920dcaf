<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Renaming a tag (Struts /proj/label/editLabel.do?id=, LabelCrudAction.edit; saved by /proj/label/saveLabel.do): label,
     the form labelForm (id, displayName). The name is required. --%>
<c:set var="form" value="${labelForm}"/>
<html>
<head><title><spring:message code="document.rename.label"/>: <c:out value="${label.name}"/></title></head>
<body>
<h1><spring:message code="document.rename.label"/>: <c:out value="${label.name}"/></h1>
<html:errors/>
<form method="post" action="<c:url value="/proj/label/saveLabel.do"/>">
	<input type="hidden" name="method" value="update"/>
	<input type="hidden" name="id" value="${not empty form.map.id ? form.map.id : label.id}"/>
	<input type="text" name="displayName" size="40" value="<c:out value="${not empty form.map.displayName ? form.map.displayName : label.name}"/>"/>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
