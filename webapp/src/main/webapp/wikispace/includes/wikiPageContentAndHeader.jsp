<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%-- The header and the rendered content of a wiki page (displayPage.jsp includes it; WikiAjaxEditController renders
     it alone): wikiPage, pageRevision, pageContent (HTML), navBarContent, PAGE_LOCKER. --%>
<div id="wikiPageHeader">
	<h1><c:out value="${wikiPage.name}"/></h1>
	<p class="subtext">
		<spring:message code="document.version.info" arguments="${not empty pageRevision.version ? pageRevision.version : wikiPage.version}"/>,
		<spring:message code="document.lastModifiedBy.tooltip"/> <tag:userLink user_id="${wikiPage.lastModifiedBy.id}"/>
		<fmt:formatDate value="${wikiPage.lastModifiedAt}" type="both" dateStyle="medium" timeStyle="short"/>
		<c:if test="${not empty pageRevision.baseline}">(<c:out value="${pageRevision.baseline.name}"/>)</c:if>
	</p>
</div>
<c:if test="${not empty navBarContent}"><div id="wikiNavigationBar">${navBarContent}</div></c:if>
<div id="wikiPageContent" class="wikiContent">${pageContent}</div>
