<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- AuditController.showTab (/audit/entries.spr?auditTab=logins|actions|permissions|config): auditTab, the filters
     (loginsEventTypes, actionsEventTypes (groups), permissionsEventTypes, *Duration, actionsListSelector,
     permissionsListSelector, *Enabled), the entries of the tab (logInOutEntries, actionEntries, permissionEntries with
     size/pageSize: pages of the displaytag tables "entries", "actionEntries", "permissionEntries") and config
     (EventTypeConfig: logins, workItems, artifacts, permissions), saved by /audit/saveConfig.spr.
     The event type filters are sent as one comma separated parameter each. --%>
<html>
<head><title><spring:message code="sysadmin.audit.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.audit.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<p class="tabs">
	<c:forEach items="${['logins', 'actions', 'permissions', 'config']}" var="tab">
		<c:choose>
			<c:when test="${auditTab == tab}"><strong><spring:message code="sysadmin.audit.tab.${tab}"/></strong></c:when>
			<c:otherwise><a href="<c:url value="/audit/entries.spr"><c:param name="auditTab" value="${tab}"/></c:url>"><spring:message code="sysadmin.audit.tab.${tab}"/></a></c:otherwise>
		</c:choose>
	</c:forEach>
</p>
<script type="text/javascript">
	// joins the checked event types of a filter form into its one hidden parameter
	function joinEventTypes(form, name) {
		var ids = [];
		var boxes = form.querySelectorAll('input[data-event-type]');
		for (var i = 0; i < boxes.length; i++) { if (boxes[i].checked) { ids.push(boxes[i].value); } }
		form.elements[name].value = ids.join(',');
		return true;
	}
</script>

<c:choose>
<c:when test="${auditTab == 'logins'}">
	<c:if test="${not loginsEnabled}"><p class="warning"><spring:message code="sysadmin.audit.disabled"/></p></c:if>
	<form method="get" action="<c:url value="/audit/entries.spr"/>" onsubmit="return joinEventTypes(this, 'loginsEventTypes');">
		<input type="hidden" name="auditTab" value="logins"/>
		<input type="hidden" name="loginsEventTypes" value=""/>
		<p><spring:message code="sysadmin.audit.from.label"/>: <input type="text" name="from" value="${loginsDuration.from}" size="12"/>
			<spring:message code="sysadmin.audit.to.label"/>: <input type="text" name="to" value="${loginsDuration.to}" size="12"/>
			<spring:message code="sysadmin.audit.userIds.label"/>: <input type="text" name="userId" value="${userIds}" size="12"/></p>
		<p><c:forEach items="${loginsEventTypes}" var="type"><label><input type="checkbox" data-event-type="true" value="${type.id}"<c:if test="${type.selected}"> checked="checked"</c:if>/> <c:out value="${type.name}"/></label> </c:forEach>
			<input type="submit" value="<spring:message code="button.search"/>"/></p>
	</form>
	<display:table name="logInOutEntries" id="entries" partialList="true" size="size" pagesize="${pageSize}" sort="external" requestURI="" class="displaytag">
		<display:column titleKey="user.label" sortable="true" sortName="0"><c:out value="${entries.user.name}"/></display:column>
		<display:column titleKey="sysadmin.audit.event.label" sortable="true" sortName="1"><c:out value="${entries.eventTypeName}"/></display:column>
		<display:column titleKey="sysadmin.audit.createdAt.label" sortable="true" sortName="2"><fmt:formatDate value="${entries.createdAt}" type="both" dateStyle="medium" timeStyle="medium"/></display:column>
		<display:column titleKey="sysadmin.audit.details.label"><c:out value="${entries.details}"/></display:column>
	</display:table>
	<p><a href="<c:url value="/audit/export.spr"><c:param name="auditTab" value="logins"/><c:param name="type" value="excel"/></c:url>"><spring:message code="sysadmin.audit.export.label"/></a></p>
</c:when>

