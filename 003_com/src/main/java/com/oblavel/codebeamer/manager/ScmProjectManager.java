package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ManagedSvnConfiguration;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.handler.ProjectScmChangeLogWriter;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.admin.project.ProgressMonitor;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

/**
 * Manager class for SCM related operations.
 *
 */
public class ScmProjectManager extends AbstractEntityManagerImpl implements LicenseAware {
	private static final Logger logger = Logger.getLogger(ScmProjectManager.class);

	/** Project settings DAO. */
	private ProjectPreferencesDao projectPreferencesDao;

	/** User DAO. */
	private UserDao userDao;

	/** Indexer. */
	private Indexer indexer;

	/** Project DAO. */
	private ProjectDao projectDao;

	/** SCM manager. */
	private ScmManager scmManager;

	/** Crypter. */
	private Crypter crypter;

	/** Changeset dao. */
	private ScmChangeSetDao scmChangeSetDao;

	/** License code. */
	private LicenseCode licenseCode;

	/** Single instance. */
	private static final ScmProjectManager instance = new ScmProjectManager();

	/**
	 * Constructor.
	 */
	protected ScmProjectManager() {
		super();
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @return The singleton
	 */
	public static ScmProjectManager getInstance() {
		return instance;
	}

	/**
	 * Finds the SCM repository.
	 *
	 * @param projectId Project ID
	 * @return The SCM repository
	 *
	 * @throws ScmException in case of no valid SCM repository is present
	 */
	public ScmRepositoryDto findRepository(Integer projectId) throws ScmException {
		// A null project ID yields null before the license check, so callers cannot tell it apart
		// from an unconfigured project.
		if (projectId == null) {
			return null;
		}

		// The module check only runs once a license code has been injected; without one every
		// project is treated as licensed.
		if (licenseCode != null && !licenseCode.isEnabled("scm")) {
			throw new ScmException("Module 'SCM' is not enabled in " + licenseCode.getType());
		}

		ProjectDto project = projectDao.findById(projectId);
		// A blank sync option means no SCM provider type was chosen, so the project has no
		// repository.
		if (project == null || StringUtils.isBlank(project.getSyncOptions())) {
			return null;
		}

		ProjectPreferencesDto preferences = (ProjectPreferencesDto) projectPreferencesDao.findByProjectId(projectId);
		if (preferences == null) {
			return null;
		}

		// The provider is looked up only to confirm that the configured type is known; the
		// returned DTO comes from the preferences.
		ScmProvider provider = scmManager.getProviderByType(project.getSyncOptions());
		if (provider == null) {
			return null;
		}

		ScmRepositoryDto repository = preferences.getRepository();
		return repository;
	}

	/**
	 * Finds the SCM provider.
	 *
	 * @param projectId Project ID
	 *
	 * @return The provider.
	 *
	 * @throws ScmException in case of any error
	 */
	public ScmProvider getProvider(Integer projectId) throws ScmException {
		// The module name is included so the provider is resolved against the full repository URL.
		ScmRepository repository = findScmRepository(projectId, true);
		if (repository == null) {
			return null;
		}

		ScmProvider scmProvider = scmManager.getProviderByRepository(repository);
		return scmProvider;
	}

	/**
	 * Finds the SCM repository.
	 *
	 * @param projectId         Project ID
	 * @param includeModuleName Flag whether the module name should be included in the repository URL.
	 *
	 * @return The repository
	 *
	 * @throws ScmException in case of any error.
	 */
	public ScmRepository findScmRepository(Integer projectId, boolean includeModuleName) throws ScmException {
		ScmRepositoryDto repository = findRepository(projectId);
		if (repository == null) {
			return null;
		}

		return getScmRepository(projectId, repository, includeModuleName);
	}

	/**
	 * Returns the SCM repository.
	 *
	 * @param projectId         Project ID
	 * @param repository        The repository
	 * @param includeModuleName Flag whether the module name should be included in the repository URL.
	 *
	 * @return The repository
	 *
	 * @throws ScmException in case of any error.
	 */
	protected ScmRepository getScmRepository(Integer projectId, ScmRepositoryDto repository, boolean includeModuleName)
			throws ScmException {
		// The project is looked up again here because this method is also called directly by
		// list() with a DTO that may be null.
		ProjectDto project = projectDao.findById(projectId);
		if (project == null) {
			logger.error("Invalid project (id: " + projectId + "), no repository info can be provided");
			return null;
		}

		if (StringUtils.isBlank(project.getSyncOptions())) {
			logger.warn("Unset scm-provider in project (id: " + projectId + "), no repository info can be provided");
			return null;
		}

		ScmProvider provider = scmManager.getProviderByType(project.getSyncOptions());

		ScmRepository scmRepository = null;
		// The provider builds the URL from the DTO; when it returns null, no repository object is
		// created and null is returned.
		String scmURL = provider.getScmURL(repository, includeModuleName);
		if (scmURL != null) {
			scmRepository = scmManager.makeScmRepository(scmURL);
			if (scmRepository != null) {
				String user = repository.getUser();
				String password = repository.getPassword();
				// A password of "#" marks stored credentials: the user field then holds a numeric
				// user ID, and the real name and decrypted password are taken from that user's
				// record.
				if ("#".equals(password)) {
					// Any failure here (non-numeric user, missing key, decrypt error) is
					// swallowed, and the raw user and "#" password are passed on unchanged.
					try {
						Integer userId = new Integer(user);
						UserDto usr = userDao.findById(userId);
						if (usr != null) {
							user = usr.getName();
							password = crypter.decrypt(usr.getUnused1(), Config.getCryptographyKey());
						}
					} catch (Exception ex) {
						// NOP
					}
				}

				// Credentials are set on every repository created, whether or not they were
				// resolved from a user record.
				scmRepository.getProviderRepository().setUser(user);
				scmRepository.getProviderRepository().setPassword(password);
			}
		}

		return scmRepository;
	}

	/**
	 * Returns {@code true} if project SCM repository is distributed.
	 *
	 * @param projectId Project ID
	 *
	 * @return {@code true} if project SCM repository is distributed.
	 *
	 * @throws ScmException in case of any error.
	 */
	public boolean isDistributed(Integer projectId) throws ScmException {
		ScmRepository repository = findScmRepository(projectId, true);
		if (repository == null) {
			return false;
		}

		// Returns false, not an error, when the project has no usable repository.
		ScmProvider scmProvider = scmManager.getProviderByRepository(repository);
		return scmProvider.isDistributed();
	}


	/**
	 * Scans the change log.
	 *
	 * @param projectId ProjectId
	 *
	 * @throws Exception in case of any error.
	 */
	public void scanChangeLog(final Integer projectId) throws Exception {
		// A scan with no output writer and no progress monitor.
		scanChangeLog(projectId, null, null);
	}

	/**
	 * Scans the change log.
	 *
	 * @param projectId       Project ID
	 * @param out             Print writer
	 * @param progressMonitor Progress monitor
	 *
	 * @throws Exception in case of any error.
	 */
	public void scanChangeLog(final Integer projectId, final PrintWriter out, final ProgressMonitor progressMonitor) throws Exception {
		// Nothing is scanned or deleted when the project has no usable repository or no
		// preferences.
		ScmRepository repository = findScmRepository(projectId, true);
		if (repository == null) {
			return;
		}

		// get some data
		ProjectPreferencesDto preferences = (ProjectPreferencesDto) projectPreferencesDao.findByProjectId( projectId );
		if (preferences == null) {
			return ;
		}

		ProjectDto project = preferences.getProject();
		ScmRepositoryDto scmRepositoryDto = preferences.getRepository();

		// delete first all change sets from "commit" table
		Date latestCommitAt = null;

		// A full import first removes all stored change sets and their "commit_pid" index entries,
		// so the log is rebuilt from scratch. An incremental import keeps them and fetches only
		// newer commits.
		if ( !scmRepositoryDto.isIncrementalHistoryImport() ) {
			scmChangeSetDao.deleteByProjectId(project.getId());
			indexer.deleteByTypeAndId( "commit_pid", project.getId() );
		}
		else {
			// With no stored change sets the date stays null, so the provider is asked for the
			// whole history.
			latestCommitAt = scmChangeSetDao.findLastChangeSetDateByProject(project.getId());
			if ( latestCommitAt != null ) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(latestCommitAt);
				// Pushing the timestamp to its last millisecond keeps the newest stored commit
				// from being fetched again; for example, 12:00:00.250 becomes 12:00:00.999.
				cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND)); //convert commit timestamp to its last millisecond to avoid fetching the last record again
				latestCommitAt = cal.getTime();
			}
		}

		// parse the log in line with the repository
		File projectDir = getProjectSourceDir(repository, projectId);

		ScmProvider scmProvider = scmManager.getProviderByRepository(repository);
		scmProvider.getChangeLog(repository,
				new ScmFileSet(projectDir), true, latestCommitAt, null, scmRepositoryDto.getTag(), new ProjectScmChangeLogWriter(project, latestCommitAt) {
			int numchanges = 0;
			String lastDatePrinted = null;
			// Change sets are grouped by month, for example "2020-03"; a new heading is printed
			// whenever the month of the next entry differs from the last one printed.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");

			@Override
            public void handleLogEntry(ScmChangeSet changeSet) {
				// Storing happens before any output, so entries are recorded even when out is
				// null.
				super.handleLogEntry(changeSet);
				if (out != null && changeSet != null) {
					if (changeSet.getDate() != null) {
						String date = df.format(changeSet.getDate());
						if (lastDatePrinted == null || !lastDatePrinted.equals(date)) {
							// Flushes the count for the previous month before the new month
							// heading is printed.
							printNumChanges();
							out.print(date);
							lastDatePrinted = date;
						}
					}
					// Entries without a date are still counted under the last printed month.
					numchanges++;
				}
				// The progress counter advances for every entry, including null change sets and
				// runs without a writer.
				if(null != progressMonitor){
					progressMonitor.incrementCounter();
				}
			}

			// Prints nothing and keeps the count when no entries were seen since the last flush.
			private void printNumChanges() {
				if (numchanges > 0) {
					out.println(" " + numchanges + " change(s) found<br/>");
					numchanges = 0;
				}
			}

			@Override
			public void finished() {
				super.finished();
				// Flushes the count for the final month, which no later month change would print.
				printNumChanges();
			}
		});
	}

	/**
	 * Synchronizes the contents of the local SCM directory of the project to match
	 * the contents of the SCM repository.
	 *
	 * @param projectId         Project ID
	 * @param out               Print writer
	 * @param progressMonitor   Progress monitor
	 *
	 * @throws ScmException in case of any error.
	 */
	public void synchronize(final Integer projectId, final PrintWriter out, final ProgressMonitor progressMonitor) throws ScmException {
		// The DTO decides whether to proceed; the repository object may be null while the DTO is
		// not.
		ScmRepositoryDto repository = findRepository(projectId);
		ScmRepository scmRepository = findScmRepository(projectId, true);

		if (repository == null) {
			return;
		}

		String synchronizationMethod = repository.getSynchronizationMethod();

		logger.debug("synchronizationMethod: <" + synchronizationMethod + "> project-id: " + projectId);

		File projectDir = getProjectSourceDir(scmRepository, projectId);

		// The working area is restored before any checkout or update runs.
		cleanUp(projectId);

		// After the first checkout the method is switched permanently to update with incremental
		// history import, so later runs update the working copy and append to the change log.
		if ("checkout_once_update_later".equals(synchronizationMethod)) {
			checkout(projectId, out, progressMonitor);

			ProjectPreferencesDto preferences = (ProjectPreferencesDto) projectPreferencesDao.findByProjectId( projectId );
			// Preferences are reloaded because checkout may itself have saved a new source package
			// to them.
			repository = preferences.getRepository();
			repository.setSynchronizationMethod("update");
			repository.setIncrementalHistoryImport(true);
			projectPreferencesDao.update(preferences);

		} else if ("checkout".equals(synchronizationMethod)) {
			checkout(projectId, out, progressMonitor);

		} else if ("update".equals(synchronizationMethod)) {
			// listFiles returns null for a missing directory or one that cannot be read; both
			// cases fall back to a full checkout.
			final File[] topFiles = projectDir.listFiles();
			if (!projectDir.isDirectory() || topFiles == null || topFiles.length == 0) {
				// an empty or missing working directory needs a full checkout
				checkout(projectId, out, progressMonitor);
			} else {
				update(projectId, out, progressMonitor);
			}
		}
	}

	/**
	 * Creates response handler for the SCM checkout and update
	 *
	 * @param out             Print writer
	 * @param projectDir      Root project directory
	 * @param progressMonitor Progress monitor
	 * @return Response handler
	 */
	private ScmEventHandler createResponseHandler(final PrintWriter out, final File projectDir, final ProgressMonitor progressMonitor) {
		ScmEventHandler handler = null;
		// Without a writer no handler is created, so the progress monitor is not advanced during
		// checkout or update.
		if (out != null) {
			handler = new ScmEventHandler() {
				private int counter = 0;
				private String prevPath = "";
				final boolean PRINT_PATHS = true;

				public void handleEvent(ScmEvent event, double progress) {
					if (event.getFile() != null) {
						String path = getRelativePath(projectDir, event.getFile().getParentFile());
						if (path == null) {
							path = "";
						}
						// Events for files directly in the project root have an empty path and
						// print nothing.
						if (!StringUtils.isEmpty(path)) {

							path = "." + path;

							// A heading line is printed each time the directory changes; files in
							// the same directory as the previous event print a single dot.
							if (!prevPath.equals(path)) {
								out.println("<br/>" + path);
								out.flush();
							} else {
								out.print(".");
							}
						}
						prevPath = path;
					}
					if(null != progressMonitor){
						progressMonitor.incrementCounter();
					}
				}

				private String getRelativePath(File dir, File file) {
					if (dir == null || file == null) {
						return null;
					}
					try {
						String dirPath = dir.getCanonicalPath();
						String filePath = file.getCanonicalPath();

						if (!StringUtils.startsWith(filePath, dirPath)) {
							return null;
						}

						// Returns the part of the canonical path after the project directory, for
						// example "/a/b" for a file under "<project>/a/b".
						return StringUtils.substring(filePath, dirPath.length());

					} catch (IOException ignored) {
						Log.debug("Can not figure out path of file: " + file, ignored);
					}

					return null;
				}
			};
		}
		return handler;
	}

	/**
	 * Restores and cleans up SCM related architecture files to expected states.
	 *
	 * @param projectId The project ID
	 *
	 * @throws ScmException is case of any error.
	 */
	public void cleanUp(Integer projectId) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		if (scmRepository == null) {
			return;
		}

		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		File projectDir = getProjectSourceDir(scmRepository, projectId);

		provider.cleanUp(scmRepository, projectDir);
	}

	/**
	 * Updates the contents of the local SCM directory to match the contents of the SCM repository.
	 *
	 * @param projectId       The project ID
	 * @param out             The print writer
	 * @param progressMonitor Progress monitor
	 *
	 * @throws ScmException in case of any error.
	 */
	public void update(final Integer projectId, final PrintWriter out, final ProgressMonitor progressMonitor) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		if (scmRepository == null) {
			return;
		}

		ScmRepositoryDto repository = findRepository(projectId);

		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		File projectDir = getProjectSourceDir(scmRepository, projectId);

		provider.update(scmRepository, new ScmFileSet(projectDir), true, repository.getTag(), createResponseHandler(out, projectDir, progressMonitor));
	}

	/**
	 * Populates the local project working directory with a working copy of files from the repository.
	 *
	 * @param projectId       The project ID
	 * @param out             The PrintWriter
	 * @param progressMonitor Progress monitor
	 *
	 * @throws ScmException in case of any error.
	 */
	public void checkout(final Integer projectId, final PrintWriter out, final ProgressMonitor progressMonitor) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		if (scmRepository == null) {
			return;
		}

		ScmRepositoryDto repository = findRepository(projectId);

		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		File projectDir = getProjectSourceDir(scmRepository, projectId);

		/*
		 * In case of distributed scm repositories (like Mercurial) the
		 * directory should not be deleted since it is the repository itself.
		 */
		if (!"HG".equalsIgnoreCase(scmRepository.getProvider()) && !"GIT".equalsIgnoreCase(scmRepository.getProvider())) {
			Common.rmdir(projectDir);
			projectDir.mkdirs();
		}

		ScmFileSet fileSet = new ScmFileSet(projectDir);
		provider.checkOut(scmRepository, fileSet, true, repository.getTag(), createResponseHandler(out, projectDir, progressMonitor));

		/*
		 * Set the name of the source package for this project
		 */

		File workingArea = scmRepository.getProviderRepository().getWorkingArea();
		// The source package name is saved only when the provider reports an existing working
		// area.
		if (workingArea != null && workingArea.exists()) {
			ProjectPreferencesDto preferences = (ProjectPreferencesDto) projectPreferencesDao.findByProjectId( projectId );
			preferences.getRepository().setSourcePackage(workingArea.getName());
			projectPreferencesDao.update(preferences);
		}
	}

	/**
	 * Ping the scm server.
	 *
	 * @param projectId The project ID
	 *
	 * @throws ScmException in case of any error.
	 */
	public void ping(Integer projectId) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);

		provider.ping(scmRepository);
	}

	/**
	 * List all files and directory contained immediately in the given directory of the SCM module.
	 *
	 * @param projectId The project ID
	 * @param directory The directory
	 *
	 * @return Entries of the given SCM directory
	 *
	 * @throws ScmException in case of any error.
	 */
	public List<ScmDirEntry> list(Integer projectId, String directory) throws ScmException {
		return list(null, projectId, directory);
	}

	/**
	 * Retrieves the list of folder and files.
	 *
	 * @param user      Current user
	 * @param projectId Project ID
	 * @param directory Directory to list
	 *
	 * @return The list of SCM folder and files
	 *
	 * @throws ScmException in case of any error.
	 */
	public List<ScmDirEntry> list(UserDto user, Integer projectId, String directory) throws ScmException {
		return list(user, projectId, directory, null).getList();
	}

	/**
	 * Retrieves the list of folder and files.
	 *
	 * @param user      Current user
	 * @param projectId Project ID
	 * @param directory Directory to list
	 * @param page      paginator
	 *
	 * @return The list of SCM folder and files
	 *
	 * @throws ScmException in case of any error.
	 */
	public PaginatedDtoList<ScmDirEntry> list(UserDto user, Integer projectId, String directory, final PaginatedDtoList<?> page) throws ScmException {
		ScmRepositoryDto repository = findRepository(projectId);
		ScmRepository scmRepository = getScmRepository(projectId, repository, false);

		// With no page given, the empty result reports page 1 with one object per page.
		PaginatedDtoList<ScmDirEntry> result = new PaginatedDtoList<ScmDirEntry>(page != null ? page.getPageNumber() : 1, page != null ? page.getObjectsPerPage() : 1, Collections.<ScmDirEntry> emptyList(), 0);
		if (scmRepository == null) {
			return result;
		}

		// Per-folder SVN rights are checked only when a user is given and credentials are stored
		// through a user record, marked by "#"; a blank right returns the empty result.
		if (
			user != null
			&&
			"SVN".equalsIgnoreCase(scmRepository.getProvider())
			&& "#".equals(repository.getPassword())
			) {
			ManagedSvnConfiguration svnAcl = (ManagedSvnConfiguration) ManagedRespositoryConfiguration.getInstance(projectId.intValue());
			String rights = svnAcl.getUserPermission(user, normalizeAclPath(getProjectSourceDir(scmRepository, projectId), directory));
			if (StringUtils.isBlank(rights)) {
				// ==> the current user has no rights to access the given folder in SVN
				return result;
			}
		}

		// An empty or blank directory becomes null, meaning the repository root; backslashes are
		// turned into forward slashes.
		directory = StringUtils.trimToNull(directory);
		directory = StringUtils.replace(directory, "\\", "/");

		File projectDir = getProjectSourceDir(scmRepository, projectId);
		// The relative path is checked before it is used to build any file or file set.
		checkInsideProjectDir(projectDir, directory);

		// if a file is given, list its parent directory instead
		if (directory != null) {
			File file = new File(projectDir, directory);
			if (file.isFile()) {
				// A file is listed through its parent directory, for example "a/b/c.txt" becomes
				// "a/b", and "c.txt" becomes null, meaning the root.
				if (directory.indexOf('/') == -1) {
					directory = null;
				} else {
					directory = StringUtils.trimToNull(StringUtils.substringBeforeLast(directory, "/"));
				}
			}
		}

		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		ScmFileSet fileSet = new ScmFileSet(projectDir, directory);

		result = provider.list(scmRepository, fileSet, false, repository.getTag(), page);
		return result;
	}

	/**
	 * Gets the change log of the given module.
	 *
	 * @param projectId The project ID
	 * @param filename  The file
	 *
	 * @return The change log of the given module
	 *
	 * @throws ScmException in case of any error.
	 */
	public List<ScmChangeSet> changeLog(Integer projectId, String filename) throws ScmException {
		// The module name is left out of the URL, as in cat and diff.
		ScmRepository scmRepository = findScmRepository(projectId, false);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		filename = StringUtils.trimToNull(filename);
		File projectDir = getProjectSourceDir(scmRepository, projectId);
		checkInsideProjectDir(projectDir, filename);
		ScmFileSet fileSet = new ScmFileSet(projectDir, filename);
		ScmRepositoryDto repository = findRepository(projectId);
		return provider.getChangeLog(scmRepository, fileSet, true, null, null, repository.getTag());
	}

	/**
	 * Returns the contents of an SCM module revision.
	 *
	 * @param projectId The project ID
	 * @param filename  The file
	 * @param revision  The revision
	 * @param dst       The output stream to write to
	 *
	 * @throws ScmException in case of any error
	 */
	public void cat(Integer projectId, String filename, String revision, OutputStream dst) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, false);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		filename = StringUtils.trimToNull(filename);
		File projectDir = getProjectSourceDir(scmRepository, projectId);
		checkInsideProjectDir(projectDir, filename);
		ScmFileSet fileSet = new ScmFileSet(projectDir, filename);
		provider.cat(scmRepository, fileSet, revision, dst);
	}

	/**
	 * Diffs the contents of two SCM revisions.
	 *
	 * @param projectId    The project ID
	 * @param filename     The file
	 * @param revision1    Revision I
	 * @param revision2    Revision II
	 * @param dst          The output stream to write to
	 * @param isHtmlFormat Flag if output will be HTML
	 *
	 * @throws ScmException in case of any error.
	 */
	public void diff(Integer projectId, String filename, String revision1,
			String revision2, OutputStream dst, boolean isHtmlFormat) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, false);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		filename = StringUtils.trimToNull(filename);
		File projectDir = getProjectSourceDir(scmRepository, projectId);
		checkInsideProjectDir(projectDir, filename);
		// With no filename, a null file set is passed, so the diff is not limited to a file.
		ScmFileSet fileSet = (filename == null ? null : new ScmFileSet(projectDir, filename));
		provider.diff(scmRepository, fileSet, revision1, revision2, dst, isHtmlFormat);
	}

	/**
	 * Changes the URI of an already-checked-out SCM modules.
	 *
	 * @param projectId The project ID
	 * @param to        The URI to change to
	 *
	 * @throws ScmException in case of any error.
	 */
	public void relocate(Integer projectId, String to) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		File projectDir = getProjectSourceDir(scmRepository, projectId);
		// Relocation needs an existing working copy; otherwise only a warning is logged.
		if (projectDir.exists()) {
			provider.relocate(scmRepository, new ScmFileSet(projectDir), true, to);
		} else {
			logger.warn("Cannot relocate, working copy " + projectDir.getAbsolutePath() + " doesn't exist");
		}
	}

	/**
	 * Returns the tasks found by the SCM provider for the given scope and identifiers.
	 *
	 * @param projectId The project ID
	 * @param scope     The regexp to scope the search
	 * @param identifiers  Regexps of task identifiers
	 *
	 * @return The tasks found.
	 *
	 * @throws ScmException in case of any error.
	 */
	public List tasks(Integer projectId, String scope, String[] identifiers) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		return provider.tasks(scmRepository, scope, identifiers);
	}

	/**
	 * Returns the directory of the source code checked out for the project.
	 *
	 * @param projectId The project ID
	 *
	 * @throws ScmException in case of any error.
	 */
	public File getProjectSourceDir(Integer projectId) throws ScmException {
		ScmRepository scmRepository = findScmRepository(projectId, true);
		return getProjectSourceDir(scmRepository, projectId);
	}

	/**
	 * Returns the directory of the source code checked out for the project.
	 *
	 * @param projectId  The project ID
	 * @param defaultDir The custom directory
	 *
	 * @return The directory
	 */
	public File getProjectSourceDir(Integer projectId, File defaultDir) {
		// Any SCM error is logged and the given default directory is returned instead.
		try {
			return getProjectSourceDir(projectId);
		} catch (ScmException ex) {
			logger.warn(ex.getMessage(), ex);
			return defaultDir;
		}
	}

	/**
	 * Returns the source directory of the project.
	 *
	 * @param repository The repository
	 * @param projectId  The project ID
	 *
	 * @return The project specific source directory
	 */
	private File getProjectSourceDir(ScmRepository repository, Integer projectId) {
		String projectsDir = CBPaths.getInstance().getProjectsDir();
		// Falls back to the JVM temporary directory when no projects directory is configured.
		if (projectsDir == null) {
			projectsDir = System.getProperty("java.io.tmpdir");
		}
		File projectDir = null;
		if (repository != null && repository.getProviderRepository() != null) {
			String url = repository.getProviderRepository().toString();
			// A local HG or GIT repository is used in place; its directory is the part of the URL
			// after the first "//".
			if ((repository.getProvider().equalsIgnoreCase("HG") || repository.getProvider().equalsIgnoreCase("GIT"))
					&& isLocalDistributedRepository(url)) {
				projectDir = new File(StringUtils.substringAfter(url, "//"));
			}
		}
		// for SVN, CVS, remote HG or remote GIT the working area is <projects-dir>/<project-id>/src
		if (projectDir == null) {
			// For example, project 42 gives "<projects-dir>/42/src".
			projectDir = new File(projectsDir + File.separatorChar + projectId + File.separatorChar + "src");
		}
		return projectDir;
	}

	/**
	 * Returns the given path resolved against the project directory, with forward slashes.
	 */
	private String normalizeAclPath(File projectDir, String path) throws ScmException {
		String relative = StringUtils.replace(StringUtils.trimToNull(path), "\\", "/");
		if (relative == null) {
			return path;
		}
		try {
			String base = projectDir.getCanonicalPath();
			String target = new File(projectDir, relative).getCanonicalPath();
			String result = StringUtils.removeStart(StringUtils.replace(StringUtils.removeStart(target, base), File.separator, "/"), "/");
			return relative.startsWith("/") ? "/" + result : result;
		} catch (IOException ex) {
			throw new ScmException("Invalid path: " + path);
		}
	}

	/**
	 * Ensures that the given relative path resolves to a location inside the project directory.
	 *
	 * @param projectDir The project directory
	 * @param path       The relative path, may be null
	 *
	 * @throws ScmException if the path points outside of the project directory
	 */
	private void checkInsideProjectDir(File projectDir, String path) throws ScmException {
		// A null path means the project root and is always accepted.
		if (path == null) {
			return;
		}
		try {
			String base = projectDir.getCanonicalPath();
			String target = new File(projectDir, path).getCanonicalPath();
			// The trailing separator stops sibling directories from passing the prefix test; for
			// example, "/p/src2" does not start with "/p/src/".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			// The base itself is accepted, so paths such as "." or "a/.." are allowed.
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new ScmException("Invalid path: " + path);
			}
		} catch (IOException ex) {
			// A path that cannot be resolved is rejected the same way as one outside the
			// directory.
			throw new ScmException("Invalid path: " + path);
		}
	}

	/**
	 * Flag if repository is local.
	 *
	 * @param url The URL of the local repository
	 *
	 * @return {@code true} if repository is local.
	 */
	private boolean isLocalDistributedRepository(String url) {
		// Any URL not starting with "http" (which also covers "https"), "git" or "ssh" counts as
		// local; a null URL does not.
		if (url != null && !url.startsWith("http") && !url.startsWith("git") && !url.startsWith("ssh")) {
			return true;
		}
		return false;
	}

	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	public void setCrypter(Crypter crypter) {
		this.crypter = crypter;
	}

	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}
}
