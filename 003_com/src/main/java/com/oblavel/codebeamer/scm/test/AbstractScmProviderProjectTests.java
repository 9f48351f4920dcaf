package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;

/**
 * Base class for all SCM Tests with Project but without ProjectDto based RepositoryDto
 * 
 */
public abstract class AbstractScmProviderProjectTests extends AbstractProjectPersistenceTests {
	protected ScmManager scmManager;
	protected ScmProjectManager scmProjectManager;

	public abstract String getProviderType();

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		String projectsDir = CBPaths.getInstance().getProjectsDir();
		// Builds <projectsDir>/<projectId>/src, e.g. projects/12/src for project 12.
		File projectSrcDir = new File(projectsDir + File.separatorChar + getProject().getId() + File.separatorChar + "src");
		// The project's src directory is removed before the tests run, so nothing left by an
		// earlier run is picked up.
		Common.rmdir(projectSrcDir);
	}

	/**
	 * @return the scmManager
	 */
	public ScmManager getScmManager() {
		return scmManager;
	}

	/**
	 * @param scmManager
	 *            the scmManager to set
	 */
	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	/**
	 * @return the scmProjectManager
	 */
	public ScmProjectManager getScmProjectManager() {
		return scmProjectManager;
	}

	/**
	 * @param scmProjectManager
	 *            the scmProjectManager to set
	 */
	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}
}
