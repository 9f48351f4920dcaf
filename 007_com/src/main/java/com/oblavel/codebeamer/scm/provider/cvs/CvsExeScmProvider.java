package com.oblavel.codebeamer.scm.provider.cvs;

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
import com.oblavel.codebeamer.utils.SocketUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.taskdefs.Execute;
import org.springframework.binding.message.MessageResolver;

/**
 * {@link ScmProvider} implementation for CVS, based on the {@code cvs} executable.
 */
public class CvsExeScmProvider extends AbstractCvsScmProvider {
	private static final String CVS_EXE_PROPERTY_KEY = "CVS_EXE";
	private static final String CVS_RSH_PROPERTY_KEY = "CVS_RSH";
	private static final String EXECUTABLE = "cvs";
	private static final String UPDATE = "update";
	private static final String CHECKOUT = "checkout";

	private static Boolean hasLocalLsSupport = null;
	
	private static String clientVersion = null;

	/**
	 * Writes the content of the file in the provided {@code fileSet} at the given {@code revision} to {@code dst}.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet the file to print (relative to local repository)
	 * @param revision the revision or tag to print; may be {@code null}
	 * @param dst receives the file content
	 * @throws ScmException if the command fails
	 */
	@Override
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
		checkOutOrUpdate(UPDATE, repository, fileSet, false, revision, null, dst);
	}
	
	/**
	 * Always noop.
	 * 
	 * @param repository ignored
	 * @param workingCopyRoot ignored
	 */
	@Override
	public void cleanUp(ScmRepository repository, File workingCopyRoot) {		
	}

	/**
	 * Updates the provided {@code fileSet} in the local SCM repository.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet path to update (relative to local repository)
	 * @param tag updates to the tip of {@code tag}
	 * @throws ScmException if the update fails
	 */
	protected void updateWorkingCopy(ScmRepository repository, ScmFileSet fileSet, String tag) throws ScmException {

		// A missing fileSet or base path makes this a no-op instead of an error.
		if (fileSet == null || fileSet.getBasePath() == null) {
			return;
		}

		// Only the base path is updated, recursively; any file list is dropped.
		ScmFileSet scf = new ScmFileSet(fileSet.getBasePath());
		update(repository, scf, true, tag, null);

	}

	/**
	 * Runs a {@code cvs update -r {tag}} command in the provided {@code fileSet} base path.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet path to update (relative to local repository)
	 * @param recursive recursively update all files in the provided path
	 * @param tag updates to the tip of {@code tag}
	 * @param handler collects {@link ScmEvent}s; may be {@code null}
	 * @throws ScmException if the update fails
	 */
	@Override
	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		checkOutOrUpdate(UPDATE, repository, fileSet, recursive, tag, handler, null);	
	}

	/**
	 * Checks out the provided {@code module} from the local SCM repository to the provided {@code fileSet} base path.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet path to update (relative to local repository)
	 * @param recursive recursively update all files in the provided path
	 * @param tag updates to the tip of {@code tag}
	 * @throws ScmException if the update fails
	 */
	@Override
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		checkOutOrUpdate(CHECKOUT, repository, fileSet, recursive, tag, handler, null);
	}

	/**
	 * Checks out or updates files.
	 * @param command {@code CHECKOUT} or {@code UPDATE}
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet path to update (relative to local repository)
	 * @param recursive recursively update all files in the provided path
	 * @param tag updates to the tip of {@code tag}
	 * @param handler collects {@link ScmEvent}s
	 * @throws ScmException if the update fails
	 */
	protected void checkOutOrUpdate(String command, ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag,
			ScmEventHandler handler, OutputStream stream) throws ScmException {

		requireFilesetWithBasePath(fileSet, true);

    	List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);

		cmd.add("-q");
		cmd.add("-d");

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);
		cmd.add(command);

		tag = StringUtils.trimToNull(tag);
		if (tag != null) {
			cmd.add("-r");
			cmd.add(tag);
		}

		if (UPDATE.equals(command)) {
			if (stream != null) {
				// With -p, update prints the file content to the output stream instead of writing
				// the working copy; this is how cat works.
				cmd.add("-p");
			}
		} else {
			// For checkout this "-d" comes after the command name, so it names the target
			// directory rather than the CVS root.
			cmd.add("-d");
		}

		File workDir = fileSet.getBasePath();

		if (CHECKOUT.equals(command)) {
			// check out into the given subdirectory or file
			if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
				// Only the first entry of the file list is used; any others are ignored.
				String firstFile = fileSet.getFileList().get(0);
				cmd.add(firstFile.replace('\\', '/'));
			} else {
				// check out into the base path, running from its parent directory
				workDir = fileSet.getBasePath().getParentFile();
				cmd.add(fileSet.getBasePath().getName());
			}
			
			String module = cvsRepository.getModule();
			if (StringUtils.isBlank(module)) {
				// A blank module checks out the repository top level.
				cmd.add(".");
			} else {
				addModuleNames(cmd, module);
			}
			
		} else {
			if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
				cmd.add(fileSet.getFileList().get(0).replace('\\', '/'));
			}
		}

		class CheckoutConsumer extends ScmLoggerConsumer {

			@Override
			public void consumeLine(String line) {
				super.consumeLine(line);
				// Each output line is split at its first space, e.g. "U src/A.java" becomes action
				// "U" and file "src/A.java". Lines reach the handler with progress 0.0.
				if (handler != null) {
					String action = StringUtils.substringBefore(line, " ");
					String file = StringUtils.substringAfter(line, " ");

					ScmEvent event = new ScmEvent();
					event.setAction(action);
					event.setFile(new File(file));

					handler.handleEvent(event, 0.0);
				}
			}

		}

		File passwordFile = cvsRepository.getPasswordFile();
		try {
			// Run with the password file deleted in finally, so it is removed whether the cvs
			// command succeeds or throws.
			execute(cmd, new ExecuteParameter(workDir, handler != null ? new CheckoutConsumer() : null).setEnvs(cvsRepository.getEnv()).setOutStream(stream));
		} finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
	}

	/**
	 * Gets (and caches) the version of the {@code cvs} command.
	 * 
	 * @return the version of the {@code cvs} command
	 */
	protected String getClientVersion() {
		if (clientVersion!=null) {
			return clientVersion;
		}
		
		// "Unknown" is stored before the version is queried, so a failed query is cached too and
		// not retried. Both this field and hasLocalLsSupport are static, so the cache is shared by
		// all instances.
		clientVersion = "Unknown";
		
		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("--version");

		try {
			OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
			execute(cmd, null, consumer);
			String content = StringUtils.trimToEmpty(consumer.toString());
			// Only the first line of the version output is kept; isCvsNt searches it for "CVSNT".
			clientVersion = StringUtils.substringBefore(content, "\n");
		} catch (ScmException e) {
		}
		
		return clientVersion;
	}

	/**
	 * Returns {@code true} iff. CVSNT is used.
	 * 
	 * @return {@code true} iff. CVSNT is used
	 */
	protected boolean isCvsNt() {
		return getClientVersion().toUpperCase().indexOf("CVSNT") != -1;
	}

	/**
	 * Returns {@code false} all the time meaning, that listings are made from the local working copy instead of remote {@code ls}.
	 * 
	 * @return {@code false} all the time
	 */
	protected boolean clientSupportsLs() {
		if (hasLocalLsSupport==null) {
			// Always false, so list() never reaches the remote ls branch and scans the working
			// copy instead.
			hasLocalLsSupport = false;
		}
		
		return hasLocalLsSupport;
	}

	/**
	 * Lists the remote repository.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet defines a path under the repository; may be {@code null}
	 * @param recursive performs a recursive listing
	 * @param tag used as the {@code branch} or {@code tag}; may be {@code null}
	 * @throws ScmException if the listing fails
	 */
	public List listRemote(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag) throws ScmException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("-d");

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);

		cmd.add("ls");
		cmd.add("-e");

		tag = StringUtils.trimToNull(tag);
		if (tag != null) {
			cmd.add("-r");
			cmd.add(tag);
		}

		try {
			String path = null;
			// The first file is normalised to forward slashes with no leading or trailing slash; a
			// path of only slashes becomes null.
			if (fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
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
			if (fileSet != null && fileSet.getBasePath() != null) {
				module = getRepositoryPath(fileSet.getBasePath());
			}

			if (module == null) {
				module = StringUtils.trimToNull(cvsRepository.getModule());
			}

			// A Repository file or module holding "." means the top level, so no module prefix is
			// added.
			if (".".equals(module)) { // '.' = top-level
				module = null;
			}

			String moduleAndPath = module;

			// With no module the path is passed alone; otherwise it becomes "module/path". When
			// both are blank, ls runs with no argument.
			if (StringUtils.isBlank(module)) {
				moduleAndPath = path;
			} else if (path != null) {
				moduleAndPath = module + '/' + path;
			}

			if (StringUtils.isNotBlank(moduleAndPath)) {
				addModuleNames(cmd, moduleAndPath);
			}

			File passwordFile = cvsRepository.getPasswordFile();
			try {
				String repositoryPath = fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty() ? fileSet.getFileList().get(0) : null;
				ScmCvsListConsumer consumer = new ScmCvsListConsumer(repositoryPath);
				execute(cmd, new ExecuteParameter(null, consumer).setEnvs(cvsRepository.getEnv()));

				return consumer.getEntries();
			} finally {
				if (passwordFile != null) {
					passwordFile.delete();
				}
			}
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * Cache for remote {@code ls} support.
	 */
	private static Map<String, Boolean> serverSupportsRls = new Hashtable<String, Boolean>();

	/**
	 * Lists a directory.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @param fileSet path to update (relative to local repository)
	 * @param recursive specifies whether the listing should contain subdirectories too
	 * @param tag used for the update and the log; may be {@code null}
	 * @param withDetails performs SCM log
	 * @throws ScmException if the listing fails
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails) throws ScmException {
		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();

		if (clientSupportsLs()) {
			// okay, use remote "ls"
			Boolean serverSupportRls = serverSupportsRls.get(cvsRoot.toString());
			if (!Boolean.FALSE.equals(serverSupportRls)) { // not unsupported: it's true or unknown
				try {
					return listRemote(repository, fileSet, recursive, tag);
				} catch (ScmException ex) {
					// Remote ls is marked unsupported for this root only when the error text
					// contains "support rls". Any other failure is cached as true, so the next
					// call tries remote ls again. The exception is rethrown either way, so this
					// call never falls back to the local scan.
					serverSupportsRls.put(cvsRoot.toString(), !StringUtils.contains(ex.toString(), "support rls"));
					throw ex;
				}
			}
		}

		// Listing without details first updates the working copy, so the scan sees the current
		// CVS/Entries.
		if (!withDetails) {
			updateWorkingCopy(repository, fileSet, tag);
		}

		String path = null;
		if (fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
			path = fileSet.getFileList().get(0);
		}

		List<ScmDirEntry> result = new ArrayList<ScmDirEntry>();

		try {
			// This dereferences fileSet without a null check, unlike the checks above.
			File topDir = fileSet.getBasePath();
			// The scan starts at the base path, or at the first file-list entry under it.
			File sudir = path == null ? fileSet.getBasePath() : new File(fileSet.getBasePath(), path);

			scanDirectories(result, topDir, sudir, recursive);

			if (withDetails) {
				ScmFileSet toLog = null;
				if (fileSet != null && fileSet.getBasePath() != null) {
					toLog = new ScmFileSet(fileSet.getBasePath());

					for (ScmDirEntry entry : result) {
						if (!entry.isDirectory()) {
							toLog.getFileList().add(entry.getRelativePath());
						}
					}
				}

				// With details, the files found are logged again, so the working copy is not
				// updated first.
				List<ScmChangeSet> changeLog = getChangeLog(repository, toLog, recursive, null, null, tag);
				if (changeLog != null && changeLog.size() > 0) {
					for (ScmDirEntry entry : result) {
						// for each file
						String fileName = entry.getRelativePath();
						// Each entry takes its details from the first change set that lists its
						// relative path; later change sets are not checked.
						for (int i = 0; i < changeLog.size(); i++) {
							ScmChangeSet cs = changeLog.get(i);

							// is in this log?
							boolean found = false;
							for (ScmChangeFile f : cs.getChangedFiles()) {
								if (f.getPath().equals(fileName)) {
									entry.setAuthor(cs.getAuthor());
									entry.setCommitMessage(cs.getMessage());
									entry.setDate(cs.getDate());
									entry.setRevision(f.getNewRevision());
									found = true;
								}
							}

							if (found) {
								break; // next entry
							}
						}
					}
				}
			}

			Collections.sort(result);

			return result;
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * Performs a not-recursive scan of the directory {@code dir}, and uses {@code topDir} to extract the relative path.
	 * If {@code recursive} is {@code true}, this method is called recursively for the subdirectories.
	 */
	private void scanDirectories(List<ScmDirEntry> result, File topDir, File dir, boolean recursive) throws IOException {
		String adminDir = "CVS";
		File[] files = dir.listFiles();

		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					// A directory holding a CVS admin folder yields entries from CVS/Entries. The
					// admin folder itself is never recursed into.
					if (adminDir.equals(file.getName())) {
						String topPath = topDir.getAbsolutePath().replace('\\', '/');
						String curPath = dir.getAbsolutePath().replace('\\', '/');
						// This is the path of dir relative to topDir. For topDir itself the
						// substring starts past the end and gives an empty string.
						String relativePath = StringUtils.substring(curPath, topPath.length() + 1);

						List<ScmDirEntry> entryList = getCVSEntries(dir, relativePath);
						result.addAll(entryList);
					} else if (recursive) {
						scanDirectories(result, topDir, file, recursive);
					}
				}
			}
		}
	}

	private String getRepositoryPath(File dir) throws IOException {
		return getCVSControlFileContent(dir, "Repository");
	}

	private String getCVSControlFileContent(File dir, String fileName) throws IOException {
		File repositoryFile = new File(dir, "CVS" + File.separatorChar + fileName);
		BufferedReader reader = null;

		// 设置正确的编码
		if (getCharsetName() != null) {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(repositoryFile), getCharsetName()));
		} else {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(repositoryFile)));
		}

		String content = null;
		try {
			// Only the first line is read. A blank line gives null, and "." gives null for the top
			// level.
			content = StringUtils.trimToNull(reader.readLine());
			if (".".equals(content)) {
				content = null; // top-level
			}
		} finally {
			reader.close();
		}

		return content;
	}

	private List<ScmDirEntry> getCVSEntries(File dir, String relativePath) throws IOException {
		// use local repository

		File entryFile = new File(dir, "CVS" + File.separatorChar + "Entries");
		// An Entries file that cannot be read, or is at most one byte long, gives an empty list.
		if (entryFile.canRead() && entryFile.length() > 1) {
			BufferedReader reader = null;

			// 设置正确的编码
			if (getCharsetName() != null) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile), getCharsetName()));
			} else {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile)));
			}
			ScmCvsListConsumer consumer = new ScmCvsListConsumer(relativePath);

			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					consumer.consumeLine(line);
				}
			} finally {
				reader.close();
			}

			return consumer.getEntries();
		}

		return Collections.EMPTY_LIST;
	}

	/**
	 * Queries only the file history.
	 */
	@Override
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch,
			ScmChangeLogHandler logHandler, boolean calculateBranches) throws ScmException {
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
	}

	/**
	 * Formats the provided date for the command line.
	 * 
	 * @param date the date to format
	 * @return the date in the format {@code yyyy-MM-dd HH:mm}, or an empty string if {@code date} is {@code null}
	 */
	protected String dateCommandLineFormatter(Date date) {
		if (date == null) {
			return "";
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		return dateFormat.format(date);
	}

	protected void changeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String tag, ScmChangeLogHandler logHandler, List<ScmChangeSet> result) throws ScmException {
		// in a working copy: log, else rlog
		boolean usingWorkingCopy = fileSet != null && fileSet.getBasePath() != null && new File(fileSet.getBasePath(), "CVS").isDirectory();
		
		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);

		cmd.add("-q");
		cmd.add("-d");

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);

		cmd.add(usingWorkingCopy ? "log" : "rlog");

		cmd.add("-N");

		// A start date alone gives "-d>start", an end date alone gives "-d<end", and both give
		// "-dend>start". Dates use yyyy-MM-dd HH:mm in the local time zone.
		if (startDate != null && endDate == null) {
			cmd.add("-d>" + dateCommandLineFormatter(startDate));
		} else if (startDate == null && endDate != null) {
			cmd.add("-d<" + dateCommandLineFormatter(endDate));
		} else if (startDate != null && endDate != null) {
			cmd.add("-d" + dateCommandLineFormatter(endDate) + ">" + dateCommandLineFormatter(startDate));
		}

		tag = StringUtils.trimToNull(tag);
		if (tag != null) {
			cmd.add("-r" + tag);
		}

		if (!recursive) {
			cmd.add("-l");
		}
		
		String module = null;
		if (!usingWorkingCopy) {
			module = StringUtils.trimToNull(cvsRepository.getModule());
			module = StringUtils.replace(module, "\\", "/");
		}

		File workDir = null;
		if (fileSet != null) {
			if (fileSet.getBasePath() != null && fileSet.getBasePath().isDirectory()) {
				workDir = fileSet.getBasePath();
			}
			
			List<String> fileList = fileSet.getFileList();

			if (fileList != null && !fileList.isEmpty()) {
				// A null module gives bare file names; otherwise each name is prefixed with
				// "module/".
				if (module==null) {
					module = "";
				} else {
					module = module + '/';
				}
				
				for (String fileName : fileList) {
					String name = module + (fileName);
					cmd.add(name.replace('\\', '/'));
				}
			} else if (StringUtils.isNotBlank(module)) {
				addModuleNames(cmd, module);
			}
		} else {
			// With a null fileSet, a null module adds nothing, so rlog runs without a module
			// argument.
			addModuleNames(cmd, module);
		}

		// Each rlog path starts with the CVS root followed by a separator; e.g. a root of 10
		// characters gives skipChars 11, so the consumer drops that prefix from each path.
		int skipChars = cvsRepository.getCvsRoot().length() + 1;
		final CvsChangeLogConsumer consumer = new CvsChangeLogConsumer(logHandler, result, skipChars);

		File passwordFile = cvsRepository.getPasswordFile();
		try {
			execute(cmd, new ExecuteParameter(workDir, consumer).setEnvs(cvsRepository.getEnv()));
		} finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
		
		// Post-processing runs only when the results are collected into a list rather than only
		// streamed to the handler.
		if (result!=null) {
			ScmUtils.postProcessChangeFileHistory(result);
		}
	}

	/**
	 * Check server connection and login.
	 * 
	 * @param repository specifies {@code repository} and also {@code module}
	 * @throws ScmRepositoryException
	 */
	@Override
	public void ping(ScmRepository repository) throws ScmException {
		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();

		// A local repository is checked only for a CVSROOT directory; no host or login check runs.
		if ("local".equals(cvsRepository.getTransport())) {
			File dir = new File(cvsRepository.getPath(), "CVSROOT");
			if (!dir.isDirectory()) {
				throw new ScmRepositoryException("<" + cvsRepository.getPath() + "> isn't an existing directory");
			}

			return;
		}

		String hostName = cvsRepository.getHost();
		if (StringUtils.isBlank(hostName)) {
			throw new ScmRepositoryException("Unset host");
		}

		try {
			InetAddress.getByName(hostName);
		} catch (UnknownHostException ex) {
			throw new ScmRepositoryException("Unknown host: " + hostName);
		}

		// try to connect
		int port = cvsRepository.getPort();
		// The connection test runs only for a positive port; otherwise only name resolution and
		// the change log query below check the server.
		if (port>0) {
			try {
				SocketUtils.testConnection(hostName, port);
			} catch (IOException ex) {
				throw new ScmRepositoryException(ex);
			}
		}

		// try to log in and query the change log
		getChangeLog(repository, null, false, null, null, null);
	}

	/**
	 * Creates a new, local CVS repository by running the {@code cvs init} command with the specified path.
	 * 
	 * @param path SHOULD be an absolute normalized path
	 */
	@Override
	public ScmRepository createLocalRepository(File path) throws ScmException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("-d");
		cmd.add(path.getAbsolutePath());
		cmd.add("init");

		execute(cmd, (File) null);

		char separator = '|';
		String dir = path.getAbsolutePath().replace('\\', '/');
		// The repository string uses '|' as the separator, e.g. "|local|/repo|." with "." as the
		// top-level module.
		String repository = separator + "local" + separator + dir + separator + '.';
		ScmProviderRepository providerRepository = makeProviderScmRepository(repository, separator);
		return new ScmRepository(providerRepository);
	}

	/**
	 * This command adds a directory or files for versioning. The directory becomes subordinate and inferior to the directory from which the command is issued. When adding a file or directory to a CVS repository, the file or directory is not actually copied into the repository until the adding directory is committed.
	 * 
	 * @param repository
	 * @param fileSet
	 * @param recursive ignored
	 * @param message ignored
	 * @param binary ignored
	 * @throws ScmException if the command fails
	 */
	@Override
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}

		File basePath = fileSet.getBasePath();
		if (basePath == null) {
			throw new ScmException("You must provide basePath");
		}

		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("-d");

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);

		cmd.add("add");

		File workDir = null;
		List<String> fileList = fileSet.getFileList();
		if (fileList != null && !fileList.isEmpty()) {
			for (String fileName : fileList) {
				cmd.add(fileName.replace('\\', '/'));
			}
			// Listed files are added from the base path. With no list, the base path itself is
			// added from its parent directory.
			workDir = basePath;
		} else {
			cmd.add(basePath.getName().replace('\\', '/'));
			workDir = basePath.getParentFile();
		}

		execute(cmd, workDir);
	}

	/**
	 * Checks in the provided files.
	 * 
	 * @param repository the specified {@code repository}
	 * @param fileSet list of files to check in (relative to the local repository root)
	 * @param recursive recursive commit
	 * @param message the commit message
	 * @throws ScmException if the update fails
	 */
	@Override
	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
		requireFilesetWithBasePath(fileSet, true);

		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("-d");

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		cmd.add(cvsRoot);

		cmd.add("commit");
		if (!recursive) {
			cmd.add("-l");
		}

		File messageFile = null;
		try {
			messageFile = createCommitMessageFile(message);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}

		cmd.add("-F");
		cmd.add(messageFile.getAbsolutePath());

		File workDir = fileSet.getBasePath();

		List<String> fileList = fileSet.getFileList();
		if (fileList != null && !fileList.isEmpty()) {
			// Commit runs in the base path and names every listed path, so all of them are
			// committed.
			for (String fileName : fileList) {
				cmd.add(fileName.replace('\\', '/'));
			}
		}

		try {
			execute(cmd, workDir);
		} finally {
			// The temporary message file is deleted whether the commit succeeds or fails.
			messageFile.delete();
		}
	}

	/**
	 * CVS supports diff and only repository-to-repository.
	 */
	@Override
	public DiffCapabilities getDiffCapabilities() {
		return new DiffCapabilities(true, false, false);
	}
	
	@Override
	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean includeHeader, boolean noMerges) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		
		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("-q");
		cmd.add("-d");
		cmd.add(cvsRoot);

		boolean usingWorkingCopy = fileSet.getBasePath()!=null && new File(fileSet.getBasePath(), "CVS").isDirectory();
		cmd.add(usingWorkingCopy ? "diff" : "rdiff");
		cmd.add("-u");

		// Both revisions are always passed, so neither may be null.
		cmd.add("-r");
		cmd.add(revision1);
		cmd.add("-r");
		cmd.add(revision2);

		String module = null;
		if (!usingWorkingCopy) {
			module = StringUtils.trimToNull(cvsRepository.getModule());
			module = StringUtils.replace(module, "\\", "/");
			
			if (".".equals(module)) { // '.' = top-level
				module = null; 
			}
		}
		
		List<String> fileList = fileSet.getFileList();
		if (fileList != null && !fileList.isEmpty()) {
			if (module==null) {
				module = "";
			} else {
				module = module + '/';
			}
			
			String fileName = fileList.get(0).replace('\\', '/');
			cmd.add(module + (fileName));
		}
		
		File workDir = null;
		if (fileSet.getBasePath()!=null) {
			workDir = fileSet.getBasePath();
		}
		
		File passwordFile = cvsRepository.getPasswordFile();
		try {
			// Errors with no message text do not throw here, and the diff output goes to dst.
			execute(cmd, new ExecuteParameter(workDir, null).setThrowExceptionWithoutErrorMessage(false).setEnvs(cvsRepository.getEnv()).setOutStream(dst));
		} finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
	}

	@Override
	public MessageResolver isAvailable() {
		return isExecutableAvailable(EXECUTABLE);
	}

	@Override
	protected String getExecutableVersion() throws ScmException {
		return null;
	}

	protected File createCommitMessageFile(String message) throws IOException {
		File file = File.createTempFile("cbcvs", null);
		
		Common.writeStringToFile(file, message, getCharsetName());

		return file;
	}

	@Override
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
		requireFilesetWithBasePath(fileSet, true);

		CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();

		List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
		cmd.add("-d");
		cmd.add(cvsRoot);

		cmd.add("import");
		cmd.add("-m");
		cmd.add(message);
		// The vendor tag is "initial" and the release tag is "start"; the module name passed to
		// import is the repository's module, or "import" when none is configured.
		cmd.add(StringUtils.defaultIfEmpty(StringUtils.trimToNull(cvsRepository.getModule()), "import"));
		cmd.add("initial");
		cmd.add("start");

		File workDir = fileSet.getBasePath();

		File passwordFile = cvsRepository.getPasswordFile();
		try {
			execute(cmd, new ExecuteParameter(workDir, new ScmLoggerConsumer()).setEnvs(cvsRepository.getEnv()));
		} finally {
			if (passwordFile != null) {
				passwordFile.delete();
			}
		}
	}

	private void addModuleNames(List<String> cmd, String module) {
		if (module != null) {
			// Module strings may list several modules separated by ';'. Each is trimmed and empty
			// ones are skipped, e.g. "a; ;b" adds "a" and "b".
			StringTokenizer st = new StringTokenizer(module, ";", false);
			while (st.hasMoreTokens()) {
				String mdl = st.nextToken().trim();
				if (mdl.length() > 0) {
					cmd.add(mdl);
				}
			}
		}
	}

	/**
	 * Check {@code cvs} arguments and fix {@link Execute}'s arguments and environment if needed:
	 * {@code cvs -d :ssh:host.example:/path/to/repo co .} is overwritten with the {@code :ext:} protocol,
	 * and the {@code CVS_RSH} environmental variable override (i.e. {@code CVS_RSH=/usr/local/bin/ssh cvs -d :ext:host.example:/path/to/repo co .})
	 * 
	 * @param exec the current {@link Execute} to tweak
	*/
	@Override
	protected void processExecute(Execute exec) {
		String sshProtocol = ":ssh:";
		String extProtocol = ":ext:";
		
		String[] cmdLine = exec.getCommandline();

		// The CVS_EXE system property replaces the program name in slot 0 of every command line; a
		// blank value keeps "cvs".
		String cvsExecutable = StringUtils.trimToNull(System.getProperty(CVS_EXE_PROPERTY_KEY));
		if (cvsExecutable!=null) {
			cmdLine[0] = cvsExecutable;
		}
		
		for (int i = 0; i < cmdLine.length; i++) {
			// Only the first "-d" followed by a :ssh: root is rewritten, and CVSNT is left alone.
			// For other clients :ssh: becomes :ext:, with CVS_RSH pointing at the ssh program,
			// e.g. "-d :ssh:h:/r" becomes "-d :ext:h:/r".
			if ("-d".equals(cmdLine[i]) && i < cmdLine.length - 1 && cmdLine[i + 1].startsWith(sshProtocol) && !isCvsNt()) {
				// correct protocol :ssh: to :ext:
				cmdLine[i + 1] = StringUtils.replaceOnce(cmdLine[i + 1], sshProtocol, extProtocol);

				// set external program for :ext: protocol
				String[] envValues = exec.getEnvironment();
	            List<String> env = new ArrayList<String>();
	            if (envValues != null) {
	            	env.addAll(Arrays.asList(envValues));
	            }
				
				// The CVS_RSH system property picks the ssh program; when it is unset or empty,
				// "ssh" is used.
				String extProgram = StringUtils.defaultIfEmpty(System.getProperty(CVS_RSH_PROPERTY_KEY), "ssh");
				// Prepended so it comes before any CVS_RSH entry already in the inherited
				// environment.
				env.add(0, CVS_RSH_PROPERTY_KEY + "=" + extProgram);
				
				exec.setEnvironment(env.toArray(new String[]{}));

				break; // done
			}
		}
		
		exec.setCommandline(cmdLine);
	}

	/**
	 * Returns {@code false} all the time, since CVS doesn't support branches or tags for file listings.
	 * 
	 * @return {@code false}
	 */
	@Override
	public boolean isSupportsBranchesTagsOnFileListing()  {
		return false;
	}
}
