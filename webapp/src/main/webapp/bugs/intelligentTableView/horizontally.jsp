<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- IntelligentTableViewSupport.render (rendering method HORIZONTALLY): the items of a report and their traced items,
     one column group per level (levelHeaderCells over headerCells), rows of cells with row spans; paged. --%>
<table class="displaytag intelligentTableView horizontally">
<thead>
<tr><c:forEach items="${levelHeaderCells}" var="cell"><th colspan="${cell.colspan}"><c:out value="${cell.label}"/></th></c:forEach></tr>
<tr><c:forEach items="${headerCells}" var="cell"><c:if test="${not empty cell.field}"><th><c:out value="${cell.label}"/></th></c:if></c:forEach></tr>
</thead>
<tbody>
<c:forEach items="${rows}" var="row">
<tr><c:forEach items="${row.cells}" var="cell"><td rowspan="${cell.rowSpan > 0 ? cell.rowSpan : 1}" colspan="${cell.colSpan > 0 ? cell.colSpan : 1}">${cell.value}</td></c:forEach></tr>
</c:forEach>
</tbody>
</table>
<p class="subtext"><spring:message code="paging.page.of" text="Page {0} of {1}" arguments="${page},${numberOfPages}"/> (${count})</p>
