/*
 * Prepares the notification-subscription form for one or more selected artifacts before it is
 * shown. The selection comes either from an "artifact_id" request parameter or from the artifact
 * ids of a list form found in the request. The first artifact and its kind are stored in the
 * request for the view. The inherited prepareForm then fills the form and model from that
 * selection. An empty selection redirects to the "documentList" forward, keeping doc_id.
 */
package com.oblavel.codebeamer.servlet.docs.notification;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.servlet.docs.permission.DocumentPermissionForm;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.RequestUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for displaying the form for changing the notification subscriptions of documents.
 * 
 */
public class PrepareMultiDocNotificationAction extends DocNotificationAction {

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;
		
		String docId = permissionForm.getDoc_id();
		UserDto user = (UserDto)request.getUserPrincipal();
		
		List<ArtifactDto> artifacts = getSelectedArtifacts(request);
		if(artifacts == null || artifacts.isEmpty()) {
			return ActionUtils.appendParam(mapping.findForward("documentList"), "doc_id", docId, true);
		}

		// Initialize the form and the model and put them into the request
		Map<String, Object> model = super.prepareForm(permissionForm, artifacts, user, permissionForm.getUserFilter());
		// prepareForm reads group, type and notifications from the first artifact only, while all
		// artifacts go into the selected attributes.
		RequestUtils.putMapToRequest(model, request);

		ActionForward forw = mapping.findForward("success");
		return forw;
	}

	private List<ArtifactDto> getSelectedArtifacts(HttpServletRequest request) {
		UserDto user = (UserDto)request.getUserPrincipal();
		ListDocumentForm listForm = MultiDocActionUtils.getListDocumentForm(request);
		
		// trimToNull turns a blank parameter into null, so a blank value falls through to the list
		// form; a non-numeric value throws NumberFormatException here.
		Integer artifactId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("artifact_id")));

		List<ArtifactDto> artifacts = Collections.emptyList();

		boolean isDocument = false;
		boolean isReport = false;
		boolean isWikiPage = false;
		ArtifactDto artifact = null;
		
		// A single artifact_id takes precedence over any list form selection.
		if(artifactId != null) {
			artifact = ArtifactManager.getInstance().findById(user, artifactId);
			if (artifact != null) {
				// Type ids 1 and 2 set the document flag and 5 the report flag; any other type is
				// flagged only when isWikiPage is true.
				switch (artifact.getTypeId()) {
				case 1:
				case 2:
					isDocument = true;
					break;
				case 5:
					isReport = true;
					break;
				default:
					isWikiPage = artifact.isWikiPage();
					break;
				}

				artifacts = PersistenceUtils.createSingleItemList(artifact);
			}
		} else if(listForm != null) {
			artifacts = ArtifactManager.getInstance().findById(user, listForm.getArtifactIds());
			if (artifacts != null && !artifacts.isEmpty()) {
				artifact = artifacts.get(0);
			}
			// In the list branch the flag follows the list form's reporting mode rather than the
			// artifacts' types, and isWikiPage stays false.
			if(listForm.isListingReports()) {
				isReport = true;
			} else {
				isDocument = true;
			}
		}
		
		// This runs even when no artifact was found, passing null with all flags false.
		MultiDocActionUtils.putSelectedArtifactToRequest(request, artifact, isDocument, isReport, isWikiPage);
		
		return artifacts;
	}
}
