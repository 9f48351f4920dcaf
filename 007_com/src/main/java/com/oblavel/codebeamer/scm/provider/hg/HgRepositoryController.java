/*
 * Manages locally hosted Mercurial repositories: it creates, forks, loads dumps into, updates and
 * deletes them, and delegates the repository work to the provider from getProvider. Configuration
 * is rendered from Velocity templates: the per-repository files come from /scm/config/hg, and the
 * global hgweb and httpd files are written to the shared scmweb directory. The template context
 * adds the repository id, project id, base URL and the shared hook directory.
 * generateAllHookScriptsAndConfigFiles copies the hook templates, writes the web files and then
 * regenerates the configuration of every locally managed repository. Role and member changes end
 * in updateMembers, which does nothing here.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.validators.scm.HgValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

/**
 * Mercurial related repository functionality
 */
public class HgRepositoryController extends ScmRepositoryControllerImpl<HgExeScmProvider, ScmRepository<?>> implements ScmRepositoryAccessController {

	private static final String[] ATTRIBUTES = new String[] { "repository", "synchronization", "checkout", "update", "public-read" };

	private static final Logger log = Logger.getLogger(HgRepositoryController.class);
	
	@Autowired
	private HgValidator validator;

	public HgRepositoryController() {
		// Names ".hg" as the configuration directory that the base class uses when it resolves
		// getConfigDir.
		super(ATTRIBUTES, "none");
		setConfigDirectory(".hg");
	}

	@Override
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
		// Only non-null, named, locally managed repositories get a directory, an initialized
		// Mercurial repository and their configuration files, in that order. All other
		// repositories are silently skipped.
		if (repository != null && StringUtils.isNotBlank(repository.getName())
				&& repository.isLocalManagedRepository()) {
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
		// The base fork runs first, and then the fork gets its own configuration files rendered
		// from its own settings.
		generateConfiguration(fork);
	}

