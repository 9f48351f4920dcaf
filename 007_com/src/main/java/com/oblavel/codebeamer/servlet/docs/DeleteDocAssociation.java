/*
 * Deletes the association named by the assoc_id request parameter, then forwards to the "success"
 * mapping with doc_id appended to its path. Deletion failures become global error messages, so the
 * request still reaches the forward.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDocAssociation extends Action {
	private static final Logger log = Logger.getLogger(DeleteDocAssociation.class);

	public ActionForward execute(ActionMapping mapping, ActionForm frm, HttpServletRequest request,
			HttpServletResponse response) {
		ActionForward forw = mapping.findForward("success");
        
		String assoc_id = request.getParameter("assoc_id");
		String doc_id = request.getParameter("doc_id");
		if (assoc_id != null) {
		    UserDto user = (UserDto) request.getUserPrincipal();
	        try {
	            // A non-numeric assoc_id makes new Integer throw NumberFormatException, which the
	            // catch below reports like any other deletion failure.
	            AssociationManager.getInstance().delete(user, new Integer(assoc_id), new ActionData<>(request));
	        } catch (Exception ex) {
	            GlobalMessages.getInstance(request).error(ex);
	        }
		}
		String path = forw.getPath() + "?doc_id=" + doc_id;
		// A new forward carries the extended path and keeps the configured name and redirect flag.
		forw = new ActionForward(forw.getName(), path, forw.getRedirect());

		log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}

}
