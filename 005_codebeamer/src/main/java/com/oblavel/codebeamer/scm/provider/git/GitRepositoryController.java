/*
 * Manages locally hosted Git repositories for the SCM layer: creating them, forking them,
 * importing dumps, deleting them, and generating hook scripts and Velocity-rendered config files
 * under each repository's .git directory. Both create and fork end with the same three steps: hook
 * scripts, codebeamer properties and configuration. generateConfiguration builds its context
 * through the overridden initializeContext, so the script alias is set before the templates are
 * rendered. Git commands go through the GitScmExeProvider returned by getProvider, and
 * findMissingChangesets combines a fetch with a cherry call to compare a fork with its parent.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.validators.scm.GitValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.GitAdapter;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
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
import org.apache.velocity.VelocityContext;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.transport.RemoteConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

public class GitRepositoryController extends ScmRepositoryControllerImpl<GitScmExeProvider, ScmRepository<?>> {

	private static final String[] ATTRIBUTES = { "repository", "synchronization", "checkout", "update", "public-read"};

	private static final Logger log = Logger.getLogger(GitRepositoryController.class);

	@Autowired
	private GitValidator validator;

	/**
	 * Both paths point inside the .git directory of a non-bare working copy, not at a bare
	 * repository layout.
	 */
	public GitRepositoryController() {
		super(ATTRIBUTES, "/.git/hooks");
		setConfigDirectory("/.git");
	}

	@Override
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
		try {
			// A null repository, a blank name or a repository that is not locally managed makes
			// create a no-op without any error.
			if (repository != null && StringUtils.isNotBlank(repository.getName())) {
				if (repository.isLocalManagedRepository()) {
					final File repositoryDir = getRepositoryDir(repository);
					// mkdirs also creates any missing parents, so the provider initialises the
					// repository into an existing directory.
					if (!repositoryDir.exists()) {
						repositoryDir.mkdirs();
					}

					log.info("creating repository");
					getProvider().createLocalRepository(repositoryDir);
					generateHookScripts(repositoryDir);
					
					generateCodebeamerProperties(repository);
					generateConfiguration(repository);
				}

			}
		} catch (IOException ex) {
			// Only IOException is wrapped here, whether it comes from directory creation, the
			// provider or hook generation; the repository is included in the message.
			throw new ScmException("create(" + repository + ") failed", ex);
		}
	}

	@Override
	public void fork(ScmRepositoryDto parentRepository, ScmRepositoryDto fork) throws ScmException {
		try {
			// The finally block regenerates hooks, properties and configuration even when
			// super.fork throws. If hook generation then fails, its ScmException replaces the
			// exception from super.fork.
			super.fork(parentRepository, fork);
		} finally {
			final File repositoryDir = getRepositoryDir(fork);
			try {
				generateHookScripts(repositoryDir);
			} catch (IOException e) {
				throw new ScmException(e);
			}

			generateCodebeamerProperties(fork);
			generateConfiguration(fork);
		}
	}

	@Override
	public void load(final ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
		// A null dump makes load do nothing. Otherwise the import and the submodule handling are
		// timed as separate stop-watch tasks.
		if (dump != null) {

			SafeStopWatch watch = new SafeStopWatch();
			
			watch.start("importDump");
			
			File repositoryDir = getRepositoryDir(repository);
			getProvider().importDump(repositoryDir, dump, progressMonitor);
			
			watch.stop();
			
			watch.start("handleSubmodules"); 

			GitAdapter gitAdapter = new GitAdapter();
			// Submodule handling runs only after the dump has been imported, and it is keyed by
			// the repository id rather than its directory.
			gitAdapter.handleSubmodules(repository.getId());
			
			watch.stop();

			// The dump size is formatted with US grouping, so 1234567 bytes prints as 1,234,567.
			log.info("Processing bundle <" + dump.getAbsolutePath() + "> length: " + NumberFormat.getIntegerInstance(Locale.US).format(dump.length()) + 
					" elapsed: " + watch.printTasksGrouped(true));
			
		}
	}
	
	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		// The Ant target delete_git_repository runs first, and the superclass deletion follows it.
		executeManagedSccAnt(repository, "delete_git_repository");
		super.delete(repository);
	}

	@Override
	public File getRepositorySourceDir(final ScmRepositoryDto repository) {
		return super.getRepositorySourceDir(repository);
	}

  @Override
  public void generateConfiguration(final ScmRepositoryDto repository) {

  	final VelocityContext context = initializeContext(repository);
  	readContextParameters(context, repository);
  	// the repository url is not necessarily the local root; if it points elsewhere, the remote info
  	// is read from the local repository configuration and added to the context
  	final File localRoot = getRepositoryDir(repository);
  	final File configDir = getConfigDir(repository);
  	String url = repository.getRepositoryURL();
  	// Example: with local root C:\repos\demo the path becomes C:/repos/demo, so a URL ending in
  	// that path counts as local. A URL without any slash is never treated as remote.
  	if (url.contains("/") && !url.endsWith(localRoot.getAbsolutePath().replace("\\", "/"))) {
  		try {
  			final Repository localRepo = new FileRepository(configDir);
  			// The remote named origin is read from the repository config, and both remote and
  			// branchName are set to its name, origin.
  			final RemoteConfig remoteConfig = new RemoteConfig(localRepo.getConfig(), "origin");
  			context.put("remote", remoteConfig.getName());
  			context.put("branchName", remoteConfig.getName());
  		} catch (IOException e) {
  			log.warn("Couldn't create repository for <" + repository + ">", e);
  		} catch (URISyntaxException e) {
  			log.warn("Couldn't create remoteConfig for <" + repository + ">", e);
  		}

  		// merge is set whenever the URL is treated as remote, even if reading the origin config
  		// failed and remote and branchName were left out.
  		context.put("merge", "refs/heads/master");
  	}
  	
		String templateDirectoryPath = "/scm/config/git/linux";
  	// The Linux template set is the default. Windows hosts use the windows set instead, rendered
  	// into the same config directory.
  	if (Common.isWinPlatform()) {
  		templateDirectoryPath = "/scm/config/git/windows";
  	}
  	ScmUtils.generateTemplates(templateDirectoryPath, configDir, "", context, false, null);
  }

	@Override
	protected VelocityContext initializeContext(ScmRepositoryDto repository) {
		VelocityContext context = super.initializeContext(repository);

		// The superclass may return null; creating a fresh context keeps the scriptAlias put below
		// from failing.
		if (context == null) {
			context = new VelocityContext();
		}

		// Only non-Windows hosts with the HTTP auth script option enabled get the
		// scmloop/git-http-auth path under the managed SCM top directory. Every other case gets
		// the literal $GIT_HTTP_BACKEND/ value.
		if (!Common.isWinPlatform() && Config.getGitConfig().isUseGitHttpAuthScript()) {
			context.put("scriptAlias", new File(cbPaths.getManagedScmRepositoryTopDir(), "scmloop/git-http-auth/").getAbsolutePath());
		} else {
			context.put("scriptAlias", "$GIT_HTTP_BACKEND/");
		}

		return context;
	}
	
	@Override
	public Validator getValidator() {
		return validator;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public List<String> findMissingChangesets(File parentDir, File forkDir, String sourceBranch, String targetBranch)
			throws ScmException {

		// prepare ScmRepository object for the fetch command
		GitScmExeProvider provider = getProvider();
		ScmProviderRepository providerRepository = provider.makeProviderScmRepository("file://" + forkDir.getAbsolutePath(), ' ');
		ScmRepository repo = new ScmRepository<>(providerRepository);

		provider.fetch(repo, parentDir.getAbsolutePath(), targetBranch);

		List<String> fromCherry = getProvider().cherry(forkDir, "FETCH_HEAD", sourceBranch);
		return fromCherry;

	}
	
	@Override
	public void generateAllHookScriptsAndConfigFiles() {
		// On Windows the superclass step is skipped, but the global user.name check below runs on
		// every platform.
		if (!Common.isWinPlatform()) {
			super.generateAllHookScriptsAndConfigFiles();
		}
		
		File tmpDir = null;
		try {
			// createTempFile reserves a unique name; deleting that file and calling mkdirs turns
			// it into a directory, which is passed to the global git config read and write.
			tmpDir = File.createTempFile("cbtmp", "tmp");
			tmpDir.delete();
			tmpDir.mkdirs();
			String globalUserName = getProvider().getVar(tmpDir, "user.name", true); 
			// A missing or whitespace-only global user.name is replaced with the default
			// codebeamer user name, and an existing one is left alone.
			if (StringUtils.trimToNull(globalUserName) == null) {
				getProvider().setVar(tmpDir, "user.name", AbstractScmProvider.DEFAULT_CB_USERNAME, true);
			}
		} catch (IOException e) {
			log.warn("Unable to set user.name git config option", e);
		} finally {
			// deleteQuietly accepts null, so this cleanup also works when createTempFile itself
			// failed.
			FileUtils.deleteQuietly(tmpDir);
		}		
	}
	
	@Override
	public boolean hasSubmodulesSupport() {
		return true;
	}

}
