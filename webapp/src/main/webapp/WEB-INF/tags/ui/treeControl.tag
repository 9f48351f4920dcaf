<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="containerId" type="java.lang.String" %>
<%@ attribute name="url" type="java.lang.String" %>
<%@ attribute name="populateFnName" type="java.lang.String" %>
<%@ attribute name="layoutContainerId" type="java.lang.String" %>
<%@ attribute name="rightPaneId" type="java.lang.String" %>
<%@ attribute name="headerDivId" type="java.lang.String" %>
<%@ attribute name="settingsUrl" type="java.lang.String" %>
<%@ attribute name="editable" type="java.lang.String" %>
<%@ attribute name="dndDisabled" type="java.lang.String" %>
<%@ attribute name="populateContextMenuFnName" type="java.lang.String" %>
<%@ attribute name="ajaxContextMenuUrl" type="java.lang.String" %>
<%@ attribute name="ajaxContextMenuLiAttr" type="java.lang.String" %>
<%@ attribute name="nodeCreatedHandler" type="java.lang.String" %>
<%@ attribute name="nodeMovedHandler" type="java.lang.String" %>
<%@ attribute name="externalDropHandler" type="java.lang.String" %>
<%@ attribute name="nodeClickedHandler" type="java.lang.String" %>
<%@ attribute name="disableMultipleSelection" type="java.lang.String" %>
<%@ attribute name="onlyTopLevel" type="java.lang.String" %>
<%@ attribute name="skipExpandCollapseInContextMenu" type="java.lang.String" %>
<%@ attribute name="treeVariableName" type="java.lang.String" %>
<%@ attribute name="disableTreeCookies" type="java.lang.String" %>
<%@ attribute name="cookieNameOpenNodes" type="java.lang.String" %>
<%@ attribute name="layoutCookie" type="java.lang.String" %>
<%@ attribute name="config" type="java.lang.String" %>
<%@ attribute name="useCheckboxPlugin" type="java.lang.String" %>
<%@ attribute name="restrictCheckboxCascade" type="java.lang.String" %>
<%@ attribute name="checkboxName" type="java.lang.String" %>
<%@ attribute name="isPopup" type="java.lang.String" %>
<%@ attribute name="revision" type="java.lang.String" %>
<%@ attribute name="disableContextMenu" type="java.lang.String" %>
<%@ attribute name="eventHandlerScope" type="java.lang.String" %>
<%@ attribute name="checkExternalDrop" type="java.lang.String" %>
<%@ attribute name="checkMoveFnName" type="java.lang.String" %>
<%@ attribute name="searchConfig" type="java.lang.String" %>
<%@ attribute name="initTreeOnPageLoad" type="java.lang.String" %>
<div id="${fn:escapeXml(containerId)}" class="treeControl" data-url="${fn:escapeXml(url)}" data-populate-fn-name="${fn:escapeXml(populateFnName)}"
 data-layout-container-id="${fn:escapeXml(layoutContainerId)}" data-right-pane-id="${fn:escapeXml(rightPaneId)}" data-header-div-id="${fn:escapeXml(headerDivId)}"
 data-settings-url="${fn:escapeXml(settingsUrl)}" data-editable="${editable}" data-dnd-disabled="${dndDisabled}"
 data-populate-context-menu-fn-name="${fn:escapeXml(populateContextMenuFnName)}" data-ajax-context-menu-url="${fn:escapeXml(ajaxContextMenuUrl)}"
 data-ajax-context-menu-li-attr="${fn:escapeXml(ajaxContextMenuLiAttr)}" data-node-created-handler="${fn:escapeXml(nodeCreatedHandler)}"
 data-node-moved-handler="${fn:escapeXml(nodeMovedHandler)}" data-external-drop-handler="${fn:escapeXml(externalDropHandler)}"
 data-node-clicked-handler="${fn:escapeXml(nodeClickedHandler)}" data-disable-multiple-selection="${disableMultipleSelection}" data-only-top-level="${onlyTopLevel}"
 data-skip-expand-collapse-in-context-menu="${skipExpandCollapseInContextMenu}" data-tree-variable-name="${fn:escapeXml(treeVariableName)}"
 data-disable-tree-cookies="${disableTreeCookies}" data-cookie-name-open-nodes="${fn:escapeXml(cookieNameOpenNodes)}" data-layout-cookie="${fn:escapeXml(layoutCookie)}"
 data-config="${fn:escapeXml(config)}" data-use-checkbox-plugin="${useCheckboxPlugin}" data-restrict-checkbox-cascade="${restrictCheckboxCascade}"
 data-checkbox-name="${fn:escapeXml(checkboxName)}" data-popup="${isPopup}" data-revision="${fn:escapeXml(revision)}" data-disable-context-menu="${disableContextMenu}"
 data-event-handler-scope="${fn:escapeXml(eventHandlerScope)}" data-check-external-drop="${checkExternalDrop}" data-check-move-fn-name="${fn:escapeXml(checkMoveFnName)}"
 data-search-config="${fn:escapeXml(searchConfig)}" data-init-tree-on-page-load="${initTreeOnPageLoad}"></div>
