/*
 * Deletes an SCM repository together with its direct child repositories, and reports as JSON which
 * branches of a repository have mergeable changes against its template. Deletion looks up the
 * repository and its children before removing anything. It then removes the parent first and each
 * child after it. A vetoed change sends the user back to the repository with a warning; otherwise
 * the user lands on the project's repository list with a success message.
 */
package com.oblavel.codebeamer.controller.scm;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

@Controller
public class DeleteRepositoryController {

	@Autowired
	ScmRepositoryManager scmRepositoryManager;


	/**
	 * POST only. The repository entity and its child list are read before removal, so the name,
	 * project id and link used after deletion come from these earlier lookups.
	 */
	@RequestMapping(value = "/proj/scm/repository/delete", method = RequestMethod.POST)
	public String deleteRepository(final HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId) throws AccessRightsException, IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		ScmRepositoryDto repositoryDeleted  = scmRepositoryManager.findById(user, repositoryId);
		//check whether the deleted repository has children
		List<ScmRepositoryDto> findByProjectAndParent = scmRepositoryManager.findByProjectAndParent(user, repositoryDeleted.getProject().getId(), repositoryId);
		try {
			//first delete the parent repository
			scmRepositoryManager.remove(user, repositoryId, request);
			//then delete the child repositories if any - an exception in the middle can cause deleting only a portion of the repositories
			for (ScmRepositoryDto scmRepositoryDto : findByProjectAndParent) {
				// Each child is removed by id with the same user and request as the parent.
				scmRepositoryManager.remove(user, scmRepositoryDto.getId(), request);
			}
		} catch (ChangeVetoedException ex) {
			globalMessages.warn("scm.repository.delete.repository.failed");

			return "redirect:" + repositoryDeleted.getUrlLink();
		}
		// The repository name is the message argument. The redirect path is built from the project
		// id taken before deletion.
		globalMessages.info("scm.repository.delete.repository.successful", repositoryDeleted.getName());

		return "redirect:/proj/"+ repositoryDeleted.getProject().getId() +"/scm/repositories";
	}

	/**
	 * Returns the branches of the repository that have mergeable changes compared to its template repository.
	 */
	@RequestMapping(value = "/ajax/proj/scm/repository/hasChanges", method = RequestMethod.GET)
	public View checkRepositoryHasChangesComparedToParent(final HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId) throws ScmException, JsonGenerationException, JsonMappingException, IOException {
		// The list starts empty, so a missing repository, or one without a template id, serializes
		// as an empty JSON array instead of an error.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = scmRepositoryManager.findById(user, repositoryId);
		List<String> branchesWithChanges = new ArrayList<String>();

		if (repository != null && repository.getTemplateId() != null) {
			branchesWithChanges = scmRepositoryManager.getBranchesContainsMergeableChanges(repository.getId(), repository.getTemplateId());
		}

		return new JsonView().setJsonObject(branchesWithChanges, true);
	}
}
