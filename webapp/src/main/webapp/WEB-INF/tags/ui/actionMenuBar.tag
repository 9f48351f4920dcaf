<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="ui" tagdir="/WEB-INF/tags/ui" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="verticalMiddleAlign" type="java.lang.Boolean" %>
<%@ attribute name="showGlobalMessages" type="java.lang.Boolean" %>
<%@ attribute name="showRating" type="java.lang.Boolean" %>
<%@ attribute name="rightAligned" fragment="true" %>
<div class="actionMenuBar ${cssClass}" style="${cssStyle}">
<c:if test="${showGlobalMessages}"><ui:globalMessages/></c:if>
<div class="actionMenuBarContent"<c:if test="${verticalMiddleAlign}"> style="vertical-align: middle;"</c:if>><jsp:doBody/></div>
<c:if test="${not empty rightAligned}"><div class="rightAligned"><jsp:invoke fragment="rightAligned"/></div></c:if>
</div>
