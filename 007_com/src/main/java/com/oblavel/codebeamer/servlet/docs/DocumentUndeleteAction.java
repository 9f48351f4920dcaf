/*
 * Deletes or restores the artifacts selected in a ListDocumentForm for the request's user, then
 * redirects to the success forward, carrying the list's search pattern along so the listing stays
 * filtered.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;

public class DocumentUndeleteAction extends AutowiringAction {

	private ArtifactManager artifactManager;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("success"));
		ListDocumentForm form = (ListDocumentForm) actionForm;

		UserDto user = (UserDto) request.getUserPrincipal();
		String action = request.getParameter("action");
		// Only an action parameter of exactly "delete" deletes; any other value, or none at all,
		// restores the same selection.
		if (StringUtils.equals(action, "delete")) {
			try {
				artifactManager.delete(user, form.getArtifactIds(), request);
			} catch (Throwable ex) {
				// A failed delete is reported as a global error message, and the redirect still
				// happens.
				GlobalMessages.getInstance(request).error("error.message", ex.getMessage());
			}
		} else {
			artifactManager.restore(user, form.getArtifactIds(), request);
		}

		// A blank or null pattern adds no parameter.
		if (StringUtils.isNotBlank(form.getSearchPattern())) {
			redirect.addParameter("searchPattern", form.getSearchPattern());
		}

		return redirect;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	
}
