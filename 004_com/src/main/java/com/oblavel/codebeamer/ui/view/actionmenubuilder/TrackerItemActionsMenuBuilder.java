/*
 * Builds the context menu for a single tracker item. When no "baseline" request attribute is
 * present, doBuild derives capability flags from a request "permission" map or, failing that, from
 * the field handler's item permissions. With a baseline, the editing actions are skipped and every
 * flag stays false. It then adds view, dependency-graph and reminder actions, and reuses the
 * tracker-level menu from listContextActionMenuBuilder for new-item and new-child links.
 * Clipboard, delete, notification, copy/move and Document-view paste and insert actions follow.
 * listContextActionMenuBuilder and messageSource are used without null checks, so they must be set
 * first.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.MessageSource;
import org.springframework.web.util.JavaScriptUtils;

public class TrackerItemActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

    //actions
    protected static final String VIEW_DETAILS = "viewDetails";
    protected static final String VIEW_DEPENDENCY_GRAPH = "viewDependencyGraph";
    protected static final String ADD_ATTACHMENT = "addAttachment";
    protected static final String ADD_ASSOCIATION = "addAssociation";
    protected static final String ADD_ASSOCIATION_OVERLAY = "addAssociationOverlay";
    protected static final String ADD_LABEL = "addLabel";
    protected static final String EDIT = "edit";
    protected static final String ADD_SUBTASK = "addSubTask";
    protected static final String CUT = "cut";
    protected static final String COPY = "copy";
    protected static final String AJAX_COPY = "ajaxCopy";
    protected static final String DELETE = "delete";
    protected static final String NOTIFICATION = "notification";
    protected static final String COPY_TO = "copyTo";
    protected static final String MOVE_TO = "moveTo";

    /**
     * Path segment placed between the context path and copyToClipboard.do in the cut and copy
     * URLs.
     */
    private String module;
    /**
     * Tracker-level builder whose newTrackerItem and newConfigItem actions are cloned into this
     * menu.
     */
    private AbstractActionMenuBuilder listContextActionMenuBuilder;
    /**
     * Resolves the delete confirmation text in the request locale.
     */
    private MessageSource messageSource;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {

        // LinkedHashMap keeps the menu in the order in which actions are added.
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

        String contextPath = request.getContextPath();
        // Any non-null value counts as a baseline view. Only a Baseline instance adds a revision
        // to the dependency graph URL.
        Object baseline = request.getAttribute("baseline");

        @SuppressWarnings("unchecked")
        Map<String, PermissionDto> permission = (Map<String, PermissionDto>)request.getAttribute("permission");

        // Every flag starts false, so in a baseline view the delete, move and subscribe actions
        // are disabled and the paste and insert actions are left out.
        boolean canMove = false;
        boolean canDelete = false;
        boolean canSubscribe = false;
        boolean canCreateSibling = false;
        boolean canInsertLabel = false;
        boolean canInsertChildren = false;
        boolean canInsertAttachment = false;
        boolean canInsertAssociation = false;

        // check if the baseline is shown on the page
        if (baseline == null) {
            // baseline is not shown
            if (permission != null) {
                canDelete = permission.containsKey("PERMISSION_ISSUE_DELETE");
                canSubscribe = permission.containsKey("PERMISSION_TRACKER_SUBSCRIBE") || permission.containsKey("PERMISSION_ISSUE_SUBSCRIBE");
                canInsertAttachment = permission.containsKey("PERMISSION_ISSUE_ATTACHMENT_ADD") || permission.containsKey("PERMISSION_ISSUE_COMMENT_ADD");
                canCreateSibling = permission.containsKey("PERMISSION_ISSUE_ADD");
            } else {
                // Without the request map, permissions come from the field handler for this user
                // and item, using lower-case permission names.
                Set<String> permissions = TrackerItemFieldHandler.getInstance(user).getUserItemPermissions(item);
                canDelete = permissions.contains("issue_delete");
                canSubscribe = permissions.contains("tracker_subscribe") || permissions.contains("issue_subscribe");
                canInsertAttachment = permissions.contains("issue_attachment_add") || permissions.contains("issue_comment_add");
                canCreateSibling = permissions.contains("issue_add");
            }
            // Moving needs delete permission and is refused for pull-request and version-category
            // trackers.
            canMove = canDelete && (item != null && item.getTracker() != null && !item.getTracker().isPullRequest() && !item.getTracker().isVersionCategory());
            // Outside a baseline, label and association actions are always enabled, and child
            // creation follows the issue_add permission.
            canInsertLabel = true;
            canInsertChildren = canCreateSibling;
            canInsertAssociation = true;

            // createEditAction returns null when the item cannot be edited.
            addAction(actions, EDIT, createEditAction(request, user, item));
            addAction(actions, ADD_ATTACHMENT, createAddAttachmentAction(request, contextPath, item, canInsertAttachment));
            addAction(actions, ADD_ASSOCIATION, createAddAssociationAction(request, contextPath, item, canInsertAssociation));
            addAction(actions, ADD_ASSOCIATION_OVERLAY, createAddAssociationOverlay(request, contextPath, item, canInsertAssociation));
            addAction(actions, ADD_LABEL, createAddLabelAction(item, contextPath, canInsertLabel));
        }

        // available both for baseline and non baseline
        addAction(actions, VIEW_DETAILS, createViewDetails(request, contextPath, item));
        // View details and the dependency graph are added in both baseline and non-baseline views.
        addAction(actions, VIEW_DEPENDENCY_GRAPH, createDependencyGraph(request, contextPath, item, baseline));

        // The reminder needs no baseline, an item that is not a configuration item, and the
        // trackerEscalation license feature. From here on the item is dereferenced directly, so it
        // must not be null.
        if (baseline == null && !item.isConfigItem() && licenseCode.isEnabled("trackerEscalation")) {
            ActionItem action = new ActionItem("issue.reminder.add.label", "#");
            action.setOnClick("launch_url('" + contextPath + "/proj/tracker/addReminder.spr?task_id=" + item.getId() + "',true);return false;");
            addAction(actions, "addReminder", action);
        }

        // The tracker's own menu is built for the same user, and its new-item entries are then
        // adapted to this item's position.
        Map<String, ActionItem> trackerActions = listContextActionMenuBuilder.build(request, user, item.getTracker());
        addNewActions(item, actions, trackerActions, new String[] { "newTrackerItem", "newConfigItem" }, canInsertChildren);
        // Cut follows the move flag, delete the delete flag and notification the subscribe flag.
        addComboBoxActions(actions, request, item, canMove, canDelete, canSubscribe);

        addCopyMoveAction(actions, request, item, canMove);
        // Paste and insert actions appear only when the user may create siblings or children.
        addDocumentEditingActions(actions, request, item, canCreateSibling, canInsertChildren);

        // Version-category items also get a statistics link, for item 42
        // "<context>/item/42/stats".
        if (item.getTracker().isVersionCategory()) {
            String url = contextPath + "/item/" + item.getId() + "/stats";
            ActionItem versionStats = new ActionItem("cmdb.version.stats.menu", url);
            actions.put("versionStats", versionStats);
        }

        return actions;
    }

    /**
     * For each key found in the tracker menu, adds three actions: a clone placed under the item's
     * parent, a new-child clone under the item itself, and a Document-view child action. Clones
     * are used so the tracker menu's own items keep their URLs. Keys that the tracker menu lacks
     * are skipped.
     */
    protected void addNewActions(final TrackerItemDto item, Map<String, ActionItem> actions, final Map<String, ActionItem> trackerActions, final String[] keys, boolean enabled) {
        IdentifiableDto parent = item.getParent();

        for (String key : keys) {
            ActionItem action = trackerActions.get(key);
            if (action != null) {

                ActionItem newItem = action.clone();
                // An item without a parent, or whose parent has no id, keeps the tracker's
                // original create URL.
                if (parent != null && parent.getId() != null) {
                    // the new item is created under the same parent
                    newItem.setUrl(addParameter(action.getUrl(), "parent_id=" + parent.getId()));
                }

                addAction(actions, key, newItem);

                ActionItem addChild = action.clone();
                addChild.setLabel("issue.newChild.label");
                // With item id 42 and the URL "/x?a=1", the child URL becomes
                // "/x?a=1&amp;parent_id=42".
                addChild.setUrl(addParameter(action.getUrl(), "parent_id=" + item.getId()));
                addChild.setToolTip("issue.newChild.tooltip");
                // The child action is always added but is disabled without child-creation
                // permission. The Ajax variant below carries no disabled flag.
                addChild.setDisabled(!enabled);

                addAction(actions, ADD_SUBTASK, addChild);

                // add child action for the Document view
                addAction(actions, "addSubTaskAjax", new ActionItem(
                        "issue.newChild.label",
                        "javascript:trackerObject.addChildRequirement($('li[id="+item.getId()+"]'))"
                        ));

            }
        }
    }

    private String addParameter(String url, String parameter) {
        // Adds "?" or "&amp;" depending on whether the URL already has a query. For example, "/x"
        // becomes "/x?parent_id=5" and "/x?a=1" becomes "/x?a=1&amp;parent_id=5".
        url = url + (url.indexOf("?") == -1 ? "?" : "&amp;") + parameter;
        return url;
    }

    protected ActionItem createEditAction(HttpServletRequest request, UserDto user, TrackerItemDto item) {
        ActionItem action = null;
        // Returns null unless the item's tracker is not a pull-request tracker and the field
        // handler reports the item editable for this user.
        if (itemIsWritable(item) && TrackerItemFieldHandler.getInstance(user).isEditable(item)) {
            action = new ActionItem("action.edit.label", request.getContextPath() + item.getUpdateUrlLink());
            action.setToolTip("issue.edit.tooltip");
        }
        return action;
    }

    /**
     * pull tracker item is not writable
     */
    protected boolean itemIsWritable(TrackerItemDto item) {
        // A null item or a null tracker also counts as not writable.
        boolean writable = item != null && item.getTracker() != null && !item.getTracker().isPullRequest();
        return writable;
    }

    private ActionItem createViewDetails(HttpServletRequest request, String contextPath, TrackerItemDto item) {
        return new ActionItem("issue.details.view.label", contextPath + getViewDetailsPageUrl(item));
    }

    private ActionItem createDependencyGraph(HttpServletRequest request, String contextPath, TrackerItemDto item, Object baseline) {
        // The graph opens in a popup. In a baseline view, the baseline id is added as the
        // revision, for example "...task_id=42&revision=7", with a plain "&".
        String graphUrl = contextPath + "/proj/tracker/itemDependencyGraph.spr?task_id=" + item.getId();
        if (baseline instanceof Baseline) {
            graphUrl = graphUrl + "&revision=" + ((Baseline)baseline).getId();
        }

        ActionItem action = new ActionItem("tracker.item.dependency.graph.label", "#");
        action.setToolTip("tracker.item.dependency.graph.tooltip");
        action.setIcon("/images/ClassHierarchy.gif");
        action.setOnClick("launch_url('" + graphUrl + "',{geometry : 'half_half'}); return false;");
        return action;
    }

    private ActionItem createAddAssociationAction(HttpServletRequest request, String contextPath, TrackerItemDto item, boolean enabled) {
        String newAssociationURL = getAddAssociationUrl(contextPath, item, true);

        // The third argument disables the action when association is not allowed, but the onclick
        // script is set either way.
        ActionItem action = new ActionItem("association.add.label", "#", !enabled);
        action.setOnClick("launch_url('" + newAssociationURL + "', {'height': '500px'});return false;");
        return action;
    }

    private ActionItem createAddAssociationOverlay(HttpServletRequest request, String contextPath, TrackerItemDto item, boolean enabled) {
        // No referrer is passed for the inline overlay, unlike in createAddAssociationAction.
        String newAssociationURL = getAddAssociationUrl(contextPath, item, false);

        ActionItem action = new ActionItem("association.add.label", "#", !enabled);
        // "inline=true" is appended with "&amp;". This assumes the association URL already carries
        // a query string.
        action.setOnClick("showPopupInline('"+newAssociationURL+"&amp;inline=true', {'height': '500px'}); return false;");
        return action;
    }

    public String getAddAssociationUrl(final String contextPath, TrackerItemDto item, boolean addReferrer) {
        // Delegates to the association builder with no association, the fixed number 9 and the
        // item id, adding the details page as referrer when asked. The tracker and project ids are
        // appended afterwards.
        String newAssociationURL = AssociationListContextActionMenuBuilder.createAddAssociationURL(contextPath, null, 9, item.getId(), addReferrer ? getViewDetailsPageUrl(item) : null);

        newAssociationURL = newAssociationURL + "&amp;tracker_id=" + item.getTracker().getId()
                + "&amp;proj_id=" + item.getProject().getId();
        return newAssociationURL;
    }

    private ActionItem createAddAttachmentAction(HttpServletRequest request, String contextPath, TrackerItemDto item, boolean enabled) {
        String newAttachmentURL = contextPath + "/proj/tracker/addAttachment.spr?task_id=" + item.getId();
        // When disabled, no onclick script is set, so the action only links to "#".
        ActionItem action = new ActionItem("attachment.add.label", "#", !enabled);
        if (enabled) {
            String js = "launch_url('" + newAttachmentURL + "',{geometry : 'half_half'}); return false;";
            action.setOnClick(js);
        }
        return action;
    }

    private ActionItem createAddLabelAction(TrackerItemDto item, String contextPath, boolean enabled) {
        String thisPage = getViewDetailsPageUrl(item);
        // Uses the same fixed number 9 as the association URL, together with the item's details
        // page URL.
        ActionItem action = AbstractActionMenuBuilder.createAddLabelAction(9, item.getId(), thisPage, contextPath);
        action.setDisabled(!enabled);
        return action;
    }

    /**
     * The details page is the item's own URL link, which also serves as the referrer for
     * association and label actions.
     */
    private String getViewDetailsPageUrl(TrackerItemDto item) {
        return item.getUrlLink();
    }

    private void addCopyMoveAction(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canMove) {
        String contextPath = request.getContextPath();

        String url = contextPath + "/proj/tracker/copyMove.spr";
        // Inside this method the query uses a plain "&", unlike the "&amp;" used in other
        // builders' URLs.
        url = url + "?task_id=" + item.getId() + "&tracker_id=" + item.getTracker().getId();

        // Copy and move share one endpoint and differ only in the copying flag.
        String copyUrl = url + "&copying=true";
        String moveUrl = url + "&copying=false";

        // A null URL leaves the action working only through its onclick script.
        ActionItem copyTo = new ActionItem("issue.copyTo.label", null);
        copyTo.setOnClick("launch_url('" + copyUrl + "');");
        copyTo.setToolTip("issue.copyTo.tooltip");
        actions.put(COPY_TO, copyTo);

        ActionItem moveTo = new ActionItem("issue.moveTo.label", null);
        moveTo.setOnClick("launch_url('" + moveUrl + "');");
        moveTo.setToolTip("issue.moveTo.tooltip");
        // Copy To stays enabled; only Move To depends on canMove.
        moveTo.setDisabled(!canMove);
        actions.put(MOVE_TO, moveTo);
    }

    private void addComboBoxActions(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canMove, boolean canDelete, boolean canSubscribe) {
        String contextPath = request.getContextPath();

        // With module "/m", tracker 3 and item 42, the copy URL is
        // "<context>/m/copyToClipboard.do?tracker_id=3&task_id=42", and cut appends "&CUT=42".
        String commonURL = contextPath + getModule() + "/copyToClipboard.do?tracker_id=" + item.getTracker().getId();
        commonURL = commonURL + "&task_id=" + item.getId();
        String cutURL = commonURL + "&CUT=" + item.getId();
        // Cut is disabled without move permission, while plain copy is always enabled.
        ActionItem action = new ActionItem("action.cut.label", cutURL, !canMove);
        actions.put(CUT, action);

        String copyURL = commonURL;
        actions.put(COPY, new ActionItem("action.copy.label", copyURL));

        // The item name fills the message placeholder, and the literal text is the fallback when
        // the key is missing. The result is JavaScript-escaped because the script quotes it in
        // single quotes.
        String confirmMsg = messageSource.getMessage("tracker.delete.item.confirm",
                new Object[] { item.getName() }, "Are you sure to delete?", request.getLocale());

        String deleteURL = contextPath + "/proj/tracker/deleteItem.do?tracker_id=" + item.getTracker().getId() + "&task_id=" + item.getId() + "&inline=true";
        // After confirmation, the browser navigates to the delete URL, which carries inline=true.
        String deleteScript = String.format("showFancyConfirmDialogWithCallbacks('%s', function() {document.location.href='%s';});", JavaScriptUtils.javaScriptEscape(confirmMsg), deleteURL);
        action = new ActionItem("action.delete.label", null, !canDelete);
        action.setOnClick(deleteScript);
        actions.put(DELETE, action);

        String notificationURL = contextPath + "/proj/tracker/adminSubscriptions.spr?task_id=" + item.getId();
        action = new ActionItem("tracker.notifications.title", notificationURL, !canSubscribe);
        actions.put(NOTIFICATION, action);

        // Ajax copy calls the page script directly with false, the tracker id, the item id and the
        // page's trackerObject.
        String ajaxCopyUrl = "javascript:codebeamer.trackers.copyTrackerItem(false," 
                             + item.getTracker().getId() + "," 
                             + item.getId() + ",trackerObject)";

        actions.put(AJAX_COPY, new ActionItem("action.copy.label", ajaxCopyUrl));
    }

    /**
     * Adds the paste and new item actions of the Document view.
     * 
     * @param actions the actions to extend
     * @param request current HTTP Request
     * @param item TrackerItemDto
     */
    public void addDocumentEditingActions(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canCreateSibling, boolean canCreateChildren) {
        if (!(canCreateSibling || canCreateChildren)) {
            return; // no privileges
        }

        // prerequisite: some object must be placed into clipboard
        {
            // getSession(false) creates no session, so without one the paste actions are skipped,
            // while the new-item actions below still apply.
            HttpSession session = request.getSession(false);
            if (session != null) {
                Clipboard clipboard = Clipboard.getInstance(session);
                // Paste requires a non-empty clipboard.
                if (clipboard != null && clipboard.getContents() != null && !clipboard.getContents().isEmpty()) {

                    // For item 42 the paste URLs end in "?comboBoxAction=paste&before=42",
                    // "&after=42" or "&parent=42". Before and after need sibling permission, and
                    // parent needs child permission.
                    String pasteUrl= request.getContextPath() + item.getTracker().getUrlLink() + "?comboBoxAction=paste";
                    if (canCreateSibling) {

                        // add 'paste before'
                        {
                            ActionItem pasteBeforeAction = new ActionItem("tracker.view.layout.document.paste.before.label", pasteUrl + "&before=" + item.getId());
                            pasteBeforeAction.setToolTip("tracker.view.layout.document.paste.before.tooltip");
                            actions.put("pasteBefore", pasteBeforeAction);
                        }
                        // add 'paste after'
                        {
                            ActionItem pasteAfterAction = new ActionItem("tracker.view.layout.document.paste.after.label", pasteUrl + "&after=" + item.getId());
                            pasteAfterAction.setToolTip("tracker.view.layout.document.paste.after.tooltip");
                            actions.put("pasteAfter", pasteAfterAction);
                        }
                    }

                    if (canCreateChildren) {
                        // add 'paste as child'
                        ActionItem pasteChildAction = new ActionItem("tracker.view.layout.document.paste.child.label", pasteUrl + "&parent=" + item.getId());
                        pasteChildAction.setToolTip("tracker.view.layout.document.paste.child.tooltip");
                        actions.put("pasteChild", pasteChildAction);
                    }
                }
            }

            // Insert before and after point to the tracker's create URL with "before" or "after"
            // set to this item's id. The Ajax variants call the page's trackerObject on the item's
            // list element.
            if (canCreateSibling) {
                // add 'new predecessor' to the combobox action list
                String createUrl = request.getContextPath() + item.getTracker().getCreateContainedUrlLink();

                ActionItem newPredecessorAction = new ActionItem("tracker.view.layout.document.paragraph.before.label", createUrl + "?before=" + item.getId());
                newPredecessorAction.setToolTip("tracker.view.layout.document.paragraph.before.tooltip");
                actions.put("newItemBefore", newPredecessorAction);
                ActionItem newSucessorAction = new ActionItem("tracker.view.layout.document.paragraph.after.label", createUrl + "?after=" + item.getId());
                newSucessorAction.setToolTip("tracker.view.layout.document.paragraph.after.tooltip");
                actions.put("newItemAfter", newSucessorAction);

                actions.put("newItemBeforeAjax", new ActionItem("tracker.view.layout.document.paragraph.before.label",
                        "javascript:trackerObject.addRequirementBefore($('li[id="+item.getId()+"]'))"));
                actions.put("newItemAfterAjax",  new ActionItem("tracker.view.layout.document.paragraph.after.label",
                        "javascript:trackerObject.addRequirementAfter($('li[id="+item.getId()+"]'))"));
            }
        }
    }  
    
    /**
     * Inserted as is after the context path in the clipboard URLs.
     */
    public void setModule(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

     /**
      * Required before doBuild, which calls build on this builder for every item.
      */
     public void setListContextActionMenuBuilder(AbstractActionMenuBuilder listContextActionMenuBuilder) {
        this.listContextActionMenuBuilder = listContextActionMenuBuilder;
    }

    /**
     * Required before doBuild, which uses it for the delete confirmation.
     */
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

}
