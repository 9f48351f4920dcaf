<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ attribute name="leftContent" fragment="true" %>
<table class="twoColumnLayout" style="width: 100%;"><tr>
<td class="leftColumn" valign="top"><jsp:invoke fragment="leftContent"/></td>
<td class="rightColumn" valign="top"><jsp:doBody/></td>
</tr></table>
