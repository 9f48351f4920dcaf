package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * PersistenceService class for tracker views
 */
public interface TrackerViewDao extends BaseDao<TrackerViewDto>, ReferableDao<TrackerViewDto>, TrackerViewDto.PredicateFactory {

	/**
	 * create new view
	 */
	void create(TrackerViewDto view);
	/**
	 * create new view with the given layout
	 */
	void create(TrackerViewDto view, List<?> layout);

	/**
	 * Updates a tracker view without setting layout
	 * @param view TrackerViewDto to update
	 */
	void update(TrackerViewDto view);

	/**
	 * Updates a tracker view with the given layout
	 * @param view TrackerViewDto to update
	 * @param layout tracker view layout
	 */
	void update(TrackerViewDto view, List<?> layout);

	/**
	 * Deletes a tracker view
	 * @param viewId ID of a view to delete
	 */
	void delete(Integer viewId);

	/**
	 * find a view by name
	 * @param user User requesting the view
	 * @param projectId projectId requesting the view
	 * @param trackerId trackerId requesting the view
	 * @param name Name of a view to find
	 * @return found view
	 */
	TrackerViewDto findByName(UserDto user, Integer projectId, Integer trackerId, String name);

	/**
	 * Find views by name
	 * @param user User requesting the view
	 * @param projectId ProjectDto ID or requesting the view
	 * @param trackerId TrackerDto ID for requesting the view
	 * @param viewNames Collection of string view names to retrieve
	 * @return Collection of found views
	 */
	List<TrackerViewDto> findByNames(UserDto user, Integer projectId,
			Integer trackerId, Collection<String> viewNames);

	/**
	 * Get all tracker views
	 * @param user User requesting the view
	 * @return Collection of tracker view objects
	 */
	List<TrackerViewDto> findAll(UserDto user, Integer projectId, Integer trackerId);

	/**
	 * Get all tracker views for static category
	 * @param user User requesting the view
	 * @return Collection of tracker view objects
	 */
	List<TrackerViewDto> findAll(UserDto user, Integer projectId, Integer trackerId, List<Integer> categories);

	/**
	 * Returns the layout stored for the given view as a list of integers, the same layout that
	 * create and update take as a list.
	 */
	List<Integer> findLayout(TrackerViewDto view);
}
