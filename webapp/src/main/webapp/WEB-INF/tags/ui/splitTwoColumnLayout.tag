<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ attribute name="leftContent" fragment="true" %>
<table class="splitTwoColumnLayout" style="width: 100%;"><tr>
<td class="leftPane" valign="top"><jsp:invoke fragment="leftContent"/></td>
<td class="rightPane" valign="top"><jsp:doBody/></td>
</tr></table>
