package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.RoleMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for all tracker layout related data
 */
public interface TrackerLayoutDao extends TrackerLayoutCache {

	/**
	 * Save new tracker layout with all child lables and choice values
	 * @param trackerLayout TrackerLayoutDto to save
	 */
	void create(TrackerLayoutDto trackerLayout);

	/**
	 * Update tracker layout with all child lables and choice values
	 * @param trackerLayout TrackerLayoutDto to update
	 */
	void update(TrackerLayoutDto trackerLayout);

	/**
	 * Create tracker layout object by tracker ID
	 * @param currentUser
	 * @param trackerId TrackerDto ID which the layout should be retrieved for
	 * @return TrackerLayoutDto for the given tracker
	 */
	TrackerLayoutDto getTrackerLayout(UserDto currentUser, Integer trackerId);
	/**
	 * Variant of getTrackerLayout that also takes a userEditable flag; being a Boolean, it can be
	 * passed as null as well as true or false.
	 */
	TrackerLayoutDto getTrackerLayout(UserDto currentUser, Integer trackerId, Boolean userEditable);

	/**
	 * Create layout for a multi-project dependency widget
	 * @param currentUser
	 * @param trackerIds IDs of the trackers the layout should be retrieved for
	 * @return TrackerLayoutDto for the given trackers
	 */
	TrackerLayoutDto getMultiLayout(UserDto currentUser, Collection<?> trackerIds);

	/**
	 * Create layout containing only the sytem fields as {@code TrackerLayoutLabelDto} content linked to a given status
	 *
	 * @param currentUser the requested user
	 * @param trackerId the id of the tracker
	 * @param statusTypeId The status to be returned
	 */
	TrackerLayoutDto getStatusLayout(final UserDto currentUser, final Integer trackerId, final Integer statusTypeId);

	/**
	 * Create layout containing only the sytem fields as {@code TrackerLayoutLabelDto} content, with trackerId
	 *
	 * @param currentUser the requested user
	 * @param trackerId  the ID of the tracker
	 * @param referringTrackerProjectsIds the collector.
	 */
	TrackerLayoutDto getReferringIssuesLayout(final UserDto currentUser, final Integer trackerId, final Set<String> referringTrackerProjectsIds);

	/**
	 * Set configured choice options for the given tracker field.
	 * 
	 * @param trackerField
	 * @param newChoiceOptions
	 */
	void setTrackerFieldChoices(TrackerLayoutLabelDto trackerField,
			Collection<? extends TrackerChoiceOptionDto> newChoiceOptions);

	/**
	 * Store all the given choice options rows into the database for TrackerFields of a given Tracker(s).
	 * @param trackerFieldChoices Choice values for trackers and tracker fields
	 */
	void setChoiceOptions(Collection<? extends TrackerChoiceOptionDto> trackerFieldChoices);

	/**
	 * Delete all choice option records by tracker ID
	 * 
	 * @param trackerId
	 */
	void deleteChoiceOptionsByTracker(Integer trackerId);

	/**
	 * Fetch all choiceOption objects by tracker for the given status field, by tracker ID
	 * @param trackerId
	 */
	List<TrackerChoiceOptionDto> findStatusOptionsByTracker(Integer trackerId);

	/**
	 * Fetch all choiceOption objects by tracker, by tracker ID
	 * @param trackerId
	 */
	List<TrackerChoiceOptionDto> findChoiceOptionsByTracker(Integer trackerId);

	/**
	 * Fetch all choiceOption objects by tracker and label
	 * @param trackerId
	 * @param labelId
	 */
	List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(Integer trackerId, Integer labelId);

