<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- VersionStatsController (rendered, export): the statistics of a release as a plain table for export. --%>
<table border="1" data-version-id="${version.id}">
<tr><th><c:out value="${version.name}"/></th><th></th></tr>
<tr><td>All items</td><td>${stats.allItems}</td></tr>
<tr><td>Open items</td><td>${stats.openItems}</td></tr>
<tr><td>Resolved or closed</td><td>${stats.resolvedAndClosedTrackerItems}</td></tr>
<tr><td>Open points</td><td>${stats.openPoints}</td></tr>
<tr><td>Total points</td><td>${stats.totalPoints}</td></tr>
</table>
