/*
 * Stores the requested tracker items in the session's Clipboard, marked as cut or copy, and
 * redirects the browser back. execute reads the request through copyItemsToClipboard, which hands
 * tracker id, task ids and the cut flag to copyToClipboard. That method fills the clipboard via
 * setClipboard first and then picks the redirect target: the Referer header, or else a link built
 * from the item or tracker id.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Puts some tracker items to clipboard
 */
public class CopyToClipboard extends Action {
	
	/** for logging */
    private static final Logger log = Logger.getLogger(CopyToClipboard.class);
	
	/** {@inheritDoc}  */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		String path = copyItemsToClipboard(request);
		
		// The second argument makes Struts send a client redirect rather than a server-side
		// forward.
		final ActionForward forw = new ActionForward(path, true);
		
		log.info("Forward - path: <" + forw.getPath() + ">");
		return forw;
	}

    /** Name of variable holding task ID. */
    public static final String CLIPBOARD_TASK_ID = "clipboard_task_id";

	public String copyItemsToClipboard(HttpServletRequest request) {
		// searching parameters
        String trackerId = request.getParameter("tracker_id");
        String[] taskId = request.getParameterValues("task_id");
        // Any CUT parameter, whatever its value, marks a cut; without it the items are copied.
        boolean isCut = request.getParameterValues("CUT")!=null;

        return copyToClipboard(request, trackerId, taskId, isCut);
	}
	
	/**
	 * Copy items to Clipboard 
	 * @return the current URL for the redirect
	 */
	public static String copyToClipboard(HttpServletRequest request, String trackerId, String[] taskIds, String revision, boolean isCut) {
		// The clipboard is filled before the path is resolved, so it is already set even if a
		// non-numeric id below throws NumberFormatException.
		setClipboard(request, trackerId, taskIds, revision, isCut);
			 
		String path = request.getHeader("referer");
        if (StringUtils.isBlank(path)) {
        	ReferableDto referableDto = null;
        	// Fallback order: a single task id wins, then the tracker id, then the first of
        	// several task ids. For example, task_id=5 gives item 5's link, while task_id=5,7 with
        	// tracker_id=3 gives tracker 3's link.
        	if ((taskIds != null) && (taskIds.length == 1)) {
            	 TrackerItemDto item = new TrackerItemDto();
                 item.setId(new Integer(taskIds[0]));
                 referableDto = item;
             } else if (trackerId != null) {
            	 TrackerDto tracker = new TrackerDto();
                 tracker.setId(new Integer(trackerId));   
                 referableDto = tracker;
             } else if ((taskIds != null) && (taskIds.length > 0)) {
            	 TrackerItemDto item = new TrackerItemDto();
                 item.setId(new Integer(taskIds[0]));
                 referableDto = item;
             }
        	
        	path = referableDto.getUrlLink();
        }
        return path;
	}
	
	/**
	 * Copy items to Clipboard 
	 * @return the current URL for the redirect
	 */
	public static String copyToClipboard(HttpServletRequest request, String trackerId, String[] taskId, boolean isCut) {
		// The revision is passed as null.
		return copyToClipboard(request, trackerId, taskId, null, isCut);
	}	
	
	/**
	 * Here the tracker id string from copyToClipboard arrives as the Object selection holder.
	 */
	public static void setClipboard(HttpServletRequest request,	Object trackerSelectionHolder, String[] taskIds, String revision, boolean isCut) {
		final Clipboard clipboard = Clipboard.getInstance(request.getSession());
		final TrackerSelection trackerSelection = new TrackerSelection(trackerSelectionHolder, taskIds, revision);
		clipboard.setContents(trackerSelection);
		clipboard.setCut(isCut);
	}
	
	/**
	 * Copy items to Clipboard 
	 */
	public static void setClipboard(HttpServletRequest request,	Object trackerSelectionHolder, String[] taskIds, boolean isCut) {
		// The revision is passed as null.
		setClipboard(request, trackerSelectionHolder, taskIds, null, isCut);
	}	
	
}
