/*
 * Runs the second step of a copy or move. When the pendingTargetTrackerId parameter is present, it
 * looks up the stored outcome for that target tracker in the session's PendingCopy and shows the
 * field-assignment form if that tracker has mapping problems. Without the parameter, it takes the
 * request as the submitted assignment form and reruns the copy or move for that form's target
 * tracker. Both paths end at the mapping's input forward, and request attributes tell the page
 * what to show. A PendingCopy must already be in the session, placed there by CopyMoveController.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Executes copy and move.
 */
public class AssignFieldsAction extends Action {
	private static final Logger log = Logger.getLogger(AssignFieldsAction.class);
	
	public static final String PARAM_PENDING_TARGET_TRACKER_ID = "pendingTargetTrackerId";

	public AssignFieldsAction() {
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("copyMoveMode", Boolean.TRUE);
		// Throws AssertionError when the session holds no PendingCopy, so this action works only
		// after the controller's batch copy or move has run in the same session.
		PendingCopy pendingCopy = CopyMoveController.getPendingCopy(request);
		
		String pTargetTrackerId = request.getParameter(PARAM_PENDING_TARGET_TRACKER_ID);
		
		if (pTargetTrackerId != null) {
			log.info("Retrieving pending copy information for tracker #"+pTargetTrackerId);
			// A non-numeric parameter makes this throw NumberFormatException.
			Integer trackerId = new Integer(pTargetTrackerId);
			CopyMoveStatus status = pendingCopy.findStatus(trackerId);
			
			// Now we enable right assign form:
			if (status != null && status.isMappingProblems()) {
				// this is a particular tracker:
				PasteAssignFieldsForm pasteAssignFieldsForm = status.getAssignForm();
				// The same input forward serves both the form and the result page: this attribute
				// selects the form, and afterOperation selects the result.
				request.setAttribute("pasteAssignFieldsForm", pasteAssignFieldsForm);
				ActionForward forw = mapping.getInputForward();
				log.info("Showing review forward:"+forw);
				return forw;
			}
			
			// By default, we do nothing - skipping this tracker:
			return forwardToEmptyAndShowStatus(mapping, request, status);
		} else {
			// On this path the form is the submitted PasteAssignFieldsForm. It is passed on as
			// assignForm, so the rerun uses the field assignments the user chose.
			PasteAssignFieldsForm pasteAssignForm = (PasteAssignFieldsForm)form;
			Integer targetTrackerId = pasteAssignForm.getTargetTrackerId();
			request.setAttribute("targetTrackerId", targetTrackerId);
			
			UserDto user = (UserDto)request.getUserPrincipal();
			
			CopyMoveStatus status = null;
				
			// On cancel, status stays null, so the page gets executed=false and an empty
			// errorMessage.
			if (!isCancelled(request)) {
				status = CopyMoveController.doCopyMove(request, pendingCopy.getCopyMoveCommand(), targetTrackerId, user, pasteAssignForm);
			}
			
			return forwardToEmptyAndShowStatus(mapping, request, status);
		}
	}
	
	/**
	 * Returns to the input forward, with the outcome of the operation set as request attributes.
	 */
	private ActionForward forwardToEmptyAndShowStatus(ActionMapping mapping,
			HttpServletRequest request, CopyMoveStatus status) {
		ActionForward forw = mapping.getInputForward();
		
		request.setAttribute("afterOperation", Boolean.TRUE);
		
		// True for any non-null status, including one with mapping problems, not only for a
		// successful one.
		request.setAttribute("executed", status != null);
		// The message is resolved only for a failed status; success or mapping problems give an
		// empty string.
		request.setAttribute("errorMessage", (status != null && status.isFailed())? status.resolveMessage(request) : "");
		
		return forw;
	}
	
}
