<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CreateUpdateTrackerItemController.viewTrackerItemRevisionDiff (GET /bugs/viewTrackerItemRevisionDiff.spr
     ?task_id&revision1&revision2): two versions of an item side by side. --%>
<html>
<head><title><spring:message code="tracker.item.revision.diff.title" text="Compare versions"/> #${taskId}</title></head>
<body>
<table class="displaytag revisionDiff">
<thead><tr><th></th><th><spring:message code="issue.version.label" text="Version"/> ${revision1}</th><th><spring:message code="issue.version.label" text="Version"/> ${revision2}</th></tr></thead>
<tbody>
<c:set var="item1" value="${tiRevision1.dto}"/><c:set var="item2" value="${tiRevision2.dto}"/>
<tr><td><spring:message code="tracker.field.Summary.label" text="Summary"/></td><td><c:out value="${item1.name}"/></td><td><c:out value="${item2.name}"/></td></tr>
<tr><td><spring:message code="tracker.field.Status.label" text="Status"/></td><td><c:out value="${item1.status.name}"/></td><td><c:out value="${item2.status.name}"/></td></tr>
<tr><td><spring:message code="tracker.field.Priority.label" text="Priority"/></td><td><c:out value="${item1.namedPriority.name}"/></td><td><c:out value="${item2.namedPriority.name}"/></td></tr>
<tr><td><spring:message code="tracker.field.Modified at.label" text="Modified at"/></td><td><c:out value="${tiRevision1.submittedAt}"/></td><td><c:out value="${tiRevision2.submittedAt}"/></td></tr>
<tr><td><spring:message code="tracker.field.Modified by.label" text="Modified by"/></td><td><c:out value="${tiRevision1.submitter.name}"/></td><td><c:out value="${tiRevision2.submitter.name}"/></td></tr>
<tr><td><spring:message code="tracker.field.Description.label" text="Description"/></td><td><pre><c:out value="${item1.description}"/></pre></td><td><pre><c:out value="${item2.description}"/></pre></td></tr>
</tbody>
</table>
</body>
</html>
