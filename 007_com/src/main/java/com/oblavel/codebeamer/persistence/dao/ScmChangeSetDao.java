package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * SCM Change Set data access object.
 *
 */
public interface ScmChangeSetDao
		extends BaseDao<ScmChangeSetDto>
{

	/**
	 * Store a ChangeSet on the persistence.
	 *
	 * @param changeSet the ChangeSet to store
	 */
	void create(ScmChangeSetDto changeSet);
	
	/**
	 * Store a list of ChangeSets on the persistence.
	 *
	 * @param changeSets the ChangeSets to store
	 */
	@Deprecated
	void create(Collection<ScmChangeSetDto> changeSets);

	/**
	 * Store a list of ChangeSets on the persistence.
	 *
	 * @param repository the repository of the ChangeSets
	 * @param changeSets the ChangeSets to store
	 */
	void create(ScmRepositoryDto repository, Collection<ScmChangeSetDto> changeSets);

	/**
	 * Merges the ChangeSet on the persistence.
	 *
	 * @param changeSet the ChangeSet to merge
	 */
	void update(ScmChangeSetDto changeSet);
	
	/**
	 * Merges the ChangeSets on the persistence.
	 *
	 * @param changeSets the ChangeSets to merge
	 */
	void update(Collection<ScmChangeSetDto> changeSets);

	/**
	 * Delete a ChangeSet from the persistence.
	 *
	 * @param id the Id of the Change Set to delete
	 * @param currentUser the current user
	 */
	void delete(Integer id, UserDto currentUser);

	/**
	 * Delete ChangeSets by id from the persistence.
	 *
	 * @param ids the list of Id of the Change Sets to delete
	 * @param currentUser the current user
	 */
	void delete(Collection<?> ids, UserDto currentUser);

	/**
	 * Delete the changeSets where the repository is the specified one.
	 *
	 * @param repositoryId the repository Id
	 */
	void deleteByRepositoryId(Integer repositoryId);

	/**
	 * Delete ChangeSets by repositories from the persistence.
	 *
	 * @param repositories the list of repository of Change Sets to delete
	 */
	void deleteByRepositories(final Collection<?> repositories);

	/**
	 * Lookup a Change Set by Id.
	 *
	 * @param id Id of the Change Set
	 * @return Change Set
	 */
	ScmChangeSetDto findById(Integer id);
	
	/**
	 * Lookup a Change Set by Id.
	 *
	 * @param currentUser the current user
	 * @param id Id of the Change Set
	 * @return Change Set
	 */
	ScmChangeSetDto findById(UserDto currentUser, Integer id);
	
	/**
	 * Lookup Change Sets by Ids.
	 *
	 * @param ids Ids of the Change Sets
	 * @return list of Change Set
	 */
	List<ScmChangeSetDto> findById(Collection<?> ids);
	
	/**
	 * Lookup Change Sets by Ids.
	 *
	 * @param currentUser the current user
	 * @param ids Ids of the Change Sets
	 * @return list of Change Set
	 */
	List<ScmChangeSetDto> findById(UserDto currentUser, Collection<?> ids);

	/**
	 * Finds Change Sets by Tracker Item Id.
	 *
	 * @param currentUser the current user
	 * @param trackerItemId the tracker item Id
	 */
	List<ScmChangeSetDto> findByTrackerItem(UserDto currentUser, Integer trackerItemId, int pageIndex, int pageSize);

	/**
	 * Finds Change Sets by multiple Tracker Item Ids.
	 *
	 * @param currentUser the current user
	 * @param trackerItemIds the Tracker Item Ids
	 */
	List<ScmChangeSetDto> findByTrackerItems(final UserDto currentUser, final Collection<?> trackerItemIds, final int pageIndex, final int pageSize);

	/**
	 * Find ChangeSets from the specified repository matching the specified parameters.
	 *
	 * @param changeSetIds the change sets to choose from, or null for all
	 * @param repositoryId the repository where to find
	 * @param after the earliest submit date
	 * @param before the latest submit date
	 * @param filePattern part of a changed file's path (case-insensitive)
	 * @param page the page, starts with 0
	 * @param pageSize the pageSize
	 * @param branchOrTag the branch or tag to filter
	 * @return the changes set
	 */
	List<ScmChangeSetDto> findByQuery(	Collection<?> changeSetIds,
										Integer       repositoryId,
										String        userName,
										Date          after,
										Date          before,
										String        filePattern,
										int           page,
										int           pageSize,
										String        branchOrTag);

	/**
	 * Find pushed ChangeSets from the specified repositories matching the specified parameters.
	 *
	 * @param currentUser the current user
	 * @param repositoryIds the repositories where to find
	 * @param pushers the users who pushed
	 * @param fromPushDate the filter
	 * @param toPushDate the filter
	 * @return the changes set
	 */
	List<ScmChangeSetDto> findPushs(
			UserDto currentUser, Collection<?> repositoryIds, Collection<?> pushers, Date fromPushDate, Date toPushDate
	);

	/**
	 * Find last push date of a repository.
	 * @param repositoryId the id of the repository
	 * @return the latest date or null
	 */
	Date findLastPushDateByRepository(Integer repositoryId);

	/**
	 * Find last push date by repository.
	 * @param repositoryIds the ids of the repositories
	 * @return the map of repositoryId and the date (option part)
	 */
	Map<Integer, Date> findLastPushDateByRepositories(Collection<?> repositoryIds);

	/**
	 * Find pushed changes by exclusion.
	 *
	 * @param currentUser the current user
	 * @param pushedChanges this ChangeSet should be in the repository
	 * @return List of changes set
	 */
	List<ScmChangeSetDto> findPushedChangeSets(UserDto currentUser, ScmChangeSetDto pushedChanges);

	/**
	 * Find all change sets matching the query.
	 *
	 * @param currentUser the current user
	 * @param repositoryId the repository IDs
	 * @param author the author
	 * @param authorId the authorId
	 * @param changeSetIds the change sets to choose from, or null for all
	 * @param after the earliest submit date
	 * @param before the latest submit date
	 * @param filePattern part of a changed file's path (case-insensitive)
	 * @param branchOrTag the branch or tag to filter
	 * @param page the page, starts with 0
	 * @param pageSize the size of page or -1 for all
	 * @return the page matching the query
	 */
	PaginatedDtoList<ScmChangeSetDto> findChangeSetPage(UserDto currentUser, Integer repositoryId, Collection<?> changeSetIds, String author, Integer authorId, Date after, Date before, String filePattern, String branchOrTag, int page, int pageSize);

	/**
	 * Find ChangeSets for the directory entries of a directory.
	 *
	 * @param currentUser The current user
	 * @param repositoryId the repository ID
	 * @param dirname the directory of the entries
	 * @param dirEntries the directory entries
	 *
	 * @return Collection of ChangeSets
	 */
	Map<String, ScmChangeSetDto> findByDirEntries(UserDto currentUser, Integer repositoryId, String dirname, List<? extends ScmDirEntry> dirEntries);

	/**
	 * Find ChangeSets by revision id.
	 *
	 * @param currentUser the current user
	 * @param repositoryId the repository ID
	 * @param revision the revision
	 * @return the ChangeSet
	 */
	ScmChangeSetDto findByRevision(UserDto currentUser, Integer repositoryId, String revision);

	/**
	 * Find ChangeSets by revision ids.
	 *
	 * @param currentUser the current user
	 * @param repositoryId the repository ID
	 * @param revisions list of revisions
	 * @return the ChangeSet list
	 */
	List<ScmChangeSetDto> findByRevisions(UserDto currentUser, Integer repositoryId, Collection<String> revisions);

	/**
	 * Find last commit date of a repository.
	 * @param repositoryId the id of the repository
	 * @return the latest date or null
	 */
	Date findLastCommitDateByRepository(Integer repositoryId);

	/**
	 * Find last commit date by repositories.
	 * @param repositoryIds the ids of the repositories
	 * @return the map of repositoryId and the date (option part)
	 */
	Map<Integer, Date> findLastCommitDateByRepositories(Collection<?> repositoryIds);

	/**
	 * Find and return the stats about the count of the change sets.
	 *
	 * @param projectId the project
	 * @return the stats
	 */
	Integer findChangeSetCountByProject(Integer projectId);

	/**
	 * Find and return the stats about the count of the change sets.
	 *
	 * @param repoId the repository of the project
	 * @return the stats
	 */
	Integer findChangeSetCountByRepository(Integer repoId);

	/**
	 * Find and return the stats about the count of the change sets.
	 *
	 * @param changeSetIds the change sets to choose from, or null for all
	 * @param userName the author to filter
	 * @return the stats
	 */
	Integer findChangeSetCountByQuery(Collection<?> changeSetIds,
									  Integer       repositoryId,
									  String        userName,
									  Date          after,
									  Date          before,
									  String        filePattern,
									  String        branchOrTag);


	/**
	 * Find and return the stats about the change sets.
	 *
	 * @param repoId the repository of the project
	 * @return the stats
	 */
	ScmChangeSetStatsDto findChangeSetStatsByRepository(Integer repoId);

	/**
	 * Find and return the stats about the change sets.
	 *
	 * @param repoId the repository of the project
	 * @return the stats, the key is the user which commited and the value is the count of commits and its changed files
	 */
	Map<UserDto, Integer> findChangeSetStatsByRepositoryGroupedBySubmitters(Integer repoId);

	/**
	 * Find the lates tracker item id of the change set list.
	 *
	 * @param changeSetIds the change set ids
	 * @return the map of the change set id and tracker item id
	 */
	Map<Integer, Integer> findChangeIntegrationId(Collection<?> changeSetIds);

	/**
	 * Returns all revisions from the specified repository between the given tags or revisions.
	 *
	 * @param repositoryId the reposotory id
	 * @param comparedBranch the branch the revision dto belongs
	 * @param lastCommonRevision the last commit in common with the other branch, where the result starts; must not be empty
	 * @param lastRevision the last commit, null means HEAD
	 * @return list of commits between the given tags
	 */
	List<ScmChangeSetDto> findChangeSetsByBranch(
			Integer repositoryId,
			String comparedBranch,
			String lastCommonRevision,
			String lastRevision,
			boolean includeFirst
	);

	/**
	 * Return the commits in the specified repository which do not contain any file change.
	 *
	 * @param currentUser the current user
	 * @param repositoryId the repository id
	 * @return list of commits without change
	 */
	List<ScmChangeSetDto> findCommitsWithoutChanges(UserDto currentUser, Integer repositoryId);

	/**
	 * @param changeSets - the changed files of the change set
	 */
	public void updateChangedFiles(List<ScmChangeSetDto> changeSets);
}
