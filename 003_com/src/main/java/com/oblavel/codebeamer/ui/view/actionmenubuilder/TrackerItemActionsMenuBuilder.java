package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

/**
 * Tracker item actions menu
 */
public class TrackerItemActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {
	protected static final String VIEW_DETAILS = "viewDetails";
	protected static final String ADD_COMMENT = "addComment";
	protected static final String ADD_ATTACHMENT = "addAttachment";
	protected static final String ADD_ASSOCIATION = "addAssociation";
	protected static final String ADD_LABEL = "addLabel";
	protected static final String EDIT = "edit";
	protected static final String ADD_SUBTASK = "addSubTask";
	protected static final String CUT = "cut";
	protected static final String COPY = "copy";
	protected static final String DELETE = "delete";
	protected static final String NOTIFICATION = "notification";
	protected static final String COPY_TO = "copyTo";
	protected static final String MOVE_TO = "moveTo";

	private String module;

	private TrackerManager trackerManager;

	private TrackerItemManager itemManager;

	private AbstractActionMenuBuilder listContextActionMenuBuilder;

	private MessageSource messageSource;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
		// Insertion order is kept, so the menu shows actions in the order they are added below.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		final String contextPath = request.getContextPath();
		// Both attributes are optional; a missing "layout" leaves the children, association and
		// move flags false.
		final TrackerLayoutDto layout = (TrackerLayoutDto) request.getAttribute("layout");
		@SuppressWarnings("unchecked")
		final Map<String, PermissionDto> permission = (Map<String, PermissionDto>) request.getAttribute("permission");

		boolean canMove = false;
		boolean canDelete = false;
		boolean canSubscribe = false;
		boolean canEditChildren = false;
		boolean canInsertComment = false;
		boolean canInsertAttachment = false;
		boolean canInsertAssociation = false;

		// When the request carries a permission map, its "PERMISSION_*" keys decide; otherwise the
		// lowercase permission names come from the tracker manager for this user.
		if (permission != null) {
			canDelete = permission.containsKey("PERMISSION_ISSUE_DELETE");
			canSubscribe = permission.containsKey("PERMISSION_TRACKER_SUBSCRIBE") || permission.containsKey("PERMISSION_ISSUE_SUBSCRIBE");
			canInsertComment = permission.containsKey("PERMISSION_ISSUE_COMMENT_ADD");
			canInsertAttachment = permission.containsKey("PERMISSION_ISSUE_ATTACHMENT_ADD");

		} else {
			// Only reached without a request permission map, so the tracker manager must be
			// injected whenever callers don't set one.
			final Set<String> permissions = trackerManager.getPermissions(user, item.getTracker(), null);
			canDelete = permissions.contains("issue_delete");
			canSubscribe = permissions.contains("tracker_subscribe") || permissions.contains("issue_subscribe");
			canInsertComment = permissions.contains("issue_comment_add");
			canInsertAttachment = permissions.contains("issue_attachment_add");
		}

		if (null != layout) {
			// system fields: 76 = parent, 79 = children, 77 = dependency
			TrackerLayoutLabelDto parent = layout.getField(76);
			TrackerLayoutLabelDto children = layout.getField(79);
			TrackerLayoutLabelDto dependency = layout.getField(77);

			// Adding children needs a writable tracker and an accessible children field,
			// independent of whether the item itself is writable.
			canEditChildren = item.getTracker().isWritable() && children != null && children.isAccessible(item, true);
			canInsertAssociation = dependency != null && dependency.isAccessible(item, true);

			// Moving requires a writable item and an accessible parent field; for an item that
			// already has a parent the item manager gets the final say.
			canMove = item.isWritable() && parent != null && parent.isAccessible(item, true);
			if (canMove && item.getParent() != null) {
				canMove = itemManager.canMove(user, item);
			}
		}

		// view edit actions

		addAction(actions, EDIT, createEditAction(request, item, contextPath));
		addAction(actions, VIEW_DETAILS, createViewDetails(request, contextPath, item));

		addAction(actions, ADD_COMMENT, createAddCommentAction(request, contextPath, item, canInsertComment));
		addAction(actions, ADD_ATTACHMENT, createAddAttachmentAction(request, contextPath, item, canInsertAttachment));

		addAction(actions, ADD_ASSOCIATION, createAddAssociationAction(request, contextPath, item, canInsertAssociation));
		addAction(actions, ADD_LABEL, createAddLabelAction(item, contextPath));

		// new actions

		Map<String, ActionItem> trackerActions = listContextActionMenuBuilder.build(request, user, item.getTracker());

		// Each tracker-level "new" action that exists yields both a sibling entry and a "New
		// Child" entry; a missing key adds neither.
		addNewActions(item, actions, trackerActions, new String[] { "newTrackerItem", "newConfigItem" }, canEditChildren);

		// other actions

