/*
 * Validates SCM repository settings submitted with a project form. It resolves the repository
 * type, and for a project created from a template with copied sources it takes the type from the
 * template's repository. It then checks the uploaded dump file's size against the current user's
 * limit and asks the type's SCM provider whether the dump is valid. Last, it hands the form to the
 * validator of that type's repository controller. All errors are recorded on the Spring Errors
 * object rather than thrown.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ScmRepositoryValidator implements Validator {

	private static final String UPLOAD_FILE_NAME = "uploadConversationId";

	private static final Logger logger = Logger.getLogger(ScmRepositoryValidator.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Optional so the validator can be built without a web request; both checks below then see a
	 * null request.
	 */
	@Autowired(required = false)
	private HttpServletRequest request;

	@Override
	public boolean supports(Class<?> clazz) {
		return ScmProjectSettingsForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object o, Errors errors) {
		ScmProjectSettingsForm form = (ScmProjectSettingsForm) o;

		String type = form.getType();
		// An empty type is allowed only when sources are copied from a template, where the type is
		// taken from the template project.
		if (StringUtils.isEmpty(type) && form instanceof CreateProjectForm && ((CreateProjectForm)form).isSourceCopied()) {
			Integer templateProjectId = ((CreateProjectForm)form).getTemplateProjId();
			List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(null, templateProjectId);
			// Copying is accepted only when the template has exactly one repository and it is
			// Subversion; zero, several or non-SVN repositories give a global error.
			if (repos != null && repos.size() == 1 && repos.get(0).getType().equals(TrackerTypeDto.SUBVERSION)) {
				type = repos.get(0).getType().getName();
			} else {
				errors.reject("proj.create.repository.source.cannot.be.copied", "SCM structure can only be copied for projects with exactly one SVN repository.");
			}
		}
		// Each check below runs only once a type is known, since the upload checks and the
		// type-specific validator both depend on it.
		if (!StringUtils.isEmpty(type)) {
			validateUploadFileSize(form, errors);
			validateDumpFile(form, errors);

			ScmRepositoryController controller = scmRepositoryManager.getController(type);
			Validator validator = controller.getValidator();
			validator.validate(form, errors);
		}
	}

	/**
	 * Skips the check when there is no current user, no file, an empty file, no request, or a
	 * system administrator.
	 */
	private void validateUploadFileSize(ScmProjectSettingsForm form, Errors errors) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (user == null) {
			return;
		}
		File formFile = form.getUploadFile(user);
		if (formFile == null || formFile.length() == 0) {
			return;
		}
		if (request == null) {
			logger.info("Disabling validation of upload size, because request is null, fine for unit-tests");
			return;
		}

		final AclCache acl = EntityCache.getInstance(user).getAclCache();
		if (acl.isSystemAdmin(user)) {
			return;
		}

		long uploadSize = formFile == null ? 0 : formFile.length();
		// The download limit is scaled by 1024 and compared with the file length in bytes; a limit
		// of 500 gives 512000, so a 600000-byte file is rejected. A limit of zero or less means
		// unlimited.
		long limit = user.getDownloadLimit() * 1024L;
		NumberFormat numberFormat = NumberFormat.getInstance();
		logger.debug("User [" + user + "] upload limit: " + numberFormat.format(limit));
		if (limit > 0 && uploadSize > limit) {
			logger.warn("Upload file size " + uploadSize + "kb exceeds " +
					user + " user's upload limit " + limit + "kb");
			errors.rejectValue(UPLOAD_FILE_NAME, "proj.create.repository.upload.file.too.big",
					new Object[] {numberFormat.format(uploadSize), numberFormat.format(limit)},
					"File too big!" );
		}
	}

	private void validateDumpFile(ScmProjectSettingsForm form, Errors errors) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		File f = form.getUploadFile(user);
		if (f == null) {
			return;
		}
		// Reads the form's own type, not the type derived from a template, so when the form's type
		// is null no dump check runs.
		String type = form.getType();
		if (type != null) {
			ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(type);
			if (ctrl != null) {
				ScmProvider provider = ctrl.getProvider();
				try {
					boolean valid = provider.validateDumpFile(f);
					// The message code ends with the type, so each SCM type can have its own
					// invalid-dump text.
					if (!valid) {
						errors.rejectValue(UPLOAD_FILE_NAME, "proj.create.repository.upload.file.invalid." + type);
					}
				} catch (ScmException e) {
					errors.rejectValue(UPLOAD_FILE_NAME, "proj.create.repository.upload.file.error",
							new Object[] {e.getMessage()}, "Error while validating the dump: " + e.getMessage());
				}
			}
		}
	}

}
