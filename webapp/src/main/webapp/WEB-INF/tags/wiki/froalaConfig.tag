<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<script type="text/javascript">
// The wiki editors of the page: each textarea of a div.wikiEditor is edited in place.
document.querySelectorAll("div.wikiEditor textarea").forEach(function(editor) { editor.setAttribute("data-editor", "wiki"); });
</script>
