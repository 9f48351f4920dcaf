<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<table class="verticalMiddleAligned"><tr><td style="vertical-align: middle;"><jsp:doBody/></td></tr></table>
