/*
 * Starts synchronization of a repository for the current user by calling
 * RepositorySyncJob.synchronizeRepository with the given id, then redirects to the repository's
 * page.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySyncJob;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScmRepositorySynchronizeController {

	@RequestMapping(value = "/proj/scm/repository/synchronize", method = RequestMethod.GET)
	public String synchronizeScmRepository(final HttpServletRequest request,
			@RequestParam("repositoryId") final Integer repositoryId, final Model model) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ScmRepositoryDto repo = RepositorySyncJob.synchronizeRepository(request, user, repositoryId, null);

		// A null result from the job gives an info message and a redirect to the site root instead
		// of the repository page.
		if (repo == null) {
			GlobalMessages.getInstance(request).info("Can not start SCM synchronization, "
					+ "because repository is unknown, or user has no access to this repository!");

			return "redirect:/";
		}
		return "redirect:" + repo.getUrlLink();
	}

}
