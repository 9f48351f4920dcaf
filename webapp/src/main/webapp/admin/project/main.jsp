<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- ProjectController.showSettings / updateSettings (/proj/admin.spr, /proj/admin/settings.spr?proj_id=): project,
     options, roles, defaultMemberRole, ANYBODY_CAN_JOIN_WITHOUT_APPROVAL ("*"), ANYBODY_CAN_JOIN_WITH_APPROVAL ("A"),
     scheduledJobs (JSON), uploadConversationId, menuItems/selectedItems, uploadedIconIds, selectedIcon, projectStatus,
     estimatedBudget/estimatedCost/estimatedTime/spentBudget/spentTime, predefinedIcons, derivedTrackers, groups,
     groupConstraintLookup, hasBranchingLicense, wikiNavigationBarVisible, deletedProjectCancelled; request attribute
     fieldErrors (field -> message) after a rejected save. The form posts all settings to /proj/admin/settings.spr
     (with version); REMOVE / RESTORE remove or restore the project, _cancel goes back. The approvals tab
     (orgDitchnetTabPaneId=project-admin-approvals) shows the project's approval workflows (/showArtifactApprovals.spr)
     instead of the form. The export as a template (projectExportActionMenuBuilder; its ReqIF export names no server call). --%>
<html>
<head><title><spring:message code="project.settings.title"/>: <c:out value="${project.name}"/></title><meta name="module" content="admin"/></head>
<body>
<h1><spring:message code="project.settings.title"/>: <c:out value="${project.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${project.deleted}"><p class="warning"><spring:message code="project.removed.warning"/><c:if test="${not empty derivedTrackers}"> <spring:message code="project.derivedTrackers.warning" arguments="${fn:length(derivedTrackers)}"/></c:if></p></c:if>
<p>
	<a href="<c:url value="${project.urlLink}"/>"><c:out value="${project.name}"/></a>
	| <a href="<c:url value="/proj/members.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="Members"/></a>
	| <a href="<c:url value="/proj/admin/roles.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="project.roles.label"/></a>
	| <a href="<c:url value="/proj/baselines.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="project.baselines.label"/></a>
	| <a href="<c:url value="/sysadmin/editCalendar.spr"><c:param name="proj_id" value="${project.id}"/></c:url>"><spring:message code="sysadmin.calendar.title"/></a>
	| <a href="<c:url value="/proj/admin.spr"><c:param name="proj_id" value="${project.id}"/><c:param name="orgDitchnetTabPaneId" value="project-admin-approvals"/></c:url>"><spring:message code="document.approvals.label"/></a>
	| <am:actionLink builder="projectExportActionMenuBuilder" subject="${project}" keys="exportAsTemplate"/>
