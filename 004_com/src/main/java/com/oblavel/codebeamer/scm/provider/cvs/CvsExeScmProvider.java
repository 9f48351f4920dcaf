/*
 * Drives the external cvs command line client to check out, update, read, list, log, diff, add,
 * commit and import files, and to create and ping repositories. Each public operation builds an
 * argument list that starts with the executable and "-d" plus the repository root, and runs it
 * through the inherited execute methods. It then deletes any password file the repository hands
 * out, in a finally block. Listing uses "ls" only for a CVSNT client and a server not yet known to
 * lack rls, and otherwise does a throwaway checkout whose CVS admin files are parsed.
 * processExecute rewrites every finished command line just before it runs, applying system
 * property overrides and the ssh transport mapping.
 */
package com.oblavel.codebeamer.scm.provider.cvs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.springframework.binding.message.MessageResolver;

/**
 * A scm provider for the cvs <em>command line</em> client.
 */
public class CvsExeScmProvider extends AbstractCvsScmProvider {
	private static final Logger logger = Logger.getLogger(CvsExeScmProvider.class);

	/** {@link System#getProperty(String)} to change the path of the Cvs binary on the server. */
	private final static String CVS_EXE_PROPERTY_KEY = "CVS_EXE";
	
	/** {@link System#getProperty(String)} to change the path of the CVS_RSH binary on the server. */
	private final static String CVS_RSH_PROPERTY_KEY = "CVS_RSH";	
	
	private static final String EXECUTABLE = "cvs";

	private static final String UPDATE = "update";

	private static final String CHECKOUT = "checkout";

	/**
	 * Resolved once at class load; getCharsetName returns it, and a null value makes the admin
	 * file readers below fall back to the platform default encoding.
	 */
	private static final String charsetName = Config.getSCCCharaterEncoding(EXECUTABLE);

	@Override
	protected String getCharsetName() {
		return charsetName;
	}

	/**
	 * Creates a new instance.
	 */
	public CvsExeScmProvider() {
		super();
	}

	/**
	 * Get file content.
	 * @param repository the repository
	 * @param fileSet a set of files where base path contains the local copy path of the working copy and the file list
	 *  contains the file names.
	 * @param revision optional revision
	 * @param dst output
	 * @throws ScmException if there is error during computing the file
	 */
	public void cat(final ScmRepository repository, final ScmFileSet fileSet, final String revision, final OutputStream dst)
			throws ScmException {
		// Reuses the update path with a stream, which makes checkOutOrUpdate add "-p" so the file
		// body goes to dst instead of the working copy; no event handler is passed.
		checkOutOrUpdate(UPDATE, repository, fileSet, false, revision, null, dst);
	}

	public void cleanUp(final ScmRepository repository, final File workingCopyRoot) {
		// for CVS do nothing
	}

	public void update(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag, final ScmEventHandler handler) throws ScmException {
		checkOutOrUpdate(UPDATE, repository, fileSet, recursive, tag, handler, null);
	}

	public void checkOut(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag, final ScmEventHandler handler) throws ScmException {
		checkOutOrUpdate(CHECKOUT, repository, fileSet, recursive, tag, handler, null);
	}

