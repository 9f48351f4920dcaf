<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerTreeConfigurationController.viewTrackerTreeConfig (GET /trackers/viewTreeConfig.spr) and saveTrackerConfig /
     cancel (POST /trackers/updateTreeConfig.spr): the settings of the tracker's tree (command:
     RequirementTrackerTreeSettingsForm) and where its search looks. --%>
<html>
<head><title><spring:message code="tracker.tree.settings.title" text="Tree settings"/></title></head>
<body>
<c:if test="${not empty tracker}"><ui:title header="${tracker.name}"/></c:if>
<form:form modelAttribute="command" action="${pageContext.request.contextPath}/trackers/updateTreeConfig.spr" method="post">
<ui:showSpringErrors errors="${requestScope['org.springframework.validation.BindingResult.command']}"/>
<input type="hidden" name="trackerId" value="${trackerId}"/>
<c:if test="${not empty viewId}"><input type="hidden" name="view_id" value="${viewId}"/></c:if>
<c:if test="${not empty revision}"><input type="hidden" name="revision" value="<c:out value="${revision}"/>"/></c:if>
<c:if test="${param.openEditableView}"><input type="hidden" name="openEditableView" value="true"/></c:if>
<table class="formTableWithSpacing">
<tr><td><label><form:checkbox path="showIds"/> <spring:message code="tracker.tree.showIds.label" text="Show ids"/></label></td></tr>
<tr><td><label><form:checkbox path="showNumbering"/> <spring:message code="tracker.tree.showNumbering.label" text="Show numbering"/></label></td></tr>
<tr><td><label><form:checkbox path="showCounts"/> <spring:message code="tracker.tree.showCounts.label" text="Show the number of children"/></label></td></tr>
<tr><td><label><form:checkbox path="showOnlyOpen"/> <spring:message code="tracker.tree.showOnlyOpen.label" text="Show only open items"/></label></td></tr>
<tr><td><label><form:checkbox path="markSuspectedLinks"/> <spring:message code="tracker.tree.markSuspectedLinks.label" text="Mark suspected links"/></label></td></tr>
<tr><td><label><form:checkbox path="markUnresolvedDependencies"/> <spring:message code="tracker.tree.markUnresolvedDependencies.label" text="Mark unresolved dependencies"/></label></td></tr>
<tr><td><label><form:checkbox path="enableRating"/> <spring:message code="tracker.tree.enableRating.label" text="Rating"/></label></td></tr>
<tr><td><label><form:checkbox path="showBranchBadges"/> <spring:message code="tracker.tree.showBranchBadges.label" text="Show branch badges"/></label></td></tr>
<tr><td><label><form:checkbox path="synchronizeTree"/> <spring:message code="tracker.tree.synchronizeTree.label" text="Synchronize the tree with the selection"/></label></td></tr>
<tr><td><spring:message code="tracker.tree.maximumNoOfIssues.label" text="Maximum number of items"/>: <form:input path="maximumNoOfIssues" size="6"/> <form:errors path="maximumNoOfIssues" cssClass="error"/></td></tr>
<tr><td><spring:message code="tracker.tree.searchIn.label" text="Search in"/>:
<label><input type="checkbox" name="searchInTitle" value="true" <c:if test="${searchInTitle}">checked="checked"</c:if>/> <spring:message code="tracker.tree.searchIn.title" text="Title"/></label>
<label><input type="checkbox" name="searchInDescription" value="true" <c:if test="${searchInDescription}">checked="checked"</c:if>/> <spring:message code="tracker.tree.searchIn.description" text="Description"/></label>
<label><input type="checkbox" name="searchInId" value="true" <c:if test="${searchInId}">checked="checked"</c:if>/> <spring:message code="tracker.tree.searchIn.id" text="Id"/></label></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
