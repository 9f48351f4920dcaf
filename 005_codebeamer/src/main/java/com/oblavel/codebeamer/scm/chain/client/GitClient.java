package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider;
import com.oblavel.codebeamer.scm.provider.git.GitScmJavaProvider;
import com.oblavel.codebeamer.scm.provider.git.GitScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.git.ScmGitChangeLogConsumer;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Git hook client: collects every pushed commit of a push at once.
 */
public class GitClient extends ExecutableClient {

	private static final String GIT_QUARANTINE_PATH = "GIT_QUARANTINE_PATH";

	private static final Logger log = Logger.getLogger(GitClient.class);

	private static final String encoding = "utf-8";

	private static final String DOT_GIT = ".git";

	private GitScmJavaProvider provider = GitScmJavaProvider.instance();

    @Override
	public ScmRepositoryType getType() {
		return ScmRepositoryType.git;
    }

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		// When the scmloop.debug system property is "true", no repository is read and an empty
		// list is reported.
		if ("true".equals(System.getProperty("scmloop.debug"))) {
			return new ArrayList<>();
		}
		findAndSetRepositoryDirectory();

		String hookParams = readStream();
		// The hook input is split on single spaces, so parts[2] is the ref name of the first
		// "<old> <new> <ref>" line; fewer than three parts throws an index exception.
		String[] parts = hookParams.split(" ");
		// A push whose first ref is a tag only flags newTags and returns null instead of a
		// changeset list.
		if (AbstractGitScmProvider.isTag(parts[2])) {
			getChangeSetInfo().newTags = true;
			return null;
		}

		// The pusher is determined after the tag check, so tag-only pushes never resolve it.
		determinePusherUser(arguments);
		List<ScmChangeSet> cs = parseUpdatedRevisions(hookParams);
		return processChangesets(cs, true);
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		if ("true".equals(System.getProperty("scmloop.debug"))) {
			return new ArrayList<>();
		}
		findAndSetRepositoryDirectory();

