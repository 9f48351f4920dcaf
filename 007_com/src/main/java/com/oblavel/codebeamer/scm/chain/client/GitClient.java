package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.ObjectId;

public class GitClient extends AbstractScmClient {

    private static final Logger log = Logger.getLogger(GitClient.class);

    /**
     * Charset used to decode rendered diffs into the strings stored per revision.
     */
    private static final String encoding = "utf-8";

    private static final String DOT_GIT = ".git";

    /**
     * Singleton provider obtained in the constructor; every change log, id range and diff query
     * goes through it.
     */
    private GitScmJavaProvider provider;

    public GitClient() {
    	// Standard input goes to the base class because git's receive hooks deliver their old-id,
    	// new-id and ref lines there.
    	super(System.in);
        this.provider = GitScmJavaProvider.instance();
        setType(ScmRepositoryType.git);
    }

    /**
     * Only the first updated ref is checked. If it is a tag, newTags is set and null is returned,
     * so no changesets or diffs are built for that push.
     */
    @Override
    protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
        findAndSetRepositoryDirectory();
        String hookParams = readStream();
        String[] parts = hookParams.split(" ");
        if (AbstractGitScmProvider.isTag(parts[2])) {
            // update is a "git tag" change (new/modified/deleted)
            getChangeSetInfo().newTags = true;
            return null;
        }

