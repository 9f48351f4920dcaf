<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Several wiki pages exported (ExportWikiPageController.exportWikiPageFromTree, /proj/wiki/exportWikiPageFromTree.spr):
     wikiPage (the page the export starts from), command; the export itself is /proj/wiki/exportWikiPage.spr. --%>
<html>
<head><title><spring:message code="wiki.export.multi.label"/></title></head>
<body>
<h1><spring:message code="wiki.export.multi.label"/>: <c:out value="${wikiPage.name}"/></h1>
<form method="post" action="<c:url value="/proj/wiki/exportWikiPage.spr"/>">
	<input type="hidden" name="doc_id" value="${wikiPage.id}"/>
	<input type="submit" class="button" value="<spring:message code="wiki.export.multi.label"/>"/>
</form>
</body>
</html>
