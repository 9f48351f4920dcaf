/*
 * A Struts action that, unless the request was cancelled, pastes the clipboard items into the
 * target tracker through CopyMoveSupport, passing along the field-mapping form. A failed paste is
 * shown as a global message. Either way, it then redirects to the target tracker's page.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveStatus;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

// Pastes tracker items from the clipboard
public class PasteItemsAction extends Action {

	private final static Logger log = Logger.getLogger(PasteItemsAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		final PasteAssignFieldsForm pasteAssignForm = (PasteAssignFieldsForm) form;
		final Integer targetTrackerId = pasteAssignForm.getTargetTrackerId();

		if (!this.isCancelled(request)) {
			final CopyMoveSupport copyMoveSupport = CopyMoveSupport.getInstance();
			// The form's setter has already turned blank input into null, so null here means the
			// paste has no target item.
			final Integer targetTrackerItemId = (pasteAssignForm.getTargetTrackerItemId() == null ? null : new Integer(pasteAssignForm.getTargetTrackerItemId()));

			// Defaults to Child; when the name given is blank or not a Position constant, valueOf
			// fails and Child is kept.
			Position position = Position.Child;
			if (StringUtils.isNotBlank(pasteAssignForm.getPosition())) {
				try {
					position = Position.valueOf(pasteAssignForm.getPosition());
				} catch (Throwable ex) { // unknown position: keep Child
				}
			}

			final CopyMoveStatus status = copyMoveSupport.doPasteFromClipboard(request, targetTrackerId, targetTrackerItemId, position, pasteAssignForm);
			// A null status or a successful one shows nothing; only a failure is reported to the
			// user.
			if (status != null && status.isFailed()) {
				status.showAsGlobalMessage(request);
			}
		}

		// A DTO holding only the id, built just to obtain the tracker's URL from getUrlLink.
		final TrackerDto tracker = new TrackerDto();
		tracker.setId(targetTrackerId);

		ActionForward forw = mapping.findForward("success");
		final String path = tracker.getUrlLink();
		// Keeps the name and redirect flag of the configured "success" forward but replaces its
		// path, and this also runs when the paste was cancelled.
		forw = new ActionForward(forw.getName(), path, forw.getRedirect());

		log.info("Forward - name: <" + forw.getName() + "> path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}
}
