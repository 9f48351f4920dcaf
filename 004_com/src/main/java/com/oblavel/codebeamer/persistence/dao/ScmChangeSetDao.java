/*
 * Declares persistence for SCM change sets: single and batch writes, deletion by id or by
 * repository, finders by tracker item, revision, directory entries and filter sets, plus counts
 * and per-repository statistics. The filtered list and count methods share most of their
 * parameters, so a page from findByQuery can be sized with findChangeSetCountByQuery.
 * findChangeSetPage instead returns its results as a PaginatedDtoList.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * {@link ScmChangeSet} manipulation.
 */
public interface ScmChangeSetDao extends BaseDao<ScmChangeSetDto>, ReferableDao<ScmChangeSetDto>, IndexedDao<ScmChangeSetDto> {

    public void create(ScmChangeSetDto changeSetDto);

    public void create(Collection<ScmChangeSetDto> changeSetDtos);

    public void update(ScmChangeSetDto changeSetDto);

    public void delete(Integer id);

    /**
     * ids is a wildcard collection, so its element type is not checked at compile time;
     * deleteByRepositories takes the same form.
     */
    public void delete(Collection<?> ids);

    public void deleteByRepositoryId(Integer repositoryId);

    public void deleteByRepositories(Collection<?> repositoryIds);

    public List<ScmChangeSetDto> findByTrackerItem(UserDto loggedInUser, Integer trackerItemId, int offset, int limit);

    public List<ScmChangeSetDto> findByTrackerItems(UserDto loggedInUser, Collection<?> trackerItemIds, int offset, int limit);

    /**
     * Filters match findChangeSetCountByQuery except path, which only the count takes; order is a
     * free-form String, and the page is given as startIndex and pageSize.
     */
    public List<ScmChangeSetDto> findByQuery(Collection<?> repositoryIds, Integer trackerItemId, String author,
                                             Date fromDate, Date toDate, String branch, int startIndex, int pageSize, String order);

    /**
     * Implicitly public like every interface method; unlike findByQuery it takes project ids, a
     * single repository id and a path.
     */
    PaginatedDtoList<ScmChangeSetDto> findChangeSetPage(UserDto loggedInUser, Collection<?> projectIds,
                                                        Integer repositoryId, String author, Integer trackerItemId, Date fromDate, Date toDate, String branch, String path,
                                                        int startIndex, int pageSize);

    public Map<String, ScmChangeSetDto> findByDirEntries(UserDto loggedInUser, Integer repositoryId, String baseFolder, List<? extends ScmDirEntry> dirEntries);

    public ScmChangeSetDto findByRevision(UserDto loggedInUser, Integer repositoryId, String revision);

    /**
     * Returns a List rather than a map, so matching results back to the requested revisions is
     * left to the caller.
     */
    public List<ScmChangeSetDto> findByRevisions(UserDto loggedInUser, Integer repositoryId, Collection<String> revisions);

    public Date findLastChangeSetDateByRepository(Integer repositoryId);

    /**
     * Batch form of the single-repository overload, returning dates keyed by repository id instead
     * of one Date.
     */
    public Map<Integer, Date> findLastChangeSetDateByRepository(Collection<Integer> repositoryIds);

    /**
     * The includeDelete flag is the only input, so this count is not scoped to a project or
     * repository, unlike the two methods that follow.
     */
    public Integer findChangeSetCount(boolean includeDelete);

    public Integer findChangeSetCountByProject(Integer projectId);

    public Integer findChangeSetCountByRepository(Integer repositoryId);

    public Integer findChangeSetCountByQuery(Collection<?> repositoryIds, Integer trackerItemId, String author,
                                             Date fromDate, Date toDate, String branch, String path);

    public ScmChangeSetStatsDto findChangeSetStatsByRepository(Integer repositoryId);

    public Map<UserDto, Integer> findChangeSetStatsByRepositoryGroupedBySubmitters(Integer repositoryId);

    /**
     * @param repositoryId
     *            not null
     * @param branch
     *            not null
     * @param author
     *            can be null
     */
    public List<ScmChangeSetDto> findChangeSetsByBranch(Integer repositoryId, String branch, String path, String author, boolean includeMergeCommits);


}
