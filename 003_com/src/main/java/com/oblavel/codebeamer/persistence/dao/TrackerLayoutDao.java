package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO for tracker layouts, choice options and field permissions. clearCache exists, so this DAO
 * keeps a cache that can be cleared.
 */
public interface TrackerLayoutDao {

	public void create(TrackerLayoutDto dto);

	public void update(TrackerLayoutDto dto);

	public void delete(Integer trackerId);

	/**
	 * Empties the layout cache.
	 */
	public void clearCache();

	public TrackerLayoutDto getBasicLayout(Integer trackerId);

	/**
	 * includeHiddenLabels is a Boolean object, so null can be passed as well as true or false.
	 */
	public TrackerLayoutDto getTrackerLayout(UserDto user, Integer trackerId, Boolean includeHiddenLabels);

	public TrackerLayoutDto getStatusLayout(UserDto user, Integer trackerId, Integer statusId, Boolean includeHiddenLabels);

	public TrackerLayoutDto getTransitionLayout(UserDto user, Integer trackerId, WorkflowTransitionDto transition, Boolean includeHiddenLabels);

	/**
	 * Resolves the layout for explicit roles instead of a user. The status and transition variants
	 * narrow it further.
	 */
	public TrackerLayoutDto findByTrackerAndRoles(Integer trackerId, Collection<RoleDto> roles, Boolean includeHiddenLabels);

	public TrackerLayoutDto findByTrackerAndStatusAndRoles(Integer trackerId, Integer statusId, Collection<RoleDto> roles, Boolean includeHiddenLabels);

	public TrackerLayoutDto findByTrackerAndTransitionAndRoles(Integer trackerId, WorkflowTransitionDto transition, Collection<RoleDto> roles, Boolean includeHiddenLabels);

	public List<TrackerLayoutLabelDto> findDefaultLayoutByTracker(Integer trackerId);

	/**
	 * Sets the choice options of one choice field. setChoiceOptions takes options without a field
	 * argument.
	 */
	public void setTrackerFieldChoices(TrackerLayoutLabelDto choiceField, Collection<TrackerChoiceOptionDto> choiceOptions);

	public void setChoiceOptions(Collection<TrackerChoiceOptionDto> choiceOptions);

	public void deleteChoiceOptionsByTracker(Integer trackerId);

	public List<TrackerChoiceOptionDto> findStatusOptionsByTracker(Integer trackerId);

	public List<TrackerChoiceOptionDto> findChoiceOptionsByTracker(Integer trackerId);

	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(Integer trackerId, Integer labelId);

	/**
	 * The outer map key is the field id. The inner map is keyed by choice value, which is typed as
	 * Object.
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto tracker);

	/**
	 * Returns the mapping between old transition field labels and new ones.
	 * The key is the same, the value is the equivalent on the given layout.
	 * Both fields must have same name, type, multiple-ness, hidden and refId.
	 *
	 * @param trackerId   the id of the tracker
	 * @param oldLayout   the old layout
	 * @return  the field mapping
	 */
	public Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getFieldMapping(Integer trackerId, TrackerLayoutDto oldLayout);

	/**
	 * Returns the mapping between old and new choice values of a single-selection field.
	 * The top level Map contains the mappings for every field. The key of the top level
	 * map is the Id of the field and the value is the mapping for the field.
	 *
	 * In the mapping of a field, the key is the choice ID of
	 * the old field and the value is the choice ID of the equivalent (new) field.
	 *
	 * The field mapping is produced by the {@link this#getFieldMapping} method.
	 *
	 * All (visible) single selection fields are included in the mapping even if there is no suitable
	 * mapping for the field. In this case the mapping contains only NO_OPTION.
	 *
	 * @param tracker  the changed tracker
	 * @param fieldMapping the field mapping
	 * @param choiceValues    choice values grouped by tracker
	 * @return
	 */
	public Map<Integer, Map<Integer, Integer>> getChoiceValueMapping(TrackerDto tracker, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValues);

	/**
	 * Sets/updates default values for the tracker fields/labels.
	 *
	 * @param trackerId the Id of the tracker.
	 * @param layoutLabels tracker fields containing default values.
	 */
	public void setDefaultValues(Integer trackerId, Collection<TrackerLayoutLabelDto> layoutLabels);

