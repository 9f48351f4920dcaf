/*
 * Runs the Synergy command-line client as a separate process for each repository operation: cat,
 * diff, checkout, reconfigure, history, task, query and dir. Each operation follows the same
 * sequence: borrow a ccm address from a static keyed pool, build the argument list, pass CCM_ADDR
 * and CCM_DATETIME_FMT through createEnv, run the command with a consumer that parses stdout, and
 * return the address in a finally block. The provider repository object is shared state: start
 * stores the session address in it, and checkOut stores the working area and project name that
 * update later reads. Change logs come either from a file's history or from completed tasks, which
 * are then filled in with their modified objects.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;
import org.springframework.binding.message.MessageResolver;

/**
 * Adds, commits, relocation, imports and local repository creation throw
 * UnsupportedOperationException, so only reading, checkout, reconfigure and task queries are
 * available.
 */
public class SynergyScmProvider extends AbstractExeScmProvider {
	
	private final static Logger logger = Logger.getLogger(SynergyScmProvider.class);
	
	/**
	 * Every command list starts with this executable name, followed by one of the subcommand
	 * constants below.
	 */
	private static final String EXECUTABLE = "ccm";

	private static final String CHECKOUT = "checkout";
	
	private static final String CAT = "cat";
	
	private static final String DIFF = "diff";
	
	private static final String DIR = "dir";
	
	private static final String HISTORY = "history";
	
	private static final String TASK = "task";
	
	/**
	 * update() runs this subcommand, so an update is a recursive reconfigure of the project rather
	 * than a file-level update.
	 */
	private static final String UPDATE = "reconfigure";
	
	private static final String USER_HOST_SEPARATOR = "@";
	
	public static final String CCM_ADDR = "CCM_ADDR";
	
	public static final String CCM_DATETIME_FMT_NAME = "CCM_DATETIME_FMT";
	
	/**
	 * Passed to every ccm process through createEnv, so dates in ccm output follow one
	 * SimpleDateFormat-style pattern no matter how the client is configured.
	 */
	public static final String CCM_DATETIME_FMT_VALUE = "EEE MMM dd HH:mm:ss z yyyy";

	/**
	 * Time zone abbreviations in the ccm output and their replacements
	 */
	public static final String[][] timeZonesToReplace = { { "NFT", "MET" }, { "DFT", "MEST" } };
	
	/**
	 * Maximum number of active CCM addresses per key in the pool.
	 */
	final static int MAX_ACTIVE_CCM_ADDR = 3;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes of idleness before a pooled address can be
	 * evicted.
	 */
	final static long DROP_IDLE_ACCM_ADDR_TIME_MILLIS = 10 * 60l * 1000l;
	
	/**
	 * Read once when the class loads; a missing or blank system property becomes null, and null is
	 * what turns idle eviction on in the static block.
	 */
	protected static String globalCcmAddress = StringUtils.trimToNull(System.getProperty(CCM_ADDR));

	/**
	 * Pooled values are ccm addresses keyed by ScmRepository, with at most three active per key,
	 * so up to three ccm commands can run at once for the same repository.
	 */
	private static GenericKeyedObjectPool<Object, Object> ccmAddrPool = new GenericKeyedObjectPool(new ScmSynergyCcmAddrPoolFactory(), MAX_ACTIVE_CCM_ADDR);
	
	static {
		// if ccm address is set, no need for eviction of idle addresses.
		if (globalCcmAddress == null) {
			// The evictor runs every 300000 ms (half of 600000), so an address is dropped between
			// ten and fifteen minutes after it goes idle.
			ccmAddrPool.setTimeBetweenEvictionRunsMillis(DROP_IDLE_ACCM_ADDR_TIME_MILLIS / 2);
			ccmAddrPool.setMinEvictableIdleTimeMillis(DROP_IDLE_ACCM_ADDR_TIME_MILLIS);
		}
	}
	
