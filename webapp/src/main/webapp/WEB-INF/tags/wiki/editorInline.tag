<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<div class="wikiEditorInline" contenteditable="true"><jsp:doBody/></div>
