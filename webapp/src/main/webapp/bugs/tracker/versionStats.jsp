<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- VersionStatsController.viewVersionStats (GET /proj/tracker/versionStats.spr?task_id, /item/{id}/stats): a release
     (version, its menu), its sub-releases and items (versionsViewModel, each release with its menu and mass moves), its
     burndown chart (burnDownChart) and the filters in use (activeFilters). --%>
<html>
<head><title><spring:message code="cmdb.version.stats.title" text="Release"/></title></head>
<body>
<ui:globalMessages/>
<c:if test="${not empty baseline}"><p class="warning"><c:out value="${baseline.name}"/></p></c:if>
<c:if test="${not empty version}"><p class="releaseMenu"><am:actionLink builder="agileVersionScopeActionMenuBuilder" subject="${version}"/></p></c:if>
<c:if test="${not empty burnDownChart}"><div class="burnDownChart">${burnDownChart}</div></c:if>
<c:set var="releaseMenuBuilders" value="versionsViewExtendedActionMenuBuilder" scope="request"/>
<div id="versionsTable"><jsp:include page="/bugs/tracker/includes/versionsViewReleasesList.jsp"/></div>
<c:if test="${not empty permanentLink}"><p class="subtext"><a href="<c:out value="${permanentLink}"/>"><spring:message code="permanent.link.label" text="Permanent link"/></a></p></c:if>
</body>
</html>
