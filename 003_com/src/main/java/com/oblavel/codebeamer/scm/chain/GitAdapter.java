/*
 * Turns Git hook notifications into persisted change-file records and one CommitInfo per commit,
 * which getCommitInfos exposes. Post-commit reads only the change log of the head commit.
 * Pre-update and post-update both go through parseUpdatedRevisions. In pre_update mode it computes
 * the object ids between the old and new ids into refsToUpdate, and onPreEventSuccess then stores
 * them in a static map keyed by repository path. A later post-update for the same path removes and
 * reads them, so that success callback must run first or post-update finds no ids.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.git.GitScmProvider;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Gets the latest commit information from the git repository.
 *
 */
public class GitAdapter extends AbstractScmAdapter {
	private static final Logger logger = Logger.getLogger(GitAdapter.class);

	private ScmManager scmManager = ScmManager.getInstance();
	private ScmProjectManager scmProjectManager = ScmProjectManager.getInstance();
	private ScmProvider provider;
	/**
	 * Reset from commitInfo.getRepository() on every hook call; getRootDir returns it whenever it
	 * names an existing directory.
	 */
	private File rootDir;

	/**
	 * Grows with every converted change set on this instance and is never cleared here.
	 */
	private List<CommitInfo> commits = new ArrayList<CommitInfo>();
	/* Object ids collected in pre-update, keyed by the repository path (this.getUniqueId),
	 * and consumed by the following post-update of the same repository.
	 */
	private static Map<String,Set<String>> updateableObject = new HashMap<String,Set<String>>();
	/* Use in connection with pre-update to find the modified references.
	 */
	private List<String> refsToUpdate;
	
	/**
	 * If the lookup throws, provider stays null and parseUpdatedRevisions returns null, which
	 * convertChangeSetsToDto passes on as null.
	 */
	public GitAdapter() {
		try {
			provider = scmManager.getProviderByType("GIT");
		} catch (ScmRepositoryException e) {
		}
	}
	
	@Override
	protected List<ScmChangeFileDto> onPostCommit(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		List<ScmChangeSet> changeSet = null;
		List<List<ScmChangeFileDto>> changeSets = null;
		// Set before getRootDir runs, so the hook's repository path wins over the derived project
		// directory when it exists.
		rootDir = new File(commitInfo.getRepository());
		// Resolve the repository from the project
		ScmRepository repository = getRepositoryForProject(commitInfo.getProject().getId());
		ScmFileSet fileSet = new ScmFileSet(getRootDir(repository.toString(), commitInfo.getProject().getId()));
		// Only the head commit is read, so the list holds a single change set and only the first
		// converted list can be returned.
		ScmChangeSet change = ((GitScmProvider)provider).getChangeLogForHead(repository, fileSet);
		changeSet = new ArrayList<ScmChangeSet>();
		changeSet.add(change);
		changeSets = convertChangeSetsToDto(changeSet, commitInfo);
		if (!changeSets.isEmpty())
			return changeSets.get(0);
		return Collections.emptyList();
	}

	@Override
	protected List<ScmChangeFileDto> onPreCommit(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		// Git pre-commit records no files.
		return new ArrayList<ScmChangeFileDto>();
	}	
	
	@Override
	protected List<List<ScmChangeFileDto>> onPostUpdate(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		List<List<ScmChangeFileDto>> changeSets = null;
		List<ScmChangeSet> changeSet = null;
		rootDir = new File(commitInfo.getRepository());
		// Same body as onPreUpdate; the mode string decides inside parseUpdatedRevisions whether
		// ids are computed or taken from the shared map.
		changeSet  = parseUpdatedRevisions(commitInfo);
		changeSets = convertChangeSetsToDto(changeSet, commitInfo);
		return changeSets;
	}
	
	@Override
	protected List<List<ScmChangeFileDto>> onPreUpdate(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		List<List<ScmChangeFileDto>> changeSets = null;
		List<ScmChangeSet> changeSet = null;
		rootDir = new File(commitInfo.getRepository());
		changeSet  = parseUpdatedRevisions(commitInfo);
		changeSets = convertChangeSetsToDto(changeSet, commitInfo);
		return changeSets;
	}

	@Override
	protected List<CommitInfo> getCommitInfos() {
		return this.commits;
	}
	
