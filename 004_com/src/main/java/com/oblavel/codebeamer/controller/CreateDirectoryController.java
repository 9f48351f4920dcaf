/*
 * Handles the form that stores a directory artifact under an optional parent document.
 * formBackingObject builds the command with its owner, type 2, the parent found through doc_id and
 * that parent's project, falling back to the current project. onSubmit stores the command through
 * the artifact manager. Submit and cancel both redirect to the parent's URL link, or else to the
 * project's document list.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

@SuppressWarnings("unchecked")
public class CreateDirectoryController extends CancellableFormController {

	private static final Logger logger = Logger.getLogger(CreateDirectoryController.class);

	private static final String DOC_ID = "doc_id";

	private ArtifactManager artifactManager;

	@Override
	protected Object formBackingObject(final HttpServletRequest request) throws Exception {
		// The superclass creates the command object, which must be an ArtifactDto for this cast to
		// succeed.
		ArtifactDto dir = (ArtifactDto) super.formBackingObject(request);
		UserDto user = (UserDto) request.getUserPrincipal();

		dir.setOwner(user);
		dir.setTypeId(2);

		// A missing or non-numeric doc_id gives 0 and skips the lookup. An id that is not found
		// stores a null parent and leaves the project unset, so the current project is used below.
		int parentId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter(DOC_ID)));

		if (parentId > 0) {
			ArtifactDto parent = artifactManager.findById(user, parentId);
			dir.setParent(parent);
			if (parent != null) {
				dir.setProject(parent.getProject());
			}
		}

		if (dir.getProject() == null || dir.getProject().getId() == null) {
			dir.setProject(ControllerUtils.getCurrentProject(request));
		}

		return dir;
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		Map referenceData = new HashMap();

		ArtifactDto dir = (ArtifactDto) command;
		if (dir.getParent() != null) {
			// The parent's path is offered to the view as scopeName; a directory without a parent
			// adds nothing.
			referenceData.put("scopeName", dir.getParent().getPath());
		}
		return referenceData;
	}

	@Override
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) {

		ArtifactDto dir = (ArtifactDto) command;
		// Cancel redirects to the same place a submit would.
		return getTargetView(dir);
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors)
			throws Exception {

		ArtifactDto dir = (ArtifactDto) command;
		UserDto user = (UserDto) request.getUserPrincipal();

		try {
			// A missing access right is ignored and a veto becomes a global message; the redirect
			// follows in either case.
			artifactManager.update(user, dir, null, request);
		} catch (AccessRightsException ex) {
			//no error message required
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		return getTargetView(dir);
	}

	@Override
	protected void initBinder(final HttpServletRequest request, final ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
		// proj_id is excluded from binding, so the project comes only from the parent or from the
		// current project set in formBackingObject.
		binder.setDisallowedFields(new String[] {"proj_id"});
	}

	protected ModelAndView getTargetView(ArtifactDto dir) {
		String targetUrl = null;

		// A parent without a URL link is treated like no parent. A missing project or project id
		// gives proj_id=-1.
		if (dir.getParent() != null && dir.getParent().getUrlLink() != null) {
			targetUrl = dir.getParent().getUrlLink();
		} else {
			String projectId = (dir.getProject() == null || dir.getProject().getId() == null) ? "-1" : dir.getProject().getId().toString();
			targetUrl = "/proj/doc.do?proj_id=" + projectId;
		}

		final String url = "redirect:" + targetUrl;
		logger.info(url);
		return new ModelAndView(url);
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}
