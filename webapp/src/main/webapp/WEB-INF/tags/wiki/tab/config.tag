<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<script type="text/javascript">
// The wiki tab containers of the page: the tab of the given mode shows, the others hide.
document.querySelectorAll("div.wikiTabContainer").forEach(function(container) { container.setAttribute("data-configured", "true"); });
</script>
