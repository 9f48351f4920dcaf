package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.scm.RepositoryPropertiesCommand;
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

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Base validator for repository properties forms.
 */
public abstract class AbstractRepositoryValidator implements Validator {
	private static final Logger logger = Logger.getLogger(AbstractRepositoryValidator.class);

	protected static final String DOUBLE_PATHSEPARATOR_PATTERN = ".*?/{2,}.*";

	/**
	 * By default repository, package and protocol is mandatory in all repository types.
	 * But subclasses may introduce optional fields by overriding {@link AbstractRepositoryValidator#validateMandatoryFields(IRepositoryPropertiesForm, Errors)} method.
	 */
	private static final String MANDATORY_FIELDS[] = {"repository", "package", "protocol"};

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	public boolean supports(Class<?> clazz) {
		return IRepositoryPropertiesForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object o, Errors errors) {
		final IRepositoryPropertiesForm form = (IRepositoryPropertiesForm) o;

		if (form.isCreateNewRepository()) {
			validateRepositoryName(form, errors);
		}

		if (!form.isCreateNewRepository()) {
			doValidate(form, errors);

			//skip checking the repository if any of the errors.rejectValue(...) method is called
			if (!errors.hasErrors()) {
				ping(form, errors);
			}
		}
	}

	/**
	 * Each scm type's form must be validated individually
	 * @param form
	 * @param errors
	 */
	protected abstract void doValidate(IRepositoryPropertiesForm form, Errors errors);

	/**
	 * Validate mandatory fields (can be overriden): rejects each empty field among
	 * repository, package and protocol that the repository type's controller uses.
	 *
	 * @param form
	 * @param errors
	 */
	protected void validateMandatoryFields(IRepositoryPropertiesForm form, Errors errors) {
		//1. find the specific controller for the repository type
		final String type = form.getType();
		final ScmRepositoryController controller = scmRepositoryManager.getController(type);

		//2. do the validation
		for (final String attribute : MANDATORY_FIELDS) {
			//2.a. check whether the field is used by this repotype
			if (controller.isUsing(attribute)) {
				ValidationUtils.rejectIfEmpty(errors, attribute, "errors.required");
			}
		}
	}

	protected void validateRepositoryName(IRepositoryPropertiesForm form, Errors errors) {
		String scmType = form.getType();
		String name = form.getRepositoryName();
		RepositoryValidationUtils.validateRepositoryName(name, scmType, form.isCreateNewRepository(), errors);
	}

	/**
	 * By default the provided user and password is the same as the one used for committing to the SCM repository.
	 * If the user field holds a user id and the password is "#", then the name and the stored password
	 * of that user are used instead, when it is the signed-in user or the user that the edited repository stores with "#".
	 * @param scmForm
	 * @return the user and password pair
	 */
	protected Pair<String, String> getUserAndPassword(IRepositoryPropertiesForm scmForm) {
		String usr = scmForm.getUser();
		String pwd = scmForm.getPassword();

		UserDao userDao = UserDaoImpl.getInstance();

		int userId = NumberUtils.toInt(scmForm.getUser(), -1);
		UserDto signedIn = ControllerUtils.getCurrentUser(ControllerUtils.getCurrentRequest());
		ScmRepositoryDto stored = scmForm instanceof RepositoryPropertiesCommand ? ((RepositoryPropertiesCommand) scmForm).getRepository() : null;
		if (userId > 0 && "#".equals(scmForm.getPassword()) && ((signedIn != null && signedIn.getId().intValue() == userId)
				|| (stored != null && "#".equals(stored.getPassword()) && scmForm.getUser().equals(stored.getUser())))) {
			UserDto u = userDao.findById(userId);
			if (u != null) {
				usr = u.getName();
				pwd = Crypter.decryptUserPassword(u);
			}
		}

		return Pair.of(usr, pwd);
	}

	protected void ping(IRepositoryPropertiesForm scmForm, Errors errors) {
		final Pair<String, String> userAndPass = getUserAndPassword(scmForm);

		ScmRepositoryDto repo = new ScmRepositoryDto();
		scmForm.saveToRepository(repo);

		ping(userAndPass.getKey(), userAndPass.getValue(), repo, errors);
	}

	protected void ping(String user, String pwd, ScmRepositoryDto repo, Errors errors) {
		try {
			ScmRepositoryControllerImpl controller = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(repo);
			ScmRepository scmRepository = controller.getScmRepository(repo, false);
			ScmProvider provider = controller.getProvider();

			scmRepository.getProviderRepository().setUser(user);
			scmRepository.getProviderRepository().setPassword(pwd);

			ping(scmRepository, provider, repo, errors);
		}catch (ScmException e) {
			logger.info("Failed to parse repo" + repo, e);

			final boolean nonEmptyException = StringUtils.isNotBlank(e.getMessage());
			//put error on the repository field
			final String defaultMessage = nonEmptyException ? "SCM exception: {0}" : "SCM Error: Couldn't validate repository url";
			final String message = nonEmptyException ? "scc.error" : "scc.error.url.validation";
			errors.rejectValue("repository", message, new Object[] {e.getMessage()}, defaultMessage);
		}
	}

	protected void ping(ScmRepository scmRepository, ScmProvider provider, ScmRepositoryDto repo, Errors errors) throws ScmException {
		provider.ping(scmRepository);
	}

	public ScmRepositoryManager getScmRepositoryManager() {
		return this.scmRepositoryManager;
	}
}
