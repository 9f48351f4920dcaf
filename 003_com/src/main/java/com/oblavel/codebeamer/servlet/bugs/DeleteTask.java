/*
 * Deletes a tracker item and chooses where to send the user next. If the session holds a
 * taskNavigationList, its cursor is moved to the deleted item, the item after it is remembered,
 * and the deleted item is taken out of the list. The item is then removed through the injected
 * TrackerItemManager, and any failure is turned into a global message. The user is forwarded to
 * the remembered next item if there is one; otherwise they go to the "success" forward with the
 * tracker_id added.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deletes a Tracker item.
 *
 */
public class DeleteTask extends AutowiringAction {

	private static final Logger log = Logger.getLogger(DeleteTask.class);

	/**
	 * Set through setTrackerItemManager and used in doExecute, so it must be set before a request
	 * is handled.
	 */
	private TrackerItemManager trackerItemManager;

	@Override
	public ActionForward doExecute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) {

		ActionForward forw = mapping.findForward("success");

		// task_id must be a numeric parameter; Integer.valueOf throws when it is missing or not a
		// number.
		final Integer taskId = Integer.valueOf(request.getParameter("task_id"));

		TrackerItemDto navigationBean = null;
		final NavigationList taskNavigationList = (NavigationList) request.getSession().getAttribute("taskNavigationList");
		if (taskNavigationList != null) {
			// A bare item holding only the id is used to place the cursor on the item being
			// deleted.
			final TrackerItemDto item = new TrackerItemDto();
			item.setId(taskId);
			taskNavigationList.setCursor(item);
			// The next item is read while the cursor is still on the deleted item, before that
			// item is removed from the list.
			navigationBean = (TrackerItemDto)taskNavigationList.getNext();
			taskNavigationList.remove(item);
		}

		try {
			trackerItemManager.remove((UserDto)request.getUserPrincipal(), taskId, new ActionData(request));
		} catch (final Exception ex) {
			GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
		}

		if (navigationBean != null) {
			forw = TrackerItemDetailsAction.buildForwardToTrackerItem(navigationBean, null);
		} else {
			final String tracker_id = request.getParameter("tracker_id");
			// Without a next item, tracker_id is added as a query string to the "success" path,
			// keeping that forward's name and redirect flag.
			final String path = forw.getPath() + "?tracker_id=" + tracker_id;
			forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		}

		log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}

	/**
	 * @param trackerItemManager the new TrackerItem service implementation
	 */
	public void setTrackerItemManager(final TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}
}
