<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Upload of documents into a project or a directory, or a new version of a document (Struts /proj/doc/upload.do
     ?proj_id=&dir_id= or ?doc_id=; submitted to /proj/doc/uploadDocument.do, UploadDocumentAction; the form
     documentAttributesForm: projId, dir_id, doc_id, newName, description, comment, uploadConversationId).
     The files go first into the upload conversation (DndUploadController, /dndupload/uploadoctetstream.spr), then the
     form names the conversation; without a file (and without doc_id) the form is refused. --%>
<jsp:useBean id="now" class="java.util.Date"/>
<c:set var="form" value="${documentAttributesForm}"/>
<c:set var="conversationId" value="${not empty form.uploadConversationId ? form.uploadConversationId : now.time}"/>
<html>
<head><title><spring:message code="documents.upload.label" text="Upload document"/></title></head>
<body>
<h1><spring:message code="documents.upload.label" text="Upload document"/></h1>
<ui:globalMessages/>
<html:errors/>
<form id="uploadForm" method="post" action="<c:url value="/proj/doc/uploadDocument.do"/>">
	<input type="hidden" name="proj_id" value="${not empty form.projId ? form.projId : param.proj_id}"/>
	<input type="hidden" name="projId" value="${not empty form.projId ? form.projId : param.proj_id}"/>
	<c:if test="${not empty form.dir_id or not empty param.dir_id}"><input type="hidden" name="dir_id" value="${not empty form.dir_id ? form.dir_id : param.dir_id}"/></c:if>
	<c:if test="${not empty form.doc_id or not empty param.doc_id}"><input type="hidden" name="doc_id" value="${not empty form.doc_id ? form.doc_id : param.doc_id}"/></c:if>
	<input type="hidden" name="uploadConversationId" value="${conversationId}"/>
	<table class="formTableWithSpacing">
		<tr><td class="mandatory"><spring:message code="document.type.file"/>:</td><td><input type="file" id="file" name="file" multiple="multiple"/></td></tr>
		<c:if test="${not empty form.doc_id or not empty param.doc_id}">
			<tr><td class="mandatory"><spring:message code="document.name.label"/>:</td><td><input type="text" name="newName" size="60" value="<c:out value="${form.newName}"/>"/></td></tr>
		</c:if>
		<tr><td class="optional"><spring:message code="document.description.label"/>:</td><td><textarea name="description" rows="4" cols="60"><c:out value="${form.description}"/></textarea></td></tr>
		<tr><td class="optional"><spring:message code="document.comment.label"/>:</td><td><input type="text" name="comment" size="60" value="<c:out value="${form.comment}"/>"/></td></tr>
	</table>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
<script type="text/javascript">
	// the chosen files go into the upload conversation before the form is sent
	document.getElementById("uploadForm").addEventListener("submit", function(event) {
		var files = document.getElementById("file").files;
		if (event.submitter && event.submitter.name || !files.length) {
			return;
		}
		event.preventDefault();
		var form = this, pending = [];
		for (var i = 0; i < files.length; i++) {
			pending.push(fetch("<c:url value="/dndupload/uploadoctetstream.spr"/>?conversationId=${conversationId}", { method: "POST", body: files[i], credentials: "same-origin",
				headers: { "X-File-Name": encodeURIComponent(files[i].name), "X-File-Size": String(files[i].size), "Content-Type": "application/octet-stream" } }));
		}
		Promise.all(pending).then(function() { form.submit(); });
	});
</script>
</body>
</html>
