/*
 * Handles a Struts request that deletes either attachments of a tracker item or an association,
 * then redirects. When both task_id and artifact_id are present, it removes one attachment, or
 * with group=true the group that AddAttachmentController derives for that artifact. Otherwise a
 * non-blank assoc_id selects an association to delete. Vetoed changes are reported through
 * GlobalMessages, and denied attachment removals through a Struts error message. The response then
 * goes to the referer, or to the task found by task_id when no referer is sent.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class DeleteObject extends Action {
	/** for logging */
	private static final Logger log = Logger.getLogger(DeleteObject.class);
	
	/**
	 * Both managers come from singletons fetched once when the class loads and are shared by every
	 * request.
	 */
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
	private static final AssociationManager associationManager = AssociationManager.getInstance(); 
	
	@Override
	public ActionForward execute(final ActionMapping mapping, final ActionForm frm,
			final HttpServletRequest request, HttpServletResponse response) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		
		// trimToNull turns a missing or blank parameter into null, which createInteger passes
		// through as null. A non-numeric value makes createInteger throw NumberFormatException.
		Integer task_id = NumberUtils.createInteger( StringUtils.trimToNull( request.getParameter( "task_id" ) ) );
		Integer artifact_id = NumberUtils.createInteger( StringUtils.trimToNull( request.getParameter( "artifact_id" ) ) );
		String assoc_id = StringUtils.trimToNull(request.getParameter("assoc_id"));
		
		if ((task_id != null) && (artifact_id != null)) {
			// Delete attachment(s)
			
			boolean wholeGroup = Boolean.parseBoolean(StringUtils.trimToNull( request.getParameter( "group" ) ));
			
			// Holds either the group list or a single artifact id, and is passed as it is to
			// removeAttachments.
			List<?> artifactData;
			if (wholeGroup) {
				// delete a group
				TrackerItemDto trackerItemDto = trackerItemManager.findById(user, task_id);
				ArtifactDto artifactDto = AddAttachmentController.getAttachment(trackerItemDto, artifact_id);
				
				List<?> group = AddAttachmentController.getGroup(trackerItemDto, artifactDto);
				
				artifactData = group;
			} else {
				artifactData = Collections.singletonList(artifact_id);
			}
			
			try {
				trackerItemManager.removeAttachments(user, task_id, artifactData, new ActionData(request));
			} catch (ChangeVetoedException ex) {
		        GlobalMessages.getInstance(request).error(ex.getMessage());
		    } catch (AccessRightsException e) {
		    	// A permission failure becomes a Struts global error under
		    	// tracker.delete.attachment.permission.denied, with the user as its argument.
		    	ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("tracker.delete.attachment.permission.denied", user));
				request.setAttribute(Globals.ERROR_KEY, errors);
		    }
		} else if (assoc_id != null) {
			try {
				// new Integer throws NumberFormatException for a non-numeric assoc_id, and this
				// try does not catch it.
				associationManager.delete(user, new Integer(assoc_id), new ActionData(request));
		    } catch (ChangeVetoedException ex) {
		        GlobalMessages.getInstance(request).error(ex.getMessage());
		    }
		}

		ActionForward forw = null;
        // Redirecting to the Referer header sends the user back to the page that issued the
        // delete.
        String path = request.getHeader("referer");
        if (StringUtils.isBlank(path)) {
        	// With no referer, the request forwards to the details page of the tracker item looked
        	// up by task_id.
        	forw = TrackerItemDetailsAction.buildForwardToTrackerItem(trackerItemManager.findById(user, task_id), null);
        } else {
        	forw = new ActionForward(path, true);
        }
        log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
        return forw;
	}

}
