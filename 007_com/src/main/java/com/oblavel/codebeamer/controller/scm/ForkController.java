/*
 * Serves the popup for forking a repository. A GET shows a ForkForm filled in from the parent
 * repository. A POST validates the form with ForkValidator and stores the fork. A POST that
 * carries _cancel only closes the popup. The GET and the create POST both look up the repository
 * by repositoryId, require the scm_repository_fork permission and stop while a synchronization of
 * the parent still has unfinished subtasks. After a successful fork, the popup closes onto the
 * synchronization URL of the new repository.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.AbstractRepositorySynchJob;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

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
public class ForkController {


	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private ForkValidator validator;

	@InitBinder
    protected void initBinder(WebDataBinder binder) {
    	binder.setValidator(validator);
    }

	/**
	 * If no repository is found for the id and the permission check does not throw, fork.jsp is
	 * rendered with no command attribute in the model.
	 */
	@RequestMapping(value = "/scm/fork", method = RequestMethod.GET)
	public String showForkForm(HttpServletRequest request,
			@RequestParam("repositoryId") Integer repositoryId, Model model)
			throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
		if (!scmRepositoryManager.hasUserPermission(user,repository, new EntityPermission[]{ScmRepositoryPermission.scm_repository_fork})) {
			throw new AccessRightsException("User "+user+" can not fork repository");
		}

		if (repository != null) {
			// Forking is not offered while the parent's synchronization job has unfinished
			// subtasks; the popup closes back to the parent with a warning.
			boolean isSynchRunning = AbstractRepositorySynchJob.hasNotFinishedSubtasks(request.getSession().getServletContext(), repository);
			if (isSynchRunning) {
				GlobalMessages.getInstance(request).warn("scm.repository.fork.synch.running");
				return "/menu/closeInlinePopup.jsp?targetURL=" + repository.getUrlLink();
			}
			ScmRepositoryController ctrl = scmRepositoryManager.getController(repository);

			// The provider controller decides whether the repository can be forked. The message
			// key ends with the repository type, so each type can have its own text.
			if (!ctrl.canFork(repository)) {
				GlobalMessages.getInstance(request).error("scm.repository.fork.cannot.fork." + repository.getType());
				return "/menu/closeInlinePopup.jsp?targetURL=" + repository.getUrlLink();
			}

			// The form keeps the parent because the view reads its type and URL.
			// readFromRepository then replaces the name with a timestamped default and clears the
			// description.
			final ForkForm form = new ForkForm();
			form.setRepository(repository);
			form.readFromRepository(repository);
			model.addAttribute("command", form);
		}

		return "/scm/fork.jsp";
	}

	@RequestMapping(value = "/scm/fork", method = RequestMethod.POST)
	public String createFork(final HttpServletRequest request,
							 @RequestParam("repositoryId") final Integer repositoryId,
							 @ModelAttribute("command") @Valid final ForkForm form,
							 final BindingResult result,
							 final Model model)
	throws IllegalArgumentException, AccessRightsException, ScmException, ChangeVetoedException {
		// Added first so that every view returned below, including the re-rendered form, gets the
		// bound form.
		model.addAttribute("command", form);

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ScmRepositoryDto parent = scmRepositoryManager.findById(repositoryId);

		// An unknown parent is reported with a warning and then handled as an access error.
		if (parent == null) {
			GlobalMessages.getInstance(request).warn("scm.repository.fork.failed.message");
			throw new AccessRightsException();
		}

		if (!scmRepositoryManager.hasUserPermission(user, parent, new EntityPermission[]{ScmRepositoryPermission.scm_repository_fork})) {
			throw new AccessRightsException("User "+user+" can not fork repository");
		}

		boolean isSynchRunning = AbstractRepositorySynchJob.hasNotFinishedSubtasks(request.getSession().getServletContext(), parent);
		if (isSynchRunning) {
			GlobalMessages.getInstance(request).warn("scm.repository.fork.synch.running");
			return "redirect:" + parent.getUrlLink();
		}

		// Validation errors are looked at only after the lookup, permission and synchronization
		// checks. The parent is set on the form again because getScmType and getRepositoryUrl read
		// it.
		if (result.hasErrors()) {
			form.setRepository(parent);
			return "/scm/fork.jsp";
		}

		// Passing TYPE as ignore-if-empty means that when the form's type resolves to null, the
		// fork keeps the type it was built with.
		final ScmRepositoryDto fork = new ScmRepositoryDto(parent);
		form.saveToRepository(fork, EnumSet.of(RepositoryPropertiesCommand.Property.TYPE));

		// A name conflict and an IllegalArgumentException both give the name-conflict warning and
		// go through showForkForm. That method checks access again and replaces the command
		// attribute with a fresh default form.
		try {
			scmRepositoryManager.initializeAndStoreFork(user, parent, fork);
		} catch (ArtifactNameConflictException ex) {
			GlobalMessages.getInstance(request).warn("scm.repository.fork.name.conflict", "repository", fork.getName(), parent.getName());
			return showForkForm(request, repositoryId, model);
		} catch (IllegalArgumentException ex) {
			GlobalMessages.getInstance(request).warn("scm.repository.fork.name.conflict", "repository", fork.getName(), parent.getName());
			return showForkForm(request, repositoryId, model);
		}

		// Uses the id the fork has after it has been stored.
		String url = "/proj/scm/repository/synchronize.spr?repositoryId=" + fork.getId();
		return "/menu/closeInlinePopup.jsp?targetURL=" + url;
	}

	/**
	 * Chosen over createFork when the POST carries _cancel, because its mapping is narrower. The
	 * form and binding result are not used; it only closes the popup back to the parent.
	 */
	@RequestMapping(value = "/scm/fork", method = RequestMethod.POST, params = "_cancel")
	public String cancelCreateFork(final HttpServletRequest request,
							 @RequestParam("repositoryId") final Integer repositoryId,
							 @ModelAttribute("command") @Valid final ForkForm form,
							 final BindingResult result,
							 final Model model) {
		final ScmRepositoryDto parent = scmRepositoryManager.findById(repositoryId);
		return "/menu/closeInlinePopup.jsp?targetURL=" + parent.getUrlLink();
	}
}
