<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- The form view of CopyWikiController (old-style, /wiki/pasteWiki.spr?doc_id=; command: CopyWikiCommand): the wiki page on
     the clipboard (treeTopWikiPage, with its children) pasted as a copy under the target page (doc_id, targetPage; the form posts to its own address, which names it). --%>
<html>
<head><title><spring:message code="action.paste.label" text="Paste"/></title><meta name="decorator" content="popup"/></head>
<body>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post">
<form:errors path="*" cssClass="error" element="div"/>
<c:if test="${not empty treeTopWikiPage}">
	<input type="hidden" name="sourceReferences" value="<c:out value="${treeTopWikiPage.dto.interwikiLink}"/>"/>
	<p><spring:message code="copywiki.paste.label" text="Paste a copy of {0} and its children under {1}" arguments="${treeTopWikiPage.dto.name},${targetPage.name}" htmlEscape="true"/></p>
	<input type="submit" class="button" value="<spring:message code="action.paste.label" text="Paste"/>"/>
</c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
