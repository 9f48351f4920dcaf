package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmTaskEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.binding.message.MessageResolver;
import org.springframework.validation.Validator;

/**
 * Contract for one SCM type's repository handling; Repo is the provider-specific repository object
 * used by the list, getScmRepository and addBranchInfoToDtos overloads.
 */
public interface ScmRepositoryController<Repo extends ScmRepository> {

	/**
	 * Identifies the SCM type this controller handles.
	 */
	public String getType();
	
	/**
	 * Names of the repository attributes this SCM type knows about.
	 */
	public Set<String> getAttributeNames();
	
	/**
	 * Whether this SCM type makes use of the given attribute name.
	 */
	public boolean isUsing(String attrName);

	/**
	 * True for SCM types where each clone is a full repository rather than a working copy of a
	 * central one.
	 */
	public boolean isDistributed();

	/**
	 * Whether branch and tag metadata (author, date, message) can be shown for this SCM type.
	 */
	public boolean isBranchAndTagMetaSupported();
	
	/**
	 * Whether file listings can be made against a branch or tag rather than only a changeset.
	 */
	public boolean isSupportsBranchesTagsOnFileListing();

	/**
	 * Whether branches of this SCM type can be removed, as deleteBranch does.
	 */
	public boolean isBranchDeletionSupported();
	
	/** checks if this repository type can be created/deleted via the codeBeamer UI */
	public boolean isManageable();
	
	/**
	 * checks if this repository type can be used by the codeBeamer installation
	 * 
	 * @return	null if available, otherwise explaining message for user.
	 */
	public MessageResolver isAvailable();
	
	/**
	 * Whether forking applies to the given repository; canFork gives the related per-repository
	 * answer.
	 */
	public boolean isForkSupported(ScmRepositoryDto repoDto);
	
	/**
	 * Root directory under which repositories of this type are kept; the overload taking a
	 * repository resolves one repository's directory.
	 */
	public File getRepositoryDir();
	

	/**
	 * Creates the repository, optionally from a template repository.
	 */
	public void create(ScmRepositoryDto scmRepositoryDto, ScmRepositoryDto template) throws ScmException;
	
	/**
	 * Called once the local repository exists; dump tells whether it was loaded from a dump file
	 * rather than created empty.
	 */
	public void afterLocalRepositoryCreated(UserDto user, ScmRepositoryDto repo, boolean dump) throws ScmException;

	/**
	 * Applies changes from scmRepositoryDto, with persisted holding the currently stored state to
	 * compare against.
	 */
	public void update(ScmRepositoryDto scmRepositoryDto, ScmRepositoryDto persisted) throws ScmException;

