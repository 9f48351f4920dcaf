<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%-- UnresolvedDependenciesController (GET /unresolvedDependencies.spr?itemId): the items the item depends on that are not
     resolved yet (items: one page of 10). --%>
<div class="unresolvedDependencies">
<bugs:displaytagTrackerItems items="${items.list}" decorator="${decorator}"/>
<c:if test="${items.fullListSize > items.objectsPerPage}">
<p><c:if test="${items.pageNumber > 1}"><a href="?itemId=${itemId}&page=${items.pageNumber - 1}">&laquo;</a></c:if>
${items.pageNumber}
<c:if test="${items.pageNumber * items.objectsPerPage < items.fullListSize}"><a href="?itemId=${itemId}&page=${items.pageNumber + 1}">&raquo;</a></c:if></p>
</c:if>
</div>
