<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="single" type="java.lang.Boolean" %>
<%@ attribute name="conversationFieldName" type="java.lang.String" %>
<%@ attribute name="uploadConversationId" type="java.lang.String" %>
<%@ attribute name="getPreviouslyUploadedFiles" type="java.lang.Boolean" %>
<%@ attribute name="elastic" type="java.lang.Boolean" %>
<%@ attribute name="submitUrlOnComplete" type="java.lang.String" %>
<%@ attribute name="submitFormOnComplete" type="java.lang.String" %>
<%@ attribute name="onAllUploadsCompleteSuccessCallback" type="java.lang.String" %>
<%@ attribute name="onSubmitCallback" type="java.lang.String" %>
<%@ attribute name="onCompleteCallback" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="flatBox" type="java.lang.String" %>
<%@ attribute name="dndControlMessageCode" type="java.lang.String" %>
<%@ attribute name="dndDropHereMessageCode" type="java.lang.String" %>
<%@ attribute name="integrateWithWysiwygEditor" type="java.lang.String" %>
<%@ attribute name="lazyInit" type="java.lang.Boolean" %>
<%@ attribute name="ajax" type="java.lang.Boolean" %>
<div class="fileUpload ${cssClass}" style="${cssStyle}" data-ajax="${ajax}" data-lazy-init="${lazyInit}" data-elastic="${elastic}" data-flat-box="${flatBox}"
 data-get-previously-uploaded-files="${getPreviouslyUploadedFiles}" data-integrate-with-wysiwyg-editor="${integrateWithWysiwygEditor}"
 data-submit-url-on-complete="${fn:escapeXml(submitUrlOnComplete)}" data-submit-form-on-complete="${fn:escapeXml(submitFormOnComplete)}"
 data-on-submit="${fn:escapeXml(onSubmitCallback)}" data-on-complete="${fn:escapeXml(onCompleteCallback)}" data-on-all-uploads-complete-success="${fn:escapeXml(onAllUploadsCompleteSuccessCallback)}">
<input type="file" name="file"<c:if test="${not single}"> multiple="multiple"</c:if>/>
<input type="hidden" name="${fn:escapeXml(not empty conversationFieldName ? conversationFieldName : 'uploadConversationId')}" value="${fn:escapeXml(uploadConversationId)}"/>
<span class="dndControl"><spring:message code="${not empty dndControlMessageCode ? dndControlMessageCode : 'tags.fileUpload.control'}"/></span>
<span class="dndDropHere"><spring:message code="${not empty dndDropHereMessageCode ? dndDropHereMessageCode : 'tags.fileUpload.dropHere'}"/></span>
</div>
<script type="text/javascript">
// the chosen files go into the upload conversation (DndUploadController) before the form is sent on with its button
(function(box) {
	box.closest("form").addEventListener("submit", function(event) {
		var input = box.querySelector("input[type=file]"), form = this;
		if (!input.files.length || event.submitter && /cancel/i.test(event.submitter.name)) {
			return;
		}
		event.preventDefault();
		Promise.all(Array.prototype.map.call(input.files, function(file) {
			return fetch("<c:url value="/dndupload/uploadoctetstream.spr"/>?conversationId=" + encodeURIComponent(box.querySelector("input[type=hidden]").value), {method: "POST",
				body: file, credentials: "same-origin", headers: {"X-File-Name": encodeURIComponent(file.name), "X-File-Size": String(file.size), "Content-Type": "application/octet-stream"}});
		})).then(function() { input.value = ""; form.requestSubmit(event.submitter); });
	});
})(document.currentScript.previousElementSibling);
</script>
