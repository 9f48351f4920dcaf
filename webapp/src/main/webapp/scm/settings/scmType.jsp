<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Flow scmProjectSettings (/scmProjectSettings.spr?_flowId=scmProjectSettings&proj_id=..), view-state scmType: the kind
     of the new source code repository of the project. Flow scope scmForm (type, availableScmSystems: type -> "true" or
     the reason why it cannot be used); view scope flowBlocked while a repository of the same name is being created.
     Events (to the request attribute flowUrl): submit, cancel. --%>
<html>
<head><title><spring:message code="scm.repository.creation.title"/></title></head>
<body>
<h1><spring:message code="scm.repository.creation.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${flowBlocked}"><div class="warning"><spring:message code="scm.repository.creation.running"/></div></c:if>
<form:form modelAttribute="scmForm" method="post" action="${flowUrl}">
	<form:errors path="*" element="div" cssClass="errors"/>
	<c:forEach items="${scmForm.availableScmSystems}" var="scm">
		<p><label><form:radiobutton path="type" value="${scm.key}" disabled="${scm.value != 'true'}"/> <spring:message code="scmtype.${scm.key}.displayname" text="${scm.key}"/></label>
			<c:if test="${scm.value != 'true'}"><span class="hint"><c:out value="${scm.value}"/></span></c:if></p>
	</c:forEach>
	<form:errors path="type" cssClass="invalidfield"/>
	<p>
		<input type="submit" name="_eventId_submit" value="<spring:message code="button.next"/>"<c:if test="${flowBlocked}"> disabled="disabled"</c:if>/>
		<input type="submit" name="_eventId_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