		// Unlike the post-push path, a pre-push does not short-circuit on tags; tags become empty
		// changesets inside parseUpdatedRevisions.
		determinePusherUser(arguments);
		String hookParams = readStream();
		List<ScmChangeSet> c = parseUpdatedRevisions(hookParams);
		return processChangesets(c, false);
	}

	/**
	 * Test and finds the repository's configuration directory.
	 * Sets the repository path to that for push operations.
	 *
	 * @throws IOException
	 */
	private void findAndSetRepositoryDirectory() throws IOException {
		String repository = getWorkingDir();
		File repositoryDir = getWorkingDirAsFile();

		// Defaults to the working directory itself, which is right for a bare repository that has
		// no .git subdirectory.
		File adminDirectory = repositoryDir;

		//we are in the actual administrative directory for the repository (where hook scripts are located)
		if (repositoryDir.getName().equals(DOT_GIT)) {
			repository = repositoryDir.getParentFile().getAbsolutePath();
		} else {
			File d = new File(repository, DOT_GIT);
			if (d.isDirectory()) {
				adminDirectory = d;
			}
		}
		setRepositoryPath(repository);
		getChangeSetInfo().repositoryId = readRepositoryId(adminDirectory.getAbsolutePath(), "codebeamer.properties");
	}

	/**
	 * Converts the changesets read from git log to dtos, optionally with diffs.
	 */
	protected List<ScmChangeSetDto> processChangesets(List<ScmChangeSet> changesets, boolean showDiffs) throws Exception {
		// Diffs are fetched only after a push; on pre-push a null fetcher is passed, so no diff is
		// produced.
		List<ScmChangeSetDto> commits = convertChangeSetsToDtos(changesets, showDiffs ? new AbstractScmClient.IDiffFetcher() {
			@Override
			public void getDiffs(Collection<ScmChangeFile> changedFiles, DiffOutputStream dst) throws Exception {
				GitClient.this.getDiffs(changedFiles, dst);
			}

			@Override
			public String getDiffCharset() {
				return encoding;
			}
		} : null);
		return commits;
	}

	/**
	 * Writes the diff of the modified files between the revisions of the last changed file.
	 */
	protected void getDiffs(Collection<ScmChangeFile> changedFiles, DiffOutputStream dst) throws Exception {
		ScmRepository repository = new ScmRepository(new GitScmProviderRepository("file://" + getRepositoryPath()));

		if (changedFiles.size() > 0) {
			// Old and new revisions are taken from the last element in iteration order, and one
			// diff over that range covers every selected file.
			ScmChangeFile lastFile = (ScmChangeFile) changedFiles.toArray()[changedFiles.size()-1];
			
			log.info("Generating diff for files: <" + changedFiles + ">");
			
			ScmFileSet modifiedFiles = new ScmFileSet(new File(getRepositoryPath()));
			for (ScmChangeFile file : changedFiles) {
				// Files of type "commit" are included regardless of their action; other files only
				// when modified ("M"); added and deleted files are left out.
				if ("M".equals(file.getAction()) || "commit".equals(file.getType())) {
					modifiedFiles.getFileList().add(file.getPath());
				}
			}

			if (!modifiedFiles.getFileList().isEmpty()) {
				provider.diff(repository, modifiedFiles, lastFile.getOldRevision(),	lastFile.getNewRevision(), dst, true, false);
			}
		}
	}

	/**
	 * Parses the standard input received in the pushed callback
	 * 
	 * @param hookParams
	 * @return
	 * @throws Exception
	 */
	protected List<ScmChangeSet> parseUpdatedRevisions(String hookParams) throws Exception {
		//when git runs the hook with a quarantine object directory (GIT_QUARANTINE_PATH), the pushed objects
		//are not yet in the main object store, so the git executable is used instead of jgit
		boolean usingQuarantine = isUsingQuarantine();
		// GitClient and GitServerSideClient both return true here, so new branches are always read
		// with the git executable.
		boolean useExecutableOnPrePush = useExecutableOnPrePush();

		ScmRepository repository = new ScmRepository(
				new GitScmProviderRepository("file://" + getRepositoryPath()));
		File repoDir = new File(getRepositoryPath());

		ScmFileSet fileSet = new ScmFileSet(repoDir);

		if (log.isInfoEnabled())
			log.info("hook params: " + hookParams);
		
		List<String> refs = new ArrayList<String>();
		String ref = null;
		String lastBranch = null;

		List<ScmChangeSet> changes = new ArrayList<ScmChangeSet>();

		Set<String> branches = new HashSet<String>();
		List<String> newBranches = new ArrayList<String>();
		List<String> deletedBranches = new ArrayList<String>();

		List<String> merges = new ArrayList<String>();

		// Tokens are split on spaces and newlines, so every three consecutive tokens form one
		// "<old> <new> <ref>" line; a trailing group with fewer than three is ignored.
		StringTokenizer tokenizer = new StringTokenizer(hookParams, " \n");

		while (tokenizer.countTokens() >= 3) {
			//parsing the standard input in the format: <oldValue> <newValue> <ref name>
			//the ref name is the last element
			
			//old value of the ref. Has string zeros only if it is a new ref (hasn't been existing before )
			String oldObjectId = tokenizer.nextToken();
			String newObjectId = tokenizer.nextToken();
			ref = tokenizer.nextToken();

			boolean newBranch = false;

			String branchName = AbstractGitScmProvider.getBranchName(ref);
			boolean isBranch = branchName != null;

			if (isBranch)
				branches.add(branchName);

			// An all-zero old id marks a new ref; for a tag ref branchName is null, and that null
			// is added to newBranches.
			if (oldObjectId.equals(ObjectId.zeroId().getName())) {
				log.info("New branch <" + ref + ">");
				newBranch = true;

				newBranches.add(branchName);
			} else
			if (newObjectId.equals(ObjectId.zeroId().getName())) {
				if (AbstractGitScmProvider.isTag(ref)) {
					log.info("Deleted tag <" + ref + ">");
					getChangeSetInfo().deletedTags = true;
					continue;
				}
				log.info("Deleted branch <" + ref + ">");

				deletedBranches.add(branchName);

				continue;
			}

            boolean isTag = AbstractGitScmProvider.isTag(ref);
			if (isTag) {
				// Deleted refs have already been skipped above, so only the newTags branch is
				// reachable here.
				if (ObjectId.zeroId().name().equals(newObjectId)) {
					getChangeSetInfo().deletedTags = true;
				} else {
					getChangeSetInfo().newTags = true;
				}
			}

			// Tag pushes produce one changeset without files whose branch is the full ref name.
			if (ref == null || isTag) {
				if (isTag) {
					log.info("Handling tag push <" + ref + ">");

					ScmChangeSet cs = new ScmChangeSet();
					cs.setChangedFiles(Collections.<ScmChangeFile> emptySet());
					cs.setBranch(ref);
					
					changes.addAll(Collections.singletonList(cs));
				}
			} else if (!usingQuarantine && (!useExecutableOnPrePush || !newBranch)) {
				//read the history with jgit
				if (lastBranch != null && !refs.isEmpty()) {

					// Collected ids of consecutive updates to the same ref are batched; a change
					// of ref flushes the batch under the previous ref name.
					if (!ref.equals(lastBranch)) {
						changes.addAll(provider.getChangeLogForRefs(repository, fileSet, refs, lastBranch, false, false));

						refs.clear();
					}
				}

				// Newest commits come first; merge commit ids are collected into merges across all
				// refs.
				List<String> oids = provider.getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId, null, false, false, true, merges);

				// A new branch is flushed at once rather than batched, stopping at commits that
				// are already recorded for another branch.
				if (newBranch) {
					// if it's a newly pushed branch, we must retrieve the commits until we first reach a commit that is already inserted for another branch
					changes.addAll(provider.getChangeLogForRefs(repository, fileSet, oids, null, true, true, branchName));
				} else {
					refs.addAll(oids);
				}

				if (log.isInfoEnabled())
					log.info("Added refs: <" + refs.toString() + ">");
			} else {
				//read the history with the git executable
				List<String> cmd = buildRevlistCommand(repository, newObjectId, branchName, newBranch);

				Scanner scanner = null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
	
				try {
					getExecutor().execute(cmd, out, null, null, new File(getRepositoryPath()));
					// The executable output is decoded as UTF-8, matching the encoding used for
					// diffs.
					String result = out.toString(StandardCharsets.UTF_8.name());
		
					scanner = new Scanner(result);
	
					ScmGitChangeLogConsumer consumer = new ScmGitChangeLogConsumer(true);
	
					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();
	
						consumer.consumeLine(line);
					}
	
					List<ScmChangeSet> changeSetBatch = consumer.getChangeSets();
					if (StringUtils.isNotBlank(branchName) && changeSetBatch != null) {
						for (ScmChangeSet scmChangeSet : changeSetBatch) {
							// Commits that arrive without a branch are given the pushed branch's
							// short name.
							if (StringUtils.isBlank(scmChangeSet.getBranch())) {
								scmChangeSet.setBranch(branchName);
							}
						}
					}
					changes.addAll(changeSetBatch);
	
					log.info(String.format("git log found %d changesets on branch: <%s>", changeSetBatch.size(), branchName));
				} catch (IOException e) {
					log.warn("Couldn't execute git log: <" + cmd + ">", e);
				} finally {
					try {
						out.close();
					} catch (IOException e) {
					}
	
					if (scanner != null) {
						scanner.close();
					}
				}
			}

			if (!isTag) {
				lastBranch = ref;
			}
		}

		// Flushes the last pending batch under the last branch read.
		if (!refs.isEmpty()) {
			changes.addAll(provider.getChangeLogForRefs(repository, fileSet, refs, lastBranch, false, false));
		}

		// commits are never reversed in this provider, we have to do it
		// ourselves for the correct parent-child relationships
		Collections.reverse(changes);

		// Branch sets are published only after every ref has been handled.
		getChangeSetInfo().branches = branches;
		getChangeSetInfo().newBranches = newBranches;
		getChangeSetInfo().deletedBranches = deletedBranches;

		return changes;
	}

	protected boolean isUsingQuarantine() {
		Map<String, String> env = System.getenv();

		boolean usingQuarantine = env != null
				&& env.containsKey(GIT_QUARANTINE_PATH);

		// Reads the variable even when the env map is null, so the null check above does not
		// prevent a NullPointerException.
		String gitQuarantinePath = env.get(GIT_QUARANTINE_PATH);
		
		if (usingQuarantine) {
			log.info("git quarantine path is: <" + gitQuarantinePath + ">");
		}

		return usingQuarantine;
	}

	private List<String> buildRevlistCommand(ScmRepository repository, String newObjectId,
			String branch, boolean isNewBranch)
			throws ScmException {
		List<String> cmd = new ArrayList<String>();

		cmd.add("git");
		
		cmd.add("--git-dir");
		// Uses the .git directory under the repository path, or the path itself for a bare repository.
		File dotGitDir = new File(getRepositoryPath(), DOT_GIT);
		cmd.add(dotGitDir.isDirectory() ? dotGitDir.getAbsolutePath() : getRepositoryPath());

		cmd.add("log");
		cmd.add("--name-status");
		//use ai (the general ISO format) instead of ci
		cmd.add("--pretty=%H;%P;%ai;%an;%ae%n%s%n-#######-%n");// full sha1

		// Without --ignore-missing, git log fails on a ^branch that does not exist yet.
		cmd.add("--ignore-missing");

		cmd.add(newObjectId);

		if (!isNewBranch) {
			// For an existing branch only commits not yet reachable from that branch are listed;
			// in a pre-receive hook that branch still points at the old tip.
			cmd.add("^" + branch);
		} else {
			//exclude the commits reachable from every other local branch
			List<ScmSymbol> branches = provider.listLocalBranches(repository, null);
			for (ScmSymbol symbol : branches) {
				if (symbol.getBranch() != null && !symbol.getBranch().equals(branch)) {
					cmd.add("^" + symbol.getBranch());
				}
			}
		}

		// The "--" marks the end of revisions, so a branch name cannot be taken as a path.
		cmd.add("--");

		return cmd;
	}

	/**
	 * default is true.
	 * 
	 * @return true if we want to use executable on a prePush
	 */
	protected boolean useExecutableOnPrePush() {
		return true;
	}

}
