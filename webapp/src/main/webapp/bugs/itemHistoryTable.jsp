<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- The versions of an item (itemHistory: TrackerItemRevisionDto, newest first) with their field changes (as HTML, rendered
     by TrackerItemDetailsController with TrackerItemHistoryDecorator); included by /bugs/itemHistory.jsp and the item page.
     task is the item. --%>
<table class="displaytag itemHistory">
<thead><tr><th><spring:message code="issue.version.label" text="Version"/></th><th><spring:message code="tracker.field.Modified at.label" text="Modified at"/></th>
<th><spring:message code="tracker.field.Modified by.label" text="Modified by"/></th><th><spring:message code="issue.history.field.label" text="Field"/></th>
<th><spring:message code="issue.history.oldValue.label" text="Old value"/></th><th><spring:message code="issue.history.newValue.label" text="New value"/></th></tr></thead>
<tbody>
<c:forEach items="${itemHistory}" var="revision">
<c:set var="changeCount" value="${empty revision.changes ? 1 : revision.changes.size()}"/>
<c:forEach items="${empty revision.changes ? [null] : revision.changes}" var="change" varStatus="st">
<tr>
<c:if test="${st.first}">
<td rowspan="${changeCount}"><a href="<c:url value="${revision.urlLink}"/>">${revision.version}</a></td>
<td rowspan="${changeCount}"><tag:dateFormat value="${revision.submittedAt}"/></td>
<td rowspan="${changeCount}"><c:if test="${not empty revision.submitter}"><tag:userLink user_id="${revision.submitter.id}"/></c:if></td>
</c:if>
<td>${change.fieldName}</td><td>${change.oldValue}</td><td>${change.newValue}</td>
</tr>
</c:forEach>
</c:forEach>
</tbody>
</table>
