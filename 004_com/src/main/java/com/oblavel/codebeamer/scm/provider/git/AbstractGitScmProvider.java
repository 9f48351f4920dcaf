package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.binding.message.MessageResolver;

/**
 * Git command line implemetation of {@link ScmProvider}
 *
 */
public abstract class AbstractGitScmProvider extends AbstractExeScmProvider {
    /**
     * Logger for this class
     */
    private static Logger logger = Logger.getLogger(AbstractGitScmProvider.class);

    private static final String GIT_URL_SUFFIX = "/git/";
    public static final String USER_NAME = "user.name"; // Git user.name, with dot
    public static final String USER_EMAIL = "user.email"; // Git user.email, with dot
    protected static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * "master" is reserved because it is also the default branch returned by
     * getDefaultBranchOrTag.
     */
    private static final Set<String> reservedNames = new HashSet<String>(Arrays.asList("master"));

    public static enum GitTransportType {
        GIT("git", false, 9418),
        HTTP("http", false, 80),
        HTTPS("https", false, 443),
        /**
         * FILE has no default port, so getDefaultPort returns null for it.
         */
        FILE("file", true),
        SSH("ssh", false, 22);

        private String typeName = null;
        private boolean local = false;
        private Integer defaultPort;

        public String getTypeName() {
            return typeName;
        }

        public boolean isLocal() {
            return local;
        }

        /**
         * @return the defaultPort
         */
        public Integer getDefaultPort() {
            return defaultPort;
        }

        /**
         * Names are compared case-sensitively; an unknown or null name gives null, and callers
         * treat that as a non-local transport without a default host.
         */
        public static GitTransportType findByTypeName(String findName) {
            if (findName != null) {
                GitTransportType[] types = values();
                for (GitTransportType type : types) {
                    if (findName.equals(type.getTypeName())) {
                        return type;
                    }
                }
            }

            return null;
        }

        private GitTransportType(String typeName, boolean local) {
            this.typeName = typeName;
            this.local = local;
        }

        private GitTransportType(String typeName, boolean local, int port) {
            this.typeName = typeName;
            this.local = local;
            this.defaultPort = port;
        }
    }

    /**
     * Existing extra directories are put at the front of the executable search path before git is
     * looked up, so they take precedence. Note that this changes the shared ExePaths for every
     * later search.
     */
    public static List<String> createGitBaseCommand(List<File> additionalLocations) {
        if (additionalLocations != null) {
            for (File location : additionalLocations) {
                if (location != null && location.isDirectory()) {
                    ExePaths.add(0, location);
                }
            }
        }

        List<String> cmd = new ArrayList<String>();
        // On Windows the git.cmd wrapper is searched instead of the git binary.
        cmd.add(ExePaths.search(Common.isWinPlatform() ? "git.cmd" : "git"));
        return cmd;
    }

    public static List<String> createGitBaseCommand(File additionalLocation) {
        List<File> additionalLocations = new ArrayList<>(1);
        additionalLocations.add(additionalLocation);
        return createGitBaseCommand(additionalLocations);
    }

    public static List<String> createGitBaseCommand() {
        return createGitBaseCommand((List<File>) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canImportDump() {
        return true;
    }

    @Override
    public String getScmSpecificFilename() {
        return ".git";
    }

    @Override
    public String getScmType() {
        return ScmRepositoryType.git.name();
    }

    @Override
    public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
        int port = (repository.getPort() == null ? -1 : repository.getPort().intValue());
        String transport = null;
        // An explicit protocol wins; otherwise the scheme is taken from the URL text before "://",
        // and a URL without a scheme is treated as a local file path.
        if (repository.getProtocol() != null) {
            transport = repository.getProtocol();
        } else {
            if (StringUtils.contains(repository.getRepositoryURL(), "://")) {
                transport = StringUtils.substringBefore(repository.getRepositoryURL(), "://");
            } else {
                transport = GitTransportType.FILE.getTypeName();
            }
        }

        return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port,
                includeModuleName ? repository.getSourcePackage() : null);
    }