	/**
	 * Collect tracker choice options into a map where the key is the fieldId, and the value is a map
	 * with valueId as a key, and TrackerChoiceOptionDto containing valueId, projectId and trackerId as a value
	 * @param cachedTracker tracker which has the choice options
	 * @return map containing choice options by fieldId
	 */
	Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto cachedTracker);

	/**
	 * Get clones of layout labels mapped by templates
	 * @param templateId ID of the tracker template to map against
	 * @param trackerLayout TrackerLayoutDto object to map fields for
	 * @return Map of tracker layout templates as keys and coresponding tracker layouts as values
	 */
	Map<TrackerLayoutLabelDto,TrackerLayoutLabelDto> getFieldMapping(Integer templateId, TrackerLayoutDto trackerLayout);

	/**
	 * Get clones of choice options mapped by templates
	 * @param cachedTracker TrackerDto object for which the choice values should be mapped
	 * @param trackerFields TrackerLayoutLabelDto fields for the given tracker, containing references to template fields
	 * @param templateChoiceValues Mappings of project/tracker choice value IDs
	 * @return Map of template choice values
	 */
	Map<Integer,Map<Integer,Integer>> getChoiceValueMapping(TrackerDto cachedTracker,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> trackerFields,
			Map<Integer,Map<Object,TrackerChoiceOptionDto>> templateChoiceValues);

	/**
	 * Update default values for a tracker (specified by trackerId) from the given layoutLabels.
	 * @param trackerId Target tracker's id
	 * @param layoutLabels
	 */
	void setDefaultValues(Integer trackerId, Collection<TrackerLayoutLabelDto> layoutLabels);

	/**
	 * Update default values for a tracker's given roleId (specified by trackerId) from the given layoutLabels.
	 * @param trackerId
	 * @param roleId
	 * @param layoutLabels
	 */
	void setDefaultValues(Integer trackerId, Integer roleId, Collection<TrackerLayoutLabelDto> layoutLabels);

	/**
	 * Set permissions and default values for all fields in a collection
	 * @param trackerId ID of the tracker whose permissions to set
	 * @param fields Collection of TrackerLayoutLabelDto objects for fields whose permissions to set
	 */
	void setPermissions(Integer trackerId, Collection<TrackerLayoutLabelDto> fields);

	/**
	 * Set permissions for fields for a given role (specified by trackerId and roleId).
	 * @param trackerId Specifies the tracker whose permissions needs to be set.
	 * @param roleId Specifies the role whose permissions is configured for the given tracker.
	 * @param fields Collection of TrackerLayoutLabelDto objects for fields whose permissions to set
	 */
	void setPermissions(Integer trackerId, Integer roleId,
			Collection<TrackerLayoutLabelDto> fields);

	/**
	 * fetch TrackerLayoutLabelDto objects for all fields of a tracker with role specific and role independent permission values set
	 * @param trackerId
	 * @return collection of TrackerLayoutLabelDto objects for all fields of given tracker with role specific and role independent permission values set
	 */
	Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId);
	/**
	 * Variant of findPermissionsByTracker narrowed by roleId; the overload below additionally
	 * narrows by the user's roles.
	 */
	Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer roleId);

	/**
	 * fetch TrackerLayoutLabelDto object for all fields of a tracker with role specific and role independent permission values for user roles set
	 * @param trackerId
	 * @param roleId
	 * @param userRoles
	 * @return collection of TrackerLayoutLabelDto objects for all fields of given tracker with role specific and role independent permission values for user roles set
	 */
	Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer roleId,
			Collection<RoleDto> userRoles);

	/**
	 * Fetch all field permissions for all fields of a tracker with all workflow states as a collection of TrackerFieldAccessPermissionDto objects
	 * @param trackerId
	 * @return Collection of TrackerFieldAccessPermissionDto objects for all fields of a tracker with all workflow states
	 */
	Collection<TrackerFieldAccessPermissionDto> getFieldPermissions(
			Integer trackerId);
	/**
	 * Fetch field permissions for all fields of a tracker with specified state and userRoles as a collection of TrackerFieldAccessPermissionDto objects
	 * @param trackerId
	 * @param stateId
	 * @param userRoles
	 * @return Collection of TrackerFieldAccessPermissionDto objects for all fields of a tracker with specified state and userRoles
	 */
	Collection<TrackerFieldAccessPermissionDto> getFieldPermissions(
			Integer trackerId, Integer stateId, Collection<RoleDto> userRoles);

	/**
	 * Fetch all parent permissions for a tracker with all workflow states as a collection of TrackerFieldAccessPermissionDto objects
	 * @param trackerId
	 * @return Collection of TrackerFieldAccessPermissionDto objects for all fields of a tracker with all workflow states
	 */
	Collection<TrackerFieldAccessPermissionDto> getParentPermissions(
			Integer trackerId);

	/**
	 * Fetch all parent permissions for a tracker from a specific state as a collection of TrackerFieldAccessPermissionDto objects
	 * @param trackerId
	 * @param stateId
	 * @return Collection of TrackerFieldAccessPermissionDto objects for the given tracker and state
	 */
	Collection<TrackerFieldAccessPermissionDto> getParentPermissions(
			Integer trackerId, Integer stateId);

	/**
	 * Transform a given fieldAccessRestriction collection containing role specific permissions such that the roles are transformed with the given roleMapper
	 * @param fieldAccessRestrictions
	 * @param roleMapper
	 * @return  Collection of TrackerFieldAccessPermissionDto objects containing role specific permissions where the roles are according to the given roleMapper
	 */
	Collection<TrackerFieldAccessPermissionDto> mapFieldAccessPermissions(
			Collection<TrackerFieldAccessPermissionDto> fieldAccessRestrictions,
			RoleMapper roleMapper);

	/**
	 * Group a given collection of tracker field state restrictions by fields and then by selected and read-only
	 *
	 * @param fieldStateRestrictions unsorted tracker teste and restriction values
	 * @return the grouped restriction values
	 */
	Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> groupFieldAccessPermissions(Collection<TrackerFieldAccessPermissionDto> fieldStateRestrictions);

	/**
	 * Returns the list of the fields of the given {@code cachedTracker} that is associated with the given {@code trackerAccessPermissions}.
	 */
	Collection<TrackerLayoutLabelDto> groupTrackerAccessPermissionsByField(TrackerDto cachedTracker, Collection<TrackerFieldAccessPermissionDto> trackerAccessPermissions);

	/**
	 * Sets the given values into the database for the TrackerState specified by trackerId and stateId
	 * @param trackerId Tracker Id for specifying the tracker whose TrackerState needs to be set
	 * @param stateId Id of the TrackerState which needs to be set
	 * @param enabled boolean value. If true, the TrackerState specified by trackerId and stateId will be enabled, a false value will disable the TrackerState
	 * @param defaultFields collection of TrackerLayoutLabelDto objects which specifies default field value settings for the new and active field settings for the existing state
	 */
	void setStatusConfig(Integer trackerId, Integer stateId, boolean enabled,
			Collection<TrackerLayoutLabelDto> defaultFields);

	/**
	 * Copy layout and field restrictions from template tracker
	 * @param trackerId ID of a tracker to apply template to
	 * @param templateId ID of the tracker to get layout from
	 * @param layoutDto New layout object
	 * @param choiceMapping Mappings of project/tracker choice value IDs
	 * @param layoutFields
	 */
	void copyLayoutData(Integer trackerId, Integer templateId, TrackerLayoutDto layoutDto,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceMapping,
			Collection<TrackerLayoutLabelDto> layoutFields);

	/**
	 * Update data in display set and filter set by tracker where the idTemplate will be replaced with tracker id
	 * @param trackerId ID of a tracker to apply template to
	 * @param newReferenceFilterValues new referred layout fields
	 */
	void setReferenceFilters(Integer trackerId, Collection<TrackerLayoutLabelDto> newReferenceFilterValues);

	/**
	 * Copies field permissions from the given srcTrackerId to destTrackerId
	 * @param srcTrackerId
	 * @param destTrackerId
	 * @param roleId
	 */
	void copyTrackerFieldPermission(Integer srcTrackerId, Integer destTrackerId, Integer roleId);

	/**
	 * Collects the trackers where the given {@code userId} user has read or write access permission (based on the value of writable param) on the field specified by {@code fieldId}.
	 */
	Set<Integer> findTrackerIdsWhereUserHasFieldPermission(UserDto user, Integer userId, Integer trackerId, Integer fieldId, Boolean writable, Boolean isReferredField);

	/**
	 * Find all restrictions that refer to the give field
	 * @param referredTrackerId Id of the tracker the field is owned
	 * @param fieldId Id of the field
	 * @return All referring filters
	 */
	List<TrackerFieldReferenceFilterDto> findReferringTrackerFields(Integer referredTrackerId, Integer fieldId);

	/**
	 * Get all the fields that restrictions are bound to referenceFilter.
	 *
	 * The map contains trackerId and the field ids bound for each referredField.
	 *
	 * @param referredTrackerId the id of the referred tracker
	 * @return the map containing the referred fields as key and the tracker ids and fieldIds as value. { <referenceFieldId_referenceTrackerId> : {<tracker1Id>: [<field1Id>, ...], ...}, ...}
	 */
	public Map<String, Map<Integer, List<Integer>>> findReferencingFields(Integer referredTrackerId);

	/**
	 * Get all the fields that restrictions are bound to referenceFilter for the given projects.
	 *
	 * The map contains trackerId and the field ids bound for each referredField.
	 *
	 * @return the map containing the referred fields as key and the tracker ids and fieldIds as value. { <referenceFieldId_referenceTrackerId> : {<tracker1Id>: [<field1Id>, ...], ...}, ...}
	 */
	public Map<String, Map<Integer, List<Integer>>> findReferencingFields(Collection<?> projectIds);
}
