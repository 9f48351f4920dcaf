<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Form view of MRAccessUrlController (/sysadmin/mrAccessUrl.spr): command (MRAccessUrlForm: keys, accessUrls: the
     access URLs of the managed repositories per type and direction, e.g. svn, git-pull, git-push) --%>
<html>
<head><title><spring:message code="sysadmin.setMRAccessUrl.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.setMRAccessUrl.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/sysadmin/mrAccessUrl.spr">
	<form:errors path="*" element="div" cssClass="errors"/>
	<table class="formTableWithSpacing">
		<c:forEach items="${command.keys}" var="key">
			<tr><td class="optional"><label for="url_${key}"><c:out value="${key}"/>:</label></td>
				<td><form:input path="accessUrls[${key}]" id="url_${key}" size="80"/></td></tr>
		</c:forEach>
	</table>
	<p class="hint"><spring:message code="sysadmin.setMRAccessUrl.hint"/></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form:form>
</body>
</html>
