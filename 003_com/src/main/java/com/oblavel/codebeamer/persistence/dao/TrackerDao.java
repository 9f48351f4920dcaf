/*
 * Declares the persistence contract for trackers. It covers create, update, delete and reset of
 * tracker records, lookups by item, project and name, and template relationships held in a
 * GroupHierarchy. It also covers notification settings for trackers and items, tracker type
 * records and tracker reference types. Because it extends BaseDao, ReferableDao and
 * GroupHierarchyManager, an implementation must honour those inherited contracts as well. Several
 * finders come in pairs, one taking a UserDto and one without, and identifier collections are
 * typed Collection<?>, so their element types are not checked at compile time.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.GroupHierarchyManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TrackerDao extends BaseDao<TrackerDto>, ReferableDao<TrackerDto>, GroupHierarchyManager {

	public void create(TrackerDto dto);

	public void update(TrackerDto dto);

	public void delete(Integer id);

	/**
	 * Each of the four boolean flags independently selects one aspect of the tracker to reset, and
	 * the signature allows an IOException, so callers must handle it or pass it on.
	 */
	public void reset(TrackerDto dto, boolean resetLayout, boolean resetPermissions, boolean resetWorkflow, boolean resetNotifications) throws IOException;

	public TrackerDto findByItemId(Integer itemId);

	public TrackerDto findByItemId(UserDto user, Integer itemId);

	public List<TrackerDto> findByProjectId(Integer projectId);

	public List<TrackerDto> findByProjectIds(Collection<?> projectIds);

	public List<TrackerDto> findByProjectIds(UserDto user, Collection<?> projectIds);

	public TrackerDto findByNameAndProjectId(String name, Integer projectId);

	public GroupHierarchy getTrackerTemplateHierarchy();

	/**
	 * Returns the hierarchy node for one tracker id; that node type is what
	 * TrackerItemDao.updateTrackerItemsAfterTrackerLayoutChange takes as its trackerNode argument.
	 */
	public GroupHierarchy.Node getTrackerInHierarchy(Integer trackerId);

	public Integer getRootTemplateId(Integer templateId);

	public boolean isTemplateOfTracker(Integer templateId, Integer trackerId);

	public List<Integer> getTrackersUsingTemplate(Integer templateId);

	public Integer getNextTemplateId(Integer templateId);

	public List<Integer> getTemplateTrackerIds(Integer templateId);

	public Collection<Integer> getTemplateProjectIds(Integer templateId);

	public Collection<RoleDto> mapRolesToTemplateRoles(Integer templateId, Collection<RoleDto> roles);

	public List<TrackerDto> findSubscribedTrackersByUserId(UserDto user, Integer projectId, Collection<?> trackerTypeIds);

	public List<TrackerDto> findSubscribedTrackersByIds(UserDto user, Collection<?> trackerIds);

	/**
	 * setNotificationConfig returns nothing while deleteNotificationConfig returns an int, so only
	 * the removal hands a result back to the caller.
	 */
	public void setNotificationConfig(Collection<TrackerNotificationDto> notifications);

	public int deleteNotificationConfig(Collection<TrackerNotificationDto> notifications);

	public List<TrackerNotificationDto> findNotificationConfig(Integer trackerId);

	public List<TrackerNotificationDto> findNotificationConfig(UserDto user, Integer trackerId);

	/**
	 * These finders return settings grouped in a map keyed by Integer; the overload with a String
	 * eventType narrows the lookup further than the project, tracker and user id filters.
	 */
	public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(Collection<?> projectIds, Collection<?> trackerIds, Collection<?> userIds);

	public Map<Integer, List<TrackerNotificationDto>> findTrackerItemNotifications(Collection<?> projectIds, Collection<?> trackerIds, Collection<?> userIds);

	public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(String eventType, Collection<?> projectIds, Collection<?> trackerIds, Collection<?> userIds);

	/**
	 * Unlike the map-returning variants above, this one is bound to a single TrackerDto and
	 * returns a flat list for the given item and user ids.
	 */
	public List<TrackerNotificationDto> findTrackerItemNotifications(TrackerDto tracker, Collection<?> itemIds, Collection<?> userIds);

	/**
	 * The first two overloads return a list for one item, the second adding an includeRelated
	 * flag, while the third returns a single dto for one user and item id.
	 */
	public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto item);

	public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto item, boolean includeRelated);

	public TrackerNotificationDto findItemNotificationConfig(UserDto user, Integer itemId);

	/**
	 * Rows come back as String-keyed maps rather than dtos, so callers read each value by key.
	 */
	public List<Map<String, Object>> findTrackerStatsLastDays(Collection<?> projectIds);

	/**
	 * Tracker types have their own create, update, delete and find methods; updateType and
	 * deleteType return an int, whereas createType returns nothing.
	 */
	public void createType(TrackerTypeDto dto);

	public int updateType(TrackerTypeDto dto);

	public int deleteType(TrackerTypeDto dto);

	public TrackerTypeDto findTypeById(Integer id);

	public List<TrackerTypeDto> findAllTypes();

	public List<AssociationTypeDto> findTrackerReferenceTypes(Integer trackerId);

	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> usersIds);

	public void deleteNotificationsByProjectId(Integer projectId);

	public void deleteNotificationsByTrackerId(Integer trackerId);

}
