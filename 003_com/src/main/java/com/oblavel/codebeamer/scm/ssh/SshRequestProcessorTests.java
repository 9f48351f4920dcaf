/*
 * Base fixture for SSH processor tests, specialised per SCM by getType. onSetUp wires the
 * processor from the application context and takes the admin user and project. It then creates a
 * managed repository of that type and stores it in the project's preferences, so the processor's
 * preferences lookup finds it by directory name. The derived repositoryName and repositoryPath are
 * what subclasses put in commands and expected replies, and tearDown deletes that directory.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public abstract class SshRequestProcessorTests extends AbstractProjectPersistenceTests {

	/**
	 * Created directly, so it has no DAOs or license code until autoWire in onSetUp injects them
	 * through its setters.
	 */
	protected SshRequestProcessor sshRequestProcessor = new SshRequestProcessor();

	private ProjectPreferencesDao projectPreferencesDao;

	protected UserDto user;
	protected ProjectDto project;
	protected String repositoryName;
	protected String repositoryPath;

	@Override
	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		ControllerUtils.autoWire(sshRequestProcessor, getApplicationContext());

		user = getProjectAdmin();

		project = getProject();
		project.setCreatedBy(user);

		String type = getType();

		// Stores the last path segment. That is the name the tests pass after -R, and the
		// processor compares it with the last segment of the stored repository URL.
		repositoryName = createManagedRepository(type, getRepositoryName());

		// setSyncOptions and the projectDao update run after the repository is created.
		project.setSyncOptions(type);
		projectDao.update(project);
	}

	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();

		if (StringUtils.isNotBlank(repositoryPath)) {
			FileUtils.deleteDirectory(new File(repositoryPath));
		}
	}

	protected abstract String getType();

	protected String getRepositoryName() {
		return project.getName() + "." + StringUtils.lowerCase(getType());
	}

	private String createManagedRepository(String type, String name) throws CodebeamerException {
		ManagedRespositoryConfiguration repositorySetup = ManagedRespositoryConfiguration.getInstance(project.getId(), type);

		ScmProjectSettingsForm form = new ScmProjectSettingsForm();
		form.setRepositoryName(name);

		repositorySetup.createProject(form, null);

		ScmRepositoryDto repository = new ScmRepositoryDto();

		repository.setSynchronizationMethod(form.getSyncMode());
		repository.setHost(form.getHost());
		repository.setProtocol(form.getProtocol());
		repository.setUser(form.getUser());
		repository.setPassword(form.getPassword());
		repository.setRepositoryURL(form.getRepository());
		repository.setSourcePackage(form.getScmPackage());
		repository.setTag(form.getTag());
		repository.setCommitNeedsRole(form.isCommitOnlyWithRole());
		repository.setCommitOnlyWithTaskId(form.isCommitOnlyWithTaskId());
		repository.setIncrementalHistoryImport(form.isIncrementaHistoryImport());

		// Reuses the project's existing preferences if there are any, so an earlier repository
		// setting is replaced rather than duplicated.
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(project.getId());
		if (preferences == null) {
			preferences = new ProjectPreferencesDto();
		}
		preferences.setProject(project);
		preferences.setRepository(repository);

		projectPreferencesDao.update(preferences);

		repositoryPath = StringUtils.substringAfter(repository.getRepositoryURL(), "file://");
		repositoryPath = StringUtils.replace(repositoryPath, "/", File.separator);
		return StringUtils.substringAfterLast(repositoryPath, File.separator);
	}

}