	@Override
	public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
		// A null dump leaves the repository untouched.
		if (dump != null) {
			File repositoryDir = getRepositoryDir(repository);
			getProvider().importDump(repositoryDir, dump, progressMonitor);
		}
	}

	@Override
	public void update(ScmRepositoryDto repository, ScmRepositoryDto oldSettings) throws ScmException {
		if (repository != null && repository.getName() != null && repository.isLocalManagedRepository() && oldSettings != null) {
			// Configuration is re-rendered only when the public-read flag or the commit-needs-role
			// flag changed. super.update still runs in every case afterwards.
			if (repository.isPublicRead() != oldSettings.isPublicRead() || repository.isCommitNeedsRole() != oldSettings.isCommitNeedsRole()) {
				generateConfiguration(repository);
			}
		}
		super.update(repository, oldSettings);
	}

	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		// The managed ant target runs before the base class deletes the repository.
		executeManagedSccAnt(repository, "delete_hg_repository");

		super.delete(repository);
	}
	
	@Override
	public void resetAccessControl() {
		List<ScmRepositoryDto> repositories = scmRepositoryDao.findAllWithScmType(null, getType());
		if (repositories != null && repositories.size() > 0) {
			// One cache is shared by all repositories in this pass, so user-name lookups for the
			// same project and role set are made once.
			Map<Integer, Map<Set<RoleDto>, Set<String>>> cache = new HashMap<Integer, Map<Set<RoleDto>, Set<String>>>();
            for (ScmRepositoryDto repository : repositories) {
				if (repository.isLocalManagedRepository()) {
	            	generateConfiguration(repository, cache);
				}
            }
		}
	}

	protected void resetAccessControl(Integer projectId) {
		List<ScmRepositoryDto> repositories = scmRepositoryDao.findByProjectAndType(null, projectId, getType());
		if (repositories != null && repositories.size() > 0) {
            for (ScmRepositoryDto repository : repositories) {
				if (repository.isLocalManagedRepository()) {
	            	// Each repository gets a fresh cache here, through the single-argument
	            	// generateConfiguration.
	            	generateConfiguration(repository);
				}
            }
		}
	}
	
	@Override
	public void shutdown() {}	
	
	@Override
	public void addRole(ProjectDto project, RoleDto role, Integer templateRoleId) {
		updateRoles(project, role);
	}
	
	@Override
	public void updateRoles(ProjectDto project, RoleDto ...roles) {
		// A null varargs array is passed on as a null role collection inside a one-entry project
		// map.
		Collection<RoleDto> rolesList = (roles == null ? null : Arrays.asList(roles));
		updateMembers(Collections.singletonMap(project, rolesList));
	}
	
	@Override
	public void deleteRole(ProjectDto project, RoleDto role) {
		updateRoles(project, role);
	}
	
	/**
	 * Because this is empty, addRole, updateRoles and deleteRole have no effect for Mercurial.
	 */
	@Override
	public void updateMembers(Map<ProjectDto, Collection<RoleDto>> projRoles) {
		//do nothing
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	protected File cacheHookScripts() throws IOException {
		// Hook templates go into <managed repository top dir>/scmloop/hg. The same directory is
		// put into every repository context as "hookDirectory".
		File targetDirectory = getHgScmLoopDir();

		ScmUtils.generateHookTemplates(getType(), targetDirectory);
		
		return targetDirectory;
	}

	/**
	 * No per-repository hook files are written; repositories refer to the shared hook directory
	 * instead.
	 */
	@Override
	protected void generateHookScripts(File repositoryDir) throws IOException {
		// do nothing
	}

	@Override
	public void generateAllHookScriptsAndConfigFiles() {
		try {
			cacheHookScripts();
		} catch (IOException ex) {
			// A hook-template failure is only logged, so the web configuration and the access
			// reset still run.
			log.warn("cacheHookScripts() failed", ex);
		}
		generateHgWebConf();
		resetAccessControl();
	}

	@Override
	protected VelocityContext initializeContext(ScmRepositoryDto repository) {
		return initializeContext(repository, new HashMap(4));
	}

	protected VelocityContext initializeContext(ScmRepositoryDto repository, Map<Integer, Map<Set<RoleDto>, Set<String>>> cache) {
		VelocityContext context = super.initializeContext(repository);

		// A null repository, as used by generateHgWebConf, gets only the base context without the
		// repository keys.
		if (repository != null) {
			context.put("repositoryId", repository.getId());
			context.put("projectId", repository.getProject().getId());
			context.put("baseUrl", Config.getLocationURL().getCodeBeamerBaseUrl(true));
			context.put("hookDirectory", getHgScmLoopDir());
		}
		return context;
	}
	
	@Override
	public void generateConfiguration(ScmRepositoryDto repository) {
		generateConfiguration(repository, new HashMap(4));
	}

	protected void generateConfiguration(ScmRepositoryDto repository, Map<Integer, Map<Set<RoleDto>, Set<String>>> cache) {
		List<String> exclude = null;
		File configDir = getConfigDir(repository);
		if (!configDir.exists()) {
			configDir.mkdirs();
		} else {
			// When an existing config directory already holds "hgrc-codebeamer", the hgrc.vm
			// template is left out so that file is not rendered again. A newly created directory
			// gets every template.
			if (new File(configDir, "hgrc-codebeamer").exists()) {
				exclude = Collections.singletonList("hgrc.vm");
			}
		}

		ScmUtils.generateTemplates("/scm/config/hg", configDir, "", initializeContext(repository, cache), false, exclude);
	}

	public void generateHgWebConf() {
		String inputDir = "/scm/config/hg/global";
		File outputDir =  getScmWebDirectory();

		// Each pair is an output file name in the scmweb directory and its template under
		// /scm/config/hg/global.
		String [][] files = new String[][] { {"hgweb_apache.config", "hgweb_apache.vm" },
			{"hgweb.config", "hgweb.vm" }, {"hgwebdir.wsgi", "hgwebdir.vm" }, {"httpd.conf.hg", "httpd.vm" },
			{ "hgweb.cgi", "hgwebcgi.vm" } };
		for (String [] fl: files) {
			File out = new File(outputDir, fl[0]);
			String inp = inputDir + "/" + fl[1];
			try {
				ScmUtils.generateTemplate(out, inp, initializeContext(null), false, null );
			} catch (IOException ex) {
				// An IOException on one file is logged, and the remaining files are still
				// generated.
				log.error(ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Finds the roles that hold any of the given permissions, then reads the active user names for
	 * that project and role set from the cache, which is keyed by project id and then by role set.
	 * On a cache miss it queries the project's users with those roles and stores a sorted set of
	 * the activated names, or an empty set. The creator is then added on top. Example: cached
	 * {"alice"} and creator "bob" with permission return {"alice","bob"}, while the cache keeps
	 * {"alice"}.
	 */
	protected Set<String> getNamesOfUsersWithPermission(Map<Integer, Map<Set<RoleDto>, Set<String>>> cache, ScmRepositoryDto repository, ScmRepositoryPermission ...permissions) {
		Set<String> result = null;
		
		Set<RoleDto> roles = scmRepositoryDao.getRolesWithSCMPermissions(repository, permissions);
		
		UserDto creator = repository.getCreatedBy();
		
		Map<Set<RoleDto>, Set<String>> project = cache.get(repository.getProject().getId());
		if (project != null) {
			result = project.get(roles);
		} else {
			cache.put(repository.getProject().getId(), project = new HashMap<Set<RoleDto>, Set<String>>(4));
		}
		if (result == null) {
			List<UserDto> users = userDao.findByProjectIdAndRoles(null, repository.getProject().getId(), roles, true);
			if (users != null && users.size() > 0) {
				result = new TreeSet<String>();
				for (UserDto user : users) {
			    	if (user.isActivated()) {
			    		result.add(user.getName());
			    	}
		    	}
			} else {
				result = Collections.emptySet();
			}
			// Empty results are cached too, so later repositories with the same project and roles
			// skip the query.
			project.put(roles, result);
		}
			
	    	// The creator is added to a new set rather than to the cached one, so the cache keeps
	    	// only role-based members, and the immutable empty set is never modified.
	    	if (!result.contains(creator.getName()) && creator.isActivated() && EntityCache.getInstance(creator).hasPermission(repository, permissions)) {
		    	if (result.isEmpty()) {
		    		result = Collections.singleton(creator.getName());
		    	} else {
		    		result = new TreeSet<String>(result);
		    		result.add(creator.getName());
		    	}
	    	}
		return result;
	}
	
	@Override
	public Validator getValidator() {
		return validator;
	}

	public List<ScmChangeSetDto> filterMergedChangesetsByRepo(ScmRepositoryDto repository, List<ScmChangeSetDto> changesets, String branch) throws ScmException {
		// If the repository, the changesets or the branch is null, an empty list is returned.
		if (repository != null && changesets != null && branch != null) {
			List<String> revisions = new ArrayList<String>();
			for (ScmChangeSetDto cs :changesets) {
				revisions.add(cs.getRevision());
			}
			HgExeScmProvider provider = getProvider();
			ScmRepository repo = getScmRepository(repository, true);

			// The provider returns the subset of revisions it reports for this branch. The loop
			// below keeps the matching changesets in their original order.
			revisions = provider.filterMergedObjectIds(repo, revisions, branch, true);

			List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();
			for (ScmChangeSetDto cs : changesets) {
				if (revisions.contains(cs.getRevision())) {
					result.add(cs);
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	@Override
	public List<String> findMissingChangesets(File parentDir, File repoDir, String sourceBranch, String targetBranch) throws ScmException {
		List<String> revision = new ArrayList<String>();
		List<ScmChangeSet> incoming = getProvider().incoming(parentDir, repoDir.getAbsolutePath(), sourceBranch);

		// A null or empty incoming list gives an empty result.
		if (CollectionUtils.isNotEmpty(incoming)) {
			for (ScmChangeSet chg : incoming) {
				revision.add(chg.getRevision());
			}
		}
		return revision;
	}
	
	@Override
	public List<ScmChangeSet> changeLog(ScmRepositoryDto repository, String filename, String branchOrTag, Date startDate, Date endDate, boolean computeChangedFiles) throws ScmException {
		File srcDir = getRepositorySourceDir(repository);
		// A blank filename becomes null before the file set is built.
		ScmFileSet fileSet = new ScmFileSet(srcDir, StringUtils.trimToNull(filename));
		ScmRepository scmRepository = getScmRepository(repository, false);
		List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
		getProvider().changeLog(scmRepository, fileSet, true, startDate, endDate, branchOrTag, null, result, -1, false, false, true, false);
		return result;
	}

	private File getHgScmLoopDir() {
		// Both shared directories sit under the managed SCM repository top directory and are
		// created on demand.
		return createDirectory(new File(getCbPaths().getManagedScmRepositoryTopDir(), "scmloop/hg"));
	}

	private File getScmWebDirectory() {
		return createDirectory(new File(getCbPaths().getManagedScmRepositoryTopDir(), "scmweb"));
	}

	private File createDirectory(File dir) {
		log.info("Try to create directory, path:" + dir.getPath());
		// The directory is returned even when mkdirs fails; only a warning is logged, so callers
		// may get a path that does not exist.
		if (dir.exists()) {
			log.info("Directory alreay exists, path:" + dir.getPath());
			return dir;
		}
		if (!dir.mkdirs()) {
			log.warn("Directory cannot be created, path:" + dir.getPath());
		} else {
			log.info("Directory created, path:" + dir.getPath());
		}
		return dir;
	}
}
