/*
 * Restores an earlier revision's content as the current content of a document, then redirects to
 * the "success" forward with the doc_id appended. The numbers are read with
 * Common.tryToCreateInteger, taking revision first and version as a fallback. A failed restore is
 * logged and shown as a global message, and the redirect happens either way.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.Common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Restore a previous revision as actual revision for a document
 */
public class DocumentRestoreRevisionAction extends AutowiringAction {

	private final Logger logger = Logger.getLogger(getClass());
	/**
	 * Set through setArtifactManager; it must be set before doExecute runs.
	 */
	private ArtifactManager artifactManager;

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		Integer docId = Common.tryToCreateInteger(request.getParameter("doc_id"));
		Integer revision = Common.tryToCreateInteger(request.getParameter("revision"));
		// Falls back to the version parameter, e.g. ?doc_id=3&version=2 restores revision 2 of
		// document 3.
		if (revision == null) {
			revision = Common.tryToCreateInteger(request.getParameter("version"));
		}
		// The lookup sits outside the try, so an exception thrown here propagates instead of
		// becoming a message.
		ArtifactDto doc = artifactManager.findById(user, docId);
		try {
			artifactManager.restoreRevisionContent(user, doc, revision, request, null);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			GlobalMessages.getInstance(request).error(ex);
		}
		ActionForward frw = mapping.findForward("success");
		String path = frw.getPath() + "?doc_id=" + docId;
		// The new forward keeps the original redirect flag but not the forward's name.
		frw = new ActionForward(path, frw.getRedirect());
		return frw;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}
