<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A wiki note of the documents (Struts /proj/doc/editWikiPage.do?doc_id= and /proj/doc/addWikiPage.do?dir_id=,
     EditWikiPageAction; saved by /proj/doc/saveWikiPage.do): the form editWikiPageForm (proj_id, doc_id, dir_id, name,
     scopeName, text, commit_text, uploadConversationID), softLock (who edits it now). --%>
<c:set var="form" value="${editWikiPageForm}"/>
<html>
<head><title><spring:message code="wiki.edit.title" text="Edit wiki page"/></title></head>
<body>
<h1><c:out value="${form.map.scopeName}"/> <c:out value="${form.map.name}"/></h1>
<html:errors/>
<c:if test="${not empty softLock}"><p class="warning"><spring:message code="document.locked.label"/>: <c:out value="${softLock}"/></p></c:if>
<form method="post" action="<c:url value="/proj/doc/saveWikiPage.do"/>">
	<c:forEach items="proj_id,doc_id,dir_id,uploadConversationID" var="field"><input type="hidden" name="${field}" value="<c:out value="${form.map[field]}"/>"/></c:forEach>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><input type="text" name="name" size="60" value="<c:out value="${form.map.name}"/>"/></td></tr>
		<tr><td class="optional"><spring:message code="wiki.content.label" text="Content"/>:</td><td><textarea name="text" rows="20" cols="90"><c:out value="${form.map.text}"/></textarea></td></tr>
		<tr><td class="optional"><spring:message code="document.comment.label"/>:</td><td><input type="text" name="commit_text" size="60" value="<c:out value="${form.map.commit_text}"/>"/></td></tr>
	</table>
	<input type="submit" class="button" name="SAVE" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