	/**
	 * Returns null unless provider is a GitScmProvider; otherwise returns the change logs of the
	 * collected refs.
	 */
	protected List<ScmChangeSet> parseUpdatedRevisions(CommitInfo commitInfo) throws ScmException {
		List<ScmChangeSet> changeSets = null;

		if (provider != null) {
			if (provider instanceof GitScmProvider) {
				// Discover repository and fileset.
				ScmRepository repository = getRepositoryForProject(commitInfo.getProject().getId());
				ScmFileSet fileSet = new ScmFileSet(getRootDir(repository.toString(), commitInfo.getProject().getId()));
				// Fetch the new revisions
				StringTokenizer tokenizer = new StringTokenizer(commitInfo.getRevision(), " ");
				List<String> refs = new ArrayList<String>();
				// StringUtils.contains is false for a null mode, so a null mode takes the
				// post-update branch.
				if (StringUtils.contains(commitInfo.getMode(), "pre_update")) {
					// Repositories outside the managed file layout are updated first so the pushed
					// objects can be read locally.
					updateRemoteManaged(commitInfo.getProject().getId(), repository, fileSet);
					tokenizer.nextToken(); //refName
					String oldObjectId = tokenizer.nextToken();
					String newObjectId = tokenizer.nextToken();
					// Only the new tip is logged now; the full range is kept for the following
					// post-update.
					refs.add(newObjectId);
                    refsToUpdate = ((GitScmProvider)provider).getObjectIdsInRange(repository, fileSet, newObjectId, oldObjectId);
                    // Reversed in place before onPreEventSuccess copies it; the LinkedHashSet
                    // keeps this order for post-update.
                    Collections.reverse(refsToUpdate);
				} else {
					String id = getUniqueId(commitInfo);
					Set<String> updateable = updateObjects(id);
					// With no stored set, refs stays empty and the change log is requested for an
					// empty list.
					if (updateable != null) {
						refs.addAll(updateable);
					}
				}
				logger.info("Received refs: <" + refs.toString() + "> in <" + commitInfo.getMode() + ">");
				changeSets = ((GitScmProvider)provider).getChangeLogForRefs(repository, fileSet, refs);
			}
		}
		return changeSets;
	}
	
	/**
	 * Hooks share stored ids only when their repository strings are exactly equal.
	 */
	private String getUniqueId(CommitInfo commitInfo) {
		return commitInfo.getRepository();
	}
	
	private ScmRepository getRepositoryForProject(Integer projectId) throws ScmException {
		return scmProjectManager.findScmRepository(projectId, true);
	}

	private void updateRemoteManaged(Integer projectId, ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		if (!repository.toString().matches("file://.+/repository/.+")) {
			((GitScmProvider)provider).update(repository, fileSet, true, null, null);
		}
	}	
	
	/**
	 * Falls back to <projectsDir>/<projectId>/src, using java.io.tmpdir when no projects dir is
	 * set; for example "/cb/projects" and id 7 give "/cb/projects/7/src".
	 */
	private File getRootDir(String repositoryURL, Integer projectId) {
		if (rootDir != null && rootDir.isDirectory()) {
			return rootDir;
		}
		String projectsDir = CBPaths.getInstance().getProjectsDir();
		if (projectsDir == null) {
			projectsDir = System.getProperty("java.io.tmpdir");
		}
		
		return new File(projectsDir + File.separatorChar + projectId + File.separatorChar + "src");
	}	
	
