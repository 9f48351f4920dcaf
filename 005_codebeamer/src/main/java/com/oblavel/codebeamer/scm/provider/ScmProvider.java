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

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;

/**
 * ScmProvider is the interface for a Source Control Management provider.
 *
 * @param <Repo> The type of the SCM specific {@link ScmRepository} extension.
 */
public interface ScmProvider<Repo extends ScmRepository> {

	/** Special placeholder for all existing files used by diff calculation. */
	String ALL_FILES = "ALL_FILES";

	/** Special placeholder used by diff calculation when there are no diff from ancestor. */
	String NO_CONFLICT_DIFF_PLACEHOLDER = "NO_DIFF_PLACEHOLDER";

	/** Placeholder for 'not supported' message. */
	static final MessageResolver NOT_SUPPORTED = new MessageBuilder().code("scm.provider.not.supported").build();

	/** Placeholder for 'not supported on windows' message. */
	static final MessageResolver NOT_SUPPORTED_ON_WINDOWS = new MessageBuilder().code("scm.provider.not.supported.on.windows").build();

	/** Placeholder for 'not installed' message. */
	static final MessageResolver NOT_INSTALLED = new MessageBuilder().code("scm.provider.not.installed").build();

	/**
	 * @return the SCM type of this {@link ScmProvider}, constant
	 */
	String getScmType();

	/**
	 * @return the SCM specific file name used by the SCM, constant
	 */
	String getScmSpecificFilename();

	/**
	 * Create an SCM specific {@link ScmProviderRepository}.
	 *
	 * @param scmSpecificUrl the SCM specific URL
	 * @param delimiter the SCM specific delimiter used by the URL, eg.: '/' or ':'
	 * @return the SCM specific {@link ScmProviderRepository}, never null
	 * @throws ScmRepositoryException
	 */
	ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException;

	/**
	 * Compose an SCM URL from components.
	 *
	 * @param protocol protocol of the URL
	 * @param cookedValue user
	 * @param password password (if any)
	 * @param privateKey private key (if any)
	 * @param host hostname
	 * @param port port
	 * @param path path to entity inside repository
	 *
	 * @return An SCM (provider specific) URL, never null
	 */
	public String makeScmUrl(String protocol, String cookedValue, String password, String privateKey, String host, int port, String path);

	/**
	 * Validate the SCM specific URL.
	 *
	 * @param scmSpecificUrl SCM specific URL to be validated
	 * @param delimiter delimiter used in URL
	 * @throws ScmRepositoryException if the url was invalid
	 */
	void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException;

	/**
	 * Cleanup local folder.
	 *
	 * @param repository
	 * @param folder
	 * @throws ScmException
	 */
	void cleanUp(Repo repository, File folder) throws ScmException;

	/**
	 * Checkout some data from the repository.
	 *
	 * @param repository
	 * @param fileset destination(s) of the checkout
	 * @param recursive perform a depth-limited checkout if false
	 * @param revision the revision to checkout
	 * @param handler receives output from the SCM executable
	 * @throws ScmException
	 */
	void checkOut(Repo repository, ScmFileSet fileset, boolean recursive, String revision, ScmEventHandler handler) throws ScmException;

	/**
	 * Update local repository with remote repository.
	 *
	 * @param repository
	 * @param fileset destination(s) of the update
	 * @param recursive perform a depth-limited update if false
	 * @param revision revision to update to
	 * @param handler receives output from the SCM executable
	 * @throws ScmException
	 */
	void update(Repo repository, ScmFileSet fileset, boolean recursive, String revision, ScmEventHandler handler) throws ScmException;

	/**
	 * List directory content of remote repository.
	 *
	 * @param repository
	 * @param directory directory URL to list
	 * @param recursive perform a depth-limited checkout if false
	 * @param revision get the directory content of revision
	 * @param withDetails if false, only display name, size and modified date will be populated,
	 *        if true additional info (like committer etc.) is used
	 * @return a List of {@link ScmDirEntry} objects, elements of which may be null if appropriate files are missing or not audited
	 * @throws ScmException
	 */
	List<ScmDirEntry> list(Repo repository, ScmFileSet directory, boolean recursive, String revision, boolean withDetails) throws ScmException;

