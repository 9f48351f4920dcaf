<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- The releases of a release tracker (versionsViewModel: the releases in tree order, with their statistics, the menus of the
     builders the including page names in releaseMenuBuilders (else VersionsViewActionMenuBuilder's) and, where the handler
     gave a renderer, their items): included by the tracker page of release trackers, the planner and the release statistics
     page; rendered by VersionStatsController (/ajax/versionStats.spr). --%>
<div class="versionsView">
<c:forEach items="${versionsViewModel.trackerItems}" var="version">
<c:set var="info" value="${versionsViewModel.info[version]}"/>
<div class="release level${info.level}" style="margin-left: ${info.level * 20}px;" id="release-${version.id}" data-tracker-id="${version.tracker.id}">
<h4><a href="<c:url value="/proj/tracker/versionStats.spr?task_id=${version.id}"/>"><c:out value="${version.name}"/></a>
<span class="subtext"><c:out value="${version.status.name}"/><c:if test="${not empty version.endDate}"> &middot; <c:out value="${version.endDate}"/></c:if></span></h4>
<c:if test="${not empty info.stats}"><p class="subtext"><spring:message code="cmdb.version.stats.items" text="{0} items, {1} open" arguments="${info.stats.allItems},${info.stats.openItems}"/></p></c:if>
<p class="releaseMenu"><a href="<c:url value="/planner/createIssue.spr?task_id=${version.id}"/>"><spring:message code="planner.newItem.label" text="New item in this release"/></a>
<c:forTokens items="${empty releaseMenuBuilders ? 'versionsViewActionMenuBuilder' : releaseMenuBuilders}" delims="," var="menuBuilder"> <am:actionLink builder="${menuBuilder}" subject="${version}"/></c:forTokens></p>
<c:if test="${not empty info.versionIssuesRendered}"><div class="versionIssues">${info.versionIssuesRendered}</div></c:if>
</div>
</c:forEach>
<c:if test="${empty versionsViewModel.trackerItems}"><p class="subtext"><spring:message code="cmdb.version.none" text="There are no releases."/></p></c:if>
</div>
