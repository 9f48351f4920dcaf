<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%-- ReportStepAction (/proj/report/new.do, edit.do, step.do) and AddUpdateTrackerReportAction (/proj/report/save.do):
     the tracker report (session form addUpdateTrackerReportForm) on one page: name, description, the projects
     (selectedProjectId(id)) and their trackers (trackerId(id)). "Show the trackers" posts to step.do as the wizard's
     page 4 (whose reset prepares the criteria the save needs), Save to save.do as page 5, the last (the name is
     required, a name in use is reported); so Save is offered once the page came from step 4 or a failed save, with the
     columns of each chosen tracker (selectedColumnIds(id), its masks' layoutList; all of a new tracker's, a stored
     report's own). The trackers listed are of one kind, trackers or config items (CMDB: releases among them); a
     tracker no longer checked or listed goes from the selection (trackerId(id) false, after the checkboxes). --%>
<c:set var="report" value="${sessionScope.addUpdateTrackerReportForm}"/>
<html>
<head><title><spring:message code="report.edit.title" text="Tracker report"/></title></head>
<body>
<html:errors/>
<form action="<c:url value="/proj/report/save.do?page=5"/>" method="post">
<c:if test="${not empty report.proj_id}"><input type="hidden" name="proj_id" value="${report.proj_id}"/></c:if>
<c:if test="${not empty report.doc_id}"><input type="hidden" name="doc_id" value="${report.doc_id}"/></c:if>
<c:if test="${not empty report.dir_id}"><input type="hidden" name="dir_id" value="${report.dir_id}"/></c:if>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="report.name.label" text="Name"/>:</td><td><input type="text" name="reportName" size="60" value="<c:out value="${report.reportName}"/>"/></td></tr>
<tr><td><spring:message code="report.description.label" text="Description"/>:</td><td><textarea name="reportDescription" rows="3" cols="60"><c:out value="${report.reportDescription}"/></textarea>
<input type="hidden" name="descriptionFormat" value="W"/></td></tr>
<tr><td class="mandatory"><spring:message code="report.projects.label" text="Projects"/>:</td><td>
<c:forEach items="${report.selectedProjectList}" var="project"><c:set var="selectedProjects" value="${selectedProjects},${project.id},"/></c:forEach>
<c:forEach items="${report.availableProjects}" var="project">
<label><input type="checkbox" name="selectedProjectId(${project.id})" value="true" <c:if test="${fn:contains(selectedProjects, ','.concat(project.id.toString()).concat(','))}">checked="checked"</c:if>/> <c:out value="${project.name}"/></label><br/>
</c:forEach>
<input type="submit" class="button" name="NEXT" formaction="<c:url value="/proj/report/step.do?page=4"/>" value="<spring:message code="report.showTrackers.label" text="Show the trackers and their columns"/>"/></td></tr>
<tr><td class="mandatory"><spring:message code="report.trackers.label" text="Trackers"/>:</td><td>
<label><input type="radio" name="CMDB" value="false" <c:if test="${not report.CMDB}">checked="checked"</c:if>/> <spring:message code="report.trackers.label" text="Trackers"/></label>
<label><input type="radio" name="CMDB" value="true" <c:if test="${report.CMDB}">checked="checked"</c:if>/> <spring:message code="CMDB" text="Config Items"/></label><br/>
<c:forEach items="${report.trackerIds}" var="id"><c:set var="selectedTrackers" value="${selectedTrackers},${id},"/></c:forEach>
<c:forEach items="${report.availableTrackers}" var="tracker">
<label><input type="checkbox" name="trackerId(${tracker.id})" value="true" <c:if test="${fn:contains(selectedTrackers, ','.concat(tracker.id.toString()).concat(','))}">checked="checked"</c:if>/> <c:out value="${tracker.project.name}"/> - <c:out value="${tracker.name}"/></label><br/>
</c:forEach>
<c:forEach items="${report.trackerIds}" var="id"><input type="hidden" name="trackerId(${id})" value="false"/></c:forEach></td></tr>
<c:if test="${param.page == '4' or param.page == '5'}">
<tr><td class="mandatory"><spring:message code="report.columns.label" text="Columns"/>:</td><td>
<c:forEach items="${report.trackerMasks}" var="tracker">
<c:set var="columns" value=","/><c:forEach items="${tracker.selectedColumns}" var="field"><c:set var="columns" value="${columns}${field.id},"/></c:forEach>
<p><c:out value="${tracker.projectName}"/> - <c:out value="${tracker.name}"/>:
<c:forEach items="${tracker.layoutList}" var="field"><label><input type="checkbox" name="selectedColumnIds(${tracker.id})" value="${field.id}" <c:if test="${fn:contains(columns, ','.concat(field.id.toString()).concat(','))}">checked="checked"</c:if>/> <c:out value="${field.labelWithoutBR}"/></label> </c:forEach></p>
</c:forEach></td></tr>
</c:if>
</table>
<c:if test="${param.page == '4' or param.page == '5'}">
<input type="submit" class="button" name="SAVE" value="<spring:message code="button.save"/>"/>
<input type="submit" class="button" name="SAVE_EXECUTE" value="<spring:message code="report.saveAndRun.label" text="Save and run"/>"/>
</c:if>
<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
