/*
 * Runs the shared project change-set import tests with the svn provider type and null as the
 * unknown-action value. It adds one case: a project whose preferences point to a repository that
 * has only a host and no URL must yield no SCM repository from scmProjectManager.
 */
package com.oblavel.codebeamer.scm.provider.svn.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.test.AbstractScmProjectChangeSetImportTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

public class ScmSvnProjectChangeSetImportTests extends AbstractScmProjectChangeSetImportTests {

	@Override
	protected String getUnknownAction() {
		return null;
	}
	
	@Override
	public String getProviderType() {
		return "svn";
	}

	/**
	 * initialize with a wrong repository URL
	 */
	public void testWrongRepositoryData() throws Exception {
		
		// The project and its preferences are stored through the DAOs so that findScmRepository
		// works on persisted data.
		ProjectDto project = TestObjectFactory.createProject();
		project.setCreatedBy(getProjectAdmin());
		project.setSyncOptions(getProviderType());
		projectDao.create(project);
		

		// Only the host is set and the repository URL stays empty, so no repository can be
		// derived.
		ScmRepositoryDto repository = new ScmRepositoryDto();
		repository.setHost("localhost");
		
		ProjectPreferencesDto preferences = new ProjectPreferencesDto();
		preferences.setRepository(repository);
		preferences.setProject(project);
		projectPreferencesDao.create(preferences);

		assertNull(scmProjectManager.findScmRepository(project.getId(), false));
	}
}