	/**
	 * Converts ScmChangeSet to database objects.
	 * Each commit will have separate diffs.
	 */
	protected List<List<ScmChangeFileDto>> convertChangeSetsToDto(List<ScmChangeSet> changeSet, CommitInfo commitInfo) throws ScmException, UnsupportedEncodingException {
		if(changeSet != null) {
			List<List<ScmChangeFileDto>> changeFileDtos = new ArrayList<List<ScmChangeFileDto>>();
			for (ScmChangeSet change : changeSet) {
				String diffOutput = "";
				List<ScmChangeFileDto> changeFileList = new ArrayList<ScmChangeFileDto>();
				Collection<ScmChangeFile> changeFiles = change.getChangedFiles();
				for (ScmChangeFile changeFile : changeFiles) {
					String filename = changeFile.getPath();
					String dirname = "";
			        // "src/a/B.java" gives dirname "src/a" and filename "B.java"; a path with no
			        // slash keeps dirname "".
			        int pos = changeFile.getPath().lastIndexOf('/');
			        if (pos != -1) {
			            dirname = StringUtils.substringBeforeLast(changeFile.getPath(), "/");
			            filename = StringUtils.substringAfterLast(changeFile.getPath(), "/");
			        }
					ScmChangeFileDto changeFileDto = persistChangeInfo(dirname, filename, changeFile.getNewRevision(), changeFile.getOldRevision(),
							changeFile.getAction(), false, changeFile.getCopyPath(), changeFile.getCopyRevision());
					changeFileList.add(changeFileDto);
					// Diffs of all files of one commit are joined in file order into one text.
					diffOutput += getDiffOutput(changeFile, commitInfo);
				}
				// Each change set adds one CommitInfo carrying its own revision, diff text and
				// message; its files list goes to the same index of the result.
				this.commits.add(updateCommitInfo(change, diffOutput, change.getMessage(), commitInfo));
				changeFileDtos.add(changeFileList);
			}
			return changeFileDtos;
		} else {
			return null;
		}
	}
	
	/**
	 * Looks up the repository again for each file and limits a new file set to this one path, then
	 * decodes the diff bytes with the configured SCC encoding.
	 */
	private String getDiffOutput(ScmChangeFile changeFile, CommitInfo commitInfo) throws ScmException, UnsupportedEncodingException {
		ScmRepository repository = getRepositoryForProject(commitInfo.getProject().getId());
		ScmFileSet fileSet = new ScmFileSet(getRootDir(repository.toString(), commitInfo.getProject().getId()));
		fileSet.getFileList().add(changeFile.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((GitScmProvider)provider).diff(repository, fileSet, changeFile.getNewRevision(), changeFile.getOldRevision(), out, false);
		return out.toString(Config.getSCCCharaterEncoding(null));		
	}
	
	private CommitInfo updateCommitInfo(ScmChangeSet change, String diffOutput, String message, CommitInfo commitInfo) {
		// When no user matches, the display name is parsed from the raw author string instead.
		UserDto commitUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), commitInfo.getProject());		
		return new CommitInfo(commitInfo.getFormat(), 
				commitInfo.getDiff(), 
				diffOutput, 
				commitInfo.getHostname(),
				commitInfo.getScmType(), 
				commitInfo.getTag(), 
				change.getRevision(),
				commitInfo.getMode(),
				commitInfo.getCvsUser(), 
				commitInfo.getProject(), 
				commitUser,
				commitUser != null ? commitUser.getName() : ScmUtils.parseAuthorName(change.getAuthor()), 
				commitInfo.getScmTask(),
				commitInfo.getFileSeparator(), 
				commitInfo.getCvsRoot(), 
				commitInfo.getRepository(),
				message,
				commitInfo.getMatchingPackageName());
	}
		
	/**
	 * The map is static and shared by all adapters, so access is synchronized on the map itself; a
	 * LinkedHashSet keeps insertion order and drops repeated ids.
	 */
	private synchronized void addUpdateableObject(String id, List<String> ObjectIdRange)  {
		// The method lock only covers this instance; the block on the map is what orders access
		// across adapters. Existing ids are merged, so two pre-updates before one post-update
		// accumulate.
		synchronized (updateableObject) {
			if (updateableObject.containsKey(id)) {
				Set<String> range = updateableObject.get(id);
				range.addAll(ObjectIdRange);
			} else {
				Set<String> range = new LinkedHashSet<String>();
				range.addAll(ObjectIdRange);
				updateableObject.put(id, range);
			}
		}
	}
	
	private synchronized Set<String> updateObjects(String id) {
		synchronized (updateableObject) {
			// remove both returns and clears the entry, so a second post-update for the same path
			// gets null.
			return updateableObject.remove(id);
		}
	}
	
	@Override
	protected void onPreEventSuccess(CommitInfo commitInfo) {
		super.onPreEventSuccess(commitInfo);
		// Non-null only after a pre_update parse on this instance.
		if (refsToUpdate != null) {
			logger.info("Refs to be updated <" + refsToUpdate.toString() + "> in <" + commitInfo.getMode() + ">");
			addUpdateableObject(getUniqueId(commitInfo), refsToUpdate);
		}
	}	
}
