/*
 * Struts action that pastes clipboard items into a target tracker using the field mapping
 * submitted in PasteAssignFieldsForm. A cancelled request skips the paste entirely. Paste
 * exceptions are turned into request messages instead of being thrown, and every path ends in a
 * forward to "success" with the target tracker id added to the path.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveController;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PasteItemsAction extends Action {
    private static final Logger log = Logger.getLogger(PasteItemsAction.class);

    @Override
    public ActionForward execute(
            ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // The action mapping must bind a PasteAssignFieldsForm, otherwise this cast fails.
        PasteAssignFieldsForm pasteAssignForm = (PasteAssignFieldsForm)form;

        Integer targetTrackerId = pasteAssignForm.getTargetTrackerId();

        if (!isCancelled(request)) {
            CopyMoveSupport copyMoveSupport = new CopyMoveSupport();
            // A non-numeric item id throws NumberFormatException here, outside the try block
            // below.
            Integer targetTrackerItemId = pasteAssignForm.getTargetTrackerItemId() == null ? null : new Integer(pasteAssignForm.getTargetTrackerItemId());

            try {
                copyMoveSupport.doPasteFromClipboard(request, targetTrackerId, targetTrackerItemId, pasteAssignForm);
            } catch (IncompatibleTargetTrackerException ex) {
                CopyMoveController.showIncompatibleTargetTrackerException(request, ex);
            } catch (MoveToDescendantException ex) {
                CopyMoveController.showMoveToDescendantException(request, ex);
            } catch (AccessRightsException ex) {
                CopyMoveController.showCanNotPasteErrorMessage(request, ex);
            } catch (Exception ex) {
                // Any other exception becomes a global message carrying its toString text.
                GlobalMessages.getInstance(request).addMessage(2, "errors.message", ex.toString());
            }
        }

        // A new ActionForward is built instead of changing the one returned by findForward, which
        // belongs to the mapping configuration.
        ActionForward forw = mapping.findForward("success");
        // For example, path "/list.do" with tracker 7 becomes "/list.do?tracker_id=7", and a null
        // id gives "tracker_id=null".
        String path = forw.getPath() + "?tracker_id=" + targetTrackerId;
        forw = new ActionForward(forw.getName(), path, forw.getRedirect());
        log.info("Forward - name: <" + forw.getName() + "> path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
        return forw;
    }
}
