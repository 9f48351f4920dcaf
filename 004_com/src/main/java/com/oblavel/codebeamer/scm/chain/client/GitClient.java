/*
 * Turns a git server hook's standard input, lines of "old-id new-id ref", into change set DTOs
 * using the shared GitScmJavaProvider. Both hook paths cut the working directory at ".git" to get
 * the repository path, read the repository id from .git/codebeamer.properties and set the pusher
 * before processing. parseUpdatedRevisions walks the ref updates, records new and deleted branches
 * and the tag flags, and gathers commit ids per branch so the provider can build change logs.
 * processChangesets maps each result onto an ScmChangeSetDto sharing one ScmPushDto; only the
 * post-push path also renders a diff per revision.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider;
import com.oblavel.codebeamer.scm.provider.git.GitScmJavaProvider;
import com.oblavel.codebeamer.scm.provider.git.GitScmProviderRepository;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.ObjectId;

public class GitClient extends AbstractScmClient {
	private static final Logger log = Logger.getLogger(GitClient.class);

	private static final String encoding = "utf-8";

	/**
	 * Obtained once in the constructor through GitScmJavaProvider.instance().
	 */
	private GitScmJavaProvider provider;

	/**
	 * Set by setCommonInfo and read by processChangesets, so setCommonInfo must run first.
	 */
	private String pusher;

	public GitClient() {
		provider = GitScmJavaProvider.instance();
		setType(ScmRepositoryType.git);
	}

	/** Process pushes after they arrived */
	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		List<ScmChangeSetDto> changesets;
		String hookParams = readStream(System.in);
		// parts[2] begins with the ref name of the first update line.
		String[] parts = hookParams.split(" ");

		String repository = getWorkingDir();
		// remove .git from the repository path
		int index = repository.indexOf(".git");
		if (index > -1) {
			repository = repository.substring(0, index);
		}
		setRepositoryPath(repository);
		setRepositoryId(readRepositoryId(repository, ".git/codebeamer.properties"));

		// When the first ref is a tag, only the new-tags flag is set, and null is returned with no
		// change sets.
		if (AbstractGitScmProvider.isTag(parts[2])) {
			setNewTags(true);
			return null;
		}

		setCommonInfo(arguments);
		List<ScmChangeSet> cs = parseUpdatedRevisions(hookParams);

		// true requests a diff for every change set.
		changesets = processChangesets(cs, true);

		return changesets;
	}

	/** Process pushes before they arrive (validation) */
	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		String repository = getWorkingDir();
		// remove .git from the repository path
		int index = repository.indexOf(".git");
		if (index > -1) {
			repository = repository.substring(0, index);
		}
		// The path must be set before parsing, because parseUpdatedRevisions builds its repository
		// from getRepositoryPath().
		setRepositoryPath(repository);
		setRepositoryId(readRepositoryId(repository, ".git/codebeamer.properties"));
		setCommonInfo(arguments);
		String hookParams = readStream(System.in);
		List<ScmChangeSet> c = parseUpdatedRevisions(hookParams);
		// false skips diff generation when validating before the push arrives.
		List<ScmChangeSetDto> changesets = processChangesets(c, false);
		return changesets;
	}

	private void setCommonInfo(List<String> arguments) {
		// The value after -user is taken first, and a non-null environment user name overrides it;
		// if neither exists, pusher keeps its earlier value.
		int index = arguments.indexOf("-user");
		if (index != -1) {
			pusher = arguments.get(index + 1);
		}
		String n = readUserNameFromEnv();
		if (n != null) {
			pusher = n;
		}
		setUser(pusher);
	}

	protected List<ScmChangeSetDto> processChangesets(List<ScmChangeSet> changesets, boolean showDiffs) throws Exception {
		List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>(changesets.size());

		// One push record is shared by every change set of this hook run.
		ScmPushDto push = new ScmPushDto();
		push.setSubmitterName(pusher);
		push.setRepository(new ScmRepositoryDto(getRepositoryId(), null));

		Map<String, String> changesetsToDiffMap = new HashMap<String, String>();

		for (int i = 0; i < changesets.size(); i++) {
			ScmChangeSet change = changesets.get(i);

			ScmChangeSetDto cs = new ScmChangeSetDto();
			commits.add(cs);

			cs.setPush(push);

			String node = change.getRevision();
			cs.setRevision(node);

			String author = trim(change.getAuthor());
			cs.setAuthorName(author);

			String description = trim(change.getMessage());
			cs.setDescription(description);
			cs.setSubmittedAt(change.getDate());

			String tag = trim(change.getTag());
			cs.setTag(tag);

			String branch = trim(change.getBranch());
			cs.setTag(branch);
			try {
				// Parent ids are whitespace-separated; any exception, such as a null parent
				// string, leaves the parents unset.
				cs.setParents(Arrays.asList(change.getParentRevisions().split("\\s")));
			} catch (Exception ex) {
				// no parent revisions
			}

			Collection<ScmChangeFile> files = change.getChangedFiles();
			// Sorted by ScmChangeFileDto's natural ordering, so entries equal under that ordering
			// collapse into one.
			Set<ScmChangeFileDto> fileDtos = new TreeSet<ScmChangeFileDto>();

			for (ScmChangeFile f : files) {
				ScmChangeFileDto dto = new ScmChangeFileDto();
				dto.setAction(f.getAction());
				dto.setFileName(getFileNameFromPath(f.getPath()));
				dto.setDirName(getDirectoryNameFromPath(f.getPath()));
				dto.setOldRevision(f.getOldRevision());
				dto.setNewRevision(f.getNewRevision());
				dto.setCopyPath(f.getCopyPath());
				dto.setScmChangeSet(cs);
				fileDtos.add(dto);
			}
			cs.setChangeFiles(fileDtos);

			if (showDiffs) {
				DiffOutputStream out = new DiffOutputStream();

				// The stream is closed even when diff generation fails; the diff is stored under
				// the change set's revision.
				try {
					getDiffs(change.getChangedFiles(), out);
					changesetsToDiffMap.put(cs.getRevision(), out.toString(encoding));
				} finally {
					out.close();
				}
			}
		}

		if (showDiffs) {
			setChangesetToDiffMap(changesetsToDiffMap);

			if (log.isDebugEnabled()) {
				for (Map.Entry<String, String>entry : changesetsToDiffMap.entrySet()) {
					log.debug("Diff for change set " + entry.getKey() + ":\n" + entry.getValue());
				}
			}
		}

		return commits;
	}

	protected void getDiffs(Collection<ScmChangeFile> changedFiles, DiffOutputStream dst) throws Exception {
		ScmRepository repository = new ScmRepository("git", new GitScmProviderRepository("file://" + getRepositoryPath()));

		if (changedFiles.size() > 0) {
			// The last file in iteration order supplies the old and new revisions used for the
			// whole diff.
			ScmChangeFile lastFile = (ScmChangeFile) changedFiles.toArray()[changedFiles.size() - 1];

			log.info("Generating diff for files: <" + changedFiles + ">");

			ScmFileSet modifiedFiles = new ScmFileSet(new File(getRepositoryPath()));

			for (ScmChangeFile file : changedFiles) {
				// Only files with action "M" or type "commit" are diffed; other actions are left
				// out.
				if ("M".equals(file.getAction()) || "commit".equals(file.getType())) {
					modifiedFiles.getFileList().add(file.getPath());
				}
			}

			if (!modifiedFiles.getFileList().isEmpty()) {
				provider.diff(repository, modifiedFiles, lastFile.getOldRevision(), lastFile.getNewRevision(), dst, true);
			}
		}
	}

	protected List<ScmChangeSet> parseUpdatedRevisions(String hookParams) throws Exception {
		ScmRepository repository = new ScmRepository("git", new GitScmProviderRepository("file://" + getRepositoryPath()));
		File repoDir = new File(getRepositoryPath());
		ScmFileSet fileSet = new ScmFileSet(repoDir);
		if (log.isInfoEnabled()) {
			log.info("hook params: " + hookParams);
		}
		List<String> refs = new ArrayList<String>();
		String branch = null;
		String lastBranch = null;
		List<ScmChangeSet> changes = new ArrayList<ScmChangeSet>();
		List<String> newBranches = new ArrayList<String>();
		List<String> deletedBranches = new ArrayList<String>();
		List<String> merges = new ArrayList<String>();

		// Tokens are split on spaces and newlines and consumed three at a time; a trailing group
		// of fewer than three tokens is ignored.
		StringTokenizer tokenizer = new StringTokenizer(hookParams, " \n");
		while (tokenizer.countTokens() >= 3) {
			String oldObjectId = tokenizer.nextToken();
			String newObjectId = tokenizer.nextToken();
			branch = tokenizer.nextToken();
			boolean newBranch = false;

			// An all-zero old id marks a new branch, recorded by its last path segment, so
			// "refs/heads/feature/x" becomes "x".
			if (oldObjectId.equals(ObjectId.zeroId().getName())) {
				log.info("New branch <" + branch + ">");

				newBranch = true;
				newBranches.add(StringUtils.substringAfterLast(branch, "/"));
			} else if (newObjectId.equals(ObjectId.zeroId().getName())) {
				if (AbstractGitScmProvider.isTag(branch)) {
					log.info("Deleted tag <" + branch + ">");
					setDeletedTags(true);
					continue; // a deleted tag has no new commits to process
				}
				log.info("Deleted branch <" + branch + ">");
				deletedBranches.add(StringUtils.substringAfterLast(branch, "/"));
				continue; // a deleted branch has no new commits to process
			}

			boolean isTag = AbstractGitScmProvider.isTag(branch);

			if (isTag) {
				if (ObjectId.zeroId().name().equals(newObjectId)) {
					setDeletedTags(true);
				} else {
					setNewTags(true);
				}
			}

			if (branch != null && !isTag) {
				// When the branch changes, the ids collected for the previous branch become change
				// sets first, so refs only ever holds one branch's ids. For updates master,
				// master, dev, master is flushed when dev arrives.
				if (lastBranch != null && !refs.isEmpty() && !branch.equals(lastBranch)) {
					changes.addAll(provider.getChangeLogForRefs(repository, fileSet, refs, lastBranch, false));
					refs.clear();
				}
				// The same merges list is passed to every call, so it is shared across all
				// updates.
				List<String> oids = provider.getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId, null, false, false, true, merges);

				// A new branch gets its change log immediately, under its short name; an existing
				// branch's ids are deferred in refs.
				if (newBranch) {
					changes.addAll(provider.getChangeLogForRefs(repository, fileSet, oids, null, true, true, StringUtils.substringAfterLast(branch, "/")));
				} else {
					refs.addAll(provider.getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId, null, false, false, true, merges));
				}
				if (log.isInfoEnabled()) {
					log.info("Added refs: <" + refs.toString() + ">");
				}
			} else if (AbstractGitScmProvider.isTag(branch)) {
				log.info("Handling tag push <" + branch + ">");

				ScmChangeSet cs = new ScmChangeSet();
				cs.setChangedFiles(Collections.<ScmChangeFile> emptySet());
				cs.setBranch(branch);

				changes.addAll(Collections.singletonList(cs));
			}

			// Only branch refs update lastBranch, so a tag between two updates of the same branch
			// does not flush refs.
			if (!isTag) {
				lastBranch = branch;
			}
		}

		if (!refs.isEmpty()) {
			// changesets of the refs collected for the last branch
			changes.addAll(provider.getChangeLogForRefs(repository, fileSet, refs, lastBranch, false));
		}

		// Reverses the whole combined list in place, so the last collected change set comes first.
		Collections.reverse(changes);

		// Short names of the branches created and deleted in this push.
		setNewBranches(newBranches);
		setDeletedBranches(deletedBranches);

		return changes;
	}
}
