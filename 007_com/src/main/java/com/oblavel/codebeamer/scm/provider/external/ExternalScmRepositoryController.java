/*
 * Fits a repository kept outside this server into the common SCM controller framework. The
 * constructor derives the hooks and config directory names from the provider's discriminator. It
 * then builds a DynamicExternalScmProvider from the same repository record and provider
 * description. Create and load do nothing, and the validator accepts everything. What users see is
 * shaped only by module visibility and a fixed permission list.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.controller.validators.scm.AbstractRepositoryValidator;
import com.oblavel.codebeamer.controller.validators.scm.IRepositoryPropertiesForm;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ExternalScmRepositoryController extends ScmRepositoryControllerImpl<DynamicExternalScmProvider, ScmRepository<?>> {

    /**
     * This read-only list is returned as the same shared instance by getVisiblePermissions, so a
     * caller that tries to add to it gets an UnsupportedOperationException.
     */
    private static final List<ScmRepositoryPermission> VISIBLE_PERMISSIONS = Collections
            .unmodifiableList(Arrays.asList(ScmRepositoryPermission.scm_repository_admin, ScmRepositoryPermission.scm_repository_browse,
                    ScmRepositoryPermission.scm_repository_push, ScmRepositoryPermission.scm_repository_update_changeset_own,
                    ScmRepositoryPermission.scm_repository_update_changeset));

    private static final String[] ATTRIBUTES = new String[] { "repository", "update", "public-read", "possible-to-manage" };

    private ScmRepositoryDto repositoryDto;

    private SupportedExternalScmProvider supportedExternalScmProvider;

    public ExternalScmRepositoryController(final ScmRepositoryDto repo, final SupportedExternalScmProvider provider) {
        // Example: a discriminator of abc gives a hooks path of /.abc/hooks, and the next line
        // sets the config directory to /.abc.
        super(ATTRIBUTES, "/." + provider.getDiscriminator() + "/hooks");
        this.setConfigDirectory("/." + provider.getDiscriminator());
        this.repositoryDto = repo;
        this.supportedExternalScmProvider = provider;
        // The provider is built from the two fields just assigned, so they must be set before this
        // call or it would receive nulls.
        this.setProvider(new DynamicExternalScmProvider(repositoryDto, supportedExternalScmProvider));
        this.cbPaths = CBPaths.getInstance();
        this.userDao = UserDaoImpl.getInstance();
    }

    /**
     * Creation does nothing here: no storage is set up and the template argument is ignored.
     */
    @Override
    public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
        // noop
    }

    /**
     * Importing a dump does nothing; the file and progress monitor are never read or updated.
     */
    @Override
    public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
        // noop
    }

    @Override
    public Validator getValidator() {
        // Each call creates a fresh validator instance.
        return new ExternalScmValidator();
    }

    /**
     * Every override is empty, so form validation adds no errors and none of the ping checks
     * contacts the repository or reports a failure.
     */
    public static class ExternalScmValidator extends AbstractRepositoryValidator {
        @Override
        protected void doValidate(IRepositoryPropertiesForm form, Errors errors) {
            // noop
        }

        @Override
        protected void ping(ScmRepository scmRepository, ScmProvider provider, ScmRepositoryDto repo, Errors errors) throws ScmException {
            // noop
        }

        @Override
        protected void ping(IRepositoryPropertiesForm scmForm, Errors errors) {
            // noop
        }

        @Override
        protected void ping(String user, String pwd, ScmRepositoryDto repo, Errors errors) {
            // noop
        }
    }

    @Override
    public boolean isVisibleModule(ScmRepositoryManagerController.Module module, UserDto user, ScmRepositoryDto repo) {
        final boolean visible;
        // The files, forks and pull-requests modules are hidden for every user and repository. Any
        // other module, including any later added to the enum, falls through to the default case
        // and is visible.
        switch (module) {
        case files:
        case forks:
        case pullrequests:
            visible = false;
            break;
        default:
            visible = true;
            break;
        }
        return visible;
    }

    @Override
    public List<ScmRepositoryPermission> getVisiblePermissions() {
        return VISIBLE_PERMISSIONS;
    }
}
