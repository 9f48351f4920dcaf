/*
 * Handles two repository requests: a POST that deletes a repository through the manager and
 * redirects with a global message, and an AJAX GET that returns as JSON the branches of a
 * repository holding changes that could be merged into its parent. Both read the current user from
 * the request, but only the delete passes that user to the manager call that does the work.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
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
	 * Deletes the repository and redirects to the project's repository list.
	 * @param request
	 * @return redirect target
	 */
	@RequestMapping(value = "/proj/scm/repository/delete", method = RequestMethod.POST)
    public String deleteRepository(HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId
    		) throws AccessRightsException, IllegalArgumentException, ScmException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);

        // A null result from the manager counts as a failed delete, which sends the user back to
        // the repository page; on success the deleted repository's project id selects that
        // project's repository list.
        ScmRepositoryDto repositoryDeleted = scmRepositoryManager.delete(user, repositoryId);
        if (repositoryDeleted == null) {
			globalMessages.warn("scm.repository.delete.repository.failed");
        	return "redirect:/repository/" + repositoryId;
        } else {
			globalMessages.info("scm.repository.delete.repository.successful", repositoryDeleted.getName());
        	// For example, a deleted repository whose project id is 5 redirects to
        	// /proj/5/scm/repositories.
        	return "redirect:/proj/" + repositoryDeleted.getProject().getId() + "/scm/repositories";
        }
    }
	
    @RequestMapping(value = "/ajax/proj/scm/repository/hasChanges", method = RequestMethod.GET)
    public View checkRepositoryHasChangesComparedToParent(HttpServletRequest request,
            @RequestParam("repositoryId") Integer repositoryId)
                    throws ScmException, JsonGenerationException, JsonMappingException, IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ScmRepositoryDto repository = scmRepositoryManager.findById(user, repositoryId);

        // Starts as an empty list, so an unknown repository or one without a parent yields an
        // empty JSON array instead of an error.
        List<String> branchesWithChanges = new ArrayList<String>();
        if (repository != null && repository.getParentId() != null) {
            branchesWithChanges = scmRepositoryManager.getBranchesContainsMergeableChanges(repository.getId(), repository.getParentId());
        }

        return new JsonView().setJsonObject(branchesWithChanges, true);
    }
}
