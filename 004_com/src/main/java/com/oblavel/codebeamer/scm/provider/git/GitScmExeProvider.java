/*
 * Runs the command-line git executable to serve repository operations: listing trees, reading logs
 * and diffs, cat and blame, merging and conflict checks between a fork and its parent, forking,
 * branch and tag management, and bundle import. Almost every method builds an argument list from
 * createGitBaseCommand, appends a subcommand, passes ref arguments through checkRevisionArgument,
 * and hands the list to the inherited execute with a consumer whose captured lines are parsed
 * here. Commit history flows through log, which prints each commit between separator lines for
 * parseCommits and parseCommit to turn into ScmChangeSet objects. An optional ehcache instance
 * memoizes listings, change logs, common revisions and symbol lists under keys built from the .git
 * directory path and its modification time, and branch or tag deletion clears it completely.
 * Directory listing and branch info are delegated to GitScmJavaProvider where configured.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmShowRefsDataConsumer;
import com.oblavel.codebeamer.scm.provider.ScmSubmodule;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.util.FileUtils;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;

/**
 * An <code>ScmProvider</code> implementation using command line git.
 */
public class GitScmExeProvider extends AbstractGitScmProvider {
	/** Class logger. */
	private static final Logger logger = Logger.getLogger(GitScmExeProvider.class);

	/** Conflict marker for git. */
	private static final String CONFLICT_MARKER = "in both";

	/**
	 * Pattern for the --since and --until arguments of log; k prints the hour as 1 to 24 and m
	 * prints the minute without zero padding.
	 */
	private static final String GIT_DATE_FORMAT = "yyyy-MM-dd_k:m";
	/**
	 * Printed by log as the last line of every commit's pretty format; parseCommits closes the
	 * buffered commit whenever a line starts with it.
	 */
	private static final String GIT_COMMIT_SEPARATOR = "###";
	/**
	 * Filled with the deleted name and then "branch" or "tag", so deleting branch feature first
	 * backs it up under refs/hidden/feature-branch-cb-backup.
	 */
	private static final String BRANCH_TAG_BACKUP_NAME_PATTERN = "refs/hidden/%s-%s-cb-backup";

	/**
	 * Minimum git version that isAvailable hands to isVersionSupported together with the output of
	 * git --version.
	 */
	public static final String LEAST_REQUIRED_GIT_VERSION = "1.7.5";

	/**
	 * Number of newest commits logBranch reads from a branch when no start commit is given.
	 */
	private static final int LOG_DEPTH = 3000;

	/**
	 * Searched for in the error output of merge-tree; when present, mergeInMemory reports the
	 * named file as conflicting instead of parsing the tree diff.
	 */
	private static final CharSequence BINARY_WARNING = "Cannot merge binary files";

	// cache ehcache
	private Cache cache;

	// list directory entries via jgit
	private boolean useJgitList = true;

	/**
	 * Character set used for git output, read from configuration for the git repository type.
	 */
	@Override
	protected String getCharsetName() {
		return Config.getSCCCharaterEncoding(ScmRepositoryType.git.name());
	}

	/**
	 * Ref prefixes and special ref names joined into git arguments; getBranchHead, for example,
	 * turns branch dev into refs/heads/dev, or into refs/remotes/origin/dev when the remote origin
	 * is asked for.
	 */
	private class Constants {
		static final String MERGE_HEAD = "MERGE_HEAD";
		static final String R_HEADS = "refs/heads/";
		static final String R_TAGS = "refs/tags/";
		static final String FETCH_HEAD = "FETCH_HEAD";
		static final String HEAD = "HEAD";
		static final String MASTER = "master";
		static final String R_REMOTES = "refs/remotes/";
		static final String ZERO_ID = "00000000000000000000";
	}

	/**
	 * Lists the changes associated with a commit. If the commit has multiple
	 * parents, only the changes from the first parent are considered.
	 *
	 * @param workdir
	 *            the directory that contains the git repository
	 * @param revision
	 *            the revision of the commit
	 * @param parents
	 *            the revisions of the parent commits
	 * @param fileSet
	 *            the file set to include in the list
	 * @return a collection of change file information
	 * @throws ScmException
	 *             if changed files collection fails for some reason
	 *
	 * @see ScmFileSet
	 * @see ScmChangeFile
	 */
	private Collection<ScmChangeFile> getChangeFilesForCommit(File workdir, String revision, String[] parents, ScmFileSet fileSet, boolean recursive)
			throws ScmException {
		// The pretty format prints only a blank line in place of each commit header, so with -1
		// the consumer sees just the name-status lines of the single newest commit, following
		// first parents only.
		List<String> cmd = createGitBaseCommand();
		cmd.add("log");
		cmd.add("--pretty=\"%n\"");
		cmd.add("--name-status");
		cmd.add("--first-parent");
		cmd.add("-1");
		cmd.add(checkRevisionArgument(revision));

		// The consumer gathers ScmChangeFile entries into a set, so duplicate entries collapse;
		// the set is copied into a list for the caller.
		ScmGitLogConsumer consumer = new ScmGitLogConsumer(revision, parents, fileSet);
		execute(cmd, workdir, consumer);
		Set<ScmChangeFile> changeFiles = consumer.getChangeFiles();
		if (logger.isDebugEnabled()) {
			logger.debug(changeFiles.size() + " changed files found");
		}
		return new ArrayList<ScmChangeFile>(changeFiles);
	}

	/**
	 * A null result, rather than an empty map, tells the caller that one of the repositories was
	 * missing; otherwise keys are conflicting paths and values the conflicting diff text.
	 */
	@Override
	public Map<String, String> findConflicts(final ScmRepository sourceRepository, final String sourceBranch, final ScmRepository targetRepository, final String targetBranch,
			String lastRevision) throws ScmException {
		if ((sourceRepository == null) || (targetRepository == null)) {
			return null;
		}

		File repo = getRepoFile(targetRepository);
		// The source repository is fetched through a file URL; backslashes become forward slashes
		// so a Windows path forms a valid URL.
		String remoteUrl = "file://" + getRepoPath(sourceRepository).replace("\\", "/");

		// Tracked files with local changes are gathered before fetching; untracked entries are
		// left out by cleanCheck.
		List<String> dirt = cleanCheck(repo);
		if ((dirt != null) && (dirt.size() > 0)) {
			try {
				// try to stash the local changes
				if (!updateServerInfo(repo, Constants.R_HEADS + targetBranch, null)) {
					// updateServerInfo makes sure HEAD exists and runs git stash; only when that
					// fails are the dirty paths returned, each mapped to null, in place of
					// conflicts.
					logger.warn("Worktree is dirty in <" + repo + ">:" + dirt);
					Map<String, String> r = new HashMap<String, String>();
					for (String d : dirt) {
						r.put(d, null);
					}
					return r;
				}
			} catch (IOException e) {
				// An IOException from the stash attempt is answered the same way: every dirty path
				// mapped to null.
				Map<String, String> r = new HashMap<String, String>();
				for (String d : dirt) {
					r.put(d, null);
				}
				return r;
			}
		}

		// Fetching leaves the tip of the source branch in FETCH_HEAD of the target repository,
		// which becomes the other merge side unless a last revision is given.
		fetch(repo, remoteUrl, sourceBranch);

		final String mergeWith = lastRevision != null ? lastRevision : Constants.FETCH_HEAD;
		// merge-base --all can report several bases, for instance after criss-cross merges; each
		// is tried in turn and the first one producing conflicts is returned.
		List<String> mergeBases = findMergeBase(repo, targetBranch, mergeWith);
		if (mergeBases != null) {
			for (String mergeBase : mergeBases) {
				mergeBase = StringUtils.trimToNull(mergeBase);
				if (mergeBase != null) {
					logger.info("Checking conflicts with merge base <" + mergeBase + ">");
					// merge-tree computes the merge result without touching the worktree, index or
					// any ref of the target repository.
					final Map<String, String> conflicting = mergeInMemory(repo, mergeBase, targetBranch, mergeWith);

					if ((conflicting != null) && (conflicting.size() > 0)) {
						logger.info("Conflicts found in <" + repo + "> on branch <" + targetBranch + "> when merging with <" + mergeWith + ">:" + conflicting);
						return conflicting;
					}
				}
			}
		}
		// An empty map means no merge base produced conflicts, which also covers the case where no
		// common ancestor exists.
		return Collections.emptyMap();
	}

	/**
	 * Fetches the source branch into the target repository and merges it into the checked-out
	 * target branch, returning the target head from before the merge, or null when either
	 * repository is missing or the merge failed and was aborted.
	 */
	@Override
	public String merge(final ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision, String userName,
			String email) throws ScmException {
		if ((sourceRepository == null) || (targetRepository == null)) {
			return null;
		}
		// Remote name chosen by the superclass for this source and target pair; its
		// remote-tracking ref for sourceBranch is moved to the merged revision once the merge
		// succeeds.
		String remoteName = getRemoteNameForRepository(sourceRepository, sourceBranch, targetBranch);
		File repo = getRepoFile(targetRepository);
		// Read before fetching and merging, so the returned id is the target branch tip as it
		// stood before this merge.
		String branchHeadId = getBranchHead(targetRepository, targetBranch, false, null);
		String remoteUrl = "file://" + getRepoPath(sourceRepository).replace("\\", "/");

		fetch(repo, remoteUrl, sourceBranch);

		String mergeWith = lastRevision != null ? lastRevision : Constants.FETCH_HEAD;
		// git merge works on the checked-out branch, so the target branch must be checked out
		// before merging.
		switchTo(repo, targetBranch);

		// store the original merge author & email
		String originalUserName = getVar(repo, "user.name", false);
		// The originals are read before being overwritten; a null from getVar makes the finally
		// block unset the variable instead of writing a value.
		String originalMail = getVar(repo, "user.email", false);
		try {
			setVar(repo, "user.name", userName, false);
			setVar(repo, "user.email", email, false);
			// The merge commit is authored with the requested identity because the
			// repository-local user.name and user.email were just set.
			mergeToHead(repo, mergeWith);
			// Records sourceBranch as merged up to mergeWith under
			// refs/remotes/<remote>/<sourceBranch>, the same ref setMerged moves.
			setRemoteTo(repo, remoteName, sourceBranch, mergeWith);
		} catch (Exception ex) {
			logger.warn("Exception while merging in <" + repo + ">, aborting", ex);
			abortMerge(repo);
			return null;
		} finally {
			// set back the original merge author & email
			setVar(repo, "user.name", originalUserName, false);
			setVar(repo, "user.email", originalMail, false);
		}
		// A remaining MERGE_HEAD means the merge stopped before committing; it is aborted and null
		// returned, so callers treat it like a failed merge.
		final String mergeHead = getMergeHead(repo);
		if (mergeHead != null) {
			logger.warn("Found " + Constants.MERGE_HEAD + " in <" + repo + "> after merge, aborting");
			abortMerge(repo);
			return null;
		}
		return branchHeadId;
	}

