<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="jsVariable" type="java.lang.String" %>
<%@ attribute name="treeUrl" type="java.lang.String" %>
<%@ attribute name="treePopulatorFn" type="java.lang.String" %>
<%@ attribute name="exclude" type="java.lang.String" %>
<%@ attribute name="disableTree" type="java.lang.String" %>
<%@ attribute name="disableSearch" type="java.lang.String" %>
<%@ attribute name="disableHistory" type="java.lang.String" %>
<%@ attribute name="enableExternalUrls" type="java.lang.String" %>
<%@ attribute name="externalUrlItems" type="java.util.Collection" %>
<%@ attribute name="selectedHistoryValues" type="java.util.Collection" %>
<%@ attribute name="disableTreeMultipleSelection" type="java.lang.String" %>
<%@ attribute name="onlyTopLevel" type="java.lang.String" %>
<%@ attribute name="treeVariableName" type="java.lang.String" %>
<%@ attribute name="treePaneTitle" type="java.lang.String" %>
<%@ attribute name="hideHeader" type="java.lang.String" %>
<%@ attribute name="treeHeight" type="java.lang.String" %>
<%@ attribute name="showTreeSearchBox" type="java.lang.String" %>
<%@ attribute name="initTreeOnPageLoad" type="java.lang.String" %>
<%@ attribute name="selectorClickHandler" type="java.lang.String" %>
<div class="artifactSelector" id="${fn:escapeXml(treeVariableName)}" data-js-variable="${fn:escapeXml(jsVariable)}" data-tree-url="${fn:escapeXml(treeUrl)}"
 data-tree-populator-fn="${fn:escapeXml(treePopulatorFn)}" data-exclude="${fn:escapeXml(exclude)}" data-only-top-level="${onlyTopLevel}"
 data-disable-tree="${disableTree}" data-disable-search="${disableSearch}" data-disable-history="${disableHistory}"
 data-enable-external-urls="${enableExternalUrls}" data-disable-tree-multiple-selection="${disableTreeMultipleSelection}"
 data-init-tree-on-page-load="${initTreeOnPageLoad}" data-selector-click-handler="${fn:escapeXml(selectorClickHandler)}"<c:if test="${not empty treeHeight}"> style="height: ${treeHeight};"</c:if>>
<c:if test="${hideHeader != 'true'}"><div class="header">${fn:escapeXml(treePaneTitle)}</div></c:if>
<c:if test="${showTreeSearchBox == 'true' and disableSearch != 'true'}"><input type="search" class="treeSearchBox" placeholder="<spring:message code="tags.search"/>"/></c:if>
<c:if test="${disableHistory != 'true' and not empty selectedHistoryValues}">
<ul class="history"><c:forEach items="${selectedHistoryValues}" var="value"><li>${fn:escapeXml(value)}</li></c:forEach></ul>
</c:if>
<c:if test="${enableExternalUrls == 'true' and not empty externalUrlItems}">
<ul class="externalUrls"><c:forEach items="${externalUrlItems}" var="value"><li>${fn:escapeXml(value)}</li></c:forEach></ul>
</c:if>
<c:if test="${disableTree != 'true'}"><div class="tree"></div></c:if>
</div>
