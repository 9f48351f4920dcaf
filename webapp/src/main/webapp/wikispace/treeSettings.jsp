<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The settings of the wiki tree (WikiTreeController, GET /wikis/viewTreeConfig.spr, saved by POST /wikis/updateTreeConfig.spr):
     wikiSettings (searchTitle, searchInDescription, searchInId, recentlyUpdatedDayCount, generateOutliners). --%>
<html>
<head><title><spring:message code="wiki.tree.settings.title" text="Wiki tree settings"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="wiki.tree.settings.title" text="Wiki tree settings"/></h1>
<form method="post" action="<c:url value="/wikis/updateTreeConfig.spr"/>">
	<p><label><input type="checkbox" name="searchTitle" value="true"<c:if test="${wikiSettings.searchTitle}"> checked="checked"</c:if>/> <spring:message code="wiki.tree.search.title" text="Search in the names"/></label></p>
	<p><label><input type="checkbox" name="searchInDescription" value="true"<c:if test="${wikiSettings.searchInDescription}"> checked="checked"</c:if>/> <spring:message code="wiki.tree.search.description" text="Search in the content"/></label></p>
	<p><label><input type="checkbox" name="searchInId" value="true"<c:if test="${wikiSettings.searchInId}"> checked="checked"</c:if>/> <spring:message code="wiki.tree.search.id" text="Search in the ids"/></label></p>
	<p><spring:message code="wiki.tree.recent.days" text="Recently updated (days)"/>: <input type="text" name="recentlyUpdatedDayCount" size="5" value="<c:out value="${wikiSettings.recentlyUpdatedDayCount}"/>"/></p>
	<p><label><input type="checkbox" name="generateOutliners" value="true"<c:if test="${wikiSettings.generateOutliners}"> checked="checked"</c:if>/> <spring:message code="wiki.tree.outliners" text="Number the sections"/></label></p>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
</body>
</html>
