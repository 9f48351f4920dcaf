<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- JobManagerController (/sysadmin/jobManager.spr): items (a page of ObjectQuartzScheduleDto), reportTypeId.
     Each job can be stopped/enabled (/sysadmin/stopEnable.spr) and deleted (/sysadmin/deleteJob.spr). --%>
<html>
<head><title><spring:message code="sysadmin.jobs.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.jobs.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<table class="displaytag" id="jobs">
	<thead><tr><th><spring:message code="sysadmin.jobs.name.label"/></th><th><spring:message code="sysadmin.jobs.cron.label"/></th><th><spring:message code="user.status.label"/></th><th><spring:message code="sysadmin.jobs.lastRun.label"/></th><th></th></tr></thead>
	<c:forEach items="${items.list}" var="job">
	<tr>
		<td><c:out value="${job.name}"/><c:if test="${job.typeId == reportTypeId}"> (<spring:message code="Reports"/>)</c:if></td>
		<td><c:out value="${job.cron}"/></td>
		<td><c:out value="${job.status}"/></td>
		<td><fmt:formatDate value="${job.lastRun}" type="both" dateStyle="medium" timeStyle="short"/></td>
		<td>
			<a href="<c:url value="/sysadmin/stopEnable.spr"><c:param name="jobId" value="${job.id}"/></c:url>"><spring:message code="${job.status == 'STOPPED' or job.status == 'FAILED_TO_START' ? 'sysadmin.jobs.enable.label' : 'sysadmin.jobs.stop.label'}"/></a>
			| <a href="<c:url value="/sysadmin/deleteJob.spr"><c:param name="jobId" value="${job.id}"/></c:url>" onclick="return confirm('<spring:message code="sysadmin.jobs.delete.confirm" javaScriptEscape="true"/>');"><spring:message code="button.delete"/></a>
		</td>
	</tr>
	</c:forEach>
	<c:if test="${empty items.list}"><tr><td colspan="5"><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
<p class="pager">
	<c:if test="${items.pageNumber > 1}"><a href="<c:url value="/sysadmin/jobManager.spr"><c:param name="page" value="${items.pageNumber - 1}"/></c:url>"><spring:message code="paging.previous.label"/></a></c:if>
	<c:if test="${items.fullListSize > items.pageNumber * items.objectsPerPage}"><a href="<c:url value="/sysadmin/jobManager.spr"><c:param name="page" value="${items.pageNumber + 1}"/></c:url>"><spring:message code="paging.next.label"/></a></c:if>
</p>
</body>
</html>