	/**
	 * Clones the parent into the fork's directory, creates a local branch for every remote branch,
	 * and lets the superclass record the parent's refs in the fork; null arguments do nothing.
	 */
	@Override
	public void fork(final ScmRepository parent, final ScmRepository fork) throws ScmException {
		if ((parent == null) || (fork == null)) {
			return;
		}
		GitScmProviderRepository src = (GitScmProviderRepository) parent.getProviderRepository();
		GitScmProviderRepository dst = (GitScmProviderRepository) fork.getProviderRepository();
		String target = dst.toString();
		if (target.startsWith("file://")) {
			target = target.replace("file://", "");
		}
		File cloneDir = new File(target);

		String sourceUrl = src.toString();
		if (sourceUrl.startsWith("file://")) {
			sourceUrl = sourceUrl.replace("file://", "");
		}
		clone(sourceUrl, cloneDir, false);
		createTrackingBranches(cloneDir);
		initializeCbRemoteRefs(fork, parent);
	}

	/**
	 * Initializes a non-bare git repository at the given directory and returns an ScmRepository
	 * pointing at it through a file URL; a null path yields null.
	 */
	public ScmRepository createLocalRepository(final File path) throws ScmException {
		if (path == null) {
			return null;
		}
		// Backslashes are normalized so the file URL is well formed on Windows; ':' is the
		// separator handed to makeProviderScmRepository.
		String dir = path.getAbsolutePath().replace('\\', '/');
		String repositoryPath = GitTransportType.FILE.getTypeName() + "://" + dir;
		final ScmProviderRepository providerRepository = makeProviderScmRepository(repositoryPath, ':');
		final ScmRepository repository = new ScmRepository(getScmType(), providerRepository);

		// The repository object is built before git init runs; when init throws, no repository is
		// returned.
		initRepository(path, false);

		return repository;
	}

	/**
	 * Restores a git bundle into a freshly initialized repository, one ref at a time, advancing
	 * the progress monitor once per imported ref.
	 */
	public void importDump(final File repositoryRoot, final File dumpFile, final ProgressMonitor progressMonitor) throws ScmException {
		if (repositoryRoot == null || dumpFile == null || !dumpFile.isFile()) {
			logger.warn("RrepositoryRoot <" + repositoryRoot + ">, dumpFile <" + dumpFile + "> is null or dumpFile doesn't exist");
			return;
		}

		initRepository(repositoryRoot, false);

		// Each line from bundle list-heads has the form "<id> <ref>".
		final List<String> heads = getHeadsFromDump(repositoryRoot, dumpFile);
		if ((heads != null) && (heads.size() != 0)) {
			logger.info("Found " + heads.size() + "in <" + dumpFile + ">: " + heads);
			Map<String, String> headsToIds = new HashMap<String, String>();
			for (String head : heads) {
				if (head != null) {
					// Only lines with exactly two space-separated parts are kept; "1a2b
					// refs/heads/master" maps refs/heads/master to 1a2b, and a duplicate ref keeps
					// its last id.
					String[] parts = head.split(" ");
					if (parts.length == 2) {
						headsToIds.put(parts[1], parts[0]);
					}
				}
			}

			String masterRef = Constants.R_HEADS + Constants.MASTER;

			// master first
			if (headsToIds.containsKey(masterRef)) {
				// master is pulled first, which checks it out into the empty worktree; later refs
				// are fetched without a checkout.
				pullBranchFromDump(repositoryRoot, dumpFile, Constants.MASTER);
				// update progress
				if (progressMonitor != null) {
					progressMonitor.incrementCounter();
				}
			}

			// more branches
			for (String head : headsToIds.keySet()) {
				// HEAD, master (already imported) and remote-tracking refs are skipped; every
				// other branch and tag ref is fetched into a ref of the same name.
				if (!head.equals(Constants.HEAD) && !head.equals(masterRef) && !head.startsWith(Constants.R_REMOTES)) {
					fetchBranchFromDump(repositoryRoot, dumpFile, head);
					// update progress
					if (progressMonitor != null) {
						progressMonitor.incrementCounter();
					}
				}
			}

			// checkout HEAD
			if (headsToIds.containsKey(Constants.HEAD)) {
				// HEAD is checked out with no paths, and only when the bundle listed it; it does
				// not advance the progress counter.
				checkout(repositoryRoot, Constants.HEAD, Collections.<String> emptyList());
			}
		} else {
			logger.warn("No heads found in <" + dumpFile + ">");
		}
	}

	/**
	 * Lists the contents of a git repository.
	 *
	 * @param repository
	 *            the repository definition
	 * @param fileSet
	 *            the repository sub path to list
	 * @param sourceTag
	 *            the tag or branch to list from the repository
	 * @return a collection of directory entries
	 * @throws ScmException
	 *             on any error
	 *
	 * @see #createGitBaseCommand()
	 */
	public List<ScmDirEntry> list(ScmRepository repository, final ScmFileSet fileSet, boolean recursive, String sourceTag, final boolean withDetails) throws ScmException {
		final long beginTime = System.currentTimeMillis();
		// A cached listing for the same repository, path, tag and detail flag skips git
		// altogether.
		List<ScmDirEntry> dirEntries = super.getCachedList(cache, repository, fileSet, sourceTag, withDetails);
		if (dirEntries == null) {
			if (useJgitList) {
				GitScmJavaProvider provider = GitScmJavaProvider.instance();
				// With the default useJgitList the jgit-based provider builds the listing, and its
				// result is still cached below under the same key.
				dirEntries = provider.list(repository, fileSet, recursive, sourceTag, withDetails);
			} else {
				dirEntries = new ArrayList<ScmDirEntry>();

				String tag = StringUtils.trimToNull(sourceTag);
				// A short name other than HEAD is qualified as refs/heads/ when a local branch
				// matches it and as refs/tags/ otherwise; names containing a slash pass unchanged.
				if ((tag != null) && (!tag.contains("/")) && (!tag.equals(Constants.HEAD))) {
					List<ScmSymbol> branches = listLocalBranches(repository, null);
					tag = branches.contains(tag) ? Constants.R_HEADS + tag : Constants.R_TAGS + tag;
				}
				// by default, we list the master
				else if (tag == null) {
					tag = Constants.R_HEADS + Constants.MASTER;
				}

				String path = "";
				// Only the first path of the file set is listed; the added trailing slash makes
				// ls-tree list the directory's contents rather than the directory entry itself, so
				// "src" becomes "src/".
				if ((fileSet != null) && (fileSet.getFileList() != null) && (fileSet.getFileList().size() > 0)) {
					path = fileSet.getFileList().get(0);
					if (!path.endsWith("/")) {
						path = path + "/";
					}
				}

				final File repositoryRoot = getRepoFile(repository);

				// Paths in the returned entries are relative to the repository root, not to the
				// listed directory.
				dirEntries = lsTree(repositoryRoot, path, tag, recursive);

				if (withDetails) {
					// Runs one git log per entry, setting each entry's revision to the last commit
					// that touched its path.
					getLastCommitIdForPaths(repositoryRoot, tag, dirEntries);
				}
				// Log results are memoized by commit id, so entries last changed by the same
				// commit cost one git log; without details an immutable empty map is used and
				// never written.
				final Map<String, List<ScmChangeSet>> seenRevisions = withDetails ? new HashMap<String, List<ScmChangeSet>>() : Collections.EMPTY_MAP;
				for (final ScmDirEntry entry : dirEntries) {
					String name = entry.getRelativePath();
					// The display name is the last path segment, so src/main/App.java gets the
					// name App.java.
					if (name.contains("/")) {
						name = StringUtils.substringAfterLast(name, "/");
					}
					entry.setName(name);
					if (withDetails) {
						final String commitId = entry.getRevision();
						List<ScmChangeSet> cs = seenRevisions.get(commitId);
						if (cs == null) {
							// A log limited to one commit and started at the commit id returns
							// that commit itself.
							cs = log(repositoryRoot, null, null, null, commitId, 1, false);
							if (cs != null) {
								seenRevisions.put(commitId, cs);
							}
						}
						if ((cs != null) && !cs.isEmpty()) {
							final ScmChangeSet commit = cs.get(0);
							if (commit != null) {
								// A missing author is shown as "unknown"; the revision is replaced
								// by the one the log reports.
								entry.setAuthor(commit.getAuthor() != null ? commit.getAuthor() : "unknown");
								entry.setCommitMessage(commit.getMessage());
								entry.setRevision(commit.getRevision());
								entry.setDate(commit.getDate());
							}
						}
					}
				}
			}
			// Both listing paths store their result under the key used for the lookup above.
			super.putCachedList(cache, repository, fileSet, sourceTag, dirEntries, withDetails);
		}
		if (logger.isDebugEnabled()) {
			long elapsedTime = System.currentTimeMillis() - beginTime;
			logger.debug("List elapsed: " + NumberFormat.getInstance().format(elapsedTime) + " ms.");
		}
		return dirEntries;
	}

