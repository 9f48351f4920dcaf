<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.newTracker/newCategory/editTracker (GET) and crudTracker (POST /proj/tracker/editTracker.spr):
     the tracker's settings. trackerEditUrl carries tracker_id, dir_id or proj_id. --%>
<html>
<head><title><c:out value="${action}"/></title></head>
<body>
<ui:title header="${action}" description="${projectName}"/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not newTracker}"><p><a href="<c:url value="/proj/tracker/configuration.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.configuration.label" text="Configuration"/></a></p></c:if>
<c:if test="${not empty originalTracker}"><p><spring:message code="tracker.branching.original.label" text="Branch of"/>: <c:out value="${originalTrackerName}"/></p></c:if>
<form id="trackerForm" action="${trackerEditUrl}" method="post">
<table class="formTableWithSpacing">
<c:if test="${newTracker}">
<tr><td class="mandatory"><spring:message code="tracker.template.choose.label"/>:</td>
<td><select name="templateTrackerId"><option value=""><spring:message code="tracker.template.none" text="-- none --"/></option>
<c:forEach items="${availableTemplates}" var="template"><option value="${template.id}" <c:if test="${template.id == param.templateTrackerId}">selected="selected"</c:if>><c:out value="${template.name}"/></option></c:forEach>
</select> <label><input type="checkbox" name="inheritanceConfig" value="true"/> <spring:message code="tracker.template.inherit.label" text="Inherit the configuration of the template"/></label></td></tr>
</c:if>
<c:if test="${not newTracker and not empty templateTrackerName}"><tr><td><spring:message code="tracker.template.choose.label"/>:</td><td>${templateTrackerName}<input type="hidden" name="templateTrackerId" value="${tracker.templateId}"/></td></tr></c:if>
<tr><td class="mandatory"><spring:message code="tracker.type.label" text="Type"/>:</td>
<td><select name="type"><c:forEach items="${availableTypes}" var="type"><option value="${type.name}" <c:if test="${type.id == tracker.type.id}">selected="selected"</c:if>><spring:message code="tracker.type.${type.name}" text="${type.name}"/></option></c:forEach></select></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.name.label"/>:</td><td><input type="text" name="name" size="60" maxlength="255" value="${not empty param.name ? fn:escapeXml(param.name) : trackerName}"/></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.keyName.label"/>:</td><td><input type="text" name="keyName" size="20" maxlength="20" value="<c:out value="${not empty param.keyName ? param.keyName : tracker.keyName}"/>"/></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.description.label"/>:</td><td>
<textarea name="description" rows="5" cols="80"><c:out value="${not empty param.description ? param.description : trackerDesc}"/></textarea>
<input type="hidden" name="descriptionFormat" value="${not empty tracker.descriptionFormat ? tracker.descriptionFormat : 'W'}"/></td></tr>
<tr><td><spring:message code="tracker.defaultLayout.label" text="Default view"/>:</td>
<td><select name="defaultLayout"><c:forEach items="${trackerViewLayouts}" var="layout"><option value="${layout.name}" <c:if test="${layout.name == trackerDefaultLayoutName}">selected="selected"</c:if>><spring:message code="tracker.view.layout.${layout.name}.label" text="${layout.name}"/></option></c:forEach></select></td></tr>
<tr><td><spring:message code="tracker.color.label" text="Color"/>:</td><td><input type="text" name="color" size="10" value="<c:out value="${tracker.color}"/>"/></td></tr>
<c:if test="${not empty availableInboxes}">
<tr><td><spring:message code="tracker.inbox.label" text="Inbox"/>:</td>
<td><select name="inboxId"><option value=""></option><c:forEach items="${availableInboxes}" var="box"><option value="${box.id}" <c:if test="${box.id == inbox.id}">selected="selected"</c:if>><c:out value="${box.name}"/></option></c:forEach></select></td></tr>
</c:if>
<tr><td></td><td>
<label><input type="checkbox" name="template" value="true" <c:if test="${tracker.template}">checked="checked"</c:if>/> <spring:message code="tracker.template.enabled"/></label><br/>
<label><input type="checkbox" name="usingWorkflow" value="true" <c:if test="${tracker.usingWorkflow}">checked="checked"</c:if>/> <spring:message code="tracker.usingWorkflow.label" text="Workflow"/></label><br/>
<%-- the handler stores visible = not "visible" --%>
<label><input type="checkbox" name="visible" value="true" <c:if test="${not tracker.visible}">checked="checked"</c:if>/> <spring:message code="tracker.hidden.label" text="Hidden"/></label>
<c:if test="${not empty tracker.icon}"><br/><label><input type="checkbox" name="resetDefaultIcon" value="true"/> <spring:message code="tracker.icon.reset.label" text="Reset the default icon"/></label></c:if>
<input type="hidden" name="uploadConversationId" value="<c:out value="${uploadConversationId}"/>"/>
</td></tr>
<c:if test="${derivedTrackerCount > 0}"><tr><td><spring:message code="tracker.derived.label" text="Derived trackers"/>:</td><td>${derivedTrackerCount} (<spring:message code="tracker.derived.deleted.label" text="deleted"/>: ${derivedDeletedCount})</td></tr></c:if>
</table>
<c:if test="${canAdminTracker}"><input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/></c:if>
<c:if test="${canAdminTracker and not newTracker}"><input type="submit" class="button" name="DELETE" value="<spring:message code="button.delete"/>" onclick="return confirm('<spring:message code="tracker.delete.confirm" text="Delete this tracker?" javaScriptEscape="true"/>');"/></c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
