<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- TrackerItemDetailsTabController.getAllHistory (GET /itemdetails/allHistory.spr?itemId): the item's versions and
     the source code change sets that name it, in one list (itemAllHistory). --%>
<table class="displaytag itemAllHistory">
<tbody>
<c:forEach items="${itemAllHistory}" var="entry">
<tr>
<c:choose>
<c:when test="${not empty entry.revision and empty entry.changes}">
<td><spring:message code="scm.changeset.label" text="Change set"/> <a href="<c:url value="${entry.urlLink}"/>"><c:out value="${entry.revision}"/></a></td>
<td><c:out value="${entry.authorName}"/></td><td><c:out value="${entry.message}"/></td>
</c:when>
<c:otherwise>
<td><spring:message code="issue.version.label" text="Version"/> <a href="<c:url value="${entry.urlLink}"/>">${entry.version}</a></td>
<td><c:out value="${entry.submitter.name}"/> <tag:dateFormat value="${entry.submittedAt}"/></td>
<td><c:forEach items="${entry.changes}" var="change" varStatus="st">${change.fieldName}: ${change.oldValue} &rarr; ${change.newValue}<c:if test="${not st.last}"><br/></c:if></c:forEach></td>
</c:otherwise>
</c:choose>
</tr>
</c:forEach>
</tbody>
</table>
