<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- IntelligentTableViewSupport.render (rendering method VERTICALLY): the items of a report, each with the table of its
     traced items nested under it (a cell's innerTable, rendered by this page again with param inner). --%>
<table class="displaytag intelligentTableView vertically">
<c:if test="${empty param.inner}">
<thead><tr><c:forEach items="${initialHeaderCells}" var="cell"><th><c:out value="${cell.label}"/></th></c:forEach></tr></thead>
</c:if>
<tbody>
<c:forEach items="${rows}" var="row">
<tr><c:forEach items="${row.cells}" var="cell">
<td rowspan="${cell.rowSpan > 0 ? cell.rowSpan : 1}" colspan="${cell.colSpan > 0 ? cell.colSpan : 1}">
<c:choose>
<c:when test="${not empty cell.innerTable}"><c:set var="rows" value="${cell.innerTable.rows}" scope="request"/><jsp:include page="/bugs/intelligentTableView/vertically.jsp"><jsp:param name="inner" value="true"/></jsp:include></c:when>
<c:otherwise>${cell.value}</c:otherwise>
</c:choose>
</td>
</c:forEach></tr>
</c:forEach>
</tbody>
</table>
<c:if test="${empty param.inner}"><p class="subtext"><spring:message code="paging.page.of" text="Page {0} of {1}" arguments="${page},${numberOfPages}"/> (${count})</p></c:if>
