/*
 * Adapts a Git repository to the generic SCM provider operations through the JGit library: adding
 * and committing files, checkout, update, pull and push, cat and diff of blobs, tree listing,
 * change logs and importing a bundle dump. Repository operations first call an init overload,
 * which opens or creates the repository under the file set's base path and sets the shared fields
 * localRepository, remoteConfig and cache. The operation then works on those fields, and release
 * closes the repository and removes any temporary work directory. Because the state lives in
 * instance fields, overlapping calls on one instance would overwrite each other's repository.
 * Change logs come from a RevWalk started at a resolved ref, and IndexTreeDiffVisitor finds each
 * commit's changed files against its first parent.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.DiffHtmlPrettyPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.spearce.jgit.dircache.DirCache;
import org.spearce.jgit.dircache.DirCacheBuilder;
import org.spearce.jgit.dircache.DirCacheEntry;
import org.spearce.jgit.errors.IncorrectObjectTypeException;
import org.spearce.jgit.errors.MissingObjectException;
import org.spearce.jgit.errors.TransportException;
import org.spearce.jgit.lib.AbstractIndexTreeVisitor;
import org.spearce.jgit.lib.AnyObjectId;
import org.spearce.jgit.lib.Commit;
import org.spearce.jgit.lib.Constants;
import org.spearce.jgit.lib.FileMode;
import org.spearce.jgit.lib.GitIndex;
import org.spearce.jgit.lib.IndexTreeWalker;
import org.spearce.jgit.lib.NullProgressMonitor;
import org.spearce.jgit.lib.ObjectId;
import org.spearce.jgit.lib.ObjectLoader;
import org.spearce.jgit.lib.ObjectWriter;
import org.spearce.jgit.lib.PersonIdent;
import org.spearce.jgit.lib.ProgressMonitor;
import org.spearce.jgit.lib.Ref;
import org.spearce.jgit.lib.RefUpdate;
import org.spearce.jgit.lib.Repository;
import org.spearce.jgit.lib.Tree;
import org.spearce.jgit.lib.TreeEntry;
import org.spearce.jgit.lib.WorkDirCheckout;
import org.spearce.jgit.revwalk.RevCommit;
import org.spearce.jgit.revwalk.RevWalk;
import org.spearce.jgit.transport.FetchConnection;
import org.spearce.jgit.transport.FetchResult;
import org.spearce.jgit.transport.RefSpec;
import org.spearce.jgit.transport.RemoteConfig;
import org.spearce.jgit.transport.Transport;
import org.spearce.jgit.transport.TransportBundleStream;
import org.spearce.jgit.transport.URIish;
import org.spearce.jgit.treewalk.filter.PathFilterGroup;

/**
 * Git adaptor.
 * 
 */
public class GitScmProvider extends AbstractGitScmProvider {

	private static Logger logger = Logger.getLogger(GitScmProvider.class);

	/**
	 * Replaced by every init call and closed by release; all operations read the repository
	 * through this field rather than a local variable.
	 */
	private Repository localRepository = null;
	/**
	 * Null when an existing repository has no configured remote, in which case pull returns
	 * without fetching; otherwise it is the first remote found or the one created for a new
	 * repository.
	 */
	private RemoteConfig remoteConfig = null;
	/**
	 * Set only by init(ScmRepository), which ping uses for a throw-away repository; release
	 * empties and deletes this directory and resets the field to null.
	 */
	private File workRoot = null;
	/**
	 * No-op monitor handed to the fetch and push calls, so they report no progress and are never
	 * cancelled by it.
	 */
	private ProgressMonitor monitor = NullProgressMonitor.INSTANCE;
	/**
	 * Index of the current repository, re-read at the end of each init; add, pull and importDump
	 * lock it and then write and commit it, which persists the index and gives up the lock.
	 */
	private DirCache cache = null;

	/**
	 * Name of the remote created for a new repository, also used as the subsection of its branch
	 * settings and in the fetch destination refs/remotes/origin.
	 */
	private static final String DEFAULT_REMOTE_ID = "origin";
	/**
	 * Together with the e-mail constant below, the author and committer identity of every commit
	 * made by commit(String, Tree).
	 */
	private static final String DEFAULT_USER_NAME = "codebeamer";
	private static final String DEFAULT_USER_EMAIL = "support@vendor.example";

	/**
	 * Encoding of the generated diffs
	 */
	private static final String DEFAULT_ENCODING = Config.getCharaterEncoding();

	/** operation timeout in seconds */
	private static final int fetchTimeout = 60;

