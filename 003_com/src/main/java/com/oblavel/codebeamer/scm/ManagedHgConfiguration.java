/*
 * Provisions and maintains Mercurial repositories under the "hg" folder of the repository root.
 * createProject makes the repository folder, writes its hg config file through
 * HgConfigurationWriter with the path of the codebeamer extension, and imports a dump if one was
 * stored by an earlier load call, so load must come before createProject for its data to be
 * imported. Adding, editing and deleting roles all go through updateRole into updateMembers, which
 * rewrites the config file of each listed project; resetAccessControl rewrites it for all HG
 * projects found by the DAO. deleteProject delegates to an Ant target run by the shared executor.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;

/**
 * Implementation for provisioning Mercurial repositories
 *
 */
public class ManagedHgConfiguration extends ManagedRespositoryConfiguration
{

	private static final Logger log = Logger.getLogger(ManagedHgConfiguration.class);

	/**
	 * Path of the codebeamer Mercurial extension
	 */
	public static final String EXTENSION_PATH = "scmloop/hg/hgext/codebeamer.py";

	/**
	 * ScmManager
	 */
	private static final ScmManager scmManager = ScmManager.getInstance();

	private static final ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();

	/**
	 * One executor is shared by every instance of this class; the static block below points it at
	 * the "hg" folder instead of its default "svn", once, at class load.
	 */
	private static final ManagedRepositoryAntExecutor executor = new ManagedRepositoryAntExecutor();

	/**
	 * Temporary copy of a dump written by load and read by createProject, which always deletes it
	 * and resets this to null afterwards.
	 */
	private File dumpFile = null;

	static {
		executor.setRepositoryDir("hg");
	}

	/**
	 * Constructor
	 */
	public ManagedHgConfiguration()
	{
		super();
	}

	@Override
	public void addRole(RoleDto role)
	{
		// Role changes don't edit single entries: the whole config file of the current project is
		// rewritten from current data.
		updateRole(role);
	}

	@Override
	public void createProject(ScmProjectSettingsForm scmForm, Integer templateProjId)
	{
		String repositoryName = scmForm.getRepositoryName();

		try
		{
			File repositoryDir = new File(getRepositoryDir(), repositoryName);
			// Canonical paths are compared before anything is created, so a name such as
			// "../other" that resolves outside the hg folder is rejected and no folder is made.
			if (!isInsideDirectory(getRepositoryDir(), repositoryDir))
			{
				throw new IllegalArgumentException("Invalid repository name: " + repositoryName);
			}
			if (!repositoryDir.exists())
			{
				repositoryDir.mkdirs();
			}

			ScmRepository repository = scmManager.makeScmRepository("scm:hg:file://" + repositoryDir.getAbsolutePath().replace('\\', '/'));
			ScmProvider provider = scmManager.getProviderByType("HG");

			provider.createLocalRepository(repositoryDir);

			// Keeps the text after the first "<scm type>:" in the repository's string form; if
			// that separator is absent, substringAfter returns an empty string, which is then
			// stored on the form.
			String url = StringUtils.substringAfter(repository.toString(), provider.getScmType() + ":");
			log.info("Created URL: <" + url + "> location: <" + getRepositoryDir().getAbsolutePath() + ">");
			scmForm.setRepository(url);

			File config = new File(repositoryDir, provider.getScmSpecificFilename());
			// The config file is written for this instance's proj_id, which is -1 unless a
			// project-aware getInstance set it.
			HgConfigurationWriter writer = new HgConfigurationWriter(config, proj_id);
			// Resolves against the parent of the hg folder, i.e. <repository
			// root>/scmloop/hg/hgext/codebeamer.py.
			File scmLoopDir = new File(getRepositoryDir().getParentFile(), ManagedHgConfiguration.EXTENSION_PATH);
			writer.setCbExtensionPath(scmLoopDir);
			writer.write();

			// importDump the dumpFile to the repository
			if (dumpFile != null)
			{
				// The dump is imported only after the repository exists and its config file has
				// been written.
				provider.importDump(repositoryDir, dumpFile);
			}
		}
		catch (ScmRepositoryException scmRepEx)
		{
			// SCM exceptions are logged at debug level and not rethrown; an
			// IllegalArgumentException from the name check still propagates, after the finally
			// block runs.
			log.debug("ScmRepositoryException", scmRepEx);
		}
		catch (ScmException scmEx)
		{
			log.debug("ScmException", scmEx);
		}
		finally
		{
			// delete the dump file
			if (dumpFile != null)
			{
				// Runs on success and failure alike, so a later createProject on this instance
				// never sees an old dump.
				dumpFile.delete();
				dumpFile = null;
			}
		}
	}

	@Override
	public void deleteProject()
	{
		// Needs a project id set by one of the factory methods that take a project.
		if (proj_id == -1)
		{
			throw new IllegalArgumentException("Project id should be defined.");
		}
		ProjectPreferencesDto preferences = getPreferences(proj_id);

		// Only managed repositories are removed; the Ant target receives the project id and the
		// last path segment of the stored URL as the repository name.
		if (preferences != null && preferences.getRepository() != null && preferences.getRepository().isManagedRepository())
		{
			String repository = getRepositoryName(preferences);

			Project project = executor.createProjectTask();
			project.setProperty("PROJ_ID", Integer.toString(proj_id));
			project.setProperty("REPOSITORY_NAME", repository);

			// The property map returned by the executor is not used; a failing target is only
			// logged by the executor.
			executor.executeTarget(project, "delete_hg_repository");
		}
	}

	@Override
	public void deleteRole(RoleDto role)
	{
		updateRole(role);
	}

