/*
 * Starts a background synchronization of one SCM repository on request, then sends the browser
 * back to that repository's page. The repository lookup takes the user into account. If the lookup
 * fails, the handler shows an info message and redirects to the site root instead.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySyncJob;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * SCM repository synchronize controller
 *
 * This controller is for requesting a synchronize of SCM repositories.
 */
@Controller
public class ScmRepositorySynchronizeController {

    private static final Logger logger = Logger.getLogger(ScmRepositorySynchronizeController.class);

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;


    /**
     * The method called to perform the synchronization of a repository
     *
     * @param request
     * @param repositoryId   the ID of repository to sync
     */
    @RequestMapping(value = "/proj/scm/repository/synchronize", method = RequestMethod.GET)
    public String synchronizeScmRepository(HttpServletRequest request,
            @RequestParam("repositoryId") Integer repositoryId, Model model) {

        UserDto user = ControllerUtils.getCurrentUser(request);
        // A null result covers both an unknown id and a repository the user cannot access, and the
        // message below reports both cases together.
        ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);

        if (repo == null) {
            GlobalMessages.getInstance(request).info("Can not start SCM synchronization, because repository is unknown, or user has no access to this repository!");
            return "redirect:/";
        }

        // Without synchronize permission nothing is started and nothing is logged, but the
        // redirect below still happens.
        if (scmRepositoryManager.canSynchronizeRepository(user, repo)) {
            // getSession() creates a session if the request has none, so this line always yields a
            // servlet context.
            ServletContext servletContext = request.getSession().getServletContext();
            // Whether the job started is only logged; the user is redirected the same way in both
            // cases.
            boolean started = RepositorySyncJob.runInBackground(servletContext, request, user, repo, null, true);

            logger.info("Repository synchronization is " + (started ? "started" : "failed to start") + " for repository:" + repo);
        }

        return "redirect:" + repo.getUrlLink();
    }

}
