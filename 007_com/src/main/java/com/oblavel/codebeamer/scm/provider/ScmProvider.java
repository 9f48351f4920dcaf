package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmTaskEntry;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;

/**
 * Contract that every SCM type implements: low-level operations on a working copy or repository,
 * addressed through ScmRepository plus a ScmFileSet selecting paths, with failures reported as
 * ScmException.
 */
public interface ScmProvider {

	/**
	 * Shared marker value that is compared by its text, so every user must spell it exactly the
	 * same way.
	 */
	public static final String ALL_FILES = "ALL_FILES";

	/**
	 * Possible return value of isAvailable(); it carries only a message code, and the text is
	 * resolved later from the message bundle.
	 */
	public static final MessageResolver NOT_SUPPORTED = new MessageBuilder().code("scm.provider.not.supported").build();

	/**
	 * Possible return value of isAvailable() when the provider cannot run on the Windows host.
	 */
	public static final MessageResolver NOT_SUPPORTED_ON_WINDOWS = new MessageBuilder().code("scm.provider.not.supported.on.windows").build();

	/**
	 * Possible return value of isAvailable() when the SCM client software is missing.
	 */
	public static final MessageResolver NOT_INSTALLED = new MessageBuilder().code("scm.provider.not.installed").build();

	/**
	 * Type key of this provider; the other type-dependent logic picks its behaviour from this
	 * value.
	 */
	public String getScmType();

	/**
	 * Get the file name of the scm-specific config file in the repository directory.
	 * @return the file name without the directory part 
	 */
	public String getScmSpecificFilename();

	// SCM specific part
	public ScmProviderRepository makeProviderScmRepository(String url, char delim) throws ScmRepositoryException;

	/**
	 * Builds a repository URL from its parts; it is the counterpart of makeProviderScmRepository
	 * and validateScmUrl, which parse URLs using the given delimiter.
	 */
	public String makeScmUrl(String type, String user, String password, String server, String port, int path, String project);

	/**
	 * Throws ScmRepositoryException when the URL cannot be parsed with the given delimiter.
	 */
	public void validateScmUrl(String url, char delim) throws ScmRepositoryException;

	// Generic (for all clients)

	/**
	 * Cleans up (by deleting all not under version control) the working copy 
	 * @param repo
	 * @throws ScmException
	 */
	public void cleanUp(ScmRepository repo, File cleanFiles) throws ScmException;

	/**
	 * Checks out (first time) the repository to a local directory.
	 * @param repo repository to check out
	 * @param eventHandler event handler receiving progress notifications
	 * @throws ScmException
	 */
	public void checkOut(ScmRepository repo, ScmFileSet fileSet, boolean recurse, String revision, ScmEventHandler eventHandler) throws ScmException;

	/**
	 * Updates the working copy of a checked out directory.
	 * @param repo checked out repository to update
	 * @param eventHandler event handler receiving progress notifications
	 * @throws ScmException 
	 */
	public void update(ScmRepository repos, ScmFileSet fileSet, boolean recurse, String revision, ScmEventHandler eventHandler) throws ScmException;

