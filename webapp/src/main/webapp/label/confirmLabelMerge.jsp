<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A tag renamed to the name of another tag (LabelCrudAction.update, forward "confirm"): label (the other tag), the form
     labelForm (id, displayName); confirming merges the two (displayNameToConfirm). --%>
<c:set var="form" value="${labelForm}"/>
<html>
<head><title><spring:message code="label.merge.title" text="Merge the tags"/></title></head>
<body>
<h1><spring:message code="label.merge.title" text="Merge the tags"/></h1>
<p><spring:message code="label.merge.confirm" text="A tag named {0} exists already. Merge the two?" arguments="${label.name}" htmlEscape="true"/></p>
<form method="post" action="<c:url value="/proj/label/saveLabel.do"/>">
	<input type="hidden" name="method" value="update"/>
	<input type="hidden" name="id" value="${form.map.id}"/>
	<input type="hidden" name="displayName" value="<c:out value="${form.map.displayName}"/>"/>
	<input type="hidden" name="displayNameToConfirm" value="<c:out value="${form.map.displayName}"/>"/>
	<input type="submit" class="button" value="<spring:message code="label.merge.title" text="Merge the tags"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
