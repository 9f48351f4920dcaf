<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="topNodeId" type="java.lang.String" %>
<%@ attribute name="topNodeLink" type="java.lang.String" %>
<%@ attribute name="topNodeLabel" type="java.lang.String" %>
<%@ attribute name="projectId" type="java.lang.String" %>
<%@ attribute name="showRoot" type="java.lang.Boolean" %>
<%@ attribute name="treeType" type="java.lang.String" %>
<%@ attribute name="multiSelection" type="java.lang.Boolean" %>
<%@ attribute name="ajaxRequestParams" type="java.lang.String" %>
<%@ attribute name="inputName" type="java.lang.String" %>
<%@ attribute name="showSelectors" type="java.lang.Boolean" %>
<div class="wikiStructureBrowser" data-top-node-id="${fn:escapeXml(topNodeId)}" data-project-id="${fn:escapeXml(projectId)}" data-tree-type="${fn:escapeXml(treeType)}"
 data-multi-selection="${multiSelection}" data-show-selectors="${showSelectors}" data-ajax-request-params="${fn:escapeXml(ajaxRequestParams)}">
<c:if test="${showRoot}"><div class="root"><a href="<c:url value="${not empty topNodeLink ? topNodeLink : ''}"/>">${fn:escapeXml(topNodeLabel)}</a></div></c:if>
<c:if test="${not empty inputName}"><input type="hidden" name="${fn:escapeXml(inputName)}" value=""/></c:if>
<div class="tree"></div>
</div>
