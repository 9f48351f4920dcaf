<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A link to a version of an entity for the rich text editor (WysiwygPluginController, /wysiwyg/plugins/plugin.spr?page=wikiHistoryLink,
     POST searches): selected, itemId, conversationId, fieldId, searchCheckboxes, and after a search the model of the search
     (searchResults and the hits per kind, as /search/search.jsp). --%>
<html>
<head><title><spring:message code="wysiwyg.link.title" text="Link"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="wysiwyg.link.title" text="Link"/></h1>
<form method="post" action="<c:url value="/wysiwyg/plugins/plugin.spr"/>">
	<input type="hidden" name="page" value="wikiHistoryLink"/>
	<input type="text" name="filter" size="40" value="<c:out value="${selected}"/>"/>
	<input type="submit" class="button" value="<spring:message code="search.label" text="Search"/>"/>
</form>
<c:forEach items="wikipages,documents,trackerItems" var="kind">
	<c:forEach items="${requestScope[kind].list}" var="hit"><div><c:out value="${hit.interwikiLink}"/> <c:out value="${hit.name}"/></div></c:forEach>
</c:forEach>
</body>
</html>