	/**
	 * List directory content of remote repository.
	 *
	 * @param repository
	 * @param fileSet directory URL to list
	 * @param recursive perform a depth-limited checkout if false
	 * @param revision get the directory content of revision
	 * @param pageSettings DTO that holds pagination settings
	 * @param withDetails if true, additional info (like committer etc.) is used too
	 *
	 * @return a List of {@link ScmDirEntry} objects, elements of which may be null if appropriate files are missing or not audited
	 * @throws ScmException
	 */
	PaginatedDtoList<ScmDirEntry> list(Repo repository, ScmFileSet fileSet, boolean recursive, String revision, PaginatedDtoList<?> pageSettings, boolean withDetails) throws ScmException;

	/**
	 * @return true if SCM provider is task (changeset) oriented
	 */
	boolean isTaskOriented();

	/**
	 * Get attached task data for revision of Git/SVN local repository.
	 *
	 * @param repository local repository handler
	 * @param revision revision code
	 * @param fileNames modified files
	 * @return the task entries
	 * @throws ScmException
	 */
	List<ScmTaskEntry> tasks(Repo repository, String revision, String[] fileNames) throws ScmException;

	/**
	 * Get modification log of local repository.
	 *
	 * @param repository local repository handler
	 * @param fileset check out from fileset file(s)
	 * @param recursive as deep as possible checkout if true
	 * @param fromDate start date of the log
	 * @param toDate end date of the log
	 * @param branch the branch to get the log of
	 * @return list of {@link ScmChangeSet} objects, or null if hit the limit of no elements
	 * @throws ScmException
	 */
	List<ScmChangeSet> getChangeLog(Repo repository, ScmFileSet fileset, boolean recursive, Date fromDate, Date toDate, String branch) throws ScmException;

	/**
	 * Get modification log of local repository.
	 *
	 * @param repository local repository handler
	 * @param fileset check out from fileset file(s)
	 * @param recursive as deep as possible checkout if true
	 * @param fromDate start date of the log
	 * @param toDate end date of the log
	 * @param branch the branch to get the log of
	 * @param showMerges filter results to contain only commits with more than one parent (if true)
	 *        or filter to contain only commits with one or no parent (if false)
	 * @return list of {@link ScmChangeSet} objects, or null if hit the limit of no elements
	 * @throws ScmException
	 */
	List<ScmChangeSet> getChangeLog(Repo repository, ScmFileSet fileset, boolean recursive, Date fromDate, Date toDate, String branch, boolean showMerges) throws ScmException;

	/**
	 * Get modification log for repository.
	 *
	 * @param repository local repository handler
	 * @param fileSet check out from fileset file(s)
	 * @param recursive as deep as possible checkout if true
	 * @param fromDate start date of the log
	 * @param toDate end date of the log
	 * @param branch the branch to get the log of
	 * @param showMerges filter results to contain only commits with more than one parent (if true)
	 *        or filter to contain only commits with one or no parent (if false)
	 * @param withChangedFiles get the changed files as well for each commit
	 * @return list of {@link ScmChangeSet} objects
	 * @throws ScmException
	 */
	List<ScmChangeSet> getChangeLog(Repo repository, ScmFileSet fileSet, boolean recursive, Date fromDate, Date toDate, String branch,
			boolean showMerges, boolean withChangedFiles) throws ScmException;

	/**
	 * Get modification log of local repository.
	 *
	 * @param repository local repository handler
	 * @param fileset check out from fileset file(s)
	 * @param recursive as deep as possible checkout if true
	 * @param fromDate start date of the log
	 * @param toDate end date of the log
	 * @param branch the branch to get the log of
	 * @param handler the given handler which handle the modification elements
	 * @throws ScmException
	 */
	void getChangeLog(Repo repository, ScmFileSet fileset, boolean recursive, Date fromDate, Date toDate, String branch, ScmChangeLogHandler handler) throws ScmException;

	/**
	 * Get modification log of local repository.
	 *
	 * @param repository local repository handler
	 * @param fileset check out from fileset file(s)
	 * @param recursive as deep as possible checkout if true
	 * @param fromDate start date of the log
	 * @param toDate end date of the log
	 * @param branch the branch to get the log of
	 * @param handler the given handler which handle the modification elements
	 * @param withChangedFiles get the changed files as well for each commit
	 * @throws ScmException
	 */
	void getChangeLog(Repo repository, ScmFileSet fileset, boolean recursive, Date fromDate, Date toDate, String branch,
			ScmChangeLogHandler handler, boolean withChangedFiles) throws ScmException;

