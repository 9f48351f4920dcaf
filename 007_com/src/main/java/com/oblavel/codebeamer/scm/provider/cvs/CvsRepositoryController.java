/*
 * Configures CVS repositories for the generic repository controller. It hands the base class the
 * list of attribute names and supplies the injected CvsValidator and this class's logger through
 * the overridden getters. Creating a repository does nothing here, and loading one from a dump
 * file is not supported.
 */
package com.oblavel.codebeamer.scm.provider.cvs;

import com.oblavel.codebeamer.controller.validators.scm.CvsValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

/**
 * Holds attributes for configuring the CVS repository
 */
public class CvsRepositoryController extends ScmRepositoryControllerImpl<CvsExeScmProvider, ScmRepository<?>> {

	/**
	 * Attribute names passed to the base constructor together with null.
	 */
	private static final String[] ATTRIBUTES = new String[] { "repository", "protocol", "host", "port", "package", "tag", "synchronization",
			"checkout", "update" };

	private static final Logger log = Logger.getLogger(CvsRepositoryController.class);

	@Autowired
	private CvsValidator validator;

	public CvsRepositoryController() {
		super(ATTRIBUTES, null);
	}

	@Override
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
	}

	@Override
	public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
		// Always throws, so loading from a dump is not available for CVS repositories.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public Validator getValidator() {
		return validator;
	}


}
