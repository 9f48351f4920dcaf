/*
 * Struts action that restores a document to the content of a chosen revision and then redirects to
 * the document view.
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

/**
 * Restores the content of a document revision
 */
public class DocumentRestoreRevisionAction extends AutowiringAction {
	private final Logger logger = Logger.getLogger(this.getClass());
	private ArtifactManager artifactManager;

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		// A missing or non-numeric doc_id or revision throws NumberFormatException here, before
		// the try block.
		Integer docId = new Integer(request.getParameter("doc_id"));
		Integer revision = new Integer(request.getParameter("revision"));
		ArtifactDto doc = artifactManager.findById(user, docId);

		// Restore failures are logged and shown as a global error, and the redirect happens either
		// way.
		try {
			artifactManager.restoreRevisionContent(user, doc, revision, request, null);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		ActionForward frw = mapping.findForward("success");

		String path = frw.getPath() + "?doc_id=" + docId;
		// doc_id is appended to the success path, so path /view.do with id 7 gives
		// /view.do?doc_id=7; the redirect flag is kept but the forward name is not.
		frw = new ActionForward(path, frw.getRedirect());
		return frw;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
}