	/**
	 * Get Scm repository URL for this repository data object.
	 *
	 * @param repositoryDto {@link ScmRepositoryDto} to fill
	 * @param includeModuleName append the module (path inside the repository) to the URL
	 *
	 * @return string-representation of Scm repository URL
	 */
	String getScmURL(ScmRepositoryDto repositoryDto, boolean includeModuleName);

	/**
	 * Ping repository and check for availability.
	 *
	 * @param repositoryHandler
	 * @throws ScmException Throws an exception if the ping was not successful
	 */
	void ping(Repo repositoryHandler) throws ScmException;

	/**
	 * Try to create a local repository.
	 *
	 * @param localDirectory directory of the local repository
	 * @return the local repository
	 * @throws ScmException
	 */
	Repo createLocalRepository(File localDirectory) throws ScmException;

	/**
	 * Called after receiving the result of the repository creation request (create/move request).
	 *
	 * Should do cleanup on failure if necessary or it might be empty in case you don't need to do anything.
	 *
	 * @param repository
	 * @param dump the repository was created from a dump file (if true)
	 * @param userName name of the user who created the repository
	 * @throws ScmException
	 */
	void afterLocalRepositoryCreated(Repo repository, boolean dump, String userName) throws ScmException;

	/**
	 * Add objects to Scm repository.
	 *
	 * @param repositoryHandler
	 * @param fileset Add from fileset file
	 * @param recursive as deep as possible checkout if true
	 * @param message the commit message
	 * @param binary add the files as binary
	 * @throws ScmException
	 */
	void add(Repo repositoryHandler, ScmFileSet fileset, boolean recursive, String message, boolean binary) throws ScmException;

	/**
	 * Commit objects to Scm repository.
	 *
	 * @param repositoryHandler
	 * @param fileSet commit those files, null if nothing should be committed
	 * @param recursive as deep as possible if true
	 * @param message the commit message
	 * @throws ScmException
	 */
	void commit(Repo repositoryHandler, ScmFileSet fileSet, boolean recursive, String message) throws ScmException;

	/**
	 * Output the content of the specified file(s) directly to the provided OutputStream.
	 *
	 * @param repo repository
	 * @param fileSet the file(s) to display
	 * @param revision the tag, branch, or plain commit identification
	 * @param out the output stream to write source to
	 * @throws ScmException
	 */
	void cat(Repo repo, ScmFileSet fileSet, String revision, OutputStream out) throws ScmException;

	/**
	 * Capabilities of the diff implementation.
	 *
	 */
	static class DiffCapabilities {

		/** True if the diff implementation is slow */
		private boolean diffSlow;

		/** Supports diff for changeset */
		private boolean supportsDiffForChangeset;

		/** Diff output contains file names with a prefix */
		private boolean fileNameHasPrefix;

		/**
		 * Stores the three flags as given; the class has no setters, so each instance is fixed
		 * after construction.
		 */
		public DiffCapabilities(boolean diffSlow, boolean supportsDiffForChangeset, boolean fileNameHasPrefix) {
			this.diffSlow = diffSlow;
			this.supportsDiffForChangeset = supportsDiffForChangeset;
			this.fileNameHasPrefix = fileNameHasPrefix;
		}

		/**
		 * @return the diffSlow
		 */
		public boolean isDiffSlow() {
			// When true, callers can treat a diff as costly to compute for this provider.
			return diffSlow;
		}

		/**
		 * @return the supportsDiffForChangeset
		 */
		public boolean isSupportsDiffForChangeset() {
			// When false, a diff over a whole changeset is not available from this provider.
			return supportsDiffForChangeset;
		}

		/**
		 * @return the fileNameHasPrefix
		 */
		public boolean isFileNameHasPrefix() {
			// When true, file names in the diff output carry a prefix that readers of the output
			// must allow for.
			return fileNameHasPrefix;
		}

