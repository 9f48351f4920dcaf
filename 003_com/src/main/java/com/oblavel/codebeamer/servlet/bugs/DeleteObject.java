/*
 * Deletes one comment, attachment or association, chosen by which of the comment_id, attachment_id
 * and assoc_id parameters is present. The check runs in that order, and only the first one found
 * is acted on. Deleting a comment or an attachment is followed by reindexing. A vetoed change
 * becomes a global message, and a missing permission becomes a Struts error. Whatever the outcome,
 * the request is forwarded to the details page of the item named by task_id.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemCommentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.Indexer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Deletes a comment, an attachment or an association of a tracker item.
 */
public class DeleteObject extends Action {

	private static final Logger log = Logger.getLogger(DeleteObject.class);

	/**
	 * Manager and indexer instances are fetched once when the class loads and are then shared by
	 * every request.
	 */
	private static final Indexer indexer = Indexer.getInstance();
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
	private static final TrackerItemCommentManager trackerItemCommentManager = TrackerItemCommentManager.getInstance();
	private static final TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();
	private static final AssociationManager associationManager = AssociationManager.getInstance();

	public DeleteObject() {
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response) {

		final String task_id = request.getParameter("task_id");

		final String comment_id = request.getParameter("comment_id");
		final String attachment_id = request.getParameter("attachment_id");
		final String assoc_id = request.getParameter("assoc_id");

		// The request principal is expected to be a UserDto; it is passed to each manager as the
		// acting user.
		final UserDto user = (UserDto)request.getUserPrincipal();
		
		// The checks run in order, so if several ids are sent only the comment is deleted.
		if (comment_id != null) {
			try {
				trackerItemCommentManager.delete(user, new Integer(comment_id), new ActionData(request));
				// Reindexes tracker items so that search results no longer include the deleted
				// comment.
				indexer.indexArtifacts(TrackerItemDto.class);
			} catch (ChangeVetoedException ex) {
				// A vetoed deletion is shown to the user as a global message carrying the veto's
				// text, and processing continues to the forward.
				GlobalMessages.getInstance(request).addMessage(2, ex.getMessage()); 
			}  catch (AccessRightsException e) {
				// A permission failure is stored as a Struts error under Globals.ERROR_KEY, with
				// the user as the message argument.
				final ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("tracker.delete.comment.permission.denied", user));
				request.setAttribute(Globals.ERROR_KEY, errors);
			}
		} else if (attachment_id != null) {
			try {
				trackerItemAttachmentManager.delete(user, new Integer(attachment_id), new ActionData(request));
				// After an attachment is deleted, attachment artifacts are reindexed instead of
				// tracker items.
				indexer.indexArtifacts(TrackerItemAttachmentDto.class);
			} catch (ChangeVetoedException ex) {
				GlobalMessages.getInstance(request).addMessage(2, ex.getMessage()); 
			}  catch (AccessRightsException e) {
				final ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("tracker.delete.attachment.permission.denied", user));
				request.setAttribute(Globals.ERROR_KEY, errors);
			}

		} else if (assoc_id != null) {
			try {
				// Association deletion handles only a veto here and does no reindexing.
				associationManager.delete(user, new Integer(assoc_id), new ActionData(request));
			} catch (ChangeVetoedException ex) {
				GlobalMessages.getInstance(request).addMessage(2, ex.getMessage()); 
			}
		}

		// The forward is built even when deletion failed, so the user returns to the item page
		// where the message or error can be shown.
		final ActionForward forw = TrackerItemDetailsAction.buildForwardToTrackerItem(trackerItemManager.findById(user, Integer.valueOf(task_id)), null);
		log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}

}
