/*
 * Implements the SCM provider operations on local Git repositories through JGit. Most public
 * methods open a FileRepository for the repository's directory, do their work, and close it in a
 * finally block. Reads such as cat, diff, list and the change logs walk commits with RevWalk and
 * trees with TreeWalk. Writes build index entries and move HEAD or branches with RefUpdate. Remote
 * operations (fetch, push, pull, merge, ping) go through the first remote in the repository
 * configuration. Branch names for change sets are found by tagging branch tips with RevFlags in
 * batches.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.SocketUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CheckoutResult;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRefNameException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Sequence;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.SymbolicRef;
import org.eclipse.jgit.merge.MergeFormatter;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportBundleStream;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.binding.message.MessageResolver;

/**
 * This class implements {@link com.oblavel.codebeamer.scm.provider.ScmProvider} API using the JGit library  
 *
 */
public class GitScmJavaProvider extends AbstractGitScmProvider {
	private static Logger logger = Logger.getLogger(GitScmJavaProvider.class);
	/**
	 * Shared by fetch, push and bundle import, so none of these report progress; only ping passes
	 * its own monitor.
	 */
	private static final ProgressMonitor monitor = NullProgressMonitor.INSTANCE;
	/**
	 * Name of the remote written into newly created repositories and used for remote-tracking
	 * branch lookups when callers give no remote name.
	 */
	private static final String DEFAULT_REMOTE_ID = "origin";
	/**
	 * Together with DEFAULT_USER_EMAIL, this forms the single identity used as both author and
	 * committer of every commit made by the commit helper.
	 */
	private static final String DEFAULT_USER_NAME = "codebeamer";
	private static final String DEFAULT_USER_EMAIL = "support@git-provider.example";
	/**
	 * Passed to Transport.setTimeout and FetchCommand.setTimeout, which JGit reads as seconds.
	 */
	private static final int fetchTimeout = 60;

	/*
	 * transport types
	 */
	public static final String TRANSPORT_HTTP = "http";
	public static final String TRANSPORT_HTTPS = "https";
	public static final String TRANSPORT_FILE = "file";

	/*
	 * conflict files
	 */
	private final static List<String> mergeNames = Arrays.asList(".our", "", ".their");
	/**
	 * Created lazily by instance() and never replaced; the provider holds no other mutable
	 * instance state.
	 */
	private static GitScmJavaProvider instance;

