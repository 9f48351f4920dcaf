<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- SystemStateController.getCodebeamerStatistics (/sysadmin/codebeamerStatistics.spr): codebeamerEntityStatistics (DataInfoDto) --%>
<c:set var="stats" value="${codebeamerEntityStatistics}"/>
<html>
<head><title><spring:message code="sysadmin.statistics.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.statistics.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not empty stats}">
<table class="propertyTable">
	<tr><td class="optional"><spring:message code="Projects"/>:</td><td>${stats.projectCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.users.label"/>:</td><td>${stats.userCount}</td></tr>
	<tr><td class="optional"><spring:message code="user.groups.label"/>:</td><td>${stats.userGroupCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.roles.label"/>:</td><td>${stats.roleCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.items.label"/>:</td><td>${stats.itemCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.artifacts.label"/>:</td><td>${stats.artifactCount}</td></tr>
	<tr><td class="optional"><spring:message code="Documents"/>:</td><td>${stats.documentCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.wikiPages.label"/>:</td><td>${stats.wikiPageCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.dashboards.label"/>:</td><td>${stats.dashboardCount}</td></tr>
	<tr><td class="optional"><spring:message code="Reports"/>:</td><td>${stats.reportCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.commentsAttachments.label"/>:</td><td>${stats.commentAttachmentCount}</td></tr>
	<tr><td class="optional"><spring:message code="sysadmin.statistics.createdAt.label"/>:</td><td><fmt:formatDate value="${stats.createdAt}" type="both" dateStyle="medium" timeStyle="short"/></td></tr>
</table>
</c:if>
</body>
</html>
