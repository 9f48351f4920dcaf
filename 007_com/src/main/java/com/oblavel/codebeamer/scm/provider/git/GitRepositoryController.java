/*
 * Manages git repositories on the server: creating, forking, importing dumps, deleting, and
 * generating hook scripts and configuration files. Create and fork each write hook scripts, then
 * codebeamer properties, then configuration. Configuration is built by rendering Velocity
 * templates into the repository's .git directory, using a context prepared by initializeContext.
 * findMissingChangesets fetches the parent's target branch into the fork and asks the provider for
 * commits that are not yet in it.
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
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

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
	 * Attribute names handed to the superclass constructor together with the hook directory.
	 */
	private static final String[] ATTRIBUTES = new String[] {
		"repository", "tag", "synchronization", "checkout", "update", "public-read"
	};

	private static final Logger log = Logger.getLogger(GitRepositoryController.class);

	@Autowired
	private GitValidator validator;

	/**
	 * Default constructor
	 */
	public GitRepositoryController() {
		// Hook scripts go under .git/hooks and configuration under .git of each repository
		// directory.
		super(ATTRIBUTES, "/.git/hooks");
		setConfigDirectory("/.git");
	}

	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
		try {
			// Acts only for a named, locally managed repository; any other input returns without
			// doing anything.
			if (repository != null && StringUtils.isNotBlank(repository.getName()) && repository.isLocalManagedRepository()) {
				File repositoryDir = getRepositoryDir(repository);
				// An existing directory is reused; a missing one is created with its parents.
				if (!repositoryDir.exists()) {
					repositoryDir.mkdirs();
				}

				log.info("creating repository");
				getProvider().createLocalRepository(repositoryDir);
				// Hooks, properties and configuration are written only after the provider has
				// initialised the repository in this directory.
				generateHookScripts(repositoryDir);

				generateCodebeamerProperties(repository);

				generateConfiguration(repository);
			}
		} catch (IOException ex) {
			throw new ScmException("create(" + repository + ") failed", ex);
		}
	}

	@Override
	public void fork(ScmRepositoryDto parentRepository, ScmRepositoryDto fork) throws ScmException {
		try {
			super.fork(parentRepository, fork);
		} finally {
			// Runs in finally, so the fork directory gets hooks and configuration even when the
			// superclass fork throws. An exception thrown here replaces the one from super.fork.
			File repositoryDir = getRepositoryDir(fork);

			try {
				generateHookScripts(repositoryDir);
			} catch (IOException e) {
				throw new ScmException(e);
			}

			// Following steps are a repetition of create()
			generateCodebeamerProperties(fork);
			generateConfiguration(fork);
		}
	}

	public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
		// A null dump leaves the repository untouched.
		if(dump != null) {
			// Import and submodule handling are timed separately and reported grouped in one log
			// line.
			SafeStopWatch watch = new SafeStopWatch();
			watch.start("importDump");
			File repositoryDir = getRepositoryDir(repository);
			getProvider().importDump(repositoryDir, dump, progressMonitor);
			watch.stop();

			watch.start("handleSubmodules");
			GitAdapter gitAdapter = new GitAdapter();
			gitAdapter.handleSubmodules(repository.getId());
			watch.stop();
			// Length uses US grouping, so a 1234567-byte bundle is logged as "1,234,567".
			log.info("Processing bundle <" + dump.getAbsolutePath() + "> length: " + NumberFormat.getIntegerInstance(Locale.US).format(dump.length()) +
					" elapsed: " + watch.printTasksGrouped(true));
		}
	}

	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		if (repository != null && repository.getId() != null && repository.getName() != null) {
			// Only managed repositories have their files removed by the Ant target. super.delete
			// runs in every case, including null input.
			if (repository.isManagedRepository()) {
				Project project = executor.createProjectTask();
				project.setProperty("PROJ_ID", repository.getProject().getId().toString());
				project.setProperty("REPOSITORY_NAME", repository.getName());
				executor.executeTarget(project, "delete_git_repository");
			}
		}

		super.delete(repository);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public File getRepositorySourceDir(ScmRepositoryDto repository) {
		return super.getRepositorySourceDir(repository);
	}

	/**
	 * Generate remote, branch name, scriptAlias
	 */
	@Override
	public void generateConfiguration(ScmRepositoryDto repository) {
		VelocityContext context = initializeContext(repository);
		readContextParameters(context, repository);

		File localRoot = getRepositoryDir(repository);
		File configDir = getConfigDir(repository);

		String url = repository.getRepositoryURL();

		// set origin and branchName variables only for remote SCM repo
		if (url.contains("/") && !url.endsWith(localRoot.getAbsolutePath().replace("\\", "/"))) {
			try {
				Repository localRepo = new FileRepository(configDir);
				// Reads the "origin" remote from the repository config; both remote and branchName
				// receive its name. A failure is only logged, and merge is still set.
				RemoteConfig remoteConfig = new RemoteConfig(localRepo.getConfig(), "origin");

				context.put("remote", remoteConfig.getName());
				context.put("branchName", remoteConfig.getName());
			} catch (IOException e) {
				log.warn("Couldn't create repository for <" + repository + ">", e);
			} catch (URISyntaxException e) {
				log.warn("Couldn't create remoteConfig for <" + repository + ">", e);
			}

			context.put("merge", "refs/heads/master");
		}

		// Renders every template under /scm/config/git into the repository's .git directory.
		ScmUtils.generateTemplates("/scm/config/git", configDir, "", context, false, null);
	}

	@Override
	protected VelocityContext initializeContext(ScmRepositoryDto repository) {
		VelocityContext context = super.initializeContext(repository);
		if(context == null) {
			context = new VelocityContext();
		}

		// scriptAlias points at the git HTTP backend variable on Windows or when the auth script
		// is disabled, and otherwise at the git-http-auth script under the managed SCM top
		// directory.
		if (Common.isWinPlatform() || !Config.getGitConfig().isUseGitHttpAuthScript()) {
			// on windows or if HTTP repository access does not use the auth script
			context.put("scriptAlias", "$GIT_HTTP_BACKEND/");
		} else {
			context.put("scriptAlias", new File(cbPaths.getManagedScmRepositoryTopDir(), "scmloop/git-http-auth/").getAbsolutePath());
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
		// Fetches targetBranch from the parent into the fork, leaving it in FETCH_HEAD for the
		// comparison below.
		provider.fetch(forkDir, parentDir.getAbsolutePath(), targetBranch);

		// Lists commits of sourceBranch by comparing them with FETCH_HEAD through the provider's
		// cherry command.
		List<String> fromCherry = getProvider().cherry(forkDir, "FETCH_HEAD", sourceBranch);
		return fromCherry;
	}

	@Override
	public void generateAllHookScriptsAndConfigFiles() {
		// On Windows the superclass hook and config generation is skipped; the global user.name
		// check below runs on every platform.
		if(!Common.isWinPlatform()) { //WINDOWS QUICK FIX
			super.generateAllHookScriptsAndConfigFiles();
		}
		File tmpDir = null;
		try {
			 // The temp file is deleted and recreated as a directory, giving a unique empty
			 // working directory for the git commands. The finally block removes it.
			 tmpDir = File.createTempFile("cbtmp", "tmp");
			 tmpDir.delete();
			 tmpDir.mkdirs();
			 String globalUserName = getProvider().getVar(tmpDir, "user.name", true);
			 // A missing or blank global user.name is replaced by the default codebeamer user
			 // name.
			 if(StringUtils.trimToNull(globalUserName) == null) {
				 getProvider().setVar(tmpDir, "user.name", AbstractScmProvider.DEFAULT_CB_USERNAME, true);
			 }
		} catch (IOException e) {
			log.warn("Unable to set user.name git config option", e);
		} finally {
			 FileUtils.deleteQuietly(tmpDir);
		}



	}

	@Override
	public boolean hasSubmodulesSupport() {
		return true;
	}
}