        determinePusherUser(arguments);
        List<ScmChangeSet> cs = parseUpdatedRevisions(hookParams);
        // Passing true makes this post-push path the only one that renders diffs.
        List<ScmChangeSetDto> changesets = processChangesets(cs, true);
        return changesets;
    }

    /**
     * Unlike post-push, this path determines the pusher before reading input, does not stop early
     * on tag pushes, and builds changesets without diffs.
     */
    @Override
    protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
        findAndSetRepositoryDirectory();
        determinePusherUser(arguments);
        String hookParams = readStream();
        List<ScmChangeSet> c = parseUpdatedRevisions(hookParams);
        List<ScmChangeSetDto> changesets = processChangesets(c, false);
        return changesets;
    }

	/**
	 * A directory named .git yields its parent as the repository and itself as the admin
	 * directory. A directory with a .git child keeps itself as the repository and uses the child
	 * as admin. Otherwise both are the working directory itself, as in a bare repository. The
	 * repository id comes from codebeamer.properties inside the admin directory.
	 */
	private void findAndSetRepositoryDirectory() throws IOException {
		String repository = getWorkingDir();
        File repositoryDir = new File(repository);
        log.info("Repository <" + repositoryDir.getAbsolutePath() + "> directory: " + repositoryDir.isDirectory());
        File adminDirectory = repositoryDir;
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
     * Builds one DTO per commit in input order, each pointing to the same PUSH DTO whose submitter
     * is the pusher. With showDiffs, each revision maps to its diff text, and the map replaces the
     * one on the change-set info.
     */
    protected List<ScmChangeSetDto> processChangesets(List<ScmChangeSet> changesets, boolean showDiffs) throws Exception {
    	List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>( changesets.size() );
    	ScmChangeSetDto push = new ScmChangeSetDto();
    	push.setType(ScmChangeSetDto.PUSH);
    	push.setSubmitterName(pusher);

    	Map<String, String> changesetsToDiffMap = new HashMap<String, String>();
        for (int i = 0; i < changesets.size(); i++) {
        	ScmChangeSet change = changesets.get( i );
        	ScmChangeSetDto cs = new ScmChangeSetDto();
        	commits.add( cs );
        	cs.setParent(push);

        	String node = change.getRevision();
        	cs.setRevision( node );

        	String author = trim(change.getAuthor());
    		cs.setAuthorName( author );

    		String description = trim(change.getMessage());
    		cs.setDescription( description );

    		cs.setSubmittedAt( change.getDate() );

    		String tag = trim(change.getTag());
    		cs.setTag(tag);

            // The branch name is added as an extra tag beside the commit's own tag, so both appear
            // in the tags list.
            String branch = trim(change.getBranch());
    		cs.addTag(branch);

    		// Parent revisions arrive as one whitespace-separated string. Any exception here, such
    		// as one from a null string, leaves parents unset, and the commit is still kept.
    		try {
    			cs.setParents(Arrays.asList( change.getParentRevisions().split("\\s") ));
    		} catch (Exception ex) {
    		}

        	Collection<ScmChangeFile> files = change.getChangedFiles();
        	// A TreeSet orders file entries by ScmChangeFileDto's own ordering and keeps only one
        	// of any entries that compare equal.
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
        		try {
        			// The map entry is stored even when getDiffs wrote nothing, which gives an
        			// empty string for a commit with no qualifying files.
        			getDiffs( change.getChangedFiles(), out);
        	        changesetsToDiffMap.put(cs.getRevision(), out.toString(encoding) );
        		} finally {
        			out.close();
        		}
    		}
        }

        if (showDiffs) {
	        getChangeSetInfo().changesetsToDiffMap = changesetsToDiffMap;
	        if (log.isDebugEnabled()) {
	        	for (Map.Entry<String, String> entry :  changesetsToDiffMap.entrySet()) {
	        		log.debug("Diff for change set "  + entry.getKey() + ":\n" + entry.getValue());
	        	}
	        }
        }
        return commits;
    }

	/**
	 * Writes one diff for the whole commit into dst. Only files with action M or type commit are
	 * included. The revision range comes from the last file in iteration order, so all files share
	 * that old/new pair. An empty collection, or one with no qualifying files, writes nothing.
	 */
	protected void getDiffs(Collection<ScmChangeFile> changedFiles, DiffOutputStream dst) throws Exception {
		ScmRepository repository = new ScmRepository("git", new GitScmProviderRepository("file://" + getRepositoryPath()));

        if (changedFiles.size() > 0) {
        	ScmChangeFile lastFile = (ScmChangeFile) changedFiles.toArray()[changedFiles.size() - 1];
            log.info("Generating diff for files: <" + changedFiles + ">");
            ScmFileSet modifiedFiles = new ScmFileSet(new File(getRepositoryPath()));
            for (ScmChangeFile file : changedFiles) {
            	if ("M".equals(file.getAction()) || "commit".equals(file.getType())) {
            		modifiedFiles.getFileList().add(file.getPath());
            	}
            }

            if (!modifiedFiles.getFileList().isEmpty()) {
				provider.diff(repository, modifiedFiles, lastFile.getOldRevision(), lastFile.getNewRevision(), dst, true, false);
            }
		}
	}

    /**
     * Parses the updated revisions, gets change log for all commits
     * @param hookParams
     * @return
     * @throws Exception
     */
    protected List<ScmChangeSet> parseUpdatedRevisions(String hookParams) throws Exception {
		ScmRepository repository = new ScmRepository("git", new GitScmProviderRepository("file://" + getRepositoryPath()));
        File repoDir = new File(getRepositoryPath());
		ScmFileSet fileSet = new ScmFileSet(repoDir);
        if (log.isInfoEnabled()) {
            log.info("hook params: " + hookParams);
        }

        // refs buffers commit ids from consecutive updates of the same non-tag ref, so their logs
        // are fetched in one provider call; lastBranch names that ref.
        List<String> refs = new ArrayList<String>();
        String ref = null;
        String lastBranch = null;
        List<ScmChangeSet> changes = new ArrayList<ScmChangeSet>();
        Set<String> branches = new HashSet<String>();
		List<String> newBranches = new ArrayList<String>();
		List<String> deletedBranches = new ArrayList<String>();
		List<String> merges = new ArrayList<String>();
		// Tokens are split on spaces and newlines, and the loop consumes them in triples; a
		// trailing group of fewer than three tokens is ignored.
		StringTokenizer tokenizer = new StringTokenizer(hookParams, " \n");
        while (tokenizer.countTokens() >= 3) {
            String oldObjectId = tokenizer.nextToken();
            String newObjectId = tokenizer.nextToken();
            ref = tokenizer.nextToken();
			boolean newBranch = false;
			// branchName is null for refs that getBranchName does not resolve to a branch, so such
			// refs never enter the branches set.
			String branchName = AbstractGitScmProvider.getBranchName(ref);
			boolean isBranch = branchName != null;
			if (isBranch) {
				branches.add(branchName);
			}
            // An old id equal to ObjectId.zeroId() marks a created ref, and a new id equal to it
            // marks a deleted one. A deletion is recorded and skipped entirely, leaving lastBranch
            // and the buffer untouched.
            if (oldObjectId.equals(ObjectId.zeroId().getName())) {
                log.info("New branch <" + ref + ">");
				newBranch = true;
				newBranches.add(branchName);
			} else  if (newObjectId.equals(ObjectId.zeroId().getName())) {
                log.info("Deleted branch <" + ref + ">");
				deletedBranches.add(branchName);
				continue;
			}

			boolean isTag = AbstractGitScmProvider.isTag(ref);
			if (isTag) {
				if (ObjectId.zeroId().name().equals(newObjectId)) {
					getChangeSetInfo().deletedTags = true;
				} else {
					getChangeSetInfo().newTags = true;
				}
			}
			if (ref != null && !isTag) {
				// Moving to a different ref flushes the buffered ids under the previous ref's
				// name. Example: for "a b refs/heads/main" then "c d refs/heads/dev", main's ids
				// are flushed when dev arrives, and dev's ids are flushed after the loop.
				if (lastBranch != null && !refs.isEmpty() && !ref.equals(lastBranch)) {
					changes.addAll(provider.getChangeLogForRefs(repository, fileSet, refs, lastBranch, false, false));
                    refs.clear();
                }

				List<String> oids = provider.getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId, null, false, false, true, merges);
                // A created ref gets its change log at once, labelled with its branch name,
                // instead of joining the buffer.
                if (newBranch) {
					changes.addAll(provider.getChangeLogForRefs(repository, fileSet, oids, null, true ,true, branchName));
                } else {
                	refs.addAll(oids);
                }
				if(log.isInfoEnabled()){
					log.info("Added refs: <" + refs.toString() + ">");
				}
			} else if (isTag) {
				log.info("Handling tag push <" + ref + ">");
            	// A tag push yields a placeholder change set with no files, whose branch holds the
            	// full ref name.
            	ScmChangeSet cs = new ScmChangeSet();
            	cs.setChangedFiles(Collections.<ScmChangeFile> emptySet());
            	cs.setBranch(ref);
				changes.addAll(Collections.singletonList(cs));
			}
            if (!isTag) {
                lastBranch = ref;
            }
        }
        // Flushes ids still buffered for the last ref seen.
        if (!refs.isEmpty()) {
        	changes.addAll(provider.getChangeLogForRefs(repository, fileSet, refs, lastBranch, false, false));
        }

        // Reverses the combined list, which flips both the order of the refs and the order within
        // each fetched log.
        Collections.reverse(changes);
		// These collections replace, rather than merge with, whatever the change-set info held
		// before.
		getChangeSetInfo().branches = branches;
		getChangeSetInfo().newBranches = newBranches;
		getChangeSetInfo().deletedBranches = deletedBranches;
        return changes;
    }
}