		/**
		 * Reflection lists every field, so any field added to this class appears in the output
		 * without further changes here.
		 */
		@Override
		public String toString() {
			// Prints the class name, identity and all three flags.
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * @return capabilities of the underlying diff implementation
	 */
	DiffCapabilities getDiffCapabilities();

	/**
	 * Write the diff of the given file(s) between two revisions.
	 *
	 * @param repo repository
	 * @param fileSet the file(s) to diff
	 * @param fromRevision the oldest revision to diff
	 * @param toRevision the diff end revision
	 * @param out the output stream to write the diff to
	 * @param includeHeader keep the diff header (if false, the header is removed)
	 * @param noMerges leave out merge commits if set to true
	 * @throws ScmException
	 */
	void diff(Repo repo, ScmFileSet fileSet, String fromRevision, String toRevision, OutputStream out, boolean includeHeader, boolean noMerges)
			throws ScmException;

	/**
	 * @return one of the {@link ScmProvider#NOT_SUPPORTED}, {@link ScmProvider#NOT_SUPPORTED_ON_WINDOWS}, {@link ScmProvider#NOT_INSTALLED}
	 *         or null if installed and supported
	 */
	MessageResolver isAvailable();

	/**
	 * @return true if this SCM provider can import a dump file
	 */
	boolean canImportDump();

	/**
	 * Import a dump file into an existing repository.
	 *
	 * @param repositoryRoot repository directory
	 * @param dumpFile dump file to import into repository
	 * @param progressMonitor optional progress monitor
	 * @throws ScmException
	 */
	void importDump(File repositoryRoot, File dumpFile, ProgressMonitor progressMonitor) throws ScmException;

	/**
	 * @return true if and only the provider supports distributed repositories
	 */
	boolean isDistributed();

	/**
	 * @return true if and only the provider supports branches and tags metadata
	 */
	boolean isBranchAndTagMetaSupported();

	/**
	 * Does the provider support branch/tag meta info for individual files?
     *
	 * @return true if the provider supports branch/tag meta info for individual files.
	 */
	boolean isSupportsBranchesTagsOnFileListing();

	/**
	 * @return true if branch deletion is acceptable
	 */
	boolean isBranchDeletionSupported();

	/**
	 * @return true if the provider supports sub-modules
	 */
	boolean hasSubmodulesSupport();

	/**
	 * @return true if the SCM allows writing operations
	 */
	boolean isManageable();

	/**
	 * Pushes from the source repository to the remote one.
	 */
	void push(Repo repo, ScmFileSet fileSet, String revision, boolean force) throws ScmException;

	/**
	 * Pulls from the remote repository to the source one.
	 */
	void pull(Repo repo, ScmFileSet fileSet, String revision, boolean force) throws ScmException;

	/**
	 * Checks out the set of files relocated from one URL to another.
	 * 
	 * @param repo repository
	 * @param filesToRelocate list of files to change and relocate
	 * @param recursive deep as possible if true
	 * @param newSourceUrl the new source of the repository
	 * @throws ScmException
	 */
	void relocate(Repo repo, ScmFileSet filesToRelocate, boolean recursive, String newSourceUrl) throws ScmException;

	/**
	 * Copy a path to a repository.
	 *
	 * @param repo repository
	 * @param importToPath path to import inside repository
	 * @param recursive deep as possible if true
	 * @param message the commit message
	 * @param useGlobalIgnores apply the global ignore patterns
	 * @throws ScmException
	 */
	void importFile(Repo repo, ScmFileSet importToPath, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException;

	/**
	 * Retrieves the properties on the path.
	 * 
	 * @param repo repository to get properties
	 * @param path file to get property information on
	 * @param revision the revision to query
	 * @return a map of the properties on path
	 * @throws ScmException
	 */
	public Map<String, Object> getProperties(Repo repo, ScmFileSet path, String revision) throws ScmException;

	/**
	 * Sets the property for the file specified as name to the value of
	 * value. If the value is not present, the value will not be set.
	 * 
	 * @param fileSet ScmFileSet object containing ScmFile items
	 * @param name name of the property
	 * @param recursive deep as possible if true
	 * @param properties values of the property
	 * @throws ScmException
	 */
	void setProperties(Repo repo, ScmFileSet fileSet, String name, boolean recursive, Map<String, Object> properties) throws ScmException;

	/**
	 * List local branches of a given repository.
	 *
	 * @param repoManager the SCM repository handler
     * @param scmFileSet Empty object, it doesn't mean anything.
	 * @return a list of {@link ScmSymbol} objects for the branches
	 * @throws ScmException
	 */
    List<ScmSymbol> listLocalBranches(Repo repoManager, ScmFileSet scmFileSet) throws ScmException;

	/**
	 * List local tags of a given repository.
	 *
	 * @param repoManager the SCM repository handler
     * @param scmFileSet Empty object, it doesn't mean anything.
	 * @return a list of {@link ScmSymbol} objects for the tags
	 * @throws ScmException
	 */
    List<ScmSymbol> listLocalTags(Repo repoManager, ScmFileSet scmFileSet) throws ScmException;

	/**
	 * Returns the list of available push URLs of the remote repository.
	 *
	 * @param dto the remote {@link ScmRepositoryDto}
	 * @return list of URLs
	 */
	List<String> getPushUrl(ScmRepositoryDto dto);

	/**
	 * Returns the list of available pull URLs of the remote repository.
	 *
	 * @param dto the remote {@link ScmRepositoryDto}
	 * @return list of URLs
	 */
	List<String> getPullUrl(ScmRepositoryDto dto);

	/**
	 * @return the default branch/tag from the underlying provider if requested
	 */
	String getDefaultBranchOrTag(boolean asBranch);

	/**
	 * Fork repository into (existing) new target.
	 *
	 * @param source source repository manager
	 * @param target target repository manager
	 * @throws ScmException
	 */
	void fork(Repo source, Repo target) throws ScmException;

	/**
	 * Find last common revision between two repositories on the given branch/tag name (if a distributed SCM).
	 *
	 * @param parent parent repository manager
	 * @param fork forked repository manager
	 * @param branch identifier of branch/tag for both side
	 *
	 * @return revision identifier or <code>null</code> if no common revision was found
	 *
	 * @throws ScmException
	 */
	String findLastCommonRevision(Repo parent, Repo fork, String branch) throws ScmException;

	/**
	 * Find last common revision between two repositories for the given branch/tag name.
	 *
	 * @param parent parent repository manager
	 * @param fork forked repository manager
	 * @param targetBranch target branch/tag name (in the parent)
	 * @param sourceBranch source branch/tag name (in the fork)
	 *
	 * @return revision identifier or <code>null</code> if no common revision was found
	 *
	 * @throws ScmException
	 */
	String findLastCommonRevision(Repo parent, Repo fork, String targetBranch, String sourceBranch) throws ScmException;

	/**
	 * Do a merge and commit the changes or tag the files.
	 *
	 * @param source source repository
	 * @param sourceBranchTagName source branch/tag name
	 * @param target target repository
	 * @param targetBranchTagName target branch/tag name
	 * @param lastRevision the source revision to merge (if null, the fetched head of the source branch)
	 *
	 * @param userName name of the merging user
	 * @param email e-mail address of the merging user
	 * @return
	 * @throws ScmException
	 */
	String merge(Repo source, String sourceBranchTagName, Repo target, String targetBranchTagName, String lastRevision, String userName, String email)
			throws ScmException;

	/**
	 * Find conflicted files and their associated revisions (SCN).
	 *
	 * @param source source repository
	 * @param sourceBranchTagName source branch/tag name
	 * @param target target repository
	 * @param targetBranchTagName target branch/tag name
	 * @param lastRevision the source revision to merge (if null, the fetched head of the source branch)
	 * @return
	 * @throws ScmException
	 */
	Map<String, String> findConflicts(Repo source, String sourceBranchTagName, Repo target, String targetBranchTagName, String lastRevision) throws ScmException;

	/**
	 * @param source source repository
	 * @param sourceBranchTagName source branch/tag name
	 * @param target target repository
	 * @param targetBranchTagName target branch/tag name
	 * @param sourceRevision the last common revision on the source
	 *
	 * @return <code>true</code> if and only if the source is already merged into the target
	 *
	 * @throws ScmException
	 */
	boolean isMerged(Repo source, String sourceBranchTagName, Repo target, String targetBranchTagName, String sourceRevision) throws ScmException;

	/**
	 * Get changelog between two revisions in given history
	 *
	 * @param repository local repository handler
	 * @param sourceRevision SCN of the revision in source repository
	 * @param targetRevision SCN of the revision in target repository
	 * @param branch branch name to get changelog for
	 * @param scmFileSet check out from fileset file(s)
	 * @param recursive as deep as possible checkout if true
	 * @param checkForOnly This is only needed if there is no differences between the given revisions.
	 *                      If true, a single dummy scmChangeSet will be returned to indicate that there are changes
     *
	 * @return list of {@link ScmChangeSet} objects, or null if hit the limit of no elements
	 *
	 * @throws ScmException
	 */
	List<ScmChangeSet> getChangeLogBetweenRevisions(Repo repository, String sourceRevision, String targetRevision, String branch,
                                                    ScmFileSet scmFileSet, boolean recursive, boolean checkForOnly) throws ScmException;

	/**
	 * @param repositoryManager the repository to check
	 * @return true if the repository can be forked
	 */
	boolean canFork(Repo repositoryManager);

	/**
	 * Check if a dump file is a clean one.
	 *
	 * @param file file to check
	 * @return true if the file is a clean one, false otherwise
	 */
	boolean validateDumpFile(File file) throws ScmException;

	/**
	 * Get all changes files for the refs with the provider.
	 *
	 * @param repository SCM repository
	 * @param refs message containing revision, oldrev and newrev
	 * @param path the path that is queried
	 * @param recursive list changed files recursively
	 * @return Set<ScmChangeFile> (the changelist)
	 */
	Set<ScmChangeFile> getChangedFilesForRefs(Repo repository, List<String> refs, String path, boolean recursive) throws ScmException;

	/**
	 * Returns the hash code of the last commit on the given branch.
	 *
	 * @param repository SCM repository
	 * @param branchName the branch name
	 * @param remote take the branch as tracked from the remote (if true)
	 * @param remoteName the name of the remote (used if remote is true)
	 * @return the hash code of the last commit
	 * @throws ScmException
	 */
	String getBranchHead(Repo repository, String branchName, boolean remote, String remoteName) throws ScmException;

	/**
	 * Retrieves a list of commitHashes between the given oldObjectId and
	 * newObjectId in the given branch
	 *
	 */
	List<String> getObjectIdsInRange(Repo repository, ScmFileSet fileSet, String newObjectId, String oldObjectId, String branch, boolean onlyNotMerged,
            boolean inclusive, boolean filterBranch) throws ScmException;

	/**
	 * Marks a commit as merged.
	 */
	void setMerged(Repo fork, String sourceBranch, Repo parent, String targetBranch, String firstRevision, String lastRevision) throws ScmException;

	/**
	 * Just return those commitHashes that has exactly one or no parent, those
	 * which has more than one will be discarded.
	 */
	List<String> filterChangeSetsWithTwoParents(List<String> changeSetHashCodes, Repo repo);

	/**
	 * Find the top commit hash code on a branch.
	 */
	ScmChangeSet findTopCommitOnBranch(Repo repo, String branch);

	/**
	 * Creates a new branch.
	 */
    void createBranch(File localDir, String newBranchName, String refName) throws ScmException;

	/**
	 * Just return those commitHash that are not yet ancestors of the given branch if the flag
	 * removeContained is true, otherwise just return commitHash that are ancestors.
	 */
	List<String> filterMergedObjectIds(Repo repo, List<String> commitHashes, String branch, boolean removeContained, String from) throws ScmException;

	/**
	 * Returns true when the branch/tag name is reserved (used by the provider)and prevents false naming.
	 */
	boolean isReservedName(String name);

	/**
	 * Deletes branch from repository.
	 */
	public void deleteBranch(Repo repository, String branchName) throws ScmException;

	/**
	 * Deletes tag from repository.
	 */
	public void deleteTag(Repo repository, String tagName) throws ScmException;

	/**
	 * Returns a list of branches in the repository for which hasn't been done any merge.
	 */
	List<String> findUnmergedBranches(Repo repository) throws ScmException;

	/**
	 * Returns the submodules of the given repository, used where hasSubmodulesSupport reports
	 * true.
	 */
	public List<ScmSubmodule> getSubmodules(Repo sourceManager) throws ScmException;

	/**
	 * Returns a list of {@link ScmSymbol} s containing the given commit hash.
	 */
	List<ScmSymbol> findSymbolsContainingCommit(Repo repo, String commitHash) throws ScmException;

	/**
	 * Returns a list of {@link ScmSymbol} s having at the commit hash.
	 */
	List<ScmSymbol> findSymbolsPointingToCommit(Repo repo, String commitHash) throws ScmException;

	/**
	 * Adds in-memory branch info to a list of commitHashes.
	 */
    void addBranchInfo(Repo repository, List<ScmChangeSet> changeSets) throws ScmException;

	/**
	 * Adds in-memory branch info to a list of commitHash dtos.
	 */
    void addBranchInfoToDtos(Repo repository, List<ScmChangeSetDto> scmChangeSetDtos) throws ScmException;

    /**
     * Clear cache of the SCM provider.
     */
    void clearCache();
}
