<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<div class="roundedCorners ${cssClass}" style="${cssStyle}"><jsp:doBody/></div>
