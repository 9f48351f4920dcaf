/*
 * Drives the form for editing an artifact's name, owner, description, status, lock and attributes.
 * onBind stores the current user in the form, and referenceData loads the artifact plus the status
 * and owner choices for display. onSubmit reloads the requested revision and copies the edited
 * fields onto a clone of it. If that artifact is writable it saves the clone, then redirects to
 * the target document's link. onCancel skips saving and redirects to the target's wiki-properties
 * or details page.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.ArtifactPropertiesForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * The form to edit the properties and and the attributes of an
 * artifact.<br/>
 *
 */
public class ArtifactPropertiesController extends CancellableFormController {
	private static final Logger logger = Logger.getLogger(ArtifactPropertiesController.class);

	/**
	 * Placeholder shown first in the status list; selecting it (id -1) clears the status on
	 * submit.
	 */
	private static final ArtifactStatusDto UNSET_STATUS = new ArtifactStatusDto(-1, "--");

	private UserManager userManager;

	private ArtifactManager artifactManager;
	private ArtifactDao artifactDao;

	/**
	 * Put the logged in user into the command object.
	 */
	@Override
    protected void onBind(HttpServletRequest request, Object command) throws Exception {
		super.onBind(request, command);
		ArtifactPropertiesForm form = (ArtifactPropertiesForm) command;
		form.setUser(ControllerUtils.getCurrentUser(request));
	}


	@Override
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		ArtifactPropertiesForm form = (ArtifactPropertiesForm) command;
		Map<String, Object> referenceData = new HashMap<String, Object>();

		UserDto user = (UserDto) request.getUserPrincipal();
		logger.info("Editing artifact (" + form.getDoc_id() + ") properties by user (" + user + ") ...");

		ArtifactDto artifact = artifactManager.findById(user, form.getDoc_id());
		if (artifact != null) {
			ProjectDto project = artifact.getProject();

			// Storing the loaded artifact in the form pre-fills the edit fields with its current
			// values.
			form.setArtifact(artifact);
			referenceData.put("artifact", artifact);

			referenceData.put("attributes", new TrackerSimpleLayoutDecorator(request).getAttributes(artifact).entrySet());

			List<ArtifactStatusDto> statusOptions = new ArrayList<ArtifactStatusDto>();
			statusOptions.add(UNSET_STATUS);
			// The list always starts with the "--" entry, even when the project has no status
			// options.
			statusOptions.addAll(artifactDao.getArtifactStatusOptions(user, project));
			referenceData.put("statusOptions", statusOptions);

			List<UserDto> users = new ArrayList<UserDto>();
			// Without a project the owner list is empty.
			if (project != null) {
				for (UserDto userData : userManager.findByProject(user, project.getId(), false)) {
					// Skips entries with an id of zero or less and users who are not activated.
					// Each entry is cloned before its name is replaced with the alias name, so the
					// objects returned by the manager keep their own names.
					if (userData.getId() > 0 && userData.isActivated()) {
						UserDto data = (UserDto)userData.clone();
						data.setName(userManager.getAliasName(userData));
						users.add(data);
					}
				}
			}
			referenceData.put("ownerOptions", users);
		}

		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit (HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		ArtifactPropertiesForm form = (ArtifactPropertiesForm) command;
		UserDto user = (UserDto) request.getUserPrincipal();
		logger.info("Updating artifact properties by user (" + user + ") ...");

		// The revision comes from the form, so the update applies to that specific revision. If it
		// is not found, or the artifact is not writable, nothing is saved but the redirect still
		// happens.
		ArtifactRevision<ArtifactDto> revision = artifactManager.findRevision(user, form.getDoc_id(), form.getRevision());
		ArtifactDto artifact = null;
		if (revision != null) {
			artifact = revision.getDto();
		}
		if (artifact != null && artifact.isWritable()) {
			ArtifactDto props = form.getArtifact();
			ArtifactAdditionalInfoDto info = props.getAdditionalInfo();

			artifact = artifact.clone();
			artifact.setName(props.getName());
			artifact.setOwner(props.getOwner());
			artifact.setDescription(props.getDescription());
			artifact.setComment(props.getComment());
			// Wiki pages always get description format "W"; the submitted format is used only for
			// other artifacts.
			if (!artifact.isWikiPage()) {
				artifact.setDescriptionFormat(props.getDescriptionFormat());
			} else {
				artifact.setDescriptionFormat("W");
			}
			artifact.setStatus((props.getStatus() != null && !UNSET_STATUS.equals(props.getStatus()))? props.getStatus() : null);

			// If the stored artifact has no additional info, the submitted info object is used
			// whole. Otherwise only its kept-history-entries value is copied over.
			if (artifact.getAdditionalInfo() == null) {
				artifact.setAdditionalInfo(info);
			} else {
				artifact.getAdditionalInfo().setKeptHistoryEntries(info.getKeptHistoryEntries());
			}
			// Locking keeps an existing lock holder and sets the current user only when no one
			// holds the lock. Unchecking "locked" clears the lock no matter who holds it.
			if (form.isLocked()) {
				if (artifact.getAdditionalInfo().getLockedBy() == null) {
					artifact.getAdditionalInfo().setLockedBy(user);
				}
			} else {
				artifact.getAdditionalInfo().setLockedBy(null);
			}

			new TrackerSimpleLayoutDecorator(request).setAttributes(artifact, form.getAttributes());
			try{
				artifactManager.update(user, artifact, null,request);
			}catch (Exception e){
				GlobalMessages.getInstance(request).error(e);
				return showForm(request,response,errors);
			}
		} else {
			logger.warn("Artifact id: " + form.getDoc_id() + " is not writable by user (" + user + ")");
		}

		// The redirect uses the target document id, which may differ from the edited artifact.
		ArtifactDto targetDoc= artifactDao.findById(form.getTargetDocId());
		String url = "redirect:" + targetDoc.getUrlLink();
		logger.info(url);
		return new ModelAndView(url);
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) {
		ArtifactPropertiesForm form = (ArtifactPropertiesForm) command;
		ArtifactDto targetDoc = artifactDao.findById(form.getTargetDocId());
		// For example, a wiki target with id 42 redirects to
		// "/proj/wiki/displayWikiPageProperties.spr?doc_id=42", and any other target to
		// "/proj/doc/details.do?doc_id=42".
		String url ="redirect:" + (targetDoc.isWikiPage()? "/proj/wiki/displayWikiPageProperties.spr?doc_id=":"/proj/doc/details.do?doc_id=") + form.getTargetDocId();
		logger.info(url);
		return new ModelAndView(url);
	}

	@Override
    protected void initBinder (HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder (request, binder);
		// Every bound String is trimmed. The false flag keeps blank input as an empty string
		// rather than turning it into null.
		binder.registerCustomEditor (String.class, new StringTrimmerEditor(false));
	}


	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}


	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
}
