<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- VersionStatsController (rendered): the statistics of a release with its sub-releases and included releases (stats)
     and of the release itself (info.stats). --%>
<table class="propertyTable releaseStats" data-version-id="${version.id}">
<tr><td><spring:message code="cmdb.version.stats.allItems" text="All items"/>:</td><td>${stats.allItems}</td></tr>
<tr><td><spring:message code="cmdb.version.stats.openItems" text="Open items"/>:</td><td>${stats.openItems}</td></tr>
<tr><td><spring:message code="cmdb.version.stats.resolvedItems" text="Resolved or closed"/>:</td><td>${stats.resolvedAndClosedTrackerItems}</td></tr>
<tr><td><spring:message code="cmdb.version.stats.points" text="Story points (open / total)"/>:</td><td>${stats.openPoints} / ${stats.totalPoints}</td></tr>
<tr><td><spring:message code="cmdb.version.stats.overdue" text="Overdue"/>:</td><td>${stats.overDueItems}</td></tr>
</table>
