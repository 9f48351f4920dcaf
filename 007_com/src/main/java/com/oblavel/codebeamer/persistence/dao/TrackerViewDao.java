package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * Interface for {@link TrackerViewDto}
 *
 */
public interface TrackerViewDao extends BaseDao<TrackerViewDto>, ReferableDao<TrackerViewDto>, TrackerViewDto.PredicateFactory {

	/**
	 * Persists a new view; unlike setTrackerViews, nothing here states that the tracker's view
	 * cache is updated.
	 */
	public void create(TrackerViewDto view);

	/**
	 * Updates a single stored view.
	 */
	public void update(TrackerViewDto view);

	/**
	 * Deletes the view with the given id on behalf of the current user.
	 */
	public void delete(UserDto currentUser, Integer id);

	/**
	 * viewTypes is varargs, so it may be given as zero, one or several view types.
	 */
	public TrackerViewDto findByName(UserDto currentUser, Integer trackerId, String name, Integer...viewTypes);

	/**
	 * Looks up several views of one tracker and group by name in a single call.
	 */
	public List<TrackerViewDto> findByNames(UserDto currentUser, Integer trackerId, Integer viewType, Collection<String> names);

	public List<TrackerViewDto> findAll(UserDto currentUser, Integer trackerId, Integer viewType);

	public List<TrackerViewDto> findAll(UserDto currentUser, Integer trackerId, Integer viewType, List<Integer> statuses);

	/**
	 * Same lookup as above, but over several groups at once.
	 */
	public List<TrackerViewDto> findAll(UserDto currentUser, Integer trackerId, List<Integer> viewTypes, List<Integer> statuses);

	/**
	 * Returns the complete list of views of the given Tracker.
	 *
	 * @param currentUser
	 * @param tracker
	 */
	public List<TrackerViewDto> getTrackerViews(UserDto currentUser, TrackerDto tracker);

	/**
	 * Remove the cached views, persist the given ones and apply the cache.
	 *
	 * @param currentUser
	 * @param tracker
	 * @param newViews
	 */
	public void setTrackerViews(UserDto currentUser, TrackerDto tracker, Collection<? extends TrackerViewDto> newViews);

	/**
	 * Remove the cached views and delete all view references stored in the DB.
	 *
	 * @param currentUser
	 * @param tracker
	 */
	public void deleteTrackerViews(UserDto currentUser, TrackerDto tracker);
}
