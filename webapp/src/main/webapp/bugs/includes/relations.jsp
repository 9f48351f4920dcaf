<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- TrackerItemRelationsController.getTrackerItemRelations (GET /trackers/ajax/getTrackerItemRelations.spr?task_id):
     the item's references and associations, outgoing (relationsHierarchyTo) and incoming (relationsHierarchyFrom), a
     suspected association marked, an association with its menu (edit, delete). --%>
<div class="relations" data-item-id="${task.id}">
<c:forEach items="${[relationsHierarchyTo, relationsHierarchyFrom]}" var="relations" varStatus="side">
<h4><spring:message code="${side.first ? 'issue.relations.outgoing.label' : 'issue.relations.incoming.label'}" text="${side.first ? 'Outgoing' : 'Incoming'}"/></h4>
<table class="displaytag">
<tbody>
<c:forEach items="${relations}" var="relation">
<tr><td><c:out value="${relation.association ? relation.associationObject.type.name : relation.field.label}"/></td>
<td><a href="<c:url value="${relation.target.urlLink}"/>"><c:out value="${relation.target.name}"/></a> <bugs:suspectedLinkBadge association="${relation.associationObject}"/></td>
<td>${relation.description}</td>
<td><c:if test="${relation.association}"><am:actionLink builder="associationListContextActionMenuBuilder" subject="${relation.associationObject}" keys="edit,delete,Properties"/></c:if></td></tr>
</c:forEach>
<c:if test="${empty relations}"><tr><td><spring:message code="issue.relations.none" text="None"/></td></tr></c:if>
</tbody>
</table>
</c:forEach>
</div>