	@Override
	public void editRole(RoleDto role)
	{
		updateRole(role);
	}

	@Override
	public boolean exists(String repositoryName)
	{
		if (StringUtils.isNotBlank(repositoryName))
		{
			// Blank names, and names that resolve outside the hg folder, give false without
			// touching the file system.
			File localRepository = new File(getHgDirectory(), repositoryName);
			if (!isInsideDirectory(getHgDirectory(), localRepository))
			{
				return false;
			}
			log.info("Local repository <" + repositoryName + "> exists: " + localRepository.exists());

			return localRepository.exists();
		}

		return false;
	}

	@Override
	public Map<Integer, String> findGroupPermission(List<?> roleIds, String path)
	{
		return null;
	}

	@Override
	public File getAclFile()
	{
		return null;
	}

	@Override
	public void load(InputStream in) throws IOException
	{
		// store the inputstream to a temp file
		dumpFile = File.createTempFile("cbdmp", null);
		Common.copyStream(in, new FileOutputStream(dumpFile));
	}

	@Override
	public void relocate(String newLocation)
	{
	}

	@Override
	public void renameDirectory(String oldName, String newName)
	{
	}

	@Override
	public void resetAccessControl()
	{
		updateHgrcForAll();
	}

	@Override
	public void setGroupPermission(Map<?, String> rolePermissions, String path, boolean recursive)
	{
	}

	@Override
	public void updateMembers(Map<Integer, Collection<RoleDto>> projRoles)
	{
		if (projRoles != null && !projRoles.isEmpty())
		{
			// Only the project ids (the map keys) are used; the role collections themselves are
			// not read.
			updateHrgcForProjects(projRoles.keySet());
		}
	}

	/**
	 * Update the hgrc for the given repositories
	 * 
	 * @param projectIds
	 *            List of Project Ids
	 */
	private void updateHrgcForProjects(Collection<Integer> projectIds)
	{
		if (projectIds != null)
		{
			for (Integer projId : projectIds)
			{
				ProjectPreferencesDto preferences = getPreferences(projId);
				if (preferences.getRepository() != null && preferences.getRepository().isLocalManagedRepository()
						&& SupportedScmType.HG.equals(preferences.getProject().getSyncOptions()))
				{
					updateHgrcForRepository(preferences.getRepository(), preferences.getProject());
				}
			}
		}
	}

	/**
	 * Update hgrc for all project
	 */
	private void updateHgrcForAll()
	{
		// The DAO already filters by the HG type name, so only the locally-managed check remains
		// per entry.
		List<ProjectPreferencesDto> preferencesList = projectPreferencesDao.findAllWithScmType(SupportedScmType.HG.getName());

		for (ProjectPreferencesDto preferences : preferencesList)
		{
			if (preferences.getRepository() != null && preferences.getRepository().isLocalManagedRepository())
			{
				updateHgrcForRepository(preferences.getRepository(), preferences.getProject());
			}
		}
	}

	/**
	 * Update the hgrc for the project
	 * 
	 * @param repository
	 *            the repository
	 * @param project
	 *            the project that contains the repository
	 */
	private void updateHgrcForRepository(ScmRepositoryDto repository, ProjectDto project)
	{
		try
		{
			String path = StringUtils.substringAfter(repository.getRepositoryURL(), "file://");
			String file = scmManager.getProviderByType("HG").getScmSpecificFilename();
			File config = new File(path, file);
			HgConfigurationWriter writer = new HgConfigurationWriter(config, project.getId());
			File scmLoopDir = new File(getRepositoryDir().getParentFile(), ManagedHgConfiguration.EXTENSION_PATH);
			writer.setCbExtensionPath(scmLoopDir);
			writer.write();
		}
		catch (ScmRepositoryException ex)
		{
			// A failure is logged as a warning and the caller's loop moves on to the next
			// repository.
			log.warn("Unable to update members for repository <" + repository + ">", ex);
		}
	}

	/**
	 * Update a member change.
	 * 
	 * @param role
	 *            the role change to update.
	 */
	private void updateRole(RoleDto role)
	{
		if (role != null && role.getId() != null)
		{
			// Raw single-entry map keyed by the current proj_id; the role is checked for null and
			// id but its content is not used further.
			Map projRoles = new HashMap(1);
			projRoles.put(proj_id, PersistenceUtils.createSingleItemList(role));
			updateMembers(projRoles);
		}
	}

	@Override
	public File getRepositoryDir()
	{
		return getHgDirectory();
	}

	/**
	 * Get the preferences of the given project
	 * 
	 * @return the preferences of the project
	 */
	private ProjectPreferencesDto getPreferences(int prj_id)
	{
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(prj_id);
		return preferences;
	}

	/**
	 * Return with a name of the repository located under scm/hg
	 */
	private String getRepositoryName(ProjectPreferencesDto project)
	{
		String reposURL = getRepositoryLocation(project);
		return StringUtils.isNotBlank(reposURL) ? reposURL.substring(reposURL.lastIndexOf('/') + 1) : null;
	}

	/**
	 * Returns repositories' root directory
	 */
	private static File getHgDirectory()
	{
		File hgDir = new File(CBPaths.getInstance().getRepositoryDir(), "hg");
		return hgDir;
	}

	/**
	 * Checks whether the file is located below the given base directory
	 */
	private static boolean isInsideDirectory(File baseDir, File file)
	{
		try
		{
			String base = baseDir.getCanonicalPath();
			// A trailing separator is added so "/repo/hg2/x" does not match base "/repo/hg"; the
			// base folder itself is not counted as inside. Canonical paths resolve ".." and
			// symbolic links, and any IOException counts as outside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

}
