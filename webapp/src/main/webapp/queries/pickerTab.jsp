<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- QueriesController.showReportFinderTable (POST /proj/queries/pickerTable.spr) and /queries/picker.jsp: one page of
     saved queries (queries). --%>
<c:set var="queryList" value="${queries['class'].simpleName == 'PaginatedDtoList' ? queries.list : queries}"/>
<table class="displaytag">
<thead><tr><th><spring:message code="queries.name.label" text="Name"/></th><th><spring:message code="queries.description.label" text="Description"/></th><th><spring:message code="queries.owner.label" text="Owner"/></th></tr></thead>
<tbody>
<c:forEach items="${queryList}" var="query">
<tr><td><a href="<c:url value="/proj/queries/editQuery.spr?queryId=${query.id}"/>"><c:out value="${query.name}"/></a></td><td><c:out value="${query.description}"/></td>
<td><c:if test="${not empty query.owner}"><tag:userLink user_id="${query.owner.id}"/></c:if></td></tr>
</c:forEach>
<c:if test="${empty queryList}"><tr><td colspan="3"><spring:message code="queries.none" text="No queries"/></td></tr></c:if>
</tbody>
</table>