	/**
	 * Singleton
	 */
	private GitScmJavaProvider() {

	}
	/**
	 * Synchronized on the class so that two threads making the first call together still get one
	 * shared instance.
	 */
	public synchronized static GitScmJavaProvider instance() {
		if (instance == null) {
			instance = new GitScmJavaProvider();
		}
		return instance;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String message, final boolean binary) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);
			// The id of the tree built from the updated index goes straight to commit, so the new
			// commit records exactly that tree instead of re-reading the index.
			final ObjectId newTreeId = add(localRepository, fileSet);
			commit(localRepository, message, newTreeId);
			logger.info("Added <" + ObjectId.toString(newTreeId) + "> object to <"
					+ repository.getProviderRepository().toString() + ">");

		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	@Override
	public void cat(final ScmRepository repository, final ScmFileSet fileSet, final String revision,
			final OutputStream dst) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);
			// A revision that does not resolve falls back to HEAD below; if HEAD does not resolve
			// either, nothing is written and only the log line runs.
			ObjectId revisionId = localRepository.resolve(StringUtils.trimToEmpty(revision));
			if (revisionId == null) {
				revisionId = localRepository.resolve("HEAD");
			}
			if (revisionId != null) {
				RevWalk revWalk = new RevWalk(localRepository);
				RevCommit revCommit = revWalk.parseCommit(revisionId);
				if (revCommit != null) {
					for (String file : fileSet.getFileList()) {
						// forPath returns null when the path is absent from that commit's tree;
						// such files are skipped without an error. The bytes of several files are
						// written into dst one after another with no separator.
						TreeWalk treeWalk = TreeWalk.forPath(localRepository, file, revCommit.getTree());
						if (treeWalk != null) {
							ObjectLoader loader = localRepository.open(treeWalk.getObjectId(0));
							// getCachedBytes loads the whole blob into memory before writing it.
							dst.write(loader.getCachedBytes());
						}
					}
				}
			}
			logger.info("Cat <" + revision + "> from <" + repository.getProviderRepository().toString() + ">");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}

	}
	/**
	 * Fetches from the default remote and checks out the given branch or tag.
	 * 
	 * @param repository
	 *            the repository to check out
	 * @param fileSet
	 * @param recursive
	 *            update recursively
	 * @param tag
	 * @param handler
	 *            Object that handles events during the operation
	 * @throws ScmException
	 *             if an error occurs
	 */
	@Override
	public void checkOut(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag, final ScmEventHandler handler) throws ScmException {
		Repository localRepository = null;

		try {
			final long startTime = System.currentTimeMillis();
			localRepository = getFileRepository(repository);

			// A null tag means master, and the literal HEAD is replaced by the name of the branch
			// HEAD currently links to. Blank names become null after the trim below.
			String tag_ = tag;
			if (tag_ == null) {
				tag_ = "master";
			}
			if (tag_.equals("HEAD")) {
				tag_ = localRepository.getBranch();
			}
			tag_ = StringUtils.trimToNull(tag_);
			final String originalTag = tag_;
			if (originalTag != null) {
				// Passing the name lets the fetch helper move HEAD onto the matching fetched
				// branch; without a name it does the same for HEAD.
				fetch(localRepository, handler, originalTag);
			} else {
				fetch(localRepository, handler);
			}

			final Map<String, Ref> refMap = localRepository.getAllRefs();
			boolean contains = false;
			// Full names under refs/ are looked up exactly, so "refs/heads/dev" matches only that
			// key.
			if (tag_ == null || tag_.startsWith(Constants.R_REFS)) {
				contains = refMap.containsKey(tag_);
			} else {
				// A short name is matched against the last path segments of every ref name, taking
				// the first hit in map order. Example: "dev" can match refs/heads/dev or
				// refs/remotes/origin/dev.
				for (String key : refMap.keySet()) {
					if (key.endsWith("/" + tag_)) {
						tag_ = key;
						contains = true;
						break;
					}
				}
			}

			// Enable automatic upstream tracking for new branches
			localRepository.getConfig().setString("branch", null, "autosetupmerge", "true");
			// The autosetupmerge setting is saved before checkout so any branch the checkout
			// creates picks up tracking configuration.
			localRepository.getConfig().save();

			// When no ref matches, no checkout happens and no error is raised; the working tree
			// stays as the fetch left it.
			if (tag_ != null && contains) {
				checkout(localRepository, tag_);
			}
			logger.info("Checkout <" + (tag_ == null ? localRepository.getBranch() : tag_) + "> from <"
					+ repository.getProviderRepository().toString() + "> " + getTimeDiffInMillis(startTime) + " ms.");

		} catch (Exception ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	@Override
	public void commit(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String message) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);
			// Passing no tree id makes the commit helper write a tree from the current index, so
			// only what is already staged gets committed.
			commit(localRepository, message, null);
			logger.info("Commit to <" + repository.getProviderRepository().toString() + ">");

		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	@Override
	public ScmRepository createLocalRepository(File path) throws ScmException {
		Repository localRepository = null;
		try {
			// Backslashes become forward slashes so a Windows path forms a usable URI after the
			// FILE transport type name and "://".
			final String dir = path.getAbsolutePath().replace('\\', '/');
			final String repositoryPath = AbstractScmProvider.TransportType.FILE.getTypeName() + "://" + dir;
			ScmProviderRepository providerRepository = makeProviderScmRepository(repositoryPath, ':');
			ScmRepository repository = new ScmRepository(providerRepository);
			// The git directory is created inside path, under the name given by
			// getScmSpecificFilename.
			File gitdir = new File(path, getScmSpecificFilename());
			localRepository = new FileRepository(gitdir);
			localRepository.create();
			try {
				// The new repository gets a remote that points back at its own path, so the fetch
				// and push code paths have a remote to open.
				RemoteConfig rc = new RemoteConfig(localRepository.getConfig(), DEFAULT_REMOTE_ID);
				rc.addURI(new URIish(repositoryPath));

				// set up a tracking branch
				String dst = "refs/remotes/" + rc.getName();
				RefSpec refSpec = new RefSpec();
				refSpec = refSpec.setForceUpdate(true);
				refSpec = refSpec.setSourceDestination(Constants.R_HEADS + "*", dst + "/*");
				rc.addFetchRefSpec(refSpec);
				rc.update(localRepository.getConfig());
			} catch (URISyntaxException e) {
				logger.warn("Couldn't create RemoteConfig", e);
			}
			String refName = Constants.R_HEADS + Constants.MASTER;
			// HEAD is made a symbolic link to refs/heads/master even though that branch has no
			// commit yet; the first commit will create it.
			linkHeadTo(localRepository, refName);
			logger.info("New Git repository created in <" + path + ">");
			return repository;

		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	@Override
	public void diff(final ScmRepository repository, final ScmFileSet fileSet, final String revision1,
			final String revision2, final OutputStream dst, boolean includeHeader, boolean noMerges)
			throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);
			// Each revision that does not resolve is replaced by HEAD separately, so one bad
			// revision diffs HEAD against the other.
			ObjectId revisionId1 = localRepository.resolve(StringUtils.trimToEmpty(revision1));
			ObjectId revisionId2 = localRepository.resolve(StringUtils.trimToEmpty(revision2));
			if (revisionId1 == null) {
				revisionId1 = localRepository.resolve("HEAD");
			}
			if (revisionId2 == null) {
				revisionId2 = localRepository.resolve("HEAD");
			}
			RevWalk revWalk = new RevWalk(localRepository);
			RevCommit revCommit1 = revWalk.parseCommit(revisionId1);
			RevCommit revCommit2 = revWalk.parseCommit(revisionId2);
			// When both revisions name the same commit, nothing is written to dst.
			if (revCommit1 != null && revCommit2 != null && !revCommit1.equals(revCommit2)) {
				DiffFormatter diffFormatter = new DiffFormatter(dst);
				// Empty prefixes make the diff headers show plain repository paths instead of the
				// usual a/ and b/ forms.
				diffFormatter.setNewPrefix("");
				diffFormatter.setOldPrefix("");
				diffFormatter.setRepository(localRepository);
				// A null file set diffs the whole tree. A non-null set with an empty or null list
				// writes nothing at all.
				if (fileSet == null) {
					diffFormatter.format(revCommit1.getTree(), revCommit2.getTree());
					logger.info("Diff generated between <" + revision1 + "> and <" + revision2 + "> in <"
							+ repository.getProviderRepository().toString() + ">");
				} else if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
					// PathFilterGroup limits the output to the listed paths and anything below
					// them.
					diffFormatter.setPathFilter(PathFilterGroup.createFromStrings(fileSet.getFileList()));
					diffFormatter.format(revCommit1.getTree(), revCommit2.getTree());
					logger.info("Diff generated between <" + revision1 + "> and <" + revision2 + "> in <"
							+ repository.getProviderRepository().toString() + "> and files <" + fileSet.getFileList()
							+ ">");
				}
			}
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	protected ScmChangeSet createChangeSetFromCommit(final Repository localRepository, final RevCommit commit,
			final ScmFileSet fileSet, final boolean recursive, final Date startDate, final Date endDate)
			throws ScmException {
		// This form does not append emails, computes the containing branches, and presets no
		// branch name.
		return createChangeSetFromCommit(localRepository, commit, fileSet, recursive, false, true, null, startDate,
				endDate);

	}
	protected ScmChangeSet createChangeSetFromCommit(final Repository localRepository, final RevCommit commit,
			final ScmFileSet fileSet, final boolean recursive, boolean appendEmail, boolean calculateBranches,
			String branch, final Date startDate, final Date endDate) throws ScmException {
		ScmChangeSet change = new ScmChangeSet();
		PersonIdent author = commit.getAuthorIdent();
		// The committer stands in when the commit has no author or the author name is empty.
		if (author == null || StringUtils.isEmpty(author.getName())) {
			author = commit.getCommitterIdent();
		}
		if (author != null) {
			change.setAuthor(appendEmail ? formatPerson(author) : author.getName());
			change.setDate(author.getWhen());
		} else {
			// Commit time is in seconds; the cast to long comes before multiplying by 1000
			// because, for example, 1,700,000,000 times 1000 does not fit in an int.
			change.setDate(new Date((long) commit.getCommitTime() * 1000));
		}

		// Returns null for commits outside the date window, so callers must check for null before
		// using the change set.
		if (filterChangeByDate(change, startDate, endDate)) {
			change.setMessage(commit.getFullMessage());
			change.setRevision(ObjectId.toString(commit.getId()));
			change.setChangedFiles(createChangeFilesFromCommit(localRepository, commit, fileSet, recursive));
			// Parent ids are joined with single spaces; a merge with two parents gives "idA idB",
			// and a root commit gives null.
			StringBuilder parentRevisions = new StringBuilder();
			for (RevCommit parent : commit.getParents()) {
				if (parentRevisions.length() != 0) {
					parentRevisions.append(' ');
				}
				parentRevisions.append(ObjectId.toString(parent.getId()));
			}
			change.setParentRevisions(parentRevisions.length() == 0 ? null : parentRevisions.toString());

			// Computing branches walks history once for every local branch, so it is the costly
			// option; otherwise the given branch name is copied as is.
			if (calculateBranches) {
				change.setBranch(getBranches(localRepository, commit));
			} else {
				change.setBranch(branch);
			}

			return change;
		} else {
			return null;
		}
	}
	private String formatPerson(PersonIdent person) {
		return String.format("%s <%s>", person.getName(), person.getEmailAddress());
	}
	protected Collection<ScmChangeFile> createChangeFilesFromCommit(Repository localRepository, RevCommit commit,
			ScmFileSet fileSet, boolean recursive) throws ScmException {
		// A null file set becomes an empty list, which the walker treats as no path restriction.
		ChangedFilesWalker walker = new ChangedFilesWalker(localRepository, fileSet == null ? Collections.<String>emptyList() : fileSet.getFileList(), commit);
		walker.walk();
		return walker.getChangedFiles();
	}

	/**
	 * Maps a git file mode to the entry kind: "dir", "file", "commit" (submodule) or null.
	 */
	private String resolveTypeByFileMode(FileMode fileMode) {
		// Executable and regular files both map to "file"; symlinks and other modes return null.
		if (fileMode.equals(FileMode.TREE)) {
			return "dir";
		}
		if (fileMode.equals(FileMode.REGULAR_FILE) || fileMode.equals(FileMode.EXECUTABLE_FILE)) {
			return "file";
		}
		if (fileMode.equals(FileMode.GITLINK)) {
			return "commit";
		}
		return null;
	}

	/**
	 * Collects the files changed by a commit compared to its first parent.
	 */
	private class ChangedFilesWalker {

		/**
		 * Filled as a side effect of createChangeFileFromTreeWalk and returned as is by
		 * getChangedFiles.
		 */
		private ArrayList<ScmChangeFile> files = new ArrayList<ScmChangeFile>();

		private RevCommit commit;

		private ArrayList<String> filePaths = new ArrayList<String>();

		private TreeWalk treeWalk;

		/**
		 * Position of the commit's own tree in the TreeWalk, set by walk(); the -1 start value
		 * makes objectExistInTree false before that.
		 */
		private int treeId = -1;

		/**
		 * Position of the first parent's tree; it stays -1 for a root commit, so every path then
		 * reads as absent from the old tree.
		 */
		private int oldTreeId = -1;

		private String oldRevision;

		private String newRevision;

		private Repository repository;

		public ChangedFilesWalker(Repository repository, Collection<String> filePaths, RevCommit commit) {
			this.commit = commit;
			this.filePaths.addAll(filePaths);
			if (commit.getParentCount() > 0)
				oldRevision = ObjectId.toString(commit.getParent(0).getId());
			newRevision = ObjectId.toString(commit.getId());
			this.repository = repository;
		}

		public void walk() throws ScmException {

			try {
				treeWalk = new TreeWalk(repository);
				// addTree returns each tree's index in the walk, so the commit tree gets index 0
				// and the first parent index 1.
				treeId = treeWalk.addTree(commit.getTree());
				if (commit.getParentCount() > 0)
					oldTreeId = treeWalk.addTree(commit.getParent(0).getTree());

				// ANY_DIFF skips paths whose entries match in both trees. For a root commit only
				// one tree is walked, and every file it holds comes out as added.
				TreeFilter filter = TreeFilter.ANY_DIFF;
				if (!filePaths.isEmpty()) {
					// The path group is ANDed in, so a file must both differ and lie under one of
					// the listed paths.
					filter = AndTreeFilter.create(PathFilterGroup.createFromStrings(filePaths), filter);
				}
				treeWalk.setFilter(filter);
				// Recursive mode hides directories and returns full file paths, so only files and
				// submodules are reported.
				treeWalk.setRecursive(true);

				while (treeWalk.next()) {
					// Added means the parent tree lacks the path and the commit tree has it.
					// Deleted is the reverse. Modified needs the path in both trees with different
					// object ids, so a change of mode alone with the same id is not reported.
					if (!objectExistsInOldTree() && objectExistInTree()) {
						// added file
						ScmChangeFile file = createChangeFileFromTreeWalk("A");
						file.setType(resolveTypeByFileMode(treeWalk.getFileMode(treeId)));
					} else if (objectExistsInOldTree() && !objectExistInTree()) {
						ScmChangeFile file = createChangeFileFromTreeWalk("D");
						file.setType(resolveTypeByFileMode(treeWalk.getFileMode(oldTreeId)));
					} else if (objectExistsInOldTree() && objectExistInTree() && !treeWalk.idEqual(oldTreeId, treeId)) {
						ScmChangeFile file = createChangeFileFromTreeWalk("M");
						file.setType(resolveTypeByFileMode(treeWalk.getFileMode(treeId)));
					}
				}
			} catch (CorruptObjectException ex) {
				throw new ScmException(ex);
			} catch (MissingObjectException ex) {
				throw new ScmException(ex);
			} catch (IncorrectObjectTypeException ex) {
				throw new ScmException(ex);
			} catch (IOException ex) {
				throw new ScmException(ex);
			}
		}

		private boolean objectExistsInOldTree() {
			// TreeWalk gives raw mode 0 for a tree that lacks the current path.
			return oldTreeId == -1 ? false : treeWalk.getRawMode(oldTreeId) != 0;
		}

		private boolean objectExistInTree() {
			// A tree that lacks the current path reports the zero object id here.
			return treeId == -1 ? false : !treeWalk.getObjectId(treeId).equals(ObjectId.zeroId());
		}

		private ScmChangeFile createChangeFileFromTreeWalk(String status) {
			ScmChangeFile file = new ScmChangeFile();
			file.setPath(treeWalk.getPathString());
			file.setAction(status);
			if (oldRevision != null)
				file.setOldRevision(oldRevision);
			file.setNewRevision(newRevision);
			// The new file is added to the result list here, so callers only need to set its type.
			files.add(file);
			return file;
		}

		public ArrayList<ScmChangeFile> getChangedFiles() {
			return files;
		}
	}

	/**
	 * 
	 * If both {@code startDate} and {@code endDate} are provided, the change date must lie strictly
	 * between them; a single given bound is checked alone.
	 * 
	 * @param change
	 * @param startDate
	 * @param endDate
	 * @return true if change satisfy startDate and endDate conditions
	 */
	private boolean filterChangeByDate(ScmChangeSet change, Date startDate, Date endDate) {
		return filterChangeByDate(change.getDate(), startDate, endDate);
	}

	/**
	 * Example with a start of 10:00 only: a change at exactly 10:00 fails and one at 10:01 passes.
	 */
	private boolean filterChangeByDate(Date changDate, Date startDate, Date endDate) {
		if (startDate == null && endDate == null) {
			return true;
		} else if (startDate != null && endDate == null) {
			if (changDate.after(startDate))
				return true;
		} else if (startDate == null && endDate != null) {
			if (changDate.before(endDate))
				return true;
		} else if (startDate != null && endDate != null && changDate.before(endDate) && changDate.after(startDate)) {
			return true;
		}
		return false;
	}

	@Override
	public void getChangeLog(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final Date startDate, final Date endDate, String branch, ScmChangeLogHandler handler,
			boolean calculateBranches, boolean computeChangedFiles) throws ScmException {
		// With no handler the method returns at once and finished() is not called.
		if (handler == null) {
			return;
		}

		Repository localRepository = null;
		try {
			final long startTime = System.currentTimeMillis();
			localRepository = getFileRepository(repository);

			final RevWalk walk = new RevWalk(localRepository);
			boolean useFileFilter = false;
			if (fileSet != null && fileSet.getFileList().size() > 0) {
				// A tree filter on the RevWalk makes it yield only commits that change the listed
				// paths, with parents rewritten to skip the others.
				walk.setTreeFilter(PathFilterGroup.createFromStrings(fileSet.getFileList()));
				useFileFilter = true;
			}
			ObjectId headId = null;
			branch = StringUtils.trimToNull(branch);
			if (branch != null) {
				// The branch is resolved as given, so short names, full ref names and commit ids
				// all work; if it does not resolve, no commits are reported.
				headId = localRepository.resolve(branch);
			} else {
				headId = localRepository.resolve("HEAD");
			}
			if (headId != null) {
				final RevCommit headCommit = walk.parseCommit(headId);
				walk.markStart(headCommit);
				int counter = 0;
				for (RevCommit revCommit : walk) {
					ScmChangeSet change = createChangeSetFromCommit(localRepository, revCommit, fileSet, recursive,
							false, calculateBranches, branch, startDate, endDate);
					// With a file filter, a commit whose first-parent diff touches none of the
					// listed paths is dropped even though the walk returned it.
					if (change != null && (!useFileFilter || change.getChangedFiles().size() != 0)) {
						handler.handleLogEntry(change);
					}
					counter++;
					// Writes a progress line every 1000 commits, so long histories show activity
					// in the log.
					if (counter % 1000 == 0) {
						logger.info("Change log scan: " + counter + " changes parsed");
					}
				}
				logger.info("Change log scan finished: " + counter + " changes parsed");
			}
			logger.info("Changelog retrieved between <" + (startDate != null ? startDate.toString() : "-") + "> and <"
					+ (endDate != null ? endDate.toString() : "-") + "> for ref <"
					+ (branch == null ? "HEAD" : branch) + "> in <" + repository.getProviderRepository().toString()
					+ "> " + getTimeDiffInMillis(startTime) + " ms.");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
			// Runs after success and after failure, so a non-null handler is always told that the
			// scan ended.
			handler.finished();
			handler = null;
		}
	}
	@Override
	public void importDump(final File repositoryRoot, final File dumpFile,
			com.oblavel.codebeamer.manager.util.ProgressMonitor progressMonitor) throws ScmException {
		FetchConnection connection = null;
		Repository localRepository = null;
		try {
			File gitdir = new File(repositoryRoot, getScmSpecificFilename());
			String path = gitdir.getAbsolutePath().replace('\\', '/');
			// The repository is opened from the root, which may be a work tree holding the git
			// directory or the git directory itself.
			localRepository = getFileRepository(repositoryRoot);
			final URIish dumpURI = new URIish("file://" + path);
			InputStream inputStream = new BufferedInputStream(new FileInputStream(dumpFile));

			if (progressMonitor != null) {
				// Wrapping the stream lets the progress monitor count bytes read against the dump
				// file's length.
				inputStream = progressMonitor.wrapStreamAndCountProgress(inputStream, dumpFile.length());
			}

			final TransportBundleStream bundleStream = new TransportBundleStream(localRepository, dumpURI, inputStream);
			connection = bundleStream.openFetch();
			Collection<Ref> refs = connection.getRefs();
			// The fetch copies all objects of the bundle into the local store; the refs themselves
			// are set one by one in the loop below.
			connection.fetch(monitor, refs, null);
			// HEAD is moved to the front so it is imported before the branches and tags.
			refs = addHead(refs);
			int importedRefCount = 0;
			for (Ref bundleRef : refs) {
				// Only refs that updateLocalRef actually set are counted, and only those advance
				// the progress monitor.
				if (updateLocalRef(localRepository, bundleRef)) {
					++importedRefCount;
					if (progressMonitor != null) {
						progressMonitor.incrementCounter();
					}
				}
			}
			logger.info("Dump imported " + importedRefCount + "/" + refs.size() + " refs to <"
					+ gitdir.getAbsolutePath().replace('\\', '/') + ">");
		} catch (Exception ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}
	/**
	 * Places HEAD first. When the bundle has no HEAD, a symbolic HEAD pointing at the first ref is
	 * added; for example [refs/heads/dev, refs/heads/main] becomes [HEAD to refs/heads/dev,
	 * refs/heads/dev, refs/heads/main].
	 */
	private Collection<Ref> addHead(Collection<Ref> refs) {
		if (refs == null) {
			return null;
		}
		List<Ref> result = new ArrayList<Ref>();
		boolean contains = false;
		for (Ref ref : refs) {
			if (ref.getName().equals(Constants.HEAD)) {
				result.add(0, ref);
				contains = true;
			} else {
				result.add(ref);
			}
		}
		if (!contains) {
			result.add(0, new SymbolicRef(Constants.HEAD, result.get(0)));
		}
		return result;
	}
	/**
	 * Returns true only when the ref was set. Remote-tracking refs, names outside refs/ other than
	 * HEAD, and refs that do not peel to a commit are skipped with false, and any exception is
	 * logged and also gives false.
	 */
	private boolean updateLocalRef(Repository localRepository, Ref bundleRef) {
		DirCache cache = null;
		try {
			// The index is read here so it can be locked around the ref update and unlocked in
			// finally.
			cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
			if (bundleRef.getName().startsWith(Constants.R_REFS) || bundleRef.getName().equals(Constants.HEAD)) {
				if (bundleRef.getName().startsWith(Constants.R_REMOTES)) {
					return false;
				}
				String refName = StringUtils.trimToNull(bundleRef.getName());
				if (refName == null) {
					return false;
				}
				RefUpdate ref = localRepository.updateRef(refName);
				RevWalk revWalk = new RevWalk(localRepository);
				// peel follows annotated tags to the object they point at, so a tag to a commit is
				// imported as that commit.
				RevObject revObj = revWalk.peel(revWalk.parseAny(bundleRef.getObjectId()));
				if (revObj == null || !RevCommit.class.isInstance(revObj)) {
					logger.info("Found a non-commit object of type "
							+ (revObj == null ? "null" : revObj.getClass().toString()) + ", " + bundleRef.getObjectId());
					// Refs not pointing to a commit are skipped
					return false;
				} else {
					RevCommit revCommit = (RevCommit) revObj;
					// Branches are handled differently from HEAD and tags: a missing local branch
					// is created, updateServerInfo links HEAD to the branch and checks out the
					// tree the branch points at before the update below, and then the ref is moved
					// to the bundle's commit.
					if (!refName.equals(Constants.HEAD) && !refName.startsWith(Constants.R_TAGS)) {
						if (!localRepository.getAllRefs().containsKey(refName)) {
							Git git = new Git(localRepository);
							CreateBranchCommand cbc = git.branchCreate();
							// The new branch takes only the last path segment of the ref, so
							// refs/heads/feature/x becomes a branch named x.
							cbc.setName(StringUtils.substringAfterLast(refName, "/"));
							cbc.call();
						}
						updateServerInfo(localRepository.getDirectory().getParentFile(), refName,
								revCommit.getId().name());
						// Locks the index before the ref is moved; the lock is released in the
						// finally block.
						cache.lock();
						ref.setNewObjectId(revCommit.getId());
						ref.update();
					} else {
						cache.lock();
						ref.setNewObjectId(revCommit.getId());
						ref.update();
					}
				}
				return true;
			}
		} catch (Exception ex) {
			logger.warn("Exception while checking out <" + bundleRef + ">", ex);
			return false;
		} finally {
			if (cache != null) {
				cache.unlock();
			}
		}
		return false;
	}
	@Override
	public void importFile(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String message, final boolean useGlobalIgnores) throws ScmException {
		Repository localRepository = getFileRepository(repository);
		try {
			// Each listed file is copied under its relative name from the file set's base path
			// into objects/pack. scanForRepoChanges then lets the open repository notice the new
			// files.
			File packDir = new File(localRepository.getDirectory(), "objects/pack");
			for (String file : fileSet.getFileList()) {
				FileUtils.copyFile(new File(fileSet.getBasePath(), file), new File(packDir, file));
			}
			localRepository.scanForRepoChanges();
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}

	}
	/**
	 * Builds the listing for one call of list(). The constructor opens the repository and build()
	 * closes it, so each instance can be built only once.
	 */
	private class ListBuilder {
		private Repository repo;
		private final ScmRepository scmRepository;
		private final ScmFileSet fileSet;
		private final String tag;
		private boolean recursive;
		private boolean withDetails;
		/**
		 * Commit chosen by findRevisionAndPath; it stays null when nothing resolves, and then
		 * buildList only logs a warning.
		 */
		private AnyObjectId listId = null;
		private String relativePath;
		private List<ScmDirEntry> result = new ArrayList<ScmDirEntry>();

		/**
		 * Path-to-entry map from the tree walk. The detailed passes remove entries as they get
		 * commit data, so after those passes it holds only the entries still waiting.
		 */
		private Map<String, ScmDirEntry> entriesMap;

		public ListBuilder(ScmRepository scmRepository, ScmFileSet fileSet, boolean recursive, String tag,
				boolean withDetails) {
			this.fileSet = fileSet;
			this.recursive = recursive;
			this.tag = tag;
			this.scmRepository = scmRepository;
			this.withDetails = withDetails;
			init();
		}
		public void init() {
			try {
				// A failure to open is only logged; repo stays null and build() then returns with
				// an empty result.
				repo = getFileRepository(scmRepository);
			} catch (Exception e) {
				logger.error(e);
			}
		}

		public List<ScmDirEntry> getResult() {
			return result;
		}
		public void build() {
			if (repo == null) {
				return;
			}
			final long startTime = System.currentTimeMillis();
			try {
				buildList();
				String logMessage = (withDetails ? "Detailed" : "Partial") + " list retrieved for ref";
				if (logger.isDebugEnabled()) {
					logger.debug(logMessage + " <" + (tag == null ? "HEAD" : tag) + "> in <"
							+ scmRepository.getProviderRepository() + "> " + getTimeDiffInMillis(startTime) + " ms.");
				}

			} catch (Exception e) {
				logger.error(e);
				return;
			} finally {
				if (repo != null) {
					repo.close();
				}
			}
		}
		private void findRevisionAndPath() throws AmbiguousObjectException, IOException {
			String trimTag = StringUtils.trimToNull(tag);
			// A short name without a slash is first tried as refs/heads/<name>. If no such ref
			// exists it is retried as refs/tags/<name>, and if that also fails HEAD is listed. For
			// example, "v1" with no branch v1 resolves through refs/tags/v1.
			if (trimTag != null && !trimTag.contains("/") && !trimTag.equals("HEAD")) {
				trimTag = "refs/heads/" + trimTag;
			}
			Map<String, Ref> refMap = repo.getAllRefs();
			if (!ScmFileSet.isEmpty(fileSet)) {
				// Only the first path of the file set is used, as the directory whose children are
				// listed; no path means the root.
				relativePath = fileSet.getFileList().get(0);
			} else {
				relativePath = "";
			}
			if (trimTag != null) {
				if (!refMap.containsKey(trimTag)) {
					trimTag = "refs/tags/" + StringUtils.trimToNull(tag);
				}
				if (refMap.containsKey(trimTag)) {
					listId = repo.resolve(trimTag);
				} else {
					listId = repo.resolve("HEAD");
				}
			} else {
				listId = repo.resolve("HEAD");
			}

		}
		private Map<String, ScmDirEntry> getListEntryInfo(RevTree tree) throws MissingObjectException,
				IncorrectObjectTypeException, CorruptObjectException, IOException {
			Map<String, ScmDirEntry> resultMap = new HashMap<String, ScmDirEntry>();
			TreeWalk tw = new TreeWalk(repo);
			tw.addTree(tree);
			while (tw.next()) {
				// In non-recursive mode only direct children of relativePath are kept, tested by
				// isRootOf. In recursive mode every entry of the whole tree is kept, whatever
				// relativePath is.
				if ((recursive) || isRootOf(tw.getPathString(), relativePath)) {
					ScmDirEntry entry = new ScmDirEntry();
					String path = tw.getPathString();
					entry.setRelativePath(path);
					entry.setName(tw.getNameString());
					entry.setKind(resolveTypeByFileMode(tw.getFileMode(0)));
					resultMap.put(path, entry);
				}
				// Subtrees are always entered, so the walk visits every level even when only one
				// directory's children are kept.
				if (tw.isSubtree()) {
					tw.enterSubtree();
				}
			}
			return resultMap;
		}
		private void buildList() throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException,
				IOException {
			findRevisionAndPath();
			if (listId == null) {
				logger.warn("Ref <" + tag + "> can't be resolved");
				return;
			}
			final RevWalk walk = new RevWalk(repo);
			final RevCommit revCommit = walk.parseCommit(listId);
			entriesMap = getListEntryInfo(revCommit.getTree());
			// Without details only names, paths and kinds are returned, in HashMap order.
			if (!withDetails) {
				result.addAll(entriesMap.values());
				return;
			}
			// Recursive listings look up each entry's last commit separately; flat listings use
			// one pass over history.
			if (recursive) {
				addCommitDataToEntries(walk, revCommit);
			} else {
				addCommitDataToEntriesOptimized(walk, revCommit);
			}
		}
		/**
		 * Walks history from the listed commit and compares the trees of each pair of commits the
		 * walk yields one after another. Each entry under relativePath whose tree entry differs
		 * gets the newer commit of the pair as its last change and leaves the map. The loop ends
		 * when every entry is assigned or history runs out.
		 */
		private void addCommitDataToEntriesOptimized(final RevWalk walk, RevCommit revCommit)
				throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
			walk.reset();
			walk.markStart(revCommit);
			RevCommit childCommit = revCommit;
			// The first next() returns the start commit itself; it is consumed so that c becomes
			// the next commit back in history.
			walk.next();
			final TreeWalk treeWalk = new TreeWalk(repo);
			RevCommit c;
			// A commit with nothing behind it in the walk is the last change of every entry.
			if ((c = walk.next()) == null) {
				for (ScmDirEntry entry : entriesMap.values()) {
					result.add(putCommitInfoToEntry(revCommit, entry));
				}
				return;
			}
			TreeFilter filter = new LastRevisionFilter();
			while (!entriesMap.isEmpty()) {
				RevTree commitTree = c.getTree();
				RevTree childTree = childCommit.getTree();
				// The older tree takes index 0 and the newer tree index 1, which is the pair
				// LastRevisionFilter compares.
				treeWalk.reset(new AnyObjectId[] { commitTree, childTree });
				treeWalk.setFilter(filter);
				// For the root listing, top-level paths are compared at once; otherwise comparison
				// waits until the walk has entered relativePath.
				boolean targetTreeReached = relativePath.length() == 0;
				while (treeWalk.next() && !entriesMap.isEmpty()) {
					String path = treeWalk.getPathString();

					if (targetTreeReached) {
						ScmDirEntry entry = entriesMap.get(path);
						if (entry != null) {
							result.add(putCommitInfoToEntry(childCommit, entry));
							entriesMap.remove(path);
						}
					}

					// Only directories on the way to relativePath are entered. For "src/main", the
					// walk enters "src", then "src/main", and comparison starts there. Unchanged
					// directories never pass the filter, so they are not entered.
					if (treeWalk.isSubtree() && !targetTreeReached) {
						if (treeWalk.isSubtree() && relativePath.startsWith(path)) {
							treeWalk.enterSubtree();
							if (path.equals(relativePath)) {
								targetTreeReached = true;
							}
						}
					}
				}
				// The older commit becomes the newer side of the next pair.
				childCommit = c;
				if ((c = walk.next()) == null) {
					break;
				}
			}
			// Entries never seen as changed get the oldest commit visited, where they must have
			// been introduced or last touched.
			for (ScmDirEntry entry : entriesMap.values()) {
				result.add(putCommitInfoToEntry(childCommit, entry));
			}
		}
		/**
		 * For each entry, a fresh walk from the head filtered to that path and to changing commits
		 * returns first the newest commit that touched it. This costs one history walk per entry.
		 */
		private void addCommitDataToEntries(final RevWalk walk, RevCommit headCommit) throws MissingObjectException,
				IncorrectObjectTypeException, IOException {
			for (ScmDirEntry entry : entriesMap.values()) {
				walk.reset();
				walk.markStart(headCommit);
				walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(entry.getRelativePath()),
						TreeFilter.ANY_DIFF));
				RevCommit c = walk.next();
				// When no commit is found for the path, the head commit is used.
				if (c == null) {
					c = headCommit;
				}

				// getRawBuffer is null when the commit body has not been loaded; parseBody loads
				// it so the message and committer can be read.
				if (c.getRawBuffer() == null) {
					walk.parseBody(c);
				}
				result.add(putCommitInfoToEntry(c, entry));
			}
		}
		protected ScmDirEntry putCommitInfoToEntry(RevCommit commit, ScmDirEntry entry) {
			try {
				// The committer, not the author, is reported here, unlike change sets, which
				// prefer the author.
				entry.setAuthor(commit.getCommitterIdent().getName());
				entry.setCommitMessage(commit.getFullMessage());
				entry.setRevision(ObjectId.toString(commit.getId()));
				entry.setDate(new Date((long) commit.getCommitTime() * 1000));
			} catch (Exception ex) {
				// Errors are logged and the entry is still returned, possibly only partly filled.
				logger.warn("Exception while getting committer ident for <" + commit + ">", ex);
			}
			return entry;
		}
	}
	@Override
	public List<ScmDirEntry> list(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive,
			final String tag, final boolean withDetails) throws ScmException {
		ListBuilder listBuilder = new ListBuilder(repository, fileSet, recursive, tag, withDetails);
		listBuilder.build();
		return listBuilder.getResult();
	}

	/**
	 * Includes only the tree entries that differ between the two walked trees.
	 */
	private class LastRevisionFilter extends TreeFilter {

		/**
		 * Returning false keeps the walk from descending by itself, so the caller decides which
		 * subtrees to enter.
		 */
		public boolean shouldBeRecursive() {
			return false;
		}

		public boolean include(TreeWalk walker) throws MissingObjectException, IncorrectObjectTypeException, IOException {
			// An entry is dropped only when its mode and object id match in both trees, so added,
			// removed and changed entries all pass.
			if (walker.getRawMode(0) == walker.getRawMode(1) && walker.idEqual(0, 1)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public TreeFilter clone() {
			// The filter keeps no state, so the same instance can be shared instead of copied.
			return this;
		}
	}
	/**
	 * Returns true when path is a direct child of root. With root "" the path "a.txt" passes; with
	 * root "src", "src/x" passes and "src/x/y" fails.
	 */
	private boolean isRootOf(String path, String root) {
		if ((root.length() == 0) && (StringUtils.containsNone(path, "/"))) {
			return true;
		}
		// substringBeforeLast returns the whole string when there is no slash, so path "src" under
		// root "src" would match without the inequality test, which keeps a directory out of its
		// own listing.
		if (StringUtils.equals(StringUtils.substringBeforeLast(path, "/"), root) && (!StringUtils.equals(path, root))) {
			return true;
		}
		return false;
	}

	/**
	 * Reports cancellation on every check. Ping uses it so a fetch stops after contacting the
	 * remote, and then treats the resulting "Download cancelled" TransportException as success.
	 */
	private class InterruptableProgressMonitor implements ProgressMonitor {
		public void beginTask(String title, int totalWork) {
		}
		public void endTask() {
		}
		public boolean isCancelled() {
			return true;
		}
		public void start(int totalTasks) {
		}
		public void update(int completed) {
		}
	}

	@Override
	public void pull(final ScmRepository repository, final ScmFileSet fileSet, String SymRefName, boolean force)
			throws ScmException {
		Repository localRepository = getFileRepository(repository);
		try {
			SymRefName = StringUtils.trimToNull(SymRefName);
			Map<String, Ref> refMap = localRepository.getAllRefs();
			// An existing ref name is passed to the fetch helper so HEAD follows it; unknown or
			// blank names fetch with HEAD.
			if (SymRefName != null && refMap.containsKey(SymRefName)) {
				fetch(localRepository, null, SymRefName);
			} else {
				fetch(localRepository, null);
			}
			logger.info("Fetched from ref <" + (SymRefName == null ? "HEAD" : SymRefName) + "> in <"
					+ repository.getProviderRepository().toString() + ">");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	@Override
	public void push(final ScmRepository repository, final ScmFileSet fileSet, final String revision, boolean force)
			throws ScmException {
		Transport transport = null;
		Repository localRepository = getFileRepository(repository);
		try {
			// Pushes through the first configured remote.
			final RemoteConfig remoteConfig = getDefaultConfig(localRepository);
			transport = Transport.open(localRepository, remoteConfig);
			transport.setTimeout(fetchTimeout);
			// Passing null refspecs lets the transport use the push specifications from the remote
			// configuration.
			transport.push(monitor, null);
			logger.info("Pushed to <" + remoteConfig.getName() + "> from <"
					+ repository.getProviderRepository().toString() + ">");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
			if (transport != null) {
				transport.close();
			}
		}

	}
	/**
	 * Same as fetching with the name HEAD, which makes the helper link HEAD to refs/heads/master.
	 */
	private void fetch(final Repository localRepository, ScmEventHandler handler) throws IOException {
		fetch(localRepository, handler, "HEAD");
	}
	private void fetch(final Repository localRepository, ScmEventHandler handler, String SymRefName)
			throws IOException {
		Transport transport = null;
		String branchName = null;
		try {
			FetchResult fetchResult = null;
			final RemoteConfig remoteConfig = getDefaultConfig(localRepository);
			// A repository with no remote configured is left untouched, and no error is raised.
			if (remoteConfig == null) {
				return;
			}
			transport = Transport.open(localRepository, remoteConfig);
			transport.setTimeout(fetchTimeout);
			fetchResult = transport.fetch(monitor, null);
			for (Ref ref : fetchResult.getAdvertisedRefs()) {
				// The advertised ref whose last segment equals the requested name is chosen, and a
				// later match replaces an earlier one. For "dev", refs/heads/dev matches; a full
				// name such as refs/heads/dev matches nothing here and is used as given below.
				if (StringUtils.substringAfterLast(ref.getName(), "/").equals(SymRefName)) {
					branchName = ref.getName();
				}
				// With a handler, every advertised ref also produces update events for the
				// top-level entries of its tree.
				handleRef(localRepository, ref, handler);
			}

			if (branchName == null) {
				branchName = SymRefName;
			}
			Ref head = fetchResult.getAdvertisedRef(branchName);

			// HEAD is moved only when the requested ref was advertised with an id, is not a tag,
			// and was asked for either under refs/heads/ or by a short name; for example,
			// refs/remotes/x/dev leaves HEAD alone.
			if (head != null && head.getObjectId() != null && !branchName.startsWith(Constants.R_TAGS)
					&& (SymRefName.startsWith(Constants.R_HEADS) || !SymRefName.startsWith(Constants.R_REFS))) {
				DirCache cache = null;
				try {
					cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
					// The index is locked for the whole HEAD move and written and committed
					// afterwards, so it is not changed by another writer meanwhile.
					cache.lock();
					RevWalk revWalk = new RevWalk(localRepository);
					RevCommit headRev = revWalk.parseCommit(head.getObjectId());
					// HEAD is linked to the local branch for the request and force-updated to the
					// fetched commit; "dev" links to refs/heads/dev, and HEAD links to
					// refs/heads/master.
					RefUpdate u = localRepository.updateRef(Constants.HEAD);
					u.setNewObjectId(headRev);
					if (SymRefName.startsWith(Constants.R_HEADS)) {
						u.link(SymRefName);
					} else if (!SymRefName.equals("HEAD")) {
						u.link(Constants.R_HEADS + SymRefName);
					} else {
						u.link(Constants.R_HEADS + Constants.MASTER);
					}
					u.forceUpdate();
					cache.write();
					cache.commit();
				} finally {
					if (cache != null) {
						cache.unlock();
					}
				}
			}
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
	}
	/**
	 * Takes the first remote in configuration order; no remotes or an unparsable URI give null.
	 */
	private RemoteConfig getDefaultConfig(Repository repo) {
		try {
			List<RemoteConfig> remotes = RemoteConfig.getAllRemoteConfigs(repo.getConfig());
			if (remotes == null || remotes.size() <= 0) {
				return null;
			}
			return remotes.get(0);
		} catch (URISyntaxException e) {
			logger.warn(e);
			return null;
		}
	}
	private void handleRef(final Repository localRepository, final Ref ref, ScmEventHandler handler)
			throws IncorrectObjectTypeException, IOException {
		if (handler == null) {
			return;
		}
		try {
			TreeWalk tw = new TreeWalk(localRepository);
			// parseTree accepts a commit id and reads its tree. The walk is not recursive, so only
			// the top-level entries of that tree produce events.
			tw.addTree(new RevWalk(localRepository).parseTree(ref.getObjectId()));
			while (tw.next()) {
				ScmEvent event = new ScmEvent();
				event.setFile(new File(localRepository.getWorkTree(), tw.getPathString()));
				event.setAction("update");
				handler.handleEvent(event, 0);
			}
		} catch (org.eclipse.jgit.errors.MissingObjectException e) {
			// refs whose tree can't be read locally are skipped
		} catch (org.eclipse.jgit.errors.IncorrectObjectTypeException e) {
			// refs whose tree can't be read locally are skipped
		}
	}
	private void checkout(final Repository localRepository, final String refName) throws ScmException {
		Git git = new Git(localRepository);
		CheckoutCommand command = git.checkout();
		command.setName(refName);
		// Force makes the checkout overwrite local changes in the working tree.
		command.setForce(true);
		if (!refName.startsWith(Constants.R_TAGS)) {
			// Tags are left without upstream mode; all other refs are checked out with TRACK as
			// the upstream mode.
			command.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
		}
		try {
			Ref ref = command.call();
			logger.info("Checked out <" + ref + ">");
			CheckoutResult result = command.getResult();
			// A checkout that does not end with status OK is reported as an exception; the catch
			// below wraps it once more.
			if (!CheckoutResult.Status.OK.equals(result.getStatus())) {
				throw new ScmException("Checkout of <" + refName + "> failed in <" + localRepository);
			}
		} catch (Exception e) {
			throw new ScmException(e);
		}
	}
	// writes the given files into the index and returns the id of the resulting tree
	private ObjectId add(final Repository localRepository, final ScmFileSet fileSet) throws IOException {
		DirCache cache = null;
		try {
			cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
			cache.lock();
			DirCacheBuilder builder = cache.builder();
			final ObjectInserter objectInserter = localRepository.newObjectInserter();
			for (int i = 0; i < cache.getEntryCount(); i++) {
				// Index entries for the listed paths are dropped here so that the new entries
				// below replace them rather than duplicate them.
				if (!fileSet.getFileList().contains(cache.getEntry(i).getPathString())) {
					builder.add(cache.getEntry(i));
				}
			}
			for (String file : fileSet.getFileList()) {
				DirCacheEntry entry = new DirCacheEntry(file);
				// Every added file is recorded as a regular file, whatever its executable bit on
				// disk.
				entry.setFileMode(FileMode.REGULAR_FILE);
				// The blob is the file's current contents read from the base path and written into
				// the object store.
				entry.setObjectId(objectInserter.insert(Constants.OBJ_BLOB, FileUtils.readFileToByteArray(new File(fileSet.getBasePath(), file))));
				entry.setAssumeValid(false);
				builder.add(entry);
			}
			builder.finish();

			// writeTree stores the tree objects and returns the root tree id. write and commit
			// then save the new index, and finally releases the lock.
			final ObjectId treeId = cache.writeTree(objectInserter);
			cache.write();
			cache.commit();
			return treeId;
		} finally {
			if (cache != null) {
				cache.unlock();
			}
		}
	}
	/**
	 * Creates a commit with the fixed identity on top of the current HEAD, if any, and points HEAD
	 * at it.
	 */
	private void commit(final Repository localRepository, final String message, AnyObjectId treeId)
			throws IOException {

		ObjectInserter odi = localRepository.newObjectInserter();
		DirCache cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());

		CommitBuilder commit = new CommitBuilder();
		commit.setMessage(message);
		// A null tree id means the tree comes from the current index.
		if (treeId == null) {
			treeId = cache.writeTree(odi);
		}
		commit.setTreeId(treeId);
		PersonIdent person = new PersonIdent(DEFAULT_USER_NAME, DEFAULT_USER_EMAIL);
		commit.setAuthor(person);
		commit.setCommitter(person);
		// The current HEAD commit becomes the only parent; in a repository without commits the new
		// commit has no parent.
		ObjectId headId = localRepository.resolve(Constants.HEAD);
		if (headId != null) {
			commit.setParentId(headId);
		}
		ObjectId commitId = odi.insert(commit);
		// Updating HEAD moves the branch HEAD links to, so the commit lands on that branch.
		RefUpdate refUpdate = localRepository.updateRef(Constants.HEAD);
		refUpdate.setNewObjectId(commitId);
		refUpdate.update();
	}

	@Override
	public void fork(ScmRepository parent, ScmRepository fork) throws ScmException {
		try {
			clone(parent, fork);
			initializeCbRemoteRefs(fork, parent);
		} catch (Exception e) {
			logger.warn("Error when cloning <" + parent + "> to <" + fork + ">");
			throw new ScmException(e);
		}
	}
	public void clone(ScmRepository source, ScmRepository destination) throws ScmException {
		GitScmProviderRepository src = (GitScmProviderRepository) source.getProviderRepository();
		GitScmProviderRepository dst = (GitScmProviderRepository) destination.getProviderRepository();
		// If either side lacks a provider repository, the call does nothing.
		if (src == null || dst == null) {
			return;
		}
		try {
			// The source's string form is used as the clone URL, and the destination's path as the
			// target directory.
			clone(src.toString(), new File(dst.getPath()));
		} catch (Exception e) {
			throw new ScmException("Exception while forking", e);
		}
	}
	private void clone(String fromUrl, File toDirectory) throws JGitInternalException, RefAlreadyExistsException,
			RefNotFoundException, InvalidRefNameException {

		CloneCommand clone = Git.cloneRepository();
		clone.setDirectory(toDirectory);
		clone.setURI(fromUrl);
		// All remote branches are fetched; the loop below turns them into local branches.
		clone.setCloneAllBranches(true);

		Git git = clone.call();
		if (git == null) {
			return;
		}
		Repository newRepo = git.getRepository();
		try {
			Map<String, Ref> refs = newRepo.getAllRefs();
			if (refs != null) {
				for (String branch : refs.keySet()) {
					if (branch.startsWith(Constants.R_REMOTES)) {
						// A local tracking branch named by the last segment is created for each
						// remote-tracking branch without one; refs/remotes/origin/dev becomes
						// local dev tracking it.
						String shortName = StringUtils.substringAfterLast(branch, "/");
						if (!refs.containsKey(Constants.R_HEADS + shortName)) {
							CreateBranchCommand cbc = git.branchCreate();
							cbc.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).setName(shortName)
									.setStartPoint(branch).call();
						}
					}
				}
			}
		} finally {
			if (newRepo != null) {
				newRepo.close();
			}
		}
	}

	private FileRepository getFileRepository(File dir) throws IOException {
		// Accepts either a work tree that contains .git or the git directory itself.
		File rd = new File(dir, Constants.DOT_GIT);
		return new FileRepository(rd.isDirectory() ? rd : dir);
	}
	private FileRepository getFileRepository(ScmRepository repo) throws ScmException {
		File repositoryDir = getRepoFile(repo);
		FileRepository fr;
		try {
			fr = getFileRepository(repositoryDir);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		return fr;
	}
	/**
	 * Fetches the source into the target through a remote named for this source and branch pair,
	 * and optionally merges. It returns the target branch tip from before the merge, or null when
	 * that branch does not exist.
	 */
	public String pull(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch,
			String lastRevision, boolean mergeAfterPull, boolean store) throws ScmException, JGitInternalException,
			GitAPIException {
		Repository repo = null;
		ObjectId branchTipBeforeRebase = null;
		try {
			repo = getFileRepository(target);

			// The tip is read before any fetch or merge so that a failed merge can be hard reset
			// to it.
			branchTipBeforeRebase = getBranchHeadId(target, targetBranch, false);
			if (branchTipBeforeRebase == null) {
				logger.warn("Couldn't find the tip of <" + targetBranch + "> in <" + target + ">");
				return null;
			}
			logger.info("Using <" + branchTipBeforeRebase + "> as tip of <" + targetBranch + "> in <" + target + ">");

			String sourceUrl = source.toString();
			String remoteName = getRemoteNameForRepository(source, sourceBranch, targetBranch);
			// The text after the first colon of the source's string form is stored as the remote
			// URL. The remote is only added when it has no URL yet.
			addRemote(repo, StringUtils.substringAfter(sourceUrl, ":"), remoteName);
			// The remote-tracking tip before the fetch is kept so it can be restored if the merge
			// fails.
			String remoteRef = getBranchHead(target, targetBranch, true, remoteName);

			Git git = new Git(repo);
			FetchCommand command = git.fetch();
			command.setRemote(remoteName);
			command.setTimeout(fetchTimeout);
			command.call();

			if (mergeAfterPull) {
				// Without a given revision, the merge takes whatever the fetch just recorded in
				// FETCH_HEAD.
				String mergeWith = lastRevision == null ? "FETCH_HEAD" : lastRevision;
				try {
					// The target branch is checked out before merging, so the merge runs on it and
					// not on whatever HEAD linked to before.
					updateServerInfo(new File(getRepoPath(target)), targetBranch != null ? Constants.R_HEADS
							+ targetBranch : Constants.HEAD, null);
					logger.info("Merging <" + mergeWith + ">");
					MergeCommand mc = git.merge();
					mc.include(repo.resolve(mergeWith));
					MergeResult mergeResult = mc.call();
					// Conflicts or failing paths restore the remote-tracking ref, hard reset to
					// the old tip, and throw. The handler below catches that exception, so the
					// restore and reset run a second time before the wrapped exception leaves the
					// method.
					if ((mergeResult.getConflicts() != null && mergeResult.getConflicts().size() > 0)
							|| (mergeResult.getFailingPaths() != null && mergeResult.getFailingPaths().size() > 0)) {
						setRemoteTo(repo, Constants.R_REMOTES + remoteName + "/" + targetBranch, remoteRef);
						abortMerge(repo, branchTipBeforeRebase);
						throw new ScmException("Conflicts during merge, repository was reset");
					}
					// After a clean merge, the remote-tracking ref records lastRevision; when
					// lastRevision is null, setRemoteTo leaves it as it was.
					setRemoteTo(repo, Constants.R_REMOTES + remoteName + "/" + targetBranch, lastRevision);
				} catch (Exception ex) {
					logger.error("Exception during merge, restoring ORIG_HEAD", ex);
					setRemoteTo(repo, Constants.R_REMOTES + remoteName + "/" + targetBranch, remoteRef);
					abortMerge(repo, branchTipBeforeRebase);
					throw new ScmException("Exception during merge, repository was reset", ex);
				}
			}
			return branchTipBeforeRebase.getName();
		} catch (IOException e) {
			throw new ScmException("Cannot create repository object for <" + target + ">");
		} finally {
			if (repo != null) {
				repo.close();

				// if index lock file remains then try to delete
				File dir = repo.getDirectory();
				if (dir != null) {
					File indexLock = new File(dir, "index.lock");
					if (indexLock.canWrite()) {
						FileUtils.deleteQuietly(indexLock);
					}
				}
			}
		}
	}
	/**
	 * A hard reset moves the current branch, the index and the working tree to toRestore, dropping
	 * whatever the merge left.
	 */
	public void abortMerge(Repository repository, ObjectId toRestore) throws NoHeadException, RefNotFoundException,
			JGitInternalException, GitAPIException, IOException {
		// this effectively leaves the repository in the same state like before the merge

		Git git = new Git(repository);
		ResetCommand reset = git.reset();
		reset.setMode(ResetCommand.ResetType.HARD);
		reset.setRef(toRestore.getName());
		reset.call();
	}
	private void addRemote(Repository repository, String url, String remoteName) throws IOException {
		StoredConfig config = repository.getConfig();
		// An existing remote keeps its URL and fetch spec even when a different URL is passed.
		if (config.getString("remote", remoteName, "url") == null) {
			config.setString("remote", remoteName, "url", url);
			config.setString("remote", remoteName, "fetch", "+refs/heads/*:refs/remotes/" + remoteName + "/*");
			config.save();
		}
	}
	/**
	 * Makes HEAD a symbolic link to refName. NEW, FORCED and NO_CHANGE count as success; any other
	 * result is raised as an IOException carrying the result's name.
	 */
	private void linkHeadTo(final Repository repo, final String refName) throws IOException {
		final RefUpdate refUpdate = repo.updateRef(Constants.HEAD);
		refUpdate.setRefLogMessage("moving to " + refName, false);
		final RefUpdate.Result u = refUpdate.link(refName);
		switch (u) {
		case NEW:
		case FORCED:
		case NO_CHANGE:
			break;
		default:
			throw new IOException(refUpdate.getResult().toString());
		}
	}
	@Override
	protected void gc(ScmRepository repository, File localRoot) {
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);
			final String repositoryURL = repository.getProviderRepository().toString();
			// git gc runs only when the repository URL ends with localRoot's path, meaning the
			// repository lives in that directory; it is started as an external command in the work
			// tree.
			if (StringUtils.endsWith(repositoryURL, localRoot.getAbsolutePath().replace('\\', '/'))) {
				List<String> cmd = createGitBaseCommand();
				cmd.add("gc");
				cmd.add("--auto");
				execute(cmd, localRepository.getWorkTree());
			}
		} catch (ScmException ex) {
			logger.error("Couldn't start git-gc", ex);
		} finally {
			if (localRepository != null)
				localRepository.close();
		}
	}
	private String getTimeDiffInMillis(long startTime) {
		// Formats with the default locale; in a US locale 12345 becomes "12,345".
		return NumberFormat.getInstance().format((System.currentTimeMillis() - startTime));
	}

	@Override
	public List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String newObjectId,
			String oldObjectId, String branch, boolean onlyNotMerged, boolean inclusive, boolean filterBranch)
			throws ScmException {
		return getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId, branch, onlyNotMerged, inclusive,
				filterBranch, null);
	}
	public List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String newObjectId,
			String oldObjectId, String branch, boolean onlyNotMerged, boolean inclusive, boolean filterBranch,
			List<String> merges) throws ScmException {
		List<String> objectRangeIds = new ArrayList<String>();
		// A missing bound gives an empty list without opening the repository.
		if (oldObjectId == null || newObjectId == null) {
			return objectRangeIds;
		}
		Repository localRepository = getFileRepository(repository);
		try {
			AnyObjectId headId = localRepository.resolve(newObjectId);
			AnyObjectId oldId = localRepository.resolve(oldObjectId);
			logger.info("Old object-id: " + oldObjectId + " new: " + newObjectId);
			if (headId != null && !headId.equals(ObjectId.zeroId())) {
				objectRangeIds = listObjectIds(repository, branch, oldId, headId, onlyNotMerged, inclusive, merges);
			}
		} catch (IOException ex) {
			throw new ScmException(ex);
		} catch (NoHeadException e) {
			throw new ScmException(e);

		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("Object ids:" + objectRangeIds + "(repo: <" + repository + ">, branch: <" + branch
					+ ">, onlyNotMerged " + onlyNotMerged + ", " + "inclusive " + inclusive + ")");
		}
		return objectRangeIds;
	}

	@Override
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs,
			String presetBranchName, boolean calculateBranch, boolean onlyNotMerged, boolean includeAuthorEmail)
			throws ScmException {

		return getChangeLogForRefs(repository, fileSet, refs, presetBranchName, calculateBranch, onlyNotMerged, null);
	}
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs,
			String presetBranchName, boolean calculateBranch, boolean onlyNotMerged, String filterBranch)
			throws ScmException {
		List<ScmChangeSet> changeSet = new ArrayList<ScmChangeSet>(refs.size());
		final SafeStopWatch stopWatch = new SafeStopWatch();
		try {
			stopWatch.start("Get change log for refs: " + this.getClass());
			Repository localRepository = getFileRepository(repository);
			try {
				RevWalk changeLogWalk = new RevWalk(localRepository);
				if (onlyNotMerged) {
					changeLogWalk.setRevFilter(RevFilter.NO_MERGES);
				}
				for (String ref : refs) {
					if (logger.isDebugEnabled()) {
						logger.debug("Processing change <" + ref + ">");
					}
					// Each ref is resolved through getChangeSetForRef, which opens the repository
					// again and includes author emails.
					ScmChangeSet change = getChangeSetForRef(repository, fileSet, ref, calculateBranch, false);
					if (change != null) {
						// Processing stops at the first change outside filterBranch, when one is
						// given; later refs are not examined.
						if (calculateBranch && filterBranch != null && change.getBranch() != null
								&& !change.getBranch().equals(filterBranch)) {
							break;
						}
						if (presetBranchName != null) {
							// A preset branch replaces the computed one, with refs/heads/ removed;
							// refs/heads/dev becomes dev.
							change.setBranch(getShortBranchName(presetBranchName));
						}
						changeSet.add(change);
					}
				}
			} finally {
				localRepository.close();
			}
		} catch (ScmException e) {
			throw new ScmException(e);
		} finally {
			stopWatch.stop();
			logger.info(stopWatch.prettyPrint());
		}
		return changeSet;
	}

	@Override
	public ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref,
			boolean calculateBranches, boolean includeAuthorEmail) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);
			// Any revision expression is accepted; a ref that does not resolve gives null instead
			// of an exception.
			ObjectId changesetId = localRepository.resolve(ref);
			if (changesetId == null) {
				return null;
			}
			RevWalk changeLogWalk = new RevWalk(localRepository);

			RevCommit commit = changeLogWalk.parseCommit(changesetId);
			changeLogWalk.markStart(commit);
			// The first next() returns the marked commit itself. Passing no dates means the date
			// filter never rejects it, and appendEmail gives authors in the form "Name <email>".
			return createChangeSetFromCommit(localRepository, changeLogWalk.next(), fileSet, true, true,
					calculateBranches, null, null, null);
		} catch (Exception ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	/**
	 * Lists every local branch whose tip contains the commit, joined with ", ". Names come from
	 * getRefs(R_HEADS) keys, so they lack the refs/heads/ prefix, for example "dev, master"; null
	 * when no branch contains it.
	 */
	private String getBranches(Repository localRepository, RevCommit commit) {
		StringBuilder sb = new StringBuilder();
		RevWalk revWalk = new RevWalk(localRepository);
		try {
			Map<String, Ref> refsMap = localRepository.getRefDatabase().getRefs(Constants.R_HEADS);
			for (String headName : refsMap.keySet()) {
				RevCommit headCommit = revWalk.parseCommit(refsMap.get(headName).getObjectId());
				// The commit is re-parsed in this walk because isMergedInto needs both commits
				// from the same RevWalk.
				RevCommit base = revWalk.parseCommit(commit);
				if (revWalk.isMergedInto(base, headCommit)) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(headName);
				}
			}
		} catch (IOException e) {
			// An error ends the scan and keeps the branches found so far.
			logger.warn("Exception while getting branches", e);
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}
	private String getShortBranchName(String refName) {
		if (refName.startsWith(Constants.R_HEADS)) {
			return refName.substring(Constants.R_HEADS.length());
		}
		return refName;
	}
	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		List<ScmSymbol> branches = new ScmSymbolList();
		if (repository == null) {
			return branches;
		}
		FileRepository repo = getFileRepository(repository);
		try {
			Git git = new Git(repo);
			ListBranchCommand command = git.branchList();
			List<Ref> refs = command.call();
			if (refs != null) {
				for (Ref ref : refs) {
					String refName = ref.getName();
					if (refName != null && !refName.startsWith(Constants.R_REMOTES)) {
						// Only the last segment is kept, so feature/x is listed as x.
						String branchName = StringUtils.substringAfterLast(refName, "/");
						ScmSymbol branch = new ScmSymbol(branchName, false);
						branches.add(branch);
					}
				}
			}
		} finally {
			repo.close();
		}

		Collections.sort(branches, new CompareToIgnoreCase());
		return branches;
	}
	@Override
	public String getBranchHead(ScmRepository repository, String branchName, boolean remote, String remoteName)
			throws ScmException {
		ObjectId id = getBranchHeadId(repository, branchName, remote, remoteName);
		if (id != null) {
			logger.warn("Found head of <" + branchName + "> in <" + repository + "> : <" + id.getName() + ">");
			return id.getName();

		} else {
			return null;
		}
	}
	public String getBranchHead(ScmRepository repository, String branchName, boolean remote) throws ScmException {
		return getBranchHead(repository, branchName, remote, DEFAULT_REMOTE_ID);
	}
	private ObjectId getBranchHeadId(ScmRepository repository, String branchName, boolean remote, String remoteName)
			throws ScmException {
		// Names already under refs/remotes/ are rejected. Others get a prefix: "dev" looks up
		// refs/heads/dev, or refs/remotes/<remoteName>/dev when remote is true.
		if (branchName == null || repository == null || branchName.startsWith(Constants.R_REMOTES)) {
			return null;
		}
		if (!remote) {
			branchName = Constants.R_HEADS + branchName;
		} else {
			branchName = Constants.R_REMOTES + remoteName + "/" + branchName;
		}
		FileRepository repo = getFileRepository(repository);
		try {
			Map<String, Ref> allRefs = repo.getAllRefs();
			if (allRefs == null) {
				return null;
			} else {
				// The lookup is exact, so a name passed in full, such as refs/heads/dev, becomes
				// refs/heads/refs/heads/dev and is not found.
				Ref ref = allRefs.get(branchName);
				if (ref != null) {
					return ref.getObjectId();
				}
			}
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		return null;
	}
	private ObjectId getBranchHeadId(ScmRepository repository, String branchName, boolean remote) throws ScmException {
		return getBranchHeadId(repository, branchName, remote, DEFAULT_REMOTE_ID);
	}
	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		List<ScmSymbol> tags = new ScmSymbolList();
		if (repository == null) {
			return tags;
		}
		FileRepository repo = getFileRepository(repository);
		try {
			Map<String, Ref> tagMap = repo.getTags();
			for (String shortName : tagMap.keySet()) {
				Ref ref = tagMap.get(shortName);
				String refName = ref.getName();
				if (refName != null && !refName.startsWith(Constants.R_REMOTES)) {
					// Only the last segment is kept, so a tag rel/1.0 is listed as 1.0.
					String tagName = StringUtils.substringAfterLast(refName, "/");
					tags.add(new ScmSymbol(tagName, true));
				}
			}

		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		Collections.sort(tags, new CompareToIgnoreCase());
		return tags;
	}
	@Override
	public String merge(final ScmRepository sourceRepository, final String sourceBranch,
			final ScmRepository targetRepository, final String targetBranch, String lastRevision, String userName,
			String email) throws ScmException {
		if (sourceRepository == null || targetRepository == null) {
			return null;
		}
		try {
			// A merge is a pull that also merges; the result is the target tip from before the
			// merge.
			return pull(sourceRepository, sourceBranch, targetRepository, targetBranch, lastRevision, true, true);
		} catch (Exception e) {
			throw new ScmException("Exception during merge", e);
		}
	}
	@Override
	public boolean isMerged(final ScmRepository source, final String sourceBranch, final ScmRepository target,
			final String targetBranch, final String lastRevision) throws ScmException {
		if (source == null || target == null) {
			return false;
		}
		Repository repo = getFileRepository(target);
		try {
			ObjectId id = null;
			// Without a revision, the source branch tip is read from the source repository. A
			// given revision is resolved in the target repository, and an id that is absent there
			// makes the check fail.
			if (lastRevision == null) {
				id = getBranchHeadId(source, sourceBranch, false);
			} else {
				id = repo.resolve(lastRevision);
			}
			if (id == null) {
				return false;
			}

			RevWalk walk = new RevWalk(repo);
			try {
				RevCommit c = walk.parseCommit(id);
				ObjectId branchHeadId = getBranchHeadId(target, targetBranch, false);
				if (branchHeadId == null) {
					return false;
				}
				// isMergedInto is true when the commit is the branch tip or an ancestor of it.
				boolean merged = walk.isMergedInto(c, walk.parseCommit(branchHeadId));
				// When already merged, the remote for this pair is ensured and its tracking ref is
				// set to lastRevision; with no revision the ref stays unchanged.
				if (merged) {
					String sourceUrl = source.toString();
					String remoteName = getRemoteNameForRepository(source, sourceBranch, targetBranch);
					addRemote(repo, StringUtils.substringAfter(sourceUrl, ":"), remoteName);
					setRemoteTo(repo, Constants.R_REMOTES + remoteName + "/" + targetBranch, lastRevision);
				}
				return merged;

			} catch (MissingObjectException e) {
				return false;
			}

		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
	}
	protected void setRemoteTo(Repository repo, String targetBranch, String revision) {
		if (repo == null || targetBranch == null || revision == null) {
			return;
		}
		try {
			logger.info("Setting <" + targetBranch + "> to <" + revision + "> in <" + repo + ">");
			ObjectId id = repo.resolve(revision);
			RefUpdate update = repo.updateRef(targetBranch);
			update.setNewObjectId(id);
			// The update is forced so the tracking ref can move backwards. Failures are only
			// logged, and callers cannot tell whether it moved.
			update.setForceUpdate(true);
			update.update();
		} catch (Exception e) {
			logger.warn("Error when setting <" + targetBranch + "> to <" + revision + "> in <" + repo + ">", e);
		}
	}
	@Override
	public Map<String, String> findConflicts(final ScmRepository sourceRepository, final String sourceBranch,
			final ScmRepository targetRepository, final String targetBranch, final String lastRevision)
			throws ScmException {
		if (sourceRepository == null || targetRepository == null) {
			return null;
		}
		// try to merge sourceBranch into targetBranch and look for conflicts
		try {
			// A dirty working tree is checked first, because checking out the target branch may
			// fail on local changes.
			Set<String> conflicts = cleanCheck(targetRepository);
			if (conflicts != null && conflicts.size() > 0) {
				// If the target branch cannot be checked out over the local changes, the dirty
				// paths are returned as conflicts, each mapped to null.
				boolean r = updateServerInfo(new File(getRepoPath(targetRepository)), Constants.R_HEADS + targetBranch,
						null);
				if (!r) {
					logger.warn("Clean check and updateServerInfo failed with conflicts: <" + conflicts + ">");
					List<String> result = new ArrayList<String>(conflicts);
					Map<String, String> res = new HashMap<String, String>();
					for (String resi : result) {
						res.put(resi, null);
					}
					return res;
				}
			}
			String srcCommit = lastRevision != null ? lastRevision : getBranchHead(sourceRepository, sourceBranch,
					false);
			String targetCommit = getBranchHead(targetRepository, targetBranch, false);
			// A pull without merging only fetches the source into the target; the returned tip is
			// not used.
			pull(sourceRepository, sourceBranch, targetRepository, targetBranch, srcCommit, false, false);
			String mergeWith = lastRevision == null ? "FETCH_HEAD" : lastRevision;
			// An in-memory merge gives path-to-text pairs with conflict markers, an empty map for
			// a clean merge, or null when an id does not resolve.
			return mergeTrees(targetRepository, targetCommit, mergeWith, true);
		} catch (Exception e) {
			// Any failure gives null, which callers can tell apart from the empty map of a clean
			// merge.
			logger.warn("Exception when finding conflicts, returning null", e);
		}
		return null;
	}
	/**
	 * Returns only the first non-empty set in the order modified, changed, removed, untracked; a
	 * tree with one modified and one untracked file yields just the modified one. Errors and a
	 * clean tree both give null.
	 */
	private Set<String> cleanCheck(ScmRepository repository) {
		Repository repo = null;
		try {
			repo = getFileRepository(repository);
			Git git = new Git(repo);
			StatusCommand command = git.status();
			Status status = command.call();
			Set<String> modified = status.getModified();
			if (modified != null && modified.size() > 0) {
				return modified;
			}
			Set<String> changed = status.getChanged();
			if (changed != null && changed.size() > 0) {
				return changed;
			}
			Set<String> removed = status.getRemoved();
			if (removed != null && removed.size() > 0) {
				return removed;
			}
			Set<String> untracked = status.getUntracked();
			if (untracked != null && untracked.size() > 0) {
				return untracked;
			}
			return null;
		} catch (IOException e) {
			return null;
		} catch (ScmException e) {
			return null;
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
	}
	private Map<String, String> mergeTrees(ScmRepository repository, String headCommitId, String srcCommitId,
			boolean inMemory) throws IOException, ScmException {
		if (headCommitId == null || srcCommitId == null) {
			return null;
		}
		Repository repo = getFileRepository(repository);
		try {
			// The RESOLVE strategy yields a ResolveMerger. With inMemory true, the merge neither
			// reads nor writes the index or the working tree.
			ResolveMerger resolveMerger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repo, inMemory);

			ObjectId headCommitObjectId = repo.resolve(headCommitId);
			ObjectId srcCommitObjectId = repo.resolve(srcCommitId);
			if (headCommitObjectId == null || srcCommitObjectId == null) {
				return null;
			}
			// merge returns false when the merge could not finish cleanly; only then are per-path
			// results formatted.
			boolean success = resolveMerger.merge(headCommitObjectId, srcCommitObjectId);
			if (!success) {
				// TreeMap keeps the conflicting paths in sorted order.
				Map<String, String> result = new TreeMap<String, String>();
				Map<String, org.eclipse.jgit.merge.MergeResult<? extends Sequence>> res = resolveMerger
						.getMergeResults();
				MergeFormatter formatter = new MergeFormatter();
				for (String path : res.keySet()) {
					org.eclipse.jgit.merge.MergeResult mergeResult = res.get(path);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					formatter.formatMerge(stream, mergeResult, mergeNames, "UTF-8");
					result.put(path, stream.toString());
					stream.close();
				}
				return result;
			}

		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		// A clean merge gives an empty map.
		return Collections.emptyMap();
	}

	/**
	 * Lists commits reachable from headId but not from oldId, newest first as LogCommand returns
	 * them, filtered by branch and merge rules. With inclusive set, oldId is added last.
	 */
	private List<String> listObjectIds(ScmRepository repository, String branch, AnyObjectId oldId, AnyObjectId headId,
			boolean onlyNotMerged, boolean inclusive, List<String> merges) throws ScmException, NoHeadException,
			JGitInternalException {

		List<String> result = new ArrayList<String>();
		Repository repo = getFileRepository(repository);
		try {
			RevWalk revWalk = new RevWalk(repo);
			RevCommit branchHeadCommit = null;
			if (branch != null) {
				ObjectId id = getBranchHeadId(repository, branch, false);
				if (logger.isDebugEnabled()) {
					logger.debug("branch head id <" + id + "> for branch <" + branch + ">");
				}
				if (id != null) {
					branchHeadCommit = revWalk.parseCommit(id);
				}
			}
			Git git = new Git(repo);
			LogCommand command = git.log();
			try {
				if (oldId != null && headId != null) {
					// For ObjectId.zeroId() nothing is excluded, and the whole history of headId
					// is listed.
					if (!oldId.equals(ObjectId.zeroId())) {
						command = command.not(oldId);
						if (logger.isDebugEnabled()) {
							RevCommit oldCommit = revWalk.parseCommit(oldId);
							if (oldCommit != null) {
								int oldTime = oldCommit.getCommitTime();
								// Multiplying by 1000L turns the seconds into a long before the
								// product could overflow an int.
								logger.debug("Taking at changeset at: " + new Date(oldTime * 1000L) + ", " + oldTime);
							}
						}
					}
					command.add(headId);
				}
			} catch (MissingObjectException ex) {
				logger.warn(String.format("Missing commit, old id: %s, head id: %s, branch: %s", oldId, headId, branch),
						ex);
				// A missing commit gives an empty list, without the inclusive old id.
				return result;
			}
			Iterable<RevCommit> commits = command.call();
			for (RevCommit commit : commits) {
				// With a resolved branch, only commits that contain the branch head are kept; for
				// a head B with child C, both C and B stay, while commits that never reach B are
				// dropped.
				if (branchHeadCommit != null) {
					if (revWalk.isMergedInto(branchHeadCommit, commit)) {
						result.add(ObjectId.toString(commit.getId()));
					}
				} else if (branch == null) {
					String cid = ObjectId.toString(commit.getId());
					// Commits with more than one parent are reported through merges when the list
					// is given, and left out of the result when onlyNotMerged is set.
					if (commit.getParentCount() > 1) {
						if (merges != null) {
							merges.add(cid);
						}
						if (onlyNotMerged) {
							continue;
						}
					}
					result.add(cid);
				}
			}
		} catch (IOException e) {
			throw new ScmException("IO error occured when trying to get commit ids from repository <"
					+ repository.getLocalPath() + ">", e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		if (inclusive && oldId != null) {
			result.add(oldId.getName());
		}
		return result;
	}

	@Override
	public boolean canFork(ScmRepository repository) {
		if (repository == null) {
			return false;
		}
		try {
			FileRepository repo = getFileRepository(repository);
			try {
				// A repository can be forked only when HEAD resolves, meaning it has at least one
				// commit.
				ObjectId head = repo.resolve(Constants.HEAD);
				if (head == null) {
					return false;
				}
				return true;
			} catch (IOException e) {
				logger.warn("Couldn't resolve HEAD", e);
			} finally {
				if (repo != null) {
					repo.close();
				}
			}
		} catch (ScmException ex) {
			logger.warn("Couldn't create repo object", ex);
		}
		return false;

	}

	@Override
	public boolean validateDumpFile(File f) throws ScmException {
		if (f == null || !f.exists()) {
			return false;
		}
		File tmp = null;
		try {
			// createTempFile reserves a unique name; deleting the file and creating a directory
			// with that name gives an empty scratch repository location.
			tmp = File.createTempFile("cbgit", "");
			tmp.delete();
			tmp.mkdirs();
			String path = tmp.getAbsolutePath().replace("\\", "/");
			final URIish dumpURI = new URIish(path);
			final FileRepository repository = new FileRepository(tmp);
			try {
				// Only the bundle's ref list is read, without fetching objects. The dump counts as
				// valid only when it advertises HEAD.
				final TransportBundleStream bundleStream = new TransportBundleStream(repository, dumpURI,
						new FileInputStream(f));
				FetchConnection connection = bundleStream.openFetch();
				Collection<Ref> refs = connection.getRefs();
				if (refs != null) {
					for (Ref ref : refs) {
						if (ref.getName().equals(Constants.HEAD)) {
							return true;
						}
					}
				}
			} finally {
				repository.close();
			}
		} catch (Exception e) {
			logger.warn("Exception while getting refs from the dump", e);
			return false;
		} finally {
			// The scratch directory is removed whether validation succeeds, fails or throws.
			FileUtils.deleteQuietly(tmp);
		}
		return false;
	}

	@Override
	public boolean updateServerInfo(File repositoryDir, String refName, String newObjectId) throws IOException {
		if (refName == null) {
			return false;
		}
		Repository repo = getFileRepository(repositoryDir);
		try {
			final RevWalk walk = new RevWalk(repo);
			// Assume this is the new tip of the branch
			ObjectId id = repo.resolve(refName);
			// Returns true only when refName resolves, HEAD is linked to it, and its tree is
			// checked out into the index and working tree.
			if (id != null) {
				// Update HEAD
				linkHeadTo(repo, refName);
				DirCache dc = repo.lockDirCache();
				try {
					final DirCacheCheckout dco = new DirCacheCheckout(repo, dc, walk.parseCommit(id).getTree());
					// With fail on conflict, local changes that clash with the target tree raise
					// an exception, which the catch below turns into a false result.
					dco.setFailOnConflict(true);
					dco.checkout();
					logger.info("Updated server info: in <" + repositoryDir + "> <" + refName + "> was updated");
					return true;
				} catch (Exception ex) {
					logger.warn("Exception in updateServer info in <" + repositoryDir + ">, refName <" + refName + ">",
							ex);
				} finally {
					if (dc != null) {
						dc.unlock();
					}
				}
			}
		} finally {
			repo.close();
		}
		return false;
	}

	@Override
	public List<String> filterMergedObjectIds(ScmRepository repository, List<String> ids, String branch,
			boolean removeContained, String from) throws ScmException {
		if (repository == null || ids == null || branch == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		Repository repo = getFileRepository(repository);
		try {
			// Short branch names are given the refs/heads/ prefix; full local names stay as they
			// are.
			if (!branch.startsWith(Constants.R_HEADS)) {
				branch = Constants.R_HEADS + branch;
			}
			RevWalk walk = new RevWalk(repo);
			ObjectId branchHead = repo.resolve(branch);
			if (branchHead == null) {
				return result;
			}
			RevCommit branchHeadCommit = walk.parseCommit(branchHead);
			if (branchHeadCommit == null) {
				return result;
			}
			// With removeContained false, ids whose commit is in the branch are kept. With it
			// true, ids not in the branch or whose commit is missing are kept. Ids that do not
			// resolve are dropped in both modes. For ids [a, b] with only a merged: true gives
			// [b], false gives [a].
			for (String id : ids) {
				ObjectId objId = repo.resolve(id);
				if (objId != null) {
					RevCommit commit = null;
					try {
						commit = walk.parseCommit(objId);
					} catch (MissingObjectException ex) {
					}
					if (commit != null) {
						if (walk.isMergedInto(commit, branchHeadCommit)) {
							if (!removeContained) {
								result.add(id);
							}
						} else {
							if (removeContained) {
								result.add(id);
							}
						}
					} else {
						if (removeContained) {
							result.add(id);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new ScmException(e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		return result;
	}

	@Override
	public void ping(ScmRepository repository) throws ScmException {

		GitScmProviderRepository gitRepository = (GitScmProviderRepository) repository.getProviderRepository();

		// local, let's check if the directory exists and valid
		if (gitRepository.getProtocolType().isLocal()) {
			// another git dir, check if it exists
			File rootDir = new File(gitRepository.getPath(), getScmSpecificFilename());
			if (!rootDir.isDirectory()) {
				throw new ScmRepositoryException("<" + gitRepository.getPath() + "> isn't an existing directory");
			}
			return;
		}

		Transport transport = null;
		Repository localRepository = null;
		try {
			localRepository = getFileRepository(repository);

			String hostName = gitRepository.getHost();
			// The host must have a name that resolves; a blank host or a failed lookup throws
			// before any connection is tried.
			if (StringUtils.isBlank(hostName)) {
				throw new ScmRepositoryException("Unset host");
			} else {
				try {
					InetAddress.getByName(hostName);
				} catch (UnknownHostException ex) {
					throw new ScmRepositoryException("Unknown host: " + hostName);
				}
			}

			// The port is the configured one when positive, otherwise the protocol's default, and
			// otherwise DEFAULT_PORT. A plain TCP connection is tried before the git protocol is
			// used.
			int port = GitScmProviderRepository.DEFAULT_PORT;
			if (gitRepository.getPort() > 0) {
				// configured port
				port = gitRepository.getPort();
			} else {
				// default port
				Integer defaultPort = gitRepository.getProtocolType().getDefaultPort();
				if (defaultPort != null) {
					port = defaultPort;
				}
			}

			if (port > 0) {
				try {
					SocketUtils.testConnection(hostName, port);
				} catch (IOException ex) {
					throw new ScmRepositoryException(ex);
				}
			}

			// The fetch uses a monitor that always reports cancellation, so it contacts the remote
			// and then stops without downloading objects.
			transport = Transport.open(localRepository, getDefaultConfig(localRepository));
			transport.setTimeout(fetchTimeout);
			transport.setFetchThin(true);
			transport.fetch(new InterruptableProgressMonitor(), null);
		} catch (IOException ex) {
			// The cancellation message means the remote answered, so it counts as a successful
			// ping; any other IO failure is reported as unreachable.
			if (ex instanceof TransportException
					&& StringUtils.startsWithIgnoreCase(ex.getMessage(), "Download cancelled")) {
				logger.info("Pinged repository <" + repository.getProviderRepository().toString() + ">");
				return;
			}
			throw new ScmRepositoryException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
			if (transport != null) {
				transport.close();
			}
		}
	}

	@Override
	protected List<String> findMergeBase(File repo, String firstRef, String secondRef) throws ScmException {
		Repository repository = null;
		try {
			repository = getFileRepository(repo);
			RevWalk walk = new RevWalk(repository);
			ObjectId firstObjId = repository.resolve(firstRef);
			ObjectId secondObjId = repository.resolve(secondRef);
			if (firstObjId == null || secondObjId == null) {
				return Collections.emptyList();
			}
			// With MERGE_BASE and two starts, next() returns a common ancestor; only the first one
			// found is returned.
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(walk.parseCommit(firstObjId));
			walk.markStart(walk.parseCommit(secondObjId));
			RevCommit mergeBase = walk.next();
			if (mergeBase != null) {
				return Collections.singletonList(mergeBase.getId().getName());
			}
		} catch (IOException e) {
			logger.warn("Couldn't create repository object <" + repo + ">");
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	protected void setRemoteTo(File repository, String remoteName, String branch, String lastRevision)
			throws ScmException {
		try {
			Repository r = getFileRepository(repository);
			try {
				// The remote name is not used; branch must be the full ref name to update.
				setRemoteTo(r, branch, lastRevision);
			} finally {
				r.close();
			}
		} catch (IOException e) {
			throw new ScmException(e);
		}

	}

	@Override
	public void createBranch(File repo, String branch, String startPoint) throws ScmException {
		FileRepository repository = null;
		try {
			repository = getFileRepository(repo);
			Git g = new Git(repository);
			CreateBranchCommand cbc = g.branchCreate();
			cbc.setName(branch);
			startPoint = StringUtils.trimToNull(startPoint);
			// Without a start point the new branch starts at the current HEAD.
			if (startPoint != null) {
				cbc.setStartPoint(startPoint);
			}
			cbc.call();
		} catch (Exception e) {
			throw new ScmException(e);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	@Override
	public void fetch(ScmRepository repository, String remoteUrl, String remoteBranch) throws ScmException {
	}

	@Override
	public MessageResolver isAvailable() {
		return NOT_SUPPORTED;
	}

	@Override
	protected String getExecutableVersion() throws ScmException {
		return null;
	}

	@Override
	protected List<String> cherry(File repo, String up, String down) throws ScmException {
		return null;
	}

	/**
	 * Wraps a raw list holding ScmChangeSet or ScmChangeSetDto objects, so one branch-info routine
	 * serves both public entry points.
	 */
	private static class GenericChangeSetsList {
		private List changeSets;

		public GenericChangeSetsList(List changeSets) {
			this.changeSets = changeSets;
		}

		public int size() {
			return changeSets.size();
		}

		public ChangeSetHolder get(int i) {
			// A new holder is made on each call, but it writes through to the wrapped object, so
			// branch changes stick.
			return new ChangeSetHolder(changeSets.get(i));
		}
	}

	private static class ChangeSetHolder {
		private ScmChangeSetDto dto;
		private ScmChangeSet cs;

		/**
		 * Objects of any other type leave both fields null; the getters then return "" and
		 * setBranch does nothing.
		 */
		private ChangeSetHolder(Object o) {
			if (o instanceof ScmChangeSetDto) {
				dto = (ScmChangeSetDto) o;
			} else if (o instanceof ScmChangeSet) {
				cs = (ScmChangeSet) o;
			}
		}

		public String getBranch() {
			if (dto != null) {
				// For the DTO, the branch list is kept in its tag field.
				return dto.getTag();
			} else if (cs != null) {
				return cs.getBranch();
			}
			return "";
		}

		public void setBranch(String branch) {
			if (dto != null) {
				dto.setTag(branch);
			} else if (cs != null) {
				cs.setBranch(branch);
			}
		}

		public String getRevision() {
			if (dto != null) {
				return dto.getRevision();
			} else if (cs != null) {
				return cs.getRevision();
			}
			return "";
		}

		@Override
		public String toString() {
			if (dto != null) {
				return dto.toString();
			} else if (cs != null) {
				return cs.toString();
			}
			return "";
		}
	}

	/**
	 * Finds every local branch containing each change set's commit. Branch tips are tagged with
	 * RevFlags that propagate to ancestors during one walk per batch, and each change set collects
	 * the names of the flags its commit carries.
	 */
	private void addBranchInfo(ScmRepository repository, GenericChangeSetsList changeSets) throws ScmException {
		long startTime = System.currentTimeMillis();
		Repository repo = getFileRepository(repository);
		try {
			List<Ref> branches = new ArrayList<Ref>(50);
			for (Map.Entry<String, Ref> entry : repo.getAllRefs().entrySet()) {
				if (entry.getKey().startsWith(Constants.R_HEADS)) {
					branches.add(entry.getValue());
				}
			}
			RevWalk rw = new RevWalk(repo);
			Map<RevCommit, ChangeSetHolder> csMap = new HashMap<RevCommit, ChangeSetHolder>();
			for (int i = 0; i < changeSets.size(); i++) {
				try {
					ChangeSetHolder cs = changeSets.get(i);
					if (StringUtils.isBlank(cs.getRevision())) {
						logger.warn("Change set has <null> id :" + cs.toString());
					} else {
						// Branches are cleared first because each batch appends its names to what
						// earlier batches wrote.
						cs.setBranch("");
						ObjectId id = repo.resolve(cs.getRevision());
						if (id != null) {
							RevCommit revCommit = rw.parseCommit(id);
							// The map is keyed by the walk's own RevCommit objects, so commits
							// returned by rw.next() can be looked up directly.
							csMap.put(revCommit, cs);
						}
					}
				} catch (IOException e) {
					logger.debug("Error when searching for commit objects", e);
				}
			}
			Map<String, RevFlag> flags = new HashMap<String, RevFlag>(50);
			// Branches are handled in batches of 24, so no more than 24 RevFlags are allocated at
			// once.
			int maxFlags = 24;
			for (int i = 0; i < branches.size(); i++) {
				Ref ref = branches.get(i);
				RevCommit commit = rw.parseCommit(ref.getLeaf().getObjectId());
				rw.markStart(commit);
				RevFlag flag = rw.newFlag(ref.getName());
				commit.add(flag);
				// carry passes the flag from a commit to its parents as the walk reaches them, so
				// every commit reachable from this tip bears the flag.
				rw.carry(flag);
				flags.put(StringUtils.substringAfter(ref.getName(), Constants.R_HEADS), flag);
				// A batch is walked after every 24th branch and after the last one; with 50
				// branches the walks happen after branches 24, 48 and 50.
				if (((flags.size() % maxFlags) == 0) || (i == branches.size() - 1)) {
					int changesProcessed = 0;
					RevCommit c = null;
					// The walk stops early once every mapped commit has been visited, or when
					// history runs out.
					while (((c = rw.next()) != null) && (changesProcessed < csMap.size())) {
						ChangeSetHolder cs = csMap.get(c);
						if (cs != null) {
							StringBuilder names = new StringBuilder(128);
							if (StringUtils.isNotBlank(cs.getBranch())) {
								names.append(cs.getBranch());
							}
							for (Map.Entry<String, RevFlag> entry : flags.entrySet()) {
								// Names are joined with a bare comma, for example "dev,master".
								if (c.has(entry.getValue())) {
									if (names.length() != 0) {
										names.append(',');
									}
									names.append(entry.getKey());
								}
							}
							cs.setBranch(names.toString());
							changesProcessed++;
						}
					}
					// Disposing the flags and resetting the walk frees the flag bits and the start
					// marks before the next batch.
					for (RevFlag f : flags.values()) {
						rw.disposeFlag(f);
					}
					rw.reset();
					flags.clear();
				}
			}
		} catch (IOException e) {
			throw new ScmException(e);
		} finally {
			if (repo != null) {
				repo.close();
			}
			// The elapsed time is formatted with US grouping, so 1234567 appears as "1,234,567".
			NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
			long elapsed = System.currentTimeMillis() - startTime;
			logger.info("Branch information for repo elapsed: " + format.format(elapsed) + " ms.");
		}
	}

	@Override
	public void addBranchInfo(ScmRepository repository, List<ScmChangeSet> changeSets) throws ScmException {
		// Adapts a list of change sets and fills in their branch fields in place.
		addBranchInfo(repository, new GenericChangeSetsList(changeSets));
	}

	@Override
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSets) throws ScmException {
		// Adapts a list of DTOs; the branch names end up in each DTO's tag field.
		addBranchInfo(repository, new GenericChangeSetsList(changeSets));
	}
}
