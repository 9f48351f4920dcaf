package com.oblavel.codebeamer.persistence.dao;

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

/**
 * {@link Tracker}
 */
public interface TrackerDao extends BaseDao<TrackerDto>, ReferableDao<TrackerDto>, GroupHierarchyManager {

    public void create(TrackerDto trackerDto);

    public void update(TrackerDto trackerDto);

    public void delete(Integer id);

    /**
     * Each flag chooses one part of the reset: items, attachments, history generation and the
     * workflow; it may throw IOException.
     */
    public void reset(TrackerDto trackerDto, boolean deleteItems, boolean deleteAttachments, boolean generateHistory, boolean resetWorkflow) throws IOException;

    public TrackerDto findByItemId(Integer trackerItemId);

    /**
     * Same lookup as the overload above, but for a given logged-in user.
     */
    public TrackerDto findByItemId(UserDto loggedInUser, Integer trackerItemId);

    public List<TrackerDto> findByProjectId(Integer projectId);

    public List<TrackerDto> findByProjectIds(Collection<?> projectIds);

    public List<TrackerDto> findByProjectIds(UserDto loggedInUser, Collection<?> projectIds);

    /**
     * findHistorical is a Boolean object, so callers may pass null as well as true or false.
     */
    public List<TrackerDto> findByProjects(UserDto loggedInUser, Collection<?> projectIds, Boolean findHistorical);

    /**
     * Adds a findHidden Boolean to the filter of the overload above.
     */
    public List<TrackerDto> findByProjects(UserDto loggedInUser, Collection<?> projectIds, Boolean findHistorical, Boolean findHidden);

    public List<TrackerDto> findByProjectAndTypes(UserDto loggedInUser, Integer projectId, Collection<?> trackerTypeIds);

    public List<TrackerDto> findByProjectsAndTypes(UserDto loggedInUser, Collection<?> projectIds, Collection<?> trackerTypeIds);

    /**
     * Tracker names are resolved within one project.
     */
    public TrackerDto findByNameAndProjectId(String name, Integer projectId);

    /**
     * Returns true if the given tracker has an outline.
     */
    public boolean hasOutline(TrackerDto trackerDto);

    /**
     * Loads the hierarchy of the tracker templates.
     */
    public GroupHierarchy getTrackerTemplateHierarchy();

    /**
     * Loads the internal representation of the given tracker within the template hierarchy.
     */
    public GroupHierarchy.Node getTrackerInHierarchy(Integer trackerId);

    /**
     * Returns the base template ID of the given tracker or <code>null</code> if the give tracker is not inherited or it does not exists.
     */
    public Integer getRootTemplateId(Integer trackerId);

    /**
     * Returns true if the second argument is a template of the first.
     */
    public boolean isTemplateOfTracker(Integer trackerId, Integer templateId);

    /**
     * Returns the list of tracker IDs for which the given ID is a template of.
     */
    public List<Integer> getTrackersUsingTemplate(Integer templateId);

    /**
     * Returns the ID of the next tracker in the template hierarchy of the given tracker or it returns <code>null</code>
     * if the given tracker is not part of a tracker hierarchy or it is the last one.
     *
     * !!! When using this method make sure the user has permission for all trackers, because only IDs are returned !!!
     */
    // TODO check every invocation of this method for permission checking issues
    public Integer getNextTemplateId(Integer sourceTrackerId);

    /**
     * Returns the ID list of trackers inheriting from the given tracker.
     *
     * !!! When using this method make sure the user has permission for all trackers, because only IDs are returned !!!
     */
    // TODO check every invocation point for permission checking issues
    public List<Integer> getTemplateTrackerIds(Integer trackerId);

    /**
     * Returns the set of project IDs where the given tracker must be inherited to.
     *
     * !!!  All the returned project IDs belong to projects for which the current user
     *      may or may not have access and even may or may not be active. !!!
     */
    // TODO check every invocation point for permission checking issues
    public Collection<Integer> getTemplateProjectIds(Integer trackerId);

    /**
     * Map roles to their template roles inside a project hierarchy.
     *
     * @param trackerTemplateId
     *            ID of the template tracker for templates roles
     *
     * @param roles
     *            Roles to map on their template roles
     *
     * @return Collection containing found template roles
     */
    Collection<RoleDto> mapRolesToTemplateRoles(Integer trackerTemplateId, Collection<RoleDto> roles);

    /**
     * Returns the list of trackers that the given user has subscribed to in the given projects.
     */
    public List<TrackerDto> findSubscribedTrackersByUserId(UserDto loggedInUser, Integer userId, Collection<?> projectIds);

    /**
     * Returns the list of trackers that the given user has subscribed to in the given projects using the TrackerId.
     */
    public List<TrackerDto> findSubscribedTrackersByIds(UserDto loggedInUser, Collection<?> trackerIds);

    /**
     * Notification configs are written one at a time by addNotification or as a collection by the
     * set and delete methods.
     */
    public void addNotification(TrackerNotificationDto trackerNotificationDto);

    public void setNotificationConfig(Collection<TrackerNotificationDto> trackerNotifications);

    /**
     * Returns an int, the number of configs deleted.
     */
    public int deleteNotificationConfig(Collection<TrackerNotificationDto> trackerNotifications);

    /**
     * Sets the notification configuration of one user on one tracker.
     */
    public void setTrackerNotificationConfig(TrackerDto trackerDto, UserDto userDto, Collection<TrackerNotificationDto> trackerNotifications);

    public List<TrackerNotificationDto> findNotificationConfig(Integer userId);

    public List<TrackerNotificationDto> findNotificationConfig(UserDto loggedInUser, Integer userId);

    /**
     * Results are keyed by Integer and filtered by notification types and roles.
     */
    public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(Collection<?> trackerIds, Collection<?> notifyTypes, Collection<?> roleIds);

    public Map<Integer, List<TrackerNotificationDto>> findTrackerItemNotifications(Collection<?> trackerIds, Collection<?> notifyTypes, Collection<?> roleIds);

    /**
     * Selects trackers by state rather than ID, and skips the IDs in ignoredTrackerIds.
     */
    public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(String trackerState, Collection<?> notifyTypes, Collection<?> roleIds, Collection<?> ignoredTrackerIds);

    public List<TrackerNotificationDto> findTrackerItemNotifications(TrackerDto trackerDto, Collection<?> notifyTypes, Collection<?> roleIds);

    public void setItemNotificationConfig(TrackerItemDto trackerItemDto, UserDto userDto, Collection<TrackerNotificationDto> trackerNotifications);

    public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto trackerItemDto, Integer userId);

    /**
     * The returnEffective flag picks the effective configuration over the stored one; the
     * two-argument overload omits it.
     */
    public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto trackerItemDto, Integer userId, boolean returnEffective);

    public TrackerNotificationDto findItemNotificationConfig(UserDto loggedInUser, Integer trackerItemId);

    /**
     * Each row of the result is a loose column-to-value map.
     */
    public List<Map<String, Object>> findTrackerStatsLastDays(Collection<?> trackerIds);

    public void createType(TrackerTypeDto type);

    /**
     * Update and delete return an int count, so callers can see when no type row matched.
     */
    public int updateType(TrackerTypeDto type);

    public int deleteType(TrackerTypeDto type);

    public TrackerTypeDto findTypeById(Integer id);

    public List<TrackerTypeDto> findAllTypes();

    /**
     * Removes notification configs in the project for users not in assignedMembers.
     */
    void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> assignedMembers);

    void deleteNotificationsByProjectId(Integer projectId);

    void deleteNotificationsByTrackerId(Integer trackerId);
}
