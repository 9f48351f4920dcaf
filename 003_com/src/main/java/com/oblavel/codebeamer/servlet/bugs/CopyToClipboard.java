/*
 * Stores a tracker selection in the session clipboard and then redirects the user back. The
 * selection is the tracker_id parameter plus any task_id values, and the presence of a CUT
 * parameter marks it as a cut rather than a copy. When exactly one task id is given, the redirect
 * goes to that item's URL; otherwise it goes to the tracker's URL.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Copies the Tracker selection to the clipboard
 */
public class CopyToClipboard extends Action {

	private static final Logger log = Logger.getLogger(CopyToClipboard.class);

	public static final String CLIPBOARD_TASK_ID = "clipboard_task_id";

	public CopyToClipboard() {
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		final String tracker_id = request.getParameter("tracker_id");
		final String[] task_id = request.getParameterValues("task_id");
		// Only the presence of CUT matters; its value is ignored.
		final boolean isCut = request.getParameterValues("CUT") != null;
		setClipboard(request, tracker_id, task_id, isCut);

		ReferableDto referableDto = null;
		// A single selected task leads back to that item; several tasks, or none, lead back to the
		// tracker.
		if (task_id != null && task_id.length == 1) {
			final TrackerItemDto item = new TrackerItemDto();
			item.setId(new Integer(task_id[0]));
			referableDto = item;
		} else if (tracker_id != null) {
			final TrackerDto tracker = new TrackerDto();
			tracker.setId(new Integer(tracker_id));
			referableDto = tracker;
		}
		String path = referableDto.getUrlLink();

		// The second argument makes this a client redirect to the entity's URL.
		ActionForward forw = new ActionForward(path, true);
		log.info("Forward - path: <" + forw.getPath() + ">");
		return forw;
	}

	/**
	 * Replaces the session clipboard's contents with the new selection and sets its cut flag; it
	 * is static and public, so other code can fill the clipboard without running this action.
	 */
	public static void setClipboard(HttpServletRequest request, String tracker_id, String[] task_id_list, boolean isCut) {
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		final TrackerSelection trackerSelection = new TrackerSelection(tracker_id, task_id_list);
		clipboard.setContents(trackerSelection);
		clipboard.setCut(isCut);
	}
}
