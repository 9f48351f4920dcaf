/*
 * Drives the ccm command-line client to serve checkout, update, cat, diff, history, task, query
 * and directory requests for a Synergy repository. Each command builds an argument list that
 * starts with the executable. It then borrows a slot from a static keyed pool for the repository
 * and runs the command with an environment made from the repository's stored CCM address and a
 * fixed date format. A line consumer parses the output, and the slot is returned in a finally
 * block. Output stream and working directory are inherited executor state, so they are set before
 * execute. The scm URL is parsed into a provider repository, and makeScmUrl builds the reverse
 * form.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.DiffHtmlPrettyPrinter;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tomcat.dbcp.pool.impl.GenericKeyedObjectPool;

/**
 *
 * SCM Provider for the IBM Rational Synergy SCM
 *
 */
public class SynergyScmProvider extends AbstractExeScmProvider {

    /** Class logger */
    private static final Logger logger = Logger.getLogger(SynergyScmProvider.class);

    /**
     * Every command list starts with this name, and isAvailable searches the environment for it.
     */
    private static final String EXECUTABLE = "ccm";

    private static final String CHECKOUT = "checkout";
    private static final String CAT = "cat";

    private static final String DIFF = "diff";
    private static final String DIR = "dir";
    private static final String HISTORY = "history";
    private static final String TASK = "task";
    /**
     * Update runs the reconfigure subcommand, so this constant holds that word rather than update.
     */
    private static final String UPDATE = "reconfigure";

    /**
     * Separates user from host in the first URL token; the last occurrence is used, so for a@b@h
     * the user is a@b and the host is h.
     */
    private static final String USER_HOST_SEPARATOR = "@";

    /** Environment variable holding the address of the CCM session */
    public static final String CCM_ADDR = "CCM_ADDR";

    /** Synergy variable name, we set the date format with it */
    public static final String CCM_DATETIME_FMT_NAME = "CCM_DATETIME_FMT";
    /** Time format for CCM command */
    public static final String CCM_DATETIME_FMT_VALUE = "EEE MMM dd HH:mm:ss z yyyy";

    // Pairs used to replace time zones in log output so that Java understands it
    public static final String[][] timeZonesToReplace = new String[][] {
        { "NFT", "MET" }, // NOSONAR
        { "DFT", "MEST" } // NOSONAR
    };

    /** Number of active CCM_ADDR we can be connected to */
    static final int MAX_ACTIVE_CCM_ADDR = 3;

    /** ten minutes idle time, used when we do not use fixed CCM_ADDR */
    static final long DROP_IDLE_ACCM_ADDR_TIME_MILLIS = 1000 * 60 * 10;

    /**
     * The global CCM_ADDR taken from the system property.
     * When it is empty, idle addresses in the pool get evicted
     */
    protected static String globalCcmAddress = StringUtils.trimToNull(System.getProperty(CCM_ADDR));
    /**
     * Static, so every provider instance shares one pool keyed by ScmRepository; the maxActive of
     * 3 applies per key, so a fourth concurrent borrow for the same repository hits the pool's
     * exhausted action, which blocks by default in this pool class.
     */
    private static GenericKeyedObjectPool ccmAddrPool = new GenericKeyedObjectPool(new ScmSynergyCcmAddrPoolFactory(), MAX_ACTIVE_CCM_ADDR);

    static {
        // Eviction is configured only when the CCM_ADDR system property is blank or missing; with
        // a fixed global address, pooled entries are never evicted for idleness.
        if (globalCcmAddress == null) {
            // only long term when pool is used
            ccmAddrPool.setTimeBetweenEvictionRunsMillis(DROP_IDLE_ACCM_ADDR_TIME_MILLIS / 2);
            // The evictor runs every 600000 / 2 = 300000 ms (five minutes) and drops entries idle
            // for at least ten minutes, so an idle entry survives between ten and fifteen minutes.
            ccmAddrPool.setMinEvictableIdleTimeMillis(DROP_IDLE_ACCM_ADDR_TIME_MILLIS);
        }
    }


