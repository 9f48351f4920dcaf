/*
 * Validates SCM project settings forms. The repository name is always checked. For an existing
 * repository, the subclass's doValidate runs next, and a live ping to the repository follows only
 * if no error has been recorded so far. The ping uses either the credentials typed into the form
 * or the signed-in user's stored ones. Subclasses supply doValidate and can reuse
 * validateMandatoryFields and the injected repository manager.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public abstract class AbstractRepositoryValidator implements Validator {

	/**
	 * Matches "a//b" or "x///" but not "a/b".
	 */
	protected static final String DOUBLE_PATHSEPARATOR_PATTERN = ".*?/{2,}.*"; // Assure path separator "/" don't occur more than one time  

	/**
	 * Each of these is required only when the form type's controller reports using it.
	 */
	private static final String[] MANDATORY_FIELDS = { "repository", "package", "protocol" };

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	
	protected abstract void doValidate(ScmProjectSettingsForm scmForm, Errors errors);
	
	/**
	 * make assignable only ScmProjectSettingsForm -- other is rejected
	 * 
	 */
	@Override
	public boolean supports(Class<?> clazz) {
		// Also accepts subclasses of the form class.
		return ScmProjectSettingsForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object o, Errors errors) {
		// An object that is not this form makes the cast throw a ClassCastException.
		ScmProjectSettingsForm form  = (ScmProjectSettingsForm) o;

		validateRepositoryName(form, errors);

		// A repository being newly created gets only the name check and no connection test.
		if (!form.isCreateNewRepository()) {
			doValidate(form, errors);

			// Any earlier error, including one from the name check, skips the network call.
			if (!errors.hasErrors()) {
				ping(form, errors);
			}
		}
	}

	/**
	 * Validates mandatory fields
	 */
	protected void validateMandatoryFields(ScmProjectSettingsForm form, Errors errors) {
		String type = form.getType();
		ScmRepositoryController controller = scmRepositoryManager.getController(type);
			
		for (String attribute : MANDATORY_FIELDS) {
			if (controller.isUsing(attribute)) {
				// Registers "errors.required" on the field when its value is null, empty or only
				// whitespace.
				ValidationUtils.rejectIfEmptyOrWhitespace(errors, attribute, "errors.required");
			}
		}
	}

	protected void validateRepositoryName(ScmProjectSettingsForm form, Errors errors) {
		String scmType = form.getType();
		String name = form.getRepositoryName();

		RepositoryValidationUtils.validateRepositoryName(name, scmType, form.isCreateNewRepository(), errors);
	}

	protected void ping(ScmProjectSettingsForm scmForm, Errors errors) {
		String usr = scmForm.getUser();
		String pwd = scmForm.getPassword();

		Crypter crypter = Crypter.getInstance();
		UserDao userDao = UserDaoImpl.getInstance();
		
		// a numeric user with a "#" password refers to the signed-in user's stored credentials
		int userId = NumberUtils.toInt(scmForm.getUser(), -1);
		UserDto signedIn = ControllerUtils.getCurrentUser(ControllerUtils.getCurrentRequest());
		// For example, user "42" with password "#" while user 42 is signed in uses that user's
		// stored name and decrypted password. User "abc" gives -1 from toInt, so the form values
		// stay as typed.
		if (userId > 0 && "#".equals(scmForm.getPassword()) && signedIn != null && signedIn.getId().intValue() == userId) {
			UserDto u = userDao.findById(userId);
			// If no user is found, the literal form values, including "#", are sent.
			if (u != null) {
				usr = u.getName();
				pwd = crypter.decrypt(u.getUnused1(), Config.getCryptographyKey());
			}
		}
		
		ScmRepositoryDto repo = new ScmRepositoryDto();
		// A fresh DTO filled from the form lets the ping test the submitted settings.
		scmForm.saveToRepository(repo);

		try {
			ScmRepositoryControllerImpl controller = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(repo);
			ScmRepository scmRepository = controller.getScmRepository(repo, false);

			ScmProvider provider = controller.getProvider();

			// Setting these after the repository is built replaces the DTO's credentials with the
			// resolved ones.
			scmRepository.getProviderRepository().setUser(usr); //override provider repository data
			scmRepository.getProviderRepository().setPassword(pwd);

			provider.ping(scmRepository);
		} catch (ScmRepositoryException e) {
			// Both exception types report on the "repository" field, with the exception message
			// filling {0} in the default text.
			errors.rejectValue("repository", "scc.error", new Object[] { e.getMessage() }, "SCM exception: {0}");
		} catch (ScmException e) {
			errors.rejectValue("repository", "scc.error", new Object[] { e.getMessage() }, "SCM exception: {0}");
		}
	}
	
	public ScmRepositoryManager getScmRepositoryManager() {
		return scmRepositoryManager;
	}
}
