<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Chooses a tracker. PlannerController.showTrackerSelector(WithPrefilledFields) (/planner/createIssue.spr,
     /planner/createIssueWithPrefilledFields.spr): the tracker of a new item (trackersByProject), opened in submitUrl
     (/cardboard/createIssue.spr) with the release (version). TraceabilityController.showMain without a tracker
     (projectLevel): the project's work and configuration trackers, each opening browserUrl. --%>
<html>
<head><title><spring:message code="tracker.select.title" text="Choose a tracker"/></title></head>
<body>
<c:choose>
<c:when test="${projectLevel}">
<h4><spring:message code="tracker.traceability.browser.label" text="Traceability browser"/></h4>
<ul>
<c:forEach items="${projectWorkTrackers}" var="entity"><li><a href="${browserUrl}${entity.id}"><c:out value="${entity.name}"/></a></li></c:forEach>
<c:forEach items="${projectConfigTrackers}" var="entity"><li><a href="${browserUrl}${entity.id}"><c:out value="${entity.name}"/></a></li></c:forEach>
</ul>
<c:if test="${not empty manageSettingUrl}"><p><a href="${manageSettingUrl}"><spring:message code="tracker.traceability.browser.presets" text="Saved settings"/></a></p></c:if>
</c:when>
<c:otherwise>
<c:if test="${not empty version}"><p><spring:message code="tracker.type.Release"/>: <c:out value="${version.name}"/></p></c:if>
<form action="${submitUrl}" method="get">
<c:if test="${not empty version}"><input type="hidden" name="release" value="${version.id}"/></c:if>
<c:if test="${not empty prefilledFields}"><input type="hidden" name="prefilledFields" value="<c:out value="${prefilledFields}"/>"/><input type="hidden" name="prefilledValues" value="<c:out value="${prefilledValues}"/>"/></c:if>
<select name="tracker_id">
<c:forEach items="${projects}" var="project"><optgroup label="<c:out value="${project.name}"/>">
<c:forEach items="${trackersByProject[project]}" var="tracker"><option value="${tracker.id}">${branchLevels[tracker.id] > 0 ? '&nbsp;&nbsp;' : ''}<c:out value="${tracker.name}"/></option></c:forEach>
</optgroup></c:forEach>
</select>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