    /**
     * Borrowing is done outside each caller's try block, so a failed borrow never triggers a
     * matching return; any pool error, including exhaustion, is wrapped as ScmException.
     */
    protected void borrowCcmAddr(ScmRepository repository) throws ScmException {
        try {
            // The guard avoids building the pool statistics string when trace logging is off.
            if(logger.isTraceEnabled()) {
                logger.trace("Pool before borrow, active: " + ccmAddrPool.getNumActive() + " idle: " + ccmAddrPool.getNumIdle());
            }
            // The borrowed object is not kept; returnCcmAddr later hands the pool the address
            // stored in the provider repository.
            ccmAddrPool.borrowObject(repository);
        } catch (Exception ex) {
            throw new ScmException(ex);
        }
    }


    /**
     * Must follow a successful borrowCcmAddr for the same repository; callers run it in finally so
     * the slot is freed even when the ccm command throws.
     */
    protected void returnCcmAddr(ScmRepository repository) throws ScmException {
        try {
            // A provider repository of another type fails this cast, and the catch below wraps
            // that as ScmException too.
            SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
            ccmAddrPool.returnObject(repository, synergyRepository.getCcmAddress());
        } catch (Exception ex) {
            throw new ScmException(ex);
        }
    }


    /**
     * Stops the CCM session addressed by the repository
     */
    protected void stop(ScmRepository repository) throws ScmException {
        final List<String> cmd = new ArrayList<>();
        cmd.add(EXECUTABLE);
        cmd.add("stop");
        // Uses whatever address the repository currently holds, so the stop command targets that
        // session; no output consumer is attached.
        final String[] env = createEnv(repository);
        execute(cmd, null, env);
    }


    /**
     * Opens new session, and stores the returned CCM_ADDR to repository
     */
    protected void start(ScmRepository repository) throws ScmException {
        SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
        final List<String> cmd = new ArrayList<>();
        cmd.add(EXECUTABLE);
        cmd.add("start");

        // Configured start options are placed right after the subcommand, ahead of the connection
        // flags.
        cmd.addAll(Config.getScmSynergyStartOptions());

        // Each flag pair is emitted only for a non-blank value; a null or blank value omits both
        // the flag and its argument.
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

        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
        // Cleared before running, so a failed or empty start never leaves the previous session's
        // address in place.
        synergyRepository.setCcmAddress(null); // for to avoid NPE
        execute(cmd, consumer);
        // The command's printed output is taken as the new address after trimming; empty output
        // leaves the stored address null.
        final String ccmAddress = StringUtils.trimToNull(consumer.toString());
        synergyRepository.setCcmAddress(ccmAddress);
    }


