/*
 * Checks the SCM repository part of a project form before a repository is created or configured.
 * When a create-project form has no type but asks to copy source from a template, the type is
 * taken from the template project's only repository, which must be SVN. With a known type, the
 * uploaded file is checked against the user's size limit and by the provider's dump check. The
 * form is then passed to the type-specific validator supplied by the repository manager. All
 * problems go into the shared Errors object, and validation stops early only when no type can be
 * found.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.flow.form.FlowPersistedMultipartFile;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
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
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Spring validator for ScmProjectSettingsForm and its subclasses.
 */
public class ScmRepositoryValidator implements Validator {

	private static final Logger logger = Logger.getLogger(ScmRepositoryValidator.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Optional injection, so this can be null when no servlet request is available, which switches
	 * off the upload size check.
	 */
	@Autowired(required = false)
	private HttpServletRequest request;

	@Override
	public boolean supports(Class<?> clazz) {
		return ScmProjectSettingsForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(final Object o, Errors errors) {
		ScmProjectSettingsForm form = (ScmProjectSettingsForm) o;
		
		String type = form.getType();
		
		// Uses an exact class comparison, so only a CreateProjectForm itself, not a subclass, can
		// derive its type from the template project.
		if (StringUtils.isEmpty(type) && form.getClass().equals(CreateProjectForm.class) && ((CreateProjectForm) form).isSourceCopied()) {
			String templateProjectId = ((CreateProjectForm) form).getTemplateProjId();
			List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(null, NumberUtils.createInteger(templateProjectId));
			// Copying is allowed only for a template with exactly one repository of SVN type;
			// otherwise a global error is recorded and the type stays empty, so the return below
			// ends validation.
			if (repos != null && repos.size() == 1 && repos.get(0).getType().equals(ScmRepositoryType.svn)) {
				type = repos.get(0).getType();
			} else {
				errors.reject("proj.create.repository.source.cannot.be.copied", "SCM structure can only be copied for projects with exactly one SVN repository.");
			}
		}
		
		// With no type there is no repository to check, and any copy error recorded above is left
		// as the only result.
		if (StringUtils.isEmpty(type)) {
			return;
		}
		
		// Both file checks run before delegating, and their errors accumulate with those of the
		// type-specific validator.
		validateUploadFileSize(form, errors);
		validateDumpFile(form, errors);
		
		// The validator of the controller registered for this type does the remaining,
		// type-specific field checks.
		ScmRepositoryController controller = scmRepositoryManager.getController(type);
		controller.getValidator().validate(form, errors);
	}

	/**
	 * Adds a field error when a non-empty upload is larger than the current user's limit; system
	 * administrators and requests without a user are not limited.
	 */
	private void validateUploadFileSize(ScmProjectSettingsForm form, Errors errors) {
		FlowPersistedMultipartFile formFile = form.getUploadFile();
		if (formFile == null || formFile.getSize() == 0) {
			return;
		}
		
		if (request == null) {
			logger.info("Disabling validation of upload size, because request is null, fine for unit-tests");
			return;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		if (user == null) {
			return;
		}

		AclCache acl = EntityCache.getInstance(user).getAclCache();
		if (acl.isSystemAdmin(user)) {
			return;
		}
		
		long uploadSize = formFile == null ? 0 : formFile.getSize();
		// The user's limit is stored in kilobytes and converted to bytes, e.g. 2048 gives
		// 2,097,152; a limit of zero or less disables the check.
		long limit = 1024L * user.getDownloadLimit(); // the param is in kb
		
		NumberFormat numberFormat = NumberFormat.getInstance();
		logger.debug("User [" + user + "] upload limit: " + numberFormat.format(limit));
		if (limit > 0 && uploadSize > limit) {
			logger.warn("Upload file size " + uploadSize + "kb exceeds " + user + " user's upload limit " + limit + "kb");
			// The formatted size and limit are passed as message arguments for the error bound to
			// the "multipartFile" field.
			errors.rejectValue("multipartFile", "proj.create.repository.upload.file.too.big", 
					new Object[] {numberFormat.format(uploadSize), numberFormat.format(limit)}, "File too big!");
		}
	}
	
	/**
	 * Asks the SCM provider of the form's own type whether the persisted upload is a usable dump,
	 * skipping the check when there is no file, no type or no controller.
	 */
	private void validateDumpFile(ScmProjectSettingsForm form, Errors errors) { 
		FlowPersistedMultipartFile formFile = form.getUploadFile();
		if (formFile == null) {
			return;
		}
		File f = formFile.getPersistedFile();
		if (f == null) {
			return;
		}
		String type = form.getType();
		if (type == null) {
			return;
		}
		// The cast to the implementation class is what gives access to the provider.
		ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(type);
		if (ctrl == null) {
			return;
		}
		ScmProvider provider = ctrl.getProvider();
		try {
			boolean valid = provider.validateDumpFile(f);
			if (!valid) {
				// The message key ends in the type, e.g.
				// "proj.create.repository.upload.file.invalid.svn".
				errors.rejectValue("multipartFile", "proj.create.repository.upload.file.invalid." + type);
			}
		} catch (ScmException e) {
			// A provider failure becomes a field error that carries the exception message as its
			// argument.
			errors.rejectValue("multipartFile", "proj.create.repository.upload.file.error", new Object[] { e.getMessage() },
					"Error while validating the dump: " + e.getMessage());
		}
	}
	
	
}