	/**
	 * remove, restore and delete are separate steps, so a removed repository can still be restored
	 * until it is deleted.
	 */
	public void remove(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	public void restore(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	public void delete(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	/**
	 * Creates forked as a fork of source.
	 */
	public void fork(ScmRepositoryDto source, ScmRepositoryDto forked) throws ScmException;
	
	/**
	 * Whether the repository for the given DTO is present.
	 */
	public boolean exists(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	public void cleanUp(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	/**
	 * Loads repository content from distFile, reporting progress through progressMonitor.
	 */
	public void load(ScmRepositoryDto scmRepositoryDto, File distFile, ProgressMonitor progressMonitor) throws ScmException, IOException;

	/**
	 * Points the repository at targetUrl.
	 */
	public void relocate(ScmRepositoryDto scmRepositoryDto, String targetUrl) throws ScmException;

	/**
	 * Renames the directory oldPath in the repository to directory; declares no
	 * checked exception.
	 */
	public void renameDirectory(ScmRepositoryDto scmRepositoryDto, String directory, String oldPath);

	/**
	 * Resolves the repository directory of the given repository.
	 * @param scmRepositoryDto
	 */
	public File getRepositoryDir(ScmRepositoryDto scmRepositoryDto);
	
	/**
	 * Directory holding the repository sources, as opposed to getRepositoryDir.
	 */
	public File getRepositorySourceDir(ScmRepositoryDto scmRepositoryDto);

	/**
	 * Scans the change log starting at scanFrom, writing output to out; may throw any Exception,
	 * not only ScmException.
	 */
	public void scanChangeLog(ScmRepositoryDto scmRepositoryDto, Date scanFrom, PrintWriter out, ProgressMonitor progressMonitor) throws Exception;

	/**
	 * checkout and the update overload taking a PrintWriter write command output to out and report
	 * progress to progressMonitor.
	 */
	public void checkout(ScmRepositoryDto scmRepositoryDto, PrintWriter out, ProgressMonitor progressMonitor) throws ScmException;

	public void update(ScmRepositoryDto scmRepositoryDto, PrintWriter out, ProgressMonitor progressMonitor) throws ScmException;

	/**
	 * Checks that the repository can be reached; failure is reported by throwing ScmException.
	 */
	public void ping(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	/**
	 * Returns the names (directory listing) in the repository path.
	 * @param user
	 * @param scmRepositoryDto
	 * @param path
	 * @param branchOrTag
	 * @param page
	 * @param withDetails
	 * @return
	 */	
	public PaginatedDtoList<ScmDirEntry> list(UserDto user, ScmRepositoryDto scmRepositoryDto, String path, String branchOrTag, PaginatedDtoList<?> page, boolean withDetails) throws ScmException;
		
	/**
	 * Lists entries of fileSet at revision on the provider-level repository object.
	 */
	public List<ScmDirEntry> list(Repo repository, final ScmFileSet fileSet, boolean recursive, String revision, final boolean withDetails) throws ScmException;

	/**
	 * Returns the change log (commits) on a repository, basically the history of published changesets.
	 * @param scmRepositoryDto
	 * @param path
	 * @return
	 * @throws ScmException
	 */
	public List<ScmChangeSet> changeLog(ScmRepositoryDto scmRepositoryDto, String path, String branchOrTag, boolean includeFiles) throws ScmException;

	/**
	 * Similar to {@link #changeLog(ScmRepositoryDto, String, String, boolean) }, except it's bounded to the dates.
	 */	
	public List<ScmChangeSet> changeLog(ScmRepositoryDto scmRepositoryDto, String path, String branchOrTag, Date fromDate, Date toDate, boolean includeFiles) throws ScmException;

	/**
	 * Returns the task entries in a particular revision, filtered by paths.   
	 * @param changesetId	the SCM specific changeset identifier, e.g. Commit ID for Git, Revision for Svn, etc. 
	 * @return
	 * @throws ScmException
	 */
	public List<ScmTaskEntry> tasks(ScmRepositoryDto scmRepositoryDto, String changesetId, String[] paths) throws ScmException; 

	/**
	 * Writes the content of path at changesetId to output.
	 */
	public void cat(ScmRepositoryDto scmRepositoryDto, String path, String changesetId, OutputStream output) throws ScmException;

	/**
	 * Tells which diff options the provider supports, so callers know what diff can honor.
	 */
	public ScmProvider.DiffCapabilities getDiffCapabilities();

	/**
	 * Writes the diff of path between changesetId1 and changesetId2 to output.
	 */
	public void diff(ScmRepositoryDto scmRepositoryDto, String path, String changesetId1, String changesetId2, OutputStream output, 
			boolean includeHeader, boolean noMerges) throws ScmException;

	/** returns changed files between revision */
	public Map<ScmChangeFile, String> findCummulatedFileChangesByBranch(ScmRepositoryDto scmRepositoryDto, ScmRepositoryDto other,
			String branch, String otherBranch, String fromRevision, String toRevision, List<String> revisions) throws ScmException;

	/**
	 * Returns the repository changes as end result of a merge operation acting on a specified revision.
	 * @param r1
	 * @param pt1
	 * @param r2
	 * @param pt2
	 * @return
	 * @throws ScmException 
	 */
	public List<ScmChangeSetDto> merge(ScmRepositoryDto r1, String pt1, ScmRepositoryDto r2, String pt2, String lastRevision, String userName, String email) throws ScmException;

	/**
	 * Finds the file paths that will be modified
	 * when merging <code>fromRepository</code> branch into <code>toRepository</code> branch. 
	 * @param fromRepository	the repository to merge from
	 * @param toRepository	the repository to merge into
	 */	
	public Map<String, String> findConflicts(ScmRepositoryDto fromRepository, String fromBranch, ScmRepositoryDto toRepository,
			String toBranch, String fromRevision) throws ScmException;

	/**
	 * Copies the directory structure under sourcePath in source to targetPath in target.
	 */
	public void copyScmDirectoryStructure(ScmRepositoryDto source, ScmRepositoryDto target, String sourcePath, String targetPath) throws ScmException, IOException;

	/**
	 * Regenerates hook scripts and config files for repositories of this type.
	 */
	public void generateAllHookScriptsAndConfigFiles();

	/**
	 * Regenerates the HTTP server configuration for this SCM type.
	 */
	public void generateHttpdConf();

	/**
	 * Validator applied to repository input for this SCM type.
	 */
	public Validator getValidator();

	/**
	 * Finds the last common revision of the two branches.
	 * @param r1
	 * @param r2
	 * @param branch1
	 * @param branch2
	 * @return the last common revision, or null if there is none
	 */
	public String findLastCommonRevision(ScmRepositoryDto r1, ScmRepositoryDto r2, String branch1, String branch2) throws ScmException;
	
	/**
	 * Returns if merged already from from-branch to to-branch.
	 * @param r1
	 * @param branch
	 * @param r2
	 * @param branch2
	 * @return
	 * @throws ScmException
	 */
	public boolean isMerged(ScmRepositoryDto r1, String branch, ScmRepositoryDto r2, String branch2, String revision1) throws ScmException;

	/**
	 * Records that the merge has been made until <code>revision1</code>.  	
	 * @param r1
	 * @param branch
	 * @param r2
	 * @param branch2
	 * @param revision1
	 * @throws ScmException
	 */
	public void setMerged(ScmRepositoryDto r1, String branch, ScmRepositoryDto r2, String branch2, String revision1, String message) throws ScmException;
	
	/**
	 * Lists the changesets in given repository and branch and for the specified revision range.  
	 */
	public List<ScmChangeSetDto> findChangeSetsByBranch(ScmRepositoryDto scmRepositoryDto, String branch, String fromRevision, String toRevision, boolean includeFiles) throws ScmException;
	
	/**
	 * Returns true if the SCM repository can be forked.
	 * @param repoDto
	 * @return
	 */
	public boolean canFork(ScmRepositoryDto repoDto);
	
	/**
	 * Generates the configuration of the repository.
	 * @param repoDto
	 */
	public void generateConfiguration(ScmRepositoryDto repoDto);
	
	/**
	 * Tells whether there are changes on a particular branch since the given revision.
	 * @param repo		repository to check
	 * @param branch	branch or tag
	 * @param fromRev	start of range
	 * @return
	 * @throws ScmException
	 */
	public boolean hasChangesSince(ScmRepositoryDto repo, String branch, String fromRev) throws ScmException;
	
	/**
	 * Filters out the changesets that has already been merged from changesets
	 * @param changesets 		the changesets coming from this repo
	 * @param sourceBranch		the branch/tag/revision of the source repository (createFrom)
	 * @param targetBranch		the branch of the current repository
	 */
	public List<ScmChangeSetDto> filterMergedChangesetsByRepo(ScmRepositoryDto repository,
			List<ScmChangeSetDto> changesets, String sourceBranch, String targetBranch) throws ScmException;

	/**
	 * Whether the repository should be skipped.
	 * @param scmRepositoryDto
	 * @return
	 */
	public boolean skipRepository(ScmRepositoryDto scmRepositoryDto);

	/**
	 * Gets the default branch or tag of the repository.  
	 * @param scmRepositoryDto
	 * @return	the default branch or tag
	 */
	public String getDefaultBranchOrTag(ScmRepositoryDto scmRepositoryDto, boolean asBranch);
	
	/**
	 * Returns the list of branches in the repository
	 * @param scmRepositoryDto
	 * @return
	 * @throws ScmException
	 */
	public List<ScmSymbol> listBranches(ScmRepositoryDto scmRepositoryDto) throws ScmException;
	
	/**
	 * Returns the list of tags in the repository
	 * @param scmRepositoryDto
	 * @return
	 * @throws ScmException
	 */
	public List<ScmSymbol> listTags(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	/**
	 * Returns the topmost commit on a branch.
	 * @param scmRepositoryDto
	 * @param branchOrTag
	 * @return
	 * @throws ScmException
	 */
	public ScmChangeSetDto getTopCommitOnBranch(ScmRepositoryDto scmRepositoryDto, String branchOrTag) throws ScmException;

	/**
	 * Creates a branch on the repository
	 * @param scmRepositoryDto
	 * @param branch
	 * @param revisionOrBranch	existing branch or a revision
	 */
	public void createNewBranch(ScmRepositoryDto scmRepositoryDto, String branch, String revisionOrBranch) throws ScmException;

	/**
	 * Invalidates caches.
	 */
	public void clearCache();

	/**
	 * Returns true if the name is reserved
	 * @param name
	 * @return
	 * @throws ScmException
	 */
	public boolean isReservedName(String name) throws ScmException;

	/**
	 * Deletes a branch.
	 * @param repositoryDto
	 * @param branchOrTag  tag or branch name
	 * @throws ScmException
	 */
	public void deleteBranch(ScmRepositoryDto repositoryDto, String branchOrTag) throws ScmException;

	/**
	 * Deletes a tag.
	 * @param tag
	 * @throws ScmException
	 */
	public void deleteTag(ScmRepositoryDto repositoryDto, String tag) throws ScmException;
	
	/**
	 * Finds the unmerged branch names for particular repository.
	 * @param scmRepositoryDto
	 * @return
	 */
	public List<String> findUnmergedBranches(ScmRepositoryDto scmRepositoryDto) throws ScmException;

	/**
	 * Works on repository directories rather than DTOs; returns changeset IDs in src between the
	 * two revisions that are missing from tgt.
	 */
	public List<String> findMissingChangesets(File src, File tgt, String r1Rev1, String r2Rev2) throws ScmException;

	/**
	 * Returns the provider-level repository object; includeModuleName controls whether the source
	 * package (module) goes into its URL.
	 */
	public Repo getScmRepository(ScmRepositoryDto scmRepositoryDto, boolean includeModuleName) throws ScmException;
	
	/**
	 * Finds symbols defined for a particular revision.
	 * @param scmRepositoryDto
	 * @param revision  branch or tag name, or changeset ID 
	 * @return
	 */
	public List<ScmSymbol> findSymbols(ScmRepositoryDto scmRepositoryDto, String revision) throws ScmException;

	/**
	 * Unlike findSymbols, finds the symbols whose target is the given commit.
	 */
	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepositoryDto scmRepositoryDto, String revision) throws ScmException;

	/** true if the SCM supports submodules */
	public boolean hasSubmodulesSupport();
	
	/**
	 * Adds branch info to changesets.
	 * @param repository		repository to query
	 * @param filteredDtos		the changesets found in <code>repository</code>
	 */
	public void addBranchInfoToDtos(Repo repository, List<ScmChangeSetDto> filteredDtos) throws ScmException;

	/**
	 * Whether the module is visible for the user on the given repository.
	 */
	public boolean isVisibleModule(final ScmRepositoryManagerController.Module scmRepositoryManagerModule, UserDto uDto, ScmRepositoryDto dto);

	/**
	 * Returns the list of visible SCM repository permissions.
	 * @return
	 */
	public List<ScmRepositoryPermission> getVisiblePermissions();

}
