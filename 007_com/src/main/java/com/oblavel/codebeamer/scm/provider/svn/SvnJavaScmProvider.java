/*
 * Implements the SCM provider operations for Subversion on top of the SVNKit library: checkout,
 * update, cleanup, commit, add, import, relocate, listing, file contents, diffs, properties,
 * change logs, issue ids in commit messages, and loading repository dumps. Each operation casts
 * the ScmRepository's provider repository to SvnJavaScmProviderRepository, gets an SVNKit client
 * or session from its client manager, and wraps any SVNException in ScmException. Most operations
 * call the provider repository's dispose method in a finally block, so every call gets its own
 * client setup. makeProviderScmRepository must run before any session is opened, because it
 * registers the DAV, svn and file protocol factories once per class load. The static initializer
 * sets the SVNKit ssh property and records the library version before any of this.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmLockEntry;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryPathException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.springframework.binding.message.MessageResolver;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNPropertyHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.util.Version;

/**
 * Provides SCM features for SVN servers by SVNKit library
 */
public class SvnJavaScmProvider extends AbstractSvnScmProvider {
	private static final Logger logger = Logger.getLogger(SvnJavaScmProvider.class);
	/**
	 * Top-level directories that afterLocalRepositoryCreated imports into a newly created
	 * repository, one empty folder per name.
	 */
	private static final String[] folders = new String[] { "trunk", "tags", "branches" };

	private static final boolean FORCE_BY_ALLOWUNVERSIONEDOBSTRUCTIONS = true;
	/**
	 * System property name for creating Subversion-1.4 compatible repositories.
	 */
	private static final String PRE14_COMPATIBLE_PROPERTY = "svnPre14Compatible";

	/**
	 * System property name for creating Subversion-1.5 compatible repositories.
	 */
    private static final String PRE15_COMPATIBLE_PROPERTY = "svnPre15Compatible";

    /**
	 * System property name for creating Subversion-1.6 compatible repositories.
	 */
    private static final String PRE16_COMPATIBLE_PROPERTY = "svnPre16Compatible";

    /**
     * Guards initialize so the three repository factory setups run only on the first
     * makeProviderScmRepository call of this class load.
     */
    private static boolean initialized = false;

	/**
	 * Built once in the static initializer from SVNKit's Version major, minor and micro numbers
	 * plus its revision string, then returned unchanged by getClientVersion.
	 */
	private static String clientVersion = null;

	static {
		//Set this system property to disable persistent ssh sessions
		System.setProperty("svnkit.ssh2.persistent", "false");

		// Runs after the ssh property is set, so the version line is logged at info level the
		// first time the class is loaded.
		clientVersion = "SVNKit-" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "." +
				Version.getMicroVersion() + " r" + Version.getRevisionString();
		logger.info(clientVersion);
	}

    public String getClientVersion() {
        return clientVersion;
    }

