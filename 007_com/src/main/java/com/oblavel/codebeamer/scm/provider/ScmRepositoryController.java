package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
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
 * Repository-level operations that work on persisted ScmRepositoryDto records. Implementations map
 * each DTO to an ScmRepository through getScmRepository and hand the SCM work to a provider.
 */
public interface ScmRepositoryController {

	/**
	 * Same type key that the matching ScmProvider reports through getScmType().
	 */
	public String getType();

	public Set<String> getAttributeNames();

	/**
	 * Tells whether this SCM type uses the named DTO attribute, out of the names returned by
	 * getAttributeNames().
	 */
	public boolean isUsing(final String attributeName);

	public boolean isDistributed();

	public boolean isBranchAndTagMetaSupported();

	public boolean isBranchDeletionSupported();

	public boolean isManageable();

	/**
	 * Returns a MessageResolver, not a boolean; see the ScmProvider constants for the possible
	 * values.
	 */
	public MessageResolver isAvailable();

	public boolean isForkSupported(ScmRepositoryDto repoDto);

	/**
	 * Base directory of the repositories; the overload that takes a DTO returns the directory of
	 * one repository.
	 */
	public File getRepositoryDir();

	/**
	 * from is the source repository when the new one is created as a copy or fork.
	 */
	public void create(ScmRepositoryDto repoDto, ScmRepositoryDto from) throws ScmException;

	/**
	 * importOnly marks a repository whose content was imported rather than created empty.
	 */
	public void afterLocalRepositoryCreated(UserDto user, ScmRepositoryDto scmRepoDto, boolean importOnly) throws ScmException;

	/**
	 * oldRepoDto holds the state before the change, so that implementations can react to changed
	 * attributes.
	 */
	public void update(ScmRepositoryDto repoDto, ScmRepositoryDto oldRepoDto) throws ScmException;

	/**
	 * The names suggest remove can be undone with restore, while delete is final; all three take
	 * the same DTO.
	 */
	public void remove(ScmRepositoryDto repoDto) throws ScmException;

	public void restore(ScmRepositoryDto repoDto) throws ScmException;

	public void delete(ScmRepositoryDto repoDto) throws ScmException;

	public void fork(ScmRepositoryDto from, ScmRepositoryDto to) throws ScmException;

	public boolean exists(ScmRepositoryDto repoDto) throws ScmException;

	public void cleanUp(ScmRepositoryDto repoDto) throws ScmException;

	/**
	 * Also throws IOException, because the dump file is read directly.
	 */
	public void load(ScmRepositoryDto repoDto, File dumpFile, ProgressMonitor monitor) throws ScmException, IOException;

	public void relocate(ScmRepositoryDto repoDto, String newUrl) throws ScmException;

	/** rename the associated repository directory if exists */
	void renameDirectory(ScmRepositoryDto repositoryDto, String oldName, String name);

	public File getRepositoryDir(ScmRepositoryDto repoDto);

	/**
	 * Location of the source files, which may differ from getRepositoryDir(repoDto).
	 */
	public File getRepositorySourceDir(ScmRepositoryDto repoDto);

	/**
	 * Declares a plain Exception, so callers must handle any failure type. Progress text goes to
	 * out, and monitor receives status.
	 */
	public void scanChangeLog(ScmRepositoryDto repoDto, Date since, PrintWriter out, ProgressMonitor monitor) throws Exception;

	public void checkout(ScmRepositoryDto repoDto, PrintWriter out, ProgressMonitor monitor) throws ScmException;

	public void update(ScmRepositoryDto repoDto, PrintWriter out, ProgressMonitor monitor) throws ScmException;

	public void ping(ScmRepositoryDto repoDto) throws ScmException;

	/**
	 * The actor is the user on whose behalf the listing is made; paging works as in
	 * ScmProvider.list.
	 */
	public PaginatedDtoList<ScmDirEntry> list(UserDto actor, ScmRepositoryDto repoDto, String path, String revision, PaginatedDtoList<?> dtoList,
			boolean fetchDetails) throws ScmException;

