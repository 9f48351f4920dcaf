/*
 * Serves the change history of one file in an SCM repository. The handler loads the repository and
 * checks the user's browse permission. It then queries the changelog on a copy of the repository
 * whose tag is set from the form's branch or tag filter. Branch names are collected when the
 * repository supports branches and tags on file listings. The sorted changelog, the branches and
 * the filename parsed from the path go into the model. SCM errors are logged and give an empty
 * changelog or no branch list instead of a failed request.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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

    /**
     * If the repository is missing or the user lacks browse permission, no model attributes are
     * added, but the same view is still returned.
     */
    @RequestMapping(value = "/scm/filelog", method = RequestMethod.GET)
    public String viewChangelog(HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId,
            @RequestParam("path") String path, @ModelAttribute("command") FileLogForm form, BindingResult result,
            Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);

        List<ScmChangeSet> changelog = null;

        if (repository != null
                && scmRepositoryManager.hasUserPermission(user, repository, new String[]{"scm_repository_browse"})) {

            // Asked of the stored repository before it is replaced by the clone below.
            boolean supportsBranchesTagsOnFileListing = scmRepositoryManager
                    .supportsBranchesTagsOnFileListing(repository);

            // create a clone of the repo, where the tag has been set to the filter condition
            repository = repository.clone();
            // trimToNull turns blank or whitespace-only input into null and trims other input,
            // e.g. " dev " becomes "dev".
            repository.setTag(StringUtils.trimToNull(form.getBranchOrTag()));

            try {
                // On ScmException the changelog stays null and is replaced by an empty list
                // further down.
                changelog = scmRepositoryManager.changeLog(repository, path, false);
            } catch (ScmException e) {
                logger.warn(
                        "Error when loading changelog for file <" + path + "> in repository <" + repositoryId + ">", e);
            }

            List<String> branches = null;

            if (supportsBranchesTagsOnFileListing) {
                try {
                    // collect the branch names of the repository
                    List<ScmSymbol> scmBranches = scmRepositoryManager.findBranchesByRepository(repository);

                    // A null or empty result, or an exception, leaves branches null in the model.
                    if (scmBranches != null && !scmBranches.isEmpty()) {
                        branches = new ArrayList<String>();

                        for (ScmSymbol branch : scmBranches) {
                            branches.add(branch.getName());
                        }
                    }
                } catch (ScmException e) {
                    logger.warn("Couldn't load branches of <" + repository + ">", e);
                }
            }

            // If changeLog is still null, then we return an empty collection.
            if (changelog == null) {
                changelog = new ArrayList<ScmChangeSet>(0);
            } else {
                // copy the list in order to sort it, since it may be immutable
                changelog = new ArrayList<ScmChangeSet>(changelog);
                ScmUtils.sortChangeSet(changelog);
            }

            ScmRepositoryManager.PathParts pp = new ScmRepositoryManager.PathParts(path);
            // Only a null filter is filled from the path. The clone's tag was already set above,
            // so this value reaches the form and model but not the changelog query.
            if (form.getBranchOrTag() == null)
                form.setBranchOrTag(pp.getBranchOrTag());

            model.addAttribute("changelog", changelog);
            model.addAttribute("repository", repository);
            model.addAttribute("branches", branches);
            model.addAttribute("branchOrTag", form.getBranchOrTag());
            model.addAttribute("filename", pp.getFilename());
            model.addAttribute("supportsBranches", supportsBranchesTagsOnFileListing);
        }

        return "/sources/sccFileLog.jsp";
    }

}
