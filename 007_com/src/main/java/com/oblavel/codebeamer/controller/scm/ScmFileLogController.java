/*
 * Shows the change history of one file in a repository. The path parameter is cut at its first
 * comma. If the repository exists and the user may browse it, a clone carrying the form's branch
 * or tag is used to load the changelog. When the provider supports branches on file listings, the
 * same clone is used to load the branch names. Load failures are logged and give an empty
 * changelog or no branch list instead of failing the request. Without access, sccFileLog.jsp gets
 * none of the model attributes.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.scm.PathParts;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScmFileLogController {
	private static Logger logger = Logger.getLogger(ScmFileLogController.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@RequestMapping(value = "/scm/filelog", method = RequestMethod.GET)
	public String viewChangelog(
			final HttpServletRequest request,
			@RequestParam("repositoryId") final Integer repositoryId,
			@RequestParam("path") final String path,
			@ModelAttribute("command") final FileLogForm form,
			final BindingResult result,
			final Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		String pathCorrected = path;
		// Only the part before the first comma is used, e.g. "trunk/a.txt,12" becomes
		// "trunk/a.txt".
		if (StringUtils.isNotBlank(pathCorrected) && pathCorrected.contains(",")) {
			pathCorrected = pathCorrected.substring(0, pathCorrected.indexOf(","));
		}

		ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
		List<ScmChangeSet> changelog = null;

		if (repository != null && scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[]{ScmRepositoryPermission.scm_repository_browse})) {
			// Asked of the repository as it was found, before the clone gets the form's tag.
			boolean supportsBranchesTagsOnFileListing = scmRepositoryManager.supportsBranchesTagsOnFileListing(repository);

			// The branch or tag is set on the clone, not on the instance findById returned; a
			// blank value becomes null.
			repository = repository.clone();
			repository.setTag(StringUtils.trimToNull(form.getBranchOrTag()));
			try {
				changelog = scmRepositoryManager.changeLog(repository, pathCorrected, false);
			} catch (ScmException e) {
				logger.warn("Error when loading changelog for file <" + pathCorrected + "> in repository <" + repositoryId + ">", e);
			}

			List<String> branches = null;
			// branches stays null when branch listing is unsupported, fails or finds no branches.
			if (supportsBranchesTagsOnFileListing) {
				try {
					final List<ScmSymbol> scmBranches = scmRepositoryManager.findBranchesByRepository(repository);

					if (scmBranches != null && !scmBranches.isEmpty()) {
						branches = new ArrayList<>();
						for (ScmSymbol branch : scmBranches) {
							branches.add(branch.getName());
						}
					}
				} catch (ScmException e) {
					logger.warn("Couldn't load branches of <" + repository + ">", e);
				}
			}

			// The view always gets a list: null becomes an empty list. Otherwise sorting is done
			// on a new ArrayList, so the list changeLog returned is not reordered.
			if (changelog == null) {
				changelog = new ArrayList<>(0);
			} else {
				changelog = new ArrayList<>(changelog);
				ScmUtils.sortChangeSet(changelog);
			}

			PathParts pp = new PathParts(pathCorrected);

			// A branch named in the path is preselected only when the form gave none and that name
			// is among the repository's branches.
			if (form.getBranchOrTag() == null && pp != null && pp.getBranchOrTag() != null && branches != null
					&& branches.contains(pp.getBranchOrTag())) {
				form.setBranchOrTag(pp.getBranchOrTag());
			}

			model.addAttribute("changelog", changelog);
			model.addAttribute("repository", repository);
			model.addAttribute("branches", branches);
			model.addAttribute("branchOrTag", form.getBranchOrTag());
			model.addAttribute("filename", pp.getFilePath());
			model.addAttribute("supportsBranches", supportsBranchesTagsOnFileListing);
		}

		return "/sources/sccFileLog.jsp";
	}

}
