/*
 * Configures the Perforce repository controller: it hands the repository attribute names to the
 * base controller, supplies the injected validator, lists the permissions shown for Perforce
 * repositories, and wraps provider repositories in PerforceScmRepository objects that also carry
 * the repository's encoding. Creating a repository needs no work for Perforce, so create does
 * nothing.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.controller.validators.scm.PerforceValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

/**
 * Controller to manage a Perforce repository.
 */
public class PerforceSCMController extends ScmRepositoryControllerImpl<PerforceExeScmProvider, PerforceScmRepository>
		implements ScmRepositoryController<PerforceScmRepository> {
	private static final Logger logger = Logger.getLogger(PerforceSCMController.class);

	/**
	 * Attribute names passed to the base controller in the constructor; "package" is the one
	 * getDepotPath reads the depot path from.
	 */
	private static final String[] ATTRIBUTES = new String[]{"repository", "package", "user", "password"};
	/**
	 * Must stay equal to the "package" entry in ATTRIBUTES, or getDepotPath will read an attribute
	 * that is never set.
	 */
	private static final String DEPOT_PATH_ATTRIBUTE = "package";
	/**
	 * Built once and wrapped as unmodifiable, so every call to getVisiblePermissions returns the
	 * same list and callers cannot change it.
	 */
	private static final List<ScmRepositoryPermission> VISIBLE_PERMISSIONS =
			Collections.unmodifiableList(Arrays.asList(ScmRepositoryPermission.scm_repository_admin,
					ScmRepositoryPermission.scm_repository_browse
					, ScmRepositoryPermission.scm_repository_push
					, ScmRepositoryPermission.scm_repository_update_changeset_own
					, ScmRepositoryPermission.scm_repository_update_changeset
					));

	@Autowired
	private PerforceValidator perforceValidator;

	/**
	 * Returns null for a null repository; otherwise returns the "package" attribute as a String.
	 */
	public static String getDepotPath(ScmRepositoryDto repo) {
		if (repo == null) {
			return null;
		}

		return repo.getAttributeAs(DEPOT_PATH_ATTRIBUTE, String.class);
	}

	public PerforceSCMController() {
		// Registers the Perforce attribute names with the base controller.
		super(ATTRIBUTES, null);
	}

	/**
	 * Restore a certain state of code into the newly created (empty) repository.
	 *
	 */
	@Override
	public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor)
			throws ScmException, IOException {
		logger.warn("Implement load() for:" + repository);
	}

	/**
	 * Create a new empty repository; nothing to do for Perforce.
	 *
	 * @param repository the data people entered in the gui
	 * @param template optional template to use when setting up the repository configuration
	 */
	@Override
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template)
			throws ScmException {
	}

	/**
	 * Returns the Perforce validator.
	 */
	@Override
	public Validator getValidator() {
		// The validator arrives through the autowired field, so it is only set when the controller
		// is created as a Spring bean.
		return perforceValidator;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected PerforceScmRepository createScmRepository(ScmProviderRepository providerRepository) {
		// The cast requires the provider repository to be a PerforceScmProviderRepository; any
		// other type throws ClassCastException.
		return new PerforceScmRepository((PerforceScmProviderRepository)providerRepository);
	}

	@Override
	public PerforceScmRepository getScmRepository(ScmRepositoryDto repository, boolean includeModuleName)
			throws ScmException {
		PerforceScmRepository scmRepository = super.getScmRepository(repository, includeModuleName);
		// The encoding is copied from the repository settings onto the repository that the base
		// class returned, so each call returns it with the current encoding.
		scmRepository.setEncoding(repository.getEncoding());
		return scmRepository;
	}

	@Override
	public List<ScmRepositoryPermission> getVisiblePermissions() {
		return VISIBLE_PERMISSIONS;
	}
}
