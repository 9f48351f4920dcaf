/*
 * Carries out Git operations with JGit on repositories kept on local disk: adding and committing
 * files, reading file contents and diffs, change logs, directory listings, fetch, push, clone,
 * merge, conflict detection, bundle import and branch bookkeeping. Most operations first open a
 * Repository through the init overloads and close it in a finally block. On first use, init
 * creates the Git directory with HEAD linked to master and, when the URL is not the local path
 * itself, an origin remote. Several read operations resolve revision strings and fall back to HEAD
 * when they don't resolve. The inner ChangedFilesWalker and ListBuilder hold per-call state for
 * tree walks, and callers share one provider obtained from instance().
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
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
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
 * Declares no instance fields, so one shared object serves all callers; each public method opens
 * its own Repository for the length of the call.
 */
public class GitScmJavaProvider extends AbstractGitScmProvider {

	private static Logger logger = Logger.getLogger(GitScmJavaProvider.class);
	/**
	 * Progress sink for fetch, push and bundle fetch; it discards every report and never asks to
	 * cancel.
	 */
	private static final ProgressMonitor monitor = NullProgressMonitor.INSTANCE;
	private static final String DEFAULT_REMOTE_ID = "origin";
	private static final String DEFAULT_USER_NAME = "codebeamer";
	private static final String DEFAULT_USER_EMAIL = "support@vendor.example";
	/**
	 * Timeout in seconds, passed to both Transport.setTimeout and FetchCommand.setTimeout.
	 */
	private static final int fetchTimeout = 60;
	
	public static final String TRANSPORT_HTTP = "http";
	public static final String TRANSPORT_HTTPS = "https";
	public static final String TRANSPORT_FILE = "file";
	
	/**
	 * Labels that mergeTrees hands to MergeFormatter for the conflict markers, one per sequence of
	 * each content-merge result, matched by index.
	 */
	private static final List<String> mergeNames = Arrays.asList(".our", "", ".their");

	private static GitScmJavaProvider instance;
	
	private GitScmJavaProvider() {
		super();
	}

	/**
	 * Lazy creation under the class lock, so concurrent first callers all receive the same object.
	 */
	public static synchronized GitScmJavaProvider instance() {
		if (instance == null) {
			instance = new GitScmJavaProvider();
		}
		return instance;
	}