	/**
	 * Every public operation calls this before building its command and calls returnCcmAddr in a
	 * finally block; pool exceptions of any kind are wrapped in ScmException.
	 */
	protected void borrowCcmAddr(final ScmRepository repository) throws ScmException {
		try {
			if (logger.isTraceEnabled()) {
				logger.trace("Pool before borrow, active: " + ccmAddrPool.getNumActive() + " idle: " + ccmAddrPool.getNumIdle());
			}
			// The borrowed value is ignored here; the address is later read back from the provider
			// repository in createEnv and returnCcmAddr.
			ccmAddrPool.borrowObject(repository);
		} catch (Exception ex) {
			throw new ScmException(ex);
		}
	}
	
	/**
	 * The value handed back to the pool is the address currently stored in the provider
	 * repository, not the object that borrowObject returned.
	 */
	protected void returnCcmAddr(final ScmRepository repository) throws ScmException {
		try {
			SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
			ccmAddrPool.returnObject(repository, synergyRepository.getCcmAddress());
		} catch (Exception ex) {
			throw new ScmException(ex);
		}
	}
	
	/**
	 * Runs "ccm stop" with the repository's CCM_ADDR in its environment, so it ends the session
	 * that start recorded for that repository.
	 */
	protected void stop(ScmRepository repository) throws ScmException {
		List<String> cmd = new ArrayList<String>();

		cmd.add(EXECUTABLE);
		cmd.add("stop");

		String[] env = createEnv(repository);
		
		ExecuteParameter excParams = new ExecuteParameter().setEnvs(env);
		execute(cmd, excParams);
	}
	
	/**
	 * Builds "ccm start" from the configured start options plus -h, -d, -n, -pw and -r, each added
	 * only when the matching repository field is not blank, and stores the address that ccm
	 * prints.
	 */
	protected void start(final ScmRepository repository) throws ScmException {
		SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
		
		List<String> cmd = new ArrayList<String>();

		cmd.add(EXECUTABLE);
		cmd.add("start");
		
		// The configured options are placed before the connection flags, so they apply to every
		// start command.
		Collection<String> startOptions = Config.getScmSynergyStartOptions();
		cmd.addAll(startOptions);
		
		if (StringUtils.isNotBlank(synergyRepository.getHost())) {
			cmd.add("-h");
			cmd.add(synergyRepository.getHost());
		}
		
		if (StringUtils.isNotBlank(synergyRepository.getDatabase())) {
			cmd.add("-d");
			cmd.add(synergyRepository.getDatabase());
		}
		
		if (StringUtils.isNotBlank(synergyRepository.getUser())) {
			cmd.add("-n");
			cmd.add(synergyRepository.getUser());
		}
	
		if (StringUtils.isNotBlank(synergyRepository.getPassword())) {
			cmd.add("-pw");
			cmd.add(synergyRepository.getPassword());
		}

		if (StringUtils.isNotBlank(synergyRepository.getInitRole())) {
			cmd.add("-r");
			cmd.add(synergyRepository.getInitRole());
		}
		
		// the ccm address will be returned by the stdout stream
		OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();

		// The old address is cleared first, so if execute throws, the repository holds null
		// instead of an address from an earlier session.
		synergyRepository.setCcmAddress(null);
		execute(cmd, null, consumer);
		// The collected stdout lines are trimmed as a whole; empty output stores null.
		final String ccmAddress = StringUtils.trimToNull(consumer.toString());
		synergyRepository.setCcmAddress(ccmAddress);
		
	}
	
	@Override
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canImportDump() {
		return false;
	}
	
	@Override
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
		// The borrow happens before the try block, so a failed borrow does not return an address
		// that was never taken.
		borrowCcmAddr(repository);

