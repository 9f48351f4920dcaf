<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="report" uri="reporttaglib" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%-- ExecuteReportAction (/proj/report/execute.do?doc_id[&revision]): runs a saved tracker report (document) and shows
     its results (report:execute gives reportQueries: each tracker's query, its items in its columns, rendered by
     decorator); exports through /proj/report/export.do. --%>
<html>
<head><title><spring:message code="report.label" text="Report"/>: <c:out value="${document.name}"/></title></head>
<body>
<ui:title header="${document.name}" description="${document.description}"/>
<c:if test="${not empty document}">
<p><a href="<c:url value="/proj/report/edit.do?doc_id=${document.id}"/>"><spring:message code="button.edit"/></a>
 | <a href="<c:url value="/proj/report/export.do?doc_id=${document.id}"/>"><spring:message code="report.export.label" text="Export"/></a></p>
<report:execute doc_id="${document.id}" revision="${documentRevision.version}"/>
<c:forEach items="${reportQueries}" var="query">
<h4><c:out value="${query.tracker.name}"/></h4>
<bugs:displaytagTrackerItems items="${query.items}" layoutList="${query.fields}" decorator="${decorator}" showHeaderIfEmpty="${true}"/>
</c:forEach>
</c:if>
<c:if test="${empty document}"><p class="error"><spring:message code="report.notFound" text="The report was not found."/></p></c:if>
</body>
</html>
