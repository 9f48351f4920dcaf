<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="leftMinWidth" type="java.lang.String" %>
<%@ attribute name="leftContent" fragment="true" %>
<%@ attribute name="rightMinWidth" type="java.lang.String" %>
<%@ attribute name="rightQuickOpenDisabled" type="java.lang.String" %>
<%@ attribute name="rightContent" fragment="true" %>
<%@ attribute name="leftPaneActionBar" fragment="true" %>
<%@ attribute name="middlePaneActionBar" fragment="true" %>
<%@ attribute name="rightPaneActionBar" fragment="true" %>
<%@ attribute name="config" type="java.lang.String" %>
<%@ attribute name="hideRightPane" type="java.lang.String" %>
<%@ attribute name="isPopup" type="java.lang.String" %>
<%@ attribute name="disableCloserButtons" type="java.lang.String" %>
<%@ attribute name="layoutCookie" type="java.lang.String" %>
<div class="splitTwoColumnLayout ${cssClass}" data-config="${fn:escapeXml(config)}" data-layout-cookie="${fn:escapeXml(layoutCookie)}" data-popup="${isPopup}"
 data-disable-closer-buttons="${disableCloserButtons}" data-right-quick-open-disabled="${rightQuickOpenDisabled}">
<div class="leftPane"<c:if test="${not empty leftMinWidth}"> style="min-width: ${leftMinWidth}px;"</c:if>>
<c:if test="${not empty leftPaneActionBar}"><div class="actionBar"><jsp:invoke fragment="leftPaneActionBar"/></div></c:if>
<jsp:invoke fragment="leftContent"/>
</div>
<div class="middlePane">
<c:if test="${not empty middlePaneActionBar}"><div class="actionBar"><jsp:invoke fragment="middlePaneActionBar"/></div></c:if>
<jsp:doBody/>
</div>
<c:if test="${hideRightPane != 'true'}">
<div class="rightPane"<c:if test="${not empty rightMinWidth}"> style="min-width: ${rightMinWidth}px;"</c:if>>
<c:if test="${not empty rightPaneActionBar}"><div class="actionBar"><jsp:invoke fragment="rightPaneActionBar"/></div></c:if>
<jsp:invoke fragment="rightContent"/>
</div>
</c:if>
</div>
