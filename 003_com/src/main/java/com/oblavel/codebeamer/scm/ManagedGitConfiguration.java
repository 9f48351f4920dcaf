/*
 * Creates, checks and deletes git repositories for a project under the "git" directory of the
 * repository root. createProject builds the repository directory, has the git provider initialise
 * it, stores the resulting URL on the form, imports any dump staged earlier by load, then runs an
 * Ant target to install hooks. deleteProject runs another Ant target, but only for projects whose
 * preferences mark the repository as managed. The role, permission, relocation and rename
 * operations have empty bodies or return null. dumpFile is per-instance state that ties load to
 * the following createProject call.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;

/**
 * This class is used to create a project with the repository managed by codeBeamer
 */
public class ManagedGitConfiguration extends ManagedRespositoryConfiguration {

	/** The logger. */
	private static final Logger log = Logger.getLogger(ManagedGitConfiguration.class);

	/** The SCM manager. */
	private static final ScmManager scmManager = ScmManager.getInstance();

	/** The project preferences DAO. */
	private static final ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();

	/** The executor provides the ability to execute ant targets without starting another JVM. */
	private static final ManagedRepositoryAntExecutor executor = new ManagedRepositoryAntExecutor();

	static {
		// Runs once when the class loads, so every instance shares this executor and its
		// repository directory setting.
		executor.setRepositoryDir("git");
	}

	/** Stores the repository dump as a temporary file */
	private File dumpFile = null;

	@Override
	public void addRole(RoleDto role) {
	}

	@Override
	public void  createProject(ScmProjectSettingsForm scmForm, Integer templateProjId) throws CodebeamerException {
		String repositoryName = scmForm.getRepositoryName();

		try {
			// The name is resolved against the git directory and then checked canonically, so a
			// name such as "../other" that points outside is rejected before any directory is
			// made.
			File repositoryDir = new File(getRepositoryDir(), repositoryName);
			if (!isWithinDirectory(getRepositoryDir(), repositoryDir)) {
				throw new IllegalArgumentException("Invalid repository name: " + repositoryName);
			}
			if (!repositoryDir.exists()) {
				repositoryDir.mkdir();
			}

			ScmProvider provider = scmManager.getProviderByType("GIT");
			ScmRepository repository = scmManager.makeScmRepository("scm:git:file://" + repositoryDir.getAbsolutePath().replace('\\', '/'));
			provider.createLocalRepository(repositoryDir);

			String url = StringUtils.substringAfter(repository.toString(), provider.getScmType() + ":");
			log.info("Created URL: <" + url + "> location: <" + getRepositoryDir().getAbsolutePath() +  ">");
			scmForm.setRepository(url);

			// A dump exists only when load was called on this instance before createProject.
			if (dumpFile != null) {
				provider.importDump(repositoryDir, dumpFile);
			}

			createHooks(repositoryName);
		} catch (ScmRepositoryException scmRepEx) {
			log.debug("ScmRepositoryException", scmRepEx);
			throw new IllegalStateException("Creating the managed git repository failed: " + repositoryName, scmRepEx);
		} catch (ScmException scmEx) {
			log.debug("ScmException", scmEx);
			throw new IllegalStateException("Creating the managed git repository failed: " + repositoryName, scmEx);
		} finally {
			// The staged dump is deleted and cleared whether creation succeeds or throws, so it is
			// imported at most once.
			if (dumpFile != null) {
				dumpFile.delete();
				dumpFile = null;
			}
		}
	}

	/**
	 * Installs the codeBeamer hooks into the repository.
	 *
	 * @param repositoryName the name of the new git repository
	 */
	private void createHooks(String repositoryName) {
		Project project = executor.createProjectTask();
		// The Ant target gets the project id and repository name as properties; createHooks must
		// run after the repository directory exists.
		project.setProperty("PROJ_ID", Integer.toString(proj_id));
		project.setProperty("REPOSITORY_NAME", repositoryName);

		executor.executeTarget(project, "git_set_hooks");
	}

	@Override
	public void deleteProject() {
		// A value of -1 means no project id has been set, so there is no repository to resolve.
		if (proj_id == -1) {
			throw new IllegalArgumentException("Project id should be defined.");
		}

		ProjectPreferencesDto preferences = getPreferences(proj_id);

		// Firstly it has to be ensured, that the project has a managed repository
		if (preferences != null && preferences.getRepository() != null && preferences.getRepository().isManagedRepository()) {
			// The name is the last path segment of the stored repository location and may be null
			// when that location is blank.
			String repository = getRepositoryName(preferences);

			Project project = executor.createProjectTask();
			project.setProperty("PROJ_ID", Integer.toString(proj_id));
			project.setProperty("REPOSITORY_NAME", repository);

			executor.executeTarget(project, "delete_git_repository");
		}
	}

	@Override
	public void deleteRole(RoleDto role) {
	}

	@Override
	public void editRole(RoleDto role) {
	}

	@Override
	public boolean exists(String repositoryName) {
		if (StringUtils.isNotBlank(repositoryName)) {
			File localRepository = new File(getGitDirectory(), repositoryName);
			// Uses the same containment check as createProject, but an escaping name returns false
			// instead of throwing.
			if (!isWithinDirectory(getGitDirectory(), localRepository)) {
				return false;
			}
			log.info("Local repository <" + repositoryName + "> exists: " + localRepository.exists());
			return localRepository.exists();
		}

		return false;
	}

	@Override
	public Map<Integer,String> findGroupPermission(List<?> roleIds, String path) {
		return null;
	}

	@Override
	public File getAclFile() {
		return null;
	}

	@Override
	public File getRepositoryDir() {
		return getGitDirectory();
	}

	@Override
	public void load(InputStream in) throws IOException {
		// The stream is copied into a temporary file that the next createProject call imports and
		// then deletes.
		dumpFile = File.createTempFile("cbdmp", null);
		Common.copyStream(in, new FileOutputStream(dumpFile));
	}

	@Override
	public void relocate(String newLocation) {
	}

	@Override
	public void renameDirectory(String oldName, String newName) {
	}

	@Override
	public void resetAccessControl() {
	}

	@Override
	public void setGroupPermission(Map<?, String> rolePermissions, String path, boolean recursive) {
	}

	@Override
	public void updateMembers(Map<Integer, Collection<RoleDto>> projRoles) {
	}

	private ProjectPreferencesDto getPreferences(int prj_id) {
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(prj_id);
		return preferences;
	}

	/**
	 * Returns the name of the Git repository.
	 *
	 * @param project See {@link ProjectPreferencesDto}
	 * @return Repository name
	 */
	private String getRepositoryName(ProjectPreferencesDto project) {
		String reposURL = getRepositoryLocation(project);
		return StringUtils.isNotBlank(reposURL) ?  reposURL.substring(reposURL.lastIndexOf('/') + 1) : null;
	}

	/**
	 * Returns the Git directory, where the repositories should be located.
	 */
	private static File getGitDirectory() {
		File gitDir = new File(CBPaths.getInstance().getRepositoryDir(), "git");
		return gitDir;
	}

	/**
	 * Returns true if the file is located below the given base directory.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Adding the separator makes sure a sibling such as "/r/git2" does not match the base
			// "/r/git", and the base directory itself does not count as inside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException ex) {
			// A path that cannot be made canonical is treated as outside the base directory.
			return false;
		}
	}

}
