/*
 * Manages the disk side of Git repositories: it creates, forks, loads from a dump and deletes
 * them, and regenerates their hook scripts and Git configuration. Creating and forking both end
 * with the same three steps: hook scripts, properties, then configuration rendered from Velocity
 * templates. Git commands go through the provider from getProvider(). Deletion runs an Ant target
 * through the inherited executor and then the superclass cleanup. Changesets missing between a
 * fork and its parent are found by fetching the parent's branch into the fork and comparing with
 * cherry.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.validators.GitValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.GitAdapter;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.velocity.VelocityContext;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.transport.RemoteConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

public class GitRepositoryController extends ScmRepositoryControllerImpl<GitScmExeProvider> {
	
	/**
	 * Attribute names handed to the superclass constructor together with the hooks path.
	 */
	private static final String[] ATTRIBUTES = {"repository", "tag", "synchronization", "checkout", "update", "public-read"};
		
	private static final Logger log = Logger.getLogger(GitRepositoryController.class);
	
 	@Autowired
	private GitValidator validator;
	
	@Autowired
	private CBPaths cbPaths;
	
	public GitRepositoryController() {
		// Both the hooks path and the config directory lie inside the repository's .git folder.
		super(ATTRIBUTES, "/.git/hooks");
		setConfigDirectory("/.git");
	}

	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
		try {
			// Only a non-null repository with a non-blank name that is locally managed is created;
			// in every other case the method does nothing and throws nothing.
			if (repository != null && StringUtils.isNotBlank(repository.getName()) && repository.isLocalManagedRepository()) {
				File repositoryDir = getRepositoryDir(repository);
				
				if (!repositoryDir.exists()) {
					repositoryDir.mkdirs(); 
				}
	
				log.info("creating repository");
				
				// The repository is initialised before hooks and configuration are written,
				// because both of those go into its .git folder.
				getProvider().createLocalRepository(repositoryDir);
				generateHookScripts(repositoryDir);
				generateCodebeamerProperties(repository);
				generateConfiguration(repository);
			}	
		} catch (IOException ex) {
			// Only IOExceptions are wrapped here; ScmExceptions from the provider propagate
			// unchanged.
			throw new ScmException("create(" + repository + ") failed", ex);
		} 
	}
	
	@Override
	public void fork(ScmRepositoryDto parentRepository, ScmRepositoryDto fork) throws ScmException {
		try {
			super.fork(parentRepository, fork);
		} finally {
			// Because this runs in finally, hooks and configuration are regenerated even when the
			// clone failed, and an exception thrown here replaces the one from super.fork.
			File repositoryDir = getRepositoryDir(fork);
			
			try {
				// Need to regenerate hook scripts after clone, since git clone puts "sample" versions of hooks into the git dir
				generateHookScripts(repositoryDir);
			} catch (IOException e) {
				throw new ScmException(e);
			}
			
			generateCodebeamerProperties(fork);
			generateConfiguration(fork);
		}
	}

	public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
		// A null dump makes loading a no-op.
		if (dump != null) {
			File repositoryDir = getRepositoryDir(repository);
			
			getProvider().importDump(repositoryDir, dump, progressMonitor);
			
			GitAdapter gitAdapter = new GitAdapter();
				
			// Submodules are handled by repository id once the dump has been imported.
			gitAdapter.handleSubmodules(repository.getId());
		}
	}
	
	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		// The Ant target runs only for managed repositories with an id and a name, but
		// super.delete below runs in every case.
		if (repository != null && repository.getId() != null && repository.getName() != null && repository.isManagedRepository()) {
		    Project project = executor.createProjectTask();
		    // The repository's project and its id must be non-null here.
		    project.setProperty("PROJ_ID", repository.getProject().getId().toString());
		    project.setProperty("REPOSITORY_NAME", repository.getName());
		    
		    executor.executeTarget(project, "delete_git_repository");
		}

		super.delete(repository);
	}
	
	@Override
	public File getRepositorySourceDir(ScmRepositoryDto repository) {
		return super.getRepositorySourceDir(repository);
	}

	@Override
	public void generateConfiguration(ScmRepositoryDto repository) {
		VelocityContext context = initializeContext(repository);
		
		readContextParameters(context, repository);
		
		File localRoot = getRepositoryDir(repository);
		File configDir = getConfigDir(repository);

		String url = repository.getRepositoryURL();

		// HUGE HACK: if it's not a local filesystem path but some url like: git://host/path...
		if (url.contains("/") && !url.endsWith(localRoot.getAbsolutePath().replace("\\", "/"))) {			
			try {
				Repository localRepo = new FileRepository(configDir);				
				// Reads the "origin" remote from the existing config in configDir, so both keys
				// below receive that remote's name.
				RemoteConfig remoteConfig = new RemoteConfig(localRepo.getConfig(), "origin");
				context.put("remote", remoteConfig.getName());
				context.put("branchName", remoteConfig.getName());
			} catch (IOException e) {
				log.warn("Couldn't create repository for <" + repository + ">", e);
			} catch (URISyntaxException e) {
				log.warn("Couldn't create remoteConfig for <" + repository + ">", e);
			}
			
			// Set for every remote-looking URL, even if reading the remote config failed above.
			context.put("merge", "refs/heads/master");
		}
		
		ScmUtils.generateTemplates("/scm/config/git", configDir, "", context, false, null);
	}

	@Override
	protected VelocityContext initializeContext(ScmRepositoryDto repository) {
		VelocityContext context = super.initializeContext(repository);
		
		// Falls back to an empty context if the superclass supplies none.
		if (context == null) {
			context = new VelocityContext();
		}
		
		// The absolute path drops the trailing slash of "git-http-auth/". Otherwise the literal
		// "$GIT_HTTP_BACKEND/" is passed to the templates unexpanded.
		if (!Common.isWinPlatform() && Config.getGitConfig().isUseGitHttpAuthScript()) {
			context.put("scriptAlias", new File(cbPaths.getManagedScmRepositoryTopDir(), "scmloop/git-http-auth/").getAbsolutePath());
		} else {
			context.put("scriptAlias", "$GIT_HTTP_BACKEND/");
		}
		
		return context;
	}

	public Validator getValidator() {
		return validator;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public List<String> findMissingChangesets(File parentDir, File forkDir, String sourceBranch, String targetBranch) throws ScmException {
		GitScmExeProvider provider = getProvider();
		
		// The fetch sets FETCH_HEAD in the fork, which the cherry call compares with sourceBranch,
		// so it has to run first.
		provider.fetch(forkDir, parentDir.getAbsolutePath(), targetBranch);

		List<String> fromCherry = ((GitScmExeProvider)getProvider()).cherry(forkDir, "FETCH_HEAD", sourceBranch);

		return fromCherry;
	}

	@Override
	public void generateAllHookScriptsAndConfigFiles() {
		super.generateAllHookScriptsAndConfigFiles();

		File tmpDir = null;
		try {
			// createTempFile only reserves a unique name; deleting the file and recreating it as a
			// directory gives a scratch working directory for the global config commands.
			tmpDir = File.createTempFile("cbtmp", "tmp");
			tmpDir.delete();
			tmpDir.mkdirs();

			 // Automatically sets a default user.name so the users don't have to do that.
			String globalUserName = getProvider().getVar(tmpDir, "user.name", true);
			// A blank or missing global user.name is replaced with the default username; an
			// existing value is left alone.
			if (StringUtils.trimToNull(globalUserName) == null) {
				getProvider().setVar(tmpDir, "user.name", AbstractScmProvider.DEFAULT_CB_USERNAME, true);
			}
		} catch (IOException e) {
			log.warn("Unable to set user.name git config option", e);
		} finally {
			if (tmpDir != null) {
				try {
					// The scratch directory is always removed, and a failure to delete it is
					// ignored.
					FileUtils.deleteDirectory(tmpDir);
				} catch (IOException e) {}
			}
		}
	}

	@Override
	public boolean hasSubmodulesSupport() {
		return true;
	}

}
