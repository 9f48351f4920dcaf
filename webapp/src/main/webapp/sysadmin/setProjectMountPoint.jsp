<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /sysadmin/setProjectMountPoint.do (SetProjectMountPointAction: onNewForm shows, "method=update" moves the
     documents): request attribute project; setProjectMountPointForm (proj_id, mountPoint) --%>
<html>
<head><title><spring:message code="sysadmin.mountPoint.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.mountPoint.title"/>: <c:out value="${project.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<div class="errors"><html:errors/></div>
<form method="post" action="<c:url value="/sysadmin/setProjectMountPoint.do"/>">
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<input type="hidden" name="method" value="update"/>
	<p><label for="mountPoint"><spring:message code="sysadmin.mountPoint.label"/>:</label>
		<input type="text" id="mountPoint" name="mountPoint" size="80" value="${fn:escapeXml(setProjectMountPointForm.map.mountPoint)}"/></p>
	<p class="hint"><spring:message code="sysadmin.mountPoint.hint"/></p>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