    @Override
    public String makeScmUrl(String repository, String protocol, String username, String password, String host, int port, String module) {

        // Backslashes become forward slashes so Windows paths build the same URL as Unix paths; a
        // blank repository becomes null.
        repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
        username = StringUtils.trimToNull(username);
        if (StringUtils.isBlank(password)) {
            password = null;
        }

        // Only the network transports HTTP, HTTPS and GIT get "localhost" as the default host; SSH
        // and FILE keep whatever host was given, even null.
        GitTransportType type = GitTransportType.findByTypeName(protocol);
        if (type != null
                && (type.equals(GitTransportType.HTTP) || type.equals(GitTransportType.HTTPS) || type.equals(GitTransportType.GIT))) {
            host =
                    StringUtils.defaultIfEmpty(StringUtils.trimToNull(host),
                            "localhost");
        }

        final char separator = ':';
        StringBuilder buffer = new StringBuilder("scm:");
        // <scmType>:
        buffer.append(getScmType());
        buffer.append(separator);

        if (StringUtils.length(protocol) > 0 && !StringUtils.startsWith(repository, protocol)) {
            // [<protocol>:]//[<user>[:<password>]@]<host>[:port]/</path/to/repository>
            buffer.append(protocol);
            buffer.append(separator);
            buffer.append("//");

            if (type != null && !type.isLocal()) {
                // User and password are emitted only as a pair; a user without a password is
                // dropped entirely.
                if (username != null && password != null) {
                    buffer.append(username);
                    buffer.append(separator);
                    buffer.append(password);
                    buffer.append('@');
                }

                if (host != null) {
                    buffer.append(host);
                }

                if (port > 0) {
                    buffer.append(separator);
                    buffer.append(port);
                }
            }
        }

        buffer.append(repository);

        return buffer.toString();
    }