	/**
	 * Writes the diff between two revisions to dst; a null stream, a missing revision or identical
	 * revisions write nothing.
	 */
	public void diff(ScmRepository repository, final ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean includeHeader) throws ScmException {
		if (dst == null) {
			return;
		}
		if ((revision1 == null) || (revision2 == null) || revision1.equals(revision2)) {
			return;
		}

		File repositoryRoot = getRepoFile(repository);

		// A null file set diffs the whole tree.
		String diff = diff(repositoryRoot, (fileSet == null) ? null : fileSet.getFileList(), revision1, revision2, dst);

		if (!includeHeader) {
			// ignore binary case like @@ -0,0 +1 @@
			String gitMsg = findBinaryLine(diff);
			// A binary diff found before any hunk is replaced by its "Binary files" line prefixed
			// with three asterisks; otherwise the inherited removeHeaderFromDiff strips the file
			// header.
			if (gitMsg != null) {
				diff = "***" + gitMsg;
			} else {
				diff = removeHeaderFromDiff(diff);
			}
		}

		if (diff != null) {
			try {
				// Output is always encoded as UTF-8, whatever getCharsetName returns.
				dst.write(diff.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new ScmException(e);
			} catch (IOException e) {
				throw new ScmException(e);
			}
		}
	}

	private String diff(final File repositoryRoot, List<String> fileList, final String revision1, final String revision2, final OutputStream dst) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("diff");
		if ((revision1 != null) && (revision2 != null)) {
			// The range rev1..rev2 is one argument; only rev1 is checked, since rev2 follows the
			// dots and cannot start the argument.
			cmd.add(checkRevisionArgument(revision1) + ".." + revision2);
		}
		// --no-prefix drops the a/ and b/ prefixes from paths in the file headers.
		cmd.add("--no-prefix");

		if ((fileList != null) && (fileList.size() > 0)) {
			// "--" separates paths from revisions so a path is never read as a ref.
			cmd.add("--");
			cmd.addAll(fileList);
		}

		DiffOutputStream buf = new DiffOutputStream();
		// Output is captured in a DiffOutputStream and decoded as UTF-8 below.
		execute(cmd, repositoryRoot, null, true, null, -1, false, buf, null);
		try {
			final String diff = buf.toString("UTF-8");
			return diff;
		} catch (UnsupportedEncodingException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * Parses the diff output to determine whether the current changes are
	 * binary.
	 *
	 * @param diff
	 *            the diff output
	 * @return the "Binary files" line, or null if the diff isn't binary
	 */
	private String findBinaryLine(String diff) {
		// Scanning stops at the first line starting with '@', since a hunk header means a textual
		// diff; only a "Binary files" line before that is returned.
		Scanner sc = new Scanner(diff);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			if (line.startsWith("@")) {
				return null;
			}
			if (line.startsWith("Binary files")) {
				return line;
			}
		}
		return null;
	}

	/**
	 * Gets the change log associated with a git repository.
	 *
	 * @param repository
	 *            the git repository definition
	 * @param fileSet
	 *            the file set to include in the change log
	 * @param recursive
	 *            whether to include sub-directories in the change log
	 * @param startDate
	 *            the starting date to consider
	 * @param endDate
	 *            the end date to consider
	 * @param branch
	 *            the branch name
	 * @param handler
	 *            handles each change set entry.
	 * @throws ScmException
	 *             on any error
	 *
	 * @see #createGitBaseCommand()
	 */
	@Override
	public void getChangeLog(ScmRepository repository, final ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler handler,
			boolean calculateBranches, boolean computeChangedFiles) throws ScmException {
		// Both a file set and a repository are required; without them the handler is not called at
		// all, not even finished.
		if ((fileSet == null) || (repository == null)) {
			return;
		}
		File repositoryRoot = getRepoFile(repository);

		// A base path in the file set replaces the repository directory, including in the cache
		// key.
		if (fileSet.getBasePath() != null) {
			repositoryRoot = fileSet.getBasePath();
		}
		List<String> fileList = fileSet.getFileList();
		// Caching applies only to a single path with no branch calculation and no changed files;
		// the key looks like "/repos/x/.git;<mtime>;changeLog;src/A.java;master".
		boolean canCache = cache != null && !calculateBranches && !computeChangedFiles && fileList != null && fileList.size() == 1;

		String cacheKey = null;
		if (canCache) {
			cacheKey = getLastModifiedKey(repositoryRoot) + ";changeLog;" + fileList.get(0) + ";" + branch;
		}
		List<ScmChangeSet> changes = null;
		if (canCache) {
			Element element = cache.get(cacheKey);
			if (element != null) {
				changes = (List<ScmChangeSet>) element.getObjectValue();
			}
		}
		if (changes == null) {
			changes = log(repositoryRoot, startDate, endDate, fileSet.getFileList(), branch, -1, computeChangedFiles);
			if (calculateBranches) {
				addBranchInfo(repository, changes);
			}
			if (canCache) {
				// A copy is cached, separate from the list walked by the handler loop below.
				cache.put(new Element(cacheKey, new ArrayList<ScmChangeSet>(changes)));
			}
		}
		// Null entries are skipped; finished is called once after all entries, also when none were
		// found.
		for (final ScmChangeSet c : changes) {
			if (c != null) {
				handler.handleLogEntry(c);
			}
		}

		handler.finished();
	}

	/**
	 * Caches the superclass's result under the modification keys of both repositories plus both
	 * branch names; null repositories yield null.
	 */
	@Override
	public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String targetBranch, String sourceBranch) throws ScmException {
		if ((parent == null) || (fork == null)) {
			return null;
		}
		final File parentRoot = getRepoFile(parent);
		final File forkRoot = getRepoFile(fork);
		// Because both .git modification times are in the key, a change to either repository leads
		// to a fresh computation.
		String cacheKey = getLastModifiedKey(parentRoot) + ";" + getLastModifiedKey(forkRoot) + ";findLastCommonRevision;" + targetBranch + ";" + sourceBranch;
		String lastCommonRevision = null;
		if (cache != null) {
			Element element = cache.get(cacheKey);
			if (element != null) {
				lastCommonRevision = (String) element.getObjectValue();
			}
		}
		// A cached null reads the same as a miss, so null results are recomputed on every call.
		if (lastCommonRevision == null) {
			lastCommonRevision = super.findLastCommonRevision(parent, fork, targetBranch, sourceBranch);
			if (cache != null) {
				cache.put(new Element(cacheKey, lastCommonRevision));
			}
		}
		return lastCommonRevision;
	}

	/**
	 * Runs git cherry up down and returns the ids of commits in down that have no equivalent
	 * change in up.
	 */
	@Override
	protected List<String> cherry(final File repo, final String up, final String down) throws ScmException {
		List<String> cmd = createGitBaseCommand();
		cmd.add("cherry");
		cmd.add(checkRevisionArgument(up));
		cmd.add(checkRevisionArgument(down));

		GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		execute(cmd, repo, consumer);
		final List<String> result = new ArrayList<String>();
		final List<String> lines = consumer.getLines();
		if ((lines == null) || lines.isEmpty()) {
			return result;
		}
		for (String cr : lines) {
			// Lines marked '+' name commits without an equivalent upstream; '-' lines are dropped,
			// so "+ 1a2b" yields "1a2b".
			if (cr.startsWith("+")) {
				result.add(StringUtils.trim(cr.substring(1)));
			}
		}
		return result;
	}

	/**
	 * Resolves the tip commit of a local branch, or of a remote-tracking branch under remoteName
	 * when remote is true; null when the branch or repository is missing.
	 */
	@Override
	public String getBranchHead(final ScmRepository repository, String branchName, final boolean remote, final String remoteName) throws ScmException {
		if ((repository == null) || (branchName == null)) {
			return null;
		}
		if (!remote) {
			branchName = Constants.R_HEADS + branchName;
		} else {
			branchName = Constants.R_REMOTES + remoteName + "/" + branchName;
		}
		File repo = getRepoFile(repository);
		// The extra true suppresses warnings for a missing branch; an empty log then yields null.
		final List<ScmChangeSet> log = log(repo, null, null, null, branchName, 1, false, true);
		if ((log != null) && (log.size() > 0)) {
			final ScmChangeSet zeroth = log.get(0);
			if (zeroth != null) {
				return zeroth.getRevision();
			}
		}
		return null;
	}

