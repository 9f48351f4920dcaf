/*
 * Deletes a tracker item and decides where to send the user next. If the session holds a task
 * navigation list, the action first records the item after the deleted one and drops the deleted
 * one from the list. A removal failure of any kind becomes a global error message and does not
 * abort the request. The response goes to the tracker's page for inline deletes or when no next
 * item is known; otherwise it goes to the next item's details.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteTask extends AutowiringAction {
	/** for logging */
	private static final Logger log = Logger.getLogger(DeleteTask.class);
	
	/**
	 * Set through setTrackerItemManager, and used by doExecute.
	 */
	private TrackerItemManager trackerItemManager;
	
	@Override
	public ActionForward doExecute(
			ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request,
		    HttpServletResponse response) {
		
		ActionForward forw = mapping.findForward("success");
		// Integer.valueOf throws NumberFormatException when task_id is missing or not numeric.
		Integer taskId = Integer.valueOf(request.getParameter("task_id"));
		String isInline = StringUtils.trimToNull(request.getParameter("inline"));
		TrackerItemDto navigationBean = null;
		
		NavigationList taskNavigationList = (NavigationList) request.getSession().getAttribute("taskNavigationList");
		if (taskNavigationList != null) {
			// A stub that holds only the id serves as both the cursor position and the removal
			// key.
			TrackerItemDto item = new TrackerItemDto();
			item.setId(taskId);
			taskNavigationList.setCursor(item);
			// The next item is read while the cursor still points at the item, before that item is
			// removed from the list.
			navigationBean = (TrackerItemDto) taskNavigationList.getNext();
			
			taskNavigationList.remove(item);
		}

		try {
			trackerItemManager.remove((UserDto)request.getUserPrincipal(), taskId, new ActionData(request));
		} catch (Exception ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}
				
		// Boolean.valueOf returns the cached TRUE or FALSE, so this reference test holds only for
		// inline="true" in any case. For example, inline=yes still goes to the next item when one
		// exists.
		if ((isInline != null && Boolean.valueOf(isInline) != Boolean.FALSE) || (navigationBean == null)) {
			String tracker_id = request.getParameter("tracker_id");			
			TrackerDto tracker = new TrackerDto();
			// tracker_id must be numeric. The path comes from getUrlLink on this id-only tracker,
			// while the success forward's name and redirect flag are kept.
			tracker.setId(Integer.valueOf(tracker_id));			
			String path = tracker.getUrlLink();
			forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		} else {
			forw = TrackerItemDetailsAction.buildForwardToTrackerItem(navigationBean, null);
		}
		log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		
		return forw;
	}
	
	/**
	 * @param trackerItemManager the trackerItemManager to set
	 */
	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

}