	/**
	 * Each non-null existing directory in the list is added at position 0 of the Environment
	 * search path before the git executable is looked up, so those places are searched when
	 * resolving it. The executable name is "git.cmd" on Windows and "git" elsewhere. The returned
	 * list is mutable so callers can append arguments, as gc does with "gc" and "--auto".
	 */
	public static List<String> createGitBaseCommand(List<File> additionalLocations) {
		if (additionalLocations != null) {
			for (File location : additionalLocations) {
				if (location != null && location.isDirectory()) {
					Environment.add(0, location);
				}
			}
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(Environment.search(Common.isWinPlatform() ? "git.cmd" : "git"));
		return cmd;
	}

	/**
	 * Wraps the one location in a list; a null or non-directory location is then skipped by the
	 * list overload.
	 */
	public static List<String> createGitBaseCommand(File additionalLocation) {
		List<File> additionalLocations = new ArrayList<File>(1);
		additionalLocations.add(additionalLocation);
		return createGitBaseCommand(additionalLocations);
	}

	/**
	 * The cast is needed to pick the list overload, because a bare null would match both the File
	 * and the List parameter.
	 */
	public static List<String> createGitBaseCommand() {
		return createGitBaseCommand((List<File>) null);
	}

	/**
	 * @return the used local repository
	 */
	protected Repository getLocalRepository() {
		return localRepository;
	}

	/**
	 * Collects ScmChangeFile records while an IndexTreeWalker visits paths, labelling each "A",
	 * "D" or "M". Each record takes the commit's id as new revision and, when the commit has
	 * parents, the first parent's id as old revision. Paths outside a non-empty filter are
	 * skipped. The records are read back with getFiles after the walk ends.
	 */
	public class IndexTreeDiffVisitor extends AbstractIndexTreeVisitor {

		/**
		 * Filled in visit order. A path can appear more than once, because the two-argument
		 * visitEntry can record both a tree-to-index change and a working-file change for it.
		 */
		private Collection<ScmChangeFile> files = new LinkedList<ScmChangeFile>();
		private Repository repository = null;
		/**
		 * An empty set means every path is accepted; a file set's paths are compared as exact full
		 * names, without any prefix matching of directories.
		 */
		private Set<String> filter = new TreeSet<String>();
		private RevCommit commit = null;

		public IndexTreeDiffVisitor(Repository repository, ScmFileSet fileSet, RevCommit commit) {
			this.repository = repository;
			// A null file set or file list leaves the filter empty, which filterEntry treats as
			// accept-all.
			if (fileSet != null && fileSet.getFileList() != null) {
				filter = new TreeSet<String>();
				filter.addAll(fileSet.getFileList());
			}
			this.commit = commit;
		}

		/**
		 * This method check if an entry has been modified. If it has been added or deleted then we just use the
		 * treeEntry object because that one contains the id too which should be tore in the file.
		 */
		@Override
		public void visitEntry(TreeEntry treeEntry, TreeEntry auxEntry, GitIndex.Entry indexEntry, File file) throws IOException {
			// The index entry's name is preferred, then the aux entry's, then the tree entry's
			// full name, so the three-way walk always filters on the full path.
			String entryName = indexEntry != null ? indexEntry.getName() : auxEntry != null ? auxEntry.getFullName() : treeEntry.getFullName();
			if (filterEntry(entryName)) {
				return; // not in the filter -> skip
			}
			// Entries present only on the aux side are recorded as added, entries only on the tree
			// side as deleted, and entries on both sides with differing object ids as modified,
			// reported under the tree entry's full name.
			if (treeEntry == null && auxEntry != null) {
				createChangeFile("A", auxEntry);
			} else if (auxEntry == null && treeEntry != null) {
				if (!(auxEntry instanceof Tree)) {
					createChangeFile("D", treeEntry);
				}
			} else if (treeEntry != null && auxEntry != null && !treeEntry.getId().equals(auxEntry.getId())) {
				createChangeFile("M", treeEntry);
			}
		}

		@Override
		public void visitEntry(TreeEntry treeEntry, GitIndex.Entry indexEntry, File file) throws IOException {
			String entryName = indexEntry != null ? indexEntry.getName() : treeEntry.getFullName();
			if (filterEntry(entryName)) {
				return; // not in the filter -> skip
			}
			// The working directory root is needed by isModified to locate the file that belongs
			// to the index entry.
			File root = repository.getWorkDir();
			if (indexEntry != null && treeEntry == null) {
				createChangeFile("A", indexEntry);
			} else if (indexEntry == null) {
				if (!(treeEntry instanceof Tree)) {
					createChangeFile("D", treeEntry);
				}
			} else if (indexEntry != null && !treeEntry.getId().equals(indexEntry.getObjectId())) {
				createChangeFile("M", indexEntry);
			}
			// This working-file check runs independently of the comparison above: a missing file
			// yields "D" and a changed one "M", so a path can get a second record here.
			if (indexEntry != null) {
				if (!file.exists()) {
					createChangeFile("D", indexEntry);
				} else if (indexEntry.isModified(root, true)) {
					createChangeFile("M", indexEntry);
				}
			}
		}

		/**
		 * 
		 * @param entryName
		 * @return <code>true</code> when the entryName isn't in the file filter, else <code>false</code>
		 */
		protected boolean filterEntry(String entryName) {
			// Returns true when the entry must be skipped. With the filter {"a.txt"}, "a.txt"
			// gives false and is kept while "b.txt" gives true; with an empty filter every name
			// gives false.
			return !filter.isEmpty() && !filter.contains(entryName);
		}

		/**
		 * Creates a change file item from the tree entry
		 */
		protected void createChangeFile(String status, TreeEntry entry) {
			ScmChangeFile file = new ScmChangeFile();
			file.setPath(entry.getFullName());
			file.setAction(status);
			// Only the first parent is used, so a merge commit is compared against its first
			// parent alone, and a root commit gets no old revision.
			if (commit.getParentCount() > 0) {
				file.setOldRevision(ObjectId.toString(commit.getParent(0).getId()));
			}
			file.setNewRevision(ObjectId.toString(commit.getId()));
			files.add(file);
		}

		/**
		 * Creates a change file item from the GitIndex entry
		 */
		protected void createChangeFile(String status, GitIndex.Entry entry) {
			ScmChangeFile file = new ScmChangeFile();
			file.setPath(entry.getName());
			file.setAction(status);
			// Same revision rule as the tree-entry variant: old revision from the first parent
			// only, new revision from the visited commit.
			if (commit.getParentCount() > 0) {
				file.setOldRevision(ObjectId.toString(commit.getParent(0).getId()));
			}
			file.setNewRevision(ObjectId.toString(commit.getId()));
			files.add(file);
		}

		public Collection<ScmChangeFile> getFiles() {
			return files;
		}
	}

	@Override
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
		// Writes the listed files as blobs into a freshly built index, turns the index into a tree
		// and commits that tree with HEAD as parent. The builder in add(ScmFileSet) rebuilds the
		// index from the listed files only, so the resulting tree holds just those paths. Any
		// failure is wrapped in ScmException.
		try {
			init(repository, fileSet);
			ObjectId newTreeId = add(fileSet);
			commit(message, localRepository.mapTree(newTreeId));
			release();
			logger.info("Added <" + ObjectId.toString(newTreeId) + "> object to <"+ (repository.getProviderRepository().toString()) +">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * Cat the files into dst
	 * 
	 * @param repository
	 * @param fileSet
	 * @param revision
	 * @param dst
	 * @throws ScmException
	 */
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
		// The revision is trimmed and resolved, and HEAD is used when it does not resolve. Each
		// listed file found as a blob in that commit's tree has its whole content written to dst,
		// one after another with no separator; paths missing from the tree add nothing.
		try {
			init(repository, fileSet);
			ObjectId revisionId = localRepository.resolve(StringUtils.trimToEmpty(revision));
			if (revisionId == null) {
				revisionId = localRepository.resolve(Constants.HEAD);
			}
			if (revisionId != null) {
				RevWalk walk = new RevWalk(localRepository);
				RevCommit revCommit = walk.parseCommit(revisionId);
				Commit commit = revCommit.asCommit(walk);
				Tree tree = commit.getTree();
				if (tree != null) {
					for (String file : fileSet.getFileList()) {
						// findBlobMember yields null for a path that is not a blob in this tree,
						// so directories and absent files are passed over.
						TreeEntry entry = tree.findBlobMember(file);
						if (entry != null) {
							ObjectLoader loader = localRepository.openBlob(entry.getId());
							dst.write(loader.getCachedBytes());
						}
					}
				}
			}

			release();
			logger.info("Cat <" + revision + "> from <" + repository.getProviderRepository().toString() + ">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	@Override
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		// A tag is honoured only when it is a key of getAllRefs, which holds full ref names such
		// as "HEAD" or "refs/heads/dev"; a short name like "dev" falls through to pulling and
		// checking out HEAD. Pull fetches from the remote and moves HEAD, then checkout writes
		// that commit's tree into the working directory.
		try {
			long startTime = System.currentTimeMillis();
			init(repository, fileSet);
			tag = StringUtils.trimToNull(tag);
			Map<String, Ref> refMap = localRepository.getAllRefs();
			if (tag != null && refMap.containsKey(tag)) {
				pull(handler, tag);
				checkout(tag);
			} else {
				pull(handler);
				checkout();
			}
			release();
			logger.info("Checkout <"+ (tag == null ? localRepository.getBranch() : tag) + "> from <" + (repository.getProviderRepository().toString()) + ">" + " [" + getTimeDiffInSeconds(startTime) + "] s");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * Removes all files of the working copy except the Git directory and starts GC
	 */
	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
		// Does nothing unless the Git directory exists under workingCopyRoot. Every other
		// top-level file and directory is deleted; the Git directory name is matched
		// case-insensitively so it survives. Afterwards gc runs git's own garbage collection for
		// local repositories.
		File gitDir = new File(workingCopyRoot, getScmSpecificFilename());
		if (gitDir.isDirectory()) {
			try {
				File[] localFiles = workingCopyRoot.listFiles();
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
				logger.info("Cleanup <" + (repository.getProviderRepository().toString()) + "> in directory <"
						+ workingCopyRoot.getAbsolutePath().replace('\\', '/') + ">");
			} catch (IOException ex) {
				throw new ScmException(ex);
			}
		}
	}

	@Override
	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
		// Creates a commit whose tree is HEAD's current tree and whose parent is HEAD, so the new
		// commit carries the same content as its parent; files staged in the index are not part of
		// it.
		try {
			init(repository, fileSet);
			commit(message, localRepository.mapTree(Constants.HEAD));
			release();
			logger.info("Commit to <" + (repository.getProviderRepository().toString()) + ">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	public ScmRepository createLocalRepository(File path) throws ScmException {
		try {
			// Backslashes become forward slashes so the repository URL uses the same form that
			// init later compares with the local root path.
			String dir = path.getAbsolutePath().replace('\\', '/');
			String repositoryPath = GitTransportType.FILE.getTypeName() + "://" + dir;
			ScmProviderRepository providerRepository = makeProviderScmRepository(repositoryPath, ':');
			ScmRepository repository = new ScmRepository(getScmType(), providerRepository);
			// Because the URL ends with the local root's own path, init creates the repository
			// without adding a remote. For a path "/repos/a" the URL ends in "/repos/a", so the
			// endsWith check in init matches.
			init(repository, path);
			release();
			logger.info("New Git repository created in <" + dir +">");
			return repository;
		} catch (IOException ex) {
			throw new ScmException(ex);
		} catch (URISyntaxException ex) {
		    throw new ScmException(ex);
        }
	}

	/**
	 * Each revision is trimmed and resolved, falling back to HEAD when it does not resolve. For
	 * each listed file present as a blob in both commits' trees, a unified diff of the two blob
	 * contents is written to dst, optionally pretty-printed as HTML, encoded with the configured
	 * character encoding. Files missing from either tree are skipped.
	 */
	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean isHtmlFormat) throws ScmException {
		try {
			init(repository, fileSet);

			ObjectId revisionId1 = localRepository.resolve(StringUtils.trimToEmpty(revision1));
			ObjectId revisionId2 = localRepository.resolve(StringUtils.trimToEmpty(revision2));
			if (revisionId1 == null) {
				revisionId1 = localRepository.resolve(Constants.HEAD);
			}
			if (revisionId2 == null) {
				revisionId2 = localRepository.resolve(Constants.HEAD);
			}

			// When both revisions resolve to the same commit nothing is written, yet release and
			// the log line still run.
			if (revisionId1 != null && revisionId2 != null && !revisionId1.equals(revisionId2)) {
				RevWalk walk = new RevWalk(localRepository);
				RevCommit rev1Commit = walk.parseCommit(revisionId1);
				RevCommit rev2Commit = walk.parseCommit(revisionId2);

				Tree treeRev1 = rev1Commit.asCommit(walk).getTree();
				Tree treeRev2 = rev2Commit.asCommit(walk).getTree();

				if (treeRev1 != null && treeRev2 != null) {
					for (String file : fileSet.getFileList()) {
						TreeEntry entry1 = treeRev1.findBlobMember(file);
						TreeEntry entry2 = treeRev2.findBlobMember(file);
						if (entry1 != null && entry2 != null) {
							ObjectLoader loader1 = localRepository.openBlob(entry1.getId());
							ObjectLoader loader2 = localRepository.openBlob(entry2.getId());
							final String result = DiffGenerator.getInstance().generateDiff(loader1.getCachedBytes(), loader2.getCachedBytes());
                            if (isHtmlFormat) {
                                final String diffHtmlString = DiffHtmlPrettyPrinter.getInstance().prettyPrintUnidiff(result);
								dst.write(diffHtmlString.getBytes(DEFAULT_ENCODING));
                            } else {
                            	dst.write(result.getBytes(DEFAULT_ENCODING));
                            }
						}
					}
				}
			}

			release();
			logger.info("Diff generated between <"+ revision1 + "> and <" + revision2 + "> in <" + (repository.getProviderRepository().toString()) + ">");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		}
	}

	@Override
	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch) throws ScmException {
		// Commits are walked from the named branch, or from HEAD when the branch is blank. A
		// non-empty file list both narrows the walk to commits touching those paths and, through
		// the visitor filter, limits each change set's files. Commits outside the date range are
		// dropped.
		List<ScmChangeSet> changeSet = new ArrayList<ScmChangeSet>();
		try {
			long startTime = System.currentTimeMillis();
			init(repository, fileSet);
			RevWalk walk = new RevWalk(localRepository);
			boolean useFileFilter = false;
			if (fileSet != null && fileSet.getFileList().size() > 0) {
				// PathFilterGroup restricts which commits the walk returns; the changed files of
				// each returned commit are still computed separately by IndexTreeDiffVisitor.
				walk.setTreeFilter(PathFilterGroup.createFromStrings(fileSet.getFileList()));
				useFileFilter = true;
			}
			AnyObjectId headId = null;
			branch = StringUtils.trimToNull(branch);
			if (branch != null) {
				headId = localRepository.resolve(branch);
			} else {
				headId = localRepository.resolve(Constants.HEAD);
			}
			if (headId != null) {
				RevCommit headCommit = walk.parseCommit(headId);
				walk.markStart(headCommit);
				Iterator<RevCommit> revCommits = walk.iterator();
				while (revCommits.hasNext()) {
					RevCommit commit = revCommits.next();
					ScmChangeSet change = createChangeSetFromCommit(commit, fileSet, recursive, startDate, endDate);
					if (change != null) {
						// With a file filter, a change set whose filtered file list is empty is
						// dropped, so only commits with a recorded change to a requested path are
						// returned.
						if (!useFileFilter || change.getChangedFiles().size() != 0) {
							changeSet.add(change);
						}
					}
				}
			}
			release();
			logger.info(new StringBuilder().
					append("Changelog retrieved between <").append(startDate != null ? startDate.toString() : "-").
					append("> and <").append(endDate != null ? endDate.toString() : "-").
					append("> for ref <").append(branch).
					append("> in <").append(repository.getProviderRepository().toString()).
					append(">").
					append(" [").append(getTimeDiffInSeconds(startTime)).append("] s").toString());
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		return changeSet;
	}

	/**
	 * Creates a ScmChangeSet from the commit. Returns null if the commit date is outside of the given date range.
	 */
	protected ScmChangeSet createChangeSetFromCommit(RevCommit commit, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate) throws ScmException {
		return createChangeSetFromCommit(commit, fileSet, recursive, false, startDate, endDate);
	}

	/**
	 * @see #createChangeSetFromCommit(RevCommit, ScmFileSet, boolean, Date, Date), but appendEmail specifies,
	 *      whether the author's email should be appended to the author name (true), or not (false)
	 */
	protected ScmChangeSet createChangeSetFromCommit(RevCommit commit, ScmFileSet fileSet, boolean recursive, boolean appendEmail, Date startDate, Date endDate) throws ScmException {
	    // Builds the change set's author and date first because the date decides whether the
	    // commit is kept; message, revision and the file walk are only computed for commits inside
	    // the range.
	    ScmChangeSet change = new ScmChangeSet();
		PersonIdent author = commit.getAuthorIdent();
		if (author != null) {
		    // With appendEmail the author is written in Git's external form, which includes the
		    // e-mail and time stamp, otherwise just the name.
		    final String valueAuthor = appendEmail ? author.toExternalString() : author.getName();
			change.setAuthor(valueAuthor);
		}
		// Commit time is in seconds; multiplying by 1000L keeps the arithmetic in long, since for
		// example 1,300,000,000 seconds times 1000 would exceed the int limit of 2,147,483,647.
		change.setDate(new Date(commit.getCommitTime() * 1000L));

		if (filterChangeByDate(change, startDate, endDate)) {
			change.setMessage(commit.getFullMessage());
			change.setRevision(ObjectId.toString(commit.getId()));
			change.setChangedFiles(createChangeFilesFromCommit(commit, fileSet, recursive));
		} else {
			change = null;
		}
		return change;
	}

	protected Collection<ScmChangeFile> createChangeFilesFromCommit(RevCommit commit, ScmFileSet fileSet, boolean recursive) throws ScmException {
		Collection<ScmChangeFile> files = new ArrayList<ScmChangeFile>();
		try {
			// The commit's tree is compared against its first parent's tree; the walker also
			// receives the repository's current index and working directory.
			Tree tree = localRepository.mapTree(commit.getId());
			IndexTreeDiffVisitor visitor = new IndexTreeDiffVisitor(localRepository, fileSet, commit);
			File root = localRepository.getWorkDir();
			Tree oldTree = commit.getParentCount() > 0 ? localRepository.mapTree(commit.getParent(0)) : null;
			// An empty parent tree is treated like no parent, so every file of the commit is then
			// reported as added.
			if (oldTree != null && oldTree.memberCount() == 0) {
				oldTree = null;
			}
			IndexTreeWalker walker = new IndexTreeWalker(localRepository.getIndex(), oldTree, tree, root, visitor);
			walker.walk();
			files = visitor.getFiles();
		} catch (MissingObjectException ex) {
			throw new ScmException(ex);
		} catch (IncorrectObjectTypeException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		return files;
	}

	private boolean filterChangeByDate(ScmChangeSet change, Date startDate, Date endDate) {
		return filterChangeByDate(change.getDate(), startDate, endDate);
	}

	/**
	 * Returns true when the change lies inside the range; both bounds are exclusive and a null
	 * bound leaves that side open. With start 10:00 and end 12:00, a change at 11:00 is kept,
	 * while one at exactly 10:00 fails after() and is dropped.
	 */
	private boolean filterChangeByDate(Date changDate, Date startDate, Date endDate) {
		if (startDate == null && endDate == null) {
			return true;
		}
		if (startDate != null && endDate == null) {
			if (changDate.after(startDate)) {
				return true;
			}
		} else if (startDate == null && endDate != null) {
			if (changDate.before(endDate)) {
				return true;
			}
		} else if (startDate != null && endDate != null) {
			if (changDate.before(endDate) && changDate.after(startDate)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler handler) throws ScmException {
		// A null handler returns before any repository is opened, so nothing is initialised or
		// logged.
		if (handler == null) {
			return;
		}

		try {
			long startTime = System.currentTimeMillis();
			init(repository, fileSet);
			RevWalk walk = new RevWalk(localRepository);
			// Unlike the list-returning variant, change sets are passed to the handler even when
			// their filtered file list is empty.
			if (fileSet.getFileList().size() > 0) {
				walk.setTreeFilter(PathFilterGroup.createFromStrings(fileSet.getFileList()));
			}
			AnyObjectId headId = null;
			branch = StringUtils.trimToNull(branch);
			if (branch != null) {
				headId = localRepository.resolve(branch);
			} else {
				headId = localRepository.resolve(Constants.HEAD);
			}
			if (headId != null) {
				RevCommit headCommit = walk.parseCommit(headId);
				walk.markStart(headCommit);
				Iterator<RevCommit> revCommits = walk.iterator();
				while (revCommits.hasNext()) {
					ScmChangeSet change = createChangeSetFromCommit(revCommits.next(), fileSet, recursive, startDate, endDate);
					if (change != null) {
						handler.handleLogEntry(change);
					}
				}
			}

			release();
			logger.info(new StringBuilder().
	    		append("Changelog retrieved between <").append(startDate != null ? startDate.toString() : "-").
	    		append("> and <").append(endDate != null ? endDate.toString() : "-").
	    		append("> for ref <").append(branch == null ? Constants.HEAD : branch).
	    		append("> in <").append(repository.getProviderRepository().toString()).
	    		append(">").
	    		append(" [").append(getTimeDiffInSeconds(startTime)).append("] s").toString());
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			// finished() runs on success and on failure alike, so the handler is told the stream
			// has ended even after an exception.
			handler.finished();
			handler = null;
		}
	}

	/**
	 * Properties are not supported by this provider; the method returns null.
	 */
	public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		return null;
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile) throws ScmException {
		FetchConnection connection = null;
		try {
			File gitdir = new File(repositoryRoot, getScmSpecificFilename());
			// Opens or creates the repository in repositoryRoot using a file URL of its own Git
			// directory; this URL does not end with the root's path, so a new repository gets the
			// default remote pointing at that Git directory.
			init("file://" + gitdir.getAbsolutePath().replace('\\', '/'), repositoryRoot);
			URIish dumpURI = new URIish("file://" + dumpFile.getAbsolutePath());
			// The bundle file is read as a stream and fetched into the local repository through an
			// ordinary fetch connection.
			TransportBundleStream bundleStream = new TransportBundleStream(localRepository, dumpURI, new FileInputStream(dumpFile));
			connection = bundleStream.openFetch();
			connection.fetch(monitor, null, null);
			Collection<Ref> refs = connection.getRefs();
			// For each ref in the bundle, HEAD is forced to that ref's commit and its tree checked
			// out, so with several refs the one processed last ends up as HEAD and in the working
			// directory.
			for (Iterator<Ref> refIterator = refs.iterator(); refIterator.hasNext();) {
				Ref bundleRef = refIterator.next();
				// The lock is taken inside the loop because the write and commit at the end of
				// each iteration release it.
				cache.lock();
				RefUpdate headRef = localRepository.updateRef(Constants.HEAD);
				Commit mapCommit = localRepository.mapCommit(bundleRef.getObjectId());
				Tree tree = mapCommit.getTree();
				headRef.setNewObjectId(mapCommit.getCommitId());
				headRef.forceUpdate();
				WorkDirCheckout checkout = new WorkDirCheckout(localRepository, localRepository.getWorkDir(), localRepository.getIndex(), tree);
				checkout.checkout();
				cache.write();
				cache.commit();
			}
			release();
			logger.info("Dump imported " + refs.size() + " refs to <" + gitdir.getAbsolutePath().replace('\\', '/') + ">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			cache.unlock();
			throw new ScmException(ex);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}
	
	/**
	 * Copies each listed file from the file set's base path into the objects/pack directory under
	 * the same relative name, then rescans the repository so it picks up the copied pack files. No
	 * commit or ref change is made.
	 */
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
		try {
			init(repository, fileSet);
			File packDir = new File(localRepository.getObjectsDirectory(), "pack");
			for (String file : fileSet.getFileList()) {
				FileUtils.copyFile(new File(fileSet.getBasePath(), file), new File(packDir, file));
			}
			localRepository.scanForRepoChanges();
			release();
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	public boolean isAvailable() {
		return true;
	}

	@Override
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag) throws ScmException {
		List<ScmDirEntry> dirEntries = new ArrayList<ScmDirEntry>();
		try {
			long startTime = System.currentTimeMillis();
			init(repository, fileSet);
			Map<String, Ref> refMap = localRepository.getAllRefs();

			// We assume that we support listing only for a single file or directory!
			String relativePath = "";
			if (fileSet != null && fileSet.getFileList() != null && fileSet.getFileList().size() > 0) {
				relativePath = fileSet.getFileList().get(0);
			}
			tag = StringUtils.trimToNull(tag);
			AnyObjectId listId = null;
			if (tag != null && refMap.containsKey(tag)) {
				listId = localRepository.resolve(tag);
			} else {
				listId = localRepository.resolve(Constants.HEAD);
			}
			if (listId != null) {
				RevWalk walk = new RevWalk(localRepository);
				RevCommit revCommit = walk.parseCommit(listId);
				Commit commit = revCommit.asCommit(walk);
				List<Tree> trees = new ArrayList<Tree>();
				trees.add(commit.getTree());
				// The list works as a breadth-first queue: the head tree is read, its subtrees are
				// appended and it is removed, until no trees remain. Every subtree is queued even
				// when not recursive, and only the filter below keeps non-recursive results to
				// direct children of relativePath.
				while (trees.size() > 0) {
					Tree tree = trees.get(0);
					for (TreeEntry entry : tree.members()) {
						if (entry.getMode().equals(FileMode.TREE)) {
							trees.add((Tree)entry);
							if (recursive || isRootOf(entry.getFullName(), relativePath)) {
								// Every entry is stamped with the listed commit's time, not the
								// time the entry itself last changed.
								dirEntries.add(createDirEntryFromTreeEntry(commit, new Date(revCommit.getCommitTime() * 1000L), entry));
							}
						} else {
							if (recursive || isRootOf(entry.getFullName(), relativePath)) {
								dirEntries.add(createDirEntryFromTreeEntry(commit, new Date(revCommit.getCommitTime() * 1000L), entry));
							}
						}
					}
					trees.remove(0);
				}
			}
			release();
			logger.info(new StringBuilder().
					append("List retrieved for ref <").
					append(tag == null ? Constants.HEAD : tag).
					append("> in <").append(repository.getProviderRepository().toString()).
					append(">").
					append(" [").append(getTimeDiffInSeconds(startTime)).append("] s").toString());
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		return dirEntries;
	}

	/**
	 * @return true if the dir is a root of the path, else false
	 */
	private boolean isRootOf(String path, String root) {
		if (root.length() == 0 && StringUtils.containsNone(path, "/")) {
			return true;
		}
		if (StringUtils.equals(StringUtils.substringBeforeLast(path, "/"), root) && !StringUtils.equals(path, root)) {
			return true;
		}
		return false;
	}

	/**
	 * Author, message and revision come from the listed commit for every entry; a missing author
	 * becomes "unknown", and tree-mode entries are reported as kind "dir", all others as "file".
	 */
	protected ScmDirEntry createDirEntryFromTreeEntry(Commit commit, Date commitDate, TreeEntry entry) {
		ScmDirEntry dirEntry = new ScmDirEntry();
		dirEntry.setName(entry.getName());
		dirEntry.setRelativePath(entry.getFullName());
		dirEntry.setAuthor(commit.getAuthor() != null ? commit.getAuthor().getName() : "unknown");
		if (entry.getMode().equals(FileMode.TREE)) {
			dirEntry.setKind("dir");
		} else {
			dirEntry.setKind("file");
		}
		dirEntry.setCommitMessage(commit.getMessage());
		dirEntry.setRevision(ObjectId.toString(commit.getCommitId()));
		dirEntry.setDate(commitDate);
		return dirEntry;
	}

	/**
	 * Reports cancellation on every query and ignores progress, so a fetch using it stops at its
	 * first cancellation check without downloading objects.
	 */
	private class InterruptableProgressMonitor implements ProgressMonitor {
		public void beginTask(String title, int totalWork) { }
		public void endTask() { }
		public boolean isCancelled() {
			return true;
		}
		public void start(int totalTasks) { }
		public void update(int completed) { }
	}

	@Override
	public void ping(ScmRepository repository) throws ScmException {
		GitScmProviderRepository gitRepository = (GitScmProviderRepository) repository.getProviderRepository();
		// Local repositories are checked only for the Git directory under their path; remote ones
		// are probed over the network.
		if (gitRepository.getProtocolType().isLocal()) {
			File rootDir = new File(gitRepository.getPath(), getScmSpecificFilename());
			if (!rootDir.isDirectory()) {
				throw new ScmRepositoryException("<" + gitRepository.getPath() + "> isn't an existing directory");
			}
		} else {
			Transport transport = null;
			try {
				// init(ScmRepository) creates a temporary directory holding a throw-away
				// repository configured with the remote; release in the finally block deletes it.
				init(repository);
				String hostName = gitRepository.getHost();
				if (StringUtils.isBlank(hostName)) {
					throw new ScmRepositoryException("Unset host");
				}
				try {
					InetAddress.getByName(hostName);
				} catch (UnknownHostException ex) {
					throw new ScmRepositoryException("Unknown host: " + hostName);
				}

				int port = gitRepository.getPort();
				// A port of zero or less skips the TCP probe and leaves the check to the fetch
				// below.
				if (port > 0) {
					try {
						Socket sck = new Socket(hostName, port);
						sck.close();
					} catch (IOException ex) {
						throw new ScmRepositoryException(ex);
					}
				}
				transport = Transport.open(localRepository, remoteConfig);
				transport.setTimeout(fetchTimeout);
				// The fetch is expected to end with a cancellation TransportException; reaching
				// the end of the try block without an exception means the ping returns normally
				// too.
				transport.setFetchThin(true);
				transport.fetch(new InterruptableProgressMonitor(), null);
		    } catch (URISyntaxException ex) {
		    	throw new ScmRepositoryException(ex);
		    } catch (IOException ex) {
		    	// the progress monitor cancels the fetch at once, so a "Download cancelled" failure means the repository answered
		    	if (ex instanceof TransportException && StringUtils.startsWithIgnoreCase(ex.getMessage(), "Download cancelled")) {
		    		logger.info("Pinged repository <" + (repository.getProviderRepository().toString()) + ">");
		    		return;
		    	}
		    	throw new ScmRepositoryException(ex);
		    } finally {
		    	release();
		    	if (transport != null) {
		    		transport.close();
		    	}
		    }
		}
	}

	@Override
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
	}

	public void setProperties(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force, Map<String,Object> properties) throws ScmException {
	}

	@Override
	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		// Same steps as checkOut: a tag that is a full ref name is pulled and checked out,
		// otherwise HEAD; only the log message differs.
		try {
			init(repository, fileSet);
			tag = StringUtils.trimToNull(tag);
			Map<String, Ref> refMap = localRepository.getAllRefs();
			if (tag != null && refMap.containsKey(tag)) {
				pull(handler, tag);
				checkout(tag);
			} else {
				pull(handler);
				checkout();
			}
			release();
			logger.info("Updated ref <" + (tag == null ? Constants.HEAD : tag) + "> in <" + (repository.getProviderRepository().toString()) + ">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	@Override
	public void pull(ScmRepository repository, ScmFileSet fileSet, String symRefName, boolean force) throws ScmException {
		// Uses the full ref name when getAllRefs knows it, otherwise HEAD, and passes no event
		// handler, so no per-file events are produced.
		try {
			init(repository, fileSet);
			symRefName = StringUtils.trimToNull(symRefName);
			Map<String, Ref> refMap = localRepository.getAllRefs();
			if (symRefName != null && refMap.containsKey(symRefName)) {
				pull(null, symRefName);
			} else {
				pull(null);
			}
			release();
			logger.info("Pulled ref <" + (symRefName == null ? Constants.HEAD : symRefName) + "> in <" + (repository.getProviderRepository().toString()) + ">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	@Override
	public void push(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		Transport transport = null;
		try {
			init(repository, fileSet);
			// The transport is built from the current remote configuration and closed in the
			// finally block even when the push fails.
			transport = Transport.open(localRepository, remoteConfig);
			transport.setTimeout(fetchTimeout);
			transport.push(monitor, null);
			release();
			logger.info("Pushed to <" + (remoteConfig.getName()) + "> from <" + (repository.getProviderRepository().toString()) + ">");
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
	}
	
	@Override
	public boolean isDistributed() {
		return true;
	}

	private void pull(ScmEventHandler handler) throws IOException {
		pull(handler, Constants.HEAD);
	}

	private void pull(ScmEventHandler handler, String symRefName) throws IOException {
		Transport transport = null;
		try {
			FetchResult fetchResult = null;
			if (remoteConfig == null) {
				return;
			}
			transport = Transport.open(localRepository, remoteConfig);
			transport.setTimeout(fetchTimeout);
			fetchResult = transport.fetch(monitor, null);
			for (Ref ref : fetchResult.getAdvertisedRefs()) {
				handleRef(ref, handler);
			}
			// The advertised ref is looked up by the same name the caller passed, for example
			// "HEAD" or "refs/heads/dev"; a name the remote does not advertise leaves HEAD where
			// it was.
			Ref head = fetchResult.getAdvertisedRef(symRefName);
			if (head != null && head.getObjectId() != null) {
				cache.lock();
				Commit mapCommit = localRepository.mapCommit(head.getObjectId());
				RefUpdate update = localRepository.updateRef(Constants.HEAD);
				update.setNewObjectId(mapCommit.getCommitId());
				update.forceUpdate();
				cache.write();
				cache.commit();
			}
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
	}

	/**
	 * Sends one "update" event with progress 0.0 for each top-level entry of the ref's commit
	 * tree; nested files are not reported individually, and nothing is sent without a handler.
	 */
	private void handleRef(Ref ref, ScmEventHandler handler) throws IncorrectObjectTypeException, IOException {
		if (handler == null) {
			return;
		}
		try {
			RevWalk walk = new RevWalk(localRepository);
			RevCommit revCommit = walk.parseCommit(ref.getObjectId());
			Commit commit = revCommit.asCommit(walk);
			Tree tree = commit.getTree();
			for (TreeEntry entry : tree.members()) {
				ScmEvent event = new ScmEvent();
				event.setFile(new File(localRepository.getWorkDir(), entry.getFullName()));
				event.setAction("update");
				handler.handleEvent(event, 0.0);
			}
		} catch (MissingObjectException ex) {
			// refs whose objects are missing are skipped
			return;
		}
	}

	private void checkout() throws IOException {
		checkout(Constants.HEAD);
	}

	/**
	 * mapCommit yields null for a name that does not resolve, and then the working directory is
	 * left unchanged; otherwise the commit's tree is checked out into the working directory and
	 * index.
	 */
	private void checkout(String symRefName) throws IOException {
		Commit mapCommit = localRepository.mapCommit(symRefName);
		if (mapCommit != null) {
			Tree tree = mapCommit.getTree();
			WorkDirCheckout checkout = new WorkDirCheckout(localRepository, localRepository.getWorkDir(), localRepository.getIndex(), tree);
			checkout.checkout();
		}
	}
	
	/**
	 * Builds a new index from the listed files: each becomes a regular-file entry whose blob is
	 * written from disk, with assume-valid cleared so later status checks look at the file.
	 * writeTree must run after finish so the tree reflects the built entries; write and commit
	 * then persist the index and release the lock taken at the start.
	 */
	private ObjectId add(ScmFileSet fileSet) throws IOException {
		cache.lock();
		DirCacheBuilder builder = cache.builder();
		ObjectWriter writer = new ObjectWriter(localRepository);
		for (String file : fileSet.getFileList()) {
			DirCacheEntry entry = new DirCacheEntry(file);
			entry.setFileMode(FileMode.REGULAR_FILE);
			entry.setObjectId(writer.writeBlob(new File(fileSet.getBasePath(), file)));
			entry.setAssumeValid(false);
			builder.add(entry);
		}
		builder.finish();
		
		ObjectId treeId = cache.writeTree(writer);
		cache.write();
		cache.commit();
		return treeId;
	}

	private void commit(String message, Tree tree) throws IOException {
		Commit commit = new Commit(localRepository);
		commit.setMessage(message);
		// A null tree is replaced by an empty tree object with the all-zero id.
		if (tree == null) {
			tree = new Tree(localRepository);
			tree.setId(ObjectId.zeroId());
		}
		commit.setTree(tree);
		PersonIdent person = new PersonIdent(DEFAULT_USER_NAME, DEFAULT_USER_EMAIL);
		commit.setAuthor(person);
		commit.setCommitter(person);
		// HEAD becomes the single parent when it resolves; in a repository without commits the new
		// commit is a root commit.
		ObjectId headId = localRepository.resolve(Constants.HEAD);
		if (headId != null) {
			commit.setParentIds(new ObjectId[] { headId });
		}
		commit.commit();
		RefUpdate refUpdate = localRepository.updateRef(Constants.HEAD);
		refUpdate.setNewObjectId(commit.getCommitId());
		// A non-forced update, so HEAD moves only when the ref update accepts it.
		refUpdate.update();
	}


	private void init(ScmRepository repository) throws URISyntaxException, IOException {
		// createTempFile reserves a unique name; deleting the file and creating a directory under
		// that name yields an empty temporary directory for a new repository.
		workRoot = File.createTempFile("cbgittemp", null);
		workRoot.delete();
		workRoot.mkdir();
		ScmFileSet tempFileSet = new ScmFileSet(workRoot);
		init(repository, tempFileSet);
	}

	private void init(ScmRepository repository, ScmFileSet fileSet) throws URISyntaxException, IOException {
		// With no file set, only local protocols get a repository, opened at the repository's own
		// path; for remote URLs nothing is initialised and the fields keep whatever the previous
		// call left in them.
		if (fileSet == null) {
			GitScmProviderRepository gitRepository = (GitScmProviderRepository) repository.getProviderRepository();
			if (gitRepository.getProtocolType().isLocal()) {
				init(repository, new File(gitRepository.getPath()));
			}
		} else {
			init(repository, fileSet.getBasePath());
		}
	}

	private void init(ScmRepository repository, File localRoot) throws URISyntaxException, IOException {
		init(repository.getProviderRepository().toString(), localRoot);
	}

	private void init(String repositoryURL, File localRoot) throws URISyntaxException, IOException {
		File gitdir = new File (localRoot, getScmSpecificFilename());
		if (!gitdir.isDirectory()) {
			localRepository = new Repository(gitdir);
			localRepository.create();
			localRepository.writeSymref(Constants.HEAD, Constants.R_HEADS + Constants.MASTER);
			// Creating new remote config only when this is not a local repository and it hasn't remote yet
			if (!StringUtils.endsWith(repositoryURL, localRoot.getAbsolutePath().replace('\\', '/'))) {
				remoteConfig = new RemoteConfig(localRepository.getConfig(), DEFAULT_REMOTE_ID);
				remoteConfig.addURI(new URIish(repositoryURL));
				String dst =  Constants.R_REMOTES + remoteConfig.getName();
				RefSpec refSpec = new RefSpec();
				// RefSpec is immutable and its setters return a new instance, so each result must
				// be reassigned.
				refSpec = refSpec.setForceUpdate(true);
				refSpec = refSpec.setSourceDestination(Constants.R_HEADS + "*", dst + "/*");
				remoteConfig.addFetchRefSpec(refSpec);
				remoteConfig.update(localRepository.getConfig());
				// The branch settings use the remote name as subsection and point its merge target
				// at refs/heads/master.
				localRepository.getConfig().setString("branch", remoteConfig.getName(), "remote", remoteConfig.getName());
				localRepository.getConfig().setString("branch", remoteConfig.getName(), "merge", Constants.R_HEADS + Constants.MASTER);
			}
			localRepository.getConfig().setString("core", null, "bare", "false");
			localRepository.getConfig().setString("core", null, "sharedrepository", "1");
			localRepository.getConfig().save();
		} else {
			// The Repository object is kept when it already refers to the same Git directory, and
			// replaced otherwise.
			if (localRepository == null || !localRepository.getDirectory().equals(gitdir)) {
				localRepository = new Repository(gitdir);
			}
			// For an existing repository only the first configured remote is used. With no
			// remotes, remoteConfig is cleared.
			List<RemoteConfig> remotes = RemoteConfig.getAllRemoteConfigs(localRepository.getConfig());
			if (remotes != null && remotes.size() > 0) {
				remoteConfig = remotes.get(0);
			} else {
				remoteConfig = null;
			}
		}
		localRepository.scanForRepoChanges();
		cache = DirCache.read(localRepository);
	}

	/**
	 * Closes the repository but leaves localRepository set, which init later compares against the
	 * next Git directory. The temporary work root, when present, is emptied and deleted, and a
	 * failure there is wrapped in ScmException.
	 */
	private void release() throws ScmException {
		if (localRepository != null) {
			localRepository.close();
		}
		if (workRoot != null) {
			try {
				FileUtils.cleanDirectory(workRoot);
				FileUtils.deleteDirectory(workRoot);
				workRoot = null;
			} catch (IOException ex) {
				throw new ScmException(ex);
			}
		}
	}

	/**
	 * Runs "git gc --auto" with the external git command in the working directory, but only when
	 * the repository URL ends with the local root's path, i.e. for a local repository. Failures
	 * are logged and not rethrown, so cleanUp does not fail because of garbage collection.
	 */
	private void gc(ScmRepository repository, File localRoot) {
		try {
			init(repository, localRoot);

			String repositoryURL = repository.getProviderRepository().toString();
			if (StringUtils.endsWith(repositoryURL, localRoot.getAbsolutePath().replace('\\', '/'))) {
				List<String> cmd = createGitBaseCommand();
				cmd.add("gc");
				cmd.add("--auto");
				setWorkingDirectory(getLocalRepository().getWorkDir());
				execute(cmd);
			}

			release();
		} catch (URISyntaxException ex) {
			logger.error("Couldn't start git-gc", ex);
		} catch (IOException ex) {
			logger.error("Couldn't start git-gc", ex);
		} catch (ScmException ex) {
			logger.error("Couldn't start git-gc", ex);
		}
	}

	/**
	 * Formats elapsed time in seconds with at most one fractional digit in the default locale;
	 * 1234 ms gives 1.234 and prints as "1.2".
	 */
	private String getTimeDiffInSeconds(long startTime) {
		double timeInSecs = ((double)(System.currentTimeMillis() - startTime)) / 1000;
		NumberFormat decimalFormat = NumberFormat.getInstance();
		decimalFormat.setMaximumFractionDigits(1);
		return decimalFormat.format(timeInSecs);
	}

	/**
	 * Walks from newObjectId and returns the ids of the start commit and the commits visited after
	 * it until oldObjectId is met; the old commit is not included. For history C3 to C2 to C1 with
	 * new C3 and old C1 the result is [C3, C2]. When the old id does not resolve or is never met,
	 * every visited commit is returned.
	 */
	public List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String newObjectId, String oldObjectId) throws ScmException {
		List<String> objectRangeIds = new ArrayList<String>();
		try {
			init(repository, fileSet);
			RevWalk walk = new RevWalk(localRepository);
			AnyObjectId headId = localRepository.resolve(newObjectId);
			AnyObjectId oldId = localRepository.resolve(oldObjectId);
			if (headId != null) {
				RevCommit headCommit = walk.parseCommit(headId);
				walk.markStart(headCommit);
				boolean inRange = false;
				Iterator<RevCommit> revCommits = walk.iterator();
				while (revCommits.hasNext()) {
					RevCommit next = revCommits.next();
					if (headId.toObjectId().equals(next.getId())) {
						objectRangeIds.add(ObjectId.toString(next.getId()));
						inRange = true;
					} else if (oldId != null && oldId.toObjectId().equals(next.getId())) {
						// we reached the end
						inRange = false;
					} else if (inRange) {
						objectRangeIds.add(ObjectId.toString(next.getId()));
					}
				}
			}

			release();
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		return objectRangeIds;
	}

	@Override
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs) throws ScmException {
		// Each ref is looked up separately, so the repository is initialised and released once per
		// ref; refs that do not resolve are left out.
		List<ScmChangeSet> changeSet = new ArrayList<ScmChangeSet>(refs.size());
		for (String ref : refs) {
			ScmChangeSet change = getChangeLogForRef(repository, fileSet, ref);
			if (change != null) {
				changeSet.add(change);
			}
		}
		return changeSet;
	}

	@Override
	public ScmChangeSet getChangeLogForHead(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		// Looks up the change set of the commit HEAD points to.
		return getChangeLogForRef(repository, fileSet, Constants.HEAD);
	}

	@Override
	public ScmChangeSet getChangeLogForRef(ScmRepository repository, ScmFileSet fileSet, String ref) throws ScmException {
		// Builds the change set of the commit a ref points to, with the author's e-mail appended
		// and no date limits, and returns null when the ref does not resolve. "refs/heads/master"
		// is resolved through HEAD instead. The loop goes through the whole walk, but only the
		// start commit matches headId, so exactly that commit is converted.
		ScmChangeSet changeSet = null;
		try {
			init(repository, fileSet);
			RevWalk walk = new RevWalk(localRepository);
			if (StringUtils.equals(ref, Constants.R_HEADS + Constants.MASTER)) {
				ref = Constants.HEAD;
			}
			AnyObjectId headId = localRepository.resolve(ref);
			if (headId != null) {
				RevCommit headCommit = walk.parseCommit(headId);
				walk.markStart(headCommit);
				Iterator<RevCommit> revCommits = walk.iterator();
				while (revCommits.hasNext()) {
					RevCommit next = revCommits.next();
					if (headId.toObjectId().equals(next.getId())) {
						changeSet = createChangeSetFromCommit(next, fileSet, true, true, null, null);
					}
				}
			}
			release();
		} catch (URISyntaxException ex) {
			throw new ScmException(ex);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		return changeSet;
	}

}
