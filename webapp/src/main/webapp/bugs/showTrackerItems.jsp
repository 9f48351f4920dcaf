<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- ShowTrackerItemsController (GET /bugs/showTrackerItems.spr?item_id_list[&type&based_on]): the items given by id
     (trackerItems: one page of 25), with their risks or their requirements (itemsMap) when a type is given (the risk
     matrix's cells). --%>
<html>
<head><title><spring:message code="tracker.items.label" text="Items"/></title></head>
<body>
<table class="displaytag">
<thead><tr><th><spring:message code="tracker.field.Summary.label" text="Summary"/></th><th><spring:message code="tracker.field.Status.label" text="Status"/></th>
<c:if test="${not empty type}"><th><spring:message code="${basedOnRequirement ? 'tracker.type.Risk.plural' : 'tracker.type.Requirement.plural'}" text="${basedOnRequirement ? 'Risks' : 'Requirements'}"/></th></c:if></tr></thead>
<tbody>
<c:forEach items="${trackerItems.list}" var="item">
<tr><td><a href="<c:url value="${item.urlLink}"/>"><c:if test="${showID}"><c:out value="${item.keyAndId}"/> </c:if><c:out value="${item.name}"/></a></td><td><c:out value="${item.status.name}"/></td>
<c:if test="${not empty type}"><td><c:forEach items="${itemsMap[item]}" var="related" varStatus="st"><a href="<c:url value="${related.urlLink}"/>"><c:out value="${related.name}"/></a><c:if test="${not st.last}">, </c:if></c:forEach></td></c:if></tr>
</c:forEach>
</tbody>
</table>
</body>
</html>
