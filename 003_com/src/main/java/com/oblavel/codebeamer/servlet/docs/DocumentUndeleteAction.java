/*
 * Restores the artifacts whose ids are selected in a ListDocumentForm, passing them and the
 * request's principal to the injected ArtifactManager. It forwards to "success" whether or not
 * anything was restored, and setArtifactManager must run before doExecute.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocumentUndeleteAction extends AutowiringAction {

	private final Logger logger = Logger.getLogger(getClass());

	private ArtifactManager artifactManager;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {

		ActionForward frw = mapping.findForward("success");

		ListDocumentForm form = (ListDocumentForm) actionForm;

		// The principal is cast to UserDto, so the container must supply one of that type.
		UserDto user = (UserDto) request.getUserPrincipal();
		Set<Integer> artifactIds = form.getArtifactIds();

		// With an empty selection, the manager is never called and the request still succeeds.
		if (artifactIds.isEmpty()) {
			logger.info("No selected documents.");
		} else {
			artifactManager.restore(user, artifactIds, new ActionData("Restored.", "W", request));
		}

		return frw;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
}
