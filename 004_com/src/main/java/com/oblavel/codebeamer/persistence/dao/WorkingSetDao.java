package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;

import java.util.Collection;
import java.util.List;

/**
 * Data access object for working sets, optionally bound to a collection of projects.
 */
public interface WorkingSetDao extends BaseDao<WorkingSetDto>{

	/**
	 * Saves a new working set without projects.
	 */
	void create(WorkingSetDto workingSet);

	/**
	 * Saves a new working set together with the given projects.
	 */
	void create(WorkingSetDto workingSet,
			Collection<ProjectDto> projects);

	/**
	 * Deletes a working set by its id.
	 */
	void delete(Integer wsid);

	/**
	 * Updates a working set without changing its projects.
	 */
	void update(WorkingSetDto workingSet);

	/**
	 * Updates a working set together with the given projects.
	 */
	void update(WorkingSetDto workingSet,
			Collection<ProjectDto> projects);

	/**
	 * Get the workingSet by id.
	 *
	 * @param workingSetId workingSetId
	 * @return WorkingSet if found else null
	 */
	WorkingSetDto findById(Integer workingSetId);
	/**
	 * Get the workingSet by id for a given user, only if:
	 * <br/>
	 * `workingset.id` = ${id} AND (`workingset.user_id` IS NULL OR `workingset.user_id` = ${userId})
	 *
	 * @param cachedUser filter by user
	 * @param workingSetId workingSetId
	 * @return WorkingSet if found else null
	 */
	WorkingSetDto findById(UserDto cachedUser, Integer workingSetId);

	/**
	 * Bulk form of findById with no user filter.
	 */
	List<WorkingSetDto> findById(Collection<?> ids);
	/**
	 * Bulk form of findById that applies the same user filter as the single-id variant: only sets
	 * with no owner or owned by cachedUser.
	 */
	List<WorkingSetDto> findById(UserDto cachedUser, Collection<?> ids);

	/**
	 * Get the workingSet by name for a given user, only if:
	 * <br/>
	 * `workingset.name` = ${id} AND (`workingset.user_id` IS NULL OR `workingset.user_id` = ${userId})
	 *
	 * @param initiator filter by user
	 * @param name name filter. comparison by equals unless name starts with % then it will be considered as like
	 * @param type optional filter by working set type
	 */
	WorkingSetDto findByName(UserDto initiator, String name, Integer type);

	/**
	 * Get the WorkingSetDto items for a given user.
	 *
	 * @param cachedUser filter by user
	 * @param activeOnly (optional) if active only detected, otherwise not include by active.
	 */
	List<WorkingSetDto> findByUser(UserDto cachedUser, Boolean activeOnly);

	/**
	 * Get the WorkingSetDto items for a given user.
	 *
	 * @param cachedUser filter by user
	 * @param activeOnly (optional) if active only detected, otherwise not include by active.
	 * @param type optional filter by working set type
	 */
	List<WorkingSetDto> findByUser(UserDto cachedUser, Boolean activeOnly, Integer type);

	/**
	 * Get all WorkingSetDto for given user and type.
	 * @param cachedUser user can be null, if it is then will return the public ones
	 * @param type working set type if not null, filter for that type also
	 * @return the WorkingSets for the given criteria
	 */
	List<WorkingSetDto> findAll(UserDto cachedUser, Integer type);

	/**
	 * All active working set are deactivated, regardless the project.
	 *
	 * @param cachedUser the user performed the operation
	 * @param type (optional) filter by working set type
	 */
	void deactivateAll(UserDto cachedUser, Integer type);

	/**
	 * @param workingSetId
	 * @return active items
	 */
	List<Integer> getItemIds(Integer workingSetId);

	/**
	 * @param workingSetIds
	 * @return active items
	 */
	List<Integer> getItemIds(Collection<?> workingSetIds);

	/**
	 * @param cachedUser
	 * @return list of currently active items
	 */
	List<Integer> getActivatedItemIds(UserDto cachedUser);
}