	/**
	 * 
	 * @param repository
	 * @param fileSet specifies which directory/file to list
	 * @param recurse
	 * @param revision
	 * @param fetchDetails
	 * @return
	 * @throws ScmException
	 */
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recurse, String revision, boolean fetchDetails) throws ScmException;
	/**
	 * Paged variant of list; the dtoList argument carries the paging state and a page of entries
	 * is returned.
	 */
	public PaginatedDtoList<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recurse, String revision, PaginatedDtoList<?> dtoList, boolean fetchDetails) throws ScmException;

	/**
	 * When true, tasks() is the way the repository content is browsed.
	 */
	public boolean isTaskOriented();

	public List<ScmTaskEntry> tasks(ScmRepository repo, String root, String[] taskPath) throws ScmException;

	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date lastRun, Date since, String revision) throws ScmException;

	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date lastRun, Date since, String revision, boolean includeFiles) throws ScmException;

	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date lastRun, Date since, String revision, boolean includeFiles, boolean includeMerges) throws ScmException;

	/**
	 * Streaming variants: change sets go to logHandler instead of being collected into a list, so
	 * a large history need not be held in memory.
	 */
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date lastRun, Date since, String revision, ScmChangeLogHandler logHandler) throws ScmException;

	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date lastRun, Date since, String revision, ScmChangeLogHandler logHandler, boolean includeFiles)
			throws ScmException;

	/**
	 * userMustLogin selects whether the URL is made for access that requires a login.
	 */
	public String getScmURL(ScmRepositoryDto repository, boolean userMustLogin);

	public void ping(ScmRepository repository) throws ScmException;

	public ScmRepository createLocalRepository(File repoDir) throws ScmException;

	public void afterLocalRepositoryCreated(ScmRepository createdRepo, boolean includeRootAndGitMetadata, String repoName) throws ScmException;

	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean update) throws ScmException;

	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException;

	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream out) throws ScmException;

	/**
	 * Callers read these flags before calling diff() to decide how to use its output.
	 */
	public DiffCapabilities getDiffCapabilities();

	public void diff(ScmRepository repository, ScmFileSet fileSet, String fromRevision, String toRevision, OutputStream out, boolean diffAllFiles, boolean diffIgnoreBlanks) throws ScmException;

	/**
	 * The return is a message, not a flag; callers compare it with the NOT_SUPPORTED,
	 * NOT_SUPPORTED_ON_WINDOWS and NOT_INSTALLED constants above.
	 */
	public MessageResolver isAvailable();

	/**
	 * Callers should check this before calling importDump and validateDumpFile.
	 */
	public boolean canImportDump();

	public void importDump(File source, File target, ProgressMonitor monitor) throws ScmException;

	/**
	 * Distributed providers are the ones on which push, pull, fork and merge are meaningful.
	 */
	public boolean isDistributed();

	public boolean isBranchAndTagMetaSupported();

	public boolean isBranchDeletionSupported();

	public boolean hasSubmodulesSupport();

	public boolean isManageable();

	/**
	 * The annotation covers deprecated types used by implementations; this method itself is not
	 * marked deprecated.
	 */
	@SuppressWarnings("deprecation")
	public void push(ScmRepository repo, ScmFileSet fileSet, String branch, boolean force) throws ScmException;

	@SuppressWarnings("deprecation")
	public void pull(ScmRepository repo, ScmFileSet fileSet, String branch, boolean force) throws ScmException;

	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String newUrl) throws ScmException;

	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String path, boolean force) throws ScmException;

	public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String name) throws ScmException;

	public void setProperties(ScmRepository repository, ScmFileSet fileSet, String name, boolean recursive, Map<String, Object> properties) throws ScmException;

	public List<ScmSymbol> listLocalBranches(ScmRepository repo, ScmFileSet fileSet) throws ScmException;

	public List<ScmSymbol> listLocalTags(ScmRepository repo, ScmFileSet fileSet) throws ScmException;

	public List<String> getPushUrl(ScmRepositoryDto scmRepository);

	public List<String> getPullUrl(ScmRepositoryDto scmRepository);

	public String getDefaultBranchOrTag(boolean isBranch);

	public void fork(ScmRepository from, ScmRepository to) throws ScmException;

	/**
	 * Two overloads: this one compares one branch across two repositories, the next one compares
	 * two explicit revisions.
	 */
	public String findLastCommonRevision(ScmRepository repo1, ScmRepository repo2, String branch) throws ScmException;

	public String findLastCommonRevision(ScmRepository repo1, ScmRepository repo2, String rev1, String rev2) throws ScmException;

	public String merge(ScmRepository repo1, String branch1, ScmRepository repo2, String branch2, String baseRev1, String baseRev2, String message) throws ScmException;

	public Map<String, String> findConflicts(ScmRepository repo1, String branch1, ScmRepository repo2, String branch2, String revision) throws ScmException;

	public boolean isMerged(ScmRepository insertedCommitsRepo, String insertedCommitsBranch, ScmRepository entryCommitsRepo, String entryCommitsBranch, String revision) throws ScmException;

	/**
	 * excludeFileLess drops change sets that have no file changes.
	 */
	public List<ScmChangeSet> getChangeLogBetweenRevisions(ScmRepository repository, String fromRevision, String toRevision, String sourceType, ScmFileSet fileSet, boolean includeFiles, boolean excludeFileLess) throws ScmException;

	public boolean canFork(ScmRepository repository);

	public boolean validateDumpFile(File dumpFile) throws ScmException;

	public Set<ScmChangeFile> getChangedFilesForRefs(ScmRepository repository, List<String> branchesAndTags, String subdirectory, boolean recursive) throws ScmException;

	/**
	 * origin selects the remote-tracking head instead of the local head.
	 */
	public String getBranchHead(ScmRepository repository, String branchName, boolean origin, String groomServerUuid) throws ScmException;

	/**
	 * Return commit IDs in a repository which:
	 *  - either <b>completey reside</b> within the <b>given</b> path(s).
	 *    It does this by examining all the modified files if and only if it is needed
	 *    (i.e. if one of the paths is not '*' and the filePath parameter is false).<br/>
	 *    There is also a possibility to check if any of the modified files equals the <b>given</b> filePath.
	 * and
	 *  - contain at least one file modification
	 *  - are not merges from other branches (optionally)
	 * The search is based on two Changeset IDs or, if they are not given, on  branch names.
	 * @param repository contains the URL
	 * @param fileSet contains the path (recursive-flag is ignored, filePath is checked if it is true)
	 * @param headOrBaseId if it is null, the branchNameIfNoHeadGiven parameter must be given
	 * @param branchNameIfNoHeadGiven unused if headOrBase is given
	 * @param includeMerges if it's true, merges are returned as well
	 * @param includeAll if it's true, changes in other paths will also be taken into consideration
	 * @param removeDuplicates true if only the head ID needs to returned for the tip changeset; otherwise the head ID will be followed by the base ID
	 */
	public List<String> getObjectIdsInRange(ScmRepository repository, ScmFileSet fileSet, String headOrBaseId, String branchNameIfNoHeadGiven, String checkStartingRev,
	    boolean includeMerges, boolean includeAll, boolean removeDuplicates) throws ScmException;

	/**
	 * Mark that the given branch was merged into otherBranch (result is stored into repo).
	 */
	public void setMerged(ScmRepository repo, String otherBranch, ScmRepository otherRepo, String branch, String revision, String message) throws ScmException;

	/**
	 * Given a list of changeset IDs, filter out those which have only one parent (i.e. normal changesets, no merges).
	 * @param ids List of changeset IDs - their format depends on the SCM provider
	 * @return the new list (containing only those IDs which represent merge changesets)
	 */
	public List<String> filterChangeSetsWithTwoParents(List<String> ids, ScmRepository repo);

	/**
	 * Declares no ScmException, unlike most members of this interface, so callers cannot expect a
	 * checked failure here.
	 */
	public ScmChangeSet findTopCommitOnBranch(ScmRepository repo, String revision);

	public void createBranch(File repoDir, String newBranchName, String baseRev) throws ScmException;

	/**
	 * Find out (using repository DTO) if the changesets covered by startRev (cset
	 * ID or - if not given - tip of branch ) and endRev are already merged to
	 * the otherRepoDto target branch).
	 * @param repository 
	 * @param input
	 * @param branchName
	 * @param fileSet
	 * @param headToBaseIDs
	 * @return
	 * @throws ScmException
	 */
	public List<String> filterMergedObjectIds(ScmRepository repository, List<String> input, String branchName, boolean headToBaseIDs, String virtualOrigin) throws ScmException;

	/**
	 * Tells if the given name is a reserved name i.e. we cannot use it as
	 * branch name for the given SCM type.
	 * @return
	 */
	public boolean isReservedName(String name);

	/**
	 * 
	 * @param repoDir
	 * @param branch branch can be; if it is a local, it is deleted, if it is a remote, a proper path is deduced from it
	 * @throws ScmException
	 */
	public void deleteBranch(ScmRepository repo, String branchName) throws ScmException;

	/**
	 * 
	 * @param repoDir
	 * @param branch branch can be; if it is a local, it is deleted, if it is a remote, a proper path is deduced from it
	 * @throws ScmException
	 */
	public void deleteTag(ScmRepository repo, String tag) throws ScmException;

	/**
	 * Find branches which are not ticket controlled and not merged to the root branch.
	 * @param scmrepoDto root repository which is already filtered for virtual origin
	 * @return list of local branches without ticket and not merged
	 * @throws ScmException
	 */
	public List<String> findUnmergedBranches(ScmRepository scmrepo) throws ScmException;

	/**
	 * Should be used only when hasSubmodulesSupport() returns true.
	 */
	public List<ScmSubmodule> getSubmodules(ScmRepository repository) throws ScmException;

	/**
	 * Find which tags or branches the give revision belongs to (i.e. are its
	 * ancestors)
	 * @param rev revision, changeset ID
	 * @return list of ScmSymbol (branch, tag) names filled but author, revision, date not
	 */
	public List<ScmSymbol> findSymbolsContainingCommit(ScmRepository repository, String revOrBranchName) throws ScmException;

	/**
	 * Find which tags or branches the give revision belongs to (i.e. are its
	 * ancestors)
	 * @param rev revision, changeset ID
	 * @return list of ScmSymbol (branch, tag) names filled but author, revision, date not
	 */
	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepository repository, String revOrBranchName) throws ScmException;

	/**
	 * Try to determine (slow calc. is ok) on which branch the changesets are on and add this info to each one.
	 * @param changeSets
	 * @see ScmChangeSet#setBranches(java.util.Collection)
	 * @throws ScmException
	 */
	public void addBranchInfo(ScmRepository repository, List<ScmChangeSet> changeSets) throws ScmException;

	/**
	 * DTO counterpart of addBranchInfo; the branch data is written into the given list elements.
	 */
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSetDtos) throws ScmException;

	/**
	 * Drops any cached data this provider holds; the next calls query the SCM again.
	 */
	public void clearCache();

	/**
	 * Capabilities of a provider's diff. All three values are fixed in the constructor and there
	 * are no setters, so an instance never changes after it is built.
	 */
	public static class DiffCapabilities {

		// so slow that final result set should be limited with not-so-severe suffix limit
		private boolean diffSlow;

		// supports diff for one change set
		private boolean supportsDiffForChangeset;

		// set if path in diff result has one character path prefix, e.g. '/' or 'a/'
		private boolean fileNameHasPrefix;

		/**
		 * The argument order matches the getters below; swapping two booleans compiles without
		 * error but reports the wrong capability.
		 */
		public DiffCapabilities(boolean diffSlow, boolean supportsDiffForChangeset, boolean fileNameHasPrefix) {
			this.diffSlow = diffSlow;
			this.supportsDiffForChangeset = supportsDiffForChangeset;
			this.fileNameHasPrefix = fileNameHasPrefix;
		}

		public boolean isDiffSlow() {
			return diffSlow;
		}

		public boolean isSupportsDiffForChangeset() {
			return supportsDiffForChangeset;
		}

		/**
		 * When true, callers must strip the one-character prefix from each path in the diff before
		 * matching it against repository paths.
		 */
		public boolean isFileNameHasPrefix() {
			return fileNameHasPrefix;
		}
	}
}
