/*
 * Struts action that restores one stored revision of a document's content and then redirects back
 * to that document.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocumentRestoreRevisionAction extends AutowiringAction {
	
    private final Logger logger = Logger.getLogger(getClass());
    
	private ArtifactManager artifactManager;
	
	@Override
	protected ActionForward doExecute(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) {
		final UserDto user = (UserDto)request.getUserPrincipal();
		// A missing or non-numeric doc_id throws NumberFormatException before any lookup.
		Integer docId = new Integer(request.getParameter("doc_id"));
		final String revision = request.getParameter("revision");
		
		ArtifactDto doc = artifactManager.findById(user, docId);
		
		try {
			artifactManager.restoreRevisionContent(user, doc, revision, request);
		} catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
			GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
        }
		
		ActionForward frw = mapping.findForward("success");
		String path = frw.getPath() + "?doc_id=" + docId;
		// A new forward is built with doc_id appended and the same redirect flag, so the forward
		// configured in the mapping is left unchanged.
		frw = new ActionForward(path, frw.getRedirect());
		return frw;
	}

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}
