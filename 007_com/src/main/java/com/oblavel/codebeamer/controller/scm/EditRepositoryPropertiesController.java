/*
 * Shows and saves the properties form of an SCM repository. GET loads the repository after an
 * admin-permission check and fills a command object chosen by repository kind. It then renders the
 * JSP with capability flags and a distributed flag. POST repeats the permission check, resolves a
 * hidden password, validates external repositories through their provider's validator and keeps
 * only some user-edited fields for locally managed ones. A changed source package or tag rewrites
 * the credentials in the URL and forces a fresh checkout sync before the popup closes.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.taglib.PasswordTag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class EditRepositoryPropertiesController {

	@Autowired
	ScmRepositoryManager scmRepositoryManager;


	/**
	 * A missing repository and a missing admin permission raise the same AccessRightsException.
	 * Read-only instances are cloned, so later setters in the POST handler act on a copy.
	 */
	private ScmRepositoryDto findRepositoryAndVerifyPermissions(UserDto user, Integer repositoryId) throws AccessRightsException {
		ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
		if (repository==null) {
			throw new AccessRightsException();
		}
		if (!scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin})) {
			throw new AccessRightsException();
		}

		if (repository instanceof ReadOnlyDto) {
			repository = repository.clone();
		}

		return repository;
	}

	@RequestMapping(value = "/proj/scm/repository/properties", method = RequestMethod.GET)
	public String viewRepositoryProperties(final HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = findRepositoryAndVerifyPermissions(user, repositoryId);

		RepositoryPropertiesCommand command = null;
		// Locally managed repositories get the base command; all others get the subclass with
		// connection settings.
		if (repository.isLocalManagedRepository()) {
			command = new RepositoryPropertiesCommand();
		} else {
			command = new ExternalRepositoryPropertiesCommand();
		}
		command.setRepository(repository);
		command.readFromRepository(repository);
		return showForm(request, repositoryId, model, command);
	}

	/**
	 * Used both for the first display and for showing the form again after binding or validation
	 * errors. Capability keys go into the model before the command and distributed flags.
	 */
	private String showForm(final HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId, Model model, RepositoryPropertiesCommand command) {
		ScmRepositoryDto repository = command.getRepository();

		model.addAllAttributes(getCapabilities(scmRepositoryManager, repository));
		model.addAttribute("command", command);
		model.addAttribute("distributed", Boolean.valueOf(scmRepositoryManager.getController(repository).isDistributed()));
		return "/scm/properties.jsp";
	}

	/**
	 * @param repository - default repository entity to get default values from. If not given, default values should be set explicitly outside later.
	 */
	private PasswordTag.HiddenPasswordHandler getHiddenPasswordHandler(final HttpServletRequest request, final ExternalRepositoryPropertiesCommand command, ScmRepositoryDto repository) {
		// Adapter that lets the password tag read and write the password through the command. The
		// default password comes from the repository when one is given.
		return new PasswordTag.HiddenPasswordHandler(request) {
			@Override
			public void setPassword(String pass) {
				command.setPassword(pass);
			}

			@Override
			public String getPassword() {
				return command.getPassword();
			}
		}.setDefaultPassword(repository != null ? repository.getPassword() : null);
	}

	@InitBinder("command")
    protected void initBinder(final HttpServletRequest request, WebDataBinder binder) {
		// Only the external command has a password, so only it gets the handler. No repository is
		// loaded at binder setup, so no default password is set here; the POST handler supplies it
		// when resolving.
		if (binder.getTarget() instanceof ExternalRepositoryPropertiesCommand) {
			final ExternalRepositoryPropertiesCommand command = (ExternalRepositoryPropertiesCommand)binder.getTarget();

			PasswordTag.HiddenPasswordHandler handler = getHiddenPasswordHandler(request, command, null);
			handler.saveHiddenPasswordOnBind();
		}
	}

	/**
	 * The bound command is always the external subclass, even for locally managed repositories.
	 */
	@RequestMapping(value = "/proj/scm/repository/properties", method = RequestMethod.POST)
	public String updateRepositoryProperties(final HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId, @ModelAttribute("command") @Valid ExternalRepositoryPropertiesCommand command, BindingResult bindingResult, Model model) throws AccessRightsException, IllegalArgumentException, ArtifactNameConflictException, ScmException, ChangeVetoedException {
		// A request without a "submit" parameter is treated as cancel: there is no permission
		// check and nothing is saved.
		if (request.getParameter("submit") == null) { // cancel
			return "/menu/closeInlinePopup.jsp?targetURL=/repository/" + repositoryId;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = findRepositoryAndVerifyPermissions(user, repositoryId);
		command.setRepository(repository);

		// Runs after the permission check, with the repository's stored password as default, so a
		// hidden (unchanged) password can fall back to the saved one.
		getHiddenPasswordHandler(request, command, repository).resolveHiddenPassword();

		// Provider validation runs only for external repositories. Managed ones rely on the @Valid
		// binding alone.
		if (!repository.isLocalManagedRepository()) {
			validate(command, bindingResult);
		} else {
			// Preserving the web form's repository attributes
			boolean isPublicRead = command.isPublicRead();

			// These values are copied out because readFromRepository below replaces every field of
			// the command with the stored ones.
			boolean isCommitOnlyWithTaskId = command.isCommitOnlyWithTaskId();

			boolean isCommitneedsRole = command.isCommitNeedsRole();

			int votesRequired = command.getVotesRequired();
			String description = command.getDescription();
			String descriptionFormat = command.getDescriptionFormat();

			// This line destroys the attributes transmitted from the web form
			command.readFromRepository(repository);

			// restoring web form attributes
			command.setPublicRead(isPublicRead);
			command.setCommitOnlyWithTaskId(isCommitOnlyWithTaskId);
			command.setCommitNeedsRole(isCommitneedsRole);

			command.setVotesRequired(votesRequired);
			command.setDescription(description);
			command.setDescriptionFormat(descriptionFormat);
		}

		// Errors from binding, @Valid or the provider validator all send the user back to the form
		// with the current command.
		if (bindingResult.hasErrors()) {
			return showForm(request, repositoryId, model, command);
		}

		// repository URL is updated only in special cases.
		final String originalPackage = StringUtils.trimToEmpty(repository.getType().equals(ScmRepositoryType.cvs.name()) ? repository.getSourcePackage() : repository.getTag());
		// For CVS the command's source package is compared with the stored source package, for
		// other types with the stored tag. Both sides are trimmed, so " trunk " against "trunk",
		// or null against empty, does not count as a change.
		boolean refresh = !StringUtils.trimToEmpty(command.getSourcePackage()).equals(originalPackage);

		// The URL credentials are rewritten from the command's user and password, and syncing is
		// reset to a full checkout with incremental history import turned off.
		if (refresh) {
			updateUrl(repository, command.getUser(), command.getPassword());
			repository.setSynchronizationMethod("checkout");
			repository.setIncrementalHistoryImport(false);
		}

		// Locally managed repositories regenerate their provider configuration from the saved
		// fields before update persists the entity.
		command.saveToRepository(repository);

		if (repository.isLocalManagedRepository() ) {
			scmRepositoryManager.getController(repository).generateConfiguration(repository);
		}

		scmRepositoryManager.update(user, repository, request);

		// if the package or tags were updated then all data from the remote repo have to be resynched
		if (!repository.isLocalManagedRepository() && refresh) {
			String url =  "/proj/scm/repository/synchronize.spr?repositoryId=" + repository.getId();
			return "/menu/closeInlinePopup.jsp?targetURL=" + url;
		} else {
			return "/menu/closeInlinePopup.jsp?targetURL=/repository/" + repositoryId;
		}
	}

	// ---
	// Validation of External Repositories
	// --

	private void validate(ExternalRepositoryPropertiesCommand command, BindingResult bindingResult) {
		// The provider-specific validator records its errors in bindingResult, which the caller
		// checks afterwards.
		ScmRepositoryController controller = scmRepositoryManager.getController(command.getRepository());
		controller.getValidator().validate(command, bindingResult);
	}

	private void updateUrl(ScmRepositoryDto repository, String user, String password) {
		String replacand = StringUtils.substringBetween(repository.getRepositoryURL(), "//", "@");
		String newUrl = StringUtils.replaceOnce(repository.getRepositoryURL(), replacand , user + (StringUtils.trimToNull(password) == null ? "" : ":"+password));

		repository.setRepositoryURL(newUrl);
	}

	/**
	 * @return A map of capabilities (supportsTag|supportsPackage|supportPublicRead)
	 */

	public static Map<String, Object> getCapabilities(ScmRepositoryManager scmRepositoryManager, ScmRepositoryDto repository) {
		// A key is added, set to TRUE, only for attributes the provider controller reports.
		// Unsupported capabilities are absent from the map rather than false.
		ScmRepositoryController controller = scmRepositoryManager.getController(repository);
		Set<String> attributeNames = controller.getAttributeNames();
		Map<String, Object> model = new LinkedHashMap<String, Object>();
		if (attributeNames.contains("tag")) {
			model.put("supportsTag", Boolean.TRUE);
		}
		if (attributeNames.contains("package")) {
			model.put("supportsPackage", Boolean.TRUE);
		}
		if (attributeNames.contains("public-read")) {
			model.put("supportPublicRead", Boolean.TRUE);
		}

		return model;
	}
}
