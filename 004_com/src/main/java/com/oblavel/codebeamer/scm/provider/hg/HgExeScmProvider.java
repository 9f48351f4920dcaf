/*
 * Implements the codebeamer SCM provider operations for Mercurial by running the hg command-line
 * client: clone/checkout, update, pull and push, log, file listing, cat, diff, add, commit,
 * import, bundle import, forking, branch and tag queries, merging and conflict detection. Most
 * operations start from createHgCommand (executable, optional --encoding with -y, optional
 * --debug), often add -R with the root found by hg root, append the subcommand and its options,
 * then run the list through inherited execute methods with a line consumer or an output stream.
 * Log output is written in XML style to a temporary file and parsed by HgUtils into ScmChangeSet
 * objects. An optional ehcache Cache, set through setCache, holds repository roots, directory
 * listings and branch/tag lists, and deleteTag clears it. Merge and conflict checks pull source
 * commits into the target repository and afterwards restore it with update -C and strip.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.chain.HgUtils;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.ScmShowRefsDataConsumer;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharEncoding;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;
import org.xml.sax.InputSource;

public class HgExeScmProvider extends AbstractHgScmProvider {

    /**
     * Its level changes command lines and cleanup: debug adds --debug to most commands, and trace
     * keeps the temporary XML log files instead of deleting them.
     */
    private static Logger logger = Logger.getLogger(HgExeScmProvider.class);

    /**
     * Marker searched for in collected command output by createExceptionFromConsumer to pick out
     * the client's own error line.
     */
    private static final String ABORT_MSG = "abort: ";

    /**
     * Program name put first in every argument list; public and non-final because processExecute
     * replaces it with the located full path, and that new value is then seen by all later
     * commands of all instances.
     */
    public static String EXECUTABLE = "hg";

    /**
     * Default revision for list when no tag is given, and the revision findConflicts diffs the
     * working copy against.
     */
    public static final String TIP = "tip";

    public static final String LATEST_HG_REV = "tip";

    /**
     * Read once when the class loads; passed to hg as --encoding when the JVM supports it, and
     * used to decode and re-encode cat and diff text and to write commit message files.
     */
    private static final String charsetName = Config.getSCCCharaterEncoding("hg");

    /**
     * The format to be used with Mercurial's --date parameter
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm Z";

    /**
     * The default merge message.
     */
    private static final String DEFAULT_MERGE_MESSAGE = "Merged by codebeamer";

    /**
     * The minimum Mercurial version we support.
     */
    public static final String LEAST_REQUIRED_HG_VERSION = "1.8.4";

    /**
     * Initial value in getMercurialVersion, replaced by the first line of the version output when
     * the command succeeds.
     */
    private final static String UNKNOWN_VERSION = "Unknown";

    /**
     * Names handed out by getReservedNames; they are the default branch name and the name hg gives
     * its newest revision.
     */
    private static final Set<String> reservedNames = new HashSet<>(Arrays.asList(new String[]{"default", "tip"}));

    /**
     * Hold the real mercurial commands and it's parameters.
     */
    protected enum BasicCommands {
        /**
         * Each constant carries the subcommand word that builders append after the global options
         * (executable, encoding, -R) and before the subcommand's own options.
         */
        ADD("add"), ANNOTATE("annotate"), BUNDLE("bundle"), UNBUNDLE("unbundle"), CAT("cat"), CLONE("clone"), CHECKOUT("checkout"), COMMIT("commit"), DIFF("diff"), INIT(
                "init"), LOG("log"), MERGE("merge"), PARENTS("parents"), PULL("pull"), PUSH("push"), ROOT("root"), SERVE("serve"), STATUS("status"), LOCATE("locate"),
                UPDATE("update"), IMPORT("import"), BRANCHES("branches"), TAGS("tags"), BOOKMARK("bookmark"), INCOMING("incoming"), STRIP("strip"), TAG("tag"),
                BRANCH("branch");

        private String command;

        protected String getCommand() {
            return command;
        }

        private BasicCommands(String cmd) {
            this.command = cmd;
        }
    }

    /**
     * Gives the installation directory that processExecute searches for a bundled hg under
     * libexec/hg.
     */
    private final CBPaths cbPaths = CBPaths.getInstance();

    /**
     * Stays null until setCache is called; the lookups in this class check for null first, so
     * without a cache every query runs hg again.
     */
    private Cache cache;

    /**
     * Logs every output line through ScmLoggerConsumer and, once the trimmed line "resolving
     * manifests" (any case) has been seen, turns each following "getting <path>" line into an
     * "update" ScmEvent for the handler; with a null handler it only logs.
     */
    protected class PullCommandConsumer extends ScmLoggerConsumer {

        /**
         * Key workds to determine the files we last pulled.
         */
        public static final String preFileListLine = "resolving manifests";

        /**
         * Compared against the lower-cased line, so it must stay lower case; the path is the text
         * after the first space, e.g. "getting src/a.txt" yields File "src/a.txt".
         */
        public static final String updateFilePrefix = "getting ";

        /**
         * This tells us whether the 'preFileListLine' has already been processed
         */
        public boolean isUpdateEvent = false;

        /**
         * If we manage to gather information for updated files we should also inform codebeamer...
         */
        private ScmEventHandler handler = null;

        /**
         * The handler may be null, in which case consumeLine does nothing beyond logging.
         */
        PullCommandConsumer(ScmEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void consumeLine(String line) {
            super.consumeLine(line);
            if (handler != null) {
                // The flag is tested before the marker check, so the marker line itself never
                // produces an event, and once set the flag stays true for the rest of this
                // consumer's output.
                if (isUpdateEvent) {
                    if (line.toLowerCase().startsWith(updateFilePrefix)) {
                        ScmEvent event = new ScmEvent();
                        event.setAction("update");
                        event.setFile(new File(StringUtils.substringAfter(line, " ")));
                        handler.handleEvent(event, 0.0);
                    }
                }
                // compareToIgnoreCase returning 0 means case-insensitive equality of the trimmed
                // line with the marker.
                if (line.trim().compareToIgnoreCase(preFileListLine) == 0) {
                    isUpdateEvent = true;
                }
            }
        }
    }

    /**
     * createCommitMessageFile writes message files with this charset, the same one passed to hg as
     * --encoding.
     */
    @Override
    protected String getCharsetName() {
        return charsetName;
    }

    /**
     * Replaces the cause with an ScmException holding only the last "abort: " line of the
     * consumer's text, cut at the first newline; e.g. trimmed output "pulling from x\nabort: not
     * found" gives the message "abort: not found". The test is > 0, so a marker only at index 0,
     * or no marker, returns the original cause.
     */
    private ScmException createExceptionFromConsumer(ScmException cause, OutputStreamLineConsumer consumer) {
        String content = StringUtils.trimToEmpty(consumer.toString());
        if (content.lastIndexOf(ABORT_MSG) > 0) {
            String exceptionText = content.substring(content.lastIndexOf(ABORT_MSG));
            int lineEnd = exceptionText.indexOf('\n');
            if (lineEnd >= 0) {
                exceptionText = exceptionText.substring(0, lineEnd);
            }
            return new ScmException(exceptionText);
        }
        return cause;
    }

    /**
     * The file set's base path takes priority; only a null file set falls back to the repository
     * path, which diff then uses both as working directory and as start for hg root.
     */
    private File getWorkingDir(ScmFileSet fileSet, ScmRepository repo) {
        if (fileSet != null) {
            return fileSet.getBasePath();
        }
        return new File(getRepoPath(repo));
    }

    /**
     * Runs hg root in the given directory and returns its output with backslashes turned into
     * forward slashes. Results are cached for 60 seconds under a key built from this class name
     * and the absolute path; a cached entry with a null value is ignored and hg runs again. On
     * failure the thrown exception carries the "abort: " line when one was printed.
     */
    private String determineRepositoryRootDirectory(final File workingDirectory) throws ScmException {
        String cacheKey = getClass().getName() + ".determineRepositoryRootDirectory(" + workingDirectory.getAbsolutePath() + ")";
        if (cache != null) {
            Element element = cache.get(cacheKey);
            if (element != null && element.getObjectValue() != null) {
                return (String) element.getObjectValue();
            }
        }

        List<String> localCmd = createHgCommand();
        localCmd.add(BasicCommands.ROOT.getCommand());
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
        try {
            execute(localCmd, workingDirectory, consumer);
            String rootWorkingDir = consumer.toString().replace('\\', '/');
            if (cache != null) {
                Element element = new Element(cacheKey, rootWorkingDir);
                element.setTimeToLive(60); // 1 minute
                cache.put(element);
            }
            return rootWorkingDir;
        } catch (ScmException e) {
            throw createExceptionFromConsumer(e, consumer);
        }
    }

    /**
     * Adds the -R option with the repository root determined by running hg root in the base path of the file set.
     */
    protected void addRepositoryRootToCommand(List<String> cmd, ScmFileSet fileSet) throws ScmException {
        if (fileSet != null) {
            File workingDirectory = fileSet.getBasePath();
            addRepositoryRootToCommand(cmd, workingDirectory);
        }
    }

    /**
     * Each call costs an hg root run unless the cache holds the root for this directory.
     */
    private void addRepositoryRootToCommand(List<String> cmd, File workingDirectory) throws ScmException {
        String rootWorkingDir = determineRepositoryRootDirectory(workingDirectory);
        cmd.add("-R");
        cmd.add(rootWorkingDir);
    }

    /**
     * Create the basic Mercurial command (the executable itself).
     *
     * @return the basic command
     */
    private List<String> createHgCommand() {
        List<String> cmd = new ArrayList<>();
        cmd.add(EXECUTABLE);
        if (CharEncoding.isSupported(charsetName)) {
            cmd.add("--encoding");
            cmd.add(charsetName);
            cmd.add("-y");
        }
        if (logger.isDebugEnabled()) {
            cmd.add("--debug");
        }
        return cmd;
    }

    /**
     * Quote the given value as a string literal for a Mercurial revset expression.
     */
    private static String quoteRevsetString(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Check if the given path ia a valid module containing repository.
     */
    protected boolean isValidHgRepositoryPath(File path) {
        File hgDir = new File(path, getScmSpecificFilename());
        try {
            return hgDir.isDirectory() && hgDir.list().length > 0;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Builds its own command without the --encoding option, adds -R from hg root of the base path,
     * and buffers the whole output in memory before writing to dst. Content that
     * DiffGenerator.isBinary accepts is copied byte for byte; other content is decoded and
     * re-encoded with charsetName. IOExceptions become ScmException, and the buffer is closed in
     * finally.
     */
    public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("You must provide fileSet");
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(EXECUTABLE);
        addRepositoryRootToCommand(cmd, fileSet);
        cmd.add("-y");
        if (logger.isDebugEnabled()) {
            cmd.add("--debug");
        }
        cmd.add(BasicCommands.CAT.getCommand());
        // A null revision omits -r, so hg cats the working directory's parent revision.
        if (revision != null) {
            cmd.add("-r");
            cmd.add(revision);
        }
        for (String file : fileSet.getFileList()) {
            cmd.add(StringUtils.trimToNull(file));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            File workingDirectory = fileSet.getBasePath();
            this.execute(cmd, workingDirectory, null, true, null, -1, false, out, null);
            byte[] bytes = out.toByteArray();
            if (DiffGenerator.isBinary(bytes)) {
                dst.write(bytes);
            } else {
                dst.write(out.toString(charsetName).getBytes(charsetName));
            }
        } catch (IOException ioEx) {
            throw new ScmException(ioEx);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                logger.warn("Exception when closing stream", e);
            }
        }
    }

    /**
     * When the base path is the repository's own local path (selfCheckOut), the existing working
     * copy is updated with update -C instead of cloning. Otherwise the directory is created,
     * emptied and deleted, and hg clone runs in the parent directory with the directory's name as
     * target, so clone recreates it; a non-blank tag becomes -r and limits the clone to that
     * revision and its ancestors.
     */
    public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("You must provide fileSet");
        }
        if (fileSet.getBasePath() == null) {
            throw new ScmException("You must provide basePath");
        }

        if (selfCheckOut(repository, fileSet.getBasePath())) {
            updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, handler);
            return;
        }

        // Creating the directory first gives cleanDirectory an existing directory to empty.
        fileSet.getBasePath().mkdirs();

        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.CLONE.getCommand());

        tag = StringUtils.trimToNull(tag);
        if (tag != null) {
            cmd.add("-r");
            cmd.add(tag);
        }
        HgScmProviderRepository hgRepository = (HgScmProviderRepository) repository.getProviderRepository();
        cmd.add(hgRepository.getCloneUrl());

        // The name is read before the directory is deleted; clone receives it as a path relative
        // to the parent working directory.
        String dirName = fileSet.getBasePath().getName();
        try {
            FileUtils.cleanDirectory(fileSet.getBasePath());
            fileSet.getBasePath().delete();
        } catch (IOException ex) {
            throw new ScmException(ex);
        }
        cmd.add(dirName);

        // Per-file events reach the handler only when one is given, through PullCommandConsumer.
        execute(cmd, fileSet.getBasePath().getParentFile(), handler != null ? new PullCommandConsumer(handler) : null,
                null);
    }

    /**
     * Pulls from the repository's own URL first (which clones when the base path is not yet a
     * repository), then forces the working copy to the tag with update -C, discarding local edits.
     */
    public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
        pull(repository, fileSet, null, false);

        updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, handler);
    }

    /**
     * command is the subcommand word placed after -R; callers in this class pass update. -C
     * discards uncommitted changes, and a blank tag leaves hg to choose the update target. Fails
     * before running hg when the base path holds no non-empty repository directory.
     */
    protected void updateAfterPull(String command, ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("You must provide fileSet");
        }
        if (fileSet.getBasePath() == null) {
            throw new ScmException("You must provide basePath");
        }

        if (!isValidHgRepositoryPath(fileSet.getBasePath())) {
            throw new ScmException("Given local path is not (part of) a Mercurial repository");
        }

        List<String> cmd = createHgCommand();
        addRepositoryRootToCommand(cmd, fileSet);
        cmd.add(command);
        tag = StringUtils.trimToNull(tag);
        if (tag != null) {
            cmd.add("-r");
            cmd.add(tag);
        }
        cmd.add("-C");

        execute(cmd, fileSet.getBasePath(), handler != null ? new PullCommandConsumer(handler) : null, null);

    }

    /**
     * Runs "hg -q version" with no working directory and without the encoding options; the first
     * line of the trimmed output is returned as the version, and an execution failure propagates
     * as ScmException.
     */
    protected String getMercurialVersion() throws ScmException {
        String clientVersion = UNKNOWN_VERSION;

        List<String> cmd = new ArrayList<>();
        cmd.add(EXECUTABLE);
        cmd.add("-q");
        cmd.add("version");
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();

        execute(cmd, null, consumer);

        String content = StringUtils.trimToEmpty(consumer.toString());
        clientVersion = StringUtils.substringBefore(content, "\n");
        return clientVersion;
    }

    /**
     * Mercurial cannot list files remotely here, so the call always fails with an
     * UnsupportedOperationException wrapped in ScmException.
     */
    public List listRemote(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag) throws ScmException {
        throw new ScmException(new UnsupportedOperationException("listRemote operation is not supported for Mercurial SCM"));
    }

    /**
     * Returns true when hg status prints nothing or only lines starting with "?" (untracked
     * files); any other status letter, such as a modified or added file, makes it false. merge
     * uses this to tell whether a merge left anything to commit.
     */
    private boolean status(File repoDir) throws ScmException {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.STATUS.getCommand());
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
        execute(cmd, repoDir, consumer);
        List<String> entries = consumer.getEntries();
        if (entries != null && entries.size() == 0) {
            return true;
        }
        for (String entry : entries) {
            if (!entry.startsWith("?")) {
                return false;
            }
        }
        return true;
    }

    public List list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails) throws ScmException {
        List<ScmDirEntry> dirEntries = super.getCachedList(cache, repository, fileSet, tag, withDetails);
        if (dirEntries == null) {
            List<String> cmd = createHgCommand();
            cmd.add(BasicCommands.LOCATE.getCommand());
            tag = StringUtils.defaultString(StringUtils.trimToNull(tag), TIP);
            cmd.add("--rev");
            cmd.add(tag);

            String subPath = "";
            File repositoryRoot = null;
            if (fileSet != null) {
                repositoryRoot = fileSet.getBasePath();
                if (fileSet.getFileList().size() > 0) {
                    subPath = (String) fileSet.getFileList().get(0);

                    File fullPath = new File(fileSet.getBasePath(), subPath);

                    // A missing sub-path triggers update -C to the tag, which discards local edits
                    // in the working copy so the file tree matches the listed revision.
                    if (!fullPath.exists() && StringUtils.isNotBlank(subPath)) {
                        updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, null);
                    }

                    // A file sub-path is dropped, e.g. "src/Main.java" gives "" and the listing
                    // covers the repository root.
                    if (!fullPath.isDirectory()) {
                        subPath = ""; // otherwise we can not list root items
                    }
                }
            } else {
                String url = repository.getProviderRepository().toString();
                if (StringUtils.startsWith(url, "http")) {
                    throw new ScmException(new UnsupportedOperationException("list operation is not supported for remote Mercurial repository"));
                } else if (StringUtils.startsWith(url, "file")) {
                    url = StringUtils.substringAfter(url, "file://");
                }
                File path = new File(url);
                if (!this.isValidHgRepositoryPath(path)) {
                    throw new ScmException("Given path is not (part of) a Mercurial repository");
                }
                repositoryRoot = path;
            }

            // A blank sub-path adds no -I filter, so locate returns every tracked file of the
            // revision.
            subPath = StringUtils.trimToNull(subPath);
            if (subPath != null) {
                cmd.add("-I");
                cmd.add(subPath);
            }

            // Recursive listings add the repository root as an include pattern next to any -I
            // sub-path.
            if (recursive) {
                cmd.add("--include");
                cmd.add(".");
            }

            ScmHgListConsumer consumer = new ScmHgListConsumer(recursive, subPath, tag);

            execute(cmd, repositoryRoot, consumer);
            dirEntries = consumer.getEntries();

            if (withDetails) {
                this.getLastCommitDetailsForPaths(repositoryRoot, tag, dirEntries);
            }

            super.putCachedList(cache, repository, fileSet, tag, dirEntries, withDetails);
        }

        return dirEntries;
    }

    /**
     * Runs one hg log over revisions 0..<full id of branch> for all listed paths, with --verbose
     * and the XML style, writes the output to a temporary file, parses it with HgUtils and copies
     * commit data into the entries. "--" ends option parsing so paths starting with "-" are taken
     * as file names. The temp file is kept when trace logging is on.
     */
    private void getLastCommitDetailsForPaths(File repositoryRoot, String branch, List<ScmDirEntry> dirEntries) throws ScmException {
        List<String> cmd = this.createHgCommand();

        cmd.add(BasicCommands.LOG.getCommand());

        branch = StringUtils.trimToNull(branch);
        if (branch != null) {
            cmd.add("--rev");
            // Branch names and short ids are resolved to the full node id before building the
            // range.
            String cid = this.getLongChangesetId(repositoryRoot, branch);
            cmd.add("0.." + cid);
        }

        cmd.add("--verbose");
        cmd.add("--style");
        cmd.add("xml");

        cmd.add("--");

        for (ScmDirEntry entry : dirEntries) {
            String fileName = entry.getRelativePath();
            // Files with no relative path fall back to their plain name.
            if (!entry.isDirectory() && fileName == null) {
                fileName = entry.getName();
            }
            cmd.add(fileName);
        }

        try {
            File xmlOut = File.createTempFile("cbhg", ".xml");
            try {
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(xmlOut));
                this.execute(cmd, repositoryRoot, /* consumer */ null, true, /* inputstream */ null, -1, /* hideOutput */
                true, /* outputStream */ output, /* errorStream */ null);
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(xmlOut));
                try {
                    List<ScmChangeSet> changeSets = HgUtils.getScmChangeSets(new InputSource(input));
                    this.getCommitDetailsFromLog(changeSets, dirEntries);
                } finally {
                    input.close();
                }
            } finally {
                if (!logger.isTraceEnabled()) {
                    xmlOut.delete();
                }
            }
        } catch (IOException ex) {
            throw new ScmException(ex);
        }
    }

    /**
     * For each entry, walks the change sets in parsed order and stops at the first one with a
     * changed file whose path starts with the entry's path; that change set's revision, message,
     * author and date are copied. Directories get a trailing "/" so "src" matches "src/a.txt" but
     * not "srcold/a.txt".
     */
    private void getCommitDetailsFromLog(List<ScmChangeSet> changeSets, List<ScmDirEntry> dirEntries) {

        for (ScmDirEntry entry : dirEntries) {
            String toMatch = null;
            String relativePath = entry.getRelativePath();

            if (entry.isDirectory()) {
                toMatch = relativePath + "/";
            } else {
                toMatch = entry.getRelativePath();
            }

            for (ScmChangeSet cs : changeSets) {
                boolean found = false;

                for (ScmChangeFile file : cs.getChangedFiles()) {
                    if (file.getPath() != null) {
                        if (file.getPath().startsWith(toMatch)) {
                            entry.setRevision(cs.getRevision());
                            entry.setCommitMessage(cs.getMessage());
                            entry.setAuthor(cs.getAuthor());
                            entry.setDate(cs.getDate());

                            found = true;
                        }
                    }
                }

                if (found) {
                    break;
                }
            }
        }
    }

    /**
     * Streams every change set to the handler without a limit (-1) and collects nothing.
     */
    public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch,
            ScmChangeLogHandler logHandler, /* unused */
            boolean calculateBranches) throws ScmException {
        changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null, -1);
    }

    /**
     * Collects the change sets into a list without a handler and without a limit.
     */
    public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch,
            /* unused */ boolean calculateBranches) throws ScmException {
        List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
        changeLog(repository, fileSet, recursive, startDate, endDate, branch, null, result, -1);
        return result;
    }

    /**
     * A null date gives an empty string; a new SimpleDateFormat is created per call because that
     * class is not thread-safe and must not be shared.
     */
    protected String dateCommandLineFormatter(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        return dateFormat.format(date);
    }

    /**
     * Same as the full variant with reverse false, so branch logs run from revision 0 up to the
     * branch.
     */
    protected void changeLog(ScmRepository repository, ScmFileSet fileSet, /* unused */
    boolean recursive, Date startDate, Date endDate, String tag, ScmChangeLogHandler logHandler, List<ScmChangeSet> result, int limit, boolean hideWarning)
            throws ScmException {
        changeLog(repository, fileSet, recursive, startDate, endDate, tag, logHandler, result, limit, hideWarning, false);
    }

    /**
     * Builds hg log with an optional date filter (">start", "<end" or "start to end"), --debug,
     * the XML style, file patterns, --limit and a revision. When listLocalBranches contains the
     * tag it is treated as a branch and expanded to a range, otherwise it is passed as a single
     * quoted revset. Output goes to a temp file, is parsed when longer than one byte, appended to
     * result and passed to logHandler; finished() is called whenever a handler is given, even for
     * empty output.
     */
    protected void changeLog(ScmRepository repository, ScmFileSet fileSet, /* unused */
    boolean recursive, Date startDate, Date endDate, String tag, ScmChangeLogHandler logHandler, List<ScmChangeSet> result, int limit, boolean hideWarning,
            boolean reverse) throws ScmException {
        boolean branch = false;

        List<ScmSymbol> branches = listLocalBranches(repository, fileSet);
        if (branches.contains(tag)) {
            branch = true;
        }

        List<String> cmd = createHgCommand();
        // With a null file set no -R is added and the repository path becomes the working
        // directory instead.
        addRepositoryRootToCommand(cmd, fileSet);
        cmd.add(BasicCommands.LOG.getCommand());

        if (startDate != null && endDate == null) {
            cmd.add("-d");
            cmd.add(">" + dateCommandLineFormatter(startDate));
        } else if (startDate == null && endDate != null) {
            cmd.add("-d");
            cmd.add("<" + dateCommandLineFormatter(endDate));
        } else if (startDate != null && endDate != null) {
            cmd.add("-d");
            cmd.add(dateCommandLineFormatter(startDate) + " to " + dateCommandLineFormatter(endDate));
        }

        cmd.add("--debug");
        cmd.add("--style");
        cmd.add("xml");

        File workDir = null;
        if (fileSet != null) {
            // A base path that is not an existing directory leaves the working directory null.
            if (fileSet.getBasePath() != null && fileSet.getBasePath().isDirectory()) {
                workDir = fileSet.getBasePath();
            }
            List<String> fileList = fileSet.getFileList();

            if (fileList != null && !fileList.isEmpty()) {
                for (String name : fileList) {
                    cmd.add(name.replace('\\', '/'));
                }
            }
        } else {
            workDir = new File(getRepoPath(repository));
        }
        // Zero or negative limits, such as -1 from the public getters, add no --limit.
        if (limit > 0) {
            cmd.add("--limit");
            cmd.add("" + limit);
        }

        tag = StringUtils.trimToNull(tag);
        if (tag != null) {
            cmd.add("-r");
            if (branch) {
                // "'b':0" lists from the branch tip down to revision 0, newest first, so a limit
                // of 1 gives the head; "0::'b'" lists ancestors of the branch from revision 0
                // upwards, oldest first, so a limit of 1 gives the earliest one.
                if (reverse) {
                    cmd.add(quoteRevsetString(tag) + ":0");
                } else {
                    cmd.add("0::" + quoteRevsetString(tag));
                }
            } else {
                cmd.add(quoteRevsetString(tag));
            }
        }

        try {
            File xmlFile = File.createTempFile("cbhg", ".xml");
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile));
                this.execute(cmd, workDir, /* consumer */ null, true, /* inputstream */ null, -1, hideWarning, /* outputStream */ out,
                        /* errorStream */ null);

                // Output of one byte or less is not parsed, so an empty log yields no change sets
                // instead of an XML parse error.
                if (xmlFile.length() > 1) {
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(xmlFile));
                    try {
                        List<ScmChangeSet> changesets = HgUtils.getScmChangeSets(new InputSource(in));
                        if (result != null) {
                            result.addAll(changesets);
                        }
                        if (logHandler != null) {
                            for (ScmChangeSet changeset : changesets) {
                                logHandler.handleLogEntry(changeset);
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
                if (logHandler != null) {
                    logHandler.finished();
                }
            } finally {
                if (!logger.isTraceEnabled()) {
                    xmlFile.delete();
                }
            }
        } catch (IOException ex) {
            throw new ScmException(ex);
        }
    }

    /**
     * Same as the ten-argument variant with hideWarning false.
     */
    protected void changeLog(ScmRepository repository, ScmFileSet fileSet, /* unused */
    boolean recursive, Date startDate, Date endDate, String tag, ScmChangeLogHandler logHandler, List<ScmChangeSet> result, int limit) throws ScmException {
        this.changeLog(repository, fileSet, recursive, startDate, endDate, tag, logHandler, result, limit, false);
    }

    /**
     * For non-file transports, checks that a host is set and resolves, opens and closes a TCP
     * connection when a port above 0 is configured, then clones revision 0 without a working copy
     * into a temporary directory to prove the repository answers; the directory is removed
     * afterwards. For local repositories only the repository directory under the path is checked.
     * Failures become ScmRepositoryException or ScmException.
     */
    public void ping(ScmRepository repository) throws ScmException {
        HgScmProviderRepository hgRepository = (HgScmProviderRepository) repository.getProviderRepository();
        if (!StringUtils.isBlank(hgRepository.getTransport()) && !hgRepository.getTransport().equals("file")) {
            String hostName = hgRepository.getHost();
            if (StringUtils.isBlank(hostName)) {
                throw new ScmRepositoryException("Unset host");
            }

            try {
                InetAddress.getByName(hostName);
            } catch (UnknownHostException ex) {
                throw new ScmRepositoryException("Unknown host: " + hostName);
            }

            int port = hgRepository.getPort();
            if (port > 0) {
                Socket sck;
                try {
                    sck = new Socket(hostName, port);
                    sck.close();
                } catch (IOException ex) {
                    throw new ScmRepositoryException(ex);
                }
            }

            File checkOutDir = null;
            try {
                // A temp file is created and replaced by a directory of the same name to get a
                // unique empty directory for the probe clone.
                checkOutDir = File.createTempFile("cbhgpgtmp", null);
                checkOutDir.delete();
                checkOutDir.mkdir();

                List<String> cmd = createHgCommand();
                cmd.add(BasicCommands.CLONE.getCommand());
                cmd.add("-r");
                cmd.add("0");
                // -U skips the working copy and -r 0 fetches only the first changeset, keeping the
                // probe small.
                cmd.add("-U");
                cmd.add(hgRepository.toString());

                this.execute(cmd, checkOutDir, null, null);
            } catch (IOException ioEx) {
                // An IOException while preparing or running the probe ends the ping without an
                // error.
                return;
            } finally {
                Common.rmdir(checkOutDir);
            }
        } else {
            File dir = new File(hgRepository.getPath(), getScmSpecificFilename());
            if (!dir.isDirectory()) {
                throw new ScmRepositoryException("<" + hgRepository.getPath() + "> isn't an existing directory");
            }
        }
    }

    public ScmRepository createLocalRepository(File path) throws ScmException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(EXECUTABLE);
        cmd.add(BasicCommands.INIT.getCommand());
        cmd.add(path.getAbsolutePath());

        execute(cmd, null);
        String dir = path.getAbsolutePath().replace('\\', '/');
        String repository = "file://" + dir;
        ScmProviderRepository providerRepository = makeProviderScmRepository(repository, ':');
        ScmRepository repos = new ScmRepository(getScmType(), providerRepository);
        return repos;
    }

    /**
     * Adds -R from the base path's root. With listed files, each name (slashes normalized) is
     * added from the base path; with none, the base path's own name is added from its parent
     * directory, which schedules the whole directory.
     */
    public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("You must provide fileSet");
        }

        File basePath = fileSet.getBasePath();
        if (basePath == null) {
            throw new ScmException("You must provide basePath");
        }

        List<String> cmd = createHgCommand();
        addRepositoryRootToCommand(cmd, fileSet);

        cmd.add(BasicCommands.ADD.getCommand());

        List<String> fileList = fileSet.getFileList();
        File workDir = null;
        if (fileList != null && !fileList.isEmpty()) {
            for (String name : fileList) {
                cmd.add(name.replace('\\', '/'));
            }
            workDir = basePath;
        } else {
            cmd.add(basePath.getName().replace('\\', '/'));
            workDir = basePath.getParentFile();
        }

        execute(cmd, workDir);
    }

    /**
     * Commits without an explicit committer name, so hg uses its configured user.
     */
    public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
        this.commit(repository, fileSet, recursive, message, /* userName= */null);
    }

    public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, String commiterName) throws ScmException {
        this.commit(repository, fileSet, recursive, message, commiterName, false);
    }

    /**
     * The message goes through a temporary file passed with -l, so multi-line text reaches hg
     * unchanged; the file is deleted in finally even when the commit fails. A blank committer name
     * omits -u, and close adds --close-branch.
     */
    public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, String commiterName, boolean close) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("You must provide fileSet");
        }
        if (fileSet.getBasePath() == null) {
            throw new ScmException("You must provide basePath");
        }

        List<String> cmd = createHgCommand();
        addRepositoryRootToCommand(cmd, fileSet);

        cmd.add(BasicCommands.COMMIT.getCommand());

        File messageFile = null;
        try {
            messageFile = createCommitMessageFile(message);
        } catch (IOException ex) {
            throw new ScmException(ex);
        }
        cmd.add("-l");
        cmd.add(messageFile.getAbsolutePath().replace('\\', '/'));

        commiterName = StringUtils.trimToNull(commiterName);
        if (commiterName != null) {
            cmd.add("-u");
            cmd.add(commiterName);
        }

        if (close) {
            cmd.add("--close-branch");
        }

        List fileList = fileSet.getFileList();
        File workDir = null;
        // The working directory is the first listed path when it is a directory, otherwise its
        // parent; e.g. "src/a.txt" runs in <base>/src. With no files it is the base path.
        if (fileList != null && !fileList.isEmpty()) {
            String path = fileList.get(0).toString().replace('\\', '/');
            workDir = new File(fileSet.getBasePath(), path);
            if (!workDir.isDirectory()) {
                workDir = workDir.getParentFile();
            }
        } else {
            workDir = fileSet.getBasePath();
        }

        try {
            execute(cmd, workDir);
        } finally {
            messageFile.delete();
        }
    }

    public ScmProvider.DiffCapabilities getDiffCapabilities() {
        return new ScmProvider.DiffCapabilities(false, true, true);
    }

    /**
     * Diffs the first file of the set (or everything when no file is listed) between revision1
     * (optional) and revision2, running in the file set base path or the repository path with -R
     * from hg root. Without headers the output is buffered in a DiffOutputStream, stripped by the
     * inherited removeHeaderFromDiff and written in charsetName; an IOException on that write is
     * only logged at info level.
     */
    public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean includeHeader)
            throws ScmException {
        List<String> cmd = createHgCommand();

        File repoDir = getWorkingDir(fileSet, repository);

        addRepositoryRootToCommand(cmd, repoDir);

        cmd.add(BasicCommands.DIFF.getCommand());
        revision1 = StringUtils.trimToNull(revision1);
        if (revision1 != null) {
            cmd.add("-r");
            cmd.add(revision1);
        }
        cmd.add("-r");
        cmd.add(StringUtils.trimToNull(revision2));

        String fileName = "";
        if (fileSet != null) {
            List<String> fileList = fileSet.getFileList();
            if (fileList != null && !fileList.isEmpty()) {
                fileName = fileList.get(0);
                fileName = fileName.replace('\\', '/');
                cmd.add(fileName);
            }
        }

        // The cast further down requires DiffOutputStream to be a ByteArrayOutputStream; with
        // headers, hg writes straight into dst.
        OutputStream diffOut = !includeHeader ? new DiffOutputStream() : dst;

        execute(cmd, repoDir, null, false, null, -1, false, diffOut, null);
        if (!includeHeader) {
            ByteArrayOutputStream out = (ByteArrayOutputStream) diffOut;
            String rawDiff = out.toString();
            rawDiff = removeHeaderFromDiff(rawDiff);
            try {
                dst.write(rawDiff.getBytes(charsetName));
            } catch (IOException ex) {
                logger.info(ex);
            }
        }
    }

    /**
     * Returns null when hg is usable; otherwise a message from the executable check, from the
     * version comparison against LEAST_REQUIRED_HG_VERSION, or one with code
     * "scm.provider.can.not.determine.version" carrying the failure text.
     */
    public MessageResolver isAvailable() {
        MessageResolver msg = isExecutableAvailable(EXECUTABLE);

        if (msg != null) {
            return msg;
        }

        try {
            final String version = getMercurialVersion();
            return isVersionSupported(LEAST_REQUIRED_HG_VERSION, version);
        } catch (ScmException ex) {
            return new MessageBuilder().code("scm.provider.can.not.determine.version").arg(ex.getMessage()).build();
        }
    }

    /**
     * Callers own the returned temp file and must delete it; commit does so in finally.
     */
    protected File createCommitMessageFile(String message) throws IOException {
        File file = File.createTempFile("cbhg", null);
        Common.writeStringToFile(file, message, getCharsetName());
        return file;
    }

    /**
     * Applies patch files with hg import, using a message file given with -l and --exact, which
     * applies each patch to the parent revision recorded in it; blank file names are skipped and
     * the command runs in the base path with output logged.
     */
    public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, /* unused */
    boolean useGlobalIgnores) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("\"fileSet\" must be provided");
        }
        if (fileSet.getBasePath() == null) {
            throw new ScmException("\"basePath\" must be provided");
        }

        List<String> cmd = createHgCommand();
        addRepositoryRootToCommand(cmd, fileSet);

        cmd.add(BasicCommands.IMPORT.getCommand());

        File messageFile = null;
        try {
            messageFile = createCommitMessageFile(message);
        } catch (IOException ex) {
            throw new ScmException(ex);
        }
        cmd.add("-l");
        cmd.add(messageFile.getAbsolutePath().replace('\\', '/'));

        cmd.add("--exact");

        for (String fileName : fileSet.getFileList()) {
            String name = StringUtils.trimToNull(fileName);
            if (name != null) {
                cmd.add(name);
            }
        }

        execute(cmd, fileSet.getBasePath(), new ScmLoggerConsumer(), null);
    }

    /**
     * Applies a bundle file with hg unbundle -u in a valid repository. With a progress monitor,
     * --debug is added so hg prints progress lines; the anonymous consumer counts lines while the
     * monitor has no total and reads "n/m" from lines starting with "manifests:" or "files:", e.g.
     * "files: 12/40 chunks" sets counter 12 and total 40. Parse errors are logged only at debug
     * level.
     */
    public void importDump(File repositoryRoot, File dumpFile, final ProgressMonitor progressMonitor) throws ScmException {
        if (!isValidHgRepositoryPath(repositoryRoot)) {
            throw new ScmException("A valid repository must be provided");
        }
        List<String> cmd = createHgCommand();

        cmd.add(BasicCommands.UNBUNDLE.getCommand());
        cmd.add("-u");

        if (progressMonitor != null) {
            cmd.add("--debug");
        }
        cmd.add(dumpFile.getAbsolutePath().replace('\\', '/'));

        execute(cmd, repositoryRoot, new ScmLoggerConsumer() {
            Pattern extractProgress = Pattern.compile("(\\d+)/(\\d+)");

            @Override
            public void consumeLine(String line) {
                super.consumeLine(line);

                if (progressMonitor != null) {
                    if (progressMonitor.getTotal() == null) {
                        progressMonitor.incrementCounter();
                    }

                    if (line != null && line.startsWith("manifests:") || line.startsWith("files:")) {
                        try {
                            Matcher matcher = extractProgress.matcher(line);

                            // find() takes the first number pair on the line, so later numbers do
                            // not override it.
                            if (matcher.find()) {
                                Long progress = Long.valueOf(matcher.group(1));
                                Long total = Long.valueOf(matcher.group(2));
                                progressMonitor.setCounter(progress).setTotal(total);
                            }
                        } catch (Exception ex) {
                            // we don't want to be too noisy... otherwise the log would grow by MB...
                            // on the other hand when some unpredicted changes happen (eg expected
                            // progress line format changes) we would like to know...
                            if (logger.isDebugEnabled()) {
                                logger.debug("Failed to extract progress information from line:<" + line + ">", ex);
                            }
                        }
                    }
                }
            }
        }, null);
    }

    /**
     * When EXECUTABLE is not an existing file, puts <install dir>/libexec/hg first in the ExePaths
     * search list and looks up the command line's program there. If the search yields a different
     * path, both this command line and the static EXECUTABLE are rewritten, so later commands use
     * the found path and skip this lookup because the file then exists.
     */
    @Override
    protected void processExecute(final Execute exec) {
        File execFile = new File(EXECUTABLE);
        if (!execFile.isFile()) {
            File hgDir = new File(cbPaths.getCbInstallDir(), "libexec/hg");
            ExePaths.add(0, hgDir);

            String[] commandline = exec.getCommandline();
            String hgPath = ExePaths.search(commandline[0]);
            if (!StringUtils.equals(EXECUTABLE, hgPath)) {
                HgExeScmProvider.EXECUTABLE = hgPath;
                commandline[0] = hgPath;
                exec.setCommandline(commandline);
            }
        }
    }

    public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, /* unused */
    char delimiter) throws ScmRepositoryException {
        if (scmSpecificUrl.length() == 0) {
            throw new ScmRepositoryException("Invalid SCM URL");
        }

        scmSpecificUrl = scmSpecificUrl.replace('\\', '/');
        try {
            if (scmSpecificUrl.charAt(0) == '/') {
                //No transport was given
                ScmProviderRepository repository = new HgScmProviderRepository(scmSpecificUrl, "", null, null, null);
                return repository;
            } else if (scmSpecificUrl.startsWith("file")) {
                String path = scmSpecificUrl.substring("file://".length());
                ScmProviderRepository repository = new HgScmProviderRepository(path, "file", null, null, null);
                return repository;
            } else if (scmSpecificUrl.startsWith("http") || scmSpecificUrl.startsWith("https")) {
                ScmProviderRepository repository = new HgScmProviderRepository(scmSpecificUrl);
                return repository;
            }
        } catch (MalformedURLException urlEx) {
            throw new ScmRepositoryException(urlEx);
        }

        throw new ScmRepositoryException("Invalid SCM URL or protocol not supported");
    }

    /**
     * Mercurial file properties are not provided; callers receive null and must handle it.
     */
    public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
        return null;
    }

    /**
     * Deletes every regular file under the working copy while leaving directories in place and
     * never entering the directory named by getScmSpecificFilename (compared case-insensitively),
     * so repository history survives. Subdirectory children are appended to the array during the
     * loop, and the loop re-reads the array length, so they are visited too; e.g. a.txt and
     * src/b.txt are deleted while src and the repository directory remain.
     */
    public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
        File hgRepositoryDir = workingCopyRoot;
        if (hgRepositoryDir.isDirectory()) {
            try {
                File[] localHgFiles = hgRepositoryDir.listFiles();
                for (int i = 0; i < localHgFiles.length; i++) {
                    if (localHgFiles[i].isDirectory()) {
                        if (localHgFiles[i].getName().equalsIgnoreCase(getScmSpecificFilename()) == false) {
                            localHgFiles = (File[]) ArrayUtils.addAll(localHgFiles, localHgFiles[i].listFiles());
                        }
                    } else {
                        localHgFiles[i].delete();
                    }
                }

            } catch (SecurityException ex) {
                throw new ScmException(ex);
            }
        }
    }

    @Override
    public boolean isDistributed() {
        return true;
    }

    /**
     * Shares pullOrPush with pull; only the subcommand differs.
     */
    @Override
    public void push(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
        pullOrPush(BasicCommands.PUSH, fileSet, repository, revision, force);
    }

    @Override
    public void pull(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
        pullOrPush(BasicCommands.PULL, fileSet, repository, revision, force);
    }

    @Override
    public void fork(ScmRepository parent, ScmRepository fork) throws ScmException {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.CLONE.getCommand());
        cmd.add("-U");
        cmd.add(((HgScmProviderRepository) parent.getProviderRepository()).getCloneUrl());

        String destination = fork.getProviderRepository().toString();
        if (destination.startsWith("file://")) {
            destination = destination.replace("file://", "");
        }
        File f = new File(destination);
        if (f.exists()) {
            try {
                FileUtils.deleteDirectory(f);
            } catch (IOException e) {
                throw new ScmException(e);
            }
        }

        cmd.add(destination);

        File repoDir = new File(getRepoPath(parent));
        this.execute(cmd, repoDir, /* consumer */ null, null);
        setBookmark(repoDir, getTagName(fork, "default", "default"), getBranchHead(parent, "default", false, null));
    }

    /**
     * A null repository gives an empty list. The symbols come from findBranch for the file set
     * base path or the repository path, so they may be cached, and are sorted case-insensitively
     * by CompareToIgnoreCase.
     */
    @Override
    public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
        if (repository == null) {
            return Collections.emptyList();
        }
        String repoPath = getRepoPath(repository);
        File repo = fileSet != null && fileSet.getBasePath() != null ? fileSet.getBasePath() : new File(repoPath);
        List<ScmSymbol> branches = findBranch(repo, null);
        Collections.sort(branches, new CompareToIgnoreCase());
        return branches;
    }

    /**
     * hg tags always lists the tip pseudo-tag, so the first entry named "tip" is removed before
     * returning.
     */
    @Override
    public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
        String repoPath = getRepoPath(repository);
        File repo = fileSet != null && fileSet.getBasePath() != null ? fileSet.getBasePath() : new File(repoPath);
        List<ScmSymbol> tags = findBranchOrTag(repo, null, "tag");
        Iterator<ScmSymbol> i = tags.iterator();
        while (i.hasNext()) {
            if (i.next().getName().equals("tip")) {
                i.remove();
                break;
            }
        }
        return tags;
    }

    /**
     * Returns ids from oldObjectId to newObjectId, newest first. Null ids give an empty list and
     * equal ids give that id only when inclusive. Otherwise hg log prints each node of the
     * 'old'::'new' range, merges left out when onlyNotMerged is set. For a non-inclusive call the
     * first collected entry, which is oldObjectId in the oldest-first range, is removed; e.g. A::D
     * yielding A,B,C,D becomes D,C,B. An old id that is not an ancestor of the new one gives an
     * empty range.
     */
    @Override
    public List<String> getObjectIdsInRange(ScmRepository repository,
    /* unused */ ScmFileSet fileSet, String newObjectId, String oldObjectId, String branch, boolean onlyNotMerged, boolean inclusive, /* unused */
    boolean filterBranch)
            throws ScmException {
        List<String> objectRangeIds = new ArrayList<>();

        logger.info("Old id <" + oldObjectId + ">, new id <" + newObjectId + ">");

        if (oldObjectId == null || newObjectId == null) {
            return objectRangeIds;
        }

        if (oldObjectId.equals(newObjectId)) {
            if (inclusive) {
                objectRangeIds.add(oldObjectId);
            }
            return objectRangeIds;
        }

        File repositoryRoot = new File(getRepoPath(repository));
        if (!isValidHgRepositoryPath(repositoryRoot)) {
            throw new ScmException("A valid repository must be provided");
        }
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.LOG.getCommand());

        if (onlyNotMerged) {
            cmd.add("--no-merges");
        }
        cmd.add("--template");
        cmd.add("\\n{node}\\n");

        cmd.add("-r");
        // oldid::newid lists the oldest first, the result is reversed to return the newest first
        cmd.add(quoteRevsetString(oldObjectId) + "::" + quoteRevsetString(newObjectId));

        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
        this.execute(cmd, repositoryRoot, consumer);

        List<String> lines = consumer.getEntries();
        if (lines == null) {
            return objectRangeIds;
        }
        if (inclusive == false && lines.isEmpty() == false) {
            lines.remove(0);
        }
        Collections.reverse(lines);
        return lines;
    }

    /**
     * Requires a file set with a base path and does nothing when the base path is the repository
     * itself. When the base path is not yet a repository it clones the default branch instead,
     * ignoring revision and force. Otherwise it runs pull or push with optional -f and -r against
     * the repository's own location, and a failure is rethrown with hg's "abort: " line when one
     * was printed.
     */
    private void pullOrPush(BasicCommands command, ScmFileSet fileSet, ScmRepository repository, String revision,
    boolean force) throws ScmException {
        if (fileSet == null) {
            throw new ScmException("You must provide fileSet");
        }
        if (fileSet.getBasePath() == null) {
            throw new ScmException("You must provide basePath");
        }

        if (selfCheckOut(repository, fileSet.getBasePath())) {
            return;
        }

        if (!isValidHgRepositoryPath(fileSet.getBasePath())) {
            fileSet.getBasePath().mkdirs();
            checkOut(repository, fileSet, /* recursive= */true, /* tag= */"default", null);
            return;
        }

        List<String> cmd = createHgCommand();
        cmd.add(command.getCommand());

        if (force) {
            cmd.add("-f");
        }
        if (revision != null) {
            cmd.add("-r");
            cmd.add(revision);
        }

        // Removes as many leading characters as the SCM type name plus one separator from the
        // repository text; for a two-letter type name, the first three characters go.
        String source = repository.toString().substring(getScmType().length() + 1);
        cmd.add(source);

        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
        try {
            execute(cmd, fileSet.getBasePath(), consumer);
        } catch (ScmException ex) {
            throw this.createExceptionFromConsumer(ex, consumer);
        }
    }

    /**
     * Runs hg log -b branch --limit 1 printing only the full node id; hg log lists newest first,
     * so the single entry is the branch head. Returns null for a null repository or branch, or
     * when hg prints nothing, and fails when the repository path is not a repository.
     */
    @Override
    public String getBranchHead(ScmRepository repository, String branchName, /* unused */
    boolean remote, /* unused */
    String remoteName) throws ScmException {
        if (repository == null || branchName == null) {
            return null;
        }

        File repositoryRoot = new File(getRepoPath(repository));
        if (!isValidHgRepositoryPath(repositoryRoot)) {
            throw new ScmException("A valid repository must be provided");
        }
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.LOG.getCommand());
        cmd.add("--limit");
        cmd.add("1");
        cmd.add("-b");
        cmd.add(branchName);
        cmd.add("--template");
        cmd.add("{node}");
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
        this.execute(cmd, repositoryRoot, consumer, true, null, -1, true, null, null);
        List<String> lines = consumer.getEntries();
        if (lines == null || lines.size() == 0) {
            return null;
        }
        return lines.get(0);
    }

    /**
     * Tries three sources in turn. First the local tag named from the fork and both branches in
     * the parent, resolved to a full id there and accepted only if the fork's log knows it. Next
     * the ancestor() merge base computed in the fork repository. Last, up to 20 change sets from
     * the parent's target-branch log, returning the first one found in the fork. Returns null when
     * nothing matches or any argument is null.
     */
    @Override
    public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String targetBranch, String sourceBranch) throws ScmException {
        String lastCommonRevision = null;
        if (parent != null && sourceBranch != null && targetBranch != null && fork != null) {
            File targetRepo = new File(getRepoPath(parent));
            File forkRepo = new File(getRepoPath(fork));
            List<ScmSymbol> tags = listLocalTags(parent, null);
            Map<String, ScmSymbol> tagsMap = new HashMap<>();
            for (ScmSymbol tag : tags) {
                tagsMap.put(tag.getName(), tag);
            }
            String bookmarkName = getTagName(fork, sourceBranch, targetBranch);
            if (tagsMap.containsKey(bookmarkName)) {
                lastCommonRevision = getLongChangesetId(targetRepo, tagsMap.get(bookmarkName).getRevision());
            }

            if (lastCommonRevision != null) {
                try {
                    // The fork's file set makes changeLog run in the fork repository, so a lookup
                    // failure means the fork lacks this revision and the next source is tried.
                    ScmChangeSet c = getChangeSetForRef(parent, new ScmFileSet(forkRepo), lastCommonRevision, false);
                    return c.getRevision();
                } catch (ScmException ex) {
                    // we don't need to warn here
                    lastCommonRevision = null;
                }
            }

            if (lastCommonRevision == null) {
                // it is possible that one repository will have the source branch and
                // the other one will not, that is problem when we search for the common ancestor
                // because the merge-base only works with refs in the same repository
                List<ScmSymbol> parentBranches = listLocalBranches(parent, null);
                if (!parentBranches.contains(sourceBranch)) {
                    // The parent's target-branch head is pulled into the fork so that the
                    // ancestor() revset can see both branches in one repository.
                    pullFromUrl(forkRepo, getRepoPath(parent), targetBranch, getBranchHead(parent, targetBranch, false, null), false);
                }
                List<String> mergeBases = findMergeBase(forkRepo, targetBranch, sourceBranch);
                if (mergeBases != null && mergeBases.isEmpty() == false) {
                    lastCommonRevision = mergeBases.get(0);
                }
            }

            if (lastCommonRevision == null) {
                List<ScmChangeSet> log = new ArrayList<ScmChangeSet>();
                // hideWarning is true here, so missing branches do not produce warnings while
                // searching.
                changeLog(parent, new ScmFileSet(new File(getRepoPath(parent))), true, null, null, targetBranch, null, log, 20, true);
                for (ScmChangeSet cs : log) {
                    try {
                        ScmChangeSet c = getChangeSetForRef(parent, new ScmFileSet(new File(getRepoPath(fork))), cs.getRevision(), false);
                        return c.getRevision();
                    } catch (ScmException ex) {
                        // we don't need to warn here
                    }
                }
            }
        }
        return lastCommonRevision;
    }

    /**
     * Runs one single-entry log per ref, in the given order; refs yielding no change set are
     * skipped, and a non-null branch overwrites the branch of every returned change set.
     */
    @Override
    protected List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String branch, boolean onlyNotMerged)
            throws ScmException {

        List<ScmChangeSet> changeSets = new ArrayList<>(refs.size());
        for (String ref : refs) {
            ScmChangeSet change = getChangeSetForRef(repository, fileSet, ref, false);
            if (change != null) {
                if (branch != null) {
                    change.setBranch(branch);
                }
                changeSets.add(change);
            }
        }

        return changeSets;
    }

    /**
     * Returns true when lastRevision (defaulting to the source branch head) appears among the
     * revisions of the full target-branch log read from the target repository. A failing log or an
     * empty log gives false. Comparison is exact string equality, so lastRevision must be a full
     * node id like those in the parsed log.
     */
    @Override
    public boolean isMerged(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch, String lastRevision) throws ScmException {
        if (source == null || target == null) {
            return false;
        }
        if (lastRevision == null) {
            lastRevision = getBranchHead(source, sourceBranch, false, null);
        }
        List<ScmChangeSet> cs = new ArrayList<>();
        ScmFileSet fileSet = new ScmFileSet(new File(getRepoPath(target)));
        try {
            changeLog(target, fileSet, false, null, null, targetBranch, null, cs, -1);
        } catch (ScmException e) {
            // it is possible that the log is empty
            // return false because we were not able to determine whether it is merged or not, usually it is not merged
            return false;
        }
        if (cs == null || cs.size() == 0) {
            return false;
        }

        Collections.reverse(cs);
        for (ScmChangeSet c : cs) {
            if (c.getRevision().equals(lastRevision)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the parent's current target-branch head with the local tag named from fork, source and
     * target branch; findLastCommonRevision later starts from this tag. The given first and last
     * revisions do not change which revision is tagged.
     */
    @Override
    public void setMerged(ScmRepository fork, String sourceBranch, ScmRepository parent, String targetBranch, String firstRevision, String lastRevision)
            throws ScmException {
        File repo = new File(getRepoPath(parent));
        setBookmark(repo, getTagName(fork, sourceBranch, targetBranch), getBranchHead(parent, targetBranch, false, null));
    }

    /**
     * Records the target head, lists incoming source commits, switches the target working copy to
     * targetBranch, pulls the source up to lastRevision and runs an internal merge. A failed merge
     * that leaves changes, or any exception, restores the target with clean and returns null.
     * Otherwise the current bookmark is cleaned, the pre-commit head recorded, a merge commit made
     * when status is not clean, the working copy updated and the pre-commit head tagged; the
     * returned value is the target head from before the merge.
     */
    @Override
    public String merge(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision,
            String userName, String email) throws ScmException {
        if (sourceRepository == null || targetRepository == null) {
            return null;
        }

        String branchHeadId = getBranchHead(targetRepository, targetBranch, false, null);
        String sourceRepoPath = getRepoPath(sourceRepository);
        String targetRepoPath = getRepoPath(targetRepository);

        File target = new File(targetRepoPath);
        if (lastRevision == null) {
            lastRevision = getBranchHead(sourceRepository, sourceBranch, false, null);
        }

        String branchHeadBeforeCommit = null;
        List<String> incoming = null;
        boolean clean = false;
        List<ScmSymbol> branchesInTargetBeforeMerge = listLocalBranches(targetRepository, null);

        try {
            incoming = incoming(target, getRepoPath(sourceRepository), sourceBranch);
            // -u is passed to the pull only when the target did not have the source branch before
            // the merge.
            boolean update = !branchesInTargetBeforeMerge.contains(sourceBranch);
            checkOut(targetRepository, new ScmFileSet(target), true, targetBranch, null);
            pullFromUrl(target, sourceRepoPath, sourceBranch, lastRevision, update);

            // The merge partner is lastRevision when given, else the source branch name, or null
            // (hg picks the other head) when source and target branch are the same.
            String mergeWith = StringUtils.trimToNull(lastRevision);
            if (mergeWith == null) {
                mergeWith = sourceBranch.equals(targetBranch) ? null : sourceBranch;
            }
            boolean mergeSuccessful = simpleMerge(target, mergeWith);

            // even if the mergeSuccessful is false the status might be clean
            clean = status(target);

            if (!mergeSuccessful && !clean) {
                clean(targetRepository, targetBranch, branchHeadId, incoming);
                return null;
            }

            cleanCurrentBookmark(targetRepository);
            branchHeadBeforeCommit = getBranchHead(targetRepository, targetBranch, false, null);
        } catch (Exception ex) {
            clean(targetRepository, targetBranch, branchHeadId, incoming);
            return null;
        }

        try {
            if (!clean) {
                commit(targetRepository, new ScmFileSet(target), true, DEFAULT_MERGE_MESSAGE, userName, false);
            }
        } catch (ScmException ex) {
            clean(targetRepository, targetBranch, branchHeadId, incoming);
            return null;
        }
        // Pulls from the target's own location and forces the working copy back to targetBranch
        // with update -C.
        update(targetRepository, new ScmFileSet(target), false, targetBranch, null);

        setBookmark(target, getTagName(sourceRepository, sourceBranch, targetBranch), branchHeadBeforeCommit);
        return branchHeadId;
    }

    /**
     * Pulls only lastRevision and its ancestors from sourceRepoPath into repo; with update set, -u
     * also updates the working copy after the pull.
     */
    private void pullFromUrl(File repo, String sourceRepoPath, /* unused */
    String sourceBranch, String lastRevision, boolean update) throws ScmException {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.PULL.getCommand());
        cmd.add("-r");
        cmd.add(lastRevision);
        if (update) {
            cmd.add("-u");
        }
        cmd.add(sourceRepoPath);
        this.execute(cmd, repo);
    }

    /**
     * Uses hg tag -l, which creates a local, uncommitted tag, with -f so an existing tag of that
     * name is moved. Failures are only logged, so merge and fork go on without the marker.
     */
    private void setBookmark(File repo, String bookmark, String revision) {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.TAG.getCommand());
        cmd.add("-r");
        cmd.add(revision);
        cmd.add("-l");
        cmd.add("-f");
        cmd.add("--");
        cmd.add(bookmark);
        try {
            this.execute(cmd, repo);
        } catch (ScmException e) {
            logger.warn("Couldn't set tag <" + bookmark + "> to <" + revision + "> in <" + repo + ">", e);
        }
    }

    /**
     * Resolves any revision name to the full node id printed by {node}; returns null when hg fails
     * or prints nothing.
     */
    private String getLongChangesetId(File repo, String shortChangeSetId) {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.LOG.getCommand());
        cmd.add("-r");
        cmd.add(shortChangeSetId);
        cmd.add("--template");
        cmd.add("{node}");
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
        try {
            this.execute(cmd, repo, consumer, true, null, -1, true, null, null);
        } catch (ScmException e) {
            return null;
        }

        List<String> lines = consumer.getEntries();
        return lines != null && !lines.isEmpty() ? lines.get(0) : null;
    }

    /**
     * Updates the target to targetBranch, remembers its branches, incoming source commits and
     * head, pulls the source and tries an internal merge. If the pull or merge fails, the working
     * copy is diffed against tip with headers and every file section holding added or removed
     * conflict-marker lines is put into a name-sorted map. Afterwards, and also when an exception
     * occurs before it is rethrown, the target is restored with clean and, when the source branch
     * was new to it, by stripping that branch's pulled commits.
     */
    @Override
    public Map<String, String> findConflicts(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch,
            String lastRevision) throws ScmException {
        if (sourceRepository == null || targetRepository == null) {
            return null;
        }
        File repo = new File(getRepoPath(targetRepository));
        Map<String, String> result = new TreeMap<>();
        ScmFileSet fileSet = new ScmFileSet(repo);
        String branchHead = null;
        List<String> incoming = null;
        update(targetRepository, fileSet, true, targetBranch, null);
        List<ScmSymbol> targetBranches = listLocalBranches(targetRepository, null);
        try {
            boolean success = true;
            incoming = incoming(repo, getRepoPath(sourceRepository), sourceBranch);
            branchHead = getBranchHead(targetRepository, targetBranch, false, null);
            try {
                pullFromUrl(repo, getRepoPath(sourceRepository), sourceBranch, lastRevision, false);
            } catch (ScmException ex) {
                success = false;
            }

            String mergeWith = StringUtils.trimToNull(lastRevision);
            if (mergeWith == null) {
                mergeWith = sourceBranch.equals(targetBranch) ? null : sourceBranch;
            }
            if (success) {
                success = simpleMerge(repo, mergeWith);
            }

            if (!success) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // revision1 is null, so only "-r tip" is passed and the diff compares the working
                // copy, with its conflict markers, against tip.
                diff(targetRepository, fileSet, null, TIP, stream, true);

                StringBuilder diffBuilder = new StringBuilder();
                String lastFileName = null;
                boolean conflict = false;
                Scanner scanner = new Scanner(stream.toString());
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    // Each "diff" header starts a new section and the file name is its last space-
                    // or tab-separated token; e.g. "diff -r abc src/a.txt" gives "src/a.txt". The
                    // previous section is stored only when it held a marker line.
                    if (line.startsWith("diff")) {
                        if (lastFileName != null) {
                            if (conflict) {
                                result.put(lastFileName, diffBuilder.toString());
                            }
                            diffBuilder.setLength(0);
                        }
                        conflict = false;
                        String[] parts = line.split("[ \t]");
                        lastFileName = parts[parts.length - 1];
                    } else if (line.startsWith("+>>") || line.startsWith("-<<") || line.startsWith("->>") || line.startsWith("+<<")) {
                        conflict = true;
                    }
                    diffBuilder.append(line).append("\n");
                }
                // The last section has no following header, so it is checked after the loop.
                if (lastFileName != null) {
                    if (conflict) {
                        result.put(lastFileName, diffBuilder.toString());
                    }
                }
            }
        } catch (Throwable e) {
            clean(targetRepository, targetBranch, branchHead, incoming);
            try {
                // With the branch ascending log, the first matching change set is the earliest
                // pulled one on the source branch; stripping it also removes its descendants,
                // undoing the pull.
                if (!targetBranches.contains(sourceBranch)) {
                    List<ScmChangeSet> log = new ArrayList<>();
                    changeLog(sourceRepository, new ScmFileSet(repo), false, null, null, sourceBranch, null, log, -1);
                    for (ScmChangeSet cs : log) {
                        if (cs.getBranch() != null) {
                            if (cs.getBranch().equals(sourceBranch)) {
                                strip(repo, cs.getRevision());
                                break;
                            }
                        }
                    }
                }
            } catch (ScmException ex) {
                // Do nothing
            }

            throw e;
        }
        clean(targetRepository, targetBranch, branchHead, incoming);
        try {
            if (!targetBranches.contains(sourceBranch)) {
                List<ScmChangeSet> log = new ArrayList<>();
                changeLog(sourceRepository, new ScmFileSet(repo), false, null, null, sourceBranch, null, log, -1);
                for (ScmChangeSet cs : log) {
                    if (cs.getBranch() != null) {
                        if (cs.getBranch().equals(sourceBranch)) {
                            strip(repo, cs.getRevision());
                            break;
                        }
                    }
                }
            }
        } catch (ScmException ex) {
            // Do nothing
        }
        return result;
    }

    /**
     * Forces the working copy back to branch with update -C, then looks through the incoming lines
     * ("<node> <branches>*") for the first node on this branch that differs from branchHead and
     * strips it. An empty branches field leaves "<node> *", read as "default"; otherwise the
     * trailing "*" is cut, e.g. "ab12 feature*" gives "feature". Lines with more than one space,
     * such as branch names containing spaces, are skipped.
     */
    private void clean(ScmRepository repo, String branch, String branchHead, List<String> incoming) throws ScmException {
        File repositoryRoot = new File(getRepoPath(repo));
        ScmFileSet fileSet = new ScmFileSet(repositoryRoot);
        updateAfterPull(BasicCommands.UPDATE.getCommand(), repo, fileSet, true, branch, null);

        if (incoming == null) {
            return;
        }

        for (String head : incoming) {
            String[] parts = head.split(" ");
            if (parts.length != 2) {
                continue;
            }
            String br = parts[1];
            if (br.equals("*")) {
                br = "default";
            } else {
                // remove * postfix
                br = br.substring(0, br.length() - 1);
            }
            if (br.equals(branch)) {
                if (!branchHead.equals(parts[0])) {
                    strip(repositoryRoot, parts[0]);
                    break;
                }
            }
        }
    }

    /**
     * Runs hg strip, which removes the revision and all its descendants; "--" keeps a revision
     * starting with "-" from being read as an option.
     */
    private void strip(File repo, String revision) {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.STRIP.getCommand());
        cmd.add("--");
        cmd.add(revision);

        try {
            this.execute(cmd, repo, null, true, null, -1, true, null, null);
        } catch (ScmException e) {
            // this is called in exception, just ignore error
        }
    }

    /**
     * Lists the changesets that pulling fromUrl would bring in, optionally limited to one branch,
     * as "<node> <branches>*" lines; the trailing "*" keeps a separator when the branch field is
     * empty. The returned entries may be whatever the consumer collected before a failure.
     */
    public List<String> incoming(File repositoryRoot, String fromUrl, String branch) {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.INCOMING.getCommand());
        cmd.add("--template");
        cmd.add("{node} {branches}*\\n");
        if (branch != null) {
            cmd.add("-b");
            cmd.add(branch);
        }
        cmd.add(fromUrl);
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
        try {
            this.execute(cmd, repositoryRoot, consumer);
        } catch (ScmException e) {
            // errors are ignored, the entries collected so far are returned
        }
        return consumer.getEntries();
    }

    /**
     * --config ui.merge=internal:merge makes hg use its built-in merge, which writes conflict
     * markers into files instead of starting an external tool. Any failure, including unresolved
     * conflicts, returns false; a null target lets hg choose the other head.
     */
    private boolean simpleMerge(File repositoryRoot, String toMerge) {
        List<String> cmd = createHgCommand();
        cmd.add("--config");
        cmd.add("ui.merge=internal:merge");
        cmd.add(BasicCommands.MERGE.getCommand());

        if (toMerge != null) {
            cmd.add("--");
            cmd.add(toMerge);
        }

        try {
            this.execute(cmd, repositoryRoot, null, true, null, -1, true, null, null);
        } catch (ScmException ex) {
            return false;
        }

        return true;
    }

    /**
     * Runs a one-entry log for ref and returns its change set, or null when none was parsed; when
     * ref names a local branch, changeLog's branch range applies instead of a single revision.
     */
    private ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, /* unused */
    boolean calculateBranches, boolean hideWarning) throws ScmException {
        List<ScmChangeSet> cs = new ArrayList<ScmChangeSet>();
        changeLog(repository, fileSet, false, null, null, ref, null, cs, 1, hideWarning);
        if (cs == null || cs.size() == 0) {
            return null;
        }
        return cs.get(0);
    }

    /**
     * Warnings are hidden by default in this variant.
     */
    private ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, /* unused */
    boolean calculateBranches) throws ScmException {
        return getChangeSetForRef(repository, fileSet, ref, calculateBranches, true);
    }

    private boolean selfCheckOut(ScmRepository repository, File basePath) {
        String url = repository.getProviderRepository().toString();
        String path = StringUtils.stripEnd(StringUtils.substringAfter(url, "//").replace('\\', '/'), "/");
        path = path.replaceAll("/+", "/");
        if (path.equalsIgnoreCase(basePath.getAbsolutePath().replace('\\', '/'))) {
            if (!url.startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    private String getTagName(ScmRepository repo, String sourceBranch, String targetBranch) {
        return getRemoteNameForRepository(repo, sourceBranch, targetBranch);
    }

    /**
     * Filters ids by whether the branch contains them, keeping contained ids when removeContained
     * is false and the rest when it is true. The range query passes onlyNotMerged true, so merge
     * changesets in the range are left out and a merge id in ids counts as not contained on that
     * path.
     */
    public List<String> filterMergedObjectIds(ScmRepository repository, List<String> ids, String branch, boolean removeContained) throws ScmException {
        List<String> result = new ArrayList<>();
        if (ids == null || ids.size() <= 0) {
            return result;
        }
        String repoPath = getRepoPath(repository);
        File repo = new File(repoPath);
        String branchHead = getBranchHead(repository, branch, false, null);
        String first = ids.get(0);

        // if the branch contains the first id, it is enough to check the ids in the range
        // first..branch head, otherwise every given id is checked one by one
        boolean containsLast = containsRevision(repo, branch, first);
        if (containsLast) {
            List<String> inTarget = getObjectIdsInRange(repository, new ScmFileSet(repo), branchHead, first, branch, true, true, true);
            for (String id : ids) {
                boolean contains = inTarget.contains(id);
                if (contains) {
                    if (!removeContained) {
                        result.add(id);
                    }
                } else {
                    if (removeContained) {
                        result.add(id);
                    }
                }
            }
        } else {
            for (String id : ids) {
                boolean contains = containsRevision(repo, branch, id);
                if (contains) {
                    if (!removeContained) {
                        result.add(id);
                    }
                } else {
                    if (removeContained) {
                        result.add(id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prints the node only when revision exists and lies on branch; the result is true only if
     * that output equals revision exactly, so a short id gives false even when the changeset is on
     * the branch.
     */
    private boolean containsRevision(File repo, String branch, String revision) {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.LOG.getCommand());
        cmd.add("-r");
        cmd.add(revision);
        cmd.add("-b");
        cmd.add(branch);
        cmd.add("--template");
        cmd.add("{node}");
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);

        try {
            this.execute(cmd, repo, consumer, true, null, -1, true, null, null);
        } catch (ScmException e) {
            return false;
        }

        List<String> lines = consumer.getEntries();
        if (lines == null) {
            return false;
        }
        if (lines.contains(revision)) {
            return true;
        }
        return false;
    }

    /**
     * Tags come through findBranchOrTag, so the answer may come from the cache; a repository
     * without a tip tag cannot be forked.
     */
    @Override
    public boolean canFork(ScmRepository repository) {
        if (repository == null) {
            return false;
        }
        String repoPath = getRepoPath(repository);
        File repo = new File(repoPath);
        List<ScmSymbol> tags = findBranchOrTag(repo, null, "tag");
        ScmSymbol tip = null;
        for (ScmSymbol tag : tags) {
            if (tag.getName().equals(TIP)) {
                tip = tag;
                break;
            }
        }

        if (tip != null && !tip.getRevision().startsWith("000000")) {
            return true;
        }

        return false;
    }

    /**
     * Uses a reverse branch log with limit 1, so for a local branch the newest commit on it is
     * returned. A blank branch, a null repository or a failing log gives null; the failure is
     * logged as a warning.
     */
    @Override
    public ScmChangeSet findTopCommitOnBranch(ScmRepository repository, String branch) {
        branch = StringUtils.trimToNull(branch);
        if (repository == null || branch == null) {
            return null;
        }

        List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
        try {
            changeLog(repository, null, false, null, null, branch, null, result, 1, false, true);
        } catch (ScmException e) {
            logger.warn("Couldn't find top commit on <" + branch + "> in repository <" + repository + ">");
            return null;
        }

        if (!result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * hg branch only marks the working directory, and the branch comes into existence with the
     * commit that follows, made here with the message "new branch"; "--" keeps a name starting
     * with "-" from being read as an option.
     */
    public void createBranch(ScmRepository repo, String branch, /* unused */
    String startPoint) throws ScmException {
        File repository = new File(getRepoPath(repo));

        // create branch
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.BRANCH.getCommand());
        cmd.add("--");
        cmd.add(branch);
        this.execute(cmd, repository);

        // commit
        this.commit(repo, new ScmFileSet(repository), false, "new branch");
    }

    /**
     * The ancestor() revset yields the greatest common ancestor of both refs, printed as a full
     * node id; the entries list holds that id, or is empty when hg prints nothing.
     */
    public List<String> findMergeBase(File repo, String firstRef, String secondRef) throws ScmException {
        List<String> cmd = createHgCommand();
        cmd.add(BasicCommands.LOG.getCommand());
        cmd.add("-r");
        cmd.add("ancestor(" + quoteRevsetString(firstRef) + "," + quoteRevsetString(secondRef) + ")");
        cmd.add("--template");
        cmd.add("{node}");
        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
        this.execute(cmd, repo, consumer);

        List<String> lines = consumer.getEntries();
        return lines;
    }

    /**
     * Reads the full log of the branch once and keeps or drops each id by exact match against its
     * revisions; removeContained chooses which side is returned.
     */
    @Override
    public List<String> filterMergedObjectIds(ScmRepository repository, List<String> ids, String branch, boolean removeContained, String from)
            throws ScmException {
        List<String> result = new ArrayList<>();
        if (ids == null || ids.size() <= 0) {
            return result;
        }
        String repoPath = getRepoPath(repository);
        File repo = new File(repoPath);

        List<ScmChangeSet> changes = new ArrayList<>();
        changeLog(repository, new ScmFileSet(repo), false, null, null, branch, null, changes, -1);
        List<String> branchIds = new ArrayList<>();
        for (ScmChangeSet cs : changes) {
            branchIds.add(cs.getRevision());
        }
        for (String id : ids) {
            if (branchIds.contains(id)) {
                if (!removeContained) {
                    result.add(id);
                }
            } else {
                if (removeContained) {
                    result.add(id);
                }
            }
        }

        return result;
    }

    /**
     * Builds the marker tag name from the last path segment of the repository text and the branch
     * names; e.g. ".../repos/myrepo/" with "feature" and "default" gives REF_LAST_MERGED_PREFIX +
     * "myrepo-feature-default". A null branch leaves out its part.
     */
    @Override
    protected String getRemoteNameForRepository(ScmRepository repo, String sourceBranch, String targetBranch) {
        String sourceUrl = repo.toString();
        String remoteName = StringUtils.substringAfterLast(sourceUrl.endsWith("/") ? sourceUrl.substring(0, sourceUrl.length() - 1) : sourceUrl, "/");
        return REF_LAST_MERGED_PREFIX + remoteName + (sourceBranch == null ? "" : "-" + sourceBranch) + (targetBranch == null ? "" : "-" + targetBranch);
    }

    /**
     * Caches set here are shared by repository roots, listings and branch/tag lookups until
     * deleteTag empties them.
     */
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Trims the names, skips blank ones and runs one hg log with a quoted -r per name, printing
     * tab-separated fields: branch and tags, short node, full node, author, ISO date with seconds
     * and description. ScmShowRefsDataConsumer turns the lines into symbols. A count differing
     * from the requested names is only logged; a failing command gives an empty list.
     */
    protected List<ScmSymbol> getRevisionSymbolInformation(File repo, List<String> refNames) {
        List<String> refs = new ArrayList<>();
        if (refNames != null) {
            for (String r : refNames) {
                String nm = StringUtils.trimToNull(r);
                if (nm != null) {
                    refs.add(nm);
                }
            }
        }

        if (refs.isEmpty() == false) {
            List<String> cmd = createHgCommand();
            cmd.add("log");
            cmd.add("--template");
            cmd.add("'\t({branch}:{tags})\t{node|short}\t{node}\t{author}\t{date|isodatesec}\t{desc}\n'");
            for (String ref : refs) {
                cmd.add("-r");
                cmd.add(quoteRevsetString(ref));
            }

            ScmShowRefsDataConsumer infoConsumer = new ScmShowRefsDataConsumer(refs, ScmRepositoryType.hg);

            try {
                this.execute(cmd, repo, infoConsumer);
            } catch (ScmException ex) {
                logger.warn(ex.toString(), ex);
                return Collections.emptyList();
            }
            List<ScmSymbol> scmSymbols = infoConsumer.getSymbols();
            if (scmSymbols.size() != refNames.size()) {
                logger.warn("Found " + scmSymbols.size() + " symbols instead of " + refNames.size() + " searched for " + refNames + " and found " + scmSymbols);
            }
            return scmSymbols;
        }

        return Collections.emptyList();
    }

    @Override
    public boolean isBranchAndTagMetaSupported() {
        return true;
    }

    /**
     * Returns branch or tag symbols of a repository, or only those at commitId when one is given.
     * The cache key joins the absolute path, the kind and either the commit id or the repository
     * directory's modification time, so full listings are reread after that directory changes.
     * Cached empty lists are ignored. A kind starting with "tag" means tags; anything else, such
     * as "branch" or "branches", means branches.
     */
    protected List<ScmSymbol> findBranchOrTag(File repo, String commitId, final String branchOrTag) {
        commitId = StringUtils.trimToNull(commitId);
        String cacheKey = repo.getAbsolutePath() + ";" + branchOrTag + ";" + (commitId == null ? Long.toString(getLastModified(repo)) : commitId);

        Element element = cache == null ? null : cache.get(cacheKey);
        List<ScmSymbol> cachedBranches;
        if (element != null) {
            if (!(cachedBranches = ((List<ScmSymbol>) element.getObjectValue())).isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Returned branches from cache:" + cachedBranches);
                }
                return cachedBranches;
            }
        }

        final boolean isTag = branchOrTag.startsWith("tag");

        List<ScmSymbol> symbols = new ArrayList<>();

        if (commitId != null) {
            // For one commit, the symbol details for that commit are filtered down to tags or
            // branches only.
            Predicate filter = isTag ? ScmSymbolList.ONLY_TAGS : ScmSymbolList.ONLY_BRANCHES;
            symbols.addAll(getRevisionSymbolInformation(repo, Arrays.asList(commitId)));
            CollectionUtils.filter(symbols, filter);
        } else {
            final String branchesOrTags = isTag ? "tags" : "branches";

            List<String> cmd = createHgCommand();

            cmd.add(branchesOrTags);

            try {
                this.execute(cmd, repo, new OutputStreamLineConsumer() {
                    public void finished() {
                    }

                    public void consumeLine(String line) {
                        String branchName;
                        // hg branches and hg tags end lines with "rev:node", sometimes followed by
                        // a parenthesised state, so one or two trailing fields are removed; e.g.
                        // "old   3:ef01 (closed)" gives "old" and "v1   5:ab23" gives "v1". Names
                        // containing spaces survive because only the last fields are cut.
                        if (line.endsWith(")")) {
                            branchName = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(line, " "), " ").trim();
                        } else {
                            branchName = StringUtils.substringBeforeLast(line, " ").trim();
                        }

                        ScmSymbol branch = new ScmSymbol(branchName, isTag);
                        symbols.add(branch);
                    }
                });
            } catch (ScmException e) {
                return Collections.emptyList();
            }
        }

        List<ScmSymbol> detailedBranches = new ScmSymbolList();

        if (commitId == null) {
            if (symbols != null && !symbols.isEmpty()) {
                List<String> branchRevisions = new ArrayList<>(symbols.size());
                for (ScmSymbol branch : symbols) {
                    branchRevisions.add(branch.getName());
                }

                // The names from the list are looked up in one log call to get revisions, authors
                // and dates.
                detailedBranches = this.getRevisionSymbolInformation(repo, branchRevisions);
            }
        } else {
            if (symbols != null) {
                detailedBranches.addAll(symbols);
            }
        }

        // A copy is cached, so callers that modify the returned list do not change the cached one.
        if (cache != null) {
            cache.put(new Element(cacheKey, new ScmSymbolList(detailedBranches)));
        }
        return detailedBranches;
    }

    /**
     * File.lastModified returns 0 for a missing directory, so such repositories share a key until
     * the directory appears.
     */
    private long getLastModified(File repo) {
        File gitDir = new File(repo, ".hg");
        return gitDir.lastModified();
    }

    protected List<ScmSymbol> findBranch(File repo, String commitId) {
        return findBranchOrTag(repo, commitId, "branch");
    }

    /**
     * Both lookups use the commit-specific path of findBranchOrTag, so results are cached per
     * repository, kind and revision.
     */
    @Override
    public List<ScmSymbol> findSymbolsContainingCommit(ScmRepository repository, String revision) {
        String repoPath = getRepoPath(repository);
        File repo = new File(repoPath);
        // tags are added before branches, so they come first for the same revision
        List<ScmSymbol> symbols = new ArrayList<>();
        symbols.addAll(findBranchOrTag(repo, revision, "tag"));
        symbols.addAll(findBranchOrTag(repo, revision, "branches"));

        return symbols;
    }

    /**
     * Removes the tag with hg tag --force --remove; a blank tag or null repository does nothing.
     * The whole cache is cleared afterwards because tag lists and listings may now be stale.
     */
    @Override
    public void deleteTag(ScmRepository repository, String tag) throws ScmException {
        tag = StringUtils.trimToNull(tag);
        if (repository == null || tag == null) {
            return;
        }

        String repoPath = getRepoPath(repository);
        File repo = new File(repoPath);
        List<String> cmd = createHgCommand();

        cmd.add("tag");
        cmd.add("--force");
        cmd.add("--remove");
        cmd.add("--");
        cmd.add(tag);

        execute(cmd, repo);

        if (cache != null) {
            cache.removeAll();
        }
    }

    /**
     * Hands out the shared set held by the class, not a copy.
     */
    @Override
    public Set<String> getReservedNames() {
        return reservedNames;
    }
}