	/**
	 * See {@link #checkOut(ScmRepository, ScmFileSet, boolean, String, ScmEventHandler)}. This method is usable as an {@code update}
	 * command as well.
	 *
	 * @param command either {@code checkout} or {@code update}
	 */
	protected void checkOutOrUpdate(final String command, final ScmRepository repository, final ScmFileSet fileSet,
			final boolean recursive, final String tag, final ScmEventHandler handler, final OutputStream stream)
			throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		// Created up front so that either the update working directory or the checkout target's
		// parent exists before cvs starts.
		fileSet.getBasePath().mkdirs();

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// quiet
		cmd.add("-q");
		// configuration parameter
		cmd.add("-d");

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);
		// command
		cmd.add(command);

		// tag
		final String tag2 = StringUtils.trimToNull(tag);
		if (tag2 != null) {
			cmd.add("-r");
			cmd.add(tag2);
		}

		// "-p" is added only when a destination stream is given, so plain updates keep writing
		// into the working copy.
		if (UPDATE.equals(command) && (stream != null)) {
			cmd.add("-p");
		}
		File workDir = fileSet.getBasePath();

		// For checkout, "-d" names the target directory. If a file list is given, its first entry
		// is that name and the command runs inside basePath. Otherwise basePath's own name is used
		// and the command runs from its parent, so the checkout lands in basePath itself.
		if (CHECKOUT.equals(command)) {
			cmd.add("-d");
			if ((fileSet.getFileList() != null) && !fileSet.getFileList().isEmpty()) {
				final String firstFile = fileSet.getFileList().get(0);
				cmd.add(firstFile.replace('\\', '/'));
			}
			else {
				workDir = fileSet.getBasePath().getParentFile();
				cmd.add(fileSet.getBasePath().getName());
			}
			final String module = cvsRepository.getModule();
			if (StringUtils.isBlank(module)) {
				// A blank module checks out the whole repository as ".".
				cmd.add(".");
			}
			else {
				addModuleNames(cmd, module);
			}
		}
		else {
			// Update acts only on the first entry of the file list; with no list, cvs updates the
			// whole working directory.
			if ((fileSet.getFileList() != null) && !fileSet.getFileList().isEmpty()) {
				cmd.add(fileSet.getFileList().get(0).replace('\\', '/'));
			}
		}

		final File passwordFile = cvsRepository.getPasswordFile();
		try {
			// Turns each output line into an event by splitting at the first space, e.g. "U
			// src/A.java" gives action "U" and file "src/A.java"; a line with no space gives the
			// whole line as action and an empty file.
			class CheckoutConsumer extends ScmLoggerConsumer {
				@Override
				public void consumeLine(final String line) {
					super.consumeLine(line);
					if (handler == null) {
						return;
					}
					final String action = StringUtils.substringBefore(line, " ");
					final String file = StringUtils.substringAfter(line, " ");

					final ScmEvent event = new ScmEvent();
					event.setAction(action);
					event.setFile(new File(file));

					handler.handleEvent(event, 0);

				}
			}
			// The consumer is only created when a handler exists, so without one no line is parsed
			// into events.
			execute(cmd, workDir, ((handler != null) ? new CheckoutConsumer() : null), true,
					cvsRepository.getEnv(), -1, false, stream, null);
		}
		finally {
			// Deleted in finally so the password file does not outlive the call, whether cvs
			// succeeded or failed.
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
	}

	/** The client version. */
	private static String clientVersion = null;

	/**
	 * Returns the version of the client.
	 */
	protected String getClientVersion() {
		if (clientVersion != null) {
			return clientVersion;
		}
		// Set before running cvs so that a failing "--version" call leaves "Unknown" cached and is
		// not retried.
		clientVersion = "Unknown";

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("--version");
		try {

			final OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
			execute(cmd, null, consumer);
			
			final String content = StringUtils.trimToEmpty(consumer.toString());
			// Keeps only the first line of the trimmed output, which is the line searched for
			// "CVSNT" by isCvsNt.
			clientVersion = StringUtils.substringBefore(content, "\n");
		} catch (ScmException ex) {			
			/*ignore*/
		}
		return clientVersion;
	}

	/** Whether the current client is CVS NT. */
	protected boolean isCvsNt() {
		return (getClientVersion().toUpperCase().indexOf("CVSNT") != -1);
	}

	/**
	 * Tri-state cache: null means not yet checked; afterwards it holds the CVSNT test result for
	 * the whole class.
	 */
	private static Boolean hasLocalLsSupport = null;

	/**
	 * Returns whether the actual CVS client implementation supports {@code rls} command.
	 */
	protected boolean clientSupportsLs() {
		if (hasLocalLsSupport == null) {
			hasLocalLsSupport = Boolean.FALSE;
			final String version = getClientVersion();
			// Support for "ls" is decided solely by whether the client reports itself as CVSNT;
			// the FALSE assigned above is overwritten here.
			hasLocalLsSupport = isCvsNt();
			
			logger.info("Version: " + version + "; ls supported: " + hasLocalLsSupport);
		}
		return hasLocalLsSupport.booleanValue();
	}

	/**
	 * Runs "ls -e" against the server, so no working copy is needed; the entries output is parsed
	 * by ScmCvsListConsumer rooted at the first file list entry.
	 */
	public List listRemote(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag) throws ScmException {

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);
		// command
		cmd.add("ls");
		// usage of entries file in order to retrieve the list
		cmd.add("-e");

		// tag
		final String tag2 = StringUtils.trimToNull(tag);
		if (tag2 != null) {
			cmd.add("-r");
			cmd.add(tag2);
		}

		try {
			String path = null;
			if ((fileSet != null) && (fileSet.getFileList() != null) && !fileSet.getFileList().isEmpty()) {
				// Normalizes the first listed path to forward slashes without leading or trailing
				// slashes, e.g. "\src\main\" becomes "src/main"; a blank result becomes null.
				path = fileSet.getFileList().get(0);
				path = StringUtils.replace(path, "\\", "/");
				path = StringUtils.stripStart(path, "/");
				path = StringUtils.stripEnd(path, "/");
				path = StringUtils.trimToNull(path);
			}
			if (recursive) {
				cmd.add("-R");
			}

			String module = null;
			if ((fileSet != null) && (fileSet.getBasePath() != null)) {
				// The module comes from the working copy's CVS/Repository file when a base path is
				// set; if that file is missing, the IOException surfaces as ScmException below.
				// The configured module is used only when no module is found there.
				module = getRepositoryPath(fileSet.getBasePath());
			}
			if (module == null) {
				module = StringUtils.trimToNull(cvsRepository.getModule());
			}

			// "." means the repository top, which is expressed by passing no module at all.
			if (".".equals(module)) {
				module = null;
			}
			String moduleAndPath = module;
			if (StringUtils.isBlank(module)) {
				moduleAndPath = path;
			}
			else if (path != null) {
				// Joins module and path, e.g. module "proj" and path "src" give "proj/src"; with
				// no module the path alone is used, and with neither nothing is added.
				moduleAndPath = module + '/' + path;
			}

			if (StringUtils.isNotBlank(moduleAndPath)) {
				addModuleNames(cmd, moduleAndPath);
			}

			final File passwordFile = cvsRepository.getPasswordFile();
			try {
				final String repositoryPath = ((fileSet != null) && (fileSet.getFileList() != null) && !fileSet
						.getFileList().isEmpty()) ? fileSet.getFileList().get(0) : null;
				final ScmCvsListConsumer consumer = new ScmCvsListConsumer(repositoryPath);
				
				execute(cmd, null, consumer, cvsRepository.getEnv());
				
				return consumer.getEntries();
			}
			finally {
				if (passwordFile != null) {
					passwordFile.delete();
				}
			}
		}
		catch (final IOException ex) {
			throw new ScmException(ex);
		}
	}
	
	/**
	 * Per-root memory of rls support, keyed by the root string that includes user and password; an
	 * absent key means not yet known and is treated as supported.
	 */
	private static Map<String, Boolean> serverSupportsRls = new Hashtable<String, Boolean>();

	public List list(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag, final boolean withDetails) throws ScmException {
		
		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		
		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		
		if (clientSupportsLs()) {
			final Boolean serverSupportRls = serverSupportsRls.get(cvsRoot.toString());
			// Only an explicit FALSE skips the ls route; null or TRUE both try it.
			if (!Boolean.FALSE.equals(serverSupportRls)) {
				try {
					return listRemote(repository, fileSet, recursive, tag);
				}
				catch (final ScmException ex) {
					// Records FALSE when the failure text mentions "support rls", so later calls
					// for this root take the checkout route; this call still fails with the
					// original exception.
					serverSupportsRls.put(cvsRoot.toString(), !StringUtils.contains(ex.toString(), "support rls"));
					throw ex;
				}
			}
		}

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");
		cmd.add(cvsRoot);
		// command
		cmd.add("checkout");

		// tag
		final String tag2 = StringUtils.trimToNull(tag);
		if (tag2 != null) {
			cmd.add("-r");
			cmd.add(tag2);
		}

		File checkoutDir = null;
		try {

			try {
				// A temp file name is reserved, then replaced by a directory of the same name,
				// giving a unique scratch checkout area that the outer finally removes.
				checkoutDir = File.createTempFile("scmlist", null);
				checkoutDir.delete();
				checkoutDir.mkdir();

				final File repositoryFile = (fileSet == null) ? null : fileSet.getBasePath();

				String path = null;
				if ((fileSet != null) && (fileSet.getFileList() != null) && !fileSet.getFileList().isEmpty()) {
					path = fileSet.getFileList().get(0);
					path = StringUtils.replace(path, "\\", "/");
					path = StringUtils.stripStart(path, "/");
					path = StringUtils.stripEnd(path, "/");
					path = StringUtils.trimToNull(path);
				}

				File workDir = null;
				cmd.add("-d");
				// A single-segment path becomes the checkout target directory inside the scratch
				// area. Anything else, including a nested path or no path, checks out into the
				// scratch directory itself by running from its parent.
				if (StringUtils.isNotBlank(path) && (path.indexOf('/') == -1)) {
					cmd.add(path);
					workDir = checkoutDir;
				}
				else {
					cmd.add(checkoutDir.getName());
					workDir = checkoutDir.getParentFile();
				}

				if (!recursive) {
					// "-l" limits the checkout to one directory level when not recursive.
					cmd.add("-l");
				}

				String module = null;
				if ((fileSet != null) && (fileSet.getBasePath() != null)) {
					module = getRepositoryPath(fileSet.getBasePath());
				}
				if (module == null) {
					module = StringUtils.trimToNull(cvsRepository.getModule());
				}

				if (".".equals(module)) {
					module = null;
				}
				String moduleAndPath = module;
				if (StringUtils.isBlank(module)) {
					moduleAndPath = path;
				}
				else if (path != null) {
					moduleAndPath = module + '/' + path;
				}
				// Falls back to "." so that, with no module and no path, the whole repository top
				// is checked out.
				moduleAndPath = StringUtils.defaultIfEmpty(moduleAndPath, ".");
				addModuleNames(cmd, moduleAndPath);

				final File passwordFile = cvsRepository.getPasswordFile();
				try {
					execute(cmd, workDir, new ScmLoggerConsumer(), cvsRepository.getEnv());
				}
				finally {
					if (passwordFile != null) {
						passwordFile.delete();
					}
				}
				final List<ScmDirEntry> result = new ArrayList<ScmDirEntry>();
				// Entries come only from the CVS admin directories the checkout created, not from
				// listing the checked-out files.
				scanDirectories(result, checkoutDir, checkoutDir);
				if (!recursive && (repositoryFile != null)) {
					// In the non-recursive case, directory entries present in the local working
					// copy but not in the checkout result are added from its CVS/Entries file.
					mergeExistingDirectories(result, repositoryFile, path);
				}

				if (repositoryFile != null) {
					final String repositryPath = getRepositoryPath(repositoryFile);
					if (repositryPath != null) {
						// Strips the working copy's repository prefix and its slash, e.g.
						// repository path "proj/sub" (length 8) skips 9 chars, so
						// "proj/sub/File.java" becomes "File.java".
						final int skipLength = repositryPath.length() + 1;
						for (final ScmDirEntry entry : result) {
							String relativePath = entry.getRelativePath();
							relativePath = StringUtils.substring(relativePath, skipLength);
							entry.setRelativePath(relativePath);
						}
					}
				}
				if (withDetails) {
					ScmFileSet toLog = null;
					if ((fileSet != null) && (fileSet.getBasePath() != null)) {
						toLog = new ScmFileSet(fileSet.getBasePath());
						for (final ScmDirEntry entry : result) {
							toLog.getFileList().add(entry.getRelativePath());
						}
					}
					// One change log run over all listed entries feeds the details; without a base
					// path the log covers the repository module instead.
					final List<ScmChangeSet> changeLog = getChangeLog(repository, toLog, recursive, null, null, tag);
					if ((changeLog != null) && (changeLog.size() > 0)) {
						for (final ScmDirEntry entry : result) {
							final String fileName = entry.getRelativePath();
							// For each entry the change sets are scanned in list order and the
							// first one containing a file with the same path supplies author,
							// message, date and revision.
							for (int i = 0; i < changeLog.size(); i++) {
								final ScmChangeSet cs = changeLog.get(i);
								boolean found = false;
								for (final ScmChangeFile f : cs.getChangedFiles()) {
									if (f.getPath().equals(fileName)) {
										entry.setAuthor(cs.getAuthor());
										entry.setCommitMessage(cs.getMessage());
										entry.setDate(cs.getDate());
										entry.setRevision(cs.getRevision());
										found = true;
									}
								}
								if (found) {
									break;
								}
							}
						}
					}
				}
				return result;
			}
			catch (final IOException ex) {
				throw new ScmException(ex);
			}
		}
		finally {
			// Runs on every exit path, including failures, so the scratch checkout is removed.
			Common.rmdir(checkoutDir);
		}
	}

	/**
	 * Adds directory entries from the local CVS/Entries of repositoryTop, or of its subdirectory
	 * path, that are not already in result by relative path. Added entries get their relative path
	 * rebuilt as the local repository path plus their name.
	 */
	private void mergeExistingDirectories(final List<ScmDirEntry> result, final File repositoryTop, String path)
			throws IOException {

		// Retrieve existing directories
		final Set<String> foundEntries = new HashSet<String>();
		for (final ScmDirEntry dirEntry : result) {
			foundEntries.add(dirEntry.getRelativePath());
		}

		path = StringUtils.trimToNull(path);
		File repositoryFile = null;
		if (StringUtils.isBlank(path)) {
			repositoryFile = repositoryTop;
		}
		else {
			repositoryFile = new File(repositoryTop, path);
		}
		final List<ScmDirEntry> entryList = getCVSEntries(repositoryFile, path);
		final String repositryPath = getRepositoryPath(repositoryFile);

		for (final ScmDirEntry dirEntry : entryList) {
			if (dirEntry.isDirectory() && !foundEntries.contains(dirEntry.getRelativePath())) {
				if (repositryPath != null) {
					dirEntry.setRelativePath(repositryPath + '/' + dirEntry.getName());
				}
				result.add(dirEntry);
			}
		}
	}

	/**
	 * Recurses depth first through dir. Each directory that holds a "CVS" admin child contributes
	 * the entries of that admin Entries file, with a relative path measured from topDir. For
	 * example, topDir "/t" and dir "/t/a/b" give "a/b", and topDir itself gives "".
	 */
	private void scanDirectories(final List<ScmDirEntry> result, final File topDir, final File dir) throws IOException {
		final String adminDir = "CVS";

		final File[] files = dir.listFiles();
		if ((files != null) && (files.length > 0)) {
			final int len = files.length;
			for (int i = 0; i < len; i++) {
				final File file = files[i];
				if (file.isDirectory()) {
					if (adminDir.equals(file.getName())) {
						final String topPath = topDir.getAbsolutePath().replace('\\', '/');
						final String curPath = dir.getAbsolutePath().replace('\\', '/');
						// The normalized slash forms keep the prefix length consistent on Windows,
						// where getAbsolutePath uses backslashes.
						final String relativePath = StringUtils.substring(curPath, topPath.length() + 1);
						final List<ScmDirEntry> entryList = getCVSEntries(dir, relativePath);
						result.addAll(entryList);
					}
					else {
						scanDirectories(result, topDir, file);
					}
				}
			}
		}
	}

	private String getRepositoryPath(final File dir) throws IOException {
		return getCVSControlFileContent(dir, "Repository");
	}

	/**
	 * Reads only the first line of CVS/<fileName>, trimmed; a blank line or "." yields null, and a
	 * missing file throws FileNotFoundException.
	 */
	private String getCVSControlFileContent(final File dir, final String fileName) throws IOException {
		final File repositoryFile = new File(dir, "CVS" + File.separatorChar + fileName);
		BufferedReader reader = null;
		if (getCharsetName() != null) {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(repositoryFile), getCharsetName()));
		}
		else {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(repositoryFile)));
		}
		String content = null;
		try {
			content = StringUtils.trimToNull(reader.readLine());
			if (".".equals(content)) {
				// special case
				content = null;
			}
		}
		finally {
			// Closed in finally so the reader is released even if readLine fails.
			reader.close();
		}

		return content;
	}

	private List<ScmDirEntry> getCVSEntries(final File dir, final String relativePath) throws IOException {
		final File entryFile = new File(dir, "CVS" + File.separatorChar + "Entries");
		// An unreadable file, or one of at most one byte, yields an empty list without opening it.
		if (entryFile.canRead() && (entryFile.length() > 1)) {

			BufferedReader reader = null;
			if (getCharsetName() != null) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile), getCharsetName()));
			}
			else {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile)));
			}
			final String repositoryPath = getRepositoryPath(dir);

			final ScmCvsListConsumer consumer = new ScmCvsListConsumer(repositoryPath);

			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					consumer.consumeLine(line);
				}
			}
			finally {
				reader.close();
			}

			return consumer.getEntries();
		}
		// An immutable shared empty list; callers that merge results add into their own list, not
		// into this one.
		return Collections.EMPTY_LIST;
	}

	public void getChangeLog(final ScmRepository repository, final ScmFileSet fileSet,
			final boolean recursive, final Date startDate, final Date endDate, final String branch,
			final ScmChangeLogHandler logHandler, final boolean calculateBranches) throws ScmException {
		// Delegates with a handler and no result list; calculateBranches is not passed on.
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
	}

	public List<ScmChangeSet> getChangeLog(final ScmRepository repository, final ScmFileSet fileSet,
			final boolean recursive, final Date startDate, final Date endDate, final String branch,
			final boolean calculateBranches) throws ScmException {
		final List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
		// Collects change sets into a fresh list instead of a handler, which also enables the
		// post-processing at the end of changeLog.
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, null, result);
		return result;
	}

	protected String dateCommandLineFormatter(final Date date) {
		if (date == null) {
			return "";
		}
		// Built per call, minute precision in the JVM's default time zone; a null date gives an
		// empty string.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.format(date);
	}

	protected void changeLog(final ScmRepository repository, final ScmFileSet fileSet,
			final boolean recursive, final Date startDate, final Date endDate, final String tag,
			final ScmChangeLogHandler logHandler, final List<ScmChangeSet> result) throws ScmException {
		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// quiet
		cmd.add("-q");
		// configuration parameter
		cmd.add("-d");

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);

		// A CVS admin directory under the base path selects "log" on the working copy; otherwise
		// "rlog" queries the repository by module.
		final boolean usingWorkingCopy = ((fileSet != null) && (fileSet.getBasePath() != null) && (new File(fileSet
				.getBasePath(), "CVS").isDirectory()));

		// command
		cmd.add((usingWorkingCopy ? "log" : "rlog"));

		// do not print the list of tags
		cmd.add("-N");

		if ((startDate != null) && (endDate == null)) {
			cmd.add("-d>" + dateCommandLineFormatter(startDate));
		}
		else if ((startDate == null) && (endDate != null)) {
			cmd.add("-d<" + dateCommandLineFormatter(endDate));
		}
		else if ((startDate != null) && (endDate != null)) {
			// With both bounds the range is written as "-d<end>><start>", the newer date first.
			cmd.add("-d" + dateCommandLineFormatter(endDate) + ">" + dateCommandLineFormatter(startDate));
		}

		// tag
		final String tag2 = StringUtils.trimToNull(tag);
		if (tag2 != null) {
			cmd.add("-r" + tag2);
		}

		if (!recursive) {
			cmd.add("-l");
		}

		String module = null;
		// Only rlog needs the module prefix; log resolves names relative to the working copy.
		if (!usingWorkingCopy) {
			module = StringUtils.trimToNull(cvsRepository.getModule());
			module = StringUtils.replace(module, "\\", "/");
		}

		File workDir = null;
		if (fileSet != null) {
			if ((fileSet.getBasePath() != null) && fileSet.getBasePath().isDirectory()) {
				workDir = fileSet.getBasePath();
			}
			final List<String> fileList = fileSet.getFileList();
			if ((fileList != null) && !fileList.isEmpty()) {
				if (module == null) {
					module = "";
				}
				else {
					// Prefixes every listed file with the module, e.g. module "proj" and "a\b.txt"
					// give "proj/a/b.txt"; with no module the names are used as given.
					module += '/';
				}
				for (final String fileName : fileList) {
					final String name = module + fileName;
					cmd.add(name.replace('\\', '/'));
				}
			}
			else {
				if (StringUtils.isNotBlank(module)) {
					addModuleNames(cmd, module);
				}
			}
		}
		else {
			// With no file set, only the configured module is listed; a null module adds nothing.
			addModuleNames(cmd, module);
		}

		// The root length plus one is passed to the consumer along with the handler and result
		// list.
		final int skipChars = cvsRepository.getCvsRoot().length() + 1;
		final CvsChangeLogConsumer consumer = new CvsChangeLogConsumer(logHandler, result, skipChars);
		final File passwordFile = cvsRepository.getPasswordFile();
		try {
			execute(cmd, workDir, consumer, cvsRepository.getEnv());
		}
		finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}

		if (result != null) {
			// Only list-collecting calls are post-processed; handler-based calls receive events as
			// they stream.
			ScmUtils.postProcessChangeFileHistory(result);
		}
	}

	/**
	 * Checks in increasing cost. A local repository only needs a CVSROOT directory. For a remote
	 * one, the host must resolve, a TCP connection is tried when a port is set, and a
	 * non-recursive change log must then run without error.
	 */
	public void ping(final ScmRepository repository) throws ScmException {
		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		if ("local".equals(cvsRepository.getTransport())) {
			final File dir = new File(cvsRepository.getPath(), "CVSROOT");
			if (!dir.isDirectory()) {
				throw new ScmRepositoryException("<" + cvsRepository.getPath() + "> isn't an existing directory");
			}
			return;
		}

		final String hostName = cvsRepository.getHost();
		if (StringUtils.isBlank(hostName)) {
			throw new ScmRepositoryException("Unset host");
		}

		// Test for correct host resolution
		try {
			InetAddress.getByName(hostName);
		}
		catch (final UnknownHostException ex) {
			throw new ScmRepositoryException("Unknown host: " + hostName);
		}

		final int port = cvsRepository.getPort();
		if (port > 0) {
			// Test for network connection
			try {
				@SuppressWarnings("resource")
				final Socket sck = new Socket(hostName, port);
				sck.close();
			}
			catch (final IOException ex) {
				throw new ScmRepositoryException(ex);
			}
		}
		// The final rlog with no file set exercises authentication and the module; its result is
		// discarded.
		getChangeLog(repository, null, false, null, null, null);
	}

	public ScmRepository createLocalRepository(final File path) throws ScmException {
		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");
		cmd.add(path.getAbsolutePath());
		// command
		cmd.add("init");

		// Runs without a working directory or consumer; failures propagate as ScmException.
		execute(cmd, null);

		final char separator = '|';
		final String dir = path.getAbsolutePath().replace('\\', '/');
		// Builds a '|' separated repository string, e.g. "/srv/cvs" gives "|local|/srv/cvs|.",
		// with "." as the module, and parses it back into a provider repository.
		final String repository = separator + "local" + separator + dir + separator
				+ '.';
		final ScmProviderRepository providerRepository = makeProviderScmRepository(repository, separator);
		final ScmRepository repos = new ScmRepository(getScmType(), providerRepository);
		return repos;
	}

	public void add(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String message, final boolean binary) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}

		final File basePath = fileSet.getBasePath();
		if (basePath == null) {
			throw new ScmException("You must provide basePath");
		}

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);
		// command
		cmd.add("add");

		File workDir = null;
		final List<String> fileList = fileSet.getFileList();
		// Listed files are added relative to basePath; with no list, basePath itself is added as a
		// directory, by name, from its parent.
		if ((fileList != null) && !fileList.isEmpty()) {
			for (final String fileName : fileList) {
				cmd.add(fileName.replace('\\', '/'));
			}
			workDir = basePath;
		}
		else {
			cmd.add(basePath.getName().replace('\\', '/'));
			workDir = basePath.getParentFile();
		}

		execute(cmd, workDir);
	}

	public void commit(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String message) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();

		cmd.add(cvsRoot);
		// command
		cmd.add("commit");

		if (!recursive) {
			cmd.add("-l");
		}

		File messageFile = null;
		try {
			// The message goes through a temporary file passed with "-F", so multi-line text needs
			// no command line quoting; the file is deleted after the run.
			messageFile = createCommitMessageFile(message);
		}
		catch (final IOException ex) {
			throw new ScmException(ex);
		}

		cmd.add("-F");
		cmd.add(messageFile.getAbsolutePath());

		File workDir = null;
		final List<String> fileList = fileSet.getFileList();
		// Only the first file list entry is used, and it becomes the working directory under
		// basePath rather than a commit argument.
		if ((fileList != null) && !fileList.isEmpty()) {
			final String path = fileList.get(0).replace('\\', '/');
			workDir = new File(fileSet.getBasePath(), path);
		}
		else {
			workDir = fileSet.getBasePath();
		}
		try {
			execute(cmd, workDir);
		}
		finally {
			messageFile.delete();
		}
	}

    public ScmProvider.DiffCapabilities getDiffCapabilities() {
    	return new ScmProvider.DiffCapabilities(true, false, false);
    }

	public void diff(final ScmRepository repository, final ScmFileSet fileSet, final String revision1,
			final String revision2, final OutputStream dst, final boolean includeHeader) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();

		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");

		cmd.add(cvsRoot);

		// Mirrors changeLog: a working copy uses "diff", otherwise "rdiff" with the module
		// prepended to the file name.
		final boolean usingWorkingCopy = ((fileSet.getBasePath() != null) && (new File(fileSet.getBasePath(), "CVS")
				.isDirectory()));
		// command
		cmd.add(usingWorkingCopy ? "diff" : "rdiff");

		cmd.add("-u");
		cmd.add("-r");
		cmd.add(revision1);
		cmd.add("-r");
		cmd.add(revision2);

		String module = null;
		if (!usingWorkingCopy) {
			module = StringUtils.trimToNull(cvsRepository.getModule());
			module = StringUtils.replace(module, "\\", "/");
			if (".".equals(module)) {
				module = null;
			}
		}

		final List<String> fileList = fileSet.getFileList();
		// Only the first listed file is diffed; with no list, the whole working copy or module is
		// compared.
		if ((fileList != null) && !fileList.isEmpty()) {
			if (module == null) {
				module = "";
			}
			else {
				module += '/';
			}
			final String fileName = fileList.get(0).replace('\\', '/');
			cmd.add(module + fileName);
		}

		File workDir = null;
		if (fileSet.getBasePath() != null) {
			workDir = fileSet.getBasePath();
		}

		final File passwordFile = cvsRepository.getPasswordFile();
		try {
			// Unified diff output is written to dst; no line consumer is attached.
			execute(cmd, workDir, null, false, cvsRepository.getEnv(), -1, false, dst, null);
		}
		finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
	}

	/**
	 * Delegates to the inherited check of whether the "cvs" executable can be run.
	 */
	public MessageResolver isAvailable() {
		return isExecutableAvailable(EXECUTABLE);
	}

	/**
	 * Written in the provider charset; the caller deletes the file.
	 */
	protected File createCommitMessageFile(final String message) throws IOException {
		final File file = File.createTempFile("cbcvs", null);
		Common.writeStringToFile(file, message, getCharsetName());
		return file;
	}

	public void importFile(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String message, final boolean useGlobalIgnores) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("\"fileSet\" must be provided");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("\"basePath\" must be provided");
		}

		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();

		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		// configuration parameter
		cmd.add("-d");
		cmd.add(cvsRoot);
		// command
		cmd.add("import");

		cmd.add("-m");
		cmd.add(message);

		// module,vendor-tag,release-tag
		cmd.add(StringUtils.defaultIfEmpty(StringUtils.trimToNull(cvsRepository.getModule()), "import"));
		cmd.add("initial");
		cmd.add("start");

		final File workDir = fileSet.getBasePath();

		final File passwordFile = cvsRepository.getPasswordFile();
		try {
			execute(cmd, workDir, new ScmLoggerConsumer(), cvsRepository.getEnv());
		}
		finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
	}

	/**
	 * Adds the modole names collected from the given string to the given command line list.
	 *
	 * @param cmd
	 *        the command line
	 * @param module
	 *        module with names allowed to be separated by a semicola ";"
	 */
	private void addModuleNames(final List<String> cmd, final String module) {
		// Splits on ";" and trims each part, dropping empty ones, e.g. "a; b;;c" adds "a", "b" and
		// "c"; null adds nothing.
		if (module != null) {
			final StringTokenizer st = new StringTokenizer(module, ";", false);
			while (st.hasMoreTokens()) {
				final String mdl = st.nextToken().trim();
				if (mdl.length() > 0) {
					cmd.add(mdl);
				}
			}
		}
	}

	/**
	 * Called for every command before it runs. The CVS_EXE system property, if set, replaces the
	 * executable. Then the first "-d" whose value starts with ":ssh:" is examined.
	 */
	@Override
	protected void processExecute(final Execute exec) {

		// workaround : some CVS clients don't support the :ssh: protocol
		// (-> needs to be replaced to :ext with a CVS_RSH="ssh" env variable)

		final String sshProtocol = ":ssh:";
		final String extProtocol = ":ext:";

		final String[] cmdLine = exec.getCommandline();
		
		final String cvsExecutable = StringUtils.trimToNull(System.getProperty(CVS_EXE_PROPERTY_KEY));
		if (cvsExecutable != null) {
			cmdLine[0] = cvsExecutable;
		}
		
		for (int i = 0; i < cmdLine.length; i++) {
			if ("-d".equals(cmdLine[i])) {
				if (((i + 1) < cmdLine.length) && cmdLine[i + 1].startsWith(sshProtocol)) {
					if (!isCvsNt()) {
						// Only the first ":ssh:" occurrence is replaced, e.g. ":ssh:host:/repo"
						// becomes ":ext:host:/repo"; CVSNT clients keep ":ssh:".
						cmdLine[i + 1] = StringUtils.replaceOnce(cmdLine[i + 1], sshProtocol, extProtocol);
						final String[] envValues = exec.getEnvironment();
						final List<String> env = (envValues == null) ? new ArrayList<String>() : new ArrayList<String>(
								Arrays.asList(envValues));
						// CVS_RSH defaults to "ssh" when the system property is unset or empty.
						final String extProgram = StringUtils.defaultIfEmpty(System.getProperty(CVS_RSH_PROPERTY_KEY), "ssh");
						// Inserted at the front of any existing environment entries, which are
						// otherwise kept.
						env.add(0, "CVS_RSH=" + extProgram);
						exec.setEnvironment(env.toArray(new String[0]));
					}
					// Stops after the first ssh root, whether or not it was rewritten; a "-d" with
					// another transport lets the scan continue.
					break;
				}
			}
		}
		// Written back because the array was edited in place, including the optional executable
		// override.
		exec.setCommandline(cmdLine);
	}
}
