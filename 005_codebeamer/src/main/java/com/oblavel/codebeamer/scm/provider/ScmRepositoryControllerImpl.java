package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ManagedRepositoryAntExecutor;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmTaskEntry;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.handler.ScmRepositoryChangeLogWriter;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageResolver;

/**
 * Base of the repository controllers: does the work of {@link ScmRepositoryController} through the
 * {@link ScmProvider} of the SCM type, on the directories the repositories have on this server.
 * <p>
 * Managed repositories live in &lt;managed repository top dir&gt;/&lt;type&gt;/&lt;name&gt;; the working
 * copy of other repositories is &lt;projects dir&gt;/&lt;repository id&gt;/src.
 *
 * @param <Provider> the provider of the SCM type
 * @param <Repo> the provider-level repository object
 */
public abstract class ScmRepositoryControllerImpl<Provider extends ScmProvider, Repo extends ScmRepository>
		implements ScmRepositoryController<Repo>, InitializingBean {

	/** Name of the file in the configuration directory that tells the hooks the repository id. */
	protected static final String CODEBEAMER_PROPERTIES = "codebeamer.properties";

	/** Password placeholder: the user field then holds the id of the codeBeamer user whose credentials apply. */
	private static final String STORED_CREDENTIALS = "#";

	private static final List<ScmRepositoryPermission> ALL_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(ScmRepositoryPermission.values()));

	@Autowired
	protected CBPaths cbPaths;

	@Autowired
	protected ScmRepositoryDao scmRepositoryDao;

	@Autowired
	protected UserDao userDao;

	private Provider provider;

	private final Set<String> attributeNames;

	/** Hook directory relative to the repository directory; null or "none" if hooks are not copied into the repository. */
	private final String hookDir;

	/** Configuration directory relative to the repository directory. */
	private String configDirectory;

	private final ManagedRepositoryAntExecutor executor = new ManagedRepositoryAntExecutor();

	/**
	 * @param attributeNames the repository attributes this SCM type uses
	 * @param hookDir directory of the hook scripts relative to the repository directory, e.g. "/.git/hooks"
	 */
	public ScmRepositoryControllerImpl(String[] attributeNames, String hookDir) {
		this.attributeNames = Collections.unmodifiableSet(new LinkedHashSet<String>(attributeNames != null ? Arrays.asList(attributeNames) : Collections.<String>emptyList()));
		this.hookDir = hookDir;
	}

	/**
	 * The SCM type of a SCM URL, e.g. "git" for "scm:git:file:///tmp/repo".
	 */
	public static String getType(String scmUrl) throws ScmRepositoryException {
		return new ScmUrlWithScmType(scmUrl).getType();
	}

	/**
	 * Makes the repository object of a SCM URL with the provider of this controller.
	 */
	public Repo parseScmURL(String scmUrl) throws ScmRepositoryException {
		ScmUrlWithScmType url = new ScmUrlWithScmType(scmUrl);
		return createScmRepository(getProvider().makeProviderScmRepository(url.getScmSpecificUrl(), url.getDelimiter()));
	}

	@SuppressWarnings("unchecked")
	protected Repo createScmRepository(ScmProviderRepository providerRepository) {
		return (Repo) new ScmRepository<ScmProviderRepository>(providerRepository);
	}

	/**
	 * Creates the directory of the repositories of this type, if the type can be managed here.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (provider != null && provider.isManageable()) {
			FileUtils.forceMkdir(getRepositoryDir());
		}
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public String getConfigDirectory() {
		return configDirectory;
	}

	public void setConfigDirectory(String configDirectory) {
		this.configDirectory = configDirectory;
	}

	protected CBPaths getCbPaths() {
		return cbPaths;
	}

	protected UserDao getUserDao() {
		return userDao;
	}

	/**
	 * The logger of the controller; the controllers of the types override it with their own.
	 */
	protected Logger getLogger() {
		return Logger.getLogger(getClass());
	}

	@Override
	public String getType() {
		return getProvider().getScmType();
	}

	@Override
	public Set<String> getAttributeNames() {
		return attributeNames;
	}

	@Override
	public boolean isUsing(String attrName) {
		return attributeNames.contains(attrName);
	}

	@Override
	public boolean isDistributed() {
		return getProvider().isDistributed();
	}

	@Override
	public boolean isBranchAndTagMetaSupported() {
		return getProvider().isBranchAndTagMetaSupported();
	}

	@Override
	public boolean isSupportsBranchesTagsOnFileListing() {
		return getProvider().isSupportsBranchesTagsOnFileListing();
	}

	@Override
	public boolean isBranchDeletionSupported() {
		return getProvider().isBranchDeletionSupported();
	}

	@Override
	public boolean isManageable() {
		return getProvider().isManageable();
	}

	@Override
	public MessageResolver isAvailable() {
		return getProvider().isAvailable();
	}

	@Override
	public boolean hasSubmodulesSupport() {
		return getProvider().hasSubmodulesSupport();
	}

	@Override
	public ScmProvider.DiffCapabilities getDiffCapabilities() {
		return getProvider().getDiffCapabilities();
	}

	/**
	 * Only local managed repositories of a distributed type can be forked.
	 */
	@Override
	public boolean isForkSupported(ScmRepositoryDto repoDto) {
		return isDistributed() && repoDto != null && repoDto.isLocalManagedRepository();
	}

	@Override
	public boolean canFork(ScmRepositoryDto repoDto) {
		try {
			return getProvider().canFork(getScmRepository(repoDto, false));
		} catch (ScmException ex) {
			getLogger().warn("canFork(" + repoDto + ") failed", ex);
			return false;
		}
	}

	/**
	 * The top directory of the managed repositories.
	 */
	protected File getCBRepositoryDir() {
		return getCbPaths().getManagedScmRepositoryTopDir();
	}

	/**
	 * The directory holding the managed repositories of this type, e.g. &lt;top&gt;/git.
	 */
	@Override
	public File getRepositoryDir() {
		return new File(getCBRepositoryDir(), getType());
	}

	@Override
	public File getRepositoryDir(ScmRepositoryDto repository) {
		return new File(getRepositoryDir(), repository.getName());
	}

	/**
	 * A local managed repository of a distributed type is its own working copy; any other repository is
	 * checked out into &lt;projects dir&gt;/&lt;repository id&gt;/src.
	 */
	@Override
	public File getRepositorySourceDir(ScmRepositoryDto repository) {
		if (isDistributed() && repository.isLocalManagedRepository()) {
			return getRepositoryDir(repository);
		}
		String projectsDir = getCbPaths().getProjectsDir();
		if (projectsDir == null) {
			projectsDir = System.getProperty("java.io.tmpdir");
		}
		return new File(projectsDir, repository.getId() + File.separator + "src");
	}

	/**
	 * The configuration directory of the repository, e.g. &lt;repository dir&gt;/.git.
	 */
	protected File getConfigDir(ScmRepositoryDto repository) {
		File repositoryDir = getRepositoryDir(repository);
		return configDirectory != null ? new File(repositoryDir, configDirectory) : repositoryDir;
	}

	/**
	 * The repository object of the repository, with the credentials resolved: a "#" password means that the
	 * user field holds the id of the codeBeamer user whose name and password are used.
	 *
	 * @param includeModuleName whether the source package (module) goes into the URL
	 */
	@Override
	public Repo getScmRepository(ScmRepositoryDto repository, boolean includeModuleName) throws ScmException {
		String scmUrl = getProvider().getScmURL(repository, includeModuleName);
		if (scmUrl == null) {
			return null;
		}

		Repo scmRepository = parseScmURL(scmUrl);
		String user = repository.getUser();
		String password = repository.getPassword();
		if (STORED_CREDENTIALS.equals(password)) {
			try {
				UserDto owner = getUserDao().findById(Integer.valueOf(user));
				if (owner != null) {
					user = owner.getName();
					password = Crypter.decryptUserPassword(owner);
				}
			} catch (Exception ex) {
				getLogger().debug("Cannot resolve the stored credentials of " + repository, ex);
			}
		}
		scmRepository.getProviderRepository().setUser(user);
		scmRepository.getProviderRepository().setPassword(password);

		// providers work on the local path of repositories that are not on this server
		if (!repository.isLocalManagedRepository()) {
			scmRepository.setLocalPath(getRepositorySourceDir(repository).getAbsolutePath());
		}
		return scmRepository;
	}

	@Override
	public void afterLocalRepositoryCreated(UserDto user, ScmRepositoryDto repository, boolean dump) throws ScmException {
		if (repository != null && repository.isLocalManagedRepository()) {
			getProvider().afterLocalRepositoryCreated(getScmRepository(repository, false), dump, user != null ? user.getName() : null);
		}
	}

	/**
	 * Nothing to apply here: the controllers of types with access settings or configuration files override it.
	 */
	@Override
	public void update(ScmRepositoryDto repository, ScmRepositoryDto persisted) throws ScmException {
	}

	/**
	 * The files of a removed repository stay, so that it can be restored.
	 */
	@Override
	public void remove(ScmRepositoryDto repository) throws ScmException {
		getLogger().info("Repository removed: " + repository);
	}

	@Override
	public void restore(ScmRepositoryDto repository) throws ScmException {
		getLogger().info("Repository restored: " + repository);
	}

	/**
	 * The files of managed repositories are deleted by the Ant target that the controller of the type runs
	 * before this (see {@link #executeManagedSccAnt(ScmRepositoryDto, String)}); here only cached data goes.
	 */
	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		getLogger().info("Repository deleted: " + repository);
		clearCache();
	}

	/**
	 * Forks the source repository into the (new) directory of the forked one.
	 */
	@Override
	public void fork(ScmRepositoryDto source, ScmRepositoryDto forked) throws ScmException {
		try {
			FileUtils.forceMkdir(getRepositoryDir(forked));
		} catch (IOException ex) {
			throw new ScmException("fork(" + source + ", " + forked + ") failed", ex);
		}
		getProvider().fork(getScmRepository(source, false), getScmRepository(forked, false));
	}

	/**
	 * A repository exists if its directory exists.
	 */
	@Override
	public boolean exists(ScmRepositoryDto repository) throws ScmException {
		return repository != null && StringUtils.isNotBlank(repository.getName()) && getRepositoryDir(repository).exists();
	}

	@Override
	public void cleanUp(ScmRepositoryDto repository) throws ScmException {
		getProvider().cleanUp(getScmRepository(repository, true), getRepositorySourceDir(repository));
	}

	/**
	 * Points the working copy of the repository at the target URL, if there is a working copy.
	 */
	@Override
	public void relocate(ScmRepositoryDto repository, String targetUrl) throws ScmException {
		File sourceDir = getRepositorySourceDir(repository);
		if (sourceDir.exists()) {
			getProvider().relocate(getScmRepository(repository, true), new ScmFileSet(sourceDir), true, targetUrl);
		} else {
			getLogger().warn("Cannot relocate, working copy " + sourceDir.getAbsolutePath() + " doesn't exist");
		}
	}

	/**
	 * Directories carry no settings of their own here; the access controllers override it.
	 */
	@Override
	public void renameDirectory(ScmRepositoryDto repository, String directory, String oldPath) {
	}

	/**
	 * Stores the change sets of the repository newer than scanFrom (all if null), printing the number found
	 * per month to out.
	 */
	@Override
	public void scanChangeLog(ScmRepositoryDto repository, Date scanFrom, final PrintWriter out, final ProgressMonitor progressMonitor) throws Exception {
		Repo scmRepository = getScmRepository(repository, true);
		getProvider().getChangeLog(scmRepository, new ScmFileSet(getRepositorySourceDir(repository)), true, scanFrom, null, repository.getTag(),
				new ScmRepositoryChangeLogWriter(repository, scanFrom) {
			private final SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
			private String lastMonthPrinted = null;
			private int numchanges = 0;

			@Override
			public void handleLogEntry(ScmChangeSet changeSet) {
				super.handleLogEntry(changeSet);
				if (out != null && changeSet != null) {
					if (changeSet.getDate() != null) {
						String date = month.format(changeSet.getDate());
						if (!date.equals(lastMonthPrinted)) {
							printNumChanges();
							out.print(date);
							lastMonthPrinted = date;
						}
					}
					numchanges++;
				}
				if (progressMonitor != null) {
					progressMonitor.incrementCounter();
				}
			}

			private void printNumChanges() {
				if (numchanges > 0) {
					out.println(" " + numchanges + " change(s) found<br/>");
					numchanges = 0;
				}
			}

			@Override
			public void finished() {
				super.finished();
				if (out != null) {
					printNumChanges();
				}
			}
		});
	}

	/**
	 * Checks the repository out into its working copy. The working copy of a non-distributed type is emptied
	 * first; that of a distributed type is the repository itself and stays.
	 */
	@Override
	public void checkout(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor) throws ScmException {
		Repo scmRepository = getScmRepository(repository, true);
		File sourceDir = getRepositorySourceDir(repository);
		if (!isDistributed()) {
			Common.rmdir(sourceDir);
			sourceDir.mkdirs();
		}
		getProvider().checkOut(scmRepository, new ScmFileSet(sourceDir), true, repository.getTag(), createResponseHandler(out, sourceDir, progressMonitor));
	}

	@Override
	public void update(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor) throws ScmException {
		Repo scmRepository = getScmRepository(repository, true);
		File sourceDir = getRepositorySourceDir(repository);
		getProvider().update(scmRepository, new ScmFileSet(sourceDir), true, repository.getTag(), createResponseHandler(out, sourceDir, progressMonitor));
	}

	/**
	 * Prints the directory of each checked out file once (a dot for each further file in it) and counts the
	 * files on the progress monitor; null without an out.
	 */
	private ScmEventHandler createResponseHandler(final PrintWriter out, final File sourceDir, final ProgressMonitor progressMonitor) {
		if (out == null) {
			return null;
		}
		return new ScmEventHandler() {
			private String prevPath = "";

			@Override
			public void handleEvent(ScmEvent event, double progress) {
				if (event.getFile() != null) {
					String path = getRelativePath(event.getFile().getParentFile());
					if (StringUtils.isNotEmpty(path)) {
						path = "." + path;
						if (!prevPath.equals(path)) {
							out.println("<br/>" + path);
							out.flush();
						} else {
							out.print(".");
						}
					}
					prevPath = path;
				}
				if (progressMonitor != null) {
					progressMonitor.incrementCounter();
				}
			}

			private String getRelativePath(File dir) {
				if (dir == null) {
					return "";
				}
				try {
					String base = sourceDir.getCanonicalPath();
					String path = dir.getCanonicalPath();
					return path.startsWith(base) ? path.substring(base.length()) : "";
				} catch (IOException ex) {
					getLogger().debug("Can not figure out path of " + dir, ex);
					return "";
				}
			}
		};
	}

	@Override
	public void ping(ScmRepositoryDto repository) throws ScmException {
		getProvider().ping(getScmRepository(repository, true));
	}

	/**
	 * Lists the directory of the repository at the branch or tag (the branch or tag of the repository if
	 * none is given).
	 */
	@Override
	public PaginatedDtoList<ScmDirEntry> list(UserDto user, ScmRepositoryDto repository, String directory, String branchOrTag,
			PaginatedDtoList<?> page, boolean withDetails) throws ScmException {
		directory = StringUtils.replace(StringUtils.trimToNull(directory), "\\", "/");
		ScmFileSet fileSet = new ScmFileSet(getRepositorySourceDir(repository), directory);
		return getProvider().list(getScmRepository(repository, false), fileSet, false, StringUtils.defaultIfEmpty(branchOrTag, repository.getTag()), page, withDetails);
	}

	@Override
	public List<ScmDirEntry> list(Repo repository, ScmFileSet fileSet, boolean recursive, String revision, boolean withDetails) throws ScmException {
		return getProvider().list(repository, fileSet, recursive, revision, withDetails);
	}

	@Override
	public List<ScmChangeSet> changeLog(ScmRepositoryDto repository, String path, String branchOrTag, boolean includeFiles) throws ScmException {
		return changeLog(repository, path, branchOrTag, null, null, includeFiles);
	}

	@Override
	public List<ScmChangeSet> changeLog(ScmRepositoryDto repository, String path, String branchOrTag, Date fromDate, Date toDate, boolean includeFiles) throws ScmException {
		ScmFileSet fileSet = new ScmFileSet(getRepositorySourceDir(repository), StringUtils.trimToNull(path));
		return getProvider().getChangeLog(getScmRepository(repository, false), fileSet, true, fromDate, toDate,
				StringUtils.defaultIfEmpty(branchOrTag, repository.getTag()), false, includeFiles);
	}

	@Override
	public List<ScmTaskEntry> tasks(ScmRepositoryDto repository, String changesetId, String[] paths) throws ScmException {
		return getProvider().tasks(getScmRepository(repository, true), changesetId, paths);
	}

	@Override
	public void cat(ScmRepositoryDto repository, String path, String changesetId, OutputStream output) throws ScmException {
		ScmFileSet fileSet = new ScmFileSet(getRepositorySourceDir(repository), StringUtils.trimToNull(path));
		getProvider().cat(getScmRepository(repository, false), fileSet, changesetId, output);
	}

	/**
	 * Without a path the diff is not limited to a file; the two flags go to the provider as they are.
	 */
	@Override
	public void diff(ScmRepositoryDto repository, String path, String changesetId1, String changesetId2, OutputStream output,
			boolean includeHeader, boolean noMerges) throws ScmException {
		path = StringUtils.trimToNull(path);
		ScmFileSet fileSet = path == null ? null : new ScmFileSet(getRepositorySourceDir(repository), path);
		getProvider().diff(getScmRepository(repository, false), fileSet, changesetId1, changesetId2, output, includeHeader, noMerges);
	}

	/**
	 * The files changed by the given revisions, each with its diff from the parent of fromRevision (the earliest of them)
	 * to toRevision.
	 */
	@Override
	public Map<ScmChangeFile, String> findCummulatedFileChangesByBranch(ScmRepositoryDto repository, ScmRepositoryDto other, String branch,
			String otherBranch, String fromRevision, String toRevision, List<String> revisions) throws ScmException {
		Repo scmRepository = getScmRepository(repository, true);
		Set<ScmChangeFile> files = getProvider().getChangedFilesForRefs(scmRepository, revisions, null, true);
		Map<ScmChangeFile, String> result = new LinkedHashMap<ScmChangeFile, String>();
		if (files != null) {
			File sourceDir = getRepositorySourceDir(repository);
			String encoding = StringUtils.defaultIfEmpty(repository.getEncoding(), "UTF-8");
			for (ScmChangeFile file : files) {
				ByteArrayOutputStream diff = new ByteArrayOutputStream();
				getProvider().diff(scmRepository, new ScmFileSet(sourceDir, file.getPath()), fromRevision + "^", toRevision, diff, false, false);
				try {
					result.put(file, diff.toString(encoding));
				} catch (IOException ex) {
					throw new ScmException(ex);
				}
			}
		}
		return result;
	}

	/**
	 * Merges the source branch of r1 into the target branch of r2 (the last three arguments go to the provider's
	 * merge as they are) and returns the change sets the merge added to the target branch.
	 */
	@Override
	public List<ScmChangeSetDto> merge(ScmRepositoryDto r1, String pt1, ScmRepositoryDto r2, String pt2, String lastRevision, String userName, String email) throws ScmException {
		Repo source = getScmRepository(r1, true);
		Repo target = getScmRepository(r2, true);
		String targetHead = getProvider().getBranchHead(target, pt2, false, null);
		String merged = getProvider().merge(source, pt1, target, pt2, lastRevision, userName, email);
		if (merged == null || targetHead == null) {
			return Collections.emptyList();
		}
		return toChangeSetDtos(r2, getProvider().getChangeLogBetweenRevisions(target, targetHead, merged, pt2,
				new ScmFileSet(getRepositorySourceDir(r2)), true, false));
	}

	@Override
	public Map<String, String> findConflicts(ScmRepositoryDto fromRepository, String fromBranch, ScmRepositoryDto toRepository, String toBranch,
			String fromRevision) throws ScmException {
		return getProvider().findConflicts(getScmRepository(fromRepository, true), fromBranch, getScmRepository(toRepository, true), toBranch, fromRevision);
	}

	/**
	 * Creates the directories found under sourcePath in source below targetPath of target.
	 */
	@Override
	public void copyScmDirectoryStructure(ScmRepositoryDto source, ScmRepositoryDto target, String sourcePath, String targetPath) throws ScmException, IOException {
		sourcePath = StringUtils.strip(StringUtils.trimToNull(sourcePath), "/");
		File tmp = Files.createTempDirectory("cbstructure").toFile();
		try {
			List<ScmDirEntry> entries = getProvider().list(getScmRepository(source, true), new ScmFileSet(getRepositorySourceDir(source), sourcePath), true, null, false);
			File root = StringUtils.isBlank(targetPath) ? tmp : new File(tmp, targetPath);
			root.mkdirs();
			if (entries != null) {
				for (ScmDirEntry entry : entries) {
					if (entry != null && entry.isDirectory() && entry.getRelativePath() != null) {
						String path = StringUtils.strip(entry.getRelativePath(), "/");
						if (sourcePath != null && path.startsWith(sourcePath + "/")) {
							path = path.substring(sourcePath.length() + 1);
						}
						new File(root, path).mkdirs();
					}
				}
			}
			getProvider().importFile(getScmRepository(target, true), new ScmFileSet(tmp), true, "Directory structure of " + source.getName(), false);
		} finally {
			FileUtils.deleteQuietly(tmp);
		}
	}

	/**
	 * Regenerates the hook scripts, the codebeamer.properties and the configuration of the local managed
	 * repositories of this type.
	 */
	@Override
	public void generateAllHookScriptsAndConfigFiles() {
		List<ScmRepositoryDto> repositories = scmRepositoryDao.findAllManaged(null, getType(), false);
		if (repositories != null) {
			for (ScmRepositoryDto repository : repositories) {
				if (repository.isLocalManagedRepository() && !repository.isDeleted() && getRepositoryDir(repository).isDirectory()) {
					try {
						generateHookScripts(getRepositoryDir(repository));
						generateCodebeamerProperties(repository);
					} catch (Exception ex) {
						getLogger().warn("Generating the hook scripts of " + repository + " failed", ex);
					}
					generateConfiguration(repository);
				}
			}
		}
	}

	/**
	 * Renders the global web-server templates of this type (scm/config/&lt;type&gt;/global) into the scmweb directory.
	 */
	@Override
	public void generateHttpdConf() {
		File scmWebDir = new File(getCBRepositoryDir(), ScmUtils.SCM_WEB_DIR);
		scmWebDir.mkdirs();
		ScmUtils.generateTemplates("/scm/config/" + getType() + "/global", scmWebDir, ".config", initializeContext(null), false, null);
	}

	/**
	 * Nothing by default: the controllers of the types with configuration files override it.
	 */
	@Override
	public void generateConfiguration(ScmRepositoryDto repository) {
	}

	/**
	 * Renders the hook templates of this type into &lt;top&gt;/scmloop/&lt;type&gt;, from where they are copied into the repositories.
	 *
	 * @return the directory of the rendered hook scripts
	 */
	protected File cacheHookScripts() throws IOException {
		File targetDirectory = new File(new File(getCBRepositoryDir(), "scmloop"), getType());
		FileUtils.forceMkdir(targetDirectory);
		ScmUtils.generateHookTemplates(getType(), targetDirectory);
		return targetDirectory;
	}

	/**
	 * Copies the hook scripts into the hook directory of the repository (replacing the ones there), if the
	 * type keeps hooks in the repository.
	 */
	protected void generateHookScripts(File repositoryDir) throws IOException {
		if (StringUtils.isBlank(hookDir) || "none".equals(hookDir)) {
			return;
		}
		File targetDirectory = new File(repositoryDir, hookDir);
		FileUtils.forceMkdir(targetDirectory);
		File[] scripts = cacheHookScripts().listFiles();
		if (scripts != null) {
			for (File script : scripts) {
				if (script.isFile()) {
					File hook = new File(targetDirectory, script.getName());
					FileUtils.copyFile(script, hook);
					Common.chmodEnsureExecutable(hook);
				}
			}
		}
	}

	/**
	 * Writes codebeamer.properties with the repository id into the configuration directory, where the hooks read it.
	 */
	protected void generateCodebeamerProperties(ScmRepositoryDto repository) throws ScmException {
		if (repository == null || repository.getId() == null) {
			return;
		}
		Properties properties = new Properties();
		properties.setProperty("repositoryId", repository.getId().toString());
		try {
			File configDir = getConfigDir(repository);
			FileUtils.forceMkdir(configDir);
			OutputStream out = new FileOutputStream(new File(configDir, CODEBEAMER_PROPERTIES));
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			throw new ScmException("Writing " + CODEBEAMER_PROPERTIES + " of " + repository + " failed", ex);
		}
	}

	/**
	 * Runs a target of the Ant build file of the managed repositories for a managed repository, with its
	 * project id and name as PROJ_ID and REPOSITORY_NAME.
	 */
	protected void executeManagedSccAnt(ScmRepositoryDto repository, String target) {
		if (repository != null && repository.getId() != null && repository.getName() != null && repository.isManagedRepository()) {
			Project project = executor.createProjectTask();
			project.setProperty("PROJ_ID", repository.getProject().getId().toString());
			project.setProperty("REPOSITORY_NAME", repository.getName());
			executor.executeTarget(project, target);
		}
	}

	/**
	 * The context for the templates: the managed repository paths, and for a repository its name and directory.
	 */
	protected VelocityContext initializeContext(ScmRepositoryDto repository) {
		VelocityContext context = ScmUtils.initializeContext();
		if (repository != null) {
			context.put("repositoryName", repository.getName());
			context.put("repositoryDir", getRepositoryDir(repository).getAbsolutePath().replace('\\', '/'));
		}
		return context;
	}

	/**
	 * Puts the entries of the codebeamer.properties of the repository into the context.
	 */
	protected void readContextParameters(VelocityContext context, ScmRepositoryDto repository) {
		File file = new File(getConfigDir(repository), CODEBEAMER_PROPERTIES);
		if (!file.isFile()) {
			return;
		}
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			getLogger().warn("Reading " + file.getAbsolutePath() + " failed", ex);
		}
		for (String name : properties.stringPropertyNames()) {
			context.put(name, properties.getProperty(name));
		}
	}

	@Override
	public String findLastCommonRevision(ScmRepositoryDto r1, ScmRepositoryDto r2, String revOrBranch1, String revOrBranch2) throws ScmException {
		return getProvider().findLastCommonRevision(getScmRepository(r1, true), getScmRepository(r2, true), revOrBranch1, revOrBranch2);
	}

	@Override
	public boolean isMerged(ScmRepositoryDto r1, String branch, ScmRepositoryDto r2, String branch2, String revision1) throws ScmException {
		return getProvider().isMerged(getScmRepository(r1, true), branch, getScmRepository(r2, true), branch2, revision1);
	}

	@Override
	public void setMerged(ScmRepositoryDto r1, String branch, ScmRepositoryDto r2, String branch2, String revision1, String message) throws ScmException {
		getProvider().setMerged(getScmRepository(r1, true), branch, getScmRepository(r2, true), branch2, revision1, message);
	}

	/**
	 * The change sets of the branch from fromRevision to toRevision (the head of the branch if null).
	 */
	@Override
	public List<ScmChangeSetDto> findChangeSetsByBranch(ScmRepositoryDto repository, String branch, String fromRevision, String toRevision,
			boolean includeFiles) throws ScmException {
		List<ScmChangeSet> changeSets = getProvider().getChangeLogBetweenRevisions(getScmRepository(repository, true), fromRevision, toRevision, branch,
				new ScmFileSet(getRepositorySourceDir(repository)), includeFiles, false);
		return toChangeSetDtos(repository, changeSets);
	}

	/**
	 * Whether the branch has commits after fromRev; with no fromRev, whether it has any commit.
	 */
	@Override
	public boolean hasChangesSince(ScmRepositoryDto repository, String branch, String fromRev) throws ScmException {
		Repo scmRepository = getScmRepository(repository, true);
		if (fromRev == null) {
			return getProvider().findTopCommitOnBranch(scmRepository, branch) != null;
		}
		List<?> changes = getProvider().getChangeLogBetweenRevisions(scmRepository, fromRev, null, branch,
				new ScmFileSet(getRepositorySourceDir(repository)), false, true);
		return changes != null && !changes.isEmpty();
	}

	/**
	 * The change sets (in their order) that are already merged into the branch of the repository.
	 */
	@Override
	public List<ScmChangeSetDto> filterMergedChangesetsByRepo(ScmRepositoryDto repository, List<ScmChangeSetDto> changesets, String subdir, String branch)
			throws ScmException {
		if (repository == null || changesets == null || branch == null) {
			return Collections.emptyList();
		}
		List<String> revisions = new ArrayList<String>(changesets.size());
		for (ScmChangeSetDto changeset : changesets) {
			revisions.add(changeset.getRevision());
		}
		List<?> merged = getProvider().filterMergedObjectIds(getScmRepository(repository, true), revisions, branch, true, subdir);
		List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();
		if (merged != null) {
			for (ScmChangeSetDto changeset : changesets) {
				if (merged.contains(changeset.getRevision())) {
					result.add(changeset);
				}
			}
		}
		return result;
	}

	/**
	 * Repositories are skipped only if there is none.
	 */
	@Override
	public boolean skipRepository(ScmRepositoryDto repository) {
		return repository == null;
	}

	/**
	 * The branch or tag set for the repository, else the default of the provider.
	 */
	@Override
	public String getDefaultBranchOrTag(ScmRepositoryDto repository, boolean asBranch) {
		String tag = repository != null ? StringUtils.trimToNull(repository.getTag()) : null;
		return tag != null ? tag : getProvider().getDefaultBranchOrTag(asBranch);
	}

	@Override
	public List<ScmSymbol> listBranches(ScmRepositoryDto repository) throws ScmException {
		return getProvider().listLocalBranches(getScmRepository(repository, true), new ScmFileSet(getRepositorySourceDir(repository)));
	}

	@Override
	public List<ScmSymbol> listTags(ScmRepositoryDto repository) throws ScmException {
		return getProvider().listLocalTags(getScmRepository(repository, true), new ScmFileSet(getRepositorySourceDir(repository)));
	}

	@Override
	public ScmChangeSetDto getTopCommitOnBranch(ScmRepositoryDto repository, String branch) throws ScmException {
		return toChangeSetDto(repository, getProvider().findTopCommitOnBranch(getScmRepository(repository, true), branch));
	}

	@Override
	public void createNewBranch(ScmRepositoryDto repository, String branch, String revisionOrBranch) throws ScmException {
		getProvider().createBranch(getRepositorySourceDir(repository), branch, revisionOrBranch);
	}

	@Override
	public void clearCache() {
		getProvider().clearCache();
	}

	@Override
	public boolean isReservedName(String name) throws ScmException {
		return getProvider().isReservedName(name);
	}

	@Override
	public void deleteBranch(ScmRepositoryDto repository, String branch) throws ScmException {
		getProvider().deleteBranch(getScmRepository(repository, true), branch);
	}

	@Override
	public void deleteTag(ScmRepositoryDto repository, String tag) throws ScmException {
		getProvider().deleteTag(getScmRepository(repository, true), tag);
	}

	@Override
	public List<String> findUnmergedBranches(ScmRepositoryDto repository) throws ScmException {
		return getProvider().findUnmergedBranches(getScmRepository(repository, true));
	}

	/**
	 * Only the controllers of distributed types can tell the missing change sets.
	 */
	@Override
	public List<String> findMissingChangesets(File src, File tgt, String rev1, String rev2) throws ScmException {
		throw new UnsupportedOperationException("findMissingChangesets() is not supported for " + getType());
	}

	/**
	 * The branches and tags containing the revision; with no revision all branches and tags.
	 */
	@Override
	public List<ScmSymbol> findSymbols(ScmRepositoryDto repository, String revision) throws ScmException {
		Repo scmRepository = getScmRepository(repository, true);
		if (revision == null) {
			ScmFileSet fileSet = new ScmFileSet(getRepositorySourceDir(repository));
			List<ScmSymbol> result = new ArrayList<ScmSymbol>(getProvider().listLocalBranches(scmRepository, fileSet));
			result.addAll(getProvider().listLocalTags(scmRepository, fileSet));
			return result;
		}
		return getProvider().findSymbolsContainingCommit(scmRepository, revision);
	}

	@Override
	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepositoryDto repository, String revision) throws ScmException {
		return getProvider().findSymbolsPointingToCommit(getScmRepository(repository, true), revision);
	}

	@Override
	public void addBranchInfoToDtos(Repo repository, List<ScmChangeSetDto> changeSets) throws ScmException {
		getProvider().addBranchInfoToDtos(repository, changeSets);
	}

	@Override
	public boolean isVisibleModule(ScmRepositoryManagerController.Module module, UserDto user, ScmRepositoryDto repository) {
		return true;
	}

	@Override
	public List<ScmRepositoryPermission> getVisiblePermissions() {
		return ALL_PERMISSIONS;
	}

	private List<ScmChangeSetDto> toChangeSetDtos(ScmRepositoryDto repository, List<ScmChangeSet> changeSets) {
		List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();
		if (changeSets != null) {
			for (ScmChangeSet changeSet : changeSets) {
				if (changeSet != null) {
					result.add(toChangeSetDto(repository, changeSet));
				}
			}
		}
		return result;
	}

	private ScmChangeSetDto toChangeSetDto(ScmRepositoryDto repository, ScmChangeSet changeSet) {
		if (changeSet == null) {
			return null;
		}
		ScmChangeSetDto dto = new ScmChangeSetDto();
		dto.setRepository(repository);
		dto.setRevision(changeSet.getRevision());
		dto.setSubmittedAt(changeSet.getDate());
		dto.setSubmitterName(changeSet.getAuthor());
		dto.setDescription(changeSet.getMessage());
		dto.setTag(changeSet.getBranch());
		dto.setChangeFiles(ScmRepositoryChangeLogWriter.setOfChangeFileDtos(changeSet.getChangedFiles()));
		return dto;
	}
}
