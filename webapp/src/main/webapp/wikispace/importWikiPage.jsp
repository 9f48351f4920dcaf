<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A Word document imported into a wiki page (ImportWikiPageController.importWikiPage, /proj/wiki/import.spr?doc_id=): the
     request attributes wikiPageId, contextUrl, processingMessage. The file goes into an upload conversation first. --%>
<html>
<head><title><spring:message code="wiki.import.from.word.label"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="wiki.import.from.word.label"/></h1>
<c:if test="${not empty processingMessage}"><p><c:out value="${processingMessage}"/></p></c:if>
<form method="post" action="<c:url value="/proj/wiki/import.spr"/>" enctype="multipart/form-data">
	<input type="hidden" name="doc_id" value="${wikiPageId}"/>
	<input type="file" name="file" accept=".docx"/>
	<input type="submit" class="button" value="<spring:message code="wiki.import.from.word.label"/>"/>
</form>
</body>
</html>
