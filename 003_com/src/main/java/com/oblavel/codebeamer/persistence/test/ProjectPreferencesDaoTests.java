/*
 * Integration tests for the project preferences DAO that create a project and its creator, then
 * save a preferences object and load it again with findByProjectId. Each check runs on what was
 * persisted. The managed-repository test takes one project through a chain of these round trips,
 * and each reloaded object carries the next change. cbPaths is injected through its setter and
 * must be set before that test builds a repository URL.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.util.List;

public class ProjectPreferencesDaoTests extends AbstractPersistenceTests {

	/**
	 * Set through setCbPaths. Only read to build a file URL inside the repository directory.
	 */
	private CBPaths cbPaths; 
	
	
	/**
	 * Test CRUD methods.
	 */
	public void testCrud() {
		// A null id gives null, but an unknown id such as -1 still gives a preferences object, so
		// lookups return defaults rather than null for any id that is not null.
		assertNull(projectPreferencesDao.findByProjectId(null));
		assertNotNull(projectPreferencesDao.findByProjectId(-1));

		ProjectDto project = TestObjectFactory.createProject();
		// The creator is stored before the project, and both are queued on garbage.
		userDao.create(project.getCreatedBy());
		projectDao.create(project);

		garbage.add(project.getCreatedBy());
		garbage.add(project);

		// Preferences can be found for a new project before any update has been made.
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(project.getId());		
		assertNotNull(preferences);
		
		// A fresh DTO, tied to the project only through setProject, is saved, so update must work
		// without an instance that was loaded first.
		preferences = new ProjectPreferencesDto();
		preferences.setProject(project);
		preferences.setXref(true);
		
		ScmRepositoryDto repository = new ScmRepositoryDto();
		preferences.setRepository(repository);
		
		repository.setCommitOnlyWithTaskId(true);
		repository.setSynchronizationMethod("update");
		repository.setIncrementalHistoryImport(true);
		repository.setSourcePackage(TestObjectFactory.getRandomString());		
		repository.setProtocol("my protocol");
		repository.setRepositoryURL("my URL");
		
		projectPreferencesDao.update(preferences);

        ProjectPreferencesDto preferences2 = projectPreferencesDao.findByProjectId(project.getId());
		
		assertNotNull(preferences2);
		// The reload must be a different object with matching properties, and the nested
		// repository bean is compared separately.
		assertNotSame(preferences, preferences2);		
		assertBeanEquals(preferences, preferences2);
		assertBeanEquals(preferences.getRepository(), preferences2.getRepository());
		
		projectPreferencesDao.deleteByProjectId(project.getId());
	}
	
	public void testIsManagedRepository() {
		ProjectDto project = TestObjectFactory.createProject();
		userDao.create(project.getCreatedBy());
		projectDao.create(project);

		garbage.add(project.getCreatedBy());
		garbage.add(project);

		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(project.getId());		
		assertNotNull(preferences);
		
		preferences = new ProjectPreferencesDto();
		preferences.setProject(project);
		preferences.setXref(true);
		preferences.setSourceCodeSymbols(true);
		
		ScmRepositoryDto repository = new ScmRepositoryDto();
		preferences.setRepository(repository);
		
		repository.setCommitOnlyWithTaskId(true);
		repository.setSynchronizationMethod("update");
		repository.setIncrementalHistoryImport(true);
		repository.setSourcePackage(TestObjectFactory.getRandomString());		
		repository.setProtocol("my protocol");
		repository.setRepositoryURL("my URL");
		
		projectPreferencesDao.update(preferences);

        // no managed repo
		
		ProjectPreferencesDto preferences2 = projectPreferencesDao.findByProjectId(project.getId());		
		repository = preferences2.getRepository();		
		// Only URL, protocol and sync settings are stored so far, with no user or password, so the
		// repository is not managed.
		assertFalse(repository.isManagedRepository());
		assertTrue(preferences2.isXref());
		assertTrue(preferences2.isSourceCodeSymbols());
		
		repository.setUser(project.getCreatedBy().getId().toString());
		preferences2.setXref(false);
		preferences2.setSourceCodeSymbols(false);

		projectPreferencesDao.update(preferences2);

        // still no managed repo, user set, but no password
		
		ProjectPreferencesDto preferences3 = projectPreferencesDao.findByProjectId(project.getId());		
		repository = preferences3.getRepository();		
		assertFalse(repository.isManagedRepository());
		assertFalse(preferences3.isXref());
		assertFalse(preferences3.isSourceCodeSymbols());
		
        // Together with the user set earlier, a password makes the repository managed on the next
        // reload.
        repository.setPassword("#");

        projectPreferencesDao.update(preferences3);

        // managed repo
        
		ProjectPreferencesDto preferences4 = projectPreferencesDao.findByProjectId(project.getId());		
		repository = preferences4.getRepository();		
		assertTrue(repository.isManagedRepository());
		
		// Clearing the password turns managed off again.
		repository.setPassword(null);

        projectPreferencesDao.update(preferences4);

        // no managed repo
        
    	ProjectPreferencesDto preferences5 = projectPreferencesDao.findByProjectId(project.getId());		
        repository = preferences5.getRepository();       
        assertFalse(repository.isManagedRepository());

        String urlPrefix = "file://" + ( ( File.separatorChar == '\\' ) ? "/" : "" );
        String repositoryDir = cbPaths.getRepositoryDir().getAbsolutePath().replace('\\', '/');
        
        // A URL under the repository directory makes the repository managed even though no
        // password is set.
        repository.setRepositoryURL(urlPrefix + repositoryDir + "/hello" );

        projectPreferencesDao.update(preferences5);

        // managed repo
        
        ProjectPreferencesDto preferences6 = projectPreferencesDao.findByProjectId(project.getId());       
        repository = preferences6.getRepository();       
        assertTrue(repository.isManagedRepository());
        
        projectPreferencesDao.deleteByProjectId(project.getId());
	}

	/**
	 * Checks some queries inside ProjectPreferencesDao
	 */
	public void testManagedRepositoryQueries() {
		// This only checks that both flag values and an SCM type filter return a list. The
		// contents are not checked.
		List<ProjectPreferencesDto> list = projectPreferencesDao.findAllWithManagedRepository(true);
		assertNotNull(list);
		
		list = projectPreferencesDao.findAllWithManagedRepository(false);
		assertNotNull(list);

		list = projectPreferencesDao.findAllWithScmType("SVN");
		assertNotNull(list);
	}	

    /**
     * @param cbPaths the cbPaths to set
     */
    public void setCbPaths(CBPaths cbPaths) {
        this.cbPaths = cbPaths;
    }
}
