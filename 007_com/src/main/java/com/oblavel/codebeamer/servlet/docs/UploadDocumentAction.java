/*
 * Handles the document upload and edit form. Each uploaded file goes to UploadDocumentController
 * and is recorded in the user's History. When no file arrived and a doc id is given, only the
 * document's attributes are updated. A cancelled request skips both steps. Errors return to the
 * input forward with messages; otherwise the action forwards to "success", rewritten to the parent
 * directory's URL when a dir id is set.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.docs.UploadDocumentController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.MultiValue;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.factory.annotation.Autowired;

public class UploadDocumentAction extends AutowiringAction {
	/** Logger for this class. */
	private static final Logger log = Logger.getLogger(UploadDocumentAction.class);
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private UploadDocumentController uploadDocumentController;

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, final HttpServletRequest request,
			HttpServletResponse response) {

		final DocumentAttributesForm upform = (DocumentAttributesForm) form;
		// retrieve currentUser from the session
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The project is used only for the History entry written after an attributes-only update.
		ProjectDto project = projectManager.findById(user, upform.getProjId());
		ActionForward forw = null;
		try {
			if (!isCancelled(request)) {
				// The anonymous handler runs once per uploaded file. The returned flag is false
				// when no file was uploaded, and that is what routes to the attributes-only
				// branch.
				boolean upload = upform.handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {
		
					@Override
					public void processUploadedFile(String fileName, File uploadedFile) 
						throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, ParseException {

						// The left value is the newly stored document; the right-hand list is not
						// used here.
						MultiValue<ArtifactDto, List<ArtifactDto>> uploads = 
							uploadDocumentController.uploadFile(request, user, upform, fileName, uploadedFile);

						ArtifactDto newFile = uploads.getLeft();
						// History is written only for artifacts that were saved and given an id.
						// The project id comes from the artifact itself, not from the form.
						if (newFile != null && newFile.getId() != null) {
							History.add(user, EntityCache.ARTIFACT_TYPE.intValue(), newFile.getId(), null, 
									newFile.getProject() != null ? newFile.getProject().getId() : null);
						}
					}
					
					@Override
					public void complete(boolean hasUploads) throws Exception {
					}
				}, request);
		
				if (!upload && upform.getDoc_id() != null) {
					// no file was uploaded: only update the attributes of the document
					ArtifactRevision<ArtifactDto> rev = artifactManager.findRevision(user, upform.getDoc_id(), upform.getRevision());
					ArtifactDto doc = null;
					if (rev != null) {
						doc = rev.getDto();
					}
					// A missing or non-writable document is only logged; forw stays null, so the
					// success forward is still used.
					if (doc != null && doc.isWritable()) {
						// The clone is edited and saved, leaving the DTO returned by findRevision
						// unmodified.
						doc = doc.clone();
						uploadDocumentController.setAttributes(request, doc, upform);

						artifactManager.update(user, doc, null, request);
						History.add(user, EntityCache.ARTIFACT_TYPE.intValue(), doc.getId(), null, project != null ? project.getId() : null);
					}
					else {
						log.error("User (id: " + user.getId() + ") is not authorized to modify document id: " + upform.getDoc_id());
					}
				}
			}
		} catch (Exception e) {
			log.error("Upload failed", e);
			ActionMessages errors = new ActionMessages();
			// AccessRightsException gets "errors.message" and, not being vetoed, also
			// "errors.technical". ChangeVetoedException goes to GlobalMessages only.
			if (e instanceof AccessRightsException) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.getMessage()));
			}
			if (e instanceof ChangeVetoedException) {
				GlobalMessages.getInstance(request).error(e);
			}
			else {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.technical", e.getMessage()));
			}
			saveErrors(request, errors);
			// A non-null forw skips the success forward below.
			forw = mapping.getInputForward();
		}

		if (forw == null) {
			forw = mapping.findForward("success");
			if (upform.getDir_id() != null) {
				// A bare directory DTO holding only the id and type 2 is built just to produce its
				// URL link. The name and redirect flag are kept from "success".
				ArtifactDto parentDir = new ArtifactDto();
				parentDir.setId(upform.getDir_id());
				parentDir.setTypeId(2);
				forw = new ActionForward(forw.getName(), parentDir.getUrlLink(), forw.getRedirect());
			}
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}
}
