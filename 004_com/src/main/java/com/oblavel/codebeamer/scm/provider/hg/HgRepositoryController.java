/*
 * Manages server-hosted Mercurial repositories: creating, forking, loading dumps, updating and
 * deleting them. It also writes each repository's configuration from Velocity templates under
 * /scm/config/hg. That configuration carries per-repository allow and deny lists for reading and
 * pushing, which initializeContext computes from the users holding the browse or push permission.
 * Changes to roles, membership or access flags therefore lead back to generateConfiguration,
 * through resetAccessControl or update. The permission sets are loaded in afterPropertiesSet,
 * which has to run before any repository configuration is generated. Hook scripts are kept in one
 * shared scmloop/hg directory that every configuration points to.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.validators.HgValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

/**
 * Controller for managing the Mercurial repositories.
 */
public class HgRepositoryController
	extends ScmRepositoryControllerImpl<HgExeScmProvider>
	implements ScmRepositoryAccessController {

	private static final String[] ATTRIBUTES = new String[] {"repository", "tag", "synchronization", "checkout", "update", "public-read"};

	private static final Logger log = Logger.getLogger(HgRepositoryController.class);

	@Autowired
	private HgValidator validator;

	private PermissionDao permissionDao;
	private GroupUserRoleDao groupUserRoleDao;
	private ScmRepositoryDao scmRepositoryDao;

	/**
	 * Each is a one-element set filled in afterPropertiesSet; initializeContext looks up which
	 * users hold these permissions.
	 */
	private Set<PermissionDto> readPermissions;
	private Set<PermissionDto> pushPermissions;

	/**
	 * Default constructor of the repository controller. Sets the config directory.
	 */
	public HgRepositoryController() {
		super(ATTRIBUTES, "none");
		setConfigDirectory(".hg");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		readPermissions = Collections.singleton(permissionDao.findByName("scm_repository_browse"));
		pushPermissions = Collections.singleton(permissionDao.findByName("scm_repository_push"));
	}

	/**
	 * Creates a new repository, if possible.
	 *
	 * @param repository the repository.
	 * @param template the template
	 * @throws ScmException when failed to create a new repository
	 */
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
		// Only a named, locally managed repository is created; anything else is ignored without
		// error. The directory comes first, then the provider initialises the Mercurial repository
		// in it, then the configuration is written.
		if (repository != null && StringUtils.isNotBlank(repository.getName()) && repository.isLocalManagedRepository()) {
			File repositoryDir = getRepositoryDir(repository);
			if (!repositoryDir.exists()) {
				repositoryDir.mkdirs();
			}
			getProvider().createLocalRepository(repositoryDir);
			generateConfiguration(repository);
		}
	}

	@Override
	public void fork(ScmRepositoryDto parentRepository, ScmRepositoryDto fork) throws ScmException {
		super.fork(parentRepository, fork);
		// Runs after the base fork, so the fork's access lists are computed from the fork's own id
		// and project.
		generateConfiguration(fork);
	}

	/**
	 * Imports a Mercurial dump file.
	 *
	 * @param repository the repository
	 * @param dump the dump file
	 * @param progressMonitor the progress monitor
	 * @throws ScmException when failed to import the dump
	 * @throws IOException when failed to read the dump
	 */
	public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
		// A null dump is a no-op.
		if (dump != null) {
			File repositoryDir = getRepositoryDir(repository);
			getProvider().importDump(repositoryDir, dump, progressMonitor);
		}
	}

	@Override
	public void update(ScmRepositoryDto repository, ScmRepositoryDto oldSettings) throws ScmException {
		// Regenerate the configuration when the access settings have changed.
		if (repository!=null && repository.getName()!=null && repository.isLocalManagedRepository() &&
				oldSettings!=null && (repository.isPublicRead()!=oldSettings.isPublicRead() || repository.isCommitNeedsRole()!=oldSettings.isCommitNeedsRole())) {
			// Only a change of public read or commit-needs-role triggers regeneration, and it
			// happens before the base update runs.
			generateConfiguration(repository);
		}

		super.update(repository, oldSettings);
	}

	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		if (repository != null && repository.getId()!=null && repository.getName()!=null && repository.isManagedRepository()) {
			// Removing the files is delegated to the Ant target delete_hg_repository, keyed by
			// project id and repository name. The repository must have a project here. The base
			// delete below runs in every case.
			Project project = executor.createProjectTask();
			project.setProperty("PROJ_ID", repository.getProject().getId().toString());
			project.setProperty("REPOSITORY_NAME", repository.getName());
			executor.executeTarget(project, "delete_hg_repository");
		}
		super.delete(repository);
	}

	public void resetAccessControl() {
		// also upgrade the hgrc files if the property file upgrade is needed
		boolean isConfigFileUpgradeNeeded = isPropertyFileUpgradeNeeded();

		// Every locally managed repository is regenerated, and the upgrade decision is read once
		// before the loop. upgradeConfigurationFileInDir gets the parent of the config directory
		// because it appends the config directory and hgrc itself.
		List<ScmRepositoryDto> repositories = scmRepositoryDao.findAllWithScmType(null, getType());
		if (repositories != null && repositories.size() > 0) {
			for (ScmRepositoryDto repository : repositories) {
				if (repository.isLocalManagedRepository()) {
					generateConfiguration(repository);
					if (isConfigFileUpgradeNeeded) {
						upgradeConfigurationFileInDir(getConfigDir(repository).getParentFile());
					}
				}
			}
		}
	}

	protected void resetAccessControl(Integer projectId) {
		// Same regeneration, limited to one project and without the upgrade step.
		List<ScmRepositoryDto> repositories = scmRepositoryDao.findByProjectAndType(null, projectId, getType());
		if (repositories != null && repositories.size() > 0) {
			for (ScmRepositoryDto repository : repositories) {
				if (repository.isLocalManagedRepository()) {
					generateConfiguration(repository);
				}
			}
		}
	}

	public void shutdown() {
	}

	public void addRole(ProjectDto project, RoleDto role) {
		updateRoles(project, role);
	}

	public void updateRoles(ProjectDto project, RoleDto... roles) {
		// A null roles array becomes a null collection. updateMembers passes that collection to
		// the DAO only when the project has no positive id.
		Collection<RoleDto> rolesList = (roles == null ? null : Arrays.asList(roles));
		updateMembers(Collections.singletonMap(project, rolesList));
	}

	public void deleteRole(ProjectDto project, RoleDto role) {
		// Adding, changing and deleting a role all lead to the same regeneration, since the access
		// lists are recomputed from current data on each call.
		updateRoles(project, role);
	}

	/**
	 * Regenerates the configuration of the repositories affected by the changed projects and roles.
	 *
	 * @param projRoles the map of the changed projects and roles.
	 */
	public void updateMembers(Map<ProjectDto, Collection<RoleDto>> projRoles) {
		if (projRoles != null && projRoles.size() > 0) {
			for (Map.Entry<ProjectDto, Collection<RoleDto>> entry : projRoles.entrySet()) {
				ProjectDto project = entry.getKey();
				// A project with a positive id regenerates only its own repositories. Otherwise
				// the roles are mapped to linked groups, and for each group with type id 2 the
				// project whose id equals the group's object id is regenerated.
				if (project != null && project.getId() != null && project.getId().intValue() > 0) {
					resetAccessControl(project.getId());
				} else {
					Map<GroupDto, Set<RoleDto>> linkedProjRoles = groupUserRoleDao.getProjectRolesLinkedToGroups(entry.getValue());
					if (linkedProjRoles != null && linkedProjRoles.size() > 0 ) {
						for (Map.Entry<GroupDto, Set<RoleDto>> linked : linkedProjRoles.entrySet()) {
							GroupDto group = linked.getKey();
							if (group != null && group.getTypeId() != null && group.getTypeId().intValue() == 2) {
								resetAccessControl(group.getObjectId());
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	protected File getHgScmLoopDir() {
		// Created on demand under the managed repository top directory; each generated
		// configuration gets this path as hookDirectory.
		File dir = new File(getCbPaths().getManagedScmRepositoryTopDir(), "scmloop/hg");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	protected File cacheHookScripts() throws IOException {
		File targetDirectory = getHgScmLoopDir();
		ScmUtils.generateHookTemplates(getType(), targetDirectory);
		return targetDirectory;
	}

	@Override
	protected void generateHookScripts(File repositoryDir) throws IOException {
		// Not needed for Mercurial, the hook scripts are used from the shared hook directory
	}

	@Override
	public void generateAllHookScriptsAndConfigFiles() {
		// A failure while caching hooks is only logged, so the web configuration, the global
		// config files and every repository configuration are still generated, in that order.
		try {
			cacheHookScripts();
		} catch (IOException ex) {
			log.warn("cacheHookScripts() failed", ex);
		}
		generateHgWebConf();
		generateConfigFiles();
		resetAccessControl();
	}

	@Override
	protected VelocityContext initializeContext(ScmRepositoryDto repository) {
		VelocityContext context = super.initializeContext(repository);

		if (repository != null) {
			// Permission holders are looked up in this group, built with type id 18, the
			// repository id and the project id.
			GroupDto repoGrp = new GroupDto(null, 18, repository.getId(), repository.getProject().getId());
			context.put("repositoryId", repository.getId());
			context.put("projectId", repository.getProject().getId());
			context.put("baseUrl", Config.getLocationURL().getCodeBeamerBaseUrl(true));
			context.put("hookDirectory", getHgScmLoopDir());

			Set<String> allowPushList = getNamesOfUsersWithPermission(repoGrp, pushPermissions);
			// An empty allow list becomes denyPushList "*" instead of an unset list. Otherwise the
			// names are joined with commas in sorted TreeSet order, such as "a,b".
			if (allowPushList.isEmpty()) {
				context.put("denyPushList", "*");
			} else {
				context.put("allowPushList", StringUtils.join(allowPushList, ","));
			}

			// Public read skips the permission query. Otherwise the same allow/deny rule as for
			// push applies to readers.
			if (repository.isPublicRead()) {
				context.put("allowReadList", "*");
			} else {
				Set<String> allowReadList = getNamesOfUsersWithPermission(repoGrp, readPermissions);
				if (allowReadList.isEmpty()) {
					context.put("denyReadList", "*");
				} else {
					context.put("allowReadList", StringUtils.join(allowReadList, ","));
				}
			}
		}
		return context;
	}

	@Override
	public void generateConfiguration(ScmRepositoryDto repository) {
		// The hgrc is generated only if the hgrc-codebeamer is missing.
		File configDir = getConfigDir(repository);
		if (!new File(configDir, "hgrc-codebeamer").exists()) {
			// On the first branch no template is excluded; once hgrc-codebeamer exists, only
			// hgrc.vm is skipped and the other templates are refreshed.
			generateConfiguration(repository, null);
		} else {
			generateConfiguration(repository, Collections.singletonList("hgrc.vm"));
		}
	}

	public void generateConfiguration(ScmRepositoryDto repository, List<String> exclude) {
		File configDir = getConfigDir(repository);
		// The directory is created if missing, then the templates are rendered into it with an
		// empty suffix and the repository-specific context.
		if (!configDir.exists()) {
			configDir.mkdirs();
		}
		ScmUtils.generateTemplates("/scm/config/hg", configDir, "", initializeContext(repository), false, exclude);
	}

	public void generateHgWebConf() {
		List<String> exclude = new ArrayList<String>();
		exclude.add("hgweb_apache.vm");
		exclude.add("hgwebdir.vm");
		exclude.add("httpd.vm");
		// Renders the global templates into scmweb under the managed repository top directory with
		// the suffix .config. The context has no repository, so it carries no access lists.
		ScmUtils.generateTemplates("/scm/config/hg/global", new File(getCbPaths().getManagedScmRepositoryTopDir(), "scmweb"), ".config", initializeContext(null), false, exclude);
	}

	/**
	 * @param groupUserRoleDao the groupUserRoleDao to set.
	 */
	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	/**
	 * @param permissionDao the permissionDao to set
	 */
	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	/**
	 * @param scmRepositoryDao the scmRepositoryDao to set
	 */
	public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
		this.scmRepositoryDao = scmRepositoryDao;
	}

	/**
	 * Returns names of activated users who have specific permissions on specific repository.
	 *
	 * @param repository the repository
	 * @param permissions the permissions
	 */
	protected Set<String> getNamesOfUsersWithPermission(GroupDto repository, Set<PermissionDto> permissions) {
		Map<UserDto, Set<RoleDto>> users = groupUserRoleDao.findUsersWithGroupPermission(repository, permissions, true);

		if (users != null && users.size() > 0) {
			Set<String> userNames = new TreeSet<String>();
			for (UserDto user : users.keySet()) {
				if (user.isActivated()) {
					userNames.add(user.getName());
				}
			}
			return userNames;
		}
		return Collections.<String>emptySet();
	}

	private void generateConfigFiles() {
		VelocityContext ctx = initializeContext(null);
		File dir = new File(getCBRepositoryDir(), "scmweb");
		List<String> exclude = new ArrayList<String>();
		exclude.add("hgweb_apache.vm");
		exclude.add("hgwebdir.vm");
		exclude.add("hgweb.vm");
		ScmUtils.generateTemplates("/scm/config/hg/global", dir, ".conf.hg", ctx, false, exclude);
		// Each remove(0) drops the oldest entry, so the order of the adds decides each pass. Pass
		// 1 excludes hgweb_apache, hgwebdir and hgweb (.conf.hg). Pass 2 excludes hgwebdir, hgweb
		// and httpd (.config). Pass 3 excludes hgweb, httpd and hgweb_apache (.wsgi).
		exclude.remove(0);
		exclude.add("httpd.vm");
		ScmUtils.generateTemplates("/scm/config/hg/global", dir, ".config", ctx, false, exclude);
		exclude.remove(0);
		exclude.add("hgweb_apache.vm");
		ScmUtils.generateTemplates("/scm/config/hg/global", dir, ".wsgi", ctx, false, exclude);
	}

	@Override
	public void upgradeConfigurationFileInDir(File repositoryDir) {
		// Points at <repositoryDir>/.hg/hgrc, since the constructor set the config directory to
		// .hg, and rewrites its projectid entry.
		File hgrc = new File(new File(repositoryDir, getConfigDirectory()), "hgrc");
		replaceProjectIdWithRepositoryId(hgrc, "projectid");
	}

	public Validator getValidator() {
		return validator;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController#filterMergedChangesetsByRepo(com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto, java.util.List, java.lang.String)
	 */
	public List<ScmChangeSetDto> filterMergedChangesetsByRepo(ScmRepositoryDto repository, List<ScmChangeSetDto> changesets, String branch) throws ScmException {
		// Any null argument yields an empty list. Otherwise the provider filters the revisions
		// against the branch, and the changesets whose revision survived are kept in their
		// original order.
		if ((repository != null) && (changesets != null) && (branch != null)) {
			List<String> revisions = new ArrayList<String>();
			for (ScmChangeSetDto cs : changesets) {
				revisions.add(cs.getRevision());
			}

			HgExeScmProvider provider = getProvider();
			ScmRepository repo = getScmRepository(repository, true);
			revisions = provider.filterMergedObjectIds(repo, revisions, branch, true);

			List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();
			for (ScmChangeSetDto cs : changesets) {
				if (revisions.contains(cs.getRevision())) {
					result.add(cs);
				}
			}
			return result;
		}
		return Collections.<ScmChangeSetDto>emptyList();
	}

	@Override
	public List<String> findMissingChangesets(File parentDir, File repoDir, String sourceBranch, String targetBranch)
			throws ScmException {
		// Each incoming line is cut at its first space, so "abc123 message" yields "abc123"; a
		// line without a space is kept whole.
		List<String> result = ((HgExeScmProvider) getProvider()).incoming(parentDir, repoDir.getAbsolutePath(), sourceBranch);
		if (result != null && !result.isEmpty()) {
			List<String> r = new ArrayList<String>();
			for (String s : result) {
				s = StringUtils.substringBefore(s, " ");
				if (s != null) {
					r.add(s);
				}
			}
			return r;
		} else {
			return new ArrayList<String>();
		}

	}
}
