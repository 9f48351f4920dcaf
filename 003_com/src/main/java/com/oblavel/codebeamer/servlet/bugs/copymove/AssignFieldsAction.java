/*
 * Handles the field-assignment step that follows a copy or move, working from the PendingCopy that
 * CopyMoveController left in the session. A request carrying pendingTargetTrackerId only shows the
 * assignment form stored for that target tracker. Any other request runs the paste again for the
 * submitted target with the user's field choices, unless it was cancelled. Both paths return the
 * mapping's input forward.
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

public class AssignFieldsAction extends Action {

    private final static Logger log = Logger.getLogger(AssignFieldsAction.class);

    public static final String PARAM_PENDING_TARGET_TRACKER_ID = "pendingTargetTrackerId";
    
    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        request.setAttribute("copyMoveMode", Boolean.TRUE);
        
        // Throws AssertionError when the session holds no copy/move result, so this action can
        // only follow a copy/move submit in CopyMoveController.
        PendingCopy pendingCopy = CopyMoveController.getPendingCopy(request);
        
        String pTargetTrackerId = request.getParameter(PARAM_PENDING_TARGET_TRACKER_ID);
        if (pTargetTrackerId!=null) {
            log.info("Retrieving pending copy information for tracker #" +pTargetTrackerId);
            // A non-numeric parameter makes this throw NumberFormatException before any form is
            // looked up.
            Integer trackerId = new Integer(pTargetTrackerId);
            PasteAssignFieldsForm pasteAssignFieldsForm = pendingCopy.findPasteAssignFieldsForm(trackerId, false);            
            request.setAttribute("pasteAssignFieldsForm", pasteAssignFieldsForm);
            ActionForward forw = mapping.getInputForward();
            log.info("Showing review forward:"+forw);
            return forw;
        }
        
        PasteAssignFieldsForm pasteAssignForm = (PasteAssignFieldsForm)form;

        Integer targetTrackerId = pasteAssignForm.getTargetTrackerId();
        
        UserDto user = (UserDto) request.getUserPrincipal();
        // A cancelled request skips the paste but still returns the input forward with showEmpty
        // set.
        if (!isCancelled(request)) {
            CopyMoveController.doCopyMove(request, pendingCopy.getCopyMoveCommand(), targetTrackerId, user, pasteAssignForm); 
        }
        
        ActionForward forw = mapping.getInputForward();
        request.setAttribute("showEmpty", Boolean.TRUE);
        return forw;

    }
    
    
}
