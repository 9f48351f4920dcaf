/*
 * Shows and saves the properties dialog of a repository. Both the GET and the POST first load the
 * repository through findRepositoryAndVerifyPermissions, which requires the scm_repository_admin
 * permission. The GET picks a command class by whether the repository is locally managed, fills it
 * from the repository, and adds tag and package capability flags taken from the provider
 * controller. The POST applies the bound command to a clone of the repository, regenerates
 * configuration for locally managed repositories and stores the result. When the source package or
 * tag of an external repository changed, the popup closes toward the synchronize page instead of
 * the repository page.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class EditRepositoryPropertiesController {

    @Autowired
    ScmRepositoryManager scmRepositoryManager;

    /**
     * Finds a repository and throws exception if user does not have
     * sufficient permissions.
     *
     * @param user
     * @param repositoryId
     * @return
     * @throws AccessRightsException if user does not have sufficient permissions
     */
    private ScmRepositoryDto findRepositoryAndVerifyPermissions(UserDto user, Integer repositoryId) throws AccessRightsException {
        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
        // A missing repository raises the same access error as a missing permission, so callers
        // never receive null.
        if (repository == null || !scmRepositoryManager.hasUserPermission(user, repository, new String[]{"scm_repository_admin"})) {
            throw new AccessRightsException();
        }
        return repository;
    }


    @RequestMapping(value = "/proj/scm/repository/properties", method = RequestMethod.GET)
    public String viewRepositoryProperties(HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId, Model model)
            throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ScmRepositoryDto repository = findRepositoryAndVerifyPermissions(user, repositoryId);

        addCapabilitiesToModel(model, repository);

        RepositoryPropertiesCommand command = null;
        // Locally managed repositories get the base command; all others get the external variant,
        // which also carries URL, user, password and source package.
        if (repository.isLocalManagedRepository()) {
            command = new RepositoryPropertiesCommand();
        } else {
            command = new ExternalRepositoryPropertiesCommand();
        }
        command.setRepository(repository);
        command.readFromRepository(repository);

        model.addAttribute("command", command);
        model.addAttribute("distributed", scmRepositoryManager.getController(repository).isDistributed());

        return "/scm/properties.jsp";
    }


    @RequestMapping(value = "/proj/scm/repository/properties", method = RequestMethod.POST)
    public String updateRepositoryProperties(
            HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId,
            @ModelAttribute("command") @Valid ExternalRepositoryPropertiesCommand command,
            Model model
            ) throws AccessRightsException {
        // Without a "submit" parameter nothing is loaded or saved, and the popup just returns to
        // the repository page.
        if (request.getParameter("submit") != null) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            ScmRepositoryDto repository = findRepositoryAndVerifyPermissions(user, repositoryId);
            // All edits below go to this clone, and the clone is what updateRepositoryProperties
            // stores.
            repository = repository.clone();

            boolean isCvs = repository.getType().equals(ScmRepositoryType.cvs.name());
            // For CVS the form's package is compared with the repository's source package, for
            // other types with its tag. Both sides are trimmed and null counts as empty, so "
            // trunk " against "trunk" is not a change.
            String originalPackage = StringUtils.trimToEmpty(isCvs ? repository.getSourcePackage() : repository.getTag());
            boolean refresh = !StringUtils.trimToEmpty(command.getSourcePackage()).equals(originalPackage);

            // A changed package or tag forces a fresh checkout: the form's credentials are written
            // into the URL, synchronization switches to checkout and incremental history import is
            // turned off.
            if (refresh)
            {
                updateUrl(repository, command.getUser(), command.getPassword());
                repository.setSynchronizationMethod("checkout");
                repository.setIncrementalHistoryImport(false);
            }

            // Configuration is generated after the command values are applied, so it reflects the
            // new properties.
            command.saveToRepository(repository);
            if (repository.isLocalManagedRepository()) {
                scmRepositoryManager.getController(repository).generateConfiguration(repository);
            }

            scmRepositoryManager.updateRepositoryProperties(user, repository);

            if (!repository.isLocalManagedRepository() && refresh) {
                String url = "/proj/scm/repository/synchronize.spr?repositoryId=" + repository.getId();
                return "/menu/closeInlinePopup.jsp?targetURL=" + url;
            }
        }

        return "/menu/closeInlinePopup.jsp?targetURL=/repository/" + repositoryId;
    }

    private void updateUrl(ScmRepositoryDto repository, String user, String password) {
        String replacand = StringUtils.substringBetween(repository.getRepositoryURL(), "//", "@");

        String newUrl = StringUtils.replaceOnce(
                repository.getRepositoryURL(),
                replacand,
                user + (StringUtils.trimToNull(password) == null ? "" : ":" + password));

        repository.setRepositoryURL(newUrl);
    }


    /**
     * The supportsTag and supportsPackage flags are added only when the provider lists the "tag"
     * or "package" attribute; otherwise they are left out of the model.
     */
    private void addCapabilitiesToModel(Model model, ScmRepositoryDto repository) {
        ScmRepositoryController controller = scmRepositoryManager.getController(repository);

        Set<String> attributeNames = controller.getAttributeNames();

        if (attributeNames.contains("tag")) {
            model.addAttribute("supportsTag", Boolean.TRUE);
        }

        if (attributeNames.contains("package")) {
            model.addAttribute("supportsPackage", Boolean.TRUE);
        }
    }
}
