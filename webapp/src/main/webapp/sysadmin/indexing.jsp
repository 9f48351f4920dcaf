<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ReindexController.indexing (/sysadmin/indexing): asks before re-indexing everything (POST /sysadmin/reindex). --%>
<html>
<head><title><spring:message code="sysadmin.indexing.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.indexing.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form method="post" action="<c:url value="/sysadmin/reindex.spr"/>">
	<p><spring:message code="sysadmin.indexing.confirm"/></p>
	<p>
		<input type="submit" value="<spring:message code="sysadmin.indexing.start.label"/>"/>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
