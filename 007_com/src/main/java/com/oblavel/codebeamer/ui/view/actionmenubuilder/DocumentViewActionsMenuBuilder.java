/*
 * Builds the context menu for an item in a tracker's document view, as a map from action key to
 * ActionItem. doBuild reads the user's access to the item once and derives the delete, add,
 * comment and association rights from it. It then fills the map through superclass helpers and the
 * private helpers here. Actions are either left out when a right is missing or built with the
 * right passed to the helper. The overrides change the URLs and script calls the superclass
 * helpers produce, so attachments, comments and associations go through document view dialogs and
 * callbacks.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsChannelManagementController;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Document View actions menu builder
 */
@Component
public class DocumentViewActionsMenuBuilder extends TrackerItemActionsMenuBuilder {

    @Autowired
    private SubscriptionManager subscriptionManager;
    @Autowired
    private TrackerItemManager trackerItemManager;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
        String contextPath = request.getContextPath();
        Map<String, ActionItem> actions = new HashMap<>();

        // Access is read once as an int that each TrackerPermission check tests, so all the rights
        // below come from the same value.
        int itemAccess = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(item);
        final boolean canDelete = TrackerPermission.issue_delete.check(itemAccess);
        final boolean canCreateSibling = TrackerPermission.issue_add.check(itemAccess);
        // Creating children needs the same add permission as creating siblings.
        final boolean canCreateChildren = canCreateSibling;
        final boolean canInsertAttachment = TrackerPermission.issue_comment_add.check(itemAccess);

        createShowSubtreeAction(actions, request, item);
        createDeleteAction(actions, request, item, canDelete, contextPath);
        createAjaxCopyAction(actions, item);
        addDocumentEditingActions(actions, request, item, canCreateSibling, canCreateChildren);
        addAction(actions, "addAttachment", createAddAttachmentAction(request, contextPath, item, canInsertAttachment, false));

        ChatOpsChannelManagementController.addManageChatOpsChannelsAction(request, actions, item);

        // The office comment action needs three things: the comment permission, office editing
        // enabled in the configuration, and the editInWord license feature.
        boolean editInWord = trackerItemManager.getLicenseCode().isEnabled("editInWord");
        final boolean canInsertAttachmentViaOffice = canInsertAttachment && Config.getOfficeEditConfig().isEnabled() && editInWord;
        if (canInsertAttachmentViaOffice) {
            addAction(actions, "addCommentViaOffice", createAddCommentViaOfficeAction(request, user, item));
        }

        boolean canCreateAssociations = TrackerPermission.issue_association_edit.check(itemAccess);
        // Grouping items get no association action, even when the user has the permission.
        if (!item.isGroupingItem() && canCreateAssociations) {
            addAction(actions, "addAssociationOverlay", createAddAssociationOverlay(request, contextPath, item));
        }