	/**
	 * Returns the commit for ref, with changed files, or null; with a file set it is the newest
	 * commit reachable from ref that touched those files.
	 */
	@Override
	public ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, boolean calculateBranches) throws ScmException {
		if ((repository == null) || (ref == null)) {
			return null;
		}
		File repo = getRepoFile(repository);
		List<String> files = null;
		if (fileSet != null) {
			files = fileSet.getFileList();
		}

		List<ScmChangeSet> changesets = log(repo, null, null, files, ref, 1, true);
		if (calculateBranches) {
			// Branch names are filled in by the jgit-based provider.
			GitScmJavaProvider.instance().addBranchInfo(repository, changesets);
		}
		if ((changesets != null) && (changesets.size() > 0)) {
			return changesets.get(0);
		} else {
			return null;
		}
	}

	/**
	 * True only when lastRevision, or the source branch head if none is given, exists in the
	 * target repository and the target branch contains it.
	 */
	@Override
	public boolean isMerged(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch, String lastRevision) throws ScmException {
		if ((source == null) || (target == null)) {
			return false;
		}
		logger.info("Checking merge status <" + source + "," + sourceBranch + "," + target + "," + targetBranch + "," + lastRevision + ">");

		File targetRepo = getRepoFile(target);

		// seek the head of source branch if lastrevision isn't defined
		if (lastRevision == null) {
			// The head is read from the source repository but must also exist in the target
			// repository for the check to pass.
			lastRevision = getBranchHead(source, sourceBranch, false, null);
		}

		// A revision unknown to the target makes log fail and return an empty list, which yields
		// false.
		List<ScmChangeSet> log = log(targetRepo, null, null, null, lastRevision, 1, true);
		logger.info("log result <" + log + ">");
		if ((log == null) || (log.size() == 0)) {
			return false;
		}
		// The newest commit reachable from lastRevision is itself, so this compares the resolved
		// full id with the given text; a short or symbolic name does not match and yields false.
		if (!log.get(0).getRevision().equals(lastRevision)) {
			return false;
		}

		// Branches containing the revision are read without consulting the cache, so refs changed
		// since the last listing are seen; the result is still stored in the cache.
		List<ScmSymbol> branches = listLocalTagsOrBranches(targetRepo, ScmSymbolList.ONLY_BRANCHES, lastRevision, false);
		if ((branches == null) || (branches.size() == 0)) {
			return false;
		}
		if (!branches.contains(targetBranch)) {
			return false;
		}
		return true;
	}

	/**
	 * Lists commit ids between the two object ids through listObjectIds; any git failure, as well
	 * as a null id, gives an empty list.
	 */
	@Override
	public List<String> getObjectIdsInRange(final ScmRepository repository, final ScmFileSet fileSet, final String newObjectId, final String oldObjectId, final String branch,
			final boolean onlyNotMerged, final boolean inclusive, final boolean filterBranch) {
		List<String> objectRangeIds = new ArrayList<String>();
		logger.info("Old id <" + oldObjectId + ">, new id <" + newObjectId + ">");

		if ((oldObjectId == null) || (newObjectId == null)) {
			return objectRangeIds;
		}

		// Equal ids form an empty range; inclusive asks for that single id.
		if (oldObjectId.equals(newObjectId)) {
			if (inclusive) {
				objectRangeIds.add(oldObjectId);
			}
			return objectRangeIds;
		}
		File repo = getRepoFile(repository);
		try {
			objectRangeIds = listObjectIds(repo, branch, oldObjectId, newObjectId, onlyNotMerged, inclusive, filterBranch);
		} catch (ScmException e) {
			// no-op
		}

		return objectRangeIds;
	}

	/**
	 * Accepts a bundle only if git bundle verify passes and list-heads reports at least one ref
	 * ending in HEAD.
	 */
	@Override
	public boolean validateDumpFile(final File f) throws ScmException {
		if (f != null && f.exists()) {
			if (!verifyBundle(f)) {
				return false;
			}
			try {
				// createTempFile, delete and mkdirs turn a unique temporary file name into an
				// empty directory to run list-heads in.
				File tmpDir = File.createTempFile("cbtmp", "dir");
				tmpDir.delete();
				tmpDir.mkdirs();

				List<String> heads = getHeadsFromDump(tmpDir, f);
				if (heads == null) {
					return false;
				}
				// we should get at least a head
				boolean containsHead = false;
				// The file is valid only if some listed ref ends with HEAD.
				for (String ref : heads) {
					if (ref != null && ref.endsWith("HEAD")) {
						containsHead = true;
					}
				}
				return containsHead;
			} catch (IOException e) {
				throw new ScmException(e);
			}
		}
		return false;
	}

	/**
	 * Runs git bundle verify inside a throwaway empty repository, since verify needs a repository
	 * to run in.
	 */
	private boolean verifyBundle(File bundle) {
		File f = null;
		try {
			f = File.createTempFile("cb-git", "tmp");
			FileUtils.delete(f);
			f.mkdirs();
			initRepository(f, false);
			List<String> command = createGitBaseCommand();

			command.add("bundle");
			command.add("verify");
			command.add(bundle.getAbsolutePath());

			try {
				execute(command, f);
				// Reaching here means execute raised no ScmException for the verify run.
				return true;
			} catch (ScmException ex) {
				// failed
				logger.warn(ex);
				return false;
			}
		} catch (Exception e) {
			// Only a failing verify rejects the file; errors while preparing the temporary
			// repository let it pass, leaving validateDumpFile's head check to decide.
			logger.warn(e);
			// on any other error, simply let the file pass
			return true;
		} finally {
			if (f != null) {
				try {
					FileUtils.delete(f);
				} catch (IOException e) {
					// no-op
				}
			}
		}
	}

	/**
	 * Splits ids by membership in the commits logBranch returns for branch from the start point
	 * from; input order is kept.
	 */
	@Override
	public List<String> filterMergedObjectIds(final ScmRepository repository, List<String> ids, final String branch, final boolean removeContained, final String from) throws ScmException {
		List<String> result = new ArrayList<String>();
		if ((ids == null) || (ids.size() <= 0)) {
			return result;
		}

		final File repo = getRepoFile(repository);
		final List<String> branchIds = logBranch(repo, from, branch);
		for (final String id : ids) {
			// removeContained true keeps ids not on the branch, false keeps ids on it; each lookup
			// is a linear search of the branch list.
			if (branchIds.contains(id)) {
				if (!removeContained) {
					result.add(id);
				}
			} else if (removeContained) {
				result.add(id);
			}
		}

		return result;
	}

	/*
	 * filter merge commits that have no changes (ours strat)
	 *
	 * @see
	 * com.oblavel.codebeamer.scm.provider.ScmProvider#filterChangeSetsWithTwoParents
	 * (java.util.List, com.oblavel.codebeamer.scm.provider.ScmRepository)
	 */
	@Override
	public List<String> filterChangeSetsWithTwoParents(List<String> ids, ScmRepository repository) {
		List<String> filtered = new ArrayList<String>();
		File repositoryDir = getRepoFile(repository);
		for (String cid : ids) {
			if (isMergeWithNoChange(repositoryDir, cid)) {
				continue;
			}
			filtered.add(cid);
		}
		return filtered;
	}

	/**
	 * Checks whether the commit has more than one parent and no changes.
	 *
	 * @param repositoryDir
	 *            the repository directory
	 * @param commitId
	 *            the commit to check
	 * @return true if the commit is a merge without changes
	 */
	private boolean isMergeWithNoChange(File repositoryDir, String commitId) {
		// Runs git show with only the parent ids as pretty format; any diff git prints for the
		// commit follows on later lines.
		List<String> cmd = createGitBaseCommand();
		cmd.add("show");
		cmd.add("-1");
		cmd.add("--pretty=%P");
		cmd.add(commitId);
		GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		try {
			// A leading dash makes this throw before execute runs, which leaves the output empty
			// and the result false.
			checkRevisionArgument(commitId);
			execute(cmd, repositoryDir, consumer);
		} catch (ScmException e) {
			// no-op
		}
		List<String> content = consumer.getLines();
		if (content != null && content.size() > 0) {
			String firstLine = content.get(0);
			// A first line without a space holds a single parent id, so the commit is not a merge.
			if (!firstLine.contains(" ")) {
				return false;
			}
			// parent ids are concatenated. if there is more than 1 line, there is a change.
			if (content.size() > 1) {
				// The loop starts at the first line, which holds the parent ids and is not empty,
				// so any output longer than one line returns false; true comes only from a lone
				// line of parent ids.
				for (int i = 0; i < content.size(); i++) {
					if (!StringUtils.isEmpty(content.get(i))) {
						return false;
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Checks out tag, reduced to its last path segment, in place for file repositories, or clones
	 * a remote repository first and then checks out.
	 */
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		tag = StringUtils.trimToNull(tag);
		// "origin/feature" becomes "feature"; a slash at index 0 does not trigger the stripping.
		if (tag != null && tag.indexOf('/') > 0) {
			// it could be a branch/tag
			tag = StringUtils.substringAfterLast(tag, "/");
		}
		File repo = null;
		if (fileSet.getBasePath() == null) {
			repo = getRepoFile(repository);
		} else {
			repo = fileSet.getBasePath();
		}
		String repoUrl = repository.getProviderRepository().toString();
		// Local file repositories are checked out in place; any other URL is first cloned into the
		// target directory.
		if (repoUrl.startsWith("file://")) {
			// without a tag, check out master if the repository has it
			tag = StringUtils.trimToNull(tag);
			if (tag == null) {
				List<ScmSymbol> branches = listLocalBranches(repository, fileSet);
				if (branches.contains(Constants.MASTER)) {
					tag = Constants.MASTER;
				}
			}
			// checkout only acts when the name matches a local branch, so a tag-only name changes
			// nothing.
			checkout(repo, tag, fileSet.getFileList());
		} else {
			clone(repoUrl, repo, false);
			checkout(repo, tag, fileSet.getFileList());
			// not bare clone => create local tracking branches
			if (tag == null) {
				// Local tracking branches are created only when no tag was asked for.
				createTrackingBranches(repo);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Checks if git is available at the expected path.
	 */
	@Override
	public MessageResolver isAvailable() {
		MessageResolver result = super.isAvailable();
		if (result != null) {
			return result;
		}

		List<String> cmd = createGitBaseCommand();
		cmd.add("--version");

		GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);

		try {
			// Run without a working directory, since --version needs no repository.
			execute(cmd, null, consumer);
			final List<String> lines = consumer.getLines();
			if (lines != null) {
				// All output lines are joined with newlines and compared with the minimum version.
				final String version = StringUtils.join(lines, "\n");
				return isVersionSupported(LEAST_REQUIRED_GIT_VERSION, version);
			} else {
				// No output gives a message with the argument "unknown"; an exception gives one
				// carrying its message.
				return new MessageBuilder().code("scm.provider.can.not.determine.version").arg("unknown").build();
			}
		} catch (ScmException e) {
			logger.warn("Exception while getting git version", e);
			return new MessageBuilder().code("scm.provider.can.not.determine.version").arg(e.getMessage()).build();
		}
	}

	@Override
	public boolean isBranchAndTagMetaSupported() {
		return true;
	}

	/**
	 * Writes the content of each listed file at the revision to dst in order; any missing argument
	 * writes nothing.
	 */
	public void cat(final ScmRepository repository, final ScmFileSet fileSet, final String revision, final OutputStream dst) throws ScmException {
		if ((repository == null) || (fileSet == null) || (fileSet.getFileList() == null) || (fileSet.getFileList().size() == 0) || (revision == null) || (dst == null)) {
			return;
		}
		final File repo = getRepoFile(repository);
		final List<String> files = fileSet.getFileList();
		for (String filePath : files) {
			try {
				// A failing file is logged and skipped, so the remaining files are still written.
				show(repo, filePath, revision, dst);
			} catch (final Exception e) {
				logger.warn("Couldn't cat <" + filePath + "> in <" + repo + ">, revision <" + revision + ">", e);
			}
		}
	}

	/**
	 * Resolves each ref to its change set, dropping refs with no commit, optionally stamping a
	 * fixed branch name and computing branch info once for the whole list.
	 */
	@Override
	public List<ScmChangeSet> getChangeLogForRefs(final ScmRepository repository, final ScmFileSet fileSet, List<String> refs, final String presetBranchName,
			final boolean calculateBranch, final boolean onlyNotMerged) throws ScmException {
		List<ScmChangeSet> changeSets = new ArrayList<ScmChangeSet>(refs.size());

		String presetBranch = presetBranchName;
		// strip the refs/heads/ prefix from the branch name
		if (presetBranch != null && presetBranch.startsWith(Constants.R_HEADS)) {
			presetBranch = presetBranch.substring(Constants.R_HEADS.length());
		}

		for (final String ref : refs) {
			// Branch info is not computed per ref; it is done once for the whole list below.
			final ScmChangeSet change = getChangeSetForRef(repository, fileSet, ref, false);
			if (change != null) {
				if (presetBranch != null) {
					// The preset branch replaces the branch set during log parsing.
					change.setBranch(presetBranch);
				}
				changeSets.add(change);
			}
		}

		if (calculateBranch) {
			GitScmJavaProvider.instance().addBranchInfo(repository, changeSets);
		}

		return changeSets;
	}

	/**
	 * A repository can be forked when HEAD resolves or it has at least one local branch; any
	 * ScmException yields false.
	 */
	@Override
	public boolean canFork(final ScmRepository repository) {
		if (repository == null) {
			return false;
		}
		try {
			final List<ScmSymbol> branches = listLocalBranches(repository, null);
			File repo = getRepoFile(repository);
			return existsRef(repo, Constants.HEAD, false) || (branches != null && !branches.isEmpty());
		} catch (ScmException ex) {
			return false;
		}
	}

	/**
	 * Ensures HEAD exists and stashes local changes; returns true only if the stash succeeded.
	 */
	@Override
	public boolean updateServerInfo(File repositoryDir, String refName, String newObjectId) throws IOException {
		// point HEAD to master when it's not defined
		if (!existsRef(repositoryDir, Constants.HEAD, false)) {
			try {
				// When HEAD does not resolve it is set with update-ref to master's commit; failure
				// returns false without stashing.
				updateRef(repositoryDir, Constants.HEAD, Constants.MASTER);
			} catch (ScmException e) {
				logger.warn(e);
				return false;
			}
		}

		List<String> cmd = createGitBaseCommand();
		cmd.add("stash");
		try {
			execute(cmd, repositoryDir);
			return true;
		} catch (ScmException e) {
			return false;
		}
	}

	/**
	 * Records the fork's source branch as merged into the parent by moving
	 * refs/remotes/<remote>/<sourceBranch> in the parent to lastRevision.
	 */
	@Override
	public void setMerged(ScmRepository fork, String sourceBranch, ScmRepository parent, String targetBranch, String firstRevision, String lastRevision) throws ScmException {
		File repo = getRepoFile(parent);
		setRemoteTo(repo, getRemoteNameForRepository(fork, sourceBranch, targetBranch), sourceBranch, lastRevision);
	}

	/**
	 * Deletes a local branch after saving its commit under a hidden backup ref, then clears the
	 * cache; a blank name or null repository does nothing.
	 */
	@Override
	public void deleteBranch(final ScmRepository repository, String branch) throws ScmException {
		branch = StringUtils.trimToNull(branch);
		if ((repository == null) || (branch == null)) {
			return;
		}
		File repo = getRepoFile(repository);
		String backupRefName = String.format(BRANCH_TAG_BACKUP_NAME_PATTERN, branch, "branch");
		// save it first
		updateRef(repo, backupRefName, branch);
		// update-ref resolves the branch name to its commit; if that fails the exception stops the
		// deletion.
		List<String> cmd = createGitBaseCommand();
		cmd.add("branch");
		// -D deletes even unmerged branches; the backup ref keeps their commits reachable.
		cmd.add("-D");
		cmd.add(checkRevisionArgument(branch));

		execute(cmd, repo);

		if (cache != null) {
			// The whole cache is cleared, so no cached listing or log still shows the removed
			// branch.
			cache.removeAll();
		}
	}

	/**
	 * Same steps as deleteBranch for a tag: back up under the hidden ref, delete with tag -d,
	 * clear the cache.
	 */
	@Override
	public void deleteTag(final ScmRepository repository, String tag) throws ScmException {
		tag = StringUtils.trimToNull(tag);
		if ((repository == null) || (tag == null)) {
			return;
		}
		File repo = getRepoFile(repository);
		String backupRefName = String.format(BRANCH_TAG_BACKUP_NAME_PATTERN, tag, "tag");
		// save it first
		updateRef(repo, backupRefName, tag);
		List<String> cmd = createGitBaseCommand();
		cmd.add("tag");
		cmd.add("-d");
		cmd.add(checkRevisionArgument(tag));

		execute(cmd, repo);

		if (cache != null) {
			cache.removeAll();
		}
	}

	/**
	 * Lists local branches whose tips are not reachable from master, or null for a null
	 * repository.
	 */
	@Override
	public List<String> findUnmergedBranches(ScmRepository repository) throws ScmException {
		if (repository == null) {
			return null;
		}
		File repo = getRepoFile(repository);
		List<String> command = createGitBaseCommand();
		command.add("branch");
		command.add("--no-merged");
		command.add("master");

		GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		execute(command, repo, consumer);
		List<String> lines = consumer.getLines();
		if (lines == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			// Only the checked-out branch's line is stripped of its '*' marker and trimmed; other
			// lines are added as printed.
			if (line != null && line.startsWith("*")) {
				line = StringUtils.trim(line.substring(1));
			}
			result.add(line);
		}

		return result;
	}

	/**
	 * The file set plays no part; all local branches of the repository are listed, possibly from
	 * cache.
	 */
	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		List<ScmSymbol> tags = listLocalTagsOrBranches(repository, ScmSymbolList.ONLY_BRANCHES, null);
		return tags;
	}

	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		List<ScmSymbol> tags = listLocalTagsOrBranches(repository, ScmSymbolList.ONLY_TAGS, null);
		return tags;
	}

	/**
	 * A null repository or filter yields an empty list; cache reads are enabled for this path.
	 */
	private List<ScmSymbol> listLocalTagsOrBranches(ScmRepository repository, Predicate filter, String revision) {
		if ((repository == null) || (filter == null)) {
			return Collections.emptyList();
		}

		File repo = getRepoFile(repository);
		return listLocalTagsOrBranches(repo, filter, revision, true);
	}

	/**
	 * Lists tags or branches, optionally only those containing revision, as symbols sorted
	 * case-insensitively and cached per repository state, kind and revision.
	 */
	private List<ScmSymbol> listLocalTagsOrBranches(File repo, Predicate filter, String revision, boolean useCaching) {
		String filterKey = "";
		if (ScmSymbolList.ONLY_TAGS.equals(filter)) {
			filterKey = "tags";
		} else if (ScmSymbolList.ONLY_BRANCHES.equals(filter)) {
			filterKey = "branches";
		}

		// Key example "/repos/x/.git;<mtime>;branches;" with the revision appended when given, so
		// each kind and revision has its own entry.
		String cacheKey = getLastModifiedKey(repo) + ";" + filterKey + ";" + StringUtils.trimToEmpty(revision);
		// useCaching false skips the lookup, but the fresh result is still stored below.
		Element element = cache != null && useCaching ? cache.get(cacheKey) : null;
		if (element != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("found branch list in cache <" + element.getObjectValue() + ">");
			}
			// The cached ScmSymbolList instance itself is returned, so all callers share it.
			return (List<ScmSymbol>) element.getObjectValue();
		}
		List<String> cmd = createGitBaseCommand();
		List<ScmSymbol> symbols = new ArrayList<ScmSymbol>();
		try {
			if (ScmSymbolList.ONLY_TAGS.equals(filter)) {
				cmd.add("tag");
				// --contains limits the list to tags whose history includes the revision.
				if (!StringUtils.isEmpty(revision)) {
					cmd.add("--contains");
					cmd.add(checkRevisionArgument(revision));
				}

				GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);

				execute(cmd, repo, consumer);
				List<String> refs = consumer.getLines();
				// git show takes a list, so use the whole list
				if (!refs.isEmpty()) {
					// All tag names are resolved with a single git show call.
					symbols = getRevisionSymbolInformation(repo, refs);
				}
			} else if (ScmSymbolList.ONLY_BRANCHES.equals(filter)) {
				cmd.add("branch");
				if (!StringUtils.isEmpty(revision)) {
					cmd.add("--contains");
					cmd.add(checkRevisionArgument(revision));
				}
				// -v --no-abbrev prints full commit ids beside each branch name.
				cmd.add("-v");
				cmd.add("--no-abbrev");
				ScmGitBranchConsumer consumer = new ScmGitBranchConsumer();
				execute(cmd, repo, consumer);
				List<String> refs = new ArrayList<>();
				for (ScmSymbol sym : consumer.getBranches()) {
					refs.add(sym.getName());
				}

				symbols = getRevisionSymbolInformation(repo, refs);
			} else {
				// A filter other than the two known ones gives an empty list.
				return Collections.emptyList();
			}
		} catch (ScmException e) {
			// On failure an empty list is returned and nothing is cached, so the next call runs
			// git again.
			return Collections.emptyList();
		}

		Collections.sort(symbols, new CompareToIgnoreCase());
		if (cache != null) {
			cache.put(new Element(cacheKey, new ScmSymbolList(symbols)));
		}
		return symbols;
	}

	/**
	 * The key changes whenever the .git directory's modification time changes, so entries stored
	 * under an older key are no longer found; without a .git subdirectory lastModified is 0.
	 */
	private String getLastModifiedKey(File repo) {
		File gitDir = new File(repo, ".git");
		return gitDir.getAbsolutePath() + ";" + gitDir.lastModified();
	}

	/**
	 * Ensures that a revision or ref name passed to git cannot be read as a command line option.
	 *
	 * @param ref
	 *            the revision or ref name, may be null
	 * @return the given value
	 * @throws ScmException
	 *             if the value starts with a dash
	 */
	private static String checkRevisionArgument(final String ref) throws ScmException {
		// Null passes unchanged; only a leading '-' is rejected.
		if (ref != null && ref.startsWith("-")) {
			throw new ScmException("Invalid revision or ref name <" + ref + ">");
		}
		return ref;
	}

	/**
	 * Show the revision information on multiple symbols (tags and branches).
	 *
	 * @param repo
	 *            the repository directory
	 * @param refs
	 *            the symbol names
	 * @return the symbols found
	 */
	protected List<ScmSymbol> getRevisionSymbolInformation(File repo, Collection<String> refs) {
		// Resolves all refs with one git show call; ScmShowRefsDataConsumer turns the
		// tab-separated info lines into symbols.
		if (refs.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> cmd = createGitBaseCommand();

		cmd = createGitBaseCommand();
		cmd.add("show");
		cmd.add("--decorate=full");
		// custom pretty formatting (tab separated) info line
		cmd.add("--pretty=\t%d\t%h\t%H\t%an\t%ai\t%s");
		cmd.add("--stat");
		cmd.addAll(refs);

		try {
			for (String ref : refs) {
				// A single ref with a leading dash rejects the whole batch, which then returns an
				// empty list.
				checkRevisionArgument(ref);
			}
			final ScmShowRefsDataConsumer infoConsumer = new ScmShowRefsDataConsumer(refs, ScmRepositoryType.git);

			execute(cmd, repo, infoConsumer);
			List<ScmSymbol> scmSymbols = infoConsumer.getSymbols();
			// A count mismatch, for example from a ref git could not resolve, is only logged; the
			// symbols found are still returned.
			if (scmSymbols.size() != refs.size()) {
				logger.warn("Found " + scmSymbols.size() + " symbols instead of " + refs.size() + " searched for " + refs + " and found " + scmSymbols);
			}
			return scmSymbols;
		} catch (ScmException ex) {
			logger.warn(ex.toString(), ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Lists the refs in a bundle as "<id> <ref>" lines, running in repositoryRoot.
	 */
	private List<String> getHeadsFromDump(final File repositoryRoot, final File dumpFile) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("bundle");
		cmd.add("list-heads");
		String path = dumpFile.getAbsolutePath();
		// Windows paths are given to git with forward slashes.
		if (Common.isWinPlatform()) {
			path = path.replace("\\", "/");
		}
		cmd.add(path);

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		execute(cmd, repositoryRoot, consumer);
		return consumer.getLines();
	}

	/**
	 * Returns the commit id of MERGE_HEAD, or null when no merge is in progress.
	 */
	private String getMergeHead(final File repo) {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("show");
		cmd.add(Constants.MERGE_HEAD);

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer();
		try {
			// Failure is ignored: without MERGE_HEAD git show fails, the output stays empty and
			// null is returned.
			execute(cmd, repo, consumer, true, null, -1, true, null, null);
		} catch (Exception ex) {
			// no-op
		}

		final List<String> result = consumer.getLines();
		if (result.size() > 0) {
			final String l = result.get(0);
			// git show for a commit begins with "commit <id>", so the text after the first space
			// is the id.
			if (l.startsWith("commit")) {
				return StringUtils.substringAfter(l, " ");
			}
		}

		return null;
	}

	/**
	 * Aborts an in-progress merge; errors propagate to the caller.
	 */
	private void abortMerge(final File repo) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("merge");
		cmd.add("--abort");

		execute(cmd, repo);
	}

	/**
	 * Merges mergeWith into the currently checked-out branch.
	 */
	private void mergeToHead(File repo, final String mergeWith) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("merge");
		cmd.add(checkRevisionArgument(mergeWith));

		execute(cmd, repo);
	}

	/**
	 * Returns conflicts of a merge computed by merge-tree from the given base, or null when
	 * merge-tree prints nothing.
	 */
	private Map<String, String> mergeInMemory(final File repo, final String mergeBase, final String firstRef, final String secondRef) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("merge-tree");
		// Arguments go to merge-tree as base, secondRef, firstRef.
		cmd.add(checkRevisionArgument(mergeBase));
		cmd.add(checkRevisionArgument(secondRef));
		cmd.add(checkRevisionArgument(firstRef));

		GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer();
		// Error output is captured separately so the binary-file warning can be detected.
		ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
		execute(cmd, repo, consumer, true, null, -1, false, null, errorStream);

		final String m = errorStream.toString();
		if (m != null && m.contains(BINARY_WARNING)) {
			Map<String, String> result = new HashMap<String, String>();
			// The file name is the text after the last ':' up to '(', and the whole warning is
			// stored as its value; at most one file is reported this way.
			String name = StringUtils.substringAfterLast(m, ":");
			if (name != null) {
				result.put(StringUtils.substringBefore(name, "("), m);
			}
			return result;
		} else {
			final List<String> lines = consumer.getLines();
			if ((lines != null) && (lines.size() > 0)) {
				return parseMergeResult(lines);
			} else {
				return null;
			}
		}
	}

	/**
	 * will find merge base(s) for the two references given.
	 *
	 * @param repo
	 * @param firstRef
	 * @param secondRef
	 * @return the merge bases, or null if none were found
	 * @throws ScmException
	 */
	@Override
	public List<String> findMergeBase(File repo, final String firstRef, final String secondRef) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("merge-base");
		cmd.add("--all");
		cmd.add(checkRevisionArgument(firstRef));
		cmd.add(checkRevisionArgument(secondRef));

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer();
		execute(cmd, repo, consumer);
		final List<String> result = consumer.getLines();
		if ((result != null) && (result.size() > 0)) {
			return result;
		}
		return null;
	}

	/**
	 * Walks merge-tree output and returns, sorted by path, each file changed on both sides whose
	 * merged text contains conflict markers, mapped to that text.
	 */
	protected final Map<String, String> parseMergeResult(final List<String> lines) {
		final Map<String, String> result = new TreeMap<String, String>();

		boolean unmerged = false;
		boolean conflict = false;
		String lastUnmerged = null;
		StringBuilder diffBuffer = new StringBuilder();

		for (String line : lines) {
			// Blank lines are skipped; a line starting with a letter, such as "changed in both",
			// opens a new section.
			if ((line == null) || (line.length() <= 0)) {
				continue;
			}
			if (StringUtils.isAlpha(line.substring(0, 1))) {
				// Opening a new section closes the previous file, which is recorded only if
				// conflict markers were seen in it.
				if (conflict && (lastUnmerged != null)) {
					result.put(lastUnmerged, diffBuffer.toString());
				}
				lastUnmerged = null;
				conflict = false;
				diffBuffer.setLength(0);

				final String trimmed = StringUtils.trim(line);
				// A header ending in "in both" marks the next line as the one naming the file.
				if (trimmed.endsWith(CONFLICT_MARKER)) {
					unmerged = true;
				}
				continue;
			}

			if (unmerged) {
				// The last space-separated token is the path, so "  our    100644 1a2b file.txt"
				// yields file.txt; following lines are collected as its diff.
				final String[] parts = line.split(" ");
				if (parts.length > 0) {
					lastUnmerged = parts[parts.length - 1];
				}
				unmerged = false;
				conflict = false;
				continue;
			}

			// "+<<<<<<< .our" starts with "<<" after its first character and marks a conflict; a
			// file changed in both without such lines is not reported.
			if (line.length() > 1) {
				final String end = line.substring(1);
				if (end.startsWith("<<") || end.startsWith(">>")) {
					conflict = true;
				}
				diffBuffer.append(line).append("\n");
			} else {
				diffBuffer.append(line).append("\n");
			}
		}
		// The last section is closed after the loop.
		if (conflict && (lastUnmerged != null)) {
			result.put(lastUnmerged, diffBuffer.toString());
		}
		return result;
	}

	/**
	 * Returns git status -s lines of the form "XY path".
	 */
	protected List<String> getStatus(final File repo) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("status");
		cmd.add("-s");

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		execute(cmd, repo, consumer);
		return consumer.getLines();
	}

	protected void addRemote(final File repo, final String remoteName, final String url) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("remote");
		cmd.add("add");
		cmd.add(checkRevisionArgument(remoteName));
		cmd.add(checkRevisionArgument(url));

		execute(cmd, repo);
	}

	/**
	 * Fetches one branch from a URL; the result lands in FETCH_HEAD, not in a named ref.
	 */
	@Override
	protected void fetch(final File repo, final String remoteUrl, final String remoteBranch) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("fetch");
		cmd.add(checkRevisionArgument(remoteUrl));
		cmd.add(checkRevisionArgument(remoteBranch));

		execute(cmd, repo);
	}

	/**
	 * Single-path form of lsTree.
	 */
	private List<ScmDirEntry> lsTree(final File repositoryRoot, final String path, final String tag, final boolean recursive) {
		return lsTree(repositoryRoot, Arrays.asList(path), tag, recursive);
	}

	/**
	 * Parses ls-tree output for tag and paths into ScmDirEntry objects with relative path, kind
	 * and object id; on failure the entries parsed so far are returned.
	 */
	private List<ScmDirEntry> lsTree(final File repositoryRoot, List<String> paths, final String tag, final boolean recursive) {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("ls-tree");
		if (recursive) {
			cmd.add("-r");
		}
		// entries are NUL terminated; fields are split on space or tab
		cmd.add("-z");
		// The tag comes before "--", which separates it from the paths.
		cmd.add(tag);
		cmd.add("--");
		cmd.addAll(paths);

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		List<ScmDirEntry> result = new ArrayList<ScmDirEntry>();
		try {
			// The dash check runs before git; a rejected tag is logged and gives an empty list.
			checkRevisionArgument(tag);
			execute(cmd, repositoryRoot, consumer);
			final String output = consumer.getOutput();
			// Records are split on NUL; each has the form "mode type id<TAB>path".
			final String[] lines = output.split("\0");
			for (final String line : lines) {
				if ((line == null)) {
					continue;
				}
				try {
					final Scanner scanner = new Scanner(line);
					// "100644 blob 1a2b\tsrc/A.java" gives mode skipped, type blob mapped to file,
					// id 1a2b and path src/A.java.
					scanner.useDelimiter("[ \t]");
					if (scanner.hasNext()) {
						scanner.next();
					} else {
						continue; // not a valid line
					}
					String type = scanner.next();
					String kind = null;
					// tree maps to dir, blob to file and commit, a submodule entry, to commit;
					// other types get an empty kind.
					if (type.equals("tree")) {
						kind = "dir";
					} else if (type.equals("blob")) {
						kind = "file";
					} else if (type.equals("commit")) {
						kind = "commit";
					} else {
						kind = "";
					}

					final String id = scanner.next();

					final StringBuilder builder = new StringBuilder();
					while (scanner.hasNext()) {
						// The remaining tokens are rejoined with single spaces to form the path.
						builder.append(scanner.next()).append(" ");
					}
					final String entryPath = StringUtils.trimToEmpty(builder.toString());

					// skip entries without a path
					if (StringUtils.isEmpty(entryPath)) {
						continue;
					}
					ScmDirEntry entry = new ScmDirEntry();
					entry.setRelativePath(entryPath);
					entry.setKind(kind);
					entry.setObjectId(id);
					result.add(entry);
				} catch (Exception ex) {
					// A line that fails to parse is logged and skipped; the other lines are still
					// read.
					logger.warn("lsTree failed to parse line: <" + line + ">", ex);
				}
			}
		} catch (ScmException e) {
			logger.warn(e);
		}
		return result;
	}

	/**
	 * Sets each entry's revision to the newest commit touching its path, running one git log per
	 * entry.
	 */
	private void getLastCommitIdForPaths(File repositoryRoot, String tag, List<ScmDirEntry> subPaths) throws ScmException {
		List<String> cmd = createGitBaseCommand();
		cmd.add("log");
		if (tag != null) {
			cmd.add(checkRevisionArgument(tag));
		}
		// -1 with oneline prints "<id> <subject>", so the first token is the commit id.
		cmd.add("-1");
		cmd.add("--pretty=oneline");
		cmd.add("--");

		for (ScmDirEntry subPath : subPaths) {
			// The path is appended for this run and removed at the end of the iteration, so the
			// command list is reused.
			cmd.add(subPath.getRelativePath());
			final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
			execute(cmd, repositoryRoot, consumer);
			final String line = consumer.getOutput();
			if (line != null) {
				String[] parts = line.split(" ");
				subPath.setRevision(parts[0]);
			}
			// remove the path again
			cmd.remove(cmd.size() - 1);
		}
	}

	/**
	 * Checks out the branch in the worktree; errors propagate.
	 */
	private void switchTo(final File repo, final String branch) throws ScmException {
		final List<String> cmd = createGitBaseCommand();

		cmd.add("checkout");
		cmd.add(checkRevisionArgument(branch));

		execute(cmd, repo);
	}

	/**
	 * Runs without a working directory, since clone creates the target directory itself.
	 */
	private void clone(final String sourceUrl, final File directory, final boolean bare) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("clone");
		if (bare) {
			cmd.add("--bare");
		}
		cmd.add(checkRevisionArgument(sourceUrl));
		cmd.add(directory.getAbsolutePath());

		execute(cmd, null);
	}

	/**
	 * Runs without a working directory, since the target path is passed as an argument.
	 */
	private void initRepository(final File path, final boolean bare) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("init");
		if (bare) {
			cmd.add("--bare");
		}
		cmd.add(path.getAbsolutePath());

		execute(cmd, null);
	}

	/**
	 * Pulls a branch from the bundle file into the currently checked-out branch.
	 */
	private void pullBranchFromDump(final File repositoryRoot, final File dumpFile, final String branch) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("pull");
		cmd.add(dumpFile.getAbsolutePath());
		cmd.add(checkRevisionArgument(branch));

		logger.info("Pulling <" + branch + "> to <" + repositoryRoot + ">");

		execute(cmd, repositoryRoot);
	}

	/**
	 * The refspec keeps the name on both sides, so refs/heads/dev becomes
	 * refs/heads/dev:refs/heads/dev and creates the ref without touching the worktree.
	 */
	private void fetchBranchFromDump(final File repositoryRoot, final File dumpFile, final String branchName) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("fetch");
		cmd.add(dumpFile.getAbsolutePath());
		cmd.add(checkRevisionArgument(branchName) + ":" + branchName);

		logger.info("Fetching <" + branchName + "> to <" + repositoryRoot + ">");

		execute(cmd, repositoryRoot);
	}

	/**
	 * Creates local tracking branches for each one of remote branches.
	 *
	 * @param cloneDir
	 * @throws ScmException
	 */
	private void createTrackingBranches(final File cloneDir) throws ScmException {
		// Lists remote-tracking branches and creates a tracking local branch for each one that
		// lacks a local counterpart; a failing creation is logged and the rest continue.
		final List<String> cmd = createGitBaseCommand();
		cmd.add("branch");
		cmd.add("-r");

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		execute(cmd, cloneDir, consumer);

		final List<String> remoteBranches = consumer.getLines();
		logger.info("Remote branches found in <" + cloneDir + ">: " + remoteBranches);
		if (remoteBranches != null) {
			final List<String> createBranchCommand = createGitBaseCommand();
			createBranchCommand.add("branch");
			createBranchCommand.add("--track");

			for (final String remoteBranch : remoteBranches) {
				// Symbolic lines such as "origin/HEAD -> origin/master" are skipped; the local
				// name is the text after the last slash, so origin/dev becomes dev.
				if ((remoteBranch != null) && !remoteBranch.contains("->")) {
					final String name = StringUtils.substringAfterLast(remoteBranch, "/");
					// A branch that already exists locally is left alone.
					if (existsRef(cloneDir, name, true)) {
						continue;
					}
					createBranchCommand.add(name);
					createBranchCommand.add(remoteBranch);
					try {
						execute(createBranchCommand, cloneDir);
					} catch (final Exception ex) {
						logger.warn("Exception while creating tracking branch for <" + remoteBranch + "> in <" + cloneDir + ">", ex);
					}

					// Removing index 4 before 3 keeps the lower index valid and strips the two
					// per-branch arguments; this relies on the base command plus "branch" and
					// "--track" filling indexes 0 to 2.
					createBranchCommand.remove(4);
					createBranchCommand.remove(3);
				}
			}
		}
	}

	/**
	 * Moves refs/remotes/<remoteName>/<branch> to lastRevision.
	 */
	@Override
	protected void setRemoteTo(final File repository, final String remoteName, final String branch, final String lastRevision) throws ScmException {
		String name = Constants.R_REMOTES + remoteName + "/" + branch;
		updateRef(repository, name, lastRevision);
	}

	/**
	 * Both the ref name and the new value are checked for a leading dash; the value may be a ref
	 * name, which git resolves.
	 */
	private void updateRef(final File repository, final String name, final String newObjectId) throws ScmException {
		final List<String> cmd = createGitBaseCommand();

		cmd.add("update-ref");
		cmd.add(checkRevisionArgument(name));
		cmd.add(checkRevisionArgument(newObjectId));

		logger.info("Updating <" + name + "> to <" + newObjectId + "> in <" + repository + ">");
		execute(cmd, repository);
	}

	/**
	 * Returns paths of tracked files with local changes, or null when status produced no line
	 * list.
	 */
	private List<String> cleanCheck(final File repo) throws ScmException {
		final List<String> status = getStatus(repo);
		if (status != null) {
			List<String> result = new ArrayList<String>();
			for (String s : status) {
				if (s == null) {
					continue;
				}
				// Lines starting with '?' are untracked files and do not count as dirt.
				if (s.startsWith("?")) {
					continue;
				}
				if (s.indexOf(" ") == -1) {
					continue;
				}
				// The text after the first space is trimmed, so "M  src/A.java" yields
				// "src/A.java".
				result.add(StringUtils.trim(StringUtils.substringAfter(s, " ")));
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Runs git blame -p in the file's parent directory with just the file name, so git locates the
	 * repository from that directory; BlameOutputConsumer parses the porcelain output.
	 */
	public List<BlamedLine> getBlameInfo(final File file) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("blame");
		cmd.add("-p");
		cmd.add("--");
		cmd.add(file.getName());

		final BlameOutputConsumer blameInfoCollector = new BlameOutputConsumer();
		execute(cmd, file.getAbsoluteFile().getParentFile(), blameInfoCollector);

		return blameInfoCollector.getBlames();
	}

	/**
	 * A null value unsets the variable; failures are only logged, so merge's finally block cannot
	 * throw from here.
	 */
	@Override
	protected void setVar(final File repo, String varName, String value, boolean global) {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("config");
		if (global) {
			cmd.add("--global");
		}
		if (value == null) {
			cmd.add("--unset");
		}
		cmd.add(varName);
		if (value != null) {
			cmd.add(value);
		}

		try {
			execute(cmd, repo);
		} catch (ScmException e) {
			logger.warn("Exception when setting <" + varName + "> to <" + value + "> in <" + repo + ">");
		}
	}

	/**
	 * Same as the full log form with warnings shown.
	 */
	private List<ScmChangeSet> log(final File repositoryRoot, final Date startDate, final Date endDate, final List<String> files, final String branch, int top,
			final boolean provideChangedFiles) {
		return log(repositoryRoot, startDate, endDate, files, branch, top, provideChangedFiles, false);
	}

	/**
	 * Runs git log from branch with optional date bounds, count limit and paths, and parses the
	 * output into change sets; any ScmException gives an empty list.
	 */
	private List<ScmChangeSet> log(final File repositoryRoot, final Date startDate, final Date endDate, final List<String> files, final String branch, int top,
			final boolean provideChangedFiles, boolean hideWarnings) {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("log");
		// The branch text may be any revision expression and is placed before the options.
		String refAndPath = StringUtils.trimToNull(branch);
		if (refAndPath != null) {
			cmd.add(refAndPath);
		}

		final SimpleDateFormat gitDateFormat = new SimpleDateFormat(GIT_DATE_FORMAT);
		if (startDate != null) {
			cmd.add("--since=" + gitDateFormat.format(startDate));
		}

		if (endDate != null) {
			cmd.add("--until=" + gitDateFormat.format(endDate));
		}
		if (top > 0) {
			// A top of 1 adds "-1"; zero or below means no limit.
			cmd.add("-" + top);
		}
		// Raw dates print as "<epoch seconds> <zone>", which parseCommit relies on.
		cmd.add("--date=raw");
		// Each commit prints a blank line, its id, parent ids, author, date and subject, then the
		// separator line.
		cmd.add("--pretty=\"%n%H%n%P%n%an%n%ad%n%s%n" + GIT_COMMIT_SEPARATOR + "\"");
		cmd.add("--");
		if ((files != null) && !files.isEmpty()) {
			cmd.addAll(files);
		}

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer();
		try {
			// The dash check runs before git; a rejected revision yields an empty list.
			checkRevisionArgument(refAndPath);
			execute(cmd, repositoryRoot, consumer, true, null, -1, hideWarnings, null, null);
			final List<String> lines = consumer.getLines();
			// The given revision text is stamped as the branch of every parsed change set.
			return parseCommits(repositoryRoot, lines, refAndPath, provideChangedFiles);
		} catch (ScmException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Lists commit ids newest first for the range between the two ids, optionally without merges,
	 * with oldObjectId appended last when inclusive.
	 */
	private List<String> listObjectIds(final File repository, String branch, final String oldObjectId, final String newObjectId, final boolean onlyNotMerged, final boolean inclusive,
			final boolean filterBranch) throws ScmException {
		List<String> cmd = createGitBaseCommand();
		cmd.add("log");
		if (onlyNotMerged) {
			cmd.add("--no-merges");
		}
		cmd.add("--pretty=%n%H");

		branch = StringUtils.trimToNull(branch);

		// A missing old id, or one starting with Constants.ZERO_ID, lists the whole history of the
		// new id.
		if ((oldObjectId == null) || oldObjectId.startsWith(Constants.ZERO_ID)) {
			if (newObjectId != null) {
				cmd.add(checkRevisionArgument(newObjectId));
			}
		} else {
			if (newObjectId != null) {
				// when filtering, we add --right-only option
				if (filterBranch && (branch != null)) {
					cmd.add("--right-only");
				}
				// With commits A, B, C in order, old A and new C give "A..C" and the ids C, B.
				cmd.add(checkRevisionArgument(oldObjectId) + ".." + newObjectId);
			} else {
				cmd.add(checkRevisionArgument(oldObjectId));
			}
		}

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		execute(cmd, repository, consumer);

		List<String> ids = consumer.getLines();
		if ((ids == null) || (ids.size() == 0)) {
			return Collections.emptyList();
		}
		if (inclusive) {
			// Inclusive appends the old id after the newest-first ids, giving C, B, A in the
			// example.
			ids.add(oldObjectId);
		}
		return ids;
	}

	/**
	 * Returns list of commit ids in the given branch.
	 *
	 * @param repository
	 * @param from
	 * @param branch
	 * @return the commit ids, or an empty list
	 */
	private List<String> logBranch(final File repository, final String from, final String branch) throws ScmException {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("log");
		cmd.add("--pretty=%n%H");
		checkRevisionArgument(from);
		checkRevisionArgument(branch);
		if (from == null) {
			// Without a start commit the newest LOG_DEPTH commits of the branch are read.
			cmd.add("-" + LOG_DEPTH);
			cmd.add(branch);
		} else {
			// from~1..branch includes from itself: for history A, B, C, D with from B and branch D
			// it yields D, C, B.
			cmd.add(from + "~1.." + branch);
		}

		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		try {
			execute(cmd, repository, consumer);
		} catch (Exception ex) {
			// fallback - maybe can't reach the start point
			cmd.set(cmd.size() - 1, from + ".." + branch);
			// The retry uses from..branch, which leaves from out; in the example it yields D, C,
			// and it also serves a root commit that has no parent.
			execute(cmd, repository, consumer);
		}
		List<String> ids = consumer.getLines();
		if ((ids == null) || (ids.size() == 0)) {
			return Collections.emptyList();
		}

		return ids;
	}

	// log parsing helpers
	private List<ScmChangeSet> parseCommits(final File repositoryRoot, final List<String> lines, final String branch, final boolean provideChangedFiles) throws ScmException {
		// Buffers log lines until each separator line and turns every buffered block into one
		// change set, in log order.
		List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
		if ((lines == null) || (lines.size() == 0)) {
			return result;
		}
		StringBuilder commitBuffer = new StringBuilder();
		ScmFileSet fileSet = new ScmFileSet(repositoryRoot);
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			if (line.startsWith(GIT_COMMIT_SEPARATOR)) {
				final ScmChangeSet cs = parseCommit(commitBuffer.toString(), branch);

				if (provideChangedFiles) {
					String allParents = cs.getParentRevisions();
					String[] parents = new String[0];
					if (StringUtils.trimToNull(allParents) != null) {
						// Parent ids are split on spaces; a root commit has none.
						parents = allParents.split(" ");
					}
					// Changed files need one extra git call per commit.
					Collection<ScmChangeFile> files = getChangeFilesForCommit(repositoryRoot, cs.getRevision(), parents, fileSet, false);
					cs.setChangedFiles(files);
				}

				result.add(cs);
				commitBuffer.setLength(0);
			} else {
				commitBuffer.append(line).append("\n");
			}
		}
		return result;
	}

	/**
	 * Reads one commit block in the order log prints: a leading blank line, id, parents, author,
	 * raw date, then the subject.
	 */
	private ScmChangeSet parseCommit(final String commitString, final String branch) {
		if (commitString == null) {
			return null;
		}
		final Scanner scanner = new Scanner(commitString);
		final ScmChangeSet cs = new ScmChangeSet();
		// skip the leading empty line
		scanner.nextLine();
		cs.setRevision(StringUtils.trim(scanner.nextLine()));
		cs.setParentRevisions(StringUtils.trim(scanner.nextLine()));

		cs.setAuthor(StringUtils.trim(scanner.nextLine()));
		String authorDate = StringUtils.trim(scanner.nextLine());
		authorDate = StringUtils.substringBefore(authorDate, " ");
		// "1500000000 +0200" keeps 1500000000 and becomes 1500000000000 ms; the zone is dropped
		// because epoch seconds do not depend on it.
		cs.setDate(new Date((Integer.parseInt(authorDate)) * 1000L));

		// fetch the commit message
		final StringBuilder message = new StringBuilder();
		// Remaining lines are joined without separators to form the message.
		while (scanner.hasNextLine()) {
			final String l = scanner.nextLine();
			message.append(l);
		}

		cs.setMessage(message.toString());
		// The branch is the revision text given to log, which may be a ref name or a commit id.
		cs.setBranch(branch);

		return cs;
	}

	/**
	 * Reads a config value with git config --get; the first output line is returned, and any
	 * failure gives null.
	 */
	@Override
	protected String getVar(final File repo, String varName, boolean global) {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("config");
		if (global) {
			cmd.add("--global");
		}
		cmd.add("--get");
		cmd.add(varName);

		GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer();
		try {
			execute(cmd, repo, consumer);
			final List<String> lines = consumer.getLines();
			if ((lines != null) && (lines.size() > 0)) {
				return lines.get(0);
			} else {
				return null;
			}
		} catch (ScmException e) {
			logger.info("Exception while getting <" + varName + "> in <" + repo + ">" + e.getMessage());
			return null;
		}
	}

	/**
	 * True when rev-parse prints at least one line for the ref; with branch true it matches only a
	 * local branch of exactly that name.
	 */
	private boolean existsRef(File repositoryRoot, String ref, boolean branch) {
		List<String> cmd = createGitBaseCommand();
		cmd.add("rev-parse");
		ref = StringUtils.trimToNull(ref);
		if (ref != null && branch) {
			char first = ref.charAt(0);
			if (ref.length() == 1) {
				ref = "[" + first + "]";
			} else {
				ref = "[" + first + "]" + ref.substring(1);
			}
			cmd.add("--branches=" + ref);
		} else {
			cmd.add(ref);
		}
		final GeneralGitCommandConsumer consumer = new GeneralGitCommandConsumer(true);
		try {
			// A leading dash, or any git failure, counts as not existing.
			checkRevisionArgument(ref);
			execute(cmd, repositoryRoot, consumer);
		} catch (ScmException e) {
			return false;
		}
		final List<String> result = consumer.getLines();
		if (result != null && result.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks out tag, optionally restricted to listed files, but only when a local branch of that
	 * name exists; otherwise nothing happens.
	 */
	private void checkout(final File repo, final String tag, List<String> fileList) throws ScmException {
		List<String> cmd = createGitBaseCommand();
		cmd.add("checkout");
		cmd.add(checkRevisionArgument(StringUtils.trimToEmpty(tag)));
		if (fileList != null && fileList.size() > 0) {
			cmd.add("--");
			for (String f : fileList) {
				cmd.add(f);
			}
		}
		if (existsRef(repo, tag, true)) {
			execute(cmd, repo);
		}
	}

	/**
	 * Writes the blob at revision:path to out; failures are logged, not thrown.
	 */
	private void show(final File repo, final String filePath, final String revision, final OutputStream out) {
		final List<String> cmd = createGitBaseCommand();
		cmd.add("show");
		cmd.add(revision + ":" + filePath);
		try {
			checkRevisionArgument(revision);
			execute(cmd, repo, null, true, null, -1, false, out, null);
		} catch (ScmException ex) {
			logger.warn("Failed git show", ex);
		}
	}

	/**
	 * A null cache turns off every caching path in this class.
	 */
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * false makes list use ls-tree and git log instead of the jgit-based provider.
	 */
	public void setUseJgitList(boolean useJgitList) {
		this.useJgitList = useJgitList;
	}

	/**
	 * Returns the newest commit reachable from branch, or null when the branch is missing or the
	 * log is empty.
	 */
	@Override
	public ScmChangeSet findTopCommitOnBranch(ScmRepository repository, String branch) {
		if ((repository == null) || (branch == null)) {
			return null;
		}

		File repositoryRoot = getRepoFile(repository);
		List<ScmChangeSet> changes = log(repositoryRoot, null, null, null, branch, 1, false);
		if (changes == null || changes.isEmpty()) {
			return null;
		}
		return changes.get(0);
	}

	/**
	 * A blank branch name is rejected; without a start point git branches from the current HEAD.
	 */
	@Override
	public void createBranch(File repo, String branch, String startPoint) throws ScmException {
		branch = StringUtils.trimToNull(branch);
		if (branch == null) {
			throw new ScmException("Branchname cannot be null");
		}
		List<String> cmd = createGitBaseCommand();
		cmd.add("branch");
		cmd.add(checkRevisionArgument(branch));
		startPoint = StringUtils.trimToNull(startPoint);
		if (startPoint != null) {
			cmd.add(checkRevisionArgument(startPoint));
		}
		execute(cmd, repo);
	}

	/**
	 * Collects submodules declared in .gitmodules of every local branch and every tag, in that
	 * order.
	 */
	@Override
	public List<ScmSubmodule> getSubmodules(ScmRepository repository) throws ScmException {
		File repo = getRepoFile(repository);
		List<ScmSubmodule> allSubmodules = new ArrayList<ScmSubmodule>();
		for (ScmSymbol branch : listLocalBranches(repository, null)) {
			allSubmodules.addAll(getSubmodules(repo, branch));
		}
		for (ScmSymbol tag : listLocalTags(repository, null)) {
			allSubmodules.addAll(getSubmodules(repo, tag));
		}
		return allSubmodules;
	}

	/**
	 * Reads .gitmodules at one branch or tag and returns its submodules that have a pinned commit
	 * at that symbol's revision; any ScmException gives an empty list.
	 */
	protected List<ScmSubmodule> getSubmodules(File repo, ScmSymbol branchOrTag) {
		List<String> cmd = createGitBaseCommand();
		cmd = createGitBaseCommand();
		cmd.add("show");
		cmd.add(branchOrTag.getName() + ":.gitmodules");
		ScmGitSubmoduleConsumer consumer = new ScmGitSubmoduleConsumer();
		// Local copies of submodule repositories are looked for as sibling directories of this
		// repository.
		File repositoriesTopDir = repo.getParentFile();

		try {
			execute(cmd, repo, consumer, false, null);
			List<ScmSubmodule> submodules = consumer.getSubmodules();
			if (!submodules.isEmpty()) {
				Map<String, File> urlToRepository = new HashMap<String, File>();
				List<String> submodulesPaths = new ArrayList<String>();
				for (ScmSubmodule module : submodules) {
					module.setSuperRepositoryBranchOrTag(branchOrTag);
					String repositoryName = module.getRepositoryName();
					if (repositoryName != null) {
						// For repository /repos/main and submodule repository name lib, the
						// directory checked is /repos/lib.
						File submoduleRepositoryDir = new File(repositoriesTopDir, repositoryName);
						module.setLocal(submoduleRepositoryDir.isDirectory());
						if (module.isLocal()) {
							urlToRepository.put(module.getUrl(), submoduleRepositoryDir);
						}
					}
					submodulesPaths.add(module.getPath());
				}
				// One ls-tree at the symbol's revision covers all submodule paths.
				List<ScmDirEntry> entriesList = lsTree(repo, submodulesPaths, branchOrTag.getRevision(), false);
				for (Iterator<ScmSubmodule> i = submodules.iterator(); i.hasNext();) {
					ScmSubmodule module = i.next();
					for (ScmDirEntry entry : entriesList) {
						// A submodule path appears as an entry of kind commit whose object id is
						// the pinned submodule commit.
						if ("commit".equals(entry.getKind()) && module.getPath().equals(entry.getRelativePath())) {
							module.setRevision(entry.getObjectId());
							break;
						}
					}
					if (StringUtils.isEmpty(module.getRevision())) {
						// Modules without a pinned commit at this revision are removed from the
						// result.
						i.remove();
					}
				}
			}
			return submodules;
		} catch (ScmException ex) {
			logger.debug(ex.toString(), ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Branches come first, then tags, each list sorted and possibly served from cache.
	 */
	@Override
	public List<ScmSymbol> findSymbolsContainingCommit(ScmRepository repository, String revision) {
		List<ScmSymbol> symbols = new ArrayList<ScmSymbol>();
		symbols.addAll(listLocalTagsOrBranches(repository, ScmSymbolList.ONLY_BRANCHES, revision));
		symbols.addAll(listLocalTagsOrBranches(repository, ScmSymbolList.ONLY_TAGS, revision));
		return symbols;
	}

	/**
	 * Resolves the single revision with one git show call into the symbols that point at it.
	 */
	@Override
	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepository repository, String revision) {
		List<ScmSymbol> symbols = getRevisionSymbolInformation(getRepoFile(repository), Arrays.asList(revision));
		return symbols;
	}

	@Override
	public boolean hasSubmodulesSupport() {
		return true;
	}

	/**
	 * Branch info for change sets is computed by the jgit-based provider.
	 */
	@Override
	public void addBranchInfo(ScmRepository repository, List<ScmChangeSet> changeSets) throws ScmException {
		GitScmJavaProvider.instance().addBranchInfo(repository, changeSets);
	}

	@Override
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSets) throws ScmException {
		GitScmJavaProvider.instance().addBranchInfoToDtos(repository, changeSets);
	}
}
