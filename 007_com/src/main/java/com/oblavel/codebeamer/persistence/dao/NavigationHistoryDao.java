package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DAO API
 *
 */
public interface NavigationHistoryDao extends BaseDao<NavigationHistoryDto> {

	/**
	 * Finds all history of all users
	 */
	@Override
	List<NavigationHistoryDto> findAll();

	/**
	 * Finds all history of all users - filter
	 */
	@Override
	List<NavigationHistoryDto> findAll(UserDto user);

	/**
	 * Finds all history of the user
	 */
	public List<NavigationHistoryDto> findByUser(UserDto user);

	/**
	 * Finds all list of recent visited pages, without the given entity (or all entities of the type if no id is given).
	 */
	public List<NavigationHistoryDto> findByUser(UserDto user, Integer excludedTypeId, Integer excludedId);

	/**
	 * Finds navigation history for the history tag: the same list as findByUser, without the entity (type and id) currently shown.
	 *
	 * @param user
	 * @return
	 */
	public List<NavigationHistoryDto> findByUserForHistoryTag(UserDto user,Integer excludedTypeId, Integer excludedId);

	/**
	 * Finds last visit of the user.
	 */
	NavigationHistoryDto findMostRecentByUser(UserDto user);

	/**
	 * Records one visit in the navigation history.
	 */
	void create(NavigationHistoryDto newHistory);

	/**
	 * delete all information about all objects
	 */
	void deleteByUser(UserDto user);

	/**
	 * delete specific track objects, mark only
	 *
	 * @param entityTypeIds
	 */
	void delete(Collection<?> entityTypeIds, Collection<?> entityIds);

	/**
	 * Will delete all history information, but keep only the history-size of information
	 *
	 * @param user
	 */
	void truncateByUser(UserDto user);

	/**
	 * In memory variables to setup the history list size to rotate
	 */
	void setHistorySize(int history);

	/**
	 * Returns the maxNumber of history kept
	 *
	 * @return
	 */
	int getHistorySize();

	/**
	 * Returns at most maxResultSize projects the user visited recently.
	 */
	List<ProjectDto> findRecentlyVisitedProjects(UserDto user, int maxResultSize);

	/**
	 * Same as the method above, but leaves out the given project.
	 */
	List<ProjectDto> findRecentlyVisitedProjects(UserDto user, Integer excludedProjectId, int maxResultSize);

	/**
	 * Returns recently visited entities grouped by project id, at most maxProjectSize projects.
	 */
	Map<Integer, List<NavigationHistoryDto>> findRecentlyVisitedEntities(UserDto user, Integer currentProjectId, int maxProjectSize);

	/**
	 * Same grouping as the method above, but the given entity is left out.
	 */
	Map<Integer, List<NavigationHistoryDto>> findRecentlyVisitedEntities(UserDto user, Integer currentProjectId, ProjectAwareDto excludedEntity, int maxProjectSize);

	/**
	 * Returns project mapped list of the user's most recently visited objects. Objects from the current project are not excluded in contrast with
	 * similarly named {@link #findRecentlyVisitedEntities(UserDto, Integer, ProjectAwareDto, int)} in this same interface. This method makes it possible
	 * to load recently visited objects even for a single project in one request.
	 *
	 * @param user
	 *            the user
	 * @param currentProjectId
	 *            the current project Identifier
	 * @param objectSize
	 * 			  the number of object that will be retrieved
	 * @param maxProjectSize
	 *            the maximum number of projects to return. The current project always allowed.
	 * @return project id mapped list of object item. All object item has all object
	 */
	Map<Integer, List<NavigationHistoryDto>> findRecentlyVisitedEntities(UserDto user, Integer currentProjectId, ProjectAwareDto excludedEntity,
			int maxProjectSize, Integer objectSize);

}
