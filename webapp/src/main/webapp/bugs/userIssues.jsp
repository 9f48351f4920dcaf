<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="bugstaglib" prefix="bugs" %>
<%-- Form view of BrowseUserIssuesController (/browseIssues.spr[?user_id=&proj_id=&workingset_id=]): a user's work items.
     command (UserIssuesCommand: fields, directly, show, filter); title, member, items (one page), actionURL, fieldList,
     showList, filterList. Sending the form lists the items again. --%>
<html>
<head><title>${fn:escapeXml(title)}</title><meta name="module" content="mystart"/></head>
<body>
<h1>${fn:escapeXml(title)}</h1>
<form:form modelAttribute="command" method="post" action="${actionURL}">
	<form:select path="fields"><c:forEach items="${fieldList}" var="field"><form:option value="${field.value}"><spring:message code="user.issues.${field.label}" text="${field.label}"/></form:option></c:forEach></form:select>
	<form:select path="show"><c:forEach items="${showList}" var="show"><form:option value="${show.name}"><spring:message code="issue.flags.${show.name}.label" text="${show.name}"/></form:option></c:forEach></form:select>
	<form:select path="filter"><c:forEach items="${filterList}" var="filter"><form:option value="${filter.id}"><spring:message code="issue.filter.${filter.name}.label" text="${filter.name}"/></form:option></c:forEach></form:select>
	<label><form:checkbox path="directly"/> <spring:message code="user.issues.directly.label" text="Directly, not through a group or role"/></label>
	<input type="submit" class="button" value="<spring:message code="button.go"/>"/>
</form:form>
<bugs:displaytagTrackerItems items="${items.list}"/>
<c:if test="${items.fullListSize > items.objectsPerPage}">
<c:url var="pageURL" value="/browseIssues.spr"><c:if test="${not empty command.user_id}"><c:param name="user_id" value="${command.user_id}"/></c:if><c:if test="${not empty command.proj_id}"><c:param name="proj_id" value="${command.proj_id}"/></c:if><c:if test="${not empty command.workingset_id}"><c:param name="workingset_id" value="${command.workingset_id}"/></c:if><c:param name="cmdb" value="${command.cmdb}"/><c:param name="fields" value="${command.fields}"/><c:param name="directly" value="${command.directly}"/><c:param name="_directly" value="on"/><c:param name="show" value="${command.show}"/><c:param name="filter" value="${command.filter}"/></c:url>
<p><c:if test="${items.pageNumber > 1}"><a href="${pageURL}&page=${items.pageNumber - 1}">&laquo;</a></c:if>
${items.pageNumber}
<c:if test="${items.pageNumber * items.objectsPerPage < items.fullListSize}"><a href="${pageURL}&page=${items.pageNumber + 1}">&raquo;</a></c:if></p>
</c:if>
</body>
</html>
