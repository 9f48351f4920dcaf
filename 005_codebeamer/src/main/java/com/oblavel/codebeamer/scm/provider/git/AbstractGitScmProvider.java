/*
 * Base Git provider for the executable-based SCM framework: it builds and parses Git SCM URLs,
 * finds the last common revision between a parent and a fork repository, clears working copies,
 * and parses ref names. The actual Git operations (branch heads, merge base, cherry, fetch, change
 * logs, remote setup) are abstract, and the shared logic such as findLastCommonRevision and
 * initializeCbRemoteRefs is composed from them. URLs flow from getScmURL, which picks a transport,
 * into makeScmUrl, which produces an "scm:git:" string; makeProviderScmRepository turns a URL into
 * a GitScmProviderRepository. The relocate, add, commit and importFile overrides do nothing.
 */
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
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractGitScmProvider extends AbstractExeScmProvider<ScmRepository> {

	private static Logger logger = Logger.getLogger(AbstractGitScmProvider.class);

    public static final String USER_NAME = "user.name";
    public static final String USER_EMAIL = "user.email";
	protected static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * The static set holds only "master" and is handed out as is by getReservedNames.
	 */
	private static final Set<String> reservedNames = new HashSet<String>(Arrays.asList(new String[] {"master"}));

	public static final String EXECUTABLE_NAME = "git";

	/**
	 * The returned list is mutable and starts with the git executable path found by
	 * ExePaths.search, so callers append the subcommand and arguments after it.
	 */
	public static List<String> createGitBaseCommand() {
		final List<String> baseGitCommand = new ArrayList<String>(10);
		baseGitCommand.add(ExePaths.search(EXECUTABLE_NAME));
        return baseGitCommand;
    }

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
        // A missing port becomes -1, which makeScmUrl leaves out because it only appends positive
        // ports.
        int port = repository.getPort() == null ? -1 : repository.getPort().intValue();
        String transport = null;
        if (repository.getProtocol() != null) {
        	transport = repository.getProtocol();
        } else if (StringUtils.contains(repository.getRepositoryURL(), "://")) {
        	transport = StringUtils.substringBefore(repository.getRepositoryURL(), "://");
        } else {
        	transport = TransportType.FILE.getTypeName();
        }
        return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(),
            repository.getPassword(), repository.getHost(), port, includeModuleName ? repository.getSourcePackage() : null);
	}

    @Override
    public String makeScmUrl(String repository, String protocol, String username, String password, String host, int port, String module) {
		// Trims the repository, turns a blank one into null, and converts backslashes to slashes,
		// so "C:\repos\a" becomes "C:/repos/a".
		repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
        username = StringUtils.trimToNull(username);

        // A blank password is dropped, so credentials are only written when both a user and a
        // password are present.
        if (StringUtils.isBlank(password)) {
            password = null;
        }

        TransportType type = TransportType.findByTypeName(protocol);
		// For HTTP, HTTPS and GIT transports an empty host is replaced by "localhost".
		if (type != null && (type.equals(TransportType.HTTP) || type.equals(TransportType.HTTPS) || type.equals(TransportType.GIT))) {
			host = StringUtils.defaultIfEmpty(StringUtils.trimToNull(host), "localhost");
		}

        char separator = ':';
        StringBuilder buffer = new StringBuilder("scm:").append(getScmType()).append(separator);
        if (StringUtils.length(protocol) > 0 && !StringUtils.startsWith(repository, protocol)) {
            buffer.append(protocol).append(separator).append("//");
            if (type != null && !type.isLocal()) {
                if (username != null && password != null) {
                    buffer.append(username).append(':').append(password).append('@');
                }
                if (host != null) {
                    buffer.append(host);
                }
                if (port > 0) {
                    buffer.append(separator).append(port);
                }
            }
        }
        buffer.append(repository);

        return buffer.toString();
    }

	@Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		// no validation, any URL is accepted
	}

    @Override
    public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
        // An empty URL is rejected before any parsing.
        if (scmSpecificUrl.length() == 0) {
            throw new ScmRepositoryException("Invalid SCM URL");
        }
        // Backslashes are normalised first so the prefix checks below also match Windows-style
        // input.
        scmSpecificUrl = scmSpecificUrl.replace('\\', '/');
        try {
            ScmProviderRepository repository;
            // For file URLs, the scheme and "://" are cut off and only the path is kept, with no
            // user, password or host and port -1.
            if (scmSpecificUrl.startsWith(TransportType.FILE.getTypeName())) {
                String path = scmSpecificUrl.substring((TransportType.FILE.getTypeName() + "://").length());
                repository = new GitScmProviderRepository(path, TransportType.FILE.getTypeName(), null, null, null, -1);
            } else if (scmSpecificUrl.startsWith(TransportType.GIT.getTypeName())
            		|| scmSpecificUrl.startsWith(TransportType.HTTP.getTypeName())
            		|| scmSpecificUrl.startsWith(TransportType.HTTPS.getTypeName())
            		|| scmSpecificUrl.startsWith(TransportType.SSH.getTypeName())) {
                // Remote schemes are passed whole to GitScmProviderRepository; a
                // MalformedURLException from it is rethrown as ScmRepositoryException.
                repository = new GitScmProviderRepository(scmSpecificUrl);
            } else {
            	throw new ScmRepositoryException("Invalid SCM URL or protocol not supported");
            }
            return repository;
        } catch (MalformedURLException urlEx) {
            throw new ScmRepositoryException(urlEx);
        }
    }

	@Override
	protected boolean isUrlNeedsPublicAccess(String urlPrefix) {
		// Compares against the enum constant name of GIT, ignoring case, rather than its type
		// name.
		return StringUtils.startsWithIgnoreCase(urlPrefix, TransportType.GIT.name());
	}

	@Override
	public boolean isManageable() {
		return true;
	}

	@Override
	public List<String> getDefaultPushUrls() {
		return Config.getGitConfig().getMrPushUrl();
	}

	@Override
	public List<String> getDefaultPullUrls() {
		return Config.getGitConfig().getMrPullUrl();
	}

	@Override
	public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String branch) throws ScmException {
	    // Uses the same branch as both the target and the source.
	    return findLastCommonRevision(parent, fork, branch, branch);
	}

    @Override
    public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String targetBranch, String sourceBranch) throws ScmException {
        // Without both repositories there is no common revision.
        if (parent == null || fork == null) {
            return null;
        }
        String lastCommonRevision = null;
        if (parent != null && sourceBranch != null && targetBranch != null && fork != null) {
            // First attempt: the head of sourceBranch in the parent, read through the remote name
            // assigned to the fork for this branch pair, with fetch enabled; a non-null result
            // skips the fallback below.
            final String remName = getRemoteNameForRepository(fork, sourceBranch, targetBranch);
            lastCommonRevision = getBranchHead(parent, sourceBranch, true, remName);
        }

        if (lastCommonRevision == null) {
            File forkDir = new File(getRepoPath(fork));
            if (fork != null && targetBranch != null && sourceBranch != null) {
                List<ScmSymbol> forkBranches = listLocalBranches(fork, null);
                List<ScmSymbol> parentBranches = listLocalBranches(parent, null);
                // The fallback needs sourceBranch in the fork and targetBranch in the parent;
                // otherwise it returns null.
                if (!containsName(forkBranches, sourceBranch) || !containsName(parentBranches, targetBranch)) {
                    return null;
                }

                // When both branches exist in both repositories and differ, the merge base of
                // targetBranch and sourceBranch is computed inside the fork and its first entry is
                // used.
                if (containsName(parentBranches, sourceBranch) && containsName(forkBranches, targetBranch) && !sourceBranch.equals(targetBranch)) {
                    logger.info("Finding merge base for <" + sourceBranch + "> and <" + targetBranch + ">");
                    List<String> mergeBases = findMergeBase(forkDir, /*left*/targetBranch, /*right*/sourceBranch);
                    lastCommonRevision = mergeBases.get(0);
                } else {
                    // Otherwise the parent's targetBranch is fetched into the fork through a file
                    // URL of the parent's path, so it can be addressed as FETCH_HEAD.
                    String remoteUrl = "file://" + getRepoPath(parent).replace("\\", "/");
                    fetch(fork, remoteUrl, /*ref*/targetBranch);
                    logger.info("Using cherry to find the last common revision");
                    List<String> cherryResult = cherry(forkDir, "FETCH_HEAD", sourceBranch);
                    if (cherryResult != null && !cherryResult.isEmpty()) {
                        // If there are changes to cherry pick, take the first
                        // (chronologically oldest), its parent is the last
                        // common revision.
                        String oneAfterLastCommon = cherryResult.get(0);
                        // The merge base of FETCH_HEAD and the oldest unpicked commit is the
                        // revision just before that commit on the shared history.
                        List<String> bases = findMergeBase(forkDir, "FETCH_HEAD", oneAfterLastCommon);
                        if (bases != null && !bases.isEmpty()) {
                            lastCommonRevision = bases.get(0);
                        }
                    }
                    if (lastCommonRevision == null) {
                        // No commits to cherry pick, therefore the last commit
                        // on targetBranch (FETCH_HEAD) must be already
                        // contained in the merge base.

                        logger.info("Finding merge base for FETCH_HEAD and <" + sourceBranch + ">");
                        // The merge base might have multiple values if there are
                        // ambiguous merges on top of commits that could be seen
                        // as a merge base, just take the first.
                        List<String> basesAfterFetch = findMergeBase(forkDir, "FETCH_HEAD", sourceBranch);
                        if (basesAfterFetch != null && basesAfterFetch.size() > 0) {
                            lastCommonRevision = basesAfterFetch.get(0);
                        }
                    }
                }
            }
        }

        // The result is null when neither the branch head nor any merge base was found.
        logger.info("Using lastCommonRevision <" + lastCommonRevision + ">");
        return lastCommonRevision;
    }

    @Override
    public final void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate,
        Date endDate, String branch, ScmChangeLogHandler handler, boolean calculateBranches) throws ScmException {
        // The eight-argument form always includes merged changes.
        getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, handler, calculateBranches, true);
    }

    public abstract void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate,
        Date endDate, String branch, ScmChangeLogHandler handler, boolean calculateBranches, boolean includeMerged) throws ScmException;

	@Override
	public boolean isDistributed() {
		return true;
	}

	@Override
	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
		// Runs only when a .git directory exists under the root; otherwise the working copy is
		// left untouched.
		File gitDir = new File(workingCopyRoot, getScmSpecificFilename());
		if (gitDir.isDirectory()) {
			try {
				// Every top-level entry except the .git directory (matched case-insensitively) is
				// removed, keeping the repository data so it can be checked out again.
				File[] localFiles = workingCopyRoot.listFiles();
				// delete all files and directories except .git
				for (int i = 0; i < localFiles.length; i++) {
					if (localFiles[i].isDirectory()) {
						if (!localFiles[i].getName().equalsIgnoreCase(getScmSpecificFilename())) {
							FileUtils.deleteDirectory(localFiles[i]);
						}
					} else {
						localFiles[i].delete(); // delete files
					}
				}

				// gc is a hook that is called after the files are removed; it does nothing unless
				// a subclass overrides it.
				gc(repository, workingCopyRoot);

				logger.info("Cleanup <" + repository.getProviderRepository().toString() + "> in directory <" + workingCopyRoot.getAbsolutePath().replace('\\', '/') + ">");
			} catch (IOException ex) {
				throw new ScmException(ex);
			}
		}
	}

    protected void gc(ScmRepository repository, File localRoot) {
	    // does nothing by default
	}

    @Override
    public abstract List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String startRev, String endRev,
        String branch, boolean recursive, boolean onlyNotMerged, boolean includeBranches) throws ScmException;

    @Override
    public abstract String getBranchHead(ScmRepository repository, String branchName, boolean fetch, String remoteName) throws ScmException;

    public abstract List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs,
        String presetBranchName, boolean includeAll, boolean onlyNotMerged, boolean includeAuthorEmail) throws ScmException;

    public abstract boolean updateServerInfo(File repoDir, String userName, String userEmail) throws IOException;

    public abstract ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, boolean recursive,
        boolean fullDetails) throws ScmException;

	@Override
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String presetBranchName,
	    boolean onlyNotMerged, boolean includeAuthorEmail) throws ScmException {

	    // The six-argument form always passes includeAll as false.
	    return getChangeLogForRefs(repository, fileSet, refs, presetBranchName, false, onlyNotMerged, includeAuthorEmail);
	}

	@Override
	public void relocate(final ScmRepository repository, ScmFileSet fileSet, final boolean createAllPathElements, final String toURL) throws ScmException  {
	}

	@Override
	public void add(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive, final String message, final boolean binary) throws ScmException {
	}

	@Override
	public void commit(final ScmRepository repository, final ScmFileSet fileset, final boolean recursive, final String commitMessage) throws ScmException {
	}

	@Override
	public void importFile(final ScmRepository repository, final ScmFileSet fileSet, boolean recursive, final String message, final boolean useGlobalIgnores) throws ScmException {
	}

	@Override
	public Map<String, Object> getProperties(final ScmRepository repository, final ScmFileSet fileSet, final String revisionName) throws ScmException {
	    // No properties are provided for Git; callers get null.
	    return null;
	}

	protected abstract List<String> findMergeBase(File repoDir, String fromRef, String toRef) throws ScmException;

	@Override
    public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, final String branchToCheckout, ScmEventHandler handler) throws ScmException {
        // Update is done as a plain checkout of the requested branch.
        checkOut(repository, fileSet, recursive, branchToCheckout, handler);
    }

    @Override
    public String getDefaultBranchOrTag(boolean isBranch) {
        // Branches default to "master" and tags to "HEAD".
        return isBranch ? "master" : "HEAD";
    }

	@Override
	public Set<String> getReservedNames() {
		return reservedNames;
	}

	/**
	 * Returns the part after the prefix, or null if ref is null, does not start with the prefix,
	 * or leaves only blanks; e.g. "refs/heads/feature/x" with "refs/heads/" gives "feature/x",
	 * while "refs/heads/" alone gives null.
	 */
	public static String getRefWithoutPrefix(String ref, String prefix) {
	    String name = null;
	    if (ref != null && ref.startsWith(prefix)) {
	        name = StringUtils.removeStart(ref, prefix);
            if (StringUtils.isBlank(name)) {
                name = null;
            }
	    }
	    return name;
	}

	/**
	 * Extracts the branch name from a ref-name, or null if it's not a branch.
     */
	public static String getBranchName(String ref) {
	    return getRefWithoutPrefix(ref, "refs/heads/");
	}

    public static String getTagName(String ref) {
        return getRefWithoutPrefix(ref, "refs/tags/");
    }

    /**
     * A ref counts as a branch only when something non-blank follows "refs/heads/".
     */
    public static boolean isBranch(String ref) {
        return getBranchName(ref) != null;
    }

    /**
     * A ref counts as a tag only when something non-blank follows "refs/tags/".
     */
    public static boolean isTag(String ref) {
        return getTagName(ref) != null;
    }

	/**
	 * For each local branch of the fork, a remote ref is set in the parent's directory under the
	 * fork's remote name for that branch, pointing at the parent's own head of that branch, read
	 * without fetching.
	 */
	protected void initializeCbRemoteRefs(ScmRepository fork, ScmRepository parent) throws ScmException {
        List<ScmSymbol> branches = listLocalBranches(fork, null);
        for (ScmSymbol branch : branches) {
            String branchName = branch.getName();
            setRemoteTo(new File(getRepoPath(parent)), getRemoteNameForRepository(fork, null, branchName), branchName,
                getBranchHead(parent, branchName, false, null));
        }
    }

    /**
     * A null list gives false and null entries are skipped; name must not be null, because equals
     * is called on it.
     */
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

    protected abstract void setRemoteTo(File repoDir, String remoteName, String branchName, String revision) throws ScmException;

    public abstract void fetch(ScmRepository repository, String remoteUrl, String branch) throws ScmException;

    protected abstract List<String> cherry(File repoDir, String upstream, String head) throws ScmException;

    @Override
    public DiffCapabilities getDiffCapabilities() {
        return new DiffCapabilities(false, true, false);
    }

    /**
     * Hook for writing a Git variable; the default ignores the call.
     */
    protected void setVar(File repo, String varName, String value, boolean global) {
	    // does nothing by default
	}

    /**
     * Hook for reading a Git variable; the default always returns null.
     */
    protected String getVar(File repo, String varName, boolean global) {
        // does nothing by default
        return null;
    }
}