	/**
	 * Same as ScmProvider.list, taking an already resolved ScmRepository instead of a DTO.
	 */
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recurse, String revision, boolean fetchDetails) throws ScmException;

	public List<ScmChangeSet> changeLog(ScmRepositoryDto repoDto, String path, String fileName, boolean fetchDetails) throws ScmException;

	/**
	 * Overload that limits the log by since and startAt; the shorter overload has no date limits.
	 */
	public List<ScmChangeSet> changeLog(ScmRepositoryDto repoDto, String path, String fileName, Date since, Date startAt, boolean fetchDetails) throws ScmException;

	public List<ScmTaskEntry> tasks(ScmRepositoryDto repoDto, String path, String[] taskPath) throws ScmException;

	public void cat(ScmRepositoryDto repoDto, String path, String fileName, OutputStream out) throws ScmException;

	public ScmProvider.DiffCapabilities getDiffCapabilities();

	/**
	 * commmonRoot is spelled this way in the signature; keep the name if the method is overridden.
	 */
	public void diff(ScmRepositoryDto repoDto, String path, String fileName, String commmonRoot, OutputStream out, boolean includeAll, boolean ignoreBlanks)
			throws ScmException;

	/**
	 * The result maps each changed file to a value per file, collected over the range between the
	 * two commit or branch bounds.
	 */
	public Map<ScmChangeFile, String> findCummulatedFileChangesByBranch(ScmRepositoryDto repoDto1, ScmRepositoryDto repoDto2, String subDir1, String subDir2, String topCommitOrBranch,
			String bottomCommitOrBranch, List<String> taskIds) throws ScmException;

	/**
	 * Returns the change sets created by the merge as persisted DTOs.
	 */
	public List<ScmChangeSetDto> merge(ScmRepositoryDto repoDto1, String subDir1, ScmRepositoryDto repoDto2, String subDir2, String topCommitOrBranch, String bottomCommitOrBranch, String message)
			throws ScmException;

	public Map<String, String> findConflicts(ScmRepositoryDto repoDto1, String branch1, ScmRepositoryDto repoDto2, String branch2, String revision) throws ScmException;

	public void copyScmDirectoryStructure(ScmRepositoryDto repoDto, ScmRepositoryDto fromRepoDto, String subDir, String fromDir) throws ScmException, IOException;

	/**
	 * Generate missing (non-existing) hook files under ".codebeamer/hooks" directory.
	 */
	public void generateAllHookScriptsAndConfigFiles();

	/**
	 * Regenerates the web-server configuration for the repositories.
	 */
	public void generateHttpdConf();

	public Validator getValidator();

	/**
	 * Each of the last two arguments may be either a revision or a branch name.
	 */
	public String findLastCommonRevision(ScmRepositoryDto repoDto1, ScmRepositoryDto repoDto2, String revOrBranch1, String revOrBranch2) throws ScmException;

	/**
	 * Check which branches of an entry repository are already merged;
	 * store that info into those repos which represent (virtual origins) 
	 * interesting branches.
	 * @param review     repo DTO of the review folder under Codebeamer
	 * @param subdir     path of the branch direcotry
	 * @param branch     branch to check for merge
	 * @param review     repo DTO of the review folder under Codebeamer
	 * @return true if merged
	 */
	public boolean isMerged(ScmRepositoryDto repoDto, String subdir, ScmRepositoryDto entryRepositoryDto, String branch, String revOrBranchName) throws ScmException;

	/**
	 * Argument order differs from isMerged: the other repository and its subdirectory come first.
	 */
	public void setMerged(ScmRepositoryDto otherRepoDto, String otherSubdir, ScmRepositoryDto myRepoDto, String subdir, String otherRevision, String reviewTitle) throws ScmException;

	/**
	 * The range runs from oldestRev to newestRev, oldest first.
	 */
	public List<ScmChangeSetDto> findChangeSetsByBranch(ScmRepositoryDto repoDto, String subDir, String oldestRev, String newestRev, boolean includeRootAndgGitMetaData) throws ScmException;

	public boolean canFork(ScmRepositoryDto repositoryDto);

	public void generateConfiguration(ScmRepositoryDto existingRepoDto);

	/**
	 * Check if the given repository has changes since the specified branch/tag.
	 * 
	 * @param repositoryDto the {@link ScmRepositoryDto} to be checked
	 * @param branchOrTagName if the branch/tag does not exist in the repository, 
	 * 						  it will find the changesets since the beginning of the history.
	 * 						  Pass <code>null</code> if you need to find out if the repository is empty.
	 * @return <code>true</code> if there are changesets since the given branch
	 */
	public boolean hasChangesSince(ScmRepositoryDto repositoryDto, String branchOrTagName, String startRev) throws ScmException;

	/**
	 * Filter the ChangesetDtos by checking if they're already merged to the current repository's given branch.
	 * 
	 * @param currentRepoDto the current repo
	 * @param changeSetDtos List of changesets 
	 * 
	 * @return the List of ChangeSetDtos are already merged to the current repository's given branch.
	 */
	public List<ScmChangeSetDto> filterMergedChangesetsByRepo(ScmRepositoryDto currentRepoDto, final List<ScmChangeSetDto> changeSetDtos, final String currentSubdir, final String currentBranch)
			throws ScmException;

	/**
	 * Check if we should skip the given repository.
	 * 
	 * @param scmRepoDto the {@link ScmRepositoryDto} to be checked
	 * @return <code>true</code> if repository should be skipped
	 */
	public boolean skipRepository(ScmRepositoryDto scmRepoDto);

	/**
	 * Per-repository counterpart of ScmProvider.getDefaultBranchOrTag.
	 */
	public String getDefaultBranchOrTag(ScmRepositoryDto scmRepoDto, boolean isBranch);

	public List<ScmSymbol> listBranches(ScmRepositoryDto repo) throws ScmException;

	public List<ScmSymbol> listTags(ScmRepositoryDto repo) throws ScmException;

	/**
	 * @param repo
	 * @param branchName if null is passed, the branch in the dir is checked
	 * @return
	 * @throws ScmException
	 */
	public ScmChangeSetDto getTopCommitOnBranch(ScmRepositoryDto repo, String branchName) throws ScmException;

	/**
	 * baseRev is the revision the new branch starts from.
	 */
	public void createNewBranch(ScmRepositoryDto sourceRepo, String newBranchName, String baseRev) throws ScmException;

	/**
	 * Tells if the given name is a reserved name i.e. we cannot use it as
	 * branch name for the given SCM type.
	 * @param newBranchName
	 * @return
	 * @throws ScmException
	 */
	public boolean isReservedName(String newBranchName) throws ScmException;

	/**
	 * Delete the given branch name (git most probably)
	 * @param repoDto where the name is
	 * @param branchName the name to delete
	 * 
	 * @throws ScmException if deleteing not supported or the branch name is
	 *         itself a branch name (refers to one commit at its head)
	 */
	public void deleteBranch(ScmRepositoryDto scmRepoDto, String branchName) throws ScmException;

	/**
	 * Delete the given tag
	 * @param repoDto where the tag is
	 * @param tag the tag to delete
	 * 
	 * @throws ScmException if deleteing not supported 
	 */
	public void deleteTag(ScmRepositoryDto scmRepo, String tagName) throws ScmException;

	/**
	 * DTO counterpart of ScmProvider.findUnmergedBranches.
	 */
	public List<String> findUnmergedBranches(ScmRepositoryDto scmRepo) throws ScmException;

	/**
	 * Compare repo and branch of the given repoDto with the revision of the given revOrBranch of the SCM below targetDir and return
	 * the difference. Supposes that authors of commits to git/hg are reliable and uses author for selecting commits.
	 * (Targetdir varies by SCM type and can contain other files; as of this moment .git is part of the git tree, otherwise
	 * it needs to be filtered out.)
	 * @param revOrBranch this is a revision or branch name in the SCM under targetDir
	 * @return list of difference containing git change sets
	 */
	public List<String> findMissingChangesets(File repoDir, File targetDir, String branchName, String revOrBranch) throws ScmException;

	/**
	 * For the given repository DTO finds the corresponding SCM repository - as defined above.
	 * One point is the parsed URL.
	 * @param repositoryDto
	 * @param substituteAuth true if the authorization placeholders ($login, $password) should be replaced in the URL
	 * @return a SCM repository
	 * @throws UnsupportedOperationException
	 * @throws ScmException only when SCM authorization fails to substitute
	 */
	public ScmRepository getScmRepository(ScmRepositoryDto repositoryDto, boolean substituteAuth) throws ScmException;

	/**
	 * Get the branch and tag info for a changeset. More than one is possible because
	 * children are note deleted in the branch when a parent is.  
	 * This calculates heavily depenent on file-system and is too implementation-specific
	 * to be a part of the external interface ScmProvider.
	 * @param repositoryDto
	 * @param rev
	 * @return names of tag and branch and 
	 * @throws ScmException
	 */
	public List<ScmSymbol> findSymbols(ScmRepositoryDto repositoryDto, String revOrBranch) throws ScmException;

	/**
	 * Find which tags or branches the give revision belongs to (i.e. are its
	 * ancestors)
	 * @param rev revision, changeset ID
	 * @return list of ScmSymbol (branch, tag) names filled but author, revision, date not
	 */
	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepositoryDto repositoryDto, String rev) throws ScmException;

	/**
	 * Must agree with ScmProvider.hasSubmodulesSupport() for the same type.
	 */
	public boolean hasSubmodulesSupport();

	/**
	 * Move each repo into the date order after determining the branch from the rev (the changeset itself doesn't have it)
	 * @param repository
	 * @param sortedDtos the list to be enhanced
	 * @throws ScmException
	 */
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> sortedDtos) throws ScmException;

	/**
	 * Clears cached data held by this controller.
	 */
	public void clearCache();
}
