/*
 * Builds the context menu for a tracker list, or for a single item within it. Permissions are read
 * from the entity cache for the request's user, once at project level and once at tracker level.
 * They become flags that decide which entries appear and which are disabled. A tracker subject
 * gets new-issue, customize, import, clipboard and view entries. An item subject gets only
 * clipboard-style entries, whose edit flag the page layout may narrow.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TrackerListContextActionMenuBuilder extends AbstractActionMenuBuilder {
	
	/**
	 * Map key under which the submit-new-issue entry is stored.
	 */
	public static final String KEY_NEW_TRACKER_ITEM = "newTrackerItem";
	
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		String contextPath = request.getContextPath();
		TrackerDto tracker = null;
		TrackerItemDto item = null;
		// An item subject is resolved to its own tracker, and any other subject is cast to
		// TrackerDto. A null subject leaves both null, so an empty map is returned below.
		if (subject instanceof TrackerItemDto) {
			item = (TrackerItemDto)subject;
			tracker = item.getTracker();	
		} else {
			tracker = (TrackerDto)subject;
		}

		// The user argument is replaced by the one getUser derives from the request before
		// permissions are looked up.
		user = getUser(request);
    	Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
    	
    	if (tracker == null) {
    		return actions;
    	}
    	
    	// check user permissions
    	final EntityCache cache = EntityCache.getInstance(user);
    	Set<String> projectPermissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId());
		// Customizing needs the project-level admin permission that matches the tracker kind:
		// "cmdb_admin" for a category, "tracker_admin" otherwise.
		boolean canCustomize = projectPermissions.contains(tracker.isCategory() ? "cmdb_admin" : "tracker_admin");
		
		Set<String> trackerPermissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
		boolean canSubmit = trackerPermissions.contains("issue_add");
		boolean canEdit = trackerPermissions.contains("issue_edit");
		// Mass edit and delete both also require edit. For example, {issue_edit, issue_delete}
		// gives canEdit and canDelete but not canMassEdit, and {issue_delete} alone gives none of
		// them.
		boolean canMassEdit = canEdit && trackerPermissions.contains("issue_mass_edit");
		boolean canDelete = canEdit && trackerPermissions.contains("issue_delete");
    	
		if (item != null) {
			createChildActions(actions, request, contextPath, item, canEdit, canSubmit, canMassEdit, canDelete);
		} else {
	    	// Entries are added in this order: new issue, customize, import, the clipboard group,
	    	// then view issues.
	    	if (canSubmit) {
				ActionItem action = new ActionItem("New Issue", contextPath + "/proj/tracker/submitNew.do?tracker_id=" + tracker.getId());
				action.setToolTip("Submit a new issue");
				actions.put(KEY_NEW_TRACKER_ITEM, action);
	    	}
			if (canCustomize) {
				addAction(actions, "customizeTracker", createCustomizeTrackerAction(request, contextPath, user, tracker));;
			}
			if (canSubmit) {
				actions.put("import", createImportAction(request, contextPath, user, tracker));
			}
	    	
	        createComboBoxActions(actions, request, contextPath, canEdit, canSubmit, canMassEdit, canDelete);
	    	
	    	actions.put("viewTrackerItems", new ActionItem("View Issues", contextPath + tracker.getUrlLink()));
		}
    	
    	return actions;
	}

	/**
	 * Creates the customize tracker action
	 */
	private ActionItem createCustomizeTrackerAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker) {
		String customizeLink = "/proj/tracker/customize.do?tracker_id=" + tracker.getId();
		ActionItem action = new ActionItem("Customize", contextPath + customizeLink);
		return action;
	}

	private ActionItem createImportAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker) {
		String url = contextPath + "/importIssue.spr?tracker_id=" + tracker.getId();
		ActionItem action = new ActionItem("Import", url);
		return action;
	}
	
    /**
     * Adds the necessary entries for the cut/paste combo box
     */
	protected void createComboBoxActions(Map<String, ActionItem> actions, HttpServletRequest request, String contextPath, boolean canEdit, boolean canSubmit, boolean canMassEdit, boolean canDelete) {
		actions.put("cut", new ActionItem("Cut", "cut", !canEdit));
        actions.put("copy", new ActionItem("Copy", "copy"));
    	// getSession(false) does not create a session, so without one the paste entry is left out
    	// entirely rather than shown disabled.
    	HttpSession session = request.getSession(false);
		if (session != null) {
			Clipboard clipboard = Clipboard.getInstance(session);
	        ActionItem pasteAction = new ActionItem("Paste", "paste");
			// Paste is enabled only when the user may submit and the session clipboard holds at
			// least one entry.
			if (!canSubmit || clipboard == null || clipboard.getContents() == null || clipboard.getContents().isEmpty()) {
				pasteAction.setDisabled(true);
			}
	        actions.put("paste", pasteAction);
		}
        if (canMassEdit) {
        	actions.put("massEdit", new ActionItem("Mass Edit...", "massEdit", !canMassEdit));
        }
        if (canDelete) {
        	actions.put("delete", new ActionItem("Delete...", "delete", !canDelete));
        }
        actions.put("copyTo", new ActionItem("Copy To...", "copyTo"));
		if (canEdit) {
			actions.put("moveTo", new ActionItem("Move To...", "moveTo", !canEdit));
		}
	}
	
	/**
	 * Creates the children node actions
	 */
	protected void createChildActions(Map actions, HttpServletRequest request, String contextPath, TrackerItemDto item, boolean canEdit, boolean canSubmit, boolean canMassEdit, boolean canDelete) {
		// When a "layout" request attribute is present, it replaces the tracker-level edit flag:
		// editing then also needs a writable item and an editable children field. canMassEdit and
		// canDelete keep their tracker-level values.
		TrackerLayoutDto layout = (TrackerLayoutDto)request.getAttribute("layout");
		if (layout != null) {
			// 79: the children field of the layout
			TrackerLayoutLabelDto children = layout.getField(79);
			canEdit = item.isWritable() && children != null && Boolean.TRUE.equals(children.getEditable());
		}
		if (canEdit) {
			actions.put("cut", new ActionItem("Cut", "cut", !canEdit));
		}
        actions.put("copy", new ActionItem("Copy", "copy"));
        // Unlike the list menu, this creates a session when needed, so the paste entry is always
        // present, enabled or not.
        Clipboard clipboard = Clipboard.getInstance(request.getSession(true));
        ActionItem pasteAction = new ActionItem("Paste", "paste");
		// Pasting here needs the possibly narrowed edit flag, submit permission and a non-empty
		// clipboard.
		if (!canEdit || !canSubmit || clipboard == null || clipboard.getContents() == null || clipboard.getContents().isEmpty()) {
			pasteAction.setDisabled(true);
		}
        actions.put("paste", pasteAction);
        if (canMassEdit) {
        	actions.put("massEdit", new ActionItem("Mass Edit...", "massEdit", !canMassEdit));
        }
        if (canDelete) {
        	actions.put("delete", new ActionItem("Delete...", "delete", !canDelete));
        }
        actions.put("copyTo", new ActionItem("Copy To...", "copyTo"));
		if (canEdit) {
			actions.put("moveTo", new ActionItem("Move To...", "moveTo", !canEdit));
		}
	}
}
