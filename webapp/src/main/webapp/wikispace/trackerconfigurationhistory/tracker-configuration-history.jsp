<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%-- The changes of the configuration of trackers (TrackerHistoryAuditTrailPlugin renders it): project, data (tracker ->
     its audit data: the changes with their time, author and what changed). --%>
<div class="trackerConfigurationHistory">
	<c:forEach items="${data}" var="entry">
		<h4><c:out value="${entry.key.name}"/></h4>
		<table class="displaytag">
			<tr><th><spring:message code="tracker.configuration.history.date.label" text="Date"/></th>
				<th><spring:message code="tracker.configuration.history.user.label" text="By"/></th>
				<th><spring:message code="tracker.configuration.history.subject.label" text="Tracker, field or transition"/></th>
				<th><spring:message code="tracker.configuration.history.change.label" text="Change"/></th>
				<th><spring:message code="tracker.configuration.history.old.label" text="Old value"/></th>
				<th><spring:message code="tracker.configuration.history.new.label" text="New value"/></th></tr>
			<%-- the tracker's, its fields' and its transitions' changes (with showBaselineEntries also the tracker's baselines) --%>
			<c:forEach items="${[entry.value.trackerChanges, entry.value.fieldChanges, entry.value.workflowChanges]}" var="changes" varStatus="kind">
				<c:forEach items="${changes}" var="change">
					<c:forEach items="${change.baselineEntry ? [null] : change.configurationChanges}" var="configurationChange">
						<tr><td><fmt:formatDate value="${change.date}" type="both" dateStyle="medium" timeStyle="short"/></td>
							<td><tag:userLink user_id="${change.user.id}"/></td>
							<td><c:out value="${change.baselineEntry ? change.baselineName : kind.index == 0 ? entry.key.name : kind.index == 1 ? change.fieldLabel : change.transitionName}"/></td>
							<td><spring:message code="tracker.configuration.history.${change.baselineEntry ? 'BASELINE' : configurationChange.action}"
									text="${change.baselineEntry ? 'BASELINE' : configurationChange.action}"/></td>
							<td><c:out value="${configurationChange.oldValue}"/></td>
							<td><c:out value="${configurationChange.newValue}"/></td></tr>
					</c:forEach>
				</c:forEach>
			</c:forEach>
		</table>
	</c:forEach>
	<c:if test="${empty data}"><p><spring:message code="table.nothing.found"/></p></c:if>
</div>