    /**
     * Not implemented
     */
    public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
        throw new UnsupportedOperationException();
    }

    public boolean canImportDump() {
        return false;
    }

    public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
        // Borrowed before the try so that returnCcmAddr runs only after a successful borrow.
        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add(CAT);
            // Only the first file of the set is read; for file a.c and revision 3 the argument
            // becomes a.c~3, while a blank revision leaves the bare name.
            String fileNameWithRevision = fileSet.getFileList().get(0).toString();
            String revison = StringUtils.trimToNull(revision);
            if (revison != null) {
                fileNameWithRevision += "~" + revison;
            }
            cmd.add(fileNameWithRevision);

            // These setters change executor state that execute reads, so they must precede it; the
            // working directory is the first entry two levels below the base path.
            setOutputStream(dst);
            setWorkingDirectory(getTopWorkingDirectory(fileSet.getBasePath()));
            execute(cmd, null, createEnv(repository));
        } finally {
            returnCcmAddr(repository);
        }
    }

    public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add(CHECKOUT);
            cmd.add("-nmod");
            cmd.add("-subprojects");
            cmd.add("-rel");

            final SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
            // The stored project name wins; only when it is blank does the first file of the set
            // supply the project name.
            String projectName = StringUtils.trimToNull(synergyRepository.getProjectName());
            if (projectName == null && fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
                projectName = fileSet.getFileList().get(0).toString();
            }
            cmd.add("-project");
            cmd.add(projectName);

            tag = StringUtils.trimToNull(tag);
            if (tag != null) {
                cmd.add("-release");
                cmd.add(tag);
            }

            // Unlike cat and diff, the file set may be null here, so the base path is read under a
            // guard.
            final File basePath = fileSet == null ? null : fileSet.getBasePath();
            if (basePath != null) {
                cmd.add("-path");
                // getCanonicalPath can throw IOException, which the catch below turns into
                // ScmException.
                cmd.add(fileSet.getBasePath().getCanonicalPath());
            }

            final ScmSynergyCheckoutConsumer consumer = new ScmSynergyCheckoutConsumer(handler);
            execute(cmd, consumer, createEnv(repository));

            // update the ProjectName, WorkingArea with the name and location of the checked out project
            if (basePath != null && basePath.isDirectory()) {
                // After checkout, the first listed entry of the base path, if it is a directory,
                // becomes the working area and project name, so later update calls target it.
                File[] files = basePath.listFiles();
                if (files != null && files.length > 0) {
                    final File f = files[0];
                    if (f.isDirectory()) {
                        synergyRepository.setWorkingArea(f);
                        synergyRepository.setProjectName(f.getName()); // NOSONAR
                    }
                }
            }
        } catch (IOException ex) {
            // The slot is still returned by the finally block after this exception is raised.
            throw new ScmException(ex);
        } finally {
            returnCcmAddr(repository);
        }
    }

    /**
     * Nothing to do here
     *
     * @param repository
     * @param workingCopyRoot
     */
    public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
    }

    /**
     * Not implemented
     */
    public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
        throw new UnsupportedOperationException();
    }

    public ScmRepository createLocalRepository(File path) throws ScmException {
        throw new UnsupportedOperationException();
    }

    public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean isHtmlFormat)
            throws ScmException {
        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add(DIFF);

            // Both sides use the first file; revisions 2 and 3 on f.c give ccm diff f.c~2 f.c~3,
            // and a blank revision uses the bare name for that side.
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


            // For HTML output the raw unified diff is buffered in memory, converted after the
            // command ends and then written to dst as UTF-8; otherwise ccm output goes straight
            // into dst.
            OutputStream diffOut = isHtmlFormat ? new ByteArrayOutputStream() : dst;

            setOutputStream(diffOut);
            final File basePath = fileSet.getBasePath();
            // With a null base path the working directory is left as it was previously set on this
            // provider.
            if (basePath != null) {
                setWorkingDirectory(getTopWorkingDirectory(fileSet.getBasePath()));
            }
            execute(cmd, null, createEnv(repository));

            if (isHtmlFormat) {
                ByteArrayOutputStream out = (ByteArrayOutputStream) diffOut;
                try {
                    // out.toString decodes the buffer with the platform default charset before
                    // pretty-printing.
                    String diffHtmlString = DiffHtmlPrettyPrinter.getInstance().prettyPrintUnidiff(out.toString());
                    dst.write(diffHtmlString.getBytes("UTF-8"));
                } catch (IOException e) {
                    // We failed to write diff in HTML format to stream
                }
            }
        } finally {
            returnCcmAddr(repository);
        }
    }

    /**
     * Get the changelog by different ways
     */
    public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler logHandler) throws ScmException {
        // Passing no result list makes changeLog stream the entries to logHandler and then call
        // finished.
        changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
    }

    /**
     * Get the changelog by different ways
     */
    @SuppressWarnings("unchecked")
    public List getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch) throws ScmException {
        // Passing a null handler makes changeLog append every entry to this list instead.
        final List result = new ArrayList();
        changeLog(repository, fileSet, recursive, startDate, endDate, branch, null, result);
        return result;
    }


    /**
     * Get the changelog by different ways: the history of the given files,
     * or the completed tasks of the project otherwise
     */
    @SuppressWarnings("unchecked")
    protected void changeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String tag,
            ScmChangeLogHandler logHandler, List result) throws ScmException {
        List changeLog = null;

        // File history is chosen only when there is a base path and at least one file; otherwise
        // the tasks completed between startDate and endDate are collected.
        if (fileSet != null && fileSet.getBasePath() != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
            changeLog = getFileChangeLog(repository, fileSet);
        } else {
            changeLog = getCompletedTasksAndModifiedObjects(repository, startDate, endDate);
        }

        // An empty or null change log reaches neither target, so finished is not called; when both
        // a result list and a handler are given, only the list is filled.
        if (changeLog != null && !changeLog.isEmpty()) {
            if (result != null) {
                result.addAll(changeLog);
            } else if (logHandler != null) {
                for (Iterator<ScmChangeSet> it = changeLog.iterator(); it.hasNext();) {
                    final ScmChangeSet changeSet = (ScmChangeSet) it.next();
                    logHandler.handleLogEntry(changeSet);
                }
                logHandler.finished();
            }
        }
    }


    /**
     * Get the changelog for file by calling ccm history on file(s)
     */
    protected List getFileChangeLog(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
        // The slot is held for the single history command and returned before the caller processes
        // the entries.
        borrowCcmAddr(repository);
        try {
            final List<String> list = new ArrayList<>();
            list.add(EXECUTABLE);
            list.add(HISTORY);

            final File basePath = fileSet.getBasePath();
            if (basePath != null) {
                setWorkingDirectory(getTopWorkingDirectory(fileSet.getBasePath()));
            }

            // All files go into one history invocation, so one consumer parses the output for
            // every file.
            for (String file : fileSet.getFileList()) {
                list.add(file);
            }

            final ScmSynergyHistoryConsumer consumer = new ScmSynergyHistoryConsumer();
            this.execute(list, consumer, createEnv(repository));
            return consumer.getEntries();
        } finally {
            returnCcmAddr(repository);
        }
    }

    /**
     * Fills the given change sets in place with their modified objects through one task command
     * that lists the objects of every task id; for a null or empty list nothing runs and no slot
     * is borrowed.
     */
    @SuppressWarnings("unchecked")
    protected void getModifiedObjects(ScmRepository repository, List<ScmChangeSet> changeSet) throws ScmException {
        if (changeSet != null && !changeSet.isEmpty()) {
            borrowCcmAddr(repository);
            try {
                final List<String> cmd = new ArrayList<>();
                cmd.add(EXECUTABLE);
                cmd.add(TASK);
                cmd.add("-format");
                // Fields are separated by semicolons, in the order the change set consumer is
                // given to parse them.
                cmd.add("%task;%name;%version;%comment;%objectname;");
                cmd.add("-show");
                cmd.add("objects");

                // Task ids follow the list order; each change set must already carry its task id
                // from the completed-task query.
                for (ScmChangeSet set : changeSet) {
                    cmd.add(set.getScmTask());
                }

                final ScmSynergyChangeSetConsumer consumer = new ScmSynergyChangeSetConsumer(changeSet);
                this.execute(cmd, consumer, createEnv(repository));
            } finally {
                returnCcmAddr(repository);
            }
        }
    }

    /**
     * Gets completed Tasks in a date interval.
     *
     * Uses and runs following commands:
     *
     *    ccm query "is_task_in_folder_of(is_folder_in_rp_of('<Project>'))
     *       and completion_date > time(<start>)
     *       and completion_date < time(<end>)"
     *       -format "%displayname;%owner;%completion_date;%task_synopsis;"
     */
    @SuppressWarnings("unchecked")
    protected List<ScmChangeSet> getCompletedTasksAndModifiedObjects(ScmRepository repository, Date startDate, Date endDate) throws ScmException {
        final SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
        // The project name plus PROJECT_SUFFIX forms the object name; for project foo the query
        // starts is_task_in_folder_of(is_folder_in_rp_of('foo:project:1')).
        String query = "is_task_in_folder_of(is_folder_in_rp_of('" + synergyRepository.getProjectName() + PROJECT_SUFFIX + "'))";

        // A fixed pattern with a US locale keeps month and day numbers zero-padded and independent
        // of the server's default locale.
        final SimpleDateFormat toCcmDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en", "US"));
        // Either bound may be null and is then left out, so with both null every completed task of
        // the project matches; the comparisons are strict, so a task completed exactly at a bound
        // is excluded.
        if (startDate != null) {
            query += " and completion_date > time('" + toCcmDate.format(startDate) + "')";
        }
        if (endDate != null) {
            query += " and completion_date < time('" + toCcmDate.format(endDate) + "')";
        }

        final List<String> options = new ArrayList<>();
        options.add("-format");
        options.add("%displayname;%owner;%completion_date;%task_synopsis;");
        // The query expression is the last argument, after the output format options.
        options.add(query);

        ScmSynergyCompletedTasksConsumer consumer = new ScmSynergyCompletedTasksConsumer();
        // The query borrows and returns its own slot, separate from the one getModifiedObjects
        // borrows next.
        query(repository, options, consumer);

        // These same entry objects are then filled with their modified objects before they are
        // returned.
        final List<ScmChangeSet> entries = consumer.getEntries();

        // get object names from tasks
        getModifiedObjects(repository, entries);
        return entries;
    }

    /**
     * Not implemented
     */
    public Map getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
        return null;
    }

    /**
     * Not implemented
     *
     * @return <code>null</code>
     */
    public String getScmSpecificFilename() {
        return null;
    }

    public String getScmType() {
        return "synergy";
    }

    /**
     * get a scm url of the form as given by makeProviderScmRepository().
     *
     * @see makeProviderScmRepository
     */
    public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
        // The protocol, password and port passed here are not used by makeScmUrl, so only user,
        // host, repository URL and source package reach the result.
        return makeScmUrl(
                repository.getRepositoryURL(),
                null,
                repository.getUser(),
                repository.getPassword(),
                repository.getHost(),
                -1,
                repository.getSourcePackage()
        );
    }

    public void importDump(File repositoryRoot, File dumpFile) throws ScmException {
        throw new UnsupportedOperationException();
    }

    public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true if the synergy is available
     *
     * Searches the ccm executable in the environment
     */
    public boolean isAvailable() {
        // The path returned by the search counts as available only when it names an existing
        // regular file.
        String exec = Environment.search(EXECUTABLE);
        File execFile = new File(exec);
        return execFile.isFile();
    }

    /**
     * Options are appended verbatim after the query subcommand; the list is raw, so its elements
     * are added as given.
     */
    protected void query(ScmRepository repository, List options, OutputStreamLineConsumer consumer) throws ScmException {
        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add("query");
            cmd.addAll(options);

            // This is the only command here run through the four-argument execute overload, with
            // false as the extra argument.
            execute(cmd, consumer, false, createEnv(repository));
        } finally {
            returnCcmAddr(repository);
        }
    }

    @Override
    public boolean isTaskOriented() {
        return true;
    }


    /**
     * With task ids, runs a verbose info listing of those tasks; otherwise queries the tasks in
     * the given scope with a semicolon-separated format, and each branch uses its own consumer, so
     * the returned entries differ in shape.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List tasks(ScmRepository repository, String scope, String[] ids) throws ScmException {
        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add(TASK);

            OutputStreamListConsumer consumer = null;

            // A null or empty ids array selects the scope query branch.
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

            this.execute(cmd, consumer, createEnv(repository));
            return consumer.getEntries();
        } finally {
            returnCcmAddr(repository);
        }
    }


    /**
     * Lists the projects when no file set is given, otherwise the directory content
     */
    @SuppressWarnings("unchecked")
    public List list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag) throws ScmException {
        // A null file set lists projects through the query command instead of dir; no slot is
        // borrowed in this method for that branch, since query borrows its own.
        if (fileSet == null) {
            final List options = new ArrayList();
            options.add("-t");
            options.add("project");

            options.add("-format");
            options.add("%displayname;%status;%owner;%task_release;%modify_time;");

            // The status filter defaults to prep; setting the CCM_PROJECT_STATUS system property
            // to a blank value drops the -s filter, so projects of every status are listed.
            String projectStatus = StringUtils.trimToNull(System.getProperty("CCM_PROJECT_STATUS", "prep"));
            if (projectStatus != null) {
                options.add("-s");
                options.add(projectStatus);
            }

            final ScmSynergyProjectListConsumer consumer = new ScmSynergyProjectListConsumer();
            query(repository, options, consumer);
            return consumer.getEntries();
        }

        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add(DIR);

            if (recursive) {
                // The -s flag is added only for recursive listings.
                cmd.add("-s");
            }

            cmd.add("-format");
            cmd.add("%type;%name;%version;%owner;%modify_time;");

            String path = null;

            if (fileSet != null) {
                setWorkingDirectory(getTopWorkingDirectory(fileSet.getBasePath()));

                if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
                    // The first file entry is cast to String and becomes the single listed path.
                    path = (String) fileSet.getFileList().get(0);
                }
            }

            if (path != null) {
                cmd.add(path);
            }

            // The consumer receives the listed path, which is null when the working directory
            // itself is listed.
            final ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(path);
            execute(cmd, consumer, createEnv(repository));

            return consumer.getEntries();
        } finally {
            returnCcmAddr(repository);
        }
    }

    /**
     * Takes the first entry of dir, then the first entry inside that. Returns null when either
     * level cannot be listed or is empty.
     */
    protected File getTopWorkingDirectory(File dir) { // first entry of the first entry of the given directory
        // Given a/b/c where a holds only b and b holds only c, the result for a is c; a
        // non-directory gives a null listing, which is handled like an empty one.
        File[] subDirs = dir.listFiles();
        if (subDirs == null || subDirs.length == 0) {
            return null;
        }
        // Only the first entry of the first level is descended into.
        subDirs = subDirs[0].listFiles();
        if (subDirs == null || subDirs.length == 0) {
            return null;
        }
        return subDirs[0];
    }

    public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
        // StringUtils.split treats adjacent delimiters as one and drops empty tokens, so a|b and
        // a||b both give two tokens.
        final String[] tokens = StringUtils.split(scmSpecificUrl, delimiter);

        String user = null;
        String password = null;
        String host = null;
        String database = null;
        String project = null;

        // Examples with delimiter '|': db gives database db; u@h gives user u and host h; h|db
        // gives host h and database db; u@h|db|p also sets project p.
        switch (tokens.length) {
            case 1:
                // A single token is read as user@host when it contains '@' and as a database name
                // otherwise, so a bare host cannot be given alone.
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
                // Without '@', substringBeforeLast returns the whole token and substringAfterLast
                // returns empty, so the token is moved from user to host.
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

            // An empty URL (zero tokens) or more than three tokens is rejected.
            default:
                throw new ScmRepositoryException("Your scm url is invalid.");
        }

        // The password is never read from the URL, so the new repository always gets a null
        // password here.
        return new SynergyScmProviderRepository(user, password, host, database, project);
    }

    /**
     * get a scm url of the form: scm|synergy|[user@]host|repository|module
     */
    public String makeScmUrl(final String repository, final String protocol, final String username, final String password,
            final String host, final int port, final String module) {
        // With user u, host h, repository db and module p the result is scm|synergy|u@h|db|p; a
        // blank repository drops the module as well, giving scm|synergy|u@h.
        final char delimiter = '|';
        final StringBuffer buffer = new StringBuffer("scm");
        buffer.append(delimiter);
        buffer.append(this.getScmType());
        buffer.append(delimiter);

        String value = StringUtils.trimToNull(username);
        if (value != null) {
            buffer.append(value);
            buffer.append('@');
        }

        // A blank host still yields its segment, so user u with no host and repository db gives
        // scm|synergy|u@|db.
        buffer.append(StringUtils.trimToEmpty(host));

        value = StringUtils.trimToNull(repository);
        if (value != null) {
            buffer.append(delimiter);
            buffer.append(value);

            value = StringUtils.trimToNull(module);
            if (value != null) {
                buffer.append(delimiter);
                buffer.append(value);
            }
        }

        return buffer.toString();
    }

    /**
     * Borrowing and returning a pooled slot is the whole check; no ccm command is built in this
     * method.
     */
    public void ping(ScmRepository repository) throws ScmException {
        borrowCcmAddr(repository);
        returnCcmAddr(repository);
    }

    public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
        throw new UnsupportedOperationException();
    }

    public void setProperties(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force, Map properties) throws ScmException {
        throw new UnsupportedOperationException();
    }

    public void update(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive, final String tag,
            final ScmEventHandler handler)
            throws ScmException {
        // The slot stays held for the whole reconfigure run and is returned even if the command
        // throws.
        borrowCcmAddr(repository);
        try {
            final List<String> cmd = new ArrayList<>();
            cmd.add(EXECUTABLE);
            cmd.add(UPDATE);
            cmd.add("-recurse");
            cmd.add("-replace_subprojects");

            final SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
            // The working area name that checkOut stores takes precedence over the stored project
            // name.
            String projectName = synergyRepository.getWorkingArea() != null ? synergyRepository.getWorkingArea().getName() : synergyRepository
                    .getProjectName();
            cmd.add("-project");
            cmd.add(projectName);

            // a separate consumer logs the output
            execute(cmd, new ScmLoggerConsumer(), createEnv(repository));
        } finally {
            returnCcmAddr(repository);
        }
    }


    /**
     * Creates Environment variables for addressing the CCM server
     *
     * @return ready for use environment variables
     */
    protected String[] createEnv(ScmRepository repository) {
        final SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
        // A null stored address is written as the text CCM_ADDR=null.
        String ccmAddress = CCM_ADDR + "=" + synergyRepository.getCcmAddress();
        // The date format variable is sent with every command so dates in ccm output follow
        // CCM_DATETIME_FMT_VALUE, a SimpleDateFormat-style pattern.
        String dateTimeFormat = CCM_DATETIME_FMT_NAME + "=" + CCM_DATETIME_FMT_VALUE;
        // Logged at info level on every command, so each ccm call leaves one log line with the
        // address.
        logger.info("Setting env variables <" + ccmAddress + "> <" + dateTimeFormat + ">");
        final String[] env = {
                ccmAddress,
                dateTimeFormat
        };
        return env;
    }

    /**
     * Accepts any URL; the token count is checked only when makeProviderScmRepository parses it.
     */
    public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
    }

    @Override
    protected String checkErrorMessage(String errorMessage) {
        // When the error text is blank and output went to an in-memory buffer, as diff does for
        // HTML, the buffered output is used as the message before the inherited check.
        if (StringUtils.isBlank(errorMessage)) {
            OutputStream output = getOutputStream();
            if (output instanceof ByteArrayOutputStream) {
                errorMessage = output.toString();
            }
        }

        return super.checkErrorMessage(errorMessage);
    }


    /**
     * Replaces the time zone names listed in timeZonesToReplace
     * @param line
     * @return fixed line
     */
    public static String fixTimeZonesPatterns(String line) {
        // Pairs are applied in array order with plain substring replacement, so each token is
        // replaced wherever it appears in the line; a null line stays null because
        // StringUtils.replace returns null for null input.
        for (int i = 0; i < timeZonesToReplace.length; i++) {
            line = StringUtils.replace(line, timeZonesToReplace[i][0], timeZonesToReplace[i][1]);
        }
        return line;
    }

    /**
     * Appended to the project name to form the object name used in the completed-tasks query.
     */
    private static final String PROJECT_SUFFIX = ":project:1";


}
