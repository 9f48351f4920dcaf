<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The search (SearchController: /search.spr?filter= for a quick search, /advancedSearch.spr with advanced=true): the
     session form searchForm (filter, searchOnArtifact, projIds, dates), availableProjects, availableWorkingSets; after a
     search searchResults, time and one page of hits per kind (users, projects, documents, wikipages, trackerItems,
     repositories, commits, labels, reports, trackers, baselinesResult, branchItems, all) with show<Kind>. --%>
<html>
<head><title><spring:message code="search.label" text="Search"/></title></head>
<body>
<h1><spring:message code="search.label" text="Search"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="searchForm" method="get" action="${pageContext.request.contextPath}/search.spr">
	<form:errors path="*" cssClass="error" element="div"/>
	<form:input path="filter" size="60"/>
	<c:if test="${searchForm.advanced}"><input type="hidden" name="advanced" value="true"/></c:if>
	<input type="submit" class="button" value="<spring:message code="search.label" text="Search"/>"/>
</form:form>
<c:if test="${not empty searchResults}">
	<p class="subtext"><spring:message code="search.results.count" text="{0} hits" arguments="${searchResults.hitCount}"/> (<fmt:formatNumber value="${time}" maxFractionDigits="2"/> s)</p>
	<c:forEach items="wikipages,documents,trackerItems,projects,users,trackers,reports,repositories,commits,labels,baselinesResult,branchItems" var="kind">
		<c:set var="page" value="${requestScope[kind]}"/>
		<c:if test="${not empty page and not empty page.list}">
			<h3><spring:message code="search.results.${kind}" text="${kind}"/></h3>
			<ul class="searchResults" id="${kind}">
				<c:forEach items="${page.list}" var="hit">
					<li><a href="<c:url value="${hit.urlLink}"/>"><c:out value="${hit.name}"/></a></li>
				</c:forEach>
			</ul>
		</c:if>
	</c:forEach>
	<c:if test="${searchResults.hitCount == 0}"><p><spring:message code="table.nothing.found"/></p></c:if>
</c:if>
</body>
</html>
