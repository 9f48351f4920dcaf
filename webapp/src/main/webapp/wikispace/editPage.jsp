<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The wiki page editor (CreateUpdateWikiPageController, /proj/wiki/createWikiPage.spr?parent_id= and
     /proj/wiki/editWikiPage.spr?doc_id=): the form "command" (CreateUpdateWikiPageForm: name, pageContent,
     commitComment, doc_id, parent_id, navigation_id, forward_doc_id, section, sectionNo, overlay), nameEditable,
     isEditing, wikiPage / pageRevision when an existing page is edited, parentWikiPage, wikiPageProjectId.
     method=create|update saves, _cancel leaves the editor (and releases the lock). --%>
<html>
<head>
	<title><c:choose><c:when test="${command.doc_id > 0}"><spring:message code="wiki.edit.title" text="Edit wiki page"/></c:when><c:otherwise><spring:message code="wiki.create.title" text="New wiki page"/></c:otherwise></c:choose></title>
	<c:if test="${command.overlay}"><meta name="decorator" content="popup"/></c:if>
</head>
<body>
<h1><c:choose><c:when test="${command.doc_id > 0}"><spring:message code="wiki.edit.title" text="Edit wiki page"/>: <c:out value="${wikiPage.name}"/></c:when><c:otherwise><spring:message code="wiki.create.title" text="New wiki page"/></c:otherwise></c:choose></h1>
<c:if test="${not empty parentWikiPage}"><p><spring:message code="document.parent.label"/>: <c:out value="${parentWikiPage.name}"/></p></c:if>
<ui:globalMessages/>
<%-- sent to the editor's own URL without its query string: the ids go as fields (twice they would not bind) --%>
<c:url var="editorUrl" value="${requestScope['javax.servlet.forward.servlet_path']}"/>
<form:form modelAttribute="command" method="post" action="${editorUrl}">
	<form:errors path="*" cssClass="error" element="div"/>
	<input type="hidden" name="method" value="${command.doc_id > 0 ? 'update' : 'create'}"/>
	<input type="hidden" name="doc_id" value="${command.doc_id}"/>
	<input type="hidden" name="parent_id" value="${empty command.parent_id ? -1 : command.parent_id}"/>
	<c:forEach items="navigation_id,forward_doc_id,section,sectionNo,revision" var="field">
		<c:if test="${not empty command[field]}"><input type="hidden" name="${field}" value="<c:out value="${command[field]}"/>"/></c:if>
	</c:forEach>
	<input type="hidden" name="overlay" value="${command.overlay}"/>
	<form:hidden path="uploadConversationId"/>
	<table class="formTableWithSpacing">
		<tr>
			<td class="mandatory"><spring:message code="document.name.label"/>:</td>
			<td><c:choose>
				<c:when test="${nameEditable or command.nameEditable}"><form:input path="name" size="80"/> <form:errors path="name" cssClass="invalidfield"/></c:when>
				<c:otherwise><form:hidden path="name"/><c:out value="${command.name}"/></c:otherwise>
			</c:choose></td>
		</tr>
		<tr>
			<td class="optional"><spring:message code="wiki.content.label" text="Content"/>:</td>
			<td><form:textarea path="pageContent" rows="25" cols="100"/></td>
		</tr>
		<tr>
			<td class="optional"><spring:message code="document.comment.label"/>:</td>
			<td><form:input path="commitComment" size="80"/></td>
		</tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