	@Override
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = init(repository, fileSet);
			ObjectId newTreeId = add(localRepository, fileSet);
			commit(localRepository, message, newTreeId);
			logger.info("Added <" + ObjectId.toString(newTreeId) + "> object to <" + repository.getProviderRepository().toString() + ">");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}

	/**
	 * Writes the blob of each listed path at the resolved revision into dst, in list order and
	 * with no separator between files. A revision that doesn't resolve falls back to HEAD; paths
	 * missing from the commit tree are skipped; when HEAD doesn't resolve either, nothing is
	 * written.
	 */
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = init(repository, fileSet);
			ObjectId revisionId = localRepository.resolve(StringUtils.trimToEmpty(revision));
			if (revisionId == null) {
				revisionId = localRepository.resolve(Constants.HEAD);
			}
			if (revisionId != null) {
				RevWalk revWalk = new RevWalk(localRepository);
				RevCommit revCommit = revWalk.parseCommit(revisionId);
				if (revCommit != null) {
					for (String file : fileSet.getFileList()) {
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
	 * Fetches from the default remote, then force-checks-out the requested ref if it now exists
	 * locally. A null tag means master and "HEAD" means the current branch name; the fetch itself
	 * relinks and moves HEAD (see fetch), and the checkout runs after it.
	 */
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		Repository localRepository = null;

		try {
			long startTime = System.currentTimeMillis();
			localRepository = init(repository, fileSet);

			if (tag == null) {
				tag = Constants.MASTER;
			}
			if (tag.equals(Constants.HEAD)) {
				tag = localRepository.getBranch();
			}
			// A blank tag becomes null here, which leads to fetching HEAD and skipping the
			// checkout step.
			tag = StringUtils.trimToNull(tag);

			String originalTag = tag;
			if (originalTag != null) {
				fetch(localRepository, handler, originalTag);
			} else {
				fetch(localRepository, handler);
			}

			Map<String, Ref> refMap = localRepository.getAllRefs();
			boolean contains = false;
			// A short name is matched against full ref names by plain string suffix: for "dev",
			// the first key in the map's iteration order that ends with "dev" is taken, for
			// example refs/heads/dev or refs/remotes/origin/dev. A name already starting with
			// refs/ must match exactly.
			if (tag != null && !tag.startsWith(Constants.R_REFS)) {
				for (String key : refMap.keySet()) {
					if (key.endsWith(tag)) {
						contains = true;
						tag = key;
						break;
					}
				}
			} else {
				contains = refMap.containsKey(tag);
			}

			// Sets branch.autosetupmerge in the repository config and saves it to disk before the
			// checkout runs.
			localRepository.getConfig().setString("branch", null, "autosetupmerge", "true");
			localRepository.getConfig().save();

			// Without a matching ref there is no checkout; the method only logs which branch HEAD
			// is on.
			if (tag != null && contains) {
				checkout(localRepository, tag);
			}

			logger.info("Checkout <" + (tag == null ? localRepository.getBranch() : tag) + "> from <" + repository.getProviderRepository().toString() + ">" + " "
					+ getTimeDiffInMillis(startTime) + " ms.");
		} catch (Exception ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}

	@Override
	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = init(repository, fileSet);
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

	public ScmRepository createLocalRepository(File path) throws ScmException {
		Repository localRepository = null;
		try {
			String dir = path.getAbsolutePath().replace('\\', '/');
			String repositoryPath = GitTransportType.FILE.getTypeName() + "://" + dir;
			final ScmProviderRepository providerRepository = makeProviderScmRepository(repositoryPath, ':');
			final ScmRepository repository = new ScmRepository(getScmType(), providerRepository);
			// The URL ends with the local path, so init creates no origin remote for this
			// repository.
			localRepository = init(repository, path);
			logger.info("New Git repository created in <" + dir + ">");
			return repository;
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}

	/**
	 * Writes a patch between two revisions into dst; either revision falls back to HEAD when it
	 * doesn't resolve. Equal commits produce no output, a null fileSet diffs the whole tree, a
	 * non-empty file list limits the diff to those paths, and an empty list writes nothing.
	 */
	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean includeHeader) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = init(repository, fileSet);
			ObjectId revisionId1 = localRepository.resolve(StringUtils.trimToEmpty(revision1));
			ObjectId revisionId2 = localRepository.resolve(StringUtils.trimToEmpty(revision2));

			if (revisionId1 == null) {
				revisionId1 = localRepository.resolve(Constants.HEAD);
			}
			if (revisionId2 == null) {
				revisionId2 = localRepository.resolve(Constants.HEAD);
			}

			RevWalk revWalk = new RevWalk(localRepository);
			RevCommit revCommit1 = revWalk.parseCommit(revisionId1);
			RevCommit revCommit2 = revWalk.parseCommit(revisionId2);
			if (revCommit1 != null && revCommit2 != null && !revCommit1.equals(revCommit2)) {
				DiffFormatter diffFormatter = new DiffFormatter(dst);
				// Empty prefixes make file names in the patch headers plain repository paths,
				// without the usual a/ and b/ prefixes.
				diffFormatter.setNewPrefix("");
				diffFormatter.setOldPrefix("");
				diffFormatter.setRepository(localRepository);
				if (fileSet == null) {
					diffFormatter.format(revCommit1.getTree(), revCommit2.getTree());
					logger.info("Diff generated between <" + revision1 + "> and <" + revision2 + "> in <" + repository.getProviderRepository().toString() + ">");
				} else if (fileSet.getFileList()!= null && !fileSet.getFileList().isEmpty()) {
					diffFormatter.setPathFilter(PathFilterGroup.createFromStrings(fileSet.getFileList()));
					diffFormatter.format(revCommit1.getTree(), revCommit2.getTree());
					logger.info("Diff generated between <" + revision1 + "> and <" + revision2 + "> in <" + repository.getProviderRepository().toString() + "> and files <"
							+ fileSet.getFileList() + ">");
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

	/**
	 * Short form used when the author should appear as a bare name, branches are computed from the
	 * refs and no preset branch applies.
	 */
	protected ScmChangeSet createChangeSetFromCommit(Repository localRepository, RevCommit commit, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate) throws ScmException {
		return createChangeSetFromCommit(localRepository, commit, fileSet, recursive, false, true, null, startDate, endDate);
	}

	/**
	 * Builds one change set from a commit, or returns null when its date falls outside the range.
	 * The author falls back to the committer when missing or nameless; the date comes from that
	 * identity, or from the commit time in seconds times 1000 when neither identity exists. With
	 * calculateBranches the branch list comes from getBranches, otherwise the given branch string
	 * is stored as is.
	 */
	protected ScmChangeSet createChangeSetFromCommit(Repository localRepository, RevCommit commit, ScmFileSet fileSet, boolean recursive, boolean appendEmail,
			boolean calculateBranches, String branch, Date startDate, Date endDate) throws ScmException {
		ScmChangeSet change = new ScmChangeSet();

		PersonIdent author = commit.getAuthorIdent();
		if (author == null || StringUtils.isEmpty(author.getName())) {
			author = commit.getCommitterIdent();
		}
		if (author != null) {
			change.setAuthor(appendEmail ? formatPerson(author) : author.getName());
			change.setDate(author.getWhen());
		} else {
			change.setDate(new Date(commit.getCommitTime() * 1000L));
		}

		// Both bounds are exclusive, so a change dated exactly at startDate or endDate yields null
		// here.
		if (filterChangeByDate(change, startDate, endDate)) {
			change.setMessage(commit.getFullMessage());
			change.setRevision(ObjectId.toString(commit.getId()));
			change.setChangedFiles(createChangeFilesFromCommit(localRepository,commit, fileSet, recursive));
			// Parent ids are joined with single spaces: a merge of two parents gives two 40-digit
			// ids separated by one space, and a root commit stores null.
			StringBuilder parentRevisions = new StringBuilder();
			for (RevCommit parent : commit.getParents()) {
				if (parentRevisions.length() != 0) {
					parentRevisions.append(' ');
				}
				parentRevisions.append(ObjectId.toString(parent.getId()));
			}
			change.setParentRevisions(parentRevisions.length() == 0 ? null : parentRevisions.toString());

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

	/**
	 * Example: name "Ann" and email "a@x" format as "Ann <a@x>".
	 */
	private String formatPerson(PersonIdent person) {
		return String.format("%s <%s>", person.getName(), person.getEmailAddress());
	}
	
	/**
	 * A null fileSet becomes an empty path list, which means no path filter in the walker.
	 */
	protected Collection<ScmChangeFile> createChangeFilesFromCommit(Repository localRepository, RevCommit commit, ScmFileSet fileSet, boolean recursive) throws ScmException {
		ChangedFilesWalker walker = new ChangedFilesWalker(localRepository, fileSet == null ? Collections.<String>emptyList() : fileSet.getFileList(), commit);
		walker.walk();
		
		return walker.getChangedFiles();
	}

	/**
	 * Lists the files a commit changed relative to its first parent only, classifying each path as
	 * A, D or M. A root commit has one tree, so every file in it is reported as added.
	 */
	private class ChangedFilesWalker {
		private ArrayList<ScmChangeFile> files = new ArrayList<ScmChangeFile>();
		private RevCommit commit;
		private ArrayList<String> filePaths = new ArrayList<String>();
		private TreeWalk treeWalk;
		/**
		 * -1 marks a tree that was not added to the walk; oldTreeId stays -1 for a root commit.
		 */
		private int treeId = -1;
		private int oldTreeId = -1;
		/**
		 * Stays null for a root commit, so change files then carry no old revision.
		 */
		private String oldRevision;
		private String newRevision;
		private Repository repository;
		
		public ChangedFilesWalker(Repository repository, Collection<String> filePaths, RevCommit commit) {
			this.commit = commit;
			this.filePaths.addAll(filePaths);
			if (commit.getParentCount() > 0) {
				oldRevision = ObjectId.toString(commit.getParent(0).getId());
			}
			newRevision = ObjectId.toString(commit.getId());
			this.repository = repository;
		}

		public void walk() throws ScmException {
			try {
				treeWalk = new TreeWalk(repository);
				treeId = treeWalk.addTree(commit.getTree());
				if (commit.getParentCount() > 0) {
					oldTreeId = treeWalk.addTree(commit.getParent(0).getTree());
				}
				
				// ANY_DIFF skips paths identical in both trees; with a single tree it lets every
				// path through. A non-empty path list is combined with it so both must accept a
				// path.
				TreeFilter filter = TreeFilter.ANY_DIFF;
				if (!filePaths.isEmpty()) {
					filter = AndTreeFilter.create(PathFilterGroup.createFromStrings(filePaths), filter);
				}
				treeWalk.setFilter(filter);
				
				// Recursive mode enters subtrees on its own, so the loop sees leaf entries rather
				// than directories.
				treeWalk.setRecursive(true);
				
				while (treeWalk.next()) {
					// Absent in the parent but present now gives A, the reverse gives D, present
					// in both with different blob ids gives M. The type comes from whichever side
					// holds the entry; a change of file mode alone with the same id is not
					// reported.
					if (!objectExistsInOldTree() && objectExistInTree()) { 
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
		
		/**
		 * Regular and executable files both map to "file" and gitlinks to "commit"; symlinks and
		 * any other mode give null.
		 */
		private String resolveTypeByFileMode(FileMode fileMode) {
			if (fileMode.equals(FileMode.TREE)) {
				return "dir";
			} else if (fileMode.equals(FileMode.REGULAR_FILE)
					|| fileMode.equals(FileMode.EXECUTABLE_FILE)) {
				return "file";
			} else if (fileMode.equals(FileMode.GITLINK)) {
				return "commit";
			} else {
				return null;
			}
		}
		
		/**
		 * A raw mode of 0 means the path is absent from that tree at this step of the walk.
		 */
		private boolean objectExistsInOldTree() {
			
			return oldTreeId == -1 ? false : treeWalk.getRawMode(oldTreeId) != 0;
		}
		
		/**
		 * An entry missing from a tree reports the all-zero object id, which is treated as absent.
		 */
		private boolean objectExistInTree() {
			return treeId == -1 ? false : !treeWalk.getObjectId(treeId).equals(ObjectId.zeroId());
		}

		/**
		 * Appends the new record to files as a side effect; callers only adjust its type
		 * afterwards.
		 */
		private ScmChangeFile createChangeFileFromTreeWalk(String status) {
			ScmChangeFile file = new ScmChangeFile();
			file.setPath(treeWalk.getPathString());
			file.setAction(status);
			if (oldRevision != null) {
				file.setOldRevision(oldRevision);
			}
			file.setNewRevision(newRevision);
			files.add(file);
			
			return file;
		}

		public ArrayList<ScmChangeFile> getChangedFiles() {
			return files;
		}

	}
	
	/**
	 * Accepts a change when its date lies strictly inside the given range; a null bound is open on
	 * that side.
	 */
	private boolean filterChangeByDate(ScmChangeSet change, Date startDate, Date endDate) {
		return filterChangeByDate(change.getDate(), startDate, endDate);
	}
		
	/**
	 * Example: start 10:00 and end 12:00 accept 11:00 but reject 10:00 and 12:00; both bounds null
	 * accept every date.
	 */
	private boolean filterChangeByDate(Date changDate, Date startDate, Date endDate) {
		if (startDate == null && endDate == null) {
			return true;
		} else if (startDate != null && endDate == null) {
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
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler handler,
			boolean calculateBranches, boolean computeChangedFiles) throws ScmException {
		// A null handler means there is nothing to report, so no repository is opened.
		if (handler == null) {
			return;
		}
		Repository localRepository = null;
		try {
			long startTime = System.currentTimeMillis();
			localRepository = init(repository, fileSet);

			RevWalk walk = new RevWalk(localRepository);
			// Set when a path filter is active, so change sets whose changed-file list comes out
			// empty are dropped below.
			boolean useFileFilter = false;
			// The rev walk's tree filter makes the history walk visit only commits that touch the
			// listed paths.
			if (fileSet != null && fileSet.getFileList().size() > 0) {
				walk.setTreeFilter(PathFilterGroup.createFromStrings(fileSet.getFileList()));
				useFileFilter = true;
			}
			AnyObjectId headId = null;
			// A blank branch name is treated as null, so the log starts at HEAD.
			branch = StringUtils.trimToNull(branch);
			if (branch != null) {
				headId = localRepository.resolve(branch);
			} else {
				headId = localRepository.resolve(Constants.HEAD);
			}

			if (headId != null) {
				RevCommit headCommit = walk.parseCommit(headId);
				walk.markStart(headCommit);
				
				// Every commit reachable from the start is visited; createChangeSetFromCommit
				// applies the date range and returns null for commits outside it.
				for (RevCommit revCommit : walk) {
					ScmChangeSet change = createChangeSetFromCommit(localRepository, revCommit, fileSet, recursive, false, calculateBranches, branch, startDate, endDate);
					if (change != null) {
						// With a path filter, a change set whose first-parent diff lists no files
						// under those paths is not handed on.
						if (!useFileFilter || change.getChangedFiles().size() != 0) {
							handler.handleLogEntry(change);
						}
					}
				}
			}
			logger.info("Changelog retrieved between <" + (startDate != null ? startDate.toString() : "-") + "> and <" + (endDate != null ? endDate.toString() : "-") + "> for ref <"
					+ (branch == null ? Constants.HEAD : branch) + "> in <" + repository.getProviderRepository().toString() + ">" + " " + getTimeDiffInMillis(startTime) + " ms.");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
			// finished() is called even after a failure, so the handler can always close its own
			// output.
			handler.finished();
			handler = null;
		}
	}

	/**
	 * Loads a Git bundle file into the repository under repositoryRoot. All advertised refs are
	 * fetched into the object store first, then HEAD and each local branch or tag is pointed at
	 * its commit through updateLocalRef. The monitor, when given, counts bytes read against the
	 * file length and one step per imported ref.
	 */
	public void importDump(File repositoryRoot, File dumpFile, com.oblavel.codebeamer.manager.util.ProgressMonitor progressMonitor) throws ScmException {

		FetchConnection connection = null;
		Repository localRepository = null;
		try {
			File gitdir = new File(repositoryRoot, getScmSpecificFilename());
			String path = gitdir.getAbsolutePath().replace('\\', '/');
			// Creates the repository on first use, with HEAD linked to master.
			localRepository = init("file://" + path, repositoryRoot);
			URIish dumpURI = new URIish("file://" + path);
			InputStream inputStream = new BufferedInputStream(new FileInputStream(dumpFile));
			if (progressMonitor != null) {
				inputStream = progressMonitor.wrapStreamAndCountProgress(inputStream, dumpFile.length());
			}
			TransportBundleStream bundleStream = new TransportBundleStream(localRepository, dumpURI, inputStream);
			connection = bundleStream.openFetch();
			Collection<Ref> refs = connection.getRefs();
			// A null list of fetch specs means only objects are fetched; refs are set afterwards
			// one by one.
			connection.fetch(monitor, refs, null);
			// HEAD is placed first so it is set before any branch; a branch created later in
			// updateLocalRef starts from HEAD and needs it to resolve.
			refs = addHead(refs);
			int importedRefCount = 0;
			for (Ref bundleRef : refs) {
				if (updateLocalRef(localRepository, bundleRef)) {
					importedRefCount++;
					if (progressMonitor != null) {
						progressMonitor.incrementCounter();
					}
				}
			}
			logger.info("Dump imported " + importedRefCount + "/" + refs.size() + " refs to <" + gitdir.getAbsolutePath().replace('\\', '/') + ">");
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
	 * Returns the refs with HEAD moved to the front. Example: [refs/heads/a, refs/tags/v1] without
	 * HEAD becomes [HEAD -> refs/heads/a, refs/heads/a, refs/tags/v1].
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
		// An empty, non-null collection ends in an IndexOutOfBoundsException from result.get(0),
		// which importDump wraps as ScmException.
		if (!contains) {
			result.add(0, new SymbolicRef(Constants.HEAD, result.get(0)));
		}
		return result;
	}

	/**
	 * Points one local ref at the commit a bundle ref names and returns whether that ran without
	 * error. Names outside refs/ other than HEAD, remote-tracking refs and refs that don't peel to
	 * a commit are skipped with false.
	 */
	private boolean updateLocalRef(Repository localRepository, Ref bundleRef) {

		DirCache cache = null;
		try {
			cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
			if (!bundleRef.getName().startsWith(Constants.R_REFS) && !bundleRef.getName().equals(Constants.HEAD)) {
				return false;
			}
			if (bundleRef.getName().startsWith(Constants.R_REMOTES)) {
				return false;
			}
			String refName = StringUtils.trimToNull(bundleRef.getName());
			if (refName == null) {
				return false;
			}
			RefUpdate ref = localRepository.updateRef(refName);
			RevWalk revWalk = new RevWalk(localRepository);
			// Peeling turns an annotated tag into the commit it points to, so tags to commits are
			// accepted while tags to trees or blobs are rejected below.
			RevObject revObj = revWalk.peel(revWalk.parseAny(bundleRef.getObjectId()));

			if (revObj == null || !RevCommit.class.isInstance(revObj)) {
				logger.info("Found a non-commit object of type " + (revObj == null ? "null" : revObj.getClass()) + ", " + bundleRef.getObjectId());
				return false;
			}

			RevCommit revCommit = (RevCommit) revObj;
			// HEAD and tags are only moved; branches are first created if missing and checked out
			// into the working tree before being moved.
			if (refName.equals(Constants.HEAD) || refName.startsWith(Constants.R_TAGS)) {
				cache.lock();
				ref.setNewObjectId(revCommit.getId());
				ref.update();
			} else {
				// CreateBranchCommand without a start point starts from HEAD; this works because
				// addHead ordered HEAD before the branches.
				if (!localRepository.getAllRefs().containsKey(refName)) {
					Git g = new Git(localRepository);
					CreateBranchCommand cbc = g.branchCreate();
					// Only the last path segment names the branch: refs/heads/feature/x creates a
					// branch called "x".
					cbc.setName(StringUtils.substringAfterLast(refName, "/"));
					cbc.call();
				}
				updateServerInfo(localRepository.getDirectory().getParentFile(), refName, revCommit.getId().name());
				cache.lock();
				ref.setNewObjectId(revCommit.getId());
				ref.update();
			}
		} catch (Exception ex) {
			logger.warn("Exception while checking out <" + bundleRef + ">", ex);
			return false;
		} finally {
			if (cache != null) {
				cache.unlock();
			}
		}
		// True means no exception occurred; the RefUpdate result code itself is not inspected.
		return true;
	}

	@Override
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = init(repository, fileSet);

			File packDir = new File(localRepository.getDirectory(), "objects" + File.separator + "pack" + File.separator);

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
	 * Lists the entries of one tree at a resolved ref and, with details, fills in the last commit
	 * that changed each entry. The constructor opens the repository; build() resolves the ref,
	 * collects entries into entriesMap and then moves them into result with commit data, and
	 * closes the repository. Failures are logged and leave result empty or partly filled.
	 */
	private class ListBuilder {

		private Repository repo;
		private final ScmRepository scmRepository;
		private final ScmFileSet fileSet;
		private final String tag;
		private boolean recursive;
		private boolean withDetails;
		/**
		 * Commit the listing is taken from, set by findRevisionAndPath; null when even HEAD
		 * doesn't resolve.
		 */
		private AnyObjectId listId = null;
		/**
		 * Directory being listed, the first path of the file set, or "" for the repository root.
		 */
		private String relativePath;
		private List<ScmDirEntry> result = new ArrayList<ScmDirEntry>();
		/**
		 * Entries still waiting for commit data; the optimized pass removes each one as soon as it
		 * is resolved.
		 */
		private Map<String, ScmDirEntry> entriesMap;
		
		public ListBuilder(ScmRepository scmRepository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails) {
			this.fileSet = fileSet;
			this.recursive = recursive;
			this.tag = tag;
			this.scmRepository = scmRepository;
			this.withDetails = withDetails;
			init();
		}

		/**
		 * Errors opening the repository are only logged; repo stays null and build() then returns
		 * with an empty result.
		 */
		public void init() {
			try {
				repo = GitScmJavaProvider.this.init(scmRepository, fileSet);
			} catch (Exception e) {
				logger.error(e);
			}
		}

		public List<ScmDirEntry> getResult() {
			return result;
		}

		/**
		 * Must run once per builder; the repository is closed in finally, so a second call would
		 * work on a closed repository.
		 */
		public void build() {
			if (repo == null) {
				return;
			}
			long startTime = System.currentTimeMillis();
			try {
				buildList();
				String infoString = (withDetails ? "Detailed" : "Partial") + " list retrieved for ref";
				if (logger.isDebugEnabled()) {
					logger.debug(infoString + " <" + (tag == null ? Constants.HEAD : tag) + "> in <" + scmRepository.getProviderRepository() + ">" + " " + getTimeDiffInMillis(startTime)
							+ " ms.");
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

		/**
		 * Resolves tag to a commit: a bare name like "dev" is tried as refs/heads/dev, then as
		 * refs/tags/dev, and HEAD is used when neither exists. A name containing "/" is tried as
		 * given before the refs/tags/ form.
		 */
		private void findRevisionAndPath() throws AmbiguousObjectException, IOException {

			String trimTag = StringUtils.trimToNull(tag);
			if (trimTag != null && !trimTag.contains("/") && !trimTag.equals(Constants.HEAD)) {
				trimTag = Constants.R_HEADS + trimTag;
			}

			Map<String, Ref> refMap = repo.getAllRefs();
			if (fileSet != null && fileSet.getFileList() != null && fileSet.getFileList().size() > 0) {
				relativePath = fileSet.getFileList().get(0);
			} else {
				relativePath = "";
			}

			if (trimTag != null) {
				if (!refMap.containsKey(trimTag)) {
					trimTag = Constants.R_TAGS + StringUtils.trimToNull(tag);
				}
				if (refMap.containsKey(trimTag)) {
					listId = repo.resolve(trimTag);
				} else {
					listId = repo.resolve(Constants.HEAD);
				}
			} else {
				listId = repo.resolve(Constants.HEAD);
			}
		}

		private Map<String, ScmDirEntry> getListEntryInfo(RevTree tree) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
			Map<String, ScmDirEntry> resultMap = new HashMap<String, ScmDirEntry>();
			TreeWalk tw = new TreeWalk(repo);

			tw.addTree(tree);
			while (tw.next()) {
				// Non-recursive listings keep only direct children of relativePath; recursive ones
				// keep every file and directory of the tree.
				if (recursive || isRootOf(tw.getPathString(), relativePath)) {
					ScmDirEntry entry = new ScmDirEntry();
					String path = tw.getPathString();
					entry.setRelativePath(path);
					entry.setName(tw.getNameString());
					if (tw.isSubtree()) {
						entry.setKind("dir");
					} else {
						entry.setKind("file");
					}
					resultMap.put(path, entry);
				}
				// Every subtree is entered whether or not its entry was kept, so children at any
				// depth can be matched against relativePath.
				if (tw.isSubtree()) {
					tw.enterSubtree();
				}
			}
			return resultMap;
		}

		/**
		 * Without details the entries are returned as collected. Recursive listings look up the
		 * last change per entry with one history walk each; flat listings use a single shared
		 * walk.
		 */
		private void buildList() throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
			findRevisionAndPath();
			if (listId == null) {
				logger.warn("Ref <" + tag + "> can't be resolved");
				return;
			}
			RevWalk walk = new RevWalk(repo);
			RevCommit revCommit = walk.parseCommit(listId);
			
			entriesMap = getListEntryInfo(revCommit.getTree());
			
			if (!withDetails) {
				result.addAll(entriesMap.values());
				return;
			}
			
			if (recursive) {
				addCommitDataToEntries(walk, revCommit);
			} else {
				addCommitDataToEntriesOptimized(walk, revCommit);
			}
		}

		/**
		 * Walks history once, comparing the trees of each pair of consecutive commits in walk
		 * order (older c, newer childCommit). An entry that differs between them gets
		 * childCommit's data and leaves entriesMap; the loop ends when all entries are resolved or
		 * history runs out, and leftovers get the oldest commit reached.
		 */
		private void addCommitDataToEntriesOptimized(RevWalk walk, RevCommit revCommit) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
			walk.reset();
			walk.markStart(revCommit);
			
			RevCommit childCommit = revCommit;
			// The first next() returns revCommit itself and is discarded, so c starts at the
			// commit after it.
			walk.next();
			
			TreeWalk treeWalk = new TreeWalk(repo);
			RevCommit c = walk.next();
			// Single-commit history: nothing to compare, so every entry gets revCommit's data.
			if (c == null) {
				for (ScmDirEntry entry : entriesMap.values()) {
					result.add(putCommitInfoToEntry(revCommit, entry));
				}
				return;
			}
			// Filters out tree entries whose mode and id are equal in both trees, so only changed
			// paths are visited.
			TreeFilter filter = new LastRevisionFilter();
			
			while (!entriesMap.isEmpty()) {
				RevTree commitTree = c.getTree();
				RevTree childTree = childCommit.getTree();
				treeWalk.reset(new AnyObjectId[] {commitTree, childTree});
				treeWalk.setFilter(filter);
				
				// For a root listing the top-level entries are the targets, so matching starts at
				// once.
				boolean targetTreeReached = relativePath.length() == 0;
				while (treeWalk.next()) {
					if (entriesMap.isEmpty()) {
						break;
					}
					String path = treeWalk.getPathString();
					if (targetTreeReached) {
						ScmDirEntry entry = entriesMap.get(path);
						if (entry != null) {
							result.add(putCommitInfoToEntry(childCommit, entry));
							entriesMap.remove(path);
						}
					}
					
					// Descends only into subtrees on the way to relativePath; on reaching it, its
					// direct children are matched. Example for "src/main": enter "src", then
					// "src/main", whose children such as src/main/A.java are then looked up in
					// entriesMap.
					if (treeWalk.isSubtree() && !targetTreeReached && treeWalk.isSubtree() && relativePath.startsWith(path)) {
						treeWalk.enterSubtree();
						if (path.equals(relativePath)) {
							targetTreeReached = true;
						}
					}
				}
				childCommit = c;
				
				c = walk.next();
				if (c == null) {
					break;
				}
			}
			// Entries never seen changing get the oldest commit the walk reached.
			for (ScmDirEntry entry : entriesMap.values()) {
				result.add(putCommitInfoToEntry(childCommit, entry));
			}
		}

		/**
		 * For each entry, walks history from headCommit keeping only commits that changed that
		 * path; the first one returned is the entry's last change, and HEAD is used when none is
		 * found. This costs one history walk per entry.
		 */
		private void addCommitDataToEntries(RevWalk walk, RevCommit headCommit) throws MissingObjectException, IncorrectObjectTypeException, IOException {
			for (ScmDirEntry entry : entriesMap.values()) {
				walk.reset();
				walk.markStart(headCommit);
				walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(entry.getRelativePath()), TreeFilter.ANY_DIFF));
				RevCommit c = walk.next();
				if (c == null) {
					c = headCommit;
				}
				// A commit whose body was dropped is parsed again so its message and committer can
				// be read.
				if (c.getRawBuffer() == null) {
					walk.parseBody(c);
				}
				result.add(putCommitInfoToEntry(c, entry));
			}
		}

		protected ScmDirEntry putCommitInfoToEntry(RevCommit commit, ScmDirEntry entry) {
			try {
				// Uses the committer, not the author, and the commit time in seconds times 1000;
				// an exception leaves the entry partly filled and is only logged.
				entry.setAuthor(commit.getCommitterIdent().getName());
				entry.setCommitMessage(commit.getFullMessage());
				entry.setRevision(ObjectId.toString(commit.getId()));
				entry.setDate(new Date(commit.getCommitTime() * 1000L));
			} catch (Exception ex) {
				logger.warn("Exception while getting committer ident for <" + commit + ">", ex);
			}
			return entry;
		}
	}

	/**
	 * A fresh builder per call; failures are logged inside it, so callers get an empty or partial
	 * list rather than an exception.
	 */
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails) throws ScmException {
		ListBuilder listBuilder = new ListBuilder(repository, fileSet, recursive, tag, withDetails);
		listBuilder.build();
		return listBuilder.getResult();
	}

	/**
	 * Stateless filter over a two-tree walk, used by the optimized listing to skip entries equal
	 * in both trees. It reports itself as non-recursive so the caller decides which subtrees to
	 * enter.
	 */
	private class LastRevisionFilter extends TreeFilter {

		@Override
		public boolean shouldBeRecursive() {
			return false;
		}

		@Override
		public boolean include(TreeWalk walker) throws MissingObjectException, IncorrectObjectTypeException, IOException {
			// Index 0 is the older tree and index 1 the newer, as passed to treeWalk.reset; equal
			// mode and equal id together mean the entry did not change.
			if (walker.getRawMode(0) == walker.getRawMode(1) && walker.idEqual(0, 1)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public TreeFilter clone() {
			return this;
		}

	}
	
	/**
	 * Tells whether path is a direct child of root. Examples: root "" and path "a.txt" gives true;
	 * root "src" and path "src/a" gives true, "src/b/c" gives false. For path "src" with root
	 * "src", substringBeforeLast finds no slash and returns "src", so the second condition is
	 * needed to reject it.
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
	 * Reports cancellation at once, so a fetch stops right after the connection is made.
	 */
	private class InterruptableProgressMonitor implements ProgressMonitor {
		
		@Override
		public void beginTask(String title, int totalWork) {
		}

		@Override
		public void endTask() {
		}

		@Override
		public boolean isCancelled() {
				return true;
		}

		@Override
		public void start(int totalTasks) {
		}

		@Override
		public void update(int completed) {
		}
	}

	@Override
	public void pull(ScmRepository repository, ScmFileSet fileSet, String SymRefName, boolean force) throws ScmException {
		Repository localRepository = null;
		
		try {
			localRepository = init(repository, fileSet);
			SymRefName = StringUtils.trimToNull(SymRefName);
			Map<String, Ref> refMap = localRepository.getAllRefs();
			if (SymRefName!=null && refMap.containsKey(SymRefName)) {
				fetch(localRepository, null, SymRefName);
			} else {
				fetch(localRepository, null);
			}
			logger.info("Fetched from ref <" + (SymRefName==null? Constants.HEAD : SymRefName) + "> in <" + repository.getProviderRepository().toString() + ">");
		} catch (IOException ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}

	@Override
	public void push(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		Transport transport = null;
		Repository localRepository = null;
		try {
			int timeout = 60;
			localRepository = init(repository, fileSet);
			RemoteConfig remoteConfig = getDefaultConfig(localRepository);
			transport = Transport.open(localRepository, remoteConfig);
			transport.setTimeout(timeout);
			// A null ref list makes JGit push according to the push specs stored in the remote's
			// configuration.
			transport.push(monitor, null);
			logger.info("Pushed to <" + remoteConfig.getName() + "> from <" + repository.getProviderRepository().toString() + ">");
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
	 * Fetches and then moves HEAD, linked to master, to the commit the remote advertises for HEAD.
	 */
	private void fetch(Repository localRepository, ScmEventHandler handler) throws IOException {
		fetch(localRepository, handler, Constants.HEAD);
	}

	/**
	 * Fetches all refs from the first configured remote, reports each advertised ref to the
	 * handler, then relinks HEAD to refs/heads/<SymRefName> (master for HEAD) and force-updates it
	 * to the fetched commit. No remote configured means nothing happens and no error is raised.
	 */
	private void fetch(Repository localRepository, ScmEventHandler handler, String SymRefName) throws IOException {
		Transport transport = null;
		String branchName = null;
		try {
			FetchResult fetchResult = null;
			RemoteConfig remoteConfig = getDefaultConfig(localRepository);
			if (remoteConfig == null) {
				return;
			}
			transport = Transport.open(localRepository, remoteConfig);
			transport.setTimeout(fetchTimeout);

				fetchResult = transport.fetch(monitor, null);
			// Every advertised ref, branches and tags alike, goes to handleRef, so the handler may
			// get the same top-level paths once per ref.
			for (Ref ref : fetchResult.getAdvertisedRefs()) {
				// Matches on the last path segment, so for "dev" refs/heads/dev is picked up; if
				// several refs end in that segment, the last one iterated wins.
				if (StringUtils.substringAfterLast(ref.getName(), "/").equals(SymRefName)) {
					branchName = ref.getName();
				}
				handleRef(localRepository, ref, handler);
			}

			// No advertised ref matched by short name, so the name is looked up as given, for
			// example HEAD.
			if (branchName == null) {
				branchName = SymRefName;
			}
			Ref head = fetchResult.getAdvertisedRef(branchName);
			if (head != null && head.getObjectId() != null) {
				DirCache cache = null;
				try {
					cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
					// The index stays locked while HEAD moves and is rewritten before the lock is
					// released; the working tree is not touched here.
					cache.lock();
					RevWalk revWalk = new RevWalk(localRepository);

					RevCommit headRev = revWalk.parseCommit(head.getObjectId());
					RefUpdate update = localRepository.updateRef(Constants.HEAD);
					update.setNewObjectId(headRev);
					if (!SymRefName.equals(Constants.HEAD)) {
						update.link(Constants.R_HEADS + SymRefName);
					} else {
						update.link(Constants.R_HEADS + Constants.MASTER);
					}
					// Forced, so HEAD moves even when the fetched commit doesn't descend from the
					// current one.
					update.forceUpdate();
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
	 * Returns the first entry of the remote list JGit builds from the config; null when there are
	 * no remotes or a remote URI fails to parse.
	 */
	private RemoteConfig getDefaultConfig(Repository repo) {
		try {
			List<RemoteConfig> remotes = RemoteConfig.getAllRemoteConfigs(repo.getConfig());
			if (remotes != null && remotes.size() > 0) {
				return remotes.get(0);
			}
		} catch (URISyntaxException e) {
			logger.warn(e);
		}
		return null;
	}

	/**
	 * Reports each top-level entry of the fetched ref tree as an update event. Refs whose object
	 * is missing or does not lead to a tree are skipped silently.
	 */
	private void handleRef(Repository localRepository, Ref ref, ScmEventHandler handler) throws IncorrectObjectTypeException, IOException {
		if (handler == null) {
			return;
		}
		try {
			TreeWalk tw = new TreeWalk(localRepository);
			// parseTree peels a commit or tag id down to its root tree; the walk is not recursive.
			tw.addTree(new RevWalk(localRepository).parseTree(ref.getObjectId()));
			while (tw.next()) {
				ScmEvent event = new ScmEvent();
				// The reported file is the path under the work tree, whether or not it exists
				// there yet.
				event.setFile(new File(localRepository.getWorkTree(), tw.getPathString()));
				
				event.setAction("update");
				handler.handleEvent(event, 0.0);
			}
		} catch (MissingObjectException ex) {
		} catch (IncorrectObjectTypeException ex) {
		}
	}

	/**
	 * Forced checkout of a full ref name, discarding local changes in the working tree. Any status
	 * other than OK, and any exception from JGit, ends as an ScmException.
	 */
	private void checkout(Repository localRepository, String refName) throws ScmException {
		Git git = new Git(localRepository);
		CheckoutCommand command = git.checkout();
		command.setName(refName);
		command.setForce(true);
		// Tags are checked out without an upstream mode; other refs request tracking.
		if (!refName.startsWith(Constants.R_TAGS)) {
			command.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
		}
		try {
			Ref ref = command.call();
			logger.info("Checked out <" + ref + ">");

			CheckoutResult result = command.getResult();
			if (!CheckoutResult.Status.OK.equals(result.getStatus())) {
				throw new ScmException("Checkout of <" + refName + "> failed in <" + localRepository);
			}
		} catch (Exception e) {
			throw new ScmException(e);
		}
	}

	/**
	 * Replaces the index with exactly the listed paths as regular files. Entries not listed are
	 * dropped, and each new entry gets a blob of the file's current content.
	 */
	private ObjectId add(Repository localRepository, ScmFileSet fileSet) throws IOException {
		DirCache cache = null;
		try {
			cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
			cache.lock();
			DirCacheBuilder builder = cache.builder();
			ObjectInserter objectInserter = localRepository.newObjectInserter();

			for (String file : fileSet.getFileList()) {
				DirCacheEntry entry = new DirCacheEntry(file);
				entry.setFileMode(FileMode.REGULAR_FILE);
				// Not assuming validity makes later status checks compare the file with the index
				// entry instead of trusting it.
				entry.setAssumeValid(false);
				byte[] content = FileUtils.readFileToByteArray(new File(fileSet.getBasePath(), file));
				entry.setLength(content.length);
				entry.setObjectId(objectInserter.insert(Constants.OBJ_BLOB, content));
				builder.add(entry);
			}
			// finish() replaces all previous index entries with the ones added above.
			builder.finish();
			ObjectId treeId = cache.writeTree(objectInserter);
			// Objects are flushed before the index is written so the index never names blobs or
			// trees that are not yet stored.
			objectInserter.flush();
			cache.write();
			cache.commit();
			return treeId;
		} finally {
			// commit() already released the lock on success; this unlock matters when an exception
			// came first.
			if (cache != null) {
				cache.unlock();
			}
		}
	}

	/**
	 * When treeId is null, the current index is written as the tree. The commit's parent is the
	 * current HEAD commit, if any, and HEAD is moved to it with a non-forced update.
	 */
	private void commit(Repository localRepository, String message, AnyObjectId treeId) throws IOException {
		ObjectInserter odi = localRepository.newObjectInserter();

		DirCache cache = DirCache.read(localRepository.getIndexFile(), localRepository.getFS());
		CommitBuilder commit = new CommitBuilder();

		commit.setMessage(message);

		if (treeId == null) {
			// The tree is written from the index as read at the start of this call.
			treeId = cache.writeTree(odi);
		}

		commit.setTreeId(treeId);

		ObjectId headId = localRepository.resolve(Constants.HEAD);
		// Without a HEAD commit, as in a fresh repository, the new commit has no parent.
		if (headId != null) {
			commit.setParentId(headId);
		}

		// The fixed name and e-mail from the constants serve as both author and committer on every
		// commit made here.
		PersonIdent person = new PersonIdent(DEFAULT_USER_NAME, DEFAULT_USER_EMAIL);
		commit.setAuthor(person);
		commit.setCommitter(person);
		ObjectId commitId = odi.insert(commit);

		RefUpdate refUpdate = localRepository.updateRef(Constants.HEAD);
		refUpdate.setNewObjectId(commitId);
		refUpdate.update();
	}

	/**
	 * With a file set the local root is its base path. Without one, only a local-protocol
	 * repository can be opened, from its own path; any other protocol raises an IOException.
	 */
	private Repository init(ScmRepository repository, ScmFileSet fileSet) throws IOException {
		if (fileSet == null) {
			GitScmProviderRepository gitRepository = (GitScmProviderRepository) repository.getProviderRepository();
			if (gitRepository.getProtocolType().isLocal()) {
				return init(repository, new File(gitRepository.getPath()));
			} else {
				throw new IOException("Can'r find local repository");
			}
		} else {
			return init(repository, fileSet.getBasePath());
		}
	}

	/**
	 * The provider repository's string form serves as the remote URL when init has to create the
	 * repository.
	 */
	private Repository init(ScmRepository repository, File localRoot) throws IOException {
		return init(repository.getProviderRepository().toString(), localRoot);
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

	/**
	 * Does nothing when either side isn't backed by a provider repository.
	 */
	public void clone(ScmRepository source, ScmRepository destination) throws ScmException {
		GitScmProviderRepository src = (GitScmProviderRepository) source.getProviderRepository();
		GitScmProviderRepository dst = (GitScmProviderRepository) destination.getProviderRepository();

		if (src != null && dst != null) {
			try {
				clone(src.toString(), new File(dst.getPath()));
			} catch (Exception e) {
				throw new ScmException("Exception while forking", e);
			}
		}
	}
	
	/**
	 * Clones all branches, then gives each remote-tracking branch a local tracking branch of the
	 * same short name unless one exists. Example: refs/remotes/origin/dev gets a local dev;
	 * refs/remotes/origin/feature/x gets "x", because only the last segment is used.
	 */
	private void clone(String fromUrl, File toDirectory) throws JGitInternalException, RefAlreadyExistsException, RefNotFoundException, InvalidRefNameException {
		CloneCommand clone = Git.cloneRepository();
		clone.setDirectory(toDirectory);
		clone.setURI(fromUrl);
		clone.setCloneAllBranches(true);
		Git git = clone.call();
		if (git != null) {
			Repository newRepo = git.getRepository();
			try {
				Map<String, Ref> refs = newRepo.getAllRefs();
				if (refs != null) {
					// The ref map was read before any branch was created here, so each short name
					// is checked only against branches that existed after the clone.
					for (String branch : refs.keySet()) {
						if (branch.startsWith(Constants.R_REMOTES)) {
							String shortName = StringUtils.substringAfterLast(branch, "/");
							if (!refs.containsKey(Constants.R_HEADS + shortName)) {

								CreateBranchCommand cbc = git.branchCreate();
								cbc.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).setName(shortName).call();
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
	}

	/**
	 * Fetches from the source repository into the target through a named remote and, with
	 * mergeAfterPull, merges into the target branch. The target branch's tip is recorded first; a
	 * conflict or any exception during the merge restores the remote-tracking ref and hard-resets
	 * to that tip, then throws. Returns the tip as it was before the call, or null when the target
	 * branch can't be found.
	 */
	public String pull(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch, String lastRevision, boolean mergeAfterPull, boolean store) throws ScmException,
			JGitInternalException, GitAPIException {

		Repository repo = null;
		ObjectId branchTipBeforeRebase = null;

		try {
			repo = new FileRepository(new File(getRepoPath(target), getScmSpecificFilename()));


			// Read from refs/heads/<targetBranch>; this commit is the restore point for a failed
			// merge and the return value.
			branchTipBeforeRebase = getBranchHeadId(target, targetBranch, false);
			if (branchTipBeforeRebase == null) {
				logger.warn("Couldn't find the tip of <" + targetBranch + "> in <" + target + ">");
				return null;
			}

			logger.info("Using <" + branchTipBeforeRebase + "> as tip of <" + targetBranch + "> in <" + target + ">");
			String sourceUrl = source.toString();
			String remoteName = getRemoteNameForRepository(source, sourceBranch, targetBranch);
			// Everything after the first colon of source.toString() becomes the remote URL; an
			// existing remote of that name is left unchanged.
			addRemote(repo, StringUtils.substringAfter(sourceUrl, ":"), remoteName);
			// Tip of refs/remotes/<remoteName>/<targetBranch> before fetching, kept so that ref
			// can be put back if the merge fails.
			String remoteRef = getBranchHead(target, targetBranch, true, remoteName);

			Git git = new Git(repo);
			FetchCommand command = git.fetch();
			command.setRemote(remoteName);
			command.setTimeout(fetchTimeout);
			// Uses the remote's configured fetch spec, so all source branches land under
			// refs/remotes/<remoteName>/.
			command.call();

			if (mergeAfterPull) {
				// Without a lastRevision, the merge takes whatever the fetch wrote to FETCH_HEAD.
				String mergeWith = lastRevision == null ? Constants.FETCH_HEAD : lastRevision;
				try {
					// Checks out the target branch, or HEAD when none is given, into the working
					// tree, so the merge runs on the branch rather than wherever HEAD pointed.
					updateServerInfo(new File(getRepoPath(target)), targetBranch != null ? Constants.R_HEADS + targetBranch : Constants.HEAD, null);
					logger.info("Merging <" + mergeWith + ">");
					MergeCommand mc = git.merge();
					mc.include(repo.resolve(mergeWith));
					MergeResult result = mc.call();
					// Both conflicting paths and paths that failed to be written count as a failed
					// merge.
					if ((result.getConflicts() != null && result.getConflicts().size() > 0) || (result.getFailingPaths() != null && result.getFailingPaths().size() > 0)) {
						setRemoteTo(repo, Constants.R_REMOTES + remoteName + "/" + targetBranch, remoteRef);
						abortMerge(repo, branchTipBeforeRebase);
						throw new ScmException("Conflicts during merge, repository was reset");
					} else {
						// On success the remote-tracking ref records lastRevision as merged; with
						// a null lastRevision setRemoteTo does nothing.
						setRemoteTo(repo, Constants.R_REMOTES + remoteName + "/" + targetBranch, lastRevision);
					}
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
				File dir = repo.getDirectory();
				if (dir != null) {

					// Removes a leftover index lock after closing, so a failed merge or reset does
					// not block later index writes.
					File indexLock = new File(dir, "index.lock");
					if (indexLock.canWrite()) {
						FileUtils.deleteQuietly(indexLock);
					}
				}
			}
		}
	}

	/**
	 * Hard reset: HEAD, index and working tree all return to the given commit, discarding a
	 * half-done merge.
	 */
	public void abortMerge(Repository repository, ObjectId toRestore) throws NoHeadException, RefNotFoundException, JGitInternalException, GitAPIException, IOException {
		Git git = new Git(repository);
		ResetCommand reset = git.reset();
		reset.setMode(ResetCommand.ResetType.HARD);
		reset.setRef(toRestore.getName());
		reset.call();
	}

	private void addRemote(Repository repository, String url, String remoteName) throws IOException {
		StoredConfig config = repository.getConfig();
		if (config.getString("remote", remoteName, "url") == null) {
			config.setString("remote", remoteName, "url", url);
			config.setString("remote", remoteName, "fetch", "+" + Constants.R_HEADS + "*:" + Constants.R_REMOTES + remoteName + "/*");
			config.save();
		}
	}

	/**
	 * Opens the repository in localRoot, creating it first when the Git directory is missing. A
	 * new repository gets HEAD linked to refs/heads/master and, unless the URL ends with the local
	 * path, an origin remote for that URL.
	 */
	private Repository init(String repositoryURL, File localRoot) throws IOException {

		File gitdir = new File(localRoot, getScmSpecificFilename());
		Repository repo = null;
		if (!gitdir.isDirectory()) {
			repo = new FileRepository(gitdir);
			repo.create();
			if (!StringUtils.endsWith(repositoryURL, localRoot.getAbsolutePath().replace('\\', '/'))) {
				try {
					RemoteConfig rc = new RemoteConfig(repo.getConfig(), DEFAULT_REMOTE_ID);
					rc.addURI(new URIish(repositoryURL));
					String dst = Constants.R_REMOTES + rc.getName();

					RefSpec refSpec = new RefSpec();
					refSpec = refSpec.setForceUpdate(true);
					refSpec = refSpec.setSourceDestination(Constants.R_HEADS + "*", dst + "/*");
					rc.addFetchRefSpec(refSpec);
					rc.update(repo.getConfig());
				} catch (URISyntaxException e) {
					logger.warn("Couldn't create RemoteConfig", e);
				}
			}
			// In a new repository master has no commit yet, so HEAD is a symbolic ref to a branch
			// that appears with the first commit.
			String refName = Constants.R_HEADS + Constants.MASTER;
			linkHeadTo(repo, refName);
		} else if (repo == null || !repo.getDirectory().equals(gitdir)) {
			repo = new FileRepository(gitdir);
		}
		// Rescans refs and config so changes made by other processes are seen.
		repo.scanForRepoChanges();
		return repo;
	}

	/**
	 * Makes HEAD a symbolic ref to refName; NEW, FORCED and NO_CHANGE count as success, any other
	 * result is thrown as an IOException named after the result.
	 */
	private void linkHeadTo(Repository repo, String refName) throws IOException {
		RefUpdate u = repo.updateRef(Constants.HEAD);
		u.setRefLogMessage("moving to " + refName, false);
		switch (u.link(refName)) {
		case NEW:
		case FORCED:
		case NO_CHANGE:
			return;

		default:
			throw new IOException(u.getResult().toString());
		}
	}

	@Override
	protected void gc(ScmRepository repository, File localRoot) {
		Repository localRepository = null;
		try {
			localRepository = init(repository, localRoot);
			String repositoryURL = repository.getProviderRepository().toString();
			if (StringUtils.endsWith(repositoryURL, localRoot.getAbsolutePath().replace('\\', '/'))) {
				List<String> cmd = createGitBaseCommand();
				cmd.add("gc");
				cmd.add("--auto");
				execute(cmd, localRepository.getWorkTree());
			}
		} catch (IOException ex) {
			logger.error("Couldn't start git-gc", ex);
		} catch (ScmException ex) {
			logger.error("Couldn't start git-gc", ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}
	
	/**
	 * Elapsed milliseconds formatted in the default locale, for example 12345 as "12,345" under an
	 * English locale.
	 */
	private String getTimeDiffInMillis(long startTime) {
		return NumberFormat.getInstance().format(System.currentTimeMillis() - startTime);
	}

	@Override
	public List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String newObjectId, String oldObjectId, String branch, boolean onlyNotMerged, boolean inclusive, boolean filterBranch) throws ScmException {
		return getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId, branch, onlyNotMerged, inclusive, filterBranch, null);
	}
	
	/**
	 * Returns commit ids reachable from newObjectId but not from oldObjectId, as filtered by
	 * listObjectIds. Both ids must be non-null, and a new id that doesn't resolve or is all zeros
	 * gives an empty list; merges, when given, receives the ids of merge commits seen.
	 */
	public List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String newObjectId, String oldObjectId, String branch, boolean onlyNotMerged, boolean inclusive, boolean filterBranch, List<String> merges) throws ScmException {
		
		List<String> objectRangeIds = new ArrayList<String>();
		if (oldObjectId != null && newObjectId != null) {
			Repository localRepository = null;
			try {
				localRepository = init(repository, fileSet);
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
			
			logger.info("Object ids:" + objectRangeIds + "(repo: <" +repository + ">, "
					+ "branch: <" + branch + ">, onlyNotMerged " + onlyNotMerged
					+ ", inclusive " + inclusive +")");    
			return objectRangeIds;
		}
		return objectRangeIds;
	}
	
	@Override
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String presetBranchName, boolean calculateBranch, boolean onlyNotMerged) throws ScmException {
		return getChangeLogForRefs(repository, fileSet, refs, presetBranchName, calculateBranch, onlyNotMerged, null);
	}
	
	/**
	 * Builds a change set for each ref in list order. With calculateBranch, the first change set
	 * whose computed branch string differs from filterBranch ends the loop, and only the change
	 * sets gathered before it are returned. Example: refs [a, b, c] where b's branch doesn't match
	 * returns [a].
	 */
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String presetBranchName, boolean calculateBranch, boolean onlyNotMerged, String filterBranch) throws ScmException {
		List<ScmChangeSet> changeSet = new ArrayList<ScmChangeSet>(refs.size());
		try {

			Repository localRepository = init(repository, fileSet);
			RevWalk changeLogWalk = new RevWalk(localRepository);
			if (onlyNotMerged) {
				changeLogWalk.setRevFilter(RevFilter.NO_MERGES);
			}
			
			for (String ref : refs) {				
				ScmChangeSet change = getChangeSetForRef(repository, fileSet, ref, calculateBranch);				
				if (change != null) {					
					if (calculateBranch && change.getBranch() != null) {
						// The computed branch is a comma-separated list of branch names, so it
						// matches filterBranch only when it is exactly that string.
						if (change.getBranch() != null && !change.getBranch().equals(filterBranch)) {							
							return changeSet;
						}
							
					}
					// A preset branch replaces the computed one, shortened from refs/heads/dev to
					// dev.
					if (presetBranchName != null) {
						change.setBranch(getShortBranchName(presetBranchName));
					}	
					changeSet.add(change);
				}
			}
			return changeSet;

		} catch (IOException e) {
			throw new ScmException(e);
		}
	}

	@Override
	public ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, boolean calculateBranches) throws ScmException {
		Repository localRepository = null;
		try {
			localRepository = init(repository, fileSet);

			AnyObjectId changesetId = localRepository.resolve(ref);
			RevWalk changeLogWalk = new RevWalk(localRepository);			
			
			if (changesetId == null) {
				return null;
			}

			RevCommit commit = changeLogWalk.parseCommit(changesetId);
			changeLogWalk.markStart(commit);			

			return createChangeSetFromCommit(localRepository, changeLogWalk.next(), fileSet, true, true, calculateBranches, null, null, null);
			
		} catch (Exception ex) {
			throw new ScmException(ex);
		} finally {
			if (localRepository != null) {
				localRepository.close();
			}
		}
	}

	/**
	 * Lists every local branch whose head can reach the commit, joined with ", "; null when none.
	 * Keys come back with refs/heads/ stripped, so a commit on both dev and master gives "dev,
	 * master" in map order.
	 */
	private String getBranches(Repository localRepository, RevCommit commit) {
		StringBuilder sb = new StringBuilder();
		RevWalk revWalk = new RevWalk(localRepository);
		try {
			Map<String, Ref> refsMap = localRepository.getRefDatabase().getRefs(Constants.R_HEADS);
			for (String headName : refsMap.keySet()) {
				RevCommit headCommit = revWalk.parseCommit(refsMap.get(headName).getObjectId());
				RevCommit base = revWalk.parseCommit(commit);
				// isMergedInto is true when the commit is an ancestor of, or equal to, the branch
				// head.
				if (revWalk.isMergedInto(base, headCommit)) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(headName);	
				}
			}
		} catch (IOException e) {
			logger.warn("Exception while getting branches", e);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	/**
	 * Example: refs/heads/dev gives dev; refs/tags/v1 is returned unchanged.
	 */
	private String getShortBranchName(String refName) {
		if (refName.startsWith(Constants.R_HEADS)) {
			return refName.substring(Constants.R_HEADS.length());
		} else {
			return refName;
		}
	}
	
	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		List<ScmSymbol> branches = new ScmSymbolList();
		if (repository != null) {
			String repositoryPath = getRepoPath(repository);
			try {
				File gitdir = new File(repositoryPath, getScmSpecificFilename());
				FileRepository repo = new FileRepository(gitdir);
				Git git = new Git(repo);
				ListBranchCommand  command = git.branchList();
				List<Ref> refs = command.call();
				if (refs != null) {
					for (Ref ref : refs) {
						String refName = ref.getName();
						if (refName != null && !refName.startsWith(Constants.R_REMOTES)) {
							// Only the last segment is kept, so feature/x appears as x.
							String branchName = StringUtils.substringAfterLast(refName, "/");
							ScmSymbol branch = new ScmSymbol(branchName, false);
							branches.add(branch);
						}
					}
				}
				
			} catch (IOException e) {
				throw new ScmException("Cannot create repository object", e);
			}
		}
		Collections.sort(branches, new CompareToIgnoreCase());
		return branches;
	}

	@Override
	public String getBranchHead(ScmRepository repository, String branchName, boolean remote, String remoteName) throws ScmException {
		ObjectId id = getBranchHeadId(repository, branchName, remote, remoteName) ;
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

/**
 * Reads the commit id a branch ref points to straight from the refs on disk. A short name is
 * expanded to refs/heads/<b>, or to refs/remotes/<remote>/<b> when remote is set; a name already
 * under refs/remotes/ and null arguments give null.
 */
private ObjectId getBranchHeadId(ScmRepository repository, String branchName, boolean remote, String remoteName) throws ScmException {
	if (branchName != null && repository != null && !branchName.startsWith(Constants.R_REMOTES)) {
			if (!remote) {
				branchName = Constants.R_HEADS + branchName;
			} else {
				branchName = Constants.R_REMOTES + remoteName + "/" + branchName; 
			}
			String repositoryPath = getRepoPath(repository);
			File gitdir = new File(repositoryPath, getScmSpecificFilename());
			FileRepository repo = null;
			try {
				repo = new FileRepository(gitdir);
				Map<String, Ref> allRefs = repo.getAllRefs();
				if (allRefs == null) {
					return null;
				}
				Ref ref = allRefs.get(branchName);
				if (ref == null) {
					return null;
				}
				return ref.getObjectId();
			} catch (IOException e) {
				throw new ScmException("Cannot create repository object", e);
			} finally {
				if (repo != null) {
					repo.close();
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the origin remote for remote lookups.
	 */
	private ObjectId getBranchHeadId(ScmRepository repository, String branchName, boolean remote) throws ScmException {
		return getBranchHeadId(repository, branchName, remote, DEFAULT_REMOTE_ID);
	}

	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		List<ScmSymbol> tags = new ScmSymbolList();
		if (repository != null) {
			String repositoryPath = getRepoPath(repository);
			File gitdir = new File(repositoryPath, getScmSpecificFilename());
			FileRepository repo = null;
			try {
				repo = new FileRepository(gitdir);
				Map<String, Ref> tagMap = repo.getTags();
				for (String shortName : tagMap.keySet()) {
					Ref ref = tagMap.get(shortName);
					String refName = ref.getName();
					if (refName != null && !refName.startsWith(Constants.R_REMOTES)) {
						String tagName = StringUtils.substringAfterLast(refName, "/");
						tags.add(new ScmSymbol(tagName, true));
					}
				}
			} catch (IOException e) {
				throw new ScmException("Cannot create repository object", e);
			} finally {
				if (repo != null) {
					repo.close();
				}
			}
		}
		Collections.sort(tags, new CompareToIgnoreCase());
		return tags;
	}

	@Override
	public String merge(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision, String userName, String email)
			throws ScmException {
		if (sourceRepository == null || targetRepository == null) {
			return null;
		}
		try {
			return pull(sourceRepository, sourceBranch, targetRepository, targetBranch, lastRevision, true, true);
		} catch (Exception e) {
			throw new ScmException("Exception during merge", e);
		}
	}

	@Override
	public boolean isMerged(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch, String lastRevision) throws ScmException {
		if (source == null || target == null) {
			return false;
		}
		String repoPath = getRepoPath(target);
		File gitDir = new File(repoPath, getScmSpecificFilename());
		Repository repo = null;
		try {
			repo = new FileRepository(gitDir);
			ObjectId id = null;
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
				boolean merged = walk.isMergedInto(c, walk.parseCommit(branchHeadId));
				// When merged, the remote-tracking ref in the target is moved to lastRevision, the
				// same bookkeeping a successful pull does.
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

	/**
	 * Force-updates a ref to the commit revision resolves to; null arguments skip the update, and
	 * any exception is only logged.
	 */
	protected void setRemoteTo(Repository repo, String targetBranch, String revision) {
		if (repo != null && targetBranch != null && revision != null) {
			try {
				logger.info("Setting <" + targetBranch + "> to <" + revision + "> in <" + repo + ">");
				ObjectId id = repo.resolve(revision);
				RefUpdate update = repo.updateRef(targetBranch);
				update.setNewObjectId(id);
				update.setForceUpdate(true);
				update.update();
			} catch (Exception e) {
				logger.warn("Error when setting <" + targetBranch + "> to <" + revision + "> in <" + repo + ">", e);
			}
		}
	}
	@Override
	public Map<String, String> findConflicts(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision)
			throws ScmException {
		if (sourceRepository == null || targetRepository == null) {
			return null;
		}
		try {
			Set<String> conflicts = cleanCheck(targetRepository);
			if (conflicts != null && conflicts.size() > 0) {
				boolean r = updateServerInfo(new File(getRepoPath(targetRepository)), Constants.R_HEADS + targetBranch, null);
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

			// The target head is read before the fetch, so the merge compares the branch as it
			// stood before the pull.
			String srcCommit = lastRevision != null ? lastRevision : getBranchHead(sourceRepository, sourceBranch, false);
			String targetCommit = getBranchHead(targetRepository, targetBranch, false);
			pull(sourceRepository, sourceBranch, targetRepository, targetBranch, srcCommit, false, false);
			String mergeWith = lastRevision == null ? Constants.FETCH_HEAD : lastRevision;
			// lastRevision, or FETCH_HEAD from the fetch just made, is merged against the target
			// head.
			Map<String, String> conflictingPaths = mergeTrees(targetRepository, targetCommit, mergeWith, true);
	
			return conflictingPaths;
		} catch (Exception e) {
			logger.warn("Exception when finding conflicts, returning null", e);
			return null;
		}
	}

	/**
	 * Returns the first non-empty set of paths in this order: modified, changed in the index,
	 * removed, untracked; null when all are empty. Example: two modified files and one untracked
	 * file return only the two modified paths.
	 */
	private Set<String> cleanCheck(ScmRepository repository) {
		Repository repo = null;
		try {
			repo = new FileRepository(new File(getRepoPath(repository), getScmSpecificFilename()));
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
		} catch (IOException e) {
			if (repo != null) {
				repo.close();
			}
		}
		return null;
	}

	/**
	 * Merges two commits with the RESOLVE strategy; inMemory means neither index nor working tree
	 * is touched. Returns null when an argument or id is missing, an empty map on success, and on
	 * failure each content-merged path with its text rendered with conflict markers, sorted by
	 * path.
	 */
	private Map<String, String> mergeTrees(ScmRepository repository, String headCommitId, String srcCommitId, boolean inMemory) throws IOException {
		if (headCommitId==null || srcCommitId == null) {
			return null;
		}
		Repository repo = null;
		try {

			File gitDir = new File(getRepoPath(repository), getScmSpecificFilename());
			repo = new FileRepository(gitDir);
			
			ResolveMerger resolveMerger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repo, inMemory);
			
			ObjectId headCommitObjectId = repo.resolve(headCommitId);
			ObjectId srcCommitObjectId = repo.resolve(srcCommitId);
			if (headCommitObjectId==null || srcCommitObjectId==null) {
				return null;
			}
			boolean success = resolveMerger.merge(headCommitObjectId, srcCommitObjectId);
			
			if (!success) {
				Map<String, String> result = new TreeMap<String, String>();
				Map<String, org.eclipse.jgit.merge.MergeResult<? extends Sequence>> res = resolveMerger.getMergeResults();
				
				MergeFormatter formatter = new MergeFormatter();
				
				for (String path : res.keySet()) {
					org.eclipse.jgit.merge.MergeResult mergeResult = res.get(path); 
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Each result is formatted as UTF-8 text with the labels from mergeNames on
					// its markers.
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
		return Collections.emptyMap();
	}

	/**
	 * Runs git log from headId, excluding everything reachable from oldId, and filters the
	 * commits. With a branch whose head is found, only commits from which that head is reachable
	 * are kept; with a branch that isn't found, none are. Without a branch, every commit is kept
	 * except merges when onlyNotMerged; merges are also recorded in the merges list.
	 */
	private List<String> listObjectIds(ScmRepository repository, String branch, AnyObjectId oldId, AnyObjectId headId, boolean onlyNotMerged, boolean inclusive, List<String> merges) throws ScmException, NoHeadException, JGitInternalException {
		String repoPath = getRepoPath(repository);
		File gitDir = new File(repoPath, getScmSpecificFilename());
		List<String> result = new ArrayList<String>();
		
		Repository repo = null;
		
		try {
			repo = new FileRepository(gitDir);
			RevWalk revWalk = new RevWalk(repo);
			
			RevCommit branchHeadCommit = null;
			if (branch != null) {
				ObjectId id = getBranchHeadId(repository, branch, false);
				logger.debug("branch head id <" + id + "> for branch <" + branch + ">");
				if (id != null) {
					branchHeadCommit = revWalk.parseCommit(id);
				}
			}
			
			Git git = new Git(repo);
			LogCommand command = git.log();
			int oldTime = -1;
			
			// An all-zero oldId excludes nothing, so the whole history of headId is listed. A null
			// oldId adds no start point, and LogCommand then walks from HEAD.
			if (oldId != null && headId != null) {
				if (!oldId.equals(ObjectId.zeroId())) {
					command = command.not(oldId);
					
					RevCommit oldCommit = revWalk.parseCommit(oldId);
					if (oldCommit != null) {
						oldTime = oldCommit.getCommitTime();
						logger.info("Using <" + oldTime + ">");
					}
				}
				command.add(headId);
			}
			Iterable<RevCommit> commits = command.call();
			for (RevCommit commit : commits) {
				
				if (branchHeadCommit != null) {
					// Tests whether the branch head is an ancestor of, or equal to, this commit.
					if (revWalk.isMergedInto(branchHeadCommit, commit)) {
						
						result.add(ObjectId.toString(commit.getId()));
					}	
				} else if (branch == null) {
					String cid = ObjectId.toString(commit.getId());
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
			throw new ScmException("Failed to create repository object", e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		
		// Inclusive ranges append the old id at the end, after the newer commits.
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
		FileRepository repo = null;
		try {
			repo = new FileRepository(new File(getRepoPath(repository), getScmSpecificFilename()));
			ObjectId head = repo.resolve(Constants.HEAD);
			if (head == null) {
				return false;
			}
			return true;
		} catch (IOException e) {
			logger.warn("Couldn't create repo object", e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		return false;
	}

	@Override
	public boolean validateDumpFile(File f) throws ScmException {
		if (f == null || !f.exists()) {
			return false;
		}
		
		try {
			// The temporary file is deleted and its name reused as a directory for the repository
			// object.
			File tmp = File.createTempFile("cbtmp", "");
			tmp.delete();
			tmp.mkdirs();
			String path = tmp.getAbsolutePath().replace("\\", "/");
			URIish dumpURI = new URIish(path);
			FileRepository repository = new FileRepository(tmp);
			TransportBundleStream bundleStream = new TransportBundleStream(repository, dumpURI, new FileInputStream(f));
			FetchConnection connection = bundleStream.openFetch();
			Collection<Ref> refs = connection.getRefs();
			if (refs != null) {
				for (Ref ref : refs) {
					if (ref.getName().equals(Constants.HEAD)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			logger.warn("Exception while getting refs from the dump", e);
		}
		return false;
	}

	@Override
	public boolean updateServerInfo(File repositoryDir, String refName, String newObjectId) throws IOException {
		if (refName == null) {
			return false;
		}
		Repository repo = new FileRepository(new File(repositoryDir, getScmSpecificFilename()));
		RevWalk walk = new RevWalk(repo);
		ObjectId id = repo.resolve(refName);
		if (id != null) {
			// HEAD is relinked before the checkout, so it stays moved even when the checkout then
			// fails.
			linkHeadTo(repo, refName);
			DirCache dc = repo.lockDirCache();
			try {
				DirCacheCheckout dco = new DirCacheCheckout(repo, dc, walk.parseCommit(id).getTree());
				dco.setFailOnConflict(true);
				dco.checkout();
				logger.info("Updated server info: in <" + repositoryDir + "> <" + refName + "> was updated");	
				return true;
			} catch (Exception ex) {
				logger.warn("Exception in updateServer info in <" + repositoryDir + ">, refName <" + refName + ">", ex);
			} finally {
				if (dc != null) {
					dc.unlock();
				}
			}
		}
		return false;
	}
	
	@Override
	public List<String> filterMergedObjectIds(ScmRepository repository, List<String> ids, String branch, boolean removeContained, String from) throws ScmException {
		if (repository == null || ids == null || branch == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		Repository repo = null;
		try {
			repo = new FileRepository(new File(getRepoPath(repository), getScmSpecificFilename()));
			// A short branch name is expanded, so dev and refs/heads/dev mean the same branch.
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
			throw new ScmException (e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
		return result;
	}

	@Override
	public void ping(ScmRepository repository) throws ScmException {
		GitScmProviderRepository gitRepository = (GitScmProviderRepository)repository.getProviderRepository();
		if (gitRepository.getProtocolType().isLocal()) {
			File rootDir = new File(gitRepository.getPath(),getScmSpecificFilename());
			if (!rootDir.isDirectory()) {
				throw new ScmRepositoryException("<" + gitRepository.getPath() + "> isn't an existing directory");
			}
			return;
		}
		
		Transport transport = null;
		Repository localRepository = null;
		File tmpRoot = null;
		try {
			// The temporary repository gets an origin remote for the repository URL, since its
			// path is not part of that URL.
			tmpRoot =	File.createTempFile("cbgittemp", null);
			tmpRoot.delete();
			tmpRoot.mkdir();
			ScmFileSet tempFileSet = new ScmFileSet(tmpRoot);
			localRepository = init(repository, tempFileSet);

			String hostName = gitRepository.getHost();
			if (StringUtils.isBlank(hostName)) {
				throw new ScmRepositoryException("Unset host");
			}
			
			try {
				InetAddress.getByName(hostName);
			} catch (UnknownHostException ex) {
				throw new ScmRepositoryException("Unknown host: " + hostName);
			}
			
			// An explicit port wins, then the protocol's default when it has one, then
			// DEFAULT_PORT; a result of zero or less skips the socket check.
			int port = GitScmProviderRepository.DEFAULT_PORT;
			if (gitRepository.getPort() > 0) {
				port = gitRepository.getPort();
			} else {
				Integer defaultPort = gitRepository.getProtocolType().getDefaultPort();
				if (defaultPort != null) {
					port = defaultPort;
				}
			}		
			
			if (port > 0) {
				try {
					Socket sck = new Socket(hostName, port);
					sck.close();
				} catch (IOException ex) {
					throw new ScmRepositoryException(ex);
				}
			}
			
			transport = Transport.open(localRepository, getDefaultConfig(localRepository));
			transport.setTimeout(fetchTimeout);
			
			// A thin fetch keeps any data sent before the cancellation small.
			transport.setFetchThin(true);
			transport.fetch(new InterruptableProgressMonitor(), null);
		} catch (IOException ex) {
			// The cancelling monitor makes JGit abort with this message; any other I/O error means
			// the repository isn't usable.
			if (ex instanceof TransportException && StringUtils.startsWithIgnoreCase(ex.getMessage(), "Download cancelled")) {
				logger.info("Pinged repository <" + repository.getProviderRepository().toString() + ">");
				return;
			}
			throw new ScmRepositoryException(ex);
		} finally {
			// The temporary repository directory is removed whatever the outcome.
			if (tmpRoot != null && tmpRoot.exists()) {
				try {
					FileUtils.cleanDirectory(tmpRoot);
					FileUtils.deleteDirectory(tmpRoot);
				} catch (IOException ex) {
					throw new ScmException(ex);
				}
			}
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
			repository = new FileRepository(new File(repo, getScmSpecificFilename()));
			RevWalk walk = new RevWalk(repository);
			ObjectId firstObjId = repository.resolve(firstRef);
			ObjectId secondObjId = repository.resolve(secondRef);
			
			if (firstObjId != null && secondObjId != null) {
				walk.setRevFilter(RevFilter.MERGE_BASE);
				walk.markStart(walk.parseCommit(firstObjId));
				walk.markStart(walk.parseCommit(secondObjId));
				RevCommit mergeBase = walk.next();
				if (mergeBase != null) {
					return Collections.singletonList(mergeBase.getId().getName());
				}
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
	protected void setRemoteTo(File repository, String remoteName, String branch, String lastRevision) throws ScmException {
		try {
			Repository r = new FileRepository(new File(repository, ".git"));
			setRemoteTo(r, branch, lastRevision);
		} catch (IOException e) {
			throw new ScmException(e);
		}
	}

	@Override
	public void createBranch(File repo, String branch, String startPoint) throws ScmException {
		FileRepository repository = null;
		try {
			repository = new FileRepository(new File(repo, getScmSpecificFilename()));
			Git g = new Git(repository);
			CreateBranchCommand cbc = g.branchCreate();
			cbc.setName(branch);
			startPoint = StringUtils.trimToNull(startPoint);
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
	protected void fetch(File repo, String remoteUrl, String remoteBranch) throws ScmException  {		
	}
	
	@Override 
	public MessageResolver isAvailable() {
		return NOT_SUPPORTED;
	}

	@Override
	protected List<String> cherry(File repo, String up, String down) throws ScmException {
		return null;
	}
	
	/**
	 * Read-only view over a list of either ScmChangeSetDto or ScmChangeSet elements, so
	 * addBranchInfo works on both. Each get call wraps the element in a new holder.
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
			return new ChangeSetHolder(changeSets.get(i));
		}
	}
	
	/**
	 * Adapter holding exactly one of the two change-set types; for the DTO, the branch is stored
	 * in its tag field. Any other element type gives "" for reads and ignores setBranch.
	 */
	private static class ChangeSetHolder {
		
		private ScmChangeSetDto dto;
		private ScmChangeSet cs;
		
		private ChangeSetHolder(Object o) {
			if (o instanceof ScmChangeSetDto) {
				this.dto = (ScmChangeSetDto) o;
			} else if (o instanceof ScmChangeSet) {
				this.cs = (ScmChangeSet) o;
			}
		}

		public String getBranch() {
			if (dto != null) {
				return this.dto.getTag();
			} else if (cs != null) {
				return this.cs.getBranch();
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
				return this.dto.getRevision();
			} else if (cs != null) {
				return cs.getRevision();
			}
			return "";
		}
	}

	/**
	 * Fills each change set with the comma-separated names of all local branches whose history
	 * contains its commit. Each branch head gets its own RevFlag that the walk carries down to
	 * ancestors; every change-set commit reached appends the names of the flags it holds. Branches
	 * are processed in batches, and names accumulate across batches.
	 */
	private void addBranchInfo(ScmRepository repository, GenericChangeSetsList changeSets) throws ScmException {
		Date start = null;
		Date end = null;
		try {
			if (logger.isDebugEnabled()) {
				start = new Date();
			}
			Repository repo = new FileRepository(new File(getRepoPath(repository), getScmSpecificFilename()));
			List<Ref> branches = new ArrayList<Ref>();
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
					// Clearing first matters because names are appended to the current value in
					// each batch.
					cs.setBranch("");
					ObjectId id = repo.resolve(cs.getRevision());
					if (id != null) {
						RevCommit revCommit = rw.parseCommit(id);
						csMap.put(revCommit, cs);
					}
				} catch (IOException e) {
					logger.debug("Error when searching for commit objects", e);
				}
			}

			// RevWalk can hand out only a limited number of flags, so flags are released and the
			// walk reset after every 24 branches. Example: 30 branches run one batch of 24 and one
			// of 6.
			final int maxFlags = 24;
			Map<String, RevFlag> flags = new HashMap<String, RevFlag>();
			for (int i = 0; i < branches.size(); i++) {
				Ref ref = branches.get(i);
				RevCommit commit = rw.parseCommit(ref.getLeaf().getObjectId());
				rw.markStart(commit);
				RevFlag flag = rw.newFlag(ref.getName());
				commit.add(flag);
				rw.carry(flag);
				// Keys keep the full path after refs/heads/, so feature/x stays feature/x here,
				// unlike the last-segment names used by the branch listing.
				flags.put(StringUtils.substringAfter(ref.getName(), Constants.R_HEADS), flag);
				if (flags.size() % maxFlags == 0 || i == (branches.size() - 1)) {
					RevCommit c;
					int changesProcessed = 0;
					// The walk stops after visiting as many change-set commits as the map holds.
					while ((c = rw.next()) != null && changesProcessed < csMap.size()) {
						ChangeSetHolder cs = csMap.get(c);
						if (cs != null) {
							StringBuilder names = new StringBuilder(cs.getBranch());
							for (Map.Entry<String, RevFlag> entry : flags.entrySet()) {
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
					// Flags are released and the walk reset before the next batch allocates its
					// own.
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
			if (logger.isDebugEnabled()) {
				end = new Date();
				logger.debug("Branch information for repo retreived in " + (end.getTime() - start.getTime()) + " ms");
			}
		}
	}
	
	/**
	 * Adds branch names to ScmChangeSet objects through their branch field.
	 */
	@Override	
	public void addBranchInfo(ScmRepository repository, List<ScmChangeSet> changeSets) throws ScmException {
		addBranchInfo(repository, new GenericChangeSetsList(changeSets));
	}

	@Override
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSets) throws ScmException {
		addBranchInfo(repository, new GenericChangeSetsList(changeSets));
	}
}
