/*
 * Builds the context menu of workflow transitions for one tracker item. For a writable item it
 * asks the tracker item manager which transitions the request's user may take, and turns each one
 * into an action that links to the update-item action with the item and transition ids. A null
 * subject or a read-only item yields an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TrackerItemTransitionsActionsMenuBuilder extends AbstractActionMenuBuilder {
	
	/**
	 * URL of the update tracker item action
	 */
	public final static String EDIT_TRACKER_ITEM_URL = "/proj/tracker/updateTrackerItem.do";
	
	/**
	 * Set through setTrackerItemManager, and it must be set before doBuild runs on a writable
	 * item.
	 */
	private TrackerItemManager itemManager;
	
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		TrackerItemDto trackerItem = (TrackerItemDto)subject;
		// The user argument is discarded and replaced by the one getUser derives from the request,
		// so transitions are checked for that user.
		user = getUser(request);

		String contextPath = request.getContextPath();
    	Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
    	
    	if(subject == null) {
    		return actions;
    	}
    	
    	if(trackerItem.isWritable()){
    		// Actions are added in the order of this list.
    		List<WorkflowTransitionDto> transitionsGranted = itemManager.getAvailableTransitions(user, trackerItem);

    		for (WorkflowTransitionDto transition : transitionsGranted) {
    			// The separator is the HTML entity "&amp;", so the URL is meant to be written into
    			// markup, not used as a raw query string.
    			String editURL = new StringBuilder()
							    	.append(contextPath)
							    	.append(EDIT_TRACKER_ITEM_URL)
							    	.append("?task_id=")
							    	.append(trackerItem.getId())
							    	.append("&amp;transition_id=")
							    	.append(transition.getId())
 							    	.toString();
    			
    			// Example: item 12 and transition 3 give an action labelled with the transition
    			// name and the URL contextPath +
    			// "/proj/tracker/updateTrackerItem.do?task_id=12&amp;transition_id=3".
    			ActionItem action = new ActionItem(transition.getName(), editURL);
    			addAction(actions, action);
    		}
    	}
    	return actions;
	}
	
	/**
	 * @param itemManager The itemManager to set.
	 */
	public void setTrackerItemManager(TrackerItemManager itemManager) {
		this.itemManager = itemManager;
	}
}