        addOpenActions(request, item, actions);
        // Report generation is offered only for RPEREPORT trackers, and createDocumentGenerate may
        // still disable it.
        if (item != null && item.getTracker() != null && item.getTracker().isA(TrackerTypeDto.RPEREPORT)) {
            addAction(actions, "generateReports", createDocumentGenerate(request));
        }
        addPasteActions(actions, item, canCreateSibling, canCreateChildren);
        return actions;
    }

    /**
     * Only a label key is set, with no URL, stored under showSubtree; the request and item are not
     * read.
     */
    private void createShowSubtreeAction(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item) {
        ActionItem action = new ActionItem("tracker.view.layout.document.show.subtree.label", null);
        actions.put("showSubtree", action);
    }

    /**
     * Adds a follow or unfollow toggle only when there is no baseline, the user already has a
     * subscription for the item, and its write event setting is editable. The link calls
     * setNotifications with the endpoint, a callback that reloads the item, the entity type, the
     * item id and the new state. For subscribed item 42, the last two arguments are 42 and false.
     */
    protected void addSubscribeAction(
            HttpServletRequest request, TrackerItemDto item, Map<String, ActionItem> actions) {

        String contextPath = request.getContextPath();

        Object baseline = request.getAttribute("baseline");
        if (baseline == null) { // Hide Subscribe in case of baseline
            SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(ControllerUtils.getCurrentUser(request), EntityCache.TRACKER_ITEM_TYPE, item);
            if (subscription != null) {
                SubscriptionDto.Setting writeSettings = subscription.getWriteEventSetting();

                if (writeSettings.isEditable()) {
                    ActionItem followAction = null;

                    String notificationsUrl = contextPath + "/ajax/setNotification.spr";
                    if (writeSettings.isSubscribed()) {
                        followAction = new ActionItem("subscription.unsubscribe.label", "javascript:setNotifications('" +  notificationsUrl + "', " + "function() { trackerObject.reloadIssue(" + item.getId() + ");},"  + EntityCache.TRACKER_ITEM_TYPE + "," + item.getId() + ", false)");
                        followAction.setToolTip("subscription.unsubscribe.label");
                    }
                    else {
                        followAction = new ActionItem("subscription.subscribe.label", "javascript:setNotifications('" +  notificationsUrl + "', " + "function() { trackerObject.reloadIssue(" + item.getId() + ");},"  + EntityCache.TRACKER_ITEM_TYPE + "," + item.getId() + ", true)");
                        followAction.setToolTip("subscription.subscribe.label");
                    }

                    actions.put("follow", followAction);
                }
            }
        }
    }

    /**
     * Both open actions share one URL, and openInNewTab differs only by target _blank. With a
     * Baseline on the request its id is added as revision: context /cb, link /issue/42 and
     * baseline 7 give /cb/issue/42?revision=7.
     */
    private void addOpenActions(HttpServletRequest request, TrackerItemDto item, Map<String, ActionItem> actions) {
        final String contextPath = request.getContextPath();
        final Object baseline = request.getAttribute("baseline");
        String url = contextPath + item.getUrlLink();
        if (baseline instanceof Baseline) {
            url += "?revision=" + ((Baseline) baseline).getId();
        }
        ActionItem open = new ActionItem("tracker.view.layout.document.open.label", url);
        addAction(actions, "open", open);

        ActionItem openInNewTab = new ActionItem("tracker.view.layout.document.open.in.new.tab", url);
        openInNewTab.addAttribute("target", "_blank");
        addAction(actions, "openInNewTab", openInNewTab);
    }

    /**
     * Points new attachments to the item's document view comment dialog, for example task_id=42
     * for item 42.
     */
    @Override
    protected String getNewAttachmentUrl(TrackerItemDto item, String contextPath) {
        return contextPath + "/proj/tracker/docview/showCommentDialog.spr?task_id=" + item.getId();
    }

    /**
     * Keeps the superclass URL and adds a callback parameter naming reloadAfterAddAssociation.
     */
    @Override
    public String getAddAssociationUrl(String contextPath, TrackerItemDto item, boolean addReferrer) {
        String newAssociationURL = super.getAddAssociationUrl(contextPath, item, addReferrer);
        newAssociationURL += "&callback=reloadAfterAddAssociation";
        return newAssociationURL;
    }

    /**
     * The inline script opens the comment overlay for the item, and its return false stops the
     * browser from following the link.
     */
    @Override
    protected String buildJsAddCommentLink(String contextPath, TrackerItemDto item) {
        return "addCommentInOverlay(" + item.getId() + "); return false;";
    }

    /**
     * The action is always returned, with a click that calls generateReports, but it is disabled
     * when RPE is not enabled.
     */
    private ActionItem createDocumentGenerate(HttpServletRequest request) {
        ActionItem result = new ActionItem("rpe.generate", null);
        result.setOnClick("generateReports()");
        if (!RpeConfig.isEnabled()) {
            result.setDisabled(true);
        }
        return result;
    }
}