    @Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		// Validation works by building a provider repository and throwing that result away, so a
		// URL is valid exactly when SVNURL parsing succeeds.
		makeProviderScmRepository(scmSpecificUrl, delimiter);
	}

	@Override
	public void getChangeLog(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final Date startDate, final Date endDate, final String branch, final ScmChangeLogHandler logHandler, final boolean calculateBranches)
			throws ScmException {

		// Delegates with no result list, so logHandler must be non-null here, or changeLog throws
		// NullPointerException; the branch and calculateBranches arguments are not passed on.
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
	}

	protected void changeLog(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final Date startDate, final Date endDate, final String branch, final ScmChangeLogHandler logHandler,
			final List<ScmChangeSet> result) throws ScmException {

		// Exactly one sink is used: when logHandler is non-null every change set goes to it, and
		// otherwise each is added to result.
		if (logHandler == null && result == null ) {
			throw new NullPointerException("Either logHandler or result list must be available");
		}

		logProviderRepositoryData(repository);
		final long startTime = System.currentTimeMillis();
		try {
			// Converts each SVNKit log entry into an ScmChangeSet as doLog streams entries, so
			// entries are never collected in memory before delivery.
			ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
				// Remembers, per path, the last revision seen in this log run; because the log
				// runs from the start revision up to the end revision, this gives each path's
				// previous change as its old revision.
				private Map<String, String> revisionMap = new HashMap<String, String>();

				@Override
				public void handleLogEntry(SVNLogEntry logEntry) {

					ScmChangeSet changeSet = new ScmChangeSet();
					changeSet.setAuthor(logEntry.getAuthor());
					changeSet.setMessage(logEntry.getMessage());
					java.util.Date logDate = logEntry.getDate();
					if (logDate == null ) {
						changeSet.setDate(null);
					} else {
						// Copies the date into a new Date, so the change set does not share the
						// Date instance returned by SVNKit.
						changeSet.setDate(new java.util.Date(logDate.getTime()));
					}

					String newRevision = Long.toString(logEntry.getRevision());
					changeSet.setRevision(newRevision);

					Collection values = logEntry.getChangedPaths() == null ? null : logEntry.getChangedPaths()
							.values();
					if (values != null && !values.isEmpty()) {
						List<ScmChangeFile> changedFiles = new ArrayList<ScmChangeFile>(values.size());
						for (Iterator it = values.iterator(); it.hasNext();) {
							SVNLogEntryPath entryPath = (SVNLogEntryPath) it.next();
							ScmChangeFile changeFile = new ScmChangeFile();
							changeFile.setCopyPath(entryPath.getCopyPath());
							changeFile.setCopyRevision(Long.toString(entryPath.getCopyRevision()));
							// SVNKit reports -1 when a path was not copied, so "-1" becomes null;
							// for example a plain edit yields a copy revision of null, not "-1".
							if (changeFile.getCopyRevision().equals("-1")) {
								changeFile.setCopyRevision(null);
							}
							changeFile.setAction(Character.toString(entryPath.getType()));
							String path = entryPath.getPath();
							changeFile.setPath(path);
							changeFile.setNewRevision(newRevision);

							changeFile.setOldRevision(revisionMap.get(path));
							// When a modified path was not seen earlier in this run, the old
							// revision is taken as new minus one, for example new revision "42"
							// gives old revision "41"; added or deleted paths keep a null old
							// revision.
							if (changeFile.getOldRevision() == null && "M".equals(changeFile.getAction())) {
								try {
									int rev = Integer.parseInt(changeFile.getNewRevision());
									changeFile.setOldRevision(Integer.toString(rev - 1));
								} catch (Exception ex) {
									// ignore
								}
							}
							// Updated after the old revision is set, so the next entry touching
							// this path sees this revision as its predecessor.
							revisionMap.put(path, newRevision);
							changedFiles.add(changeFile);
						}
						changeSet.setChangedFiles(changedFiles);
					}

					if (logHandler == null) {
						result.add(changeSet);
					} else {
						logHandler.handleLogEntry(changeSet);
					}
				}
			};

			SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
					.getProviderRepository();
			SVNLogClient logClient = provider.getClientManager().getLogClient();
			SVNRepository svnRepository = provider.getClientManager().createRepository(
					provider.getSvnURL(), false);
			svnRepository.setAuthenticationManager(provider.getAuthenticationManager());

			// With no start date the log starts at revision 0, and with no end date it ends at the
			// repository's latest revision, read through a separate session.
			SVNRevision startRevision = startDate == null ? SVNRevision.create(0) : SVNRevision.create(
					startDate);
			SVNRevision endRevision = endDate == null ? SVNRevision.create(svnRepository
					.getLatestRevision()) : SVNRevision.create(endDate);

			String[] paths = null;
			List<String> files = fileSet == null ? null : fileSet.getFileList();
			// Only a non-empty file list narrows the log; otherwise paths stays null and the whole
			// URL is logged.
			if (files != null && !files.isEmpty()) {
				paths = new String[files.size()];
				for (int i = 0; i < paths.length; i++) {
					paths[i] = files.get(i);
				}
			}

			SVNURL svnURL = provider.getSvnURL();
			if (logger.isDebugEnabled()) {
				logger.debug("ChangeLog <" + svnURL.toDecodedString() + "> start revision: " + startRevision);
			}
			try {
				// Stop-on-copy is false and changed paths are requested, so copied history is
				// followed and every entry carries the changed paths the handler reads.
				logClient.doLog(svnURL, paths, SVNRevision.UNDEFINED, startRevision, endRevision, false,
						true, Integer.MAX_VALUE, handler);

				final DurationFormat duration = new DurationFormat(Locale.US);
				logger.info("ChangeLog <" + svnURL.toDecodedString() + "> start revision: "
						+ startRevision + " took: " + duration.format(System.currentTimeMillis() - startTime));
			} finally {
				// Disposed in the inner finally, after the log completes or fails, while the outer
				// finally still tells the handler that the run has finished.
				provider.dispose();
			}
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			if (logHandler != null) {
				// finished is called even when the log fails with an exception, so a handler
				// always gets its end signal.
				logHandler.finished();
			}

		}
	}

	/**
	 * Converts the dates to revisions through a temporary session; without a start date the range
	 * starts at revision 1, and without an end date it ends at the latest revision.
	 */
	public Set<Integer> getCommittedIssues(SvnJavaScmProviderRepository repository, Date startDate,
			Date endDate) throws SVNException {
		Set<Integer> result = Collections.emptySet();
		if (repository != null) {
			SVNRepository svnRepository = repository.getClientManager().createRepository(
					repository.getSvnURL(), false);
			svnRepository.setAuthenticationManager(repository.getAuthenticationManager());
			try {
				// getDatedRevision gives the revision that was current at the given date, so dates
				// between commits map onto the earlier commit.
				long from = (startDate != null ? svnRepository.getDatedRevision(startDate) : 1);
				long to = (endDate != null ? svnRepository.getDatedRevision(endDate)
						: svnRepository.getLatestRevision());
				result = getCommittedIssues(svnRepository, from, to);
			} finally {
				// The client manager is disposed after collecting, whether or not the log
				// succeeded.
				repository.getClientManager().dispose();
			}
		}
		return result;
	}

	public Set<Integer> getCommittedIssues(SvnJavaScmProviderRepository repository, long fromRevision,
			long toRevision) throws SVNException {
		// A null repository yields the immutable empty set, so callers must not add to the result.
		Set<Integer> result = Collections.emptySet();
		if (repository != null) {
			SVNRepository svnRepository = repository.getClientManager().createRepository(
					repository.getSvnURL(), false);
			svnRepository.setAuthenticationManager(repository.getAuthenticationManager());
			try {
				result = getCommittedIssues(svnRepository, fromRevision, toRevision);
			} finally {
				repository.getClientManager().dispose();
			}
		}
		return result;
	}

	/**
	 * Runs a raw repository log over every path in the range without changed paths, feeding each
	 * entry into a sorted issue-id set.
	 */
	protected Set<Integer> getCommittedIssues(SVNRepository repository, long startRevision, long endRevision)
			throws SVNException {
		CommittedIssuesCollector result = new CommittedIssuesCollector();
		repository.log(null, startRevision, endRevision, false, true, 0, result);
		return result;
	}

	/**
	 * A sorted set that is also a log handler, so duplicate issue ids from several commits
	 * collapse into one and the ids come out in ascending order.
	 */
	public static class CommittedIssuesCollector extends TreeSet<Integer> implements ISVNLogEntryHandler {

		public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
			// Entries with a null or blank message are skipped; every other message is parsed, and
			// the ids found are added to this set.
			if (logEntry != null && StringUtils.isNotBlank(logEntry.getMessage())) {
				ScmUtils.extractTaskIdsFromMessage(logEntry.getMessage(), this);
			}
		}
	}

	/**
	 * Builds a throwaway provider and repository from a plain URL with ':' as delimiter; the
	 * password is always set, the user only when non-blank, and a blank URL returns an empty set
	 * without contacting any server.
	 */
	public static Set<Integer> getCommittedIssues(final String repositoryURL, final String username, final String password,
			final Date startDate, final Date endDate) throws ScmRepositoryException {
		Set<Integer> result = Collections.emptySet();
		if (StringUtils.isNotBlank(repositoryURL)) {
			SvnJavaScmProvider provider = new SvnJavaScmProvider();
			SvnJavaScmProviderRepository repository = (SvnJavaScmProviderRepository)provider.makeProviderScmRepository(repositoryURL, ':');
			repository.setPassword(password);
			if (StringUtils.isNotBlank(username)) {
				repository.setUser(username);
			}

			try {
				result = provider.getCommittedIssues(repository, startDate, endDate);
			} catch (SVNException e) {
				// The SVNKit failure is rethrown as ScmRepositoryException, the exception type
				// this static entry point declares.
				throw new ScmRepositoryException(e);
			}
		}

		return result;
	}

	/**
	 * Adapts SVNKit working copy events to ScmEvent, passing on the action name, or null when
	 * there is none, together with the file and progress value.
	 */
	static class SVNScmEventHandlerWrapper implements ISVNEventHandler {
		private ScmEventHandler handler;

		private SVNScmEventHandlerWrapper(ScmEventHandler handler) {
			this.handler = handler;
		}

		public void handleEvent(SVNEvent event, double progress) {

			ScmEvent scmEvent = new ScmEvent();

			String action = event.getAction() != null ? event.getAction().toString() : null;
			File file = event.getFile();
			if (SvnJavaScmProvider.logger.isDebugEnabled()) {
				SvnJavaScmProvider.logger.debug("Action: " + action + " file: " + file);
			}
			scmEvent.setAction(action);
			scmEvent.setFile(file);

			handler.handleEvent(scmEvent, progress);
		}

		/**
		 * Empty, so the SVNKit operations this wrapper is attached to are never cancelled through
		 * it.
		 */
		public void checkCancelled() {
		}
	}


	@Override
	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();

		try {
			long startTime = System.currentTimeMillis();
			try {
				// If canonicalization throws, the error is logged and cleanup goes on with the
				// path as given.
				workingCopyRoot = Common.getCanonicalFile(workingCopyRoot);
			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			String url = provider.getSvnURL().toDecodedString();
			if (logger.isDebugEnabled()) {
				logger.debug("Cleaning up <" + url + "> baseDir: " + workingCopyRoot.getAbsolutePath());
			}

			SVNWCClient wcClient = provider.getClientManager().getWCClient();

			// Cleanup runs on the working copy root only; the repository URL is read only for the
			// log lines.
			wcClient.doCleanup(workingCopyRoot);

			final DurationFormat duration = new DurationFormat(Locale.US);
			logger.info("Cleaned up <" + url + "> baseDir: " + workingCopyRoot.getAbsolutePath()
					+ " took: " + duration.format(System.currentTimeMillis() - startTime));
		} catch (SVNException ex) {
			// cleanup failures are swallowed
		} finally {
			provider.dispose();
		}
	}


	@Override
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag,
			ScmEventHandler handler) throws ScmException {

        // Checked before anything else, because the checkout directory is taken from the file
        // set's base path.
        if ( fileSet == null ) {
            throw new NullPointerException( "fileSet musn't be null" );
        }

		logProviderRepositoryData(repository);
		long startTime = System.currentTimeMillis();
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();

		try {
			SVNUpdateClient updater = provider.getClientManager().getUpdateClient();
			if (handler != null) {
				updater.setEventHandler(new SVNScmEventHandlerWrapper(handler));
			}

			// When files are listed, only the first entry is used, as a subdirectory of the base
			// path; for example base "/wc" with list ["proj"] checks out into "/wc/proj".
			File baseDir = fileSet.getBasePath();
			List<String> fileList = fileSet.getFileList();
			if (fileList != null && !fileList.isEmpty()) {
				baseDir = new File(baseDir, fileList.get(0).toString());
			}

			try {
				baseDir = Common.getCanonicalFile(baseDir);
			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			String url = provider.getSvnURL().toDecodedString();
			if (logger.isDebugEnabled()) {
				logger.debug("Checking out <" + url + "> baseDir: " + baseDir.getAbsolutePath());
			}

			// parseRevision(null) yields HEAD for both the peg revision and the operative
			// revision; the recursive flag picks infinite or files-only depth, and unversioned
			// obstructions are not allowed.
			long revision = updater.doCheckout(provider.getSvnURL(), baseDir, parseRevision(null),
					parseRevision(null), SVNDepth.fromRecurse(recursive), false);
			final DurationFormat duration = new DurationFormat(Locale.US);
			logger.info("Checked out <" + url + "> revison: " + revision + " baseDir: "
					+ baseDir.getAbsolutePath() + " took: "
					+ duration.format(System.currentTimeMillis() - startTime));
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	@Override
	public void update(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag, final ScmEventHandler handler) throws ScmException {

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();

		try {
			long startTime = System.currentTimeMillis();
			SVNUpdateClient updater = provider.getClientManager().getUpdateClient();
			if (handler != null) {
				updater.setEventHandler(new SVNScmEventHandlerWrapper(handler));
			}

			// Update needs a base path to act on, so a null file set or base path fails here
			// before any SVNKit call.
			File baseDir = fileSet == null ? null : fileSet.getBasePath();
			if (baseDir == null) {
				throw new NullPointerException("Couldn't find baseDir");
			}

			try {
				baseDir = Common.getCanonicalFile(baseDir);
			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			String url = provider.getSvnURL().toDecodedString();
			if (logger.isDebugEnabled()) {
				logger.debug("Updating <" + url + "> baseDir: " + baseDir.getAbsolutePath());
			}

			// Updates to HEAD with unversioned obstructions allowed, and the depth is not made
			// sticky on the working copy.
			long revision = updater.doUpdate(baseDir, SVNRevision.HEAD, SVNDepth.fromRecurse(recursive), true, false);

			final DurationFormat duration = new DurationFormat(Locale.US);
			logger.info("Updated <" + url + "> to revison: " + revision + " took: "
					+ duration.format(System.currentTimeMillis() - startTime));

		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	/**
	 * Reads the three compatibility flags with Boolean.getBoolean, so each is true only when its
	 * system property equals "true", for example -DsvnPre15Compatible=true.
	 */
	public ScmRepository createLocalRepository(File path) throws ScmException {
		boolean pre14Compatible = Boolean.getBoolean(PRE14_COMPATIBLE_PROPERTY);
		boolean pre15Compatible = Boolean.getBoolean(PRE15_COMPATIBLE_PROPERTY);
		boolean pre16Compatible = Boolean.getBoolean(PRE16_COMPATIBLE_PROPERTY);
		logger.info("Creating repository " + path + " pre14: " + pre14Compatible + " pre15: " + pre15Compatible + " pre16: " + pre16Compatible);
		try {
			// Creates the repository with no explicit UUID, revision property changes enabled and
			// force off, then turns the returned file URL back into a provider repository with '/'
			// as delimiter.
			SVNURL svnUrl = SVNRepositoryFactory.createLocalRepository(path, null, true, false, pre14Compatible, pre15Compatible, pre16Compatible);
			ScmProviderRepository providerRepository = makeProviderScmRepository(svnUrl.toDecodedString(),'/');
			return new ScmRepository(providerRepository);
		} catch (SVNException ex) {
			throw new ScmException(ex);
		}
	}

	@Override
	public void afterLocalRepositoryCreated(ScmRepository repository, boolean dump, String userName) throws ScmException{
		// Runs only for repositories that are not filled from a dump, because a loaded dump brings
		// its own tree.
		if ( !dump && repository != null ) {
			try {
				SVNURL url = SVNURL.parseURIEncoded(repository.getProviderRepository().toString());
				// createTempFile reserves a unique name, and deleting it then calling mkdirs turns
				// that name into a directory that holds the folders to import.
				File tmp = File.createTempFile("cbtemp", "svn");
				tmp.delete();
				tmp.mkdirs();
				for (String folder : folders ) {
					File f = new File(tmp, folder);
					f.mkdir();
				}
				SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
				// The user is set before the import so the creation commit is made under the given
				// user name.
				provider.setUser(userName);
				// Imports the temporary tree into the repository URL as one commit with the fixed
				// message, after which the temporary directory is deleted quietly.
				provider.getClientManager().getCommitClient().doImport(tmp, url, "Repository creation", null, false, false, SVNDepth.fromRecurse(true));
				FileUtils.deleteQuietly(tmp);
			} catch ( Exception e ) {
				throw new ScmException("Unable to import folders", e);
			}
		}
	}

	/**
	 * A null or blank string means HEAD; anything else goes to SVNRevision.parse, for example "
	 * 120 " is trimmed and parsed as revision 120.
	 */
	protected static SVNRevision parseRevision(String revStr) {
		revStr = StringUtils.trimToNull(revStr);
		if (revStr == null) {
			return SVNRevision.HEAD;
		}
		return SVNRevision.parse(revStr);
	}

	protected List<ScmDirEntry> processDirEntries(List<SVNDirEntry> entries, String basePath) {
		// Normalizes the base path by trimming and removing leading and trailing slashes, for
		// example "/trunk/" becomes "trunk"; a blank or null base path stays null.
		basePath = StringUtils.trimToNull(basePath);
		basePath = StringUtils.stripStart(basePath, "/");
		basePath = StringUtils.stripEnd(basePath, "/");

		List<ScmDirEntry> result = new ArrayList<ScmDirEntry>(entries.size());
		for (SVNDirEntry dirEntry : entries) {
			ScmDirEntry scmEntry = new ScmDirEntry();
			scmEntry.setAuthor(dirEntry.getAuthor());
			scmEntry.setCommitMessage(dirEntry.getCommitMessage());
			scmEntry.setDate(dirEntry.getDate());
			scmEntry.setKind(dirEntry.getKind().toString());
			scmEntry.setName(dirEntry.getName());

			// With base path "trunk" and entry path "a.txt" the relative path is "trunk/a.txt";
			// without a base path the entry's own relative path is kept.
			String path = basePath == null ? dirEntry.getRelativePath() : (basePath + '/' + dirEntry
					.getRelativePath());
			scmEntry.setRelativePath(path);
			// Stores the entry's last changed revision as a decimal string.
			scmEntry.setRevision(Long.toString(dirEntry.getRevision()));
			scmEntry.setUrl(dirEntry.getURL().toDecodedString());
			SVNLock svnLock = dirEntry.getLock();
			// Lock details are copied only when the entry is locked; otherwise the ScmDirEntry
			// lock stays unset.
			if (svnLock != null) {
				ScmLockEntry lock = new ScmLockEntry();
				scmEntry.setLock(lock);
				lock.setAuthor(svnLock.getOwner());
				lock.setPath(svnLock.getPath());
				lock.setMessage(svnLock.getComment());
				lock.setCreatedAt(svnLock.getCreationDate());
				lock.setExpiresAt(svnLock.getExpirationDate());
			}
			result.add(scmEntry);
		}

		return result;
	}

	@Override
	public List<ScmDirEntry> list(final ScmRepository repository, final ScmFileSet fileSet,
			final boolean recursive, final String tag, final boolean withDetails) throws ScmException {

		logProviderRepositoryData(repository);
		final List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
		long startTime = System.currentTimeMillis();

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		try {
			SVNURL svnUrl = getSvnUrl(provider, null);
			List<String> fileList = fileSet == null ? null : fileSet.getFileList();
			// Only the first listed file is used, with backslashes turned into forward slashes, so
			// Windows-style paths work as repository paths.
			String path = fileList == null || fileList.isEmpty() ? null : fileList.get(0);
			path = StringUtils.replace(path, "\\", "/");

			SVNRevision revision = parseRevision(tag);

			boolean includeCommitMessages = Config.isSvnListWithCommitMessages();
			// Listing goes through a direct session when the configuration asks for commit
			// messages on a non-recursive listing, and through the log client's list operation in
			// every other case.
			if (includeCommitMessages && !recursive) {
				SVNRepository svnRepository = SVNRepositoryFactory.create(svnUrl);
				try {
					// getDir here resolves paths against the session URL, so a missing path, or
					// one that is absolute or a file URL, is replaced by the empty string, which
					// lists the URL itself.
					if (path == null || path.startsWith("/") || path.startsWith("file://")) {
						path = "";
					}
					svnRepository.setAuthenticationManager(provider.getAuthenticationManager());
					// HEAD has no revision number, so getNumber returns -1, which the session
					// reads as the latest revision.
					svnRepository.getDir(path, revision.getNumber(), includeCommitMessages, entries);
				} catch (NullPointerException ex) {
					throw new ScmException(ex);
				} finally {
					// The direct session is closed whether getDir succeeds or fails.
					svnRepository.closeSession();
				}
			} else {

				class MyDirEntryHandler implements ISVNDirEntryHandler {

					@Override
					public void handleDirEntry(SVNDirEntry dirEntry) {
						// Entries with a null or empty name are left out, which drops the entry
						// for the listed directory itself and keeps only its children.
						if (dirEntry.getName() != null && dirEntry.getName().length() != 0) {
							entries.add(dirEntry);
						}
					}
				}
				MyDirEntryHandler handler = new MyDirEntryHandler();
				// Lists the URL built from the file set at the requested revision with locks
				// fetched; the recursive flag decides whether subdirectories are walked.
				provider.getClientManager().getLogClient().doList(getSvnUrl(provider, fileSet), SVNRevision.UNDEFINED, revision,
						true, recursive, handler);
			}

			// The path passed in is the one that chose the listing target, so in the
			// direct-session route an empty path gives unprefixed relative paths.
			List<ScmDirEntry> result = this.processDirEntries(entries, path);

			final DurationFormat duration = new DurationFormat(Locale.US);
			logger.info("List found "+ result.size()+" entries took: "+ duration.format(System.currentTimeMillis() - startTime));

			return result;
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}

	}

	@Override
	public void cat(final ScmRepository repository, final ScmFileSet fileSet, final String revision,
			final OutputStream dst) throws ScmException {

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			logger.info("Cat URL: " + svnUrl.toDecodedString());
			// Streams the file at the given revision into dst without expanding keywords; a blank
			// revision reads HEAD.
			provider.getClientManager().getWCClient().doGetFileContents(svnUrl, SVNRevision.UNDEFINED,
					parseRevision(revision), false, dst);
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	/**
	 * Diff of a changeSet is not supported
	 */
	public ScmProvider.DiffCapabilities getDiffCapabilities() {
		boolean supportsDiffForChangeSet = false;
		return new ScmProvider.DiffCapabilities(true, false, false);
	}

    @Override
    public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2,
            OutputStream dst, boolean includeHeader, boolean noMerges) throws ScmException {

        logProviderRepositoryData(repository);
        SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
                .getProviderRepository();

        try {
            SVNURL svnUrl = getSvnUrl(provider, fileSet);

            // SVNRevision.parse returns UNDEFINED for an empty or unparsable value, which is then
            // replaced by the revision just before rev2.
            SVNRevision rev1 = SVNRevision.parse(revision1);
            final SVNRevision rev2 = SVNRevision.parse(revision2);
            if(SVNRevision.UNDEFINED == rev1) {
            	// For example revision1 empty and revision2 "100" produce the diff range 99:100,
            	// the changes made in revision 100.
            	rev1 = SVNRevision.create(rev2.getNumber() - 1);
			}

            logger.info("Diff <" + svnUrl.toDecodedString() + "> revision " + rev1 + ":" + rev2);

            SVNDiffClient differ = provider.getClientManager().getDiffClient();
            // A whole tree diff uses infinite depth, while a diff aimed at listed files uses files
            // depth.
            SVNDepth depth = fileSet == null || CollectionUtils.isEmpty(fileSet.getFileList()) ? SVNDepth.INFINITY : SVNDepth.FILES;

            // Writes a URL-to-URL diff between the two revisions into dst without ignoring
            // ancestry.
            differ.doDiff(svnUrl, SVNRevision.UNDEFINED, rev1, rev2, depth, false, dst);

        } catch (SVNException ex) {
            throw new ScmException(ex);
        } finally {
            provider.dispose();
        }
    }

	protected SVNURL getSvnUrl(SvnJavaScmProviderRepository provider, ScmFileSet fileSet)
			throws SVNException {
		List<String> fileList = fileSet == null ? null : fileSet.getFileList();
		// Takes only the first entry of the file list, with backslashes turned into slashes, for
		// example "src\\Main.java" becomes "src/Main.java"; a null path is passed through when
		// nothing is listed.
		String path = (fileList == null || fileList.isEmpty()) ? null : fileList.get(0).toString();
		path = StringUtils.replace(path, "\\", "/");
		return provider.getSvnUrl(path);
	}

	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter)
			throws ScmRepositoryException {

		// Protocol factories must be registered before SVNKit can open http, svn or file URLs, so
		// every repository built here triggers the one-time setup.
		initialize();

		try {
			SVNURL url = parseURL(scmSpecificUrl);

			String strUrl = url.toDecodedString();
			if(url.getUserInfo() != null) {
				strUrl = StringUtils.replace(strUrl, url.getUserInfo() + "@", "");
			}

			return new SvnJavaScmProviderRepository(url, strUrl);
		} catch (SVNException ex) {
			throw new ScmRepositoryException(ex);
		}
	}

	protected SVNURL parseURL(String scmSpecificUrl) throws SVNException {
		return parseURL(null, scmSpecificUrl);
	}

	protected SVNURL parseURL(SVNURL url, String path) throws SVNException {
		SVNURL result = null;
		if (url == null) {
			// With no base URL the whole string is auto URI-encoded before parsing, so URLs with
			// spaces or unencoded characters are accepted.
			result = SVNURL.parseURIEncoded(SVNEncodingUtil.autoURIEncode(path));
		} else {
			// A blank path means no sub-path, and the base URL is returned as is.
			path = StringUtils.trimToNull(path);
			if (path != null) {
				result = SVNURL.parseURIEncoded(url.getURIEncodedPath());
				result.appendPath("/" + path, false);
			} else {
				result = url;
			}
		}
		return result;
	}

	private static void initialize() {
		if (initialized) {
			return;
		}

		// Registers the http(s) DAV, svn protocol and local file repository factories in SVNKit.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		initialized = true;
	}

	protected void logProviderRepositoryData(ScmRepository repository) {
		// Built only when info logging is on; the password is shown as stars of the same length,
		// for example a six-character password logs as "******".
		if (logger.isInfoEnabled()) {
			SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
					.getProviderRepository();
			ScmProviderRepository providerRepository = repository.getProviderRepository();
			String username = providerRepository == null ? null : providerRepository.getUser();
			String password = providerRepository == null ? null : providerRepository.getPassword();
			int passwordLength = password == null ? 0 : password.length();
			String paddedPassword = StringUtils.repeat("*", passwordLength);
			logger.info("Url <" + provider.getSvnURL().toDecodedString() + "> username <" + username
					+ "> password <" + paddedPassword + ">");
		}
	}

	@Override
	public void ping(ScmRepository repository) throws ScmException {
		logProviderRepositoryData(repository);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		// Cleared before the session is created, and the manager given to the session is then read
		// back from the provider, so the check does not reuse the manager held before this call.
		provider.setAuthenticationManager(null);

		try {
			SVNRepository svnRepository = provider.getClientManager().createRepository(
					provider.getSvnURL(), false);
			try {
				svnRepository.setAuthenticationManager(provider.getAuthenticationManager());
				// testConnection proves the server can be reached with the credentials; the root
				// and node kind checks then make sure the URL points at a directory.
				svnRepository.testConnection();
				SVNURL url = svnRepository.getRepositoryRoot(false);

				String root = url.getURIEncodedPath();
				// Path "" at revision -1 checks the session URL itself at the latest revision;
				// only a directory passes, and a missing entry or a file raises
				// ScmRepositoryPathException.
				SVNNodeKind nodeKind = svnRepository.checkPath("", -1);
				if (nodeKind == SVNNodeKind.NONE) {
					throw new ScmRepositoryPathException("There is no entry at <" + provider.getSvnURL()
							+ "> root <" + root + ">");
				} else if (nodeKind == SVNNodeKind.FILE) {
					throw new ScmRepositoryPathException("The entry at <" + provider.getSvnURL()
							+ "> is a file while a directory was expected, root <" + root + ">");
				}
			} finally {
				try {
					// Errors while closing the session are ignored, so they cannot hide the
					// outcome of the connection test.
					svnRepository.closeSession();
				} catch (Exception ex) {
					// ignore
				}
			}
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	/**
	 * Checks that the path (relative to the repository URL) is a directory in the repository.
	 * @throws ScmRepositoryPathException if there is no such directory
	 */
	public void checkPath(ScmRepository repository, String path) throws ScmException {
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		try {
			SVNRepository svnRepository = provider.getClientManager().createRepository(
					provider.getSvnURL(), false);
			try {
				svnRepository.setAuthenticationManager(provider.getAuthenticationManager());
				// The path is relative to the session URL and is checked at the latest revision
				// (-1).
				SVNNodeKind nodeKind = svnRepository.checkPath(path, -1);
				if (nodeKind == SVNNodeKind.NONE) {
					throw new ScmRepositoryPathException("There is no entry <" + path + "> at <" + provider.getSvnURL() + ">");
				} else if (nodeKind == SVNNodeKind.FILE) {
					throw new ScmRepositoryPathException("The entry <" + path + "> at <" + provider.getSvnURL()
							+ "> is a file while a directory was expected");
				}
			} finally {
				svnRepository.closeSession();
			}
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String comment)
			throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		this.logProviderRepositoryData(repository);

		List filesToCommit = new ArrayList();
		// With no listed files the whole base path is committed, otherwise each listed path
		// resolved under the base path.
		if (fileSet.getFileList() == null || fileSet.getFileList().isEmpty()) {
			filesToCommit.add(fileSet.getBasePath());
		} else {
			for (String path : fileSet.getFileList()) {
				File file = new File(fileSet.getBasePath(), path);
				filesToCommit.add(file);
			}
		}

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		File[] commit = (File[]) filesToCommit.toArray(new File[] {});
		try {
			// Locks are released after the commit, no revision properties or changelists are used,
			// and the recursive flag picks infinite or files-only depth.
			provider.getClientManager().getCommitClient().doCommit(commit, false, comment, null, null,
					false, false, SVNDepth.fromRecurse(recursive));
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	@Override
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message,
			boolean useGlobalIgnores) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		logProviderRepositoryData(repository);

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();

		try {
			SVNCommitClient commitClient = provider.getClientManager().getCommitClient();
			SVNURL svnURL = provider.getSvnURL();
			// Imports the base path into the provider's URL as one commit; useGlobalIgnores
			// decides whether global ignore patterns skip files.
			SVNCommitInfo info = commitClient.doImport(fileSet.getBasePath(), svnURL, message, null,
					useGlobalIgnores, false, SVNDepth.fromRecurse(recursive));
			// SVNCommitInfo.NULL comes back when the import commits nothing, so only a real new
			// revision is logged.
			if (info != SVNCommitInfo.NULL) {
				logger.info("Imported revision: " + info.getNewRevision());
			}
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}

	}

	@Override
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String comment,
			boolean binary) throws ScmException {

		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		this.logProviderRepositoryData(repository);

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();

		SVNWCClient wcClient = provider.getClientManager().getWCClient();
		try {
			List<String> files = fileSet.getFileList();
			if (files != null && !files.isEmpty()) {
				for (String filePath : files) {
					File fileToAdd = new File(fileSet.getBasePath(), filePath);
					// Each listed path is scheduled for addition without force, without creating
					// directories and without adding parents; a non-recursive call adds only the
					// item itself at empty depth.
					wcClient.doAdd(fileToAdd, false, false, false, SVNDepth.getInfinityOrEmptyDepth(recursive), false, false);
				}
			} else {
				wcClient.doAdd(fileSet.getBasePath(), false, false, false, SVNDepth.getInfinityOrEmptyDepth(recursive), false,
						false);
			}
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	@Override
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL)
			throws ScmException {

		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		this.logProviderRepositoryData(repository);

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();

		SVNUpdateClient updater = provider.getClientManager().getUpdateClient();

		try {
			SVNURL oldURL = provider.getSvnURL();
			// The target URL is auto-encoded like other user-supplied URLs, while the old URL is
			// the provider's current URL, so the working copy must currently point there.
			SVNURL newURL = SVNURL.parseURIEncoded(SVNEncodingUtil.autoURIEncode(toURL));
			logger.info("old-URL: <" + oldURL + "> new-URL: <" + newURL + ">");
			updater.doRelocate(fileSet.getBasePath(), oldURL, newURL, recursive);
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	@Override
	public MessageResolver isAvailable() {
		return null;
	}

	@Override
	public Map getProperties(ScmRepository repository, ScmFileSet fileSet, String revision)
			throws ScmException {
		logProviderRepositoryData(repository);
		revision = StringUtils.trimToNull(revision);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		SVNWCClient wcClient = provider.getClientManager().getWCClient();
		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			SVNScmPropertyHandlerWrapper handler = new SVNScmPropertyHandlerWrapper();
			// With a working copy base path, properties are read from the first listed file or the
			// base path; without one, revision properties are read from the URL.
			if (fileSet != null && fileSet.getBasePath() != null) {
				File basePath = fileSet.getBasePath();
				File file = null;
				if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
					file = new File(basePath, fileSet.getFileList().get(0));
				} else {
					file = basePath;
				}
				wcClient.doGetProperty(file, null, SVNRevision.UNDEFINED, SVNRevision.parse(StringUtils
						.trimToNull(revision)), SVNDepth.FILES, handler, null);
			} else {
				// A blank revision reads the revision properties of HEAD.
				SVNRevision rev = StringUtils.isNotBlank(revision) ? SVNRevision.parse(revision)
						: SVNRevision.HEAD;
				wcClient.doGetRevisionProperty(svnUrl, null, rev, handler);
			}

			return handler.getProperties();
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}

	}

	@Override
	public void setProperties(ScmRepository repository, ScmFileSet fileSet, String revision,
			boolean force, Map<String, Object> properties) throws ScmException {
		this.logProviderRepositoryData(repository);
		// Returns before any client is obtained, so an empty map does not even dispose the
		// provider.
		if (properties == null || properties.isEmpty()) {
			return;
		}

		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository
				.getProviderRepository();
		SVNWCClient wcClient = provider.getClientManager().getWCClient();

		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			// The working copy route sets versioned properties on files and then commits them,
			// while the other route changes unversioned revision properties directly in the
			// repository.
			if (fileSet != null && fileSet.getBasePath() != null) {
				File basePath = fileSet.getBasePath();
				List<File> filesToCommit = new ArrayList<File>();
				if (fileSet.getFileList() == null || fileSet.getFileList().isEmpty()) {
					filesToCommit.add(fileSet.getBasePath());
				} else {
					for (String path : fileSet.getFileList()) {
						filesToCommit.add(new File(basePath, path));
					}
				}

				for (File file : filesToCommit) {
					for (String propertyName : properties.keySet()) {
						String propName = StringUtils.trimToNull(propertyName);
						if (propName != null) {
							// Properties are applied to every file to commit, whether listed or
							// the base path itself, before the files are committed below.
							{
								Object value = properties.get(propName);
								String propValue = value == null ? null : value.toString();
								if (logger.isDebugEnabled()) {
									logger.debug("SetRevisionProperty <" + propName + "> <" + propValue
											+ "> force: " + force);
								}

								// Every property goes to every file in the list, so two files and
								// three properties give six set operations before the single
								// commit.
								wcClient.doSetProperty(file, propName,  SVNPropertyValue.create(propValue),  force, SVNDepth.UNKNOWN,  null,  null);
							}
						}
					}
				}
				File[] commit = filesToCommit.toArray(new File[] {});
				SVNCommitClient commitClient = provider.getClientManager().getCommitClient();
				// Commits only the touched files at files depth, with the fixed message "Set
				// properties".
				commitClient.doCommit(commit, false, "Set properties", null, null, false, false, SVNDepth.FILES);

			} else {
				revision = StringUtils.trimToNull(revision);
				// A blank revision becomes UNDEFINED here, unlike getProperties, which falls back
				// to HEAD.
				SVNRevision rev = StringUtils.isNotBlank(revision) ? SVNRevision.parse(revision)
						: SVNRevision.UNDEFINED;

				for (String propertyName : properties.keySet()) {
					String propName = StringUtils.trimToNull(propertyName);
					if (propName != null) {
						Object value = properties.get(propName);
						String propValue = value == null ? null : value.toString();
						if (logger.isDebugEnabled()) {
							logger.debug("SetRevisionProperty <" + propName + "> <" + propValue
									+ "> force: " + force);
						}

						// Revision property changes apply immediately on the server and need no
						// commit.
						wcClient.doSetRevisionProperty(svnUrl, rev, propName,  SVNPropertyValue.create(propValue),  force,  null);
					}
				}
			}
		} catch (SVNException ex) {
			throw new ScmException(ex);
		} finally {
			provider.dispose();
		}
	}

	/**
	 * Collects properties from file, URL and revision callbacks into one name-to-string map, so a
	 * later value for the same name replaces an earlier one.
	 */
	static class SVNScmPropertyHandlerWrapper implements ISVNPropertyHandler {
		private Map<String, String> properties = new HashMap<String, String>();

		public Map<String, String> getProperties() {
			return properties;
		}

		public void handleProperty(File path, SVNPropertyData property) throws SVNException {
			properties.put(property.getName(), SVNPropertyValue.getPropertyAsString(property.getValue()));
		}

		public void handleProperty(SVNURL url, SVNPropertyData property) throws SVNException {
			properties.put(property.getName(), SVNPropertyValue.getPropertyAsString(property.getValue()));
		}

		public void handleProperty(long revision, SVNPropertyData property) throws SVNException {
			properties.put(property.getName(), SVNPropertyValue.getPropertyAsString(property.getValue()));
		}
	}

	@Override
	public boolean canImportDump() {
		return true;
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile) throws ScmException {
		importDump(repositoryRoot, dumpFile, null);
	}

	public void importDump(File repositoryRoot, File dumpFile, ProgressMonitor progressMonitor) throws ScmException {
		try {
			long beginTime = System.currentTimeMillis();
			NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
			long fileLength = dumpFile.length();
			logger.info("Loading dump file <" + dumpFile.getAbsolutePath() + "> length: "
					+ Common.byteCountToDisplaySize(fileLength, Locale.US) + " (" + nf.format(fileLength)
					+ " bytes)");
			final DurationFormat duration = new DurationFormat(Locale.US);

			// The configuration chooses between running the external svnadmin program and loading
			// through SVNKit's admin client; only the SVNKit route reports progress.
			if (Config.isUseSvnAdminLoadDump()) {
				File out = File.createTempFile("cbsvnout", "");
				File err = File.createTempFile("cbsvnerr", "");

				OutputStream outStream = new BufferedOutputStream(new FileOutputStream(out));
				OutputStream errStream = new BufferedOutputStream(new FileOutputStream(err));
				InputStream inputStream = new BufferedInputStream(new FileInputStream(dumpFile));
				try {
					// The dump file is piped into the process's standard input, while stdout and
					// stderr go to temporary files.
					PumpStreamHandler handler = new PumpStreamHandler(outStream, errStream, inputStream);
					Execute exec = new Execute(handler);

					// Arguments are passed as an array, so a repository path with spaces needs no
					// extra quoting; the quoted string is only for the log line.
					String[] cmd = { "svnadmin", "load", "-q", repositoryRoot.getAbsolutePath() };
					String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
					logger.info("Executing: " + execString);

					exec.setCommandline(cmd);

					// The exit value is only logged, so a failed load does not throw here, and the
					// group-write change below still runs.
					int exitValue = exec.execute();

					logger.info("Loading dump file took: " + duration.format(System.currentTimeMillis() - beginTime)
							+ " successful: " + !Execute.isFailure(exitValue));
					if ( ! Common.isWinPlatform()) {
						// On non-Windows platforms the repository tree is made group-writable,
						// recursively.
						Common.chmod(repositoryRoot, "g+w", true);
					}
				} finally {
					IOUtils.closeQuietly(inputStream);
					IOUtils.closeQuietly(outStream);
					IOUtils.closeQuietly(errStream);
					out.delete();
					// keep the error output only if something was written to it
					if (err.length() <= 1) {
						err.delete();
					}
				}
			} else {
				InputStream inputStream = new BufferedInputStream(new FileInputStream(dumpFile));
				SVNClientManager clientManager = SVNClientManager.newInstance();
				if (progressMonitor != null) {
					// Wraps the stream so progress counts against the dump file length, for
					// example 100 MB read of a 200 MB dump reports half done.
					inputStream = progressMonitor.wrapStreamAndCountProgress(inputStream, fileLength);
				}
				try {
					clientManager.getAdminClient().doLoad(repositoryRoot, inputStream);
					logger.info("Loading dump file took: " + duration.format(System.currentTimeMillis() - beginTime));
				} finally {
					inputStream.close();
					// The client manager is created per load and disposed after the stream closes,
					// even when the load fails.
					clientManager.dispose();
				}
			}
		} catch (IOException ex) {
			// IO and SVNKit failures are both logged with their stack traces before being rethrown
			// as ScmException.
			logger.error(ex.getMessage(), ex);
			throw new ScmException(ex);
		} catch (SVNException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ScmException(ex);
		}
	}
}