<c:when test="${auditTab == 'actions' or auditTab == 'permissions'}">
	<c:set var="prefix" value="${auditTab}"/>
	<c:set var="duration" value="${auditTab == 'actions' ? actionsDuration : permissionsDuration}"/>
	<c:set var="selector" value="${auditTab == 'actions' ? actionsListSelector : permissionsListSelector}"/>
	<c:if test="${not (auditTab == 'actions' ? actionsEnabled : permissionsEnabled)}"><p class="warning"><spring:message code="sysadmin.audit.disabled"/></p></c:if>
	<form method="get" action="<c:url value="/audit/entries.spr"/>" onsubmit="return joinEventTypes(this, '${prefix}EventTypes');">
		<input type="hidden" name="auditTab" value="${auditTab}"/>
		<input type="hidden" name="${prefix}EventTypes" value=""/>
		<p><spring:message code="sysadmin.audit.from.label"/>: <input type="text" name="${prefix}From" value="${duration.from}" size="12"/>
			<spring:message code="sysadmin.audit.to.label"/>: <input type="text" name="${prefix}To" value="${duration.to}" size="12"/>
			<spring:message code="sysadmin.audit.userIds.label"/>: <input type="text" name="${prefix}UserId" value="${requestScope[prefix.concat('UserIds')]}" size="12"/></p>
		<p><spring:message code="Projects"/>:
			<select name="${prefix}ProjectIds">
				<option value=""></option>
				<c:forEach items="${selector.projectSelectors}" var="project"><option value="${project.id}"<c:if test="${project.selected}"> selected="selected"</c:if>><c:out value="${project.name}"/></option></c:forEach>
			</select>
			<c:forEach items="${selector.groupedTrackerSelectors}" var="group">
				<spring:message code="Trackers"/>:
				<select name="${prefix}TrackerIds">
					<option value=""></option>
					<c:forEach items="${group.selectors}" var="tracker"><option value="${tracker.id}"<c:if test="${tracker.selected}"> selected="selected"</c:if>><c:out value="${tracker.name}"/></option></c:forEach>
				</select>
			</c:forEach>
		</p>
		<p>
			<c:choose>
				<c:when test="${auditTab == 'actions'}">
					<c:forEach items="${actionsEventTypes}" var="group"><strong><c:out value="${group.name}"/>:</strong>
						<c:forEach items="${group.selectors}" var="type"><label><input type="checkbox" data-event-type="true" value="${type.id}"<c:if test="${type.selected}"> checked="checked"</c:if>/> <c:out value="${type.name}"/></label> </c:forEach><br/>
					</c:forEach>
				</c:when>
				<c:otherwise>
					<c:forEach items="${permissionsEventTypes}" var="type"><label><input type="checkbox" data-event-type="true" value="${type.id}"<c:if test="${type.selected}"> checked="checked"</c:if>/> <c:out value="${type.name}"/></label> </c:forEach>
				</c:otherwise>
			</c:choose>
			<input type="submit" value="<spring:message code="button.search"/>"/>
		</p>
	</form>
	<c:set var="tableId" value="${auditTab == 'actions' ? 'actionEntries' : 'permissionEntries'}"/>
	<display:table name="${tableId}" id="${tableId}" partialList="true" size="size" pagesize="${pageSize}" sort="external" requestURI="" class="displaytag">
		<c:set var="entry" value="${pageScope[tableId]}"/>
		<display:column titleKey="user.label" sortable="true" sortName="0"><c:out value="${entry.user.name}"/></display:column>
		<display:column titleKey="sysadmin.audit.object.label" sortable="true" sortName="1">${entry.objectId}</display:column>
		<display:column titleKey="sysadmin.audit.event.label" sortable="true" sortName="2"><c:out value="${entry.eventTypeName}"/></display:column>
		<display:column titleKey="sysadmin.audit.createdAt.label" sortable="true" sortName="6"><fmt:formatDate value="${entry.createdAt}" type="both" dateStyle="medium" timeStyle="medium"/></display:column>
		<display:column titleKey="sysadmin.audit.details.label"><a href="<c:url value="/audit/entries/diff.spr"><c:param name="entryId" value="${entry.id}"/></c:url>"><spring:message code="sysadmin.audit.actions.changes"/></a></display:column>
	</display:table>
	<p><a href="<c:url value="/audit/export.spr"><c:param name="auditTab" value="${auditTab}"/><c:param name="type" value="excel"/></c:url>"><spring:message code="sysadmin.audit.export.label"/></a></p>
</c:when>

<c:when test="${auditTab == 'config'}">
	<form method="post" action="<c:url value="/audit/saveConfig.spr"/>">
		<c:forEach items="${['logins', 'workItems', 'artifacts', 'permissions']}" var="part">
			<h2><spring:message code="sysadmin.audit.config.${part}"/></h2>
			<c:forEach items="${config[part]}" var="type"><label><input type="checkbox" name="${part}" value="${type.id}"<c:if test="${type.selected}"> checked="checked"</c:if>/> <c:out value="${type.name}"/></label><br/></c:forEach>
		</c:forEach>
		<p><input type="submit" value="<spring:message code="button.save"/>"/></p>
	</form>
</c:when>

<c:otherwise>
	<p><spring:message code="sysadmin.audit.choose.tab"/></p>
</c:otherwise>
</c:choose>
</body>
</html>
