package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dao.impl.EntityPermissionHandler;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO for trackers. Persistence is inherited from the base DAO and reference lookup from the
 * referable DAO, and per-entity permissions come from the permission handler. The methods below
 * add project, template-hierarchy and notification queries on top of those.
 */
public interface TrackerDao extends
	BaseDao<TrackerDto>, ReferableDao<TrackerDto>, EntityPermissionHandler<TrackerDto> {

	/**
	 * Creates a new tracker in the database with the given (unsaved) trackerDto.
	 *
	 * @param trackerDto can not be null
	 */
	public void create(TrackerDto trackerDto);

	/**
	 * Updates a tracker in the data store.
	 *
	 * @param trackerDto can not be null
	 */
	public void update(TrackerDto trackerDto);

	/**
	 * Deletes tracker.
	 */
	public void delete(UserDto requestor, Integer trackerId);

	/**
	 * Resets the layout, status, choices or workflow of the specified tracker.
	 */
	public void reset(TrackerDto tracker, boolean resetLayout, boolean resetStatus, boolean resetChoices, boolean resetWorkflow)
			throws IOException;

	/**
	 * Sets default permissions for specified tracker.
	 */
	public void setDefaultPermissions(TrackerDto tracker, String changes);

	/**
	 * Sets the default permissions for the tracker.
	 *
	 * @param tracker TrackerDto tracker to set permissions for
	 * @param projectRoleIds optional project roles (or their ids) whose permissions are used to grant
	 *          access permissions, by default all project roles
	 * @param changes String optional user changes of the default permissions, as "Role A:changes;Role B:changes"
	 */
	public void setDefaultPermissions(TrackerDto tracker, Collection<?> projectRoleIds, String changes);

	/**
	 * Gets tracker access permissions which are overloaded by tracker members
	 * on tracker item, at field level for specified tracker 
	 * 
	 * @return overloaded tracker access permissions
	 */	 
	public Map<Integer, Integer> getOverloadedAccessPermissions(Integer trackerId);

	/**
	 * Gets the tracker dto which contains the specified tracker item.
	 *
	 * @param trackerItemId must be an existing tracker item id
	 * @return the tracker dto which contains the specified tracker item, return null when no tracker could be found
	 */
	TrackerDto findByItemId(Integer trackerItemId);

	/**
	 * Same as <code>findByItemId</code> except it checks the access permission of the specified user.
	 */
	TrackerDto findByItemId(UserDto user, Integer trackerItemId);

	/**
	 * Finds trackers referred by tracker items.
	 * @param fieldId the referring field. When fieldId is null, references of any field are followed.
	 * @param trackerItemIds list of tracker item ids for which the referred trackers are searched
	 * @return referred trackers by tracker items
	 */
	List<TrackerDto> findReferredTrackersByItemIds(final UserDto user, final Integer fieldId, final Collection<Integer> trackerItemIds);

	/**
	 * Gets all trackers for the given project.
	 *
	 * @param projectId tracker's project id
	 * @return list of trackers
	 */
	public List<TrackerDto> findByProjectId(Integer projectId);

	/**
	 * Gets all trackers for the given projectIdOrTrackerPRef collection.
	 * The projects could be identified by project id, path or even reference name.
	 *
	 * @param projectIds project reference path or id
	 * @return list of trackers
	 */
	public List<TrackerDto> findByProjectIds(Collection<?> projectIds);

	/**
	 * Gets all trackers for the given projects
	 *
	 * @param user         For security checks. Could be null
	 * @param projectRefs  sanitized collection of project identifiers, could be inner reference, path or name.
	 *                     Integers []include, as well as String[] includes are both accepted when
	 *                     learning trackers for projects
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjectIds(UserDto user, Collection<?> projectRefs);

	/**
	 * Get the accessible trackers for the given projects.
	 *
	 * @param user              for security checks. Could be null
	 * @param projects          collection of project identifiers, could be path, name or inner reference. Referred projects
	 *                          have to be existing.
	 * @param kind null for trackers and CMDB categories, true for categories only, false for trackers only.
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind);

	/**
	 * Get the accessible trackers for the given projects.
	 *
	 * @param user         for security checks. Could be null
	 * @param projects     collection of project identifiers, could be path, name or inner reference. Accepts
	 *                     Integer as well as String identifiers.
	 * @param kind null for trackers and CMDB categories, true for categories only, false for trackers only.
	 * @param visible null for all, true for visible trackers only, false for invisible trackers only
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind, Boolean visible);

	/**
	 * Get the accessible trackers for the given projects.
	 *
	 * @param user         for security checks. Could be null
	 * @param projects     collection of project identifiers, could be path, name or inner reference. Accepts
	 *                     Integer as well as String identifiers.
	 * @param kind null for trackers and CMDB categories, true for categories only, false for trackers only.
	 * @param visible null for all, true for visible trackers only, false for invisible trackers only
	 * @param onlyTopLevel true to search only in the specified projects themselves.
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind,
			Boolean visible, boolean onlyTopLevel);

	/**
	 * Get the accessible trackers for the given projects.
	 *
	 * @param user         for security checks. Could be null
	 * @param projects     collection of project identifiers, could be path, name or inner reference. Accepts
	 *                     Integer as well as String identifiers.
	 * @param kind null for trackers and CMDB categories, true for categories only, false for trackers only.
	 * @param visible null for all, true for visible trackers only, false for invisible trackers only
	 * @param onlyTopLevel true to search only in the specified projects themselves.
	 * @param showBranches whether branches are listed too
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind,
													 Boolean visible, boolean onlyTopLevel, boolean showBranches);

	/**
	 * Get the accessible trackers for the given projects.
	 *
	 * @param user              for security checks. Could be null
	 * @param projects          collection of project identifiers, could be path, name or inner reference. Referred projects
	 *                          have to be existing.
	 * @param allowedTrackerTypeIds optional, could be null. When given, the result will limited to tracker Type(s).
	 * @param visible null for all, true for visible trackers only, false for invisible trackers only
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Collection<?> allowedTrackerTypeIds, Boolean visible, boolean onlyTopLevel);

	/**
	 * Get the accessible trackers for the given projects per type.
	 *
	 * @param user              for security checks. Could be null
	 * @param projects          collection of project identifiers, could be path, name or inner reference. Referred projects
	 *                          have to be existing.
	 * @param allowedTrackerTypeIds optional, could be null. When given, the result will limited to tracker Type(s).
	 * @param visible null for all, true for visible trackers only, false for invisible trackers only
	 * @param showBranches whether branches are listed too
	 * @return collection of findByProjects accessible trackers in the given projects.
	 */
	List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Collection<?> allowedTrackerTypeIds, Boolean visible, boolean onlyTopLevel, boolean showBranches);

	/**
	 * Gets tracker ids where user has access with the specified level.
	 *
	 * @param user           user
	 * @param projectId      tracker project id
	 * @param trackerTypeIds list of tracker type ids
	 * @param visible        visible trackers, null == all
	 * @param template        template trackers, null == all
	 * @param permissions    the permissions of the user to the trackers
	 * @return list of tracker ids
	 */
	Set<Integer> findTrackerIdsWhereUserHasAccess(final UserDto user, final Integer projectId, final Collection<?> trackerTypeIds,
			final Boolean visible, final Boolean template, final int permissions);

	/**
	 * Same as {@link #findTrackerIdsWhereUserHasAccess(UserDto, Integer, Collection, Boolean, Boolean, int)}, but
	 * with additional filter can be specified as {@code showBranches}, whether the returned
	 * list should contain branches too.
	 *
	 * @param user           user
	 * @param projectId      tracker project id
	 * @param trackerTypeIds list of tracker type ids
	 * @param visible        visible trackers, null == all
	 * @param template        template trackers, null == all
	 * @param permission    the permission of the user to the trackers
	 * @param showBranches whether branches are listed too
	 * @return list of tracker ids
	 */
	Set<Integer> findTrackerIdsWhereUserHasAccess(final UserDto user, final Integer projectId, final Collection<?> trackerTypeIds,
												  final Boolean visible, final Boolean template, final int permission, final boolean showBranches);

	/**
	 * Finds trackers where the user has the specified permissions explicitly or computed from its roles.
	 *
	 * @return list of matching tracker ids
	 */
	Set<Integer> findTrackerIdsWhereUserHasPermission(final UserDto user, final Integer projectId, final Collection<?> trackerTypesIds,
			final Boolean visible, final Boolean template, final TrackerPermission... expectedPermissions);

	/**
	 * Gets all trackers of the specified tracker types in the specified project.
	 */
	List<TrackerDto> findByProjectAndTypes(UserDto user, Integer projectId, Collection<?> types);

	/**
	 * Gets all trackers of the specified tracker types from the specified list of project ids.
	 */
	public List<TrackerDto> findByProjectsAndTypes(UserDto user, Collection<?> projectIds, Collection<?> trackerTypeIds);

    /**
     * Gets all trackers of the specified tracker types from the specified list of project ids.
     */
    public List<TrackerDto> findByProjectsAndTypes(UserDto user, Collection<?> projectIds, Collection<?> trackerTypeIds, Boolean showOnlyVisible);

	/**
	 * Gets tracker with the specified name in specified project.
	 *
	 * @return null when tracker not found
	 */
	public TrackerDto findByNameAndProjectId(String trackerName, Integer projectId);

	/**
	 * Find out whether a tracker has an existing outline document or not
	 */
	public boolean hasOutline(TrackerDto tracker);

	/**
	 * Gets the root node for the model(template) hierarchy.
	 */
	NodeHierarchy getTrackerTemplateHierarchy();
	/**
	 * Returns this tracker's node in the tree from getTrackerTemplateHierarchy, so its parent
	 * template and the trackers derived from it can be walked from one place.
	 */
	NodeHierarchy.Node getTrackerInHierarchy(Integer trackerId);

	/**
	 * Gets the root template id of a branch in hierarchy.
	 *
	 * @return root id if the branch does have one, the id of the pivot tracker otherwise
	 */
	Integer getRootTemplateId(Integer trackerId);
	/**
	 * Tells whether templateId is the given tracker itself or a template anywhere above it in its
	 * template chain, not only the direct parent.
	 */
	boolean isTemplateOfTracker(Integer templateId, Integer trackerId);

	/**
	 * Gets the list of the trackers that are directly using the provided model(template) id.
	 */
	List<Integer> getTrackersUsingTemplate(Integer templateId);

	/**
	 * Returns the id of the next template in the tracker's template chain. Callers that walk the
	 * chain should be ready for a null or missing value at its end rather than assume every
	 * tracker has one.
	 */
	Integer getNextTemplateId(Integer trackerId);

	/**
	 * Returns the ids of the given tracker and of the templates above it in its template chain
	 * (only the given id when the tracker is not in the template hierarchy).
	 */
	List<Integer> getTemplateTrackerIds(Integer trackerId);

	/**
	 * Returns the ids of the projects of the given tracker and of the templates above it in its template chain.
	 */
	Collection<Integer> getTemplateProjectIds(Integer trackerId);

	/**
	 * Gets the mapper that contains tracker model names, ids of templates and their config references.
	 * Used to replace identifiers and names when exporting a modeled tracker.
	 */
	TrackerReferenceMapper getTrackerReferenceMapper(Integer trackerId);

	/**
	 *
	 * Gets all those trackers which are deleted, disabled and doesn't have a flag among specified flags.
	 *
	 * @param user User object of the person who requests data.
	 * @param projects optional projects (or their ids) to restrict the trackers to.
	 * @return Trackers of basic information.
	 */
	public List<TrackerDto> findSubscribedTrackersByUserId(UserDto user, final Integer userId, final Collection<?> projects);

    /**
     * Retrieves the tracker dtos by their ids.
     *
     * @param user User object of the person who requests data.
     */
    List<TrackerDto> findSubscribedTrackersByIds(final UserDto user, final Collection<?> trackerIds);

	/**
	 * Builds the notification settings a tracker starts with. Nothing here shows whether they are
	 * stored, so treat the result as a proposal and save it through addNotification or
	 * setTrackerNotificationConfig if it must persist.
	 */
	Collection<TrackerNotificationDto> getDefaultTrackerNotifications(final TrackerDto tracker);

	/**
	 * Stores a single notification entry. The dto itself says which tracker, item or user it
	 * belongs to, since no other argument gives that.
	 */
	void addNotification(final TrackerNotificationDto notification);

	/**
	 * Older form of whole-collection notification setup. setTrackerNotificationConfig does the
	 * same job scoped to one tracker and one user.
	 */
	@Deprecated
	void setNotificationConfig(final Collection<TrackerNotificationDto> notifications);

    /**
     * Removes the given notification entries. The returned int is the number of entries deleted,
     * so 0 means none of them existed.
     */
    int deleteNotificationConfig(final Collection<TrackerNotificationDto> notifications);

	/**
	 * Sets the notification config for the specified trackers
	 * @param trackerId the id of the tracker
	 * @param principal the user object holding the number of the user in whose behalf the config should be set
	 * @param notificationConfigList holds the notification config
	 */
	void setTrackerNotificationConfig(final Integer trackerId, final UserDto principal, final Collection<TrackerNotificationDto> notificationConfigList);

	/**
	 * Gets the notification config for the specified tracker on the behalf of specified user
	 * @param trackerId the tracker id
	 * @param principal the user the config should be obtained
	 * @return returns a collection with the config for the specified tracker
	 */
	Collection<TrackerNotificationDto> getTrackerNotificationConfig(final Integer trackerId, final UserDto principal);

	/**
	 * Gets the tracker notifications for the specified objects.
	 */
	Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(Collection<?> trackers, Collection<?> users,
			Collection<?> roles);

	/**
	 * Gets the item notifications.
	 */
	Map<Integer, List<TrackerNotificationDto>> findTrackerItemNotifications(Collection<?> items, Collection<?> users,
			Collection<?> roles);

	/**
	 * Gets the notifications for the specified objects that're of type 'type'.
	 */
	Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(final String type,
			final Collection<?> ids, final Collection<?> users, final Collection<?> roles);

	/**
	 * Gets the notification configuration for the tracker-items, which are exceptions from the default tracker config,
	 * <br>and applied on tracker level for the specified user.
	 */
	List<TrackerNotificationDto> findTrackerItemNotifications(TrackerDto tracker, UserDto user);

	/**
	 * Sets notifications for the specified item.
	 */
	void setItemNotificationConfig(TrackerItemDto item, UserDto user, Collection<TrackerNotificationDto> notificationConfigList);

	/**
	 * Gets notifications for the specified item on behalf of the specified user.
	 * <br>If no item configuration, fallback to tracker level config.
	 */
	Collection<TrackerNotificationDto> getItemNotificationConfig(TrackerItemDto item,
	                                                             UserDto user, Integer event);
	/**
	 * Same lookup as the three-argument form. When includeTracker is false, only the item's own
	 * entries may be returned. When it is true, the tracker-level fallback described above is
	 * expected to be merged in.
	 */
	Collection<TrackerNotificationDto> getItemNotificationConfig(TrackerItemDto item,
	                                                             UserDto user, Integer event, final boolean includeTracker);

	/**
	 * Each row is a column-name-to-value map covering recent days for the given trackers. The keys
	 * are set by the query behind this method, so read them from there instead of guessing them
	 * from here.
	 */
	public List<Map<String, Object>> findTrackerStatsLastDays(final Collection<?> trackerIds);

	/**
	 * Deletes the item-level notification configuration in the specified project for specified users.
	 */
	void deleteNotificationConfigByProjectIdAndUsersNotIn(final Integer projectId, final Collection<?> userIds);

	/**
	 * Deletes all notifications for the specified project, including tracker level config and item exceptions.
	 */
	void deleteNotificationsByProjectId(final Integer projectId);

	/**
	 * Deletes all notifications for the specified tracker.
	 */
	void deleteNotificationsByTrackerId(final Integer trackerId);

	/**
	 * Gets the associated trackers by the value of an attribute, aka CBQL labels.
	 *
	 * @param user          the requesting user object
	 * @param attributeName the attribute / label name
	 * @param value         the value
	 */
	List<TrackerDto> findByAttribute(UserDto user, String attributeName, String value);
	/**
	 * Shortcut of findByAttribute with the label as the attribute, looking only at the value.
	 */
	List<TrackerDto> findByLabel(UserDto user, String labelNameExpression);

	/**
	 * Result of getTrackerReferenceMapper, used to rewrite identifiers during export. It holds
	 * resources until close() is called, so callers should close it, for example in a finally
	 * block, once they have finished walking the tree.
	 */
	public interface TrackerReferenceMapper {
		void close();

		/**
		 * Top node of the model hierarchy this mapper was built for. Start from here and pass each
		 * node to getReferenceMap.
		 */
		NodeHierarchy.Node getRoot();
		/**
		 * Gives the id and name replacements to apply for one node of the hierarchy. Pass only
		 * nodes taken from getRoot() of the same mapper.
		 */
		ReferenceReplacements getReferenceMap(NodeHierarchy.Node node);
	}
}
