<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="id" type="java.lang.String" %>
<%@ attribute name="tabTitle" type="java.lang.String" %>
<%@ attribute name="selectedTabId" type="java.lang.String" %>
<div id="${fn:escapeXml(id)}" class="lazyTabPane${not empty id and id == selectedTabId ? ' selected' : ''}" title="${fn:escapeXml(tabTitle)}"><jsp:doBody/></div>