</p>
<c:choose>
<c:when test="${param.orgDitchnetTabPaneId == 'project-admin-approvals'}"><jsp:include page="/showArtifactApprovals.spr"/></c:when>
<c:otherwise>
<form method="post" action="<c:url value="/proj/admin/settings.spr"/>">
	<input type="hidden" name="proj_id" value="${project.id}"/>
	<input type="hidden" name="version" value="${project.version}"/>
	<input type="hidden" name="options" value="${fn:escapeXml(options)}"/>
	<input type="hidden" name="uploadConversationId" value="${fn:escapeXml(uploadConversationId)}"/>
	<input type="hidden" name="scheduledJobs" value="${fn:escapeXml(scheduledJobs)}"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><label for="name"><spring:message code="project.name.label"/>:</label></td>
			<td><input type="text" id="name" name="name" size="60" maxlength="255" value="${fn:escapeXml(project.name)}"/> <span class="invalidfield"><c:out value="${fieldErrors.name}"/></span></td></tr>
		<tr><td class="optional"><label for="keyName"><spring:message code="project.key.label"/>:</label></td>
			<td><input type="text" id="keyName" name="keyName" size="20" maxlength="20" value="${fn:escapeXml(project.keyName)}"/> <span class="invalidfield"><c:out value="${fieldErrors.keyName}"/></span></td></tr>
		<tr><td class="optional"><label for="description"><spring:message code="project.description.label"/>:</label></td>
			<td><input type="hidden" name="descriptionFormat" value="${fn:escapeXml(empty project.descriptionFormat ? 'W' : project.descriptionFormat)}"/>
				<textarea id="description" name="description" rows="6" cols="60"><c:out value="${project.description}"/></textarea></td></tr>
		<tr><td class="optional"><label for="category"><spring:message code="project.category.label"/>:</label></td>
			<td><input type="text" id="category" name="category" size="30" value="${fn:escapeXml(project.category)}"/> <span class="invalidfield"><c:out value="${fieldErrors.category}"/></span></td></tr>
		<tr><td class="optional"><label for="projectStatus"><spring:message code="project.status.label"/>:</label></td>
			<td><select id="projectStatus" name="projectStatus">
					<c:forEach items="${['ok', 'warning', 'alert']}" var="status"><option value="${status}"<c:if test="${projectStatus == status or (empty projectStatus and status == 'ok')}"> selected="selected"</c:if>><spring:message code="project.status.${status}" text="${status}"/></option></c:forEach>
				</select>
				<input type="text" name="status" size="50" value="${fn:escapeXml(project.status)}"/></td></tr>
		<tr><td class="optional"><label for="startDate"><spring:message code="project.startDate.label"/>:</label></td>
			<td><input type="text" id="startDate" name="startDate" size="20" value="<fmt:formatDate value="${project.startDate}" pattern="${pageContext.request.userPrincipal.dateFormatPattern}"/>"/>
				<label for="endDate"><spring:message code="project.endDate.label"/>:</label> <input type="text" id="endDate" name="endDate" size="20" value="<fmt:formatDate value="${project.endDate}" pattern="${pageContext.request.userPrincipal.dateFormatPattern}"/>"/>
				<span class="invalidfield"><c:out value="${fieldErrors.startDate}"/></span></td></tr>
		<tr><td class="optional"><spring:message code="project.budget.label"/>:</td>
			<td><spring:message code="project.estimatedTime.label"/> <input type="text" name="estimatedTime" size="6" value="${fn:escapeXml(estimatedTime)}"/>
				<spring:message code="project.spentTime.label"/> <input type="text" name="spentTime" size="6" value="${fn:escapeXml(spentTime)}"/>
				<spring:message code="project.estimatedBudget.label"/> <input type="text" name="estimatedBudget" size="8" value="${fn:escapeXml(estimatedBudget)}"/>
				<spring:message code="project.spentBudget.label"/> <input type="text" name="spentBudget" size="8" value="${fn:escapeXml(spentBudget)}"/>
				<spring:message code="project.estimatedCost.label"/> <input type="text" name="estimatedCost" size="8" value="${fn:escapeXml(estimatedCost)}"/></td></tr>
		<tr><td class="optional"><label for="predefinedIcon"><spring:message code="project.icon.label"/>:</label></td>
			<td><select id="predefinedIcon" name="predefinedIcon">
					<c:forEach items="${predefinedIcons}" var="icon"><option value="${fn:escapeXml(icon)}"<c:if test="${selectedIcon == icon}"> selected="selected"</c:if>><c:out value="${icon}"/></option></c:forEach>
					<c:forEach items="${uploadedIconIds}" var="icon"><option value="${icon}"<c:if test="${selectedIcon == icon}"> selected="selected"</c:if>>#${icon}</option></c:forEach>
				</select>
				<ui:fileUpload single="true" uploadConversationId="${uploadConversationId}"/></td></tr>
		<tr><td class="optional"><spring:message code="project.join.label"/>:</td>
			<td><label><input type="radio" name="propagation" value=""<c:if test="${empty project.propagation}"> checked="checked"</c:if>/> <spring:message code="project.propagation.none"/></label>
				<label><input type="radio" name="propagation" value="${ANYBODY_CAN_JOIN_WITH_APPROVAL}"<c:if test="${project.propagation == ANYBODY_CAN_JOIN_WITH_APPROVAL}"> checked="checked"</c:if>/> <spring:message code="project.propagation.approval"/></label>
				<label><input type="radio" name="propagation" value="${ANYBODY_CAN_JOIN_WITHOUT_APPROVAL}"<c:if test="${project.propagation == ANYBODY_CAN_JOIN_WITHOUT_APPROVAL}"> checked="checked"</c:if>/> <spring:message code="project.propagation.free"/></label></td></tr>
		<tr><td class="optional"><label for="defaultMemberRoleId"><spring:message code="project.defaultMemberRole.label"/>:</label></td>
			<td><select id="defaultMemberRoleId" name="defaultMemberRoleId"><option value=""></option>
					<c:forEach items="${roles}" var="role"><option value="${role.id}"<c:if test="${role.id == project.defaultMemberRoleId}"> selected="selected"</c:if>><spring:message code="role.${role.name}.label" text="${role.name}" htmlEscape="true"/></option></c:forEach>
				</select></td></tr>
		<c:if test="${not empty groups}">
		<tr><td class="optional"><spring:message code="project.membershipGroupConstraints.label"/>:</td>
			<td><input type="hidden" name="membersipGroupConstraints" value="<c:forEach items="${groupConstraintLookup}" var="g" varStatus="st">${st.first ? '' : ','}${g.key}</c:forEach>"/>
				<c:forEach items="${groups}" var="group"><label><input type="checkbox" value="${group.id}" data-group-constraint="true"<c:if test="${not empty groupConstraintLookup[group.id]}"> checked="checked"</c:if>
					onchange="var b=this.form.querySelectorAll('input[data-group-constraint]'),v=[];for(var i=0;i&lt;b.length;i++){if(b[i].checked){v.push(b[i].value);}}this.form.elements['membersipGroupConstraints'].value=v.join(',');"/> <spring:message code="group.${group.name}.label" text="${group.name}" htmlEscape="true"/></label> </c:forEach></td></tr>
		</c:if>
		<tr><td></td><td><label><input type="checkbox" name="template" value="true"<c:if test="${project.template}"> checked="checked"</c:if>/> <spring:message code="project.template.label"/></label>
			<label><input type="checkbox" name="closed" value="true"<c:if test="${project.closed}"> checked="checked"</c:if>/> <spring:message code="project.closed.label"/></label>
			<label><input type="checkbox" name="wikiNavigationBarVisible" value="true"<c:if test="${wikiNavigationBarVisible}"> checked="checked"</c:if>/> <spring:message code="project.wikiNavigationBarVisible.label"/></label>
			<c:if test="${project.deleted}"><input type="hidden" name="deleted" value="true"/></c:if></td></tr>
		<c:if test="${not empty menuItems}">
		<tr><td class="optional"><spring:message code="project.menuItems.label"/>:</td>
			<td><c:forEach items="${menuItems}" var="menuItem"><label><input type="checkbox" name="menuItems" value="${fn:escapeXml(menuItem.id)}"<c:if test="${selectedItems[menuItem.id]}"> checked="checked"</c:if>/> <c:out value="${menuItem.label}"/></label> </c:forEach></td></tr>
		</c:if>
	</table>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<c:choose>
			<c:when test="${project.deleted}"><input type="submit" name="RESTORE" value="<spring:message code="project.restore.label"/>"/></c:when>
			<c:otherwise><input type="submit" name="REMOVE" value="<spring:message code="project.remove.label"/>" onclick="return confirm('<spring:message code="project.remove.confirm" javaScriptEscape="true"/>');"/></c:otherwise>
		</c:choose>
		<input type="submit" name="_cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
