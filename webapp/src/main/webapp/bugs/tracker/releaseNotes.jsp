<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- GenerateReleaseNotesController (/proj/cmdb/releaseNotes.spr?task_id, command GenerateReleaseNotesForm): the release
     notes of a release (version) in the chosen template (types), of the release itself or one of its sprints
     (sprintSelector), of the resolved items or of the known issues. --%>
<html>
<head><title><spring:message code="cmdb.version.releaseNotes.label" text="Release notes"/>: <c:out value="${version.name}"/></title></head>
<body>
<ui:title header="${version.name}"/>
<ui:globalMessages/>
<form action="<c:url value="/proj/cmdb/releaseNotes.spr"/>" method="get">
<input type="hidden" name="task_id" value="${version.id}"/>
<spring:message code="release.notes.type.label" text="Format"/>:
<select name="type"><c:forEach items="${types}" var="type"><option value="<c:out value="${type.key}"/>" <c:if test="${type.key == command.type}">selected="selected"</c:if>><c:out value="${type.value}"/></option></c:forEach></select>
<c:if test="${not empty sprints}">
<spring:message code="release.notes.sprint.label" text="Sprint"/>:
<select name="sprintSelector"><option value=""><c:out value="${version.name}"/></option>
<c:forEach items="${sprints}" var="sprint"><option value="${sprint.id}" <c:if test="${sprint.id.toString() == sprintSelector.toString()}">selected="selected"</c:if>><c:out value="${sprint.name}"/></option></c:forEach></select>
</c:if>
<label><input type="checkbox" name="knownIssues" value="true" <c:if test="${knownIssues}">checked="checked"</c:if>/> <spring:message code="release.notes.knownIssues.label" text="Known issues"/></label>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
<c:if test="${not empty releaseNotes}"><textarea rows="25" cols="120" readonly="readonly"><c:out value="${releaseNotes}"/></textarea></c:if>
<c:if test="${empty releaseNotes}">
<c:forEach items="${knownIssues ? knownTrackerItemsGrouped : trackerItemsGrouped}" var="group">
<h4><c:out value="${group.key.name}"/></h4>
<ul><c:forEach items="${group.value}" var="item"><li><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.keyAndId}"/></a> <c:out value="${item.name}"/></li></c:forEach></ul>
</c:forEach>
</c:if>
</body>
</html>
