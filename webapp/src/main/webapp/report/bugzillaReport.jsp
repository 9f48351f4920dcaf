<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- BugzillaReportAction (/proj/report/bugzilla.do): the project's trackers with their statuses (statusMap) and status
     and severity fields (layoutMap); each status opens the tracker's items of that status. --%>
<html>
<head><title><spring:message code="report.bugzilla.title" text="Status report"/></title></head>
<body>
<table class="displaytag">
<thead><tr><th><spring:message code="tracker.label" text="Tracker"/></th><th><spring:message code="tracker.field.Status.label" text="Status"/></th></tr></thead>
<tbody>
<c:forEach items="${trackerList}" var="tracker">
<tr><td><a href="<c:url value="${tracker.urlLink}"/>"><c:out value="${tracker.name}"/></a></td>
<td><c:forEach items="${statusMap[tracker.id]}" var="status" varStatus="st"><a href="<c:url value="/proj/tracker/browseTracker.do?tracker_id=${tracker.id}&status_id=${status.id}"/>"><spring:message code="tracker.choice.${status.name}.label" text="${status.name}"/></a><c:if test="${not st.last}">, </c:if></c:forEach></td></tr>
</c:forEach>
</tbody>
</table>
</body>
</html>
