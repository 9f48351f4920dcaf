<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- ServiceDeskController.showServiceDesk (GET /servicedesk/serviceDesk.spr, command ServiceDeskForm: trackerId,
     statusFilter): the service desk: the trackers one may submit to (trackerTitles, trackerDescriptions,
     trackersWithPermission) and one's own requests (items). --%>
<html>
<%-- the configured title/description, or the keys of the defaults (sysadmin.serviceDesk.*.default) --%>
<spring:message var="deskTitle" code="${not empty config.title ? config.title : 'sysadmin.serviceDesk.title.default'}" text="${config.title}" htmlEscape="true"/>
<spring:message var="deskDescription" code="${not empty config.description ? config.description : 'sysadmin.serviceDesk.description.default'}" text="${config.description}" htmlEscape="true"/>
<head><title>${deskTitle}</title></head>
<body>
<ui:title header="${deskTitle}" description="${deskDescription}"/>
<ui:globalMessages/>
<c:choose>
<c:when test="${licenseDisabled}"><p class="warning"><spring:message code="tracker.serviceDesk.license.disabled" text="The service desk is not licensed."/></p></c:when>
<c:otherwise>
<c:if test="${not empty param.itemCreated}"><p class="information"><spring:message code="tracker.serviceDesk.item.created" text="Your request was submitted."/> <a href="<c:url value="/servicedesk/showItem.spr?task_id=${param.itemCreated}"/>">#${param.itemCreated}</a></p></c:if>
<h3><spring:message code="tracker.serviceDesk.submit.label" text="Submit a request"/></h3>
<c:if test="${noTrackersWithPermission}"><p class="subtext"><spring:message code="tracker.serviceDesk.noTrackers" text="There is nothing you can submit to."/></p></c:if>
<ul>
<c:forEach items="${trackerTitles}" var="entry">
<li style="border-left: 4px solid ${trackerColors[entry.key]};">
<c:choose><c:when test="${trackersWithPermission[entry.key]}"><a href="<c:url value="/servicedesk/addItem.spr?tracker_id=${entry.key.id}"/>"><c:out value="${entry.value}"/></a></c:when><c:otherwise><c:out value="${entry.value}"/></c:otherwise></c:choose>
<span class="subtext"><c:out value="${trackerDescriptions[entry.key]}"/></span></li>
</c:forEach>
</ul>
<h3><spring:message code="tracker.serviceDesk.myItems.label" text="My requests"/></h3>
<form action="<c:url value="/servicedesk/serviceDesk.spr"/>" method="get">
<select name="trackerId"><option value=""><spring:message code="tracker.serviceDesk.allTrackers" text="All"/></option>
<c:forEach items="${trackerTitles}" var="entry"><option value="${entry.key.id}" <c:if test="${entry.key.id == command.trackerId}">selected="selected"</c:if>><c:out value="${entry.value}"/></option></c:forEach></select>
<select name="statusFilter"><c:forEach items="${['Open','Closed','All']}" var="s"><option value="${s}" <c:if test="${s == command.statusFilter}">selected="selected"</c:if>><spring:message code="tracker.serviceDesk.status.${s}" text="${s}"/></option></c:forEach></select>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
<table class="displaytag">
<thead><tr><th>#</th><th><spring:message code="tracker.field.Summary.label" text="Summary"/></th><th><spring:message code="tracker.field.Status.label" text="Status"/></th><th><spring:message code="tracker.field.Submitted at.label" text="Submitted at"/></th></tr></thead>
<tbody>
<c:forEach items="${items}" var="item">
<tr><td>${item.id}</td><td><a href="<c:url value="/servicedesk/showItem.spr?task_id=${item.id}"/>"><c:out value="${item.name}"/></a></td><td><c:out value="${item.status.name}"/></td><td><c:out value="${item.submittedAt}"/></td></tr>
</c:forEach>
<c:if test="${empty items}"><tr><td colspan="4"><spring:message code="tracker.serviceDesk.myItems.none" text="No requests"/></td></tr></c:if>
</tbody>
</table>
</c:otherwise>
</c:choose>
</body>
</html>
