<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerItemController.getTrackerItemChildrenTable (GET /trackers/ajax/getChildren.spr?parent&columns): the children
     of an item (children: TrackerItemRevisionDto) in the given columns, rendered by decorator; at most 300. --%>
<c:if test="${tooManyChildren}"><p class="warning"><spring:message code="issue.children.tooMany" text="Only the first 300 children are shown."/> <a href="<c:url value="${itemLink}"/>"><spring:message code="issue.children.all" text="All children"/></a></p></c:if>
<table class="displaytag children">
<c:if test="${not empty children}">
<thead><tr><c:if test="${selection}"><th></th></c:if><c:forEach items="${columns}" var="column"><th><spring:message code="tracker.field.${column.label}.label" text="${column.label}"/></th></c:forEach></tr></thead>
</c:if>
<tbody>
<c:forEach items="${children.list}" var="child" varStatus="row">
${decorator.initRow(child, row.index, row.index)}
<tr>
<c:if test="${selection}"><td><input type="${multiSelect ? 'checkbox' : 'radio'}" name="${not empty selectName ? selectName : 'selectedItems'}" value="${child.dto.id}"/></td></c:if>
<c:forEach items="${columns}" var="column"><td>${decorator.getRenderValue(column)}</td></c:forEach>
</tr>
</c:forEach>
</tbody>
</table>