		try {
			List<String> cmd = new ArrayList<String>();

			cmd.add(EXECUTABLE);
			cmd.add(CAT);
			
			// Only the first file is used; a revision such as "3" gives "name~3", and a blank
			// revision gives the bare name.
			String fileNameWithRevision = fileSet.getFileList().get(0).toString();
			revision = StringUtils.trimToNull(revision);
			if (revision != null) {
				fileNameWithRevision += "~" + revision;
			}
			cmd.add(fileNameWithRevision);

			// ccm runs in the directory two levels below the base path (see
			// getTopWorkingDirectory), and the file content is streamed directly into dst.
			final File workDir = getTopWorkingDirectory(fileSet.getBasePath());
	
			execute(cmd, new ExecuteParameter(workDir, null).setEnvs(createEnv(repository)).setOutStream(dst));
		} finally {
			returnCcmAddr(repository);
		}
	}

	@Override
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		// Checks out the project without modifiable copies, including subprojects, into the base
		// path, and then records where the project landed.
		borrowCcmAddr(repository);

		try {
			List<String> cmd = new ArrayList<String>();

			cmd.add(EXECUTABLE);
			cmd.add(CHECKOUT);
			cmd.add("-nmod");
			cmd.add("-subprojects");
			cmd.add("-rel");
			
			SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();

			// project must be always present on checkout
			String projectName = StringUtils.trimToNull(synergyRepository.getProjectName());
			// A blank configured project name falls back to the first entry of the file set.
			if (projectName == null) {
				if (fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
					// get the first module
					projectName = fileSet.getFileList().get(0).toString();
				}
			}
			
			cmd.add("-project");
			cmd.add(projectName);
			
			// release as tag
			tag = StringUtils.trimToNull(tag);
			if (tag != null) {
				cmd.add("-release");
				cmd.add(tag);
			}
			
			// path of the checkout
			final File basePath = (fileSet == null) ? null : fileSet.getBasePath();
			if (basePath != null) {
				cmd.add("-path");
				cmd.add(fileSet.getBasePath().getCanonicalPath());
			}

			ScmSynergyCheckoutConsumer consumer = new ScmSynergyCheckoutConsumer(handler);
			execute(cmd, new ExecuteParameter(null, consumer).setEnvs(createEnv(repository)));
			
			// After a checkout, the first entry under the base path is taken to be the project
			// directory; update later uses its name in preference to the stored project name.
			if (basePath != null && basePath.isDirectory()) {
				File[] files = null;
				files = basePath.listFiles();
				if (files != null) {
					if (files.length > 0) {
						// Only a directory is accepted; if the first entry is a plain file, the
						// working area and project name are left unchanged.
						File f = files[0];
						if (f.isDirectory()) {
							// the first sub directory is the checked out project
							synergyRepository.setWorkingArea(f);
							synergyRepository.setProjectName(f.getName());
						}
					}
				}
			}
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			returnCcmAddr(repository);
		}
	}

	@Override
	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
	}

	@Override
	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ScmRepository createLocalRepository(File path) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DiffCapabilities getDiffCapabilities() {
		return new DiffCapabilities(true, false, false);
	}
	
	@Override
	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean includeHeader, boolean noMerges) throws ScmException {
		// Compares two revisions of the same file, the first entry of the file set, each formatted
		// as name~revision, or as the bare name when the revision is blank.
		borrowCcmAddr(repository);
		
		try {
			List<String> cmd = new ArrayList<String>();
	
			cmd.add(EXECUTABLE);
			cmd.add(DIFF);
	
			String fileName = fileSet.getFileList().get(0).toString();
			
			String fileNameWithRevision1 = fileName;
			revision1 = StringUtils.trimToNull(revision1);
			if (revision1 != null) {
				fileNameWithRevision1 += "~" + revision1;
			}
			cmd.add(fileNameWithRevision1);
	
			String fileNameWithRevision2 = fileName;
			revision2 = StringUtils.trimToNull(revision2);
			if (revision2 != null) {
				fileNameWithRevision2 += "~" + revision2;
			}
			cmd.add(fileNameWithRevision2);
			
			// Without a base path, workDir stays null and ccm runs in the default working
			// directory.
			File basePath = fileSet.getBasePath();
			File workDir = null;
			if (basePath != null) {
				workDir = getTopWorkingDirectory(fileSet.getBasePath());
			}
	
			execute(cmd, new ExecuteParameter(workDir, null).setEnvs(createEnv(repository)).setOutStream(dst));
		} finally {
			returnCcmAddr(repository);
		}
	}
	
	@Override
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler logHandler,
			boolean calculateBranches) throws ScmException {
		// The recursive, branch and calculateBranches arguments do not affect the result; passing
		// null as the result list means the entries are always published to logHandler.
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
	}
	
	protected void changeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String tag, ScmChangeLogHandler logHandler,  List result) throws ScmException {
		//
		// if there is at least one file, get the entries by file history
		//
		List changeLog = null;
		// A base path with at least one file selects per-file history; anything else lists the
		// completed tasks of the project within the date range.
		if (fileSet != null && fileSet.getBasePath() != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
			changeLog = getFileChangeLog(repository, fileSet);
		} else {
			// all completed task in the RP
			changeLog = getCompletedTasksAndModifiedObjects(repository, startDate, endDate);
		}

		//
		// return the result 
		//
		if (changeLog != null && !changeLog.isEmpty()) {
			// When the caller supplies a list, entries are appended to it instead of being
			// published, so the handler is not called in that case.
			if (result != null) {
				result.addAll(changeLog);
			} else {
				publishLogEntries(logHandler, changeLog, true);
			}
		}
	}
	
	/**
	 * Runs a single "ccm history" command with all files of the set and returns whatever entries
	 * the history consumer parsed.
	 */
	protected List getFileChangeLog(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		borrowCcmAddr(repository);

		try {
			List<String> cmd = new ArrayList<String>();

			cmd.add(EXECUTABLE);
			cmd.add(HISTORY);
			
			File basePath = fileSet.getBasePath();
			File workDir = null;
			if (basePath != null) {
				workDir = getTopWorkingDirectory(fileSet.getBasePath());
			}

			// File names are added in list order, after any options, as separate arguments.
			for (String file : fileSet.getFileList()) {
				cmd.add(file);
			}

			ScmSynergyHistoryConsumer consumer = new ScmSynergyHistoryConsumer();
			execute(cmd, new ExecuteParameter(workDir, consumer).setEnvs(createEnv(repository)));

			return consumer.getEntries();
		} finally {
			returnCcmAddr(repository);
		}
	}

	/**
	 * Update changesets with modify object info: name(version)
	 * @param repository
	 * @param changeSet
	 */
	protected void getModifiedObjects(final ScmRepository repository, final List<ScmChangeSet> changeSet) throws ScmException {
		// Returns before borrowing an address, so an empty task list does not start a ccm process.
		if (changeSet == null || changeSet.isEmpty()) {
			return;
		}
		
		borrowCcmAddr(repository);

		try {
			List<String> cmd = new ArrayList<String>();
	
			cmd.add(EXECUTABLE);
			cmd.add(TASK);
			cmd.add("-format");
			// The fields are separated by semicolons, and the consumer splits rows on the same
			// separator.
			cmd.add("%task;%name;%version;%comment;%objectname;");
			cmd.add("-show");
	        cmd.add("objects");

	        // One command covers every task ID, in list order.
	        for (ScmChangeSet set : changeSet) {
	        	cmd.add(set.getScmTask());
	        }

			// The consumer receives the same list and adds object information to those change sets
			// in place, which is why nothing is returned.
			ScmSynergyChangeSetConsumer consumer = new ScmSynergyChangeSetConsumer(changeSet);
			execute(cmd, new ExecuteParameter(null, consumer).setEnvs(createEnv(repository)));
		} finally {
			returnCcmAddr(repository);
		}
	}

	/**
	 * Two ccm calls run in sequence, each with its own borrow and return: a query for completed
	 * tasks, then a task listing of their objects.
	 */
	protected List<ScmChangeSet> getCompletedTasksAndModifiedObjects(final ScmRepository repository, Date startDate, Date endDate) throws ScmException {
		SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();

		// The query selects tasks in folders of the project's reconfigure properties; the project
		// name gets the ":project:1" suffix, so "P" becomes "P:project:1".
		String query = "is_task_in_folder_of(is_folder_in_rp_of('" + synergyRepository.getProjectName() + PROJECT_SUFFIX + "'))";
		
		// An explicit en-US locale keeps the month and day digits in ASCII form for ccm's time()
		// function.
		SimpleDateFormat toCcmDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en", "US"));
		
		if (startDate != null) {
			query += " and completion_date > time('" + toCcmDate.format(startDate) + "')";
		}
		
		if (endDate != null) {
			query += " and completion_date < time('" + toCcmDate.format(endDate) + "')";			
		}
		List<String> options = new ArrayList<String>();
		
		options.add("-format");
		options.add("%displayname;%owner;%completion_date;%task_synopsis;");
		
		options.add(query);
		
		ScmSynergyCompletedTasksConsumer consumer = new ScmSynergyCompletedTasksConsumer();
		query(repository, options, consumer);

		List<ScmChangeSet> entries = consumer.getEntries();
		
		// Fills each change set with its modified objects before the list is returned.
		getModifiedObjects(repository, entries);
		
		return entries;
	}
	
	@Override
	public Map getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		return null;
	}

	@Override
	public String getScmSpecificFilename() {
		return null;
	}

	@Override
	public String getScmType() {
		return ScmRepositoryType.synergy.name();
	}
	
	@Override
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		// Maps the DTO's repository URL to the database and its source package to the project; the
		// password is passed but does not appear in the result of makeScmUrl.
		return makeScmUrl(repository.getRepositoryURL(), null, repository.getUser(), repository.getPassword(), repository.getHost(), -1, repository.getSourcePackage());
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile, ProgressMonitor progressMonitor) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageResolver isAvailable() {
		return NOT_SUPPORTED;
	}

	@Override
	protected String getExecutableVersion() throws ScmException {
		return null;
	}

	/**
	 * The Synergy specific query command.
	 *
	 * @param repository the repository
	 * @param options the query options
	 * @param consumer the consumer of the output
	 * @throws ScmException
	 */
	protected void query(final ScmRepository repository, List options, OutputStreamLineConsumer consumer) throws ScmException {
		// Shared by list and getCompletedTasksAndModifiedObjects; it borrows the address itself,
		// so those callers do not borrow around it.
		borrowCcmAddr(repository);

		try {
			List<String> cmd = new ArrayList<String>();

			cmd.add(EXECUTABLE);
			cmd.add("query");
			cmd.addAll(options);

			// This is the only command that sets ThrowExceptionWithoutErrorMessage to false; every
			// other call keeps the ExecuteParameter default.
			execute(cmd, new ExecuteParameter(null, consumer).setThrowExceptionWithoutErrorMessage(false).setEnvs(createEnv(repository)));
		} finally {
			returnCcmAddr(repository);
		}
	}
		
	@Override
	public boolean isTaskOriented() {
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public List tasks(ScmRepository repository, final String scope, String[] ids) throws ScmException {
		borrowCcmAddr(repository);
		
		try {
			List<String> cmd = new ArrayList<String>();
	
			cmd.add(EXECUTABLE);
			cmd.add(TASK);
			
			OutputStreamListConsumer consumer = null;
			// With IDs, each task is shown verbosely with its info; without IDs, the tasks in the
			// given scope are listed in one formatted line each.
			if (ids != null && ids.length != 0) {
				cmd.add("-v");
				cmd.add("-show");
				cmd.add("info");
				for (int i = 0; i < ids.length; i++) {
					cmd.add(ids[i]);
				}
				consumer = new ScmSynergyTaskDetailsListConsumer();
			} else {
				cmd.add("-query");
				cmd.add("-scope");
				cmd.add(scope);
				cmd.add("-format");
				cmd.add("%displayname;%release;%status;%owner;%modify_time;%task_synopsis;");

				consumer = new ScmSynergyTaskListConsumer();
			}

			execute(cmd, new ExecuteParameter(null, consumer).setEnvs(createEnv(repository)));
			
			return consumer.getEntries();
		} finally {
			returnCcmAddr(repository);
		}
	}
	
	/**
	 * Appended to the project name to form the full object name used in the completed-task query.
	 */
	private static final String PROJECT_SUFFIX = ":project:1";
	
	@SuppressWarnings({ "rawtypes" })
	@Override
	public List list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails) throws ScmException {
		// A null file set lists projects through query, so no address is borrowed here; otherwise
		// "ccm dir" lists objects.
		if (fileSet == null) {
			//
			// Show projects
			//
			List options = new ArrayList();
			
			options.add("-t");
			options.add("project");

			options.add("-format");
			options.add("%displayname;%status;%owner;%task_release;%modify_time;");
			
			//
			// Filter projects by status, defaults to prep
			//
			String projectStatus = StringUtils.trimToNull(System.getProperty("CCM_PROJECT_STATUS", "prep"));
			// The CCM_PROJECT_STATUS system property, defaulting to "prep", filters by status; a
			// blank value removes the -s filter entirely.
			if (projectStatus != null) {
				options.add("-s");
				options.add(projectStatus);
			}
			
			ScmSynergyProjectListConsumer consumer = new ScmSynergyProjectListConsumer();
			
			query(repository, options, consumer);

			return consumer.getEntries();
		} else {
			//
			// Show files in a given project
			//
			borrowCcmAddr(repository);
			
			try {
				List<String> cmd = new ArrayList<String>();
	
				cmd.add(EXECUTABLE);
				cmd.add(DIR);
				
				// -s makes the directory listing include subdirectories.
				if (recursive) {
					cmd.add("-s");
				}
				
				cmd.add("-format");
				cmd.add("%type;%name;%version;%owner;%modify_time;");
				
		        String path = null;
		        File workDir = null;
		        if (fileSet != null) {
		        	// The working directory is resolved two levels below the base path; only the
		        	// first file of the set is used as the path to list.
		        	workDir = getTopWorkingDirectory(fileSet.getBasePath());
		        	if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
		        		path = fileSet.getFileList().get(0);
		        	}
		        }
		        if (path != null) {
		        	cmd.add(path);
		        }

				// The consumer receives the listed path, which is null when the file set has no
				// files.
				ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(path);
				execute(cmd, new ExecuteParameter(workDir, consumer).setEnvs(createEnv(repository)));
	
				return consumer.getEntries();
			} finally {
				returnCcmAddr(repository);
			}
		}
	}

	/**
	 * Takes the first entry that listFiles returns, then that entry's first entry; for base/
	 * containing work/proj this returns base/work/proj. Returns null when either level is empty or
	 * is not a directory.
	 */
	protected File getTopWorkingDirectory(File dir) {
		File[] subDirs = dir.listFiles();
		if (subDirs == null || subDirs.length == 0) {
			return null;
		}
		subDirs = subDirs[0].listFiles();
		if (subDirs == null || subDirs.length == 0) {
			return null;
		}
		return subDirs[0];
	}
	
	@Override
	public ScmProviderRepository makeProviderScmRepository(final String scmSpecificUrl, final char delimiter) throws ScmRepositoryException {
		//
		// tokens: [user@]host, database, project
		//
		String[] tokens = StringUtils.split(scmSpecificUrl, delimiter);
		
		String user = null;
		String password = null;
		String host = null;
		String database = null;
		String project = null;
		
		// Tokens are [user@]host, database and project; StringUtils.split drops empty tokens, so
		// "h||db" counts as two tokens.
		switch (tokens.length) {
		case 1:
			// With a single token, only a token containing "@" is read as user@host; otherwise the
			// whole token is the database.
			if (StringUtils.contains(tokens[0], USER_HOST_SEPARATOR)) {
				user = StringUtils.trimToNull(StringUtils.substringBeforeLast(tokens[0], USER_HOST_SEPARATOR));
				host = StringUtils.trimToNull(StringUtils.substringAfterLast(tokens[0], USER_HOST_SEPARATOR));
			} else {
				database = StringUtils.trimToNull(tokens[0]);
			}
			break;
		case 2:
			user = StringUtils.trimToNull(StringUtils.substringBeforeLast(tokens[0], USER_HOST_SEPARATOR));
			host = StringUtils.trimToNull(StringUtils.substringAfterLast(tokens[0], USER_HOST_SEPARATOR));
			// Without "@", substringAfterLast is empty and so becomes null, and the whole token
			// was taken as the user; the swap makes "srv|db" give host "srv" and no user.
			if (host == null) {
				host = user;
				user = null;
			}
			database = StringUtils.trimToNull(tokens[1]);
			break;
		case 3:
			user = StringUtils.trimToNull(StringUtils.substringBeforeLast(tokens[0], USER_HOST_SEPARATOR));
			host = StringUtils.trimToNull(StringUtils.substringAfterLast(tokens[0], USER_HOST_SEPARATOR));
			if (host == null) {
				host = user;
				user = null;
			}
			database = StringUtils.trimToNull(tokens[1]);
			project = StringUtils.trimToNull(tokens[2]);
			break;
		// Zero tokens, or more than three, are rejected.
		default:
			throw new ScmRepositoryException("Your scm url is invalid.");
		}

		// The password is always null here, because the URL has no password field.
		return new SynergyScmProviderRepository(user, password, host, database, project);
	}

	/**
	 * URL for Synergy SCM.
	 * 
	 * Sample: scm|synergy|<user@host>|<database>|<project>
	 * 
	 * @see ScmProvider#makeScmUrl(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String)
	 */
	@Override
	public String makeScmUrl(String repository, final String protocol, String username, final String password, String host, final int port, String module) {
		// For example, user "u", host "h", repository "db" and module "p" give
		// "scm|synergy|u@h|db|p"; protocol, password and port are not used.
		final char delimiter = '|';

		StringBuilder buffer = new StringBuilder("scm|");
		
		buffer.append(getScmType());
		buffer.append(delimiter);

		username = StringUtils.trimToNull(username);
		if (username != null) {
			buffer.append(username);
			buffer.append('@');
		}
		// The host is always written, even when it is empty, so "scm|synergy|" is the shortest
		// result.
		buffer.append(StringUtils.trimToEmpty(host));

		repository = StringUtils.trimToNull(repository);
		if (repository != null) {
			buffer.append(delimiter);
		    buffer.append(repository);
	
			// The module is appended only after a repository, which keeps the token positions that
			// makeProviderScmRepository expects.
			module = StringUtils.trimToNull(module);
			if (module != null) {
				buffer.append(delimiter);
			    buffer.append(module);
			}
		}
		
		return buffer.toString();
	}

	@Override
	public void ping(final ScmRepository repository) throws ScmException {
		// Reachability is checked only by whether an address can be borrowed; if borrowing throws,
		// the exception propagates and nothing is returned.
		borrowCcmAddr(repository);
		
		returnCcmAddr(repository);
	}
	
	@Override
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		borrowCcmAddr(repository);

		try {
			List<String> cmd = new ArrayList<String>();

			cmd.add(EXECUTABLE);
			cmd.add(UPDATE);

			cmd.add("-recurse");
			
			cmd.add("-replace_subprojects");
			
			SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
			
			// The working-area directory name set by checkOut takes precedence over the configured
			// project name.
			String projectName = (synergyRepository.getWorkingArea() != null) ? synergyRepository.getWorkingArea().getName() : synergyRepository.getProjectName();
			
			cmd.add("-project");
			cmd.add(projectName);
			
			execute(cmd, new ExecuteParameter(null, new ScmLoggerConsumer()).setEnvs(createEnv(repository)));
		} finally {
			returnCcmAddr(repository);
		}
	}

	/**
	 * Only these two variables are set for each ccm process; the address is whatever start or the
	 * pool last stored in the provider repository.
	 */
	protected String[] createEnv(ScmRepository repository) {
		SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
		String ccmAddress = CCM_ADDR + "=" + synergyRepository.getCcmAddress();
		String dateTimeFormat = CCM_DATETIME_FMT_NAME + "=" + CCM_DATETIME_FMT_VALUE;

		logger.info("Setting env variables <" + ccmAddress + "> <" + dateTimeFormat + ">");
		
		return new String[] { ccmAddress, dateTimeFormat };
	}

	@Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
	}
	
	/**
	 * In the case of Synergy the error stream doesn't contain meaningful information,
	 * therefore we have to use the output stream here.
	 */
	@Override
	protected String checkErrorMessage(String errorMessage, OutputStream outputStream) {
		// Stdout is used only when stderr is blank and the output was captured in memory; streams
		// such as cat's dst are left unread.
		if (StringUtils.isBlank(errorMessage) && outputStream instanceof ByteArrayOutputStream) {
			errorMessage = outputStream.toString();
		}
		
		return super.checkErrorMessage(errorMessage, outputStream);
	}
	
	/**
	 * Replacements are applied in array order to every occurrence, so "NFT" becomes "MET" and
	 * "DFT" becomes "MEST"; a line without these abbreviations is returned unchanged.
	 */
	public static String fixTimeZonesPatterns(String line) {
		for (int i = 0; i < timeZonesToReplace.length; i++) {
			line = StringUtils.replace(line, timeZonesToReplace[i][0], timeZonesToReplace[i][1]);
		}
		return line;
	}
	
}