	/**
	 * Sets/updates permission for the tracker fields/labels.
	 *
	 * @param trackerId the Id of the tracker.
	 * @param fieldPermissions tracker fields containing permissions.
	 */
	public void setPermissions(Integer trackerId, Collection<TrackerLayoutLabelDto> fieldPermissions);

	/**
	 * Gets permissions which applies for every status/transition but specialized only by roles.
	 *
	 * @param trackerId the Id of the tracker.
	 * @return collection containing permissions.
	 */
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId);

	/**
	 * Gets permissions which usually applies for statuses but can be specialized for one (source) status and transition.
	 *
	 * @param trackerId the Id of the tracker.
	 * @param statusId the Id of the status. If it is NULL then the permissions are valid for the tracker and not for a status.
	 * @return collection containing permissions.
	 */
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer statusId);

	/**
	 * Gets permissions which usually applies for statuses but can be specialized for one (source) status and transition.
	 * This method improves the simple version by executing only one (main) query and filters the result in Java.
	 *
	 * @param trackerId the Id of the tracker.
	 * @param statusId the Id of the status. If it is NULL then the permissions are valid for the tracker and not for a status.
	 * @param roles
	 * @return collection containing permissions.
	 */
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer statusId, Collection<RoleDto> roles);

	/**
	 * Gets the permissions on the parent item which are used to constrain the permissions of a 'child' item.
	 * All two permission types are returned:
	 *  - ones which apply to parent's all statuses (status ID is NULL) and
	 *  - ones which have an explicit status (so they must be combined with the status of the parent at runtime!).
	 *
	 * @param parentId    the ID of the parent item.
	 * @param  parentTrackerId ID of the tracker of the parent item.
	 *
	 * @return collection containing permissions.
	 */
	public Collection<TrackerLayoutLabelDto> getParentPermissions(Integer parentId, Integer parentTrackerId);

	/**
	 * @param trackerId the Id of the tracker.
	 * @param statusId the Id of the status.
	 * @param includeClosedStatuses flag to indicate if closed statuses should be included or not.
	 * @param layoutLabels tracker layout fields.
	 * @param permissions permissions associated with the tracker layout fields.
	 */
	public void setStatusConfig(Integer trackerId, Integer statusId, boolean includeClosedStatuses, Collection<TrackerLayoutLabelDto> layoutLabels,
		Collection<TrackerLayoutLabelDto> permissions);

	/**
	 * Copy Layout data including choices options and definitions.
	 *
	 * @param sourceTrackerId source tracker Id.
	 * @param targetTrackerId target tracker Id.
	 * @param layout Tracker Layout.
	 * @param choiceOptions
	 * @param permissions
	 */
	public void copyLayoutData(Integer sourceTrackerId, Integer targetTrackerId, TrackerLayoutDto layout,
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions, Collection<TrackerLayoutLabelDto> permissions);

	/**
	 * Updates the association type of a tracker field together with its width and hidden flag.
	 */
	public void updateTrackerAssocType(String tmpField, Integer tmpf, Integer assocTypeId, Integer width, boolean hidden);

	/**
	 * Copies field definitions for same status and same field name (old and new trackers can have different field ID, must check names).
	 *
	 * Considers fields which are:
	 *  - available/installed and
	 *  - shown somewhere on the layout or
	 *  - hidden by some rule (e.g. select work item type) or
	 *  - permissions inside the tracker of the parent item
	 *
	 * So in total, they have one permission record for sure on both trackers.
	 *
	 * @param sourceTrackerId
	 * @param targetTrackerId
	 * @param sourceStatusId   status ID in both the source and target trackers.
	 */
	public void copyTrackerFieldPermission(Integer sourceTrackerId, Integer targetTrackerId, Integer sourceStatusId);

	/**
	 * Find those tracker layout where the user have an effective given permission on the given field and state.
	 *
	 * @param user
	 * @param layoutLabelId
	 * @param statusId
	 * @param fieldId
	 * @param effective
	 * @param considerWfProjectToo
	 * @return Set of tracker ids.
	 */
	public Set<Integer> findTrackerIdsWhereUserHasFieldPermission(UserDto user, Integer layoutLabelId, Integer statusId, Integer fieldId, Boolean effective, Boolean considerWfProjectToo);

}