    @Override
    public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
    }

    @Override
    public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {

        // A null URL throws NullPointerException here rather than ScmRepositoryException.
        if (scmSpecificUrl.length() == 0) {
            throw new ScmRepositoryException("Invalid SCM URL");
        }

        scmSpecificUrl = scmSpecificUrl.replace('\\', '/');

        try {
            if (scmSpecificUrl.startsWith(GitTransportType.FILE.getTypeName())) {
                String path = scmSpecificUrl.substring((GitTransportType.FILE.getTypeName() + "://").length());
                ScmProviderRepository repository = new GitScmProviderRepository(path, GitTransportType.FILE.getTypeName(), null, null, null, -1);
                return repository;
            } else if (scmSpecificUrl.startsWith(GitTransportType.GIT.getTypeName())
                    || scmSpecificUrl.startsWith(GitTransportType.HTTP.getTypeName())
                    || scmSpecificUrl.startsWith(GitTransportType.HTTPS.getTypeName())
                    || scmSpecificUrl.startsWith(GitTransportType.SSH.getTypeName())) {
                ScmProviderRepository repository = new GitScmProviderRepository(scmSpecificUrl);
                return repository;
            }
        } catch (MalformedURLException urlEx) {
            throw new ScmRepositoryException(urlEx);
        }

        throw new ScmRepositoryException("Invalid SCM URL or protocol not supported");
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.scm.provider.ScmProvider#isManageable()
     */
    @Override
    public boolean isManageable() {
        return true;
    }

    /**
     * Gets default push URLs (given to developer for cloning for first time).
     * @see com.oblavel.codebeamer.scm.provider.AbstractScmProvider#getDefaultPushUrls()
     */
    @Override
    public List<String> getDefaultPushUrls() {
        // Configured push URLs are returned as they are when they validate; otherwise one SSH URL
        // on the server host is built from the default user and the "/git/" suffix.
        if (validateUrls(Config.getGitConfig().getMrPushUrl())) {
            return Config.getGitConfig().getMrPushUrl();
        }

        StringBuilder url = new StringBuilder("ssh://");
        url.append(DEFAULT_CB_USERNAME);
        url.append("@");
        url.append(Config.getLocationURL().getHostName());
        url.append(GIT_URL_SUFFIX);
        return Collections.singletonList(url.toString());
    }

    /**
     * Gets default pull URLs (for developer).
     * @see com.oblavel.codebeamer.scm.provider.AbstractScmProvider#getDefaultPullUrls()
     */
    @Override
    public List<String> getDefaultPullUrls() {
        if (validateUrls(Config.getGitConfig().getMrPullUrl())) {
            return Config.getGitConfig().getMrPullUrl();
        }

        // The git daemon URL states the port only when it differs from the default git port.
        if (Config.getGitConfig().isDaemonStart()) {
            StringBuilder url = new StringBuilder(GitTransportType.GIT.getTypeName());
            url.append("://");
            url.append(Config.getLocationURL().getHostName());
            if (GitScmProviderRepository.DEFAULT_PORT != Config.getGitConfig().getDaemonPort()) {
                url.append(":");
                url.append(Config.getGitConfig().getDaemonPort());
            }

            return Collections.singletonList(url.toString());
        }

        // Without configured pull URLs or a running daemon, developers pull over the same SSH URL
        // they push to.
        return getDefaultPushUrls();
    }

    @Override
    public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String branch) throws ScmException {
        // The same branch name serves as both the target in the parent and the source in the fork.
        return findLastCommonRevision(parent, fork, branch, branch);
    }

    @Override
    public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String targetBranch, String sourceBranch)
            throws ScmException {
        // This early return makes the later null checks on parent and fork always true.
        if (parent == null || fork == null) {
            return null; // We cannot find the last common revision between the repositories
        }

        String lastCommonRevision = null;

        // CHECK WHETHER THERE IS A REMOTE REF IN THE CODEBEAMER'S REPOSITORY
        if (parent != null && sourceBranch != null && targetBranch != null && fork != null) {
            // DOES THE REMOTE IN CODEBEAMER's REPOSITORY CONTAINS THE FORK
            lastCommonRevision = getBranchHead(parent, sourceBranch, true, getRemoteNameForRepository(fork, sourceBranch, targetBranch));
        }

        // LET'S ASK THE MERGE AND CHERRY-PICK
        if (lastCommonRevision == null) {
            File forkDir = new File(getRepoPath(fork));

            if (fork != null && targetBranch != null && sourceBranch != null) {
                List<ScmSymbol> forkBranches = listLocalBranches(fork, null);
                List<ScmSymbol> parentBranches = listLocalBranches(parent, null);
                // Without the source branch in the fork or the target branch in the parent, no
                // common revision can exist, so null is returned.
                if (!containsName(forkBranches, sourceBranch) || !containsName(parentBranches, targetBranch)) {
                    return null;
                }

                // A direct merge base is used only when both branches exist in both repositories
                // and are different; mergeBases.get(0) then assumes at least one base was found.
                if (containsName(parentBranches, sourceBranch) && containsName(forkBranches, targetBranch) && !sourceBranch.equals(targetBranch)) {
                    logger.info("Finding merge base for <" + sourceBranch + "> and <" + targetBranch + ">");
                    // Both branches are available in both repositories, so the merge base can be computed directly
                    List<String> mergeBases = findMergeBase(forkDir, targetBranch, sourceBranch);
                    lastCommonRevision = mergeBases.get(0);
                } else {
                    // Create a full repo URL from the repo path
                    String remoteUrl = "file://" + getRepoPath(parent).replace("\\", "/");

                    // Fetch the target branch of the parent into the fork
                    fetch(forkDir, remoteUrl, targetBranch);

                    logger.info("Using cherry to find the last common revision");
                    // The first commit cherry lists is used as "one after the last common" commit,
                    // and the merge base of FETCH_HEAD with it is taken as the answer. The order
                    // of fetch, cherry and then merge-base matters because both later steps read
                    // FETCH_HEAD.
                    List<String> cherryResult = cherry(forkDir, "FETCH_HEAD", sourceBranch);
                    if (cherryResult != null && !cherryResult.isEmpty()) {
                        String oneAfterLastCommon = cherryResult.get(0);
                        List<String> bases = findMergeBase(forkDir, "FETCH_HEAD", oneAfterLastCommon);
                        if (bases != null && !bases.isEmpty()) {
                            lastCommonRevision = bases.get(0);
                        }
                    }

                    // Fall back to the merge base of the fetched head and the source branch
                    if (lastCommonRevision == null) {
                        logger.info("Finding merge base for FETCH_HEAD and <" + sourceBranch + ">");
                        List<String> basesAfterFetch = findMergeBase(forkDir, "FETCH_HEAD", sourceBranch);
                        if (basesAfterFetch != null && basesAfterFetch.size() > 0) {
                            lastCommonRevision = basesAfterFetch.get(0);
                        }
                    }
                }
            }
        }

        logger.info("Using lastCommonRevision <" + lastCommonRevision + ">");
        return lastCommonRevision;
    }

    @Override
    public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
            String branch, boolean calculateBranches) throws ScmException {
        return getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, calculateBranches, true);
    }

    /**
     * Gets change log for a repository and invoke the given changelog handler on each chengeset
     *
     * @param repository The SCM repository.
     * @param fileSet The set of files.
     * @param recursive {@code true} if recurse, <code>false</code> otherwise.
     * @param startDate From date.
     * @param endDate Until date.
     * @param branch The name of the branch to query the changelog for, if {@code null} the current HEAD (checked out) branch will be used
     * @param handler The changelog handler.
     * @param calculateBranches Whether calculate the names of the branches where the revision is merged back
     */
    public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch,
            ScmChangeLogHandler handler, boolean calculateBranches) throws ScmException {
        getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, handler, calculateBranches, true);
    }

    public abstract void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
            String branch, ScmChangeLogHandler handler, boolean calculateBranches, boolean computeChangedFiles) throws ScmException;

    @Override
    public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
            String branch, boolean calculateBranches, boolean computeChangedFiles) throws ScmException {
        // The handler collects every entry into a list in callback order; finished() needs no
        // action.
        final List<ScmChangeSet> changeSet = new ArrayList<ScmChangeSet>();
        getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, new ScmChangeLogHandler() {
            @Override
            public void handleLogEntry(ScmChangeSet logEntry) {
                changeSet.add(logEntry);
            }

            @Override
            public void finished() {
            }
        }, calculateBranches, computeChangedFiles);
        return changeSet;
    }

    @Override
    public boolean isDistributed() {
        return true;
    }

    @Override
    public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
        File gitDir = new File(workingCopyRoot, getScmSpecificFilename());
        // Cleanup runs only inside a git working copy. Everything next to .git is deleted, with
        // .git matched ignoring case, and then gc runs, so the repository data remains.
        if (gitDir.isDirectory()) {
            try {
                File[] localFiles = workingCopyRoot.listFiles();
                // listFiles() can return null on an I/O error, which would throw
                // NullPointerException here. A failed delete of a plain file is ignored.
                for (int i = 0; i < localFiles.length; i++) {
                    if (localFiles[i].isDirectory()) {
                        if (!localFiles[i].getName().equalsIgnoreCase(getScmSpecificFilename())) {
                            FileUtils.deleteDirectory(localFiles[i]);
                        }
                    } else {
                        localFiles[i].delete();
                    }
                }

                gc(repository, workingCopyRoot);
                logger.info("Cleanup <" + repository.getProviderRepository().toString() + "> in directory <"
                        + workingCopyRoot.getAbsolutePath().replace('\\', '/') + ">");
            } catch (IOException ex) {
                throw new ScmException(ex);
            }
        }
    }

    protected void gc(ScmRepository repository, File localRoot) {
        // No garbage collection by default
    }

    /**
     * Gets object ids (file changes) in the given fileSet in the given [startRef, endRef] interval.
     * The endRef's own change should be included, its parents changes not necessarily, dependent on the convenience of the git command
     *
     * @param repository the given repository
     * @param fileSet the given fileSet
     * @param startRef the ref to start from, if null <code>endRef</code>'s parent will be used as start
     * @param endRef the ref to finish at
     * @param branch the branch to include in graph (or tag), null means HEAD will be used
     * @param recursive {@code true} if recurse, <code>false</code> otherwise
     * @param includeMerges {@code true} whether this command should list merge commits too
     * @param reverse {@code true} Output the commits chosen in reverse order.
     * @return the list of changed files (there could exists duplicates)
     * @throws ScmException when there is an communication exception
     */
    @Override
    public abstract List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String startRef, String endRef, String branch, boolean recursive, boolean includeMerges, boolean reverse) throws ScmException;

    @Override
    public abstract String getBranchHead(ScmRepository repository, String branch, boolean fetchFirst, String remoteName)
            throws ScmException;

    /**
     * Gets changes for the given object ids - this call is potentially much faster
     * than getting the full change log for a branch and filtering afterwards.
     *
     * @param repository the given repository
     * @param fileSet the given fileSet (from getRunPackages)
     * @param refs The list of object IDs to find the changesets for
     * @param presetBranchName The required preset branch name, null if none
     * @param fullHistory {@code true} for the --full-history git option
     * @param onlyNotMerged {@code true} if those commits should not be included which were merged to the repository branch specified
     * @return The list of changesets with changed files (see {@link ScmChangeSet#getChangedFiles()}, {@link ScmChangedFile#getOid()}) and
     *         sorted on commit time, the latest commit on top, may be empty if there is no change
     * @throws ScmException When there are IO problems
     */
    public abstract List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs,
            String presetBranchName, boolean fullHistory, boolean onlyNotMerged) throws ScmException;

    /**
     * Relauch git-update-server-info within the given repo.
     *
     * @param repoDir {@link File} The directory to update the server for
     * @param userName {@link String} The session user name, used by GIT SCM implementation
     * @param password {@link String} The session password, used by GIT SCM implementation
     * @return {@code true} if the update succeeded, {@code false} if not
     * @throws IOException When the generated file with the servers credentials cannot be written
     */
    public abstract boolean updateServerInfo(File repoDir, String userName, String password) throws IOException;

    public abstract ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref,
            boolean computeChangedFiles) throws ScmException;

    /**
     * Gets changes for the given object ids - this call is potentially much faster
     * than getting the full change log for a branch and filtering afterwards.
     *
     * @param repository the given repository
     * @param fileSet the given fileSet (from getRunPackages)
     * @param refs The list of object IDs to find the changesets for
     * @param presetBranchName The required preset branch name, null if none
     * @param onlyNotMerged {@code true} to include only commits which were not merged to the repository branch
     * @return The list of changesets with changed files (see {@link ScmChangeSet#getChangedFiles()}, {@link ScmChangedFile#getOid()}) and
     *         sorted on commit time, the latest commit on top, may be empty if there is no changes
     *
     * @throws ScmException When there are IO problems
     */
    @Override
    public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String presetBranchName,
            boolean onlyNotMerged) throws ScmException {
        return getChangeLogForRefs(repository, fileSet, refs, presetBranchName, false, onlyNotMerged);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
        // Ignore request
    }

    @Override
    public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
        // Ignore request
    }

    @Override
    public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
        // Ignore request
    }

    @Override
    public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores)
            throws ScmException {
        // Ignore request
    }

    @Override
    public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
        // Ignore request
        return null;
    }

    @Override
    public void ping(ScmRepository repository) throws ScmException {
        // Ignore request
    }

    /**
     * Returns the list of merge-base commits for the given two refs.
     * Useful when you need the topological orders of the commits, if you need more commits you need to call repeatedly this method on the parents
     * @param repoDir The repository directory
     * @param firstRef Can be a branch ref or a parent commit ID
     * @param secondRef Can be a branch ref or a parent commit ID
     * @return The list of merged commits, may be empty
     */
    protected abstract List<String> findMergeBase(File repoDir, String firstRef, String secondRef) throws ScmException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler)
            throws ScmException {
        // We just do the same as checkOut
        checkOut(repository, fileSet, recursive, tag, handler);
    }

    @Override
    public MessageResolver isAvailable() {
        // Git is reported unsupported on Windows unless development mode is on; null means
        // available.
        if (Common.isWinPlatform() && !Config.isDevelopmentMode()) {
            return NOT_SUPPORTED_ON_WINDOWS;
        }

        return null;
    }

    @Override
    public String getDefaultBranchOrTag() {
        return "master";
    }

    @Override
    public Set<String> getReservedNames() {
        return AbstractGitScmProvider.reservedNames;
    }

    public static boolean isTag(String ref) {
        ref = StringUtils.trimToNull(ref);
        // A blank ref means HEAD, which is never a tag.
        if (ref == null) {
            return false; // HEAD
        }

        return ref.startsWith("refs/tags/");
    }

    /**
     * For each local branch of the fork, the parent gets a remote ref pointing at the parent's
     * current head of that branch. findLastCommonRevision later reads these refs.
     */
    protected void initializeCbRemoteRefs(ScmRepository fork, ScmRepository parent) throws ScmException {
        // Let's create a remote ref in codebeamer's repository for all branches
        List<ScmSymbol> branches = listLocalBranches(fork, null);
        // The source-branch argument is null here, while findLastCommonRevision passes the source
        // branch, so the remote name is built from different inputs in the two places.
        for (ScmSymbol branch : branches) {
            String branchName = branch.getName();
            setRemoteTo(new File(getRepoPath(parent)),
                    getRemoteNameForRepository(fork, null, branchName),
                    branchName,
                    getBranchHead(parent, branchName, false, null));
        }
    }

    private static boolean containsName(List<ScmSymbol> symbols, String name) {
        if (symbols != null) {
            for (ScmSymbol symbol : symbols) {
                if (symbol != null && name.equals(symbol.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract void setRemoteTo(File repoDir, String remoteName, String branch, String revision) throws ScmException;

    protected abstract void fetch(File repoDir, String remoteUrl, String branch) throws ScmException;

    protected abstract List<String> cherry(File repoDir, String upstream, String branch) throws ScmException;

    @Override
    public ScmProvider.DiffCapabilities getDiffCapabilities() {
        return new ScmProvider.DiffCapabilities(false, true, false);
    }

    @Override
    protected void setVar(File repo, String varName, String value, boolean global) {
        // Does nothing by default
    }

    @Override
    protected String getVar(File repo, String varName, boolean global) {
        // Does nothing by default
        return null;
    }
}
