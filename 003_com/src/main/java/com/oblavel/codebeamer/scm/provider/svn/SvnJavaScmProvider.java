/*
 * Adapts SVNKit to the program's SCM provider API, turning Subversion log, list, checkout, update,
 * commit, property and diff calls into the program's own change-set, directory-entry and event
 * objects. Most operations share one pattern: cast the repository's provider repository to
 * SvnJavaScmProviderRepository, take a client from its client manager, make one SVNKit call, wrap
 * any SVNException in ScmException, and dispose the provider in a finally block.
 * makeProviderScmRepository registers the SVNKit protocol factories before it parses a URL, so
 * repositories built through it can open http(s), svn and file URLs. Change logs and committed
 * issue IDs are gathered by log-entry handlers that SVNKit calls once per revision.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.Config;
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
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryPathException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DiffHtmlPrettyPrinter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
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

public class SvnJavaScmProvider extends AbstractSvnScmProvider {
	private static final Logger logger = Logger.getLogger(SvnJavaScmProvider.class);
	private static final DiffHtmlPrettyPrinter diffHtmlPrettyPrinter = DiffHtmlPrettyPrinter.getInstance();
	private static final boolean FORCE_BY_ALLOWUNVERSIONEDOBSTRUCTIONS = true;
	private static final String PRE14_COMPATIBLE_PROPERTY = "svnPre14Compatible";
	/**
	 * Guards initialize() so the SVNKit repository factories are registered only once per class
	 * loader.
	 */
	private static boolean initialized = false;
	/**
	 * Human-readable SVNKit version, built once in the static block and returned by
	 * getClientVersion.
	 */
	private static String clientVersion = null;

	static {
		// Tells SVNKit not to keep SSH connections open between operations; it is set before any
		// repository is created so that it applies to every session.
		System.setProperty("svnkit.ssh2.persistent", "false");
		// The string has the form "SVNKit-major.minor.micro rRevision", read from SVNKit's Version
		// class.
		clientVersion = "SVNKit-" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "." + Version.getMicroVersion() + " r" + Version.getRevisionNumber();
		logger.info(clientVersion);
	}

	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * Validation works by building and discarding a provider repository, so a URL SVNKit cannot
	 * parse surfaces as ScmRepositoryException.
	 */
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		makeProviderScmRepository(scmSpecificUrl, delimiter);
	}

	@SuppressWarnings("boxing")
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, final ScmChangeLogHandler logHandler) throws ScmException {
		// Streaming variant: each change set goes to logHandler, and logHandler.finished() is
		// called when the log ends or fails.
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
	}

	/**
	 * Collecting variant: passing a null handler makes changeLog append every change set to the
	 * returned list instead.
	 */
	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch) throws ScmException {
		List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, null, result);
		return result;
	}

	@SuppressWarnings("boxing")
	protected void changeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, final ScmChangeLogHandler logHandler, final List<ScmChangeSet> result)
			throws ScmException {
		// At least one sink is required; when both are given, logHandler wins and result is left
		// untouched.
		if (logHandler == null && result == null) {
			throw new NullPointerException("Either logHandler or result list must be available");
		}
		logProviderRepositoryData(repository);
		final long startTime = System.currentTimeMillis();
		try {
			// The handler is created per call, so revisionMap only remembers paths seen during
			// this one log run.
			ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
				// Maps each changed path to the last revision in which this run saw it, giving
				// every ScmChangeFile an old/new revision pair.
				private Map revisionMap = new HashMap();
				public void handleLogEntry(SVNLogEntry logEntry) {
					ScmChangeSet changeSet = new ScmChangeSet();
					changeSet.setAuthor(logEntry.getAuthor());
					changeSet.setMessage(logEntry.getMessage());
					Date logDate = logEntry.getDate();
					// A missing log date stays null; otherwise a copy is stored so the change set
					// does not share SVNKit's Date instance.
					if (logDate == null) {
						changeSet.setDate(null);
					}
					else {
						changeSet.setDate(new Date(logDate.getTime()));
					}
					String newRevision = Long.toString(logEntry.getRevision());
					changeSet.setRevision(newRevision);
					// Changed paths are only filled because doLog is called with
					// discoverChangedPaths true; entries with none get no file list at all.
					Collection values = logEntry.getChangedPaths() == null ? null : logEntry.getChangedPaths().values();
					if (values != null && !values.isEmpty()) {
						List changedFiles = new ArrayList(values.size());
						Iterator it = values.iterator();
						while (it.hasNext()) {
							SVNLogEntryPath entryPath = (SVNLogEntryPath) it.next();
							ScmChangeFile changeFile = new ScmChangeFile();
							changeFile.setCopyPath(entryPath.getCopyPath());
							changeFile.setCopyRevision(Long.toString(entryPath.getCopyRevision()));
							// A copy revision of -1 is treated as "no copy source" and stored as
							// null rather than the string "-1".
							if (changeFile.getCopyRevision().equals("-1")) {
								changeFile.setCopyRevision(null);
							}
							// The action is SVNKit's single-character change type (for example A,
							// M, D or R) as a one-letter string.
							changeFile.setAction(Character.toString(entryPath.getType()));
							String path = entryPath.getPath();
							changeFile.setPath(path);
							// Because the log runs from the start revision towards the end
							// revision, the map holds the previous change: if /a changes in r5 and
							// r9, r5 gets old null/new 5 and r9 gets old 5/new 9.
							changeFile.setOldRevision((String) revisionMap.get(path));
							changeFile.setNewRevision(newRevision);
							revisionMap.put(path, newRevision);
							changedFiles.add(changeFile);
						}
						changeSet.setChangedFiles(changedFiles);
					}
					if (logHandler == null) {
						result.add(changeSet);
					}
					else {
						logHandler.handleLogEntry(changeSet);
					}
				}
			};

			SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
			SVNLogClient logClient = provider.getClientManager().getLogClient();
			// This extra repository session exists only to ask for the latest revision when no end
			// date is given.
			final SVNRepository svnRepository = provider.getClientManager().createRepository(provider.getSvnURL(), false);
			svnRepository.setAuthenticationManager(provider.getAuthenticationManager());
			// No start date means the log starts at revision 0; no end date means it ends at HEAD
			// as reported by the server at this moment.
			SVNRevision startRevision = (startDate == null) ? SVNRevision.create(0) : SVNRevision.create(startDate);
			SVNRevision endRevision = (endDate == null) ? SVNRevision.create(svnRepository.getLatestRevision()) : SVNRevision.create(endDate);
			String[] paths = null;
			List<String> files = fileSet == null ? null : fileSet.getFileList();
			// An empty or missing file list leaves paths null, so the log covers the whole URL
			// instead of selected sub-paths.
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
				// Arguments: no peg revision, stopOnCopy false, discoverChangedPaths true and
				// limit 0, which puts no cap on the number of entries.
				logClient.doLog(svnURL, paths, SVNRevision.UNDEFINED, startRevision, endRevision, false, true, 0, handler);
				logger.info("ChangeLog <" + svnURL.toDecodedString() + "> start revision: " + startRevision + " took " + getTimeDiffInSeconds(startTime) + " seconds");
			}
			finally {
				// The provider is disposed right after the log so its connections are released
				// before the outer finally notifies the handler.
				provider.dispose();
			}
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			// Runs on success and on failure, so a streaming consumer is always told the log has
			// ended.
			if (logHandler != null) {
				logHandler.finished();
			}
		}
	}

	/**
	 * Get committed issue IDs
	 * @param repository
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws SVNException
	 */
	public Set getCommittedIssues(SvnJavaScmProviderRepository repository, Date startDate, Date endDate) throws SVNException {
		// The shared immutable empty set is returned when repository is null, so callers must not
		// add to the result.
		Set result = Collections.EMPTY_SET;
		if (repository != null) {
			SVNRepository svnRepository = repository.getClientManager().createRepository(repository.getSvnURL(), false);
			svnRepository.setAuthenticationManager(repository.getAuthenticationManager());
			try {
				// Dates are mapped to the revisions in effect at those moments; without a start
				// date the scan begins at revision 1, without an end date it stops at HEAD.
				long from = startDate != null ? svnRepository.getDatedRevision(startDate) : 1;
				long to = endDate != null ? svnRepository.getDatedRevision(endDate) : svnRepository.getLatestRevision();
				result = getCommittedIssues(svnRepository, from, to);
			}
			finally {
				// Only the client manager is disposed here, not the whole provider as the other
				// operations do.
				repository.getClientManager().dispose();
			}
		}
		return result;
	}

	/**
	 * Get the issues from the changelog for the given revision.
	 * 
	 * @throws SVNException
	 */
	public Set getCommittedIssues(SvnJavaScmProviderRepository repository, long fromRevision, long toRevision) throws SVNException {
		// Same as the date-based variant but with explicit revision bounds, which are passed
		// through unchanged.
		Set result = Collections.EMPTY_SET;
		if (repository != null) {
			SVNRepository svnRepository = repository.getClientManager().createRepository(repository.getSvnURL(), false);
			svnRepository.setAuthenticationManager(repository.getAuthenticationManager());
			try {
				result = getCommittedIssues(svnRepository, fromRevision, toRevision);
			}
			finally {
				repository.getClientManager().dispose();
			}
		}
		return result;
	}

	protected Set getCommittedIssues(SVNRepository repository, long startRevision, long endRevision) throws SVNException {
		CommittedIssuesCollector result = new CommittedIssuesCollector();
		// Logs the whole repository (null targets) between the two revisions with changed paths,
		// no limit, and the collector as handler.
		repository.log(null, startRevision, endRevision, false, true, 0, result);
		return result;
	}

	/**
	 * Being a TreeSet, the collector returns the extracted IDs sorted and without duplicates even
	 * when several commits mention the same issue.
	 */
	public static class CommittedIssuesCollector extends TreeSet implements ISVNLogEntryHandler {
		public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
			if (logEntry != null && StringUtils.isNotBlank(logEntry.getMessage())) {
				// Messages that are null or only whitespace are skipped; the rest are handed to
				// ScmUtils together with this set, which is also the returned result.
				ScmUtils.extractTaskIdsFromMessage(logEntry.getMessage(), this);
			}
		}
   	}

	/**
	 * Get IDs of the issues commited to the SVN repository from the specified URL.
	 * 
	 * @param repositoryURL SVN repository URL
	 * @param username SVN username
	 * @param password SVN password
	 * 
	 * @return the issue IDs commited to the repository
	 */
	public static Set getCommittedIssues(String repositoryURL, String username, String password, Date startDate, Date endDate) throws ScmRepositoryException {
		// A blank URL yields the immutable empty set without contacting any server.
		Set result = Collections.EMPTY_SET;
		if (StringUtils.isNotBlank(repositoryURL)) {
			SvnJavaScmProvider provider = new SvnJavaScmProvider();
			// Uses a throwaway provider instance; makeProviderScmRepository also registers the
			// protocol factories before parsing.
			SvnJavaScmProviderRepository repository = (SvnJavaScmProviderRepository) provider.makeProviderScmRepository(repositoryURL, ':');
			// The password is always applied, even when null, while the user is only overridden
			// when a non-blank name is given.
			repository.setPassword(password);
			if (StringUtils.isNotBlank(username)) {
				repository.setUser(username);
			}
			try {
				result = provider.getCommittedIssues(repository, startDate, endDate);
			}
			catch (SVNException ex) {
				// SVNException from the lookup is rethrown as ScmRepositoryException, matching the
				// method's declared exception.
				throw new ScmRepositoryException(ex);
			}
		}
		return result;
	}

	/**
	 * Bridges SVNKit working-copy events to the program's ScmEventHandler; the constructor is
	 * private, so only this provider creates it.
	 */
	static class SVNScmEventHandlerWrapper implements ISVNEventHandler {
		private ScmEventHandler handler;

		private SVNScmEventHandlerWrapper(ScmEventHandler handler) {
			this.handler = handler;
		}

		public void handleEvent(SVNEvent event, double progress) {
			ScmEvent scmEvent = new ScmEvent();
			// Converts the SVNKit action object to its string form, keeping null when the event
			// carries no action.
			String action = (event.getAction() == null) ? null : event.getAction().toString();
			File file = event.getFile();
			if (logger.isDebugEnabled()) {
				logger.debug("Action: " + action + " file: " + file);
			}
			scmEvent.setAction(action);
			scmEvent.setFile(file);
			// The progress value from SVNKit is forwarded unchanged.
			handler.handleEvent(scmEvent, progress);
		}

		/**
		 * Never cancels: it throws nothing, so SVNKit always continues the running operation.
		 */
		public void checkCancelled() {
		}
	}

	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			final long startTime = System.currentTimeMillis();
			// If canonicalising the path fails, the error is only logged and the original File is
			// used.
			try {
				workingCopyRoot = Common.getCanonicalFile(workingCopyRoot);
			}
			catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}
			String url = provider.getSvnURL().toDecodedString();
			if (logger.isDebugEnabled()) {
				logger.debug("Cleaning up <" + url + "> baseDir: " + workingCopyRoot.getAbsolutePath());
			}
			// Clears leftover working-copy locks and unfinished operations under the root.
			provider.getClientManager().getWCClient().doCleanup(workingCopyRoot);
			logger.info("Cleaned up <" + url + "> baseDir: " + workingCopyRoot.getAbsolutePath() + " in " + getTimeDiffInSeconds(startTime) + " seconds");
		}
		catch (SVNException ex) {
			// ignore
		}
		finally {
			provider.dispose();
		}
	}

	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		if (fileSet == null) {
			// Checkout needs the base path from the file set, so a missing file set is rejected
			// before any repository work.
			throw new NullPointerException("fileSet musn't be null");
		}
		File baseDir;
		logProviderRepositoryData(repository);
		long startTime = System.currentTimeMillis();
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			SVNUpdateClient updater = provider.getClientManager().getUpdateClient();
			if (handler != null) {
				updater.setEventHandler(new SVNScmEventHandlerWrapper(handler));
			}
			baseDir = fileSet.getBasePath();
			List<String> fileList = fileSet.getFileList();
			// Only the first file-list entry is used, as a sub-directory under the base path to
			// check out into; e.g. base /work with ["proj"] checks out to /work/proj.
			if (fileList != null && !fileList.isEmpty()) {
				baseDir = new File(baseDir, fileList.get(0).toString());
			}

			try {
				baseDir = Common.getCanonicalFile(baseDir);
			}
			catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			String url = provider.getSvnURL().toDecodedString();
			if (logger.isDebugEnabled()) {
				logger.debug("Checking out <" + url + "> baseDir: " + baseDir.getAbsolutePath());
			}
			// Both peg and operative revision are HEAD via parseRevision(null); depth follows the
			// recursive flag and unversioned obstructions are not allowed.
			long revision = updater.doCheckout(provider.getSvnURL(), baseDir, parseRevision(null), parseRevision(null), SVNDepth.fromRecurse(recursive), false);
			logger.info("Checked out <" + url + "> revison: " + revision + " baseDir: " + baseDir.getAbsolutePath() + " in " + getTimeDiffInSeconds(startTime) + " seconds");
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	/**
	 * Updates an existing working copy rooted at the file set's base path; the file list and tag
	 * are not consulted.
	 */
	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			long startTime = System.currentTimeMillis();
			SVNUpdateClient updater = provider.getClientManager().getUpdateClient();
			if (handler != null) {
				updater.setEventHandler(new SVNScmEventHandlerWrapper(handler));
			}
			File baseDir = (fileSet == null) ? null : fileSet.getBasePath();
			if (baseDir == null) {
				// This exception is not an SVNException, so it propagates as is; the finally block
				// still disposes the provider.
				throw new NullPointerException("Couldn't find baseDir");
			}

			try {
				baseDir = Common.getCanonicalFile(baseDir);
			}
			catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			String url = provider.getSvnURL().toDecodedString();
			if (logger.isDebugEnabled()) {
				logger.debug("Updating <" + url + "> baseDir: " + baseDir.getAbsolutePath());
			}
			// Updates to HEAD, allowing unversioned obstructions and leaving the working copy's
			// sticky depth unchanged.
			long revision = updater.doUpdate(baseDir, SVNRevision.HEAD, SVNDepth.fromRecurse(recursive), true, false);
			logger.info("Updated <" + url + "> to revison: " + revision + " in " + getTimeDiffInSeconds(startTime) + " seconds");
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	public ScmRepository createLocalRepository(File path) throws ScmException {
		String pre14CompatibleProperty = System.getProperty(PRE14_COMPATIBLE_PROPERTY);
		// When the svnPre14Compatible system property is absent the repository is created pre-1.4
		// compatible; otherwise BooleanUtils decides, so "true", "yes" or "on" enable it.
		boolean pre14Compatible = (pre14CompatibleProperty == null) ? true: BooleanUtils.toBoolean(pre14CompatibleProperty);
		logger.info("Creating repository " + path + " pre14: " + pre14Compatible);
		try {
			// Creates the repository on disk with a generated UUID, revision-property changes
			// enabled and force off, returning its file URL.
			SVNURL svnUrl = SVNRepositoryFactory.createLocalRepository(path, null, true, false, pre14Compatible);
			// The file URL is wrapped like any configured repository, so the result can be used
			// with this provider's other operations.
			ScmProviderRepository providerRepository = makeProviderScmRepository(svnUrl.toDecodedString(), '/');
			ScmRepository repos = new ScmRepository(getScmType(), providerRepository);
			return repos;
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * A null or blank string means HEAD; anything else goes to SVNRevision.parse, so "42" gives
	 * revision 42.
	 */
	protected static SVNRevision parseRevision(String revStr) {
		revStr = StringUtils.trimToNull(revStr);
		if (revStr == null) {
			return SVNRevision.HEAD;
		}
		return SVNRevision.parse(revStr);
	}

	@SuppressWarnings("boxing")
	protected List<ScmDirEntry> processDirEntries(List<SVNDirEntry> entries, String basePath) {
		// basePath is normalised to have no surrounding slashes: "/trunk/src/" becomes
		// "trunk/src", and an entry "Main.java" gets relative path "trunk/src/Main.java".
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
			// With no base path the SVNKit relative path is kept as is.
			String path = (basePath == null) ? dirEntry.getRelativePath() : basePath + '/' + dirEntry.getRelativePath();
			scmEntry.setRelativePath(path);
			// Revision numbers are stored as decimal strings, consistent with the change sets
			// built by changeLog.
			scmEntry.setRevision(Long.toString(dirEntry.getRevision()));
			scmEntry.setUrl(dirEntry.getURL().toDecodedString());
			SVNLock svnLock = dirEntry.getLock();
			// Lock details are copied only when SVNKit reports a lock on the entry; otherwise the
			// ScmDirEntry has no lock.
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

	@SuppressWarnings({ "boxing" })
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag) throws ScmException {
		logProviderRepositoryData(repository);
		final List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
		long startTime = System.currentTimeMillis();
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			SVNURL svnUrl = getSvnUrl(provider, null);
			List<String> fileList = fileSet == null ? null : fileSet.getFileList();
			String path = fileList != null && !fileList.isEmpty() ? fileList.get(0) : null;
			// Windows separators are converted, so "src\\main" is listed as "src/main"; a null
			// path stays null.
			path = StringUtils.replace(path, "\\", "/");
			SVNRevision revision = parseRevision(tag);
			boolean includeCommitMessages = Config.isSvnListWithCommitMessages();
			// A non-recursive listing with commit messages (per Config) reads the directory
			// through a raw repository session; everything else goes through the log client's
			// doList.
			if (includeCommitMessages && !recursive) {
				SVNRepository svnRepository = SVNRepositoryFactory.create(svnUrl);
				try {
					// A missing or absolute path becomes "", meaning the directory at the session
					// URL itself; "" later normalises to no prefix in processDirEntries.
					if (path == null || path.startsWith("/")) {
						path = "";
					}
					svnRepository.setAuthenticationManager(provider.getAuthenticationManager());
					// Entries are added to the shared entries list, and commit messages are
					// fetched only because includeCommitMessages is true in this branch.
					svnRepository.getDir(path, revision.getNumber(), includeCommitMessages, entries);
				}
				catch (NullPointerException ex) {
					// A NullPointerException from the session call is reported as ScmException so
					// callers see one exception type.
					throw new ScmException(ex);
				}
				finally {
					// The raw session is created outside the client manager, so it is closed here
					// explicitly.
					svnRepository.closeSession();
				}
			}
			else {
				// Collects every entry SVNKit reports into the same list the getDir branch fills,
				// so both branches share the processing below.
				class MyDirEntryHandler implements ISVNDirEntryHandler {
					public void handleDirEntry(SVNDirEntry dirEntry) {
						entries.add(dirEntry);
					}
				}
				ISVNDirEntryHandler handler = new MyDirEntryHandler();
				// Lists the URL of the first file-list entry at the requested revision with locks
				// fetched; depth follows the recursive flag.
				provider.getClientManager().getLogClient().doList(getSvnUrl(provider, fileSet), SVNRevision.UNDEFINED, revision, true, recursive, handler);
			}
			// The requested path is used as prefix, so returned relative paths start from the
			// repository location that was listed.
			List<ScmDirEntry> result = processDirEntries(entries, path);
			logger.info("List found " + result.size() + " entries " + getTimeDiffInSeconds(startTime) + " seconds");
			return result;

		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	private String getTimeDiffInSeconds(long startTime) {
		// Elapsed milliseconds are turned into seconds and shown with at most one decimal: 1234 ms
		// becomes "1.2" (separator per default locale).
		double timeInSecs = (System.currentTimeMillis() - startTime) / 1000.0;
		NumberFormat decimalFormat = NumberFormat.getInstance();
		decimalFormat.setMaximumFractionDigits(1);
		return decimalFormat.format(timeInSecs);
	}

	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			logger.info("Cat URL: " + svnUrl.toDecodedString());
			// Streams the file at the URL of the first file-list entry into dst at the parsed
			// revision, with keywords left unexpanded.
			provider.getClientManager().getWCClient().doGetFileContents(svnUrl, SVNRevision.UNDEFINED, parseRevision(revision), false, dst);
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, final OutputStream dst, boolean isHtmlFormat) throws ScmException {
		logProviderRepositoryData(repository);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			SVNRevision rev1 = SVNRevision.parse(revision1);
			SVNRevision rev2 = SVNRevision.parse(revision2);
			// When revision1 does not name a revision, the diff compares against the one before
			// revision2: revision2 "42" gives 41:42.
			if (SVNRevision.UNDEFINED == rev1) {
				rev1 = SVNRevision.create(rev2.getNumber() - 1);
			}
			logger.info("Diff <" + svnUrl.toDecodedString() + "> revision " + rev1 + ":" + rev2);
			SVNDiffClient differ = provider.getClientManager().getDiffClient();
			// HTML output needs the whole unified diff first, so it is buffered in memory; plain
			// output goes straight to dst.
			OutputStream diffOut = isHtmlFormat ? new ByteArrayOutputStream() : dst;
			// Diffs the URL between the two revisions without using ancestry, at depth FILES so
			// only the target and its direct files are compared.
			differ.doDiff(svnUrl, SVNRevision.UNDEFINED, rev1, rev2, SVNDepth.FILES, false, diffOut);
			if (isHtmlFormat) {
				// The buffered diff is decoded and the rendered HTML re-encoded as UTF-8.
				String encoding = "UTF-8";
				ByteArrayOutputStream out = (ByteArrayOutputStream)diffOut;
				try {
					String diffHtmlString = diffHtmlPrettyPrinter.prettyPrintUnidiff(out.toString(encoding));
					dst.write(diffHtmlString.getBytes(encoding));
				}
				catch (IOException ex) {
					// ignore
				}
			}
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	protected SVNURL getSvnUrl(SvnJavaScmProviderRepository provider, ScmFileSet fileSet) throws SVNException {
		List<String> fileList = fileSet == null ? null : fileSet.getFileList();
		// Only the first file-list entry is used; its backslashes become slashes and the resulting
		// path is resolved by the provider repository.
		String path = fileList != null && !fileList.isEmpty() ? fileList.get(0).toString() : null;
		path = StringUtils.replace(path, "\\", "/");
		SVNURL url = provider.getSvnUrl(path);
		return url;
	}

	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		// Factories are registered before parsing so every repository created from this URL can
		// open its protocol.
		initialize();
		try {
			SVNURL url = parseURL(scmSpecificUrl);
			String strUrl = url.toDecodedString();
			if (url.getUserInfo() != null) {
				strUrl = StringUtils.replace(strUrl, url.getUserInfo() + "@", "");
			}
			return new SvnJavaScmProviderRepository(url, strUrl);
		}
		catch (SVNException ex) {
			throw new ScmRepositoryException(ex);
		}
	}

	protected SVNURL parseURL(String scmSpecificUrl) throws SVNException {
		return parseURL(null, scmSpecificUrl);
	}

	protected SVNURL parseURL(SVNURL url, String path) throws SVNException {
		SVNURL result = null;
		// With no base URL the string is parsed as a complete decoded URL; with a base URL a blank
		// path returns that URL unchanged.
		if (url == null) {
			result = SVNURL.parseURIDecoded(path);
		} else {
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
		// Registers the http/https, svn and file protocol implementations with SVNKit's repository
		// factory.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		initialized = true;
	}

	protected void logProviderRepositoryData(ScmRepository repository) {
		// All work is skipped unless info logging is on, so this adds no cost otherwise.
		if (logger.isInfoEnabled()) {
			SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
			ScmProviderRepository providerRepository = repository.getProviderRepository();
			String username = providerRepository == null ? null : providerRepository.getUser();
			String password = providerRepository == null ? null : providerRepository.getPassword();
			int passwordLength = password == null ? 0 : password.length();
			// The password is shown only as asterisks of its length: "secret" becomes "******",
			// and a missing password shows as empty.
			String paddedPassword = StringUtils.leftPad("", passwordLength, '*');
			logger.info("Url <" + provider.getSvnURL().toDecodedString() + "> username <" + username + "> password <" + paddedPassword + ">");
		}
	}

	/**
	 * Checks if the provided repository can be accessed and is a valid repository.
	 * We have to exclude a repository if its url does not match exactly the repository root url
	 * 
	 * @exception ScmException
	 *                if repository doesn't exists
	 */
	public void ping(ScmRepository repository) throws ScmException {
		logProviderRepositoryData(repository);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		// Clears the stored authentication manager before the test, so the connection is made with
		// a freshly obtained one.
		provider.setAuthenticationManager(null);
		try {
			SVNRepository svnRepository = provider.getClientManager().createRepository(provider.getSvnURL(), false);
			svnRepository.setAuthenticationManager(provider.getAuthenticationManager());
			svnRepository.testConnection();

			// Latest revision and repository root are read in the same session before it is
			// closed, and the later path check uses that revision.
			long rev = svnRepository.getLatestRevision();
			SVNURL url = svnRepository.getRepositoryRoot(false);
			String path = provider.getSvnURL().getURIEncodedPath();
			String root = url.getURIEncodedPath();

			svnRepository.closeSession();

			// Only a URL equal to the repository root is accepted; any other URL ends in an
			// exception either way.
			if (!StringUtils.equals(root, path)) {
				// URLs does not match - maybe a subdirectory inside a repository
				svnRepository = provider.getClientManager().createRepository(url, false);

				// The sub-path is the configured path after the root, without a leading slash:
				// root "/repo" and path "/repo/trunk" give "trunk".
				String subpath = StringUtils.removeStart(StringUtils.substringAfter(path, root), "/");

				SVNNodeKind kind = svnRepository.checkPath(subpath, rev);

				svnRepository.closeSession();

				// A sub-path that is not an existing directory gets the path-specific exception;
				// an existing one still fails because it is not the root.
				if (kind.compareTo(SVNNodeKind.DIR) != 0) {
					throw new ScmRepositoryPathException("Folder <" + subpath + "> is not exists in repository <" + root + ">");
				}
				throw new ScmRepositoryException("Repository path <" + path + "> is not the root path <" + root + ">");
			}
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String comment) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		logProviderRepositoryData(repository);
		// Files from the list are resolved against the base path; with no list, the base path
		// itself is committed.
		List filesToCommit = new ArrayList();
		if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
			for (String path : fileSet.getFileList()) {
				File file = new File(fileSet.getBasePath(), path);
				filesToCommit.add(file);
			}
		} else {
			filesToCommit.add(fileSet.getBasePath());
		}
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		File[] commit = (File[]) filesToCommit.toArray(new File[0]);
		try {
			// Commits the files with locks released, no revision properties or changelists, force
			// off, and depth from the recursive flag.
			provider.getClientManager().getCommitClient().doCommit(commit, false, comment, null, null, false, false, SVNDepth.fromRecurse(recursive));
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	/**
	 * Version-control an entire directory tree at once. This operation essentially translates to "svn import".
	 * 
	 */
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		logProviderRepositoryData(repository);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		try {
			SVNCommitClient commitClient = provider.getClientManager().getCommitClient();
			SVNURL svnURL = provider.getSvnURL();
			// Imports the base path to the provider's URL with no revision properties, the chosen
			// global-ignore setting, and unknown node types not ignored.
			SVNCommitInfo info = commitClient.doImport(fileSet.getBasePath(), svnURL, message, null, useGlobalIgnores, false, SVNDepth.fromRecurse(recursive));
			// SVNKit returns SVNCommitInfo.NULL when no commit was made, so a revision is logged
			// only for a real import.
			if (info != SVNCommitInfo.NULL) {
				logger.info("Imported revision: " + info.getNewRevision());
			}
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	@SuppressWarnings("boxing")
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String comment, boolean binary) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		logProviderRepositoryData(repository);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		// The working-copy client is taken before the try, and the provider is still disposed in
		// finally whatever happens during adding.
		SVNWCClient wcClient = provider.getClientManager().getWCClient();
		try {
			List<String> files = fileSet.getFileList();
			if (files != null && !files.isEmpty()) {
				for (String filePath : files) {
					File fileToAdd = new File(fileSet.getBasePath(), filePath);
					// Each listed file is scheduled for addition without force, parent creation or
					// ignored files; recursive gives infinite depth, otherwise only the item
					// itself.
					wcClient.doAdd(fileToAdd, false, false, false, SVNDepth.getInfinityOrEmptyDepth(recursive), false, false);
				}
			} else {
				// With no file list the base path itself is scheduled for addition with the same
				// options.
				wcClient.doAdd(fileSet.getBasePath(), false, false, false, SVNDepth.getInfinityOrEmptyDepth(recursive), false, false);
			}
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		logProviderRepositoryData(repository);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		SVNUpdateClient updater = provider.getClientManager().getUpdateClient();
		try {
			SVNURL oldURL = provider.getSvnURL();
			SVNURL newURL = SVNURL.parseURIDecoded(toURL);
			logger.info("old-URL: <" + oldURL + "> new-URL: <" + newURL + ">");
			// Rewrites the working copy under the base path from the provider's current URL to the
			// new one, recursing when asked.
			updater.doRelocate(fileSet.getBasePath(), oldURL, newURL, recursive);
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	public boolean isAvailable() {
		return true;
	}

	/** Get the properties of tracked file or revision. */
	public Map getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		logProviderRepositoryData(repository);
		revision = StringUtils.trimToNull(revision);
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		SVNWCClient wcClient = provider.getClientManager().getWCClient();
		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			SVNScmPropertyHandlerWrapper handler = new SVNScmPropertyHandlerWrapper();
			// A file set with a base path reads versioned properties of a working-copy item;
			// otherwise revision properties are read from the URL.
			if (fileSet != null && fileSet.getBasePath() != null) {
				File basePath = fileSet.getBasePath();
				File file = null;
				if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
					// Only the first file-list entry is read; without a list the base path itself
					// is the target.
					file = new File(basePath, (String) fileSet.getFileList().get(0));
				} else {
					file = basePath;
				}
				// A null property name asks for every property of the item, at depth FILES.
				wcClient.doGetProperty(file, null, SVNRevision.UNDEFINED, SVNRevision.parse(StringUtils.trimToNull(revision)), SVNDepth.FILES, handler, null);
			} else {
				// A blank revision reads revision properties of HEAD.
				SVNRevision rev = StringUtils.isNotBlank(revision) ? SVNRevision.parse(revision) : SVNRevision.HEAD;
				wcClient.doGetRevisionProperty(svnUrl, null, rev, handler);
			}
			// The map holds one value per property name; a later callback with the same name
			// overwrites the earlier one.
			return handler.getProperties();
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	public void setProperties(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force, Map<String, Object> properties) throws ScmException {
		logProviderRepositoryData(repository);
		// Null or empty properties return at once, after the repository data has been logged.
		if (properties == null || properties.isEmpty()) {
			return;
		}
		SvnJavaScmProviderRepository provider = (SvnJavaScmProviderRepository) repository.getProviderRepository();
		SVNWCClient wcClient = provider.getClientManager().getWCClient();
		try {
			SVNURL svnUrl = getSvnUrl(provider, fileSet);
			if (fileSet != null && fileSet.getBasePath() != null) {
				List<File> filesToCommit = new ArrayList<File>();
				if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
					for (String path : fileSet.getFileList()) {
						filesToCommit.add(new File(fileSet.getBasePath(), path));
					}
				} else {
					filesToCommit.add(fileSet.getBasePath());
				}
				for (File file : filesToCommit) {
					for (String propertyName : properties.keySet()) {
						String propName = StringUtils.trimToNull(propertyName);
						// properties are only set when no file list is given, i.e. on the base path
						if (propName != null && (fileSet.getFileList() == null || fileSet.getFileList().isEmpty())) {
							Object value = properties.get(propName);
							String propValue = value == null ? null : value.toString();
							if (logger.isDebugEnabled()) {
								logger.debug("SetRevisionProperty <" + propName + "> <" + propValue + "> force: " + force);
							}
							wcClient.doSetProperty(file, propName, SVNPropertyValue.create(propValue), force, SVNDepth.UNKNOWN, null, null);
						}
					}
				}
				// The working-copy branch always ends with a commit of the targets using the fixed
				// message "Set properties" at depth FILES.
				File[] commit = (File[]) filesToCommit.toArray(new File[0]);
				provider.getClientManager().getCommitClient().doCommit(commit, false, "Set properties", null, null, false, false, SVNDepth.FILES);
			} else {
				revision = StringUtils.trimToNull(revision);
				// A blank revision is passed as UNDEFINED, leaving the choice of revision to
				// SVNKit.
				SVNRevision rev = StringUtils.isNotBlank(revision) ? SVNRevision.parse(revision) : SVNRevision.UNDEFINED;
				for (String propertyName : properties.keySet()) {
					String propName = StringUtils.trimToNull(propertyName);
					if (propName != null) {
						Object value = properties.get(propName);
						String propValue = value == null ? null : value.toString();
						if (logger.isDebugEnabled()) {
							logger.debug("SetRevisionProperty <" + propName + "> <" + propValue + "> force: " + force);
						}
						// Each non-blank name is set as an unversioned revision property directly
						// on the repository, with force passed through.
						wcClient.doSetRevisionProperty(svnUrl, rev, propName, SVNPropertyValue.create(propValue), force, null);
					}
				}
			}
		}
		catch (SVNException ex) {
			throw new ScmException(ex);
		}
		finally {
			provider.dispose();
		}
	}

	/**
	 * Collects properties into a name-to-string map whichever target kind SVNKit reports them for.
	 */
	static class SVNScmPropertyHandlerWrapper implements ISVNPropertyHandler {
		private Map<String, String> properties = new HashMap<String, String>();

		public Map<String, String> getProperties() {
			return properties;
		}

		public void handleProperty(File path, SVNPropertyData property) throws SVNException {
			// All three callbacks store the same way, converting the SVNKit value to a string
			// keyed by property name.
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
        try {
			// The dump is read through a buffer from a file the caller names; a missing file
			// raises IOException, which becomes ScmException.
			InputStream inputStream = new BufferedInputStream(new FileInputStream(dumpFile));
	        // A standalone client manager is used because the load targets a local repository
	        // directory rather than a configured repository.
	        SVNClientManager clientManager = SVNClientManager.newInstance();
	        try {
	        	// Loads the dump's revisions into the repository at repositoryRoot.
	        	clientManager.getAdminClient().doLoad(repositoryRoot, inputStream);
	        } finally {
	        	// The input stream is closed and the client manager disposed whether or not the
	        	// load succeeds.
	        	inputStream.close();
	        	clientManager.dispose();
	        }
		}
        catch (IOException ex) {
        	throw new ScmException(ex);
		}
        catch (SVNException ex) {
        	throw new ScmException(ex);
		}
	}
}