		addComboBoxActions(actions, request, item, canMove, canDelete, canSubscribe);
		addCopyMoveAction(actions, request, item, canMove);

		return actions;
	}

	/**
	 * Add create actions
	 *
	 * @param item where the creates the menu
	 * @param result menus
	 * @param actions available menus
	 * @param keys candidates for adding
	 * @param enabled is enabled?
	 */
	protected void addNewActions(TrackerItemDto item, Map<String, ActionItem> result, Map<String, ActionItem> actions, String[] keys, boolean enabled) {
		final IdentifiableDto parent = item.getParent();

		for (String key : keys) {
			final ActionItem action = actions.get(key);
			if (action != null) {
				ActionItem newItem = (ActionItem) action.clone();
				// A new sibling goes under the same parent; a top-level item or unsaved parent
				// gets no parent_id.
				if (parent != null && parent.getId() != null) {
					newItem.setUrl(action.getUrl() + "&amp;parent_id=" + parent.getId());
				}
				newItem.setUrl(newItem.getUrl() + "&amp;referrerUrl=" + item.getUrlLink());
				addAction(result, key, newItem);

				ActionItem addChild = (ActionItem) action.clone();
				addChild.setLabel("New Child");
				// The child entry always points at this item as its parent, and is only disabled,
				// not removed, when children cannot be edited.
				addChild.setUrl(action.getUrl() + "&amp;parent_id=" + item.getId() + "&amp;referrerUrl=" + item.getUrlLink());
				addChild.setToolTip("Create a new child item/issue");
				addChild.setDisabled(!enabled);
				addAction(result, ADD_SUBTASK, addChild);
			}
		}
	}

	/**
	 * Create Edit action.
	 *
	 * @param request current request
	 * @param item which edits
	 * @param contextPath url
	 */
	protected ActionItem createEditAction(final HttpServletRequest request, final TrackerItemDto item, final String contextPath) {
		final String editURI = getModule() + "/updateTrackerItem.do";
		final String editURL = contextPath + editURI + "?task_id=" + item.getId();

		// The third argument is the disabled flag, so a read-only item still shows Edit, greyed
		// out.
		final ActionItem action = new ActionItem("Edit", editURL, !item.isWritable());
		action.setToolTip("Edit Issue");

		return action;
	}

	/**
	 * Create ViewDetails action.
	 *
	 * @param request current request
	 * @param contextPath url
	 * @param item which edits
	 */
	private ActionItem createViewDetails(final HttpServletRequest request, final String contextPath, final TrackerItemDto item) {
		return new ActionItem("View Details", contextPath + getViewDetailsPageUrl(item));
	}

	/**
	 * Create Add Association action.
	 *
	 * @param request current request
	 * @param contextPath url
	 * @param item which edits
	 * @param enabled is enabled?
	 */
	private ActionItem createAddAssociationAction(final HttpServletRequest request, final String contextPath, final TrackerItemDto item, final boolean enabled) {
		String newAssociationURL = contextPath + "/proj/tracker/addAssociation.do?";
		// Type id 9 is passed as the association source type, matching the type id used for the
		// label action.
		newAssociationURL += "from_type_id=9";
		newAssociationURL += "&amp;from_id=" + item.getId();
		newAssociationURL += "&amp;tracker_id=" + item.getTracker().getId();
		newAssociationURL += "&amp;referrer=" + getViewDetailsPageUrl(item);

		// The link is "#" because the page opens through the onClick script; the action stays
		// listed even when disabled.
		final ActionItem action = new ActionItem("Add Association", "#", !enabled);
		action.setOnClick("launch_url('" + newAssociationURL + "');return false;");

		return action;
	}

	/**
	 * Create Add Comment action.
	 *
	 * @param request current request
	 * @param contextPath url
	 * @param item which edits
	 * @param enabled is enabled?
	 */
	private ActionItem createAddCommentAction(final HttpServletRequest request, final String contextPath, final TrackerItemDto item, final boolean enabled) {
		String newCommentURL = contextPath + "/proj/tracker/addComment.spr?task_id=" + item.getId();

		final ActionItem action = new ActionItem("Add Comment", "#", !enabled);
		action.setOnClick("launch_url('" + newCommentURL + "',true);return false;");

		return action;
	}

	/**
	 * Create Add Attachment action.
	 *
	 * @param request current request
	 * @param contextPath url
	 * @param item which edits
	 * @param enabled is enabled?
	 */
	private ActionItem createAddAttachmentAction(final HttpServletRequest request, final String contextPath, final TrackerItemDto item, final boolean enabled) {
		String newAttachmentURL = contextPath + "/proj/tracker/addAttachment.spr?task_id=" + item.getId();

		final ActionItem action = new ActionItem("Add Attachment", newAttachmentURL, !enabled);
		return action;
	}

	/**
	 * Create Add Label action.
	 *
	 * @param item which edits
	 * @param contextPath url
	 */
	private ActionItem createAddLabelAction(final TrackerItemDto item, final String contextPath) {
		final String thisPage = getViewDetailsPageUrl(item);

		// Label actions are shared across entity kinds; 9 selects the tracker item type here.
		final ActionItem action = AbstractActionMenuBuilder.createAddLabelAction(9, item.getId(), thisPage, contextPath);
		action.setDisabled(!item.isWritable());

		return action;
	}

	private String getViewDetailsPageUrl(TrackerItemDto item) {
		return item.getUrlLink();
	}

	/**
	 * Create Copy and Move action.
	 *
	 * @param actions collector
	 * @param request current request
	 * @param item which edits
	 * @param canMove is permitted?
	 */
	private void addCopyMoveAction(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canMove) {
		String contextPath = request.getContextPath();
		String url = contextPath + "/proj/tracker/copyMove.spr";
		// Plain "&" separators are used here, unlike the "&amp;" in the association and new-item
		// URLs.
		url += "?task_id=" + item.getId() + "&tracker_id=" + item.getTracker().getId();

		final String copyUrl = url + "&copying=true";
		final String moveUrl = url + "&copying=false";

		// Copy To has no permission check and is always enabled; only Move To depends on canMove.
		final ActionItem copyTo = new ActionItem("Copy To...", null);
		copyTo.setOnClick("launch_url('" + copyUrl + "');");
		copyTo.setToolTip("Copy to other Trackers");
		actions.put(COPY_TO, copyTo);

		final ActionItem moveTo = new ActionItem("Move To...", null);
		moveTo.setOnClick("launch_url('" + moveUrl + "');");
		moveTo.setToolTip("Move to some other Tracker");
		moveTo.setDisabled(!canMove);
		actions.put(MOVE_TO, moveTo);
	}

	/**
	 * Create combo box actions
	 *
	 * @param actions collector
	 * @param request current request
	 * @param item which edits
	 * @param canMove is permitted?
	 * @param canDelete is delete permitted?
	 * @param canSubscribe is subscribe permitted?
	 */
	private void addComboBoxActions(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canMove, boolean canDelete, boolean canSubscribe) {
		String contextPath = request.getContextPath();

		// Cut
		String commonURL = contextPath + getModule() + "/copyToClipboard.do?tracker_id=" + item.getTracker().getId();
		commonURL += "&task_id=" + item.getId();

		// Cut reuses the copy URL with an extra CUT marker, and is gated by the move right because
		// cutting relocates the item.
		String cutURL = commonURL + "&CUT=" + item.getId();
		ActionItem action = new ActionItem("Cut", cutURL, !canMove);
		actions.put(CUT, action);

		// Copy
		String copyURL = commonURL;
		actions.put(COPY, new ActionItem("Copy", copyURL));

		// Delete
		final String confirmMsg = messageSource.getMessage("tracker.delete.item.confirm", null, "Are you sure to delete?", Locale.getDefault());
		final String deleteURL = contextPath + "/proj/tracker/deleteItem.do?tracker_id=" + item.getTracker().getId() + "&task_id=" + item.getId();
		// Both values are placed inside single-quoted script strings, so backslashes and quotes
		// in the message are escaped for the script string.
		final String deleteScript = String.format("showFancyConfirmDialogWithCallbacks('%s', function() {document.location.href='%s';});",
				confirmMsg.replace("\\", "\\\\").replace("'", "\\'"), deleteURL);

		action = new ActionItem("Delete", null, !canDelete);
		action.setOnClick(deleteScript);
		actions.put(DELETE, action);

		// Notification
		String notificationURL = contextPath + getModule() + "/itemNotification.do";
		notificationURL += "?tracker_id=" + item.getTracker().getId();
		notificationURL += "&task_id=" + item.getId();

		action = new ActionItem("Notification", notificationURL, !canSubscribe);
		actions.put(NOTIFICATION, action);
	}

	/**
	 * Set module
	 *
	 * @param module sets the module
	 */
	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Get module
	 *
	 * @return module
	 */
	public String getModule() {
		return module;
	}

	/**
	 * Sets list context.
	 *
	 * @param listContextActionMenuBuilder sets list context.
	 */
	public void setListContextActionMenuBuilder(AbstractActionMenuBuilder listContextActionMenuBuilder) {
		this.listContextActionMenuBuilder = listContextActionMenuBuilder;
	}

	/**
	 * Sets trackerManager.
	 *
	 * @param trackerManager the trackerManager to set
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	/**
	 * Sets itemManager.
	 *
	 * @param itemManager sets the itemManager
	 */
	public void setItemManager(TrackerItemManager itemManager) {
		this.itemManager = itemManager;
	}

	/**
	 * MessageSource injector
	 *
	 * @param messageSource sets the message source
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
