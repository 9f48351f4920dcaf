/*
 * Entry validator for repository forms: it settles the repository type, checks the uploaded file's
 * size and dump contents, then hands the form to the validator supplied by that type's controller.
 * All steps write into the same Errors object, so upload errors and type-specific errors are
 * reported together. When a project is created by copying source from a template, the type comes
 * from the template's single Subversion repository.
 */
package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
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

	/**
	 * Field path under which all upload errors are recorded.
	 */
	private static final String UPLOAD_FILE_NAME = "uploadConversationId";
	private static final Logger logger = Logger.getLogger(ScmRepositoryValidator.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Optional injection, so it can be null outside a web request; validateUploadFileSize checks
	 * for that.
	 */
	@Autowired(required = false)
	private HttpServletRequest request;

	@Override
	public boolean supports(Class<?> clazz) {
		return IRepositoryPropertiesForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object o, Errors errors) {
		final IRepositoryPropertiesForm form = (IRepositoryPropertiesForm) o;
		String type = form.getType();

		// The type is taken from the template only when none was chosen and source is copied. The
		// template needs exactly one repository of Subversion type; any other count or type
		// records a global error and leaves the type empty.
		if (StringUtils.isEmpty(type) && form instanceof CreateProjectForm && ((CreateProjectForm) form).isSourceCopied()) {
			Integer templateProjectId =  ((CreateProjectForm) form).getTemplateProjId();
			List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(null, templateProjectId);
			if (repos != null && repos.size() == 1 && repos.get(0).getType().equals(TrackerTypeDto.SUBVERSION)) {
				type = repos.get(0).getType().getName();
			} else {
				errors.reject("proj.create.repository.source.cannot.be.copied", "SCM structure can only be copied for projects with exactly one SVN repository.");
			}
		}

		//without a repository type there is nothing to validate
		if (!StringUtils.isEmpty(type)) {
			validateUploadFileSize(form, errors);
			// Reads the form's own type, not the one derived from a template above.
			validateDumpFile(form, errors);

			//find the specific validator for the repository type and delegate there
			final ScmRepositoryController controller = scmRepositoryManager.getController(type);
			// Type-specific checks run last and add to the same errors.
			controller.getValidator().validate(form, errors);
		}
	}

	/**
	 * Checks the uploaded file against the current user's limit; system admins have no limit.
	 * @param form
	 * @param errors
	 */
	private void validateUploadFileSize(IRepositoryPropertiesForm form, Errors errors) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (user == null) {
			//unit tests start from imports and not from web requests
			//e.g. importing project from repositories
			return;
		}
		
		File formFile = form.getUploadFile(user);
		// An absent or zero-length upload needs no size check.
		if(formFile == null || formFile.length() == 0){
			return;
		}

		if (request == null) {
			logger.info("Disabling validation of upload size, because request is null, fine for unit-tests");
			return;
		}

		AclCache acl = EntityCache.getInstance(user).getAclCache();
		if(acl.isSystemAdmin(user)){
			return;
		}

		long uploadSize = formFile == null ? 0 : formFile.length();
		// The user's download limit is scaled by 1024 and compared with the file length in bytes.
		// For example, a limit of 100 gives 102400, so a 200000-byte file is rejected. A limit of
		// zero or below means no limit.
		long limit = user.getDownloadLimit()*1024L;

		NumberFormat numberFormat = NumberFormat.getInstance();

		logger.debug("User [" + user + "] upload limit: " + numberFormat.format(limit));

		if(limit > 0 && uploadSize > limit){
			logger.warn("Upload file size "+uploadSize+"kb exceeds " + user + " user's upload limit "+limit+"kb");

			// Both sizes are formatted with the default locale's number format for the message
			// arguments.
			errors.rejectValue(UPLOAD_FILE_NAME,
							"proj.create.repository.upload.file.too.big",
							new Object[] { numberFormat.format(uploadSize), numberFormat.format(limit) },
							"File too big!");
		}
	}

	/**
	 * Lets the provider of the repository type check the uploaded dump file, if there is one.
	 * @param form
	 * @param errors
	 */
	private void validateDumpFile(IRepositoryPropertiesForm form, Errors errors) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		File f = form.getUploadFile(user);
		if ( f == null) {
			return;
		}
		String type = form.getType();
		if ( type != null ) {
			// The provider of the form's type judges the file. An invalid result is reported under
			// a code ending in the type name, and a ScmException under a generic code carrying its
			// message.
			ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl)scmRepositoryManager.getController(type);
			if ( ctrl != null) {
				ScmProvider provider = ctrl.getProvider();
				try {
					boolean valid = provider.validateDumpFile(f);
					if ( !valid) {
						errors.rejectValue(UPLOAD_FILE_NAME, "proj.create.repository.upload.file.invalid." + type);
					}
				} catch (ScmException e) {
					errors.rejectValue(UPLOAD_FILE_NAME, "proj.create.repository.upload.file.error",
									new Object[] { e.getMessage() }, "Error while validating the dump: " + e.getMessage());
				}
			}
		}
	}

}
