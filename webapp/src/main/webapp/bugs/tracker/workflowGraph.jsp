<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.displayTransitionsGraph (GET /proj/tracker/workflowGraph.spr): the tracker's workflow as a
     diagram (graphHtmlMarkup: the markup the state transition diagram component rendered). --%>
<html>
<head><title><spring:message code="tracker.workflow.graph.label" text="Workflow diagram"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}"/>
<form action="<c:url value="/proj/tracker/workflowGraph.spr"/>" method="get">
<input type="hidden" name="tracker_id" value="${tracker.id}"/>
<label><input type="checkbox" name="showObselete" value="true" <c:if test="${showObselete}">checked="checked"</c:if> onchange="this.form.submit();"/> <spring:message code="tracker.workflow.graph.showObsolete" text="Show obsolete statuses"/></label>
<noscript><input type="submit" class="button" value="<spring:message code="button.ok"/>"/></noscript>
</form>
<div class="workflowGraph">${graphHtmlMarkup}</div>
<p><a href="<c:url value="${trackerLink}"/>"><c:out value="${tracker.name}"/></a>
<c:if test="${canCustomize}"> | <a href="<c:url value="/proj/tracker/stateTransitions.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.stateTransitions.edit.label" text="Edit the workflow"/></a></c:if></p>
</body>
</html>
