/*
 * Drives the fork dialog of a repository. The GET checks the scm_repository_fork permission and
 * refuses while synchronization subtasks are unfinished or when the provider cannot fork;
 * otherwise it shows a ForkForm filled from the parent. The POST validates the form with
 * ForkValidator, which initBinder installs, and checks the synchronization state again. It then
 * builds the fork from the parent and hands it to the manager to initialize and store, then opens
 * the synchronize page for the new repository. A POST carrying _cancel goes to its own handler,
 * which only closes the popup toward the parent.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.AbstractRepositorySynchJob;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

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
        // Installs ForkValidator as this controller's binder validator, so @Valid on ForkForm runs
        // it.
        binder.setValidator(this.validator);
    }


    @RequestMapping(value = "/scm/fork", method = RequestMethod.GET)
    public String showForkForm(HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId, Model model) throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
        // For an unknown id no form is added, and the fork page is still returned.
        if (repository != null) {
            if (!scmRepositoryManager.hasUserPermission(user, repository, new String[]{"scm_repository_fork"})) {
                throw new AccessRightsException("User " + user + " can not fork repository");
            }

            // While the repository is still synchronizing, a fork is refused and the popup closes
            // back to the repository with a warning.
            boolean isSynchRunning = AbstractRepositorySynchJob.hasNotFinishedSubtasks(request.getSession().getServletContext(), repository);
            if (isSynchRunning) {
                GlobalMessages.getInstance(request).warn("scm.repository.fork.synch.running");
                return "/menu/closeInlinePopup.jsp?targetURL=" + repository.getUrlLink();
            }

            ScmRepositoryController ctrl = scmRepositoryManager.getController(repository);
            if (!ctrl.canFork(repository) && !ctrl.canFork(repository)) {
                // The message key ends with the repository type; for a CVS repository, for
                // example, it ends in "cannot.fork.cvs".
                GlobalMessages.getInstance(request).error("scm.repository.fork.cannot.fork." + repository.getType());
                return "/menu/closeInlinePopup.jsp?targetURL=" + repository.getUrlLink();
            }

            ForkForm form = new ForkForm();
            form.setRepository(repository);
            form.readFromRepository(repository);
            model.addAttribute("command", form);
        }

        return "/scm/fork.jsp";
    }

    @RequestMapping(value = "/scm/fork", method = RequestMethod.POST)
    public String createFork(
            HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId,
            @ModelAttribute("command") @Valid ForkForm form, BindingResult result, Model model
            ) throws IllegalArgumentException, AccessRightsException {
        // The form goes into the model first, so the view can redisplay the user's input on every
        // return path below.
        model.addAttribute("command", form);

        UserDto user = ControllerUtils.getCurrentUser(request);

    	ScmRepositoryDto parent = scmRepositoryManager.findById(repositoryId);
    	if (parent == null) {
			GlobalMessages.getInstance(request).warn("scm.repository.fork.failed.message");
            // An unknown parent id queues a warning and is then reported as an access error.
            throw new AccessRightsException();
    	}

        boolean isSynchRunning = AbstractRepositorySynchJob.hasNotFinishedSubtasks(request.getSession().getServletContext(), parent);
        if (isSynchRunning) {
            GlobalMessages.getInstance(request).warn("scm.repository.fork.synch.running");
            return "redirect:" + parent.getUrlLink();
        }

        // Validation errors are checked only after the synchronization test. The parent is set on
        // the form again before the fork page is redisplayed.
        if (result.hasErrors()) {
        	form.setRepository(parent);
        	return "/scm/fork.jsp";
        }

        // The fork starts from the parent's values, and the form then overrides them. Its id is
        // read only after initializeAndStoreFork stores it.
        ScmRepositoryDto fork = new ScmRepositoryDto(parent);
        form.saveToRepository(fork);

        scmRepositoryManager.initializeAndStoreFork(user, parent, fork);

        String url = "/proj/scm/repository/synchronize.spr?repositoryId=" + fork.getId();
        return "/menu/closeInlinePopup.jsp?targetURL=" + url;
    }

    /**
     * Spring picks this handler over createFork when the request has a _cancel parameter. The form
     * is still bound, but the result is ignored.
     */
    @RequestMapping(value = "/scm/fork", method = RequestMethod.POST, params = "_cancel")
    public String cancelCreateFork(
            HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId,
            @ModelAttribute("command") @Valid ForkForm form, BindingResult result, Model model
            ) {
        ScmRepositoryDto parent = scmRepositoryManager.findById(repositoryId);

        return "/menu/closeInlinePopup.jsp?targetURL=" + parent.getUrlLink();
    }
}
