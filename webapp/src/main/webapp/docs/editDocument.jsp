<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%-- The properties of a document (Struts /proj/doc/edit.do?doc_id=, a forward with the form documentAttributesForm; saved
     by /proj/doc/uploadDocument.do, UploadDocumentAction, without a file): doc_id, newName, description, comment. The
     name is required. The form opens with the document's (or wiki page's) own. --%>
<c:set var="form" value="${documentAttributesForm}"/>
<c:if test="${empty form.newName and not empty param.doc_id}"><tag:document doc_id="${param.doc_id}" var="edited"/></c:if>
<html>
<head><title><spring:message code="document.propedit.title"/></title></head>
<body>
<h1><spring:message code="document.propedit.title"/></h1>
<ui:globalMessages/>
<html:errors/>
<form method="post" action="<c:url value="/proj/doc/uploadDocument.do"/>">
	<input type="hidden" name="doc_id" value="${not empty form.doc_id ? form.doc_id : param.doc_id}"/>
	<input type="hidden" name="projId" value="${not empty form.projId ? form.projId : param.proj_id}"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><input type="text" name="newName" size="60" value="<c:out value="${not empty form.newName ? form.newName : edited.name}"/>"/></td></tr>
		<tr><td class="optional"><spring:message code="document.description.label"/>:</td><td><textarea name="description" rows="4" cols="60"><c:out value="${not empty form.description ? form.description : edited.description}"/></textarea></td></tr>
		<tr><td class="optional"><spring:message code="document.comment.label"/>:</td><td><input type="text" name="comment" size="60" value="<c:out value="${form.comment}"/>"/></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
