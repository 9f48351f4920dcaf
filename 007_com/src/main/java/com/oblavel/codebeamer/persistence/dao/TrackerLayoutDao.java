package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutHistory;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

/**
 * Interface for {@link TrackerLayoutDto}
 */
public interface TrackerLayoutDao extends TrackerLayoutCache {
	/**
	 * Create a new {@link TrackerLayoutDto}
	 *
	 * @param currentUser
	 * @param currentDate
	 * @param layout
	 * @throws a RuntimeException if tracker with the given `tracker.id` does not exists, and other DB related exceptions
	 */
	public void create(UserDto currentUser, Date currentDate, TrackerLayoutDto layout);

	/**
	 * Create a new {@link TrackerLayoutDto}
	 *
	 * @param currentUser
	 * @param layout
	 * @throws a RuntimeException if tracker with the given `tracker.id` does not exists, and other DB related exceptions
	 */
	public void create(UserDto currentUser, TrackerLayoutDto layout);

	/**
	 * Update the given {@link TrackerLayoutDto} in the DB
	 *
	 * @param currentUser
	 * @param layout
	 */
	public void update(UserDto currentUser, TrackerLayoutDto layout);

	/**
	 * Update the given {@link TrackerLayoutDto} in the DB
	 *
	 * @param currentUser
	 * @param currentDate
	 * @param layout
	 */
	public void update(UserDto currentUser, Date currentDate, TrackerLayoutDto layout);

	/**
	 * Delete the layout of the given `tracker`
	 *
	 * @param currentUser
	 * @param tracker
	 */
	public void remove(UserDto currentUser, TrackerDto tracker);

	/**
	 * @deprecated does not invalidate the caches
	 */
	@Override
	@Deprecated
	public void delete(Integer trackerId);

	/**
	 * @deprecated does not invalidate the caches
	 */
	@Override
	@Deprecated
	public void delete(Collection<Integer> trackerIds);

	/**
	 * Builds one layout covering several trackers at once; the ids are an untyped collection, so
	 * callers may pass Integer ids or other forms the implementation accepts.
	 */
	public TrackerLayoutDto getMultiLayout(UserDto currentUser, Collection<?> trackerIds);

	/**
	 * Returns the layout of virtual tracker with ID -40 for the target tracker referred to by the fields.
	 */
	public TrackerLayoutDto getReferringIssuesLayout(UserDto currentUser, Integer trackerId, Set<String> references);

	/**
	 * Possible inefficient standalone method to create fields choice items at a given time for a tracker
	 *
	 * @param currentUser
	 * @param currentDate
	 * @param field
	 * @param options
	 */
	public void setTrackerFieldChoices(UserDto currentUser, Date currentDate, TrackerLayoutLabelDto field, Collection<? extends TrackerChoiceOptionDto> options);

	/**
	 * Possible inefficient standalone method to create fields choice items (reusing the whole layout)
	 * This method does not flush the given (outdated) layout in! (because acceptance test re-create layout instance)
	 *
	 * @param currentUser
	 * @param field
	 * @param options
	 */
	public void setTrackerFieldChoices(UserDto currentUser, TrackerLayoutLabelDto field, Collection<? extends TrackerChoiceOptionDto> options);

	/**
	 * Insert the given tracker field choice options into the DB.
	 * The target tracker would be taken from the first item in the collection.
	 *
	 * @param currentUser
	 * @param currentDate
	 * @param options
	 * @throws IllegalArgumentException if some of the options are attached to different trackers.
	 */
	public void setChoiceOptions(UserDto currentUser, Date currentDate, Collection<? extends TrackerChoiceOptionDto> options);

	/**
	 * Returns the status choice options defined in the given, ordered by status
	 *
	 * @param trackerId
	 * @return the choice options in `status_id` order
	 */
	public List<TrackerChoiceOptionDto> findStatusOptionsByTracker(Integer trackerId);

	/**
	 * Returns the non-status choice options defined in the given tracker, ordered by
	 *
	 * @param trackerId
	 * @return the choice options in order by `label_id, sequence`
	 */
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTracker(Integer trackerId);

	/**
	 * Returns the choice options defined for a specific field of the given tracker, ordered by sequence
	 *
	 * @param trackerId
	 * @return the choice options in `sequence` order
	 */
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(Integer trackerId, Integer labelId);

	/**
	 * Revision-aware variant of the lookup above: options are read as they stood in the given
	 * tracker revision, not as they are now, so the result can differ from the current tracker.
	 */
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(ArtifactRevision<TrackerDto> trackerRevision, Integer labelId);

	/**
	 * @param tracker
	 * @return choice options of the given list, mapped by label and value
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto tracker);

	/**
	 * Same label-to-value-to-option map as getTrackerChoiceOptions, but reflecting the options as
	 * they were at the given time point.
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsAt(TrackerDto tracker, Date timepoint);

	/**
	 * Same map shape, but taken from the state recorded in the given baseline rather than from the
	 * live tracker.
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsInBaseline(TrackerDto tracker, Baseline baseline);

	/**
	 * Same map shape, resolved for one specific tracker revision; the outer key is the field label
	 * id, the inner key the choice value.
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerRevisionChoiceOptions(ArtifactRevision<TrackerDto> trackerRevision);

	/**
	 * Options of a single field at a time point, keyed by choice value; this is one inner map of
	 * getTrackerChoiceOptionsAt.
	 */
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionsAt(TrackerDto tracker, Integer labelId, Date timepoint);

	/**
	 * Options of a single field in the given tracker revision, keyed by choice value.
	 */
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(ArtifactRevision<TrackerDto> trackerRevision, Integer labelId);

	/**
	 * Fetch the given field's label options.
	 *
	 * @param trackerIds the tracker-IDs to use for selecting the choice options, must not contain NULL or <= 0 !
	 * @return find the choice options of the various trackers as follows: Map&lt;$trackerId, Map&lt;$labelId, Map&lt;$choiceValue, $option&gt;&gt;&gt;
	  */
	public Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> getTrackersChoiceOptions(Set<Integer> trackerIds);

	/**
	 * Compare the given layout to the pre-stored tracker layout
	 * and returns the mapping from the given layout field labels to the pre-stored tracker ones
	 *
	 * @param trackerId
	 * @param layout
	 * @return field mapping from the given layout to the pre-stored tracker-layout labels, the labels are compared based on their name
	 */
	public Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getFieldMapping(Integer trackerId, TrackerLayoutDto layout);

	/**
	 * Compare the choice options currently existing in the tracker with the given layout options
	 * both of them are sorted by sequence, now, we create mapping between them, and replace the child's values with the parent's values
	 * by this way, the values never change, and only the labels get replaced without a hassle!
	 *
	 * Sample input:
	 * trackerId: 51                     # example: 3402 (codeBeamer tracker ID)
	 * layout: a tracker layout instance # example of field status, with this options: Closed, Open, New, where 'Open' is the default choice value
	 *
	 * Sample output:                          # example represents 3402 mapping on import, when all transitions are in place, anything is 'automatically' imported
	 * Map (
	 *    Status -> (                          # mapping of choice options of different fields, indexed by 'field label-id' (Status default field label id is: 51)
	 *       99 -> 99,                         # mapping of choice option children, indexed by 'choiceSetting id' -- it seems, there are always 1-1 mapping in, when options are sorted by 'id'
	 *       102 -> 103,                       # number 100, 101, 104 unmapped - no parents - so these are just removed from the arrays later?
	 *       106 -> 103
	 *    )
	 * )
	 */
	public Map<Integer/* labelId */, Map<Integer, Integer/* choiceValue */>> getChoiceValueMapping(UserDto currentUser, TrackerDto newTracker,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, Map<Integer, Map<Object, TrackerChoiceOptionDto>> parentChoiceSettings);

	/**
	 * Persists the default field values of the given layout for the tracker; the overload below
	 * also takes the tracker the values are copied from.
	 */
	public void setDefaultValues(UserDto currentUser, TrackerDto tracker, TrackerLayoutDto layout, Collection<TrackerLayoutLabelDto> values);

	/**
	 * Create default field-values of layouts, and<br/>
	 * create default values for not yet existing DefaultFieldValues rows,
	 *
	 * @param tracker
	 *            The target tracker where the values will be persisted. Not necessary the parent.
	 * @param statusId
	 *            Id of the status whose default values are set.
	 * @param defaultFieldValues
	 *            The default values for the fields
	 */
	public void setDefaultValues(UserDto currentUser, TrackerDto tracker, TrackerLayoutDto layout, Integer statusId,
			Collection<TrackerLayoutLabelDto> defaultFieldValues);

	/**
	 * Persists field access permissions for the tracker, taking the field structure from the given
	 * layout.
	 */
	public void setPermissions(UserDto currentUser, TrackerDto tracker, TrackerLayoutDto layout, Collection<TrackerLayoutLabelDto> fields);

	/**
	 * Status variant: stores the field permissions of the given statusId on tracker.
	 */
	public void setPermissions(UserDto currentUser, TrackerDto tracker, Integer statusId, Collection<TrackerLayoutLabelDto> trackerAccessPermissions);

	/**
	 * Field permissions of every field in the tracker, grouped per field label.
	 */
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId);

	/**
	 * Field permissions of the tracker for one status.
	 */
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer statusId);

	/**
	 * Field permissions of the tracker for one status, restricted to the given roles.
	 */
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer statusId, Collection<RoleDto> roles);

	/**
	 * Result is nested as label id, then role id, then default permission mapped to the overloaded
	 * permission that replaces it.
	 */
	public Map<Integer/* label-ID */, Map<Integer/* role-ID */, Map<AccessPermissionDto/* default */, AccessPermissionDto/* overloaded */>>> getFieldPermissions(Integer trackerId);

	public Map<Integer/* label-ID */, Map<Integer/* role-ID */, Map<AccessPermissionDto/* default */, AccessPermissionDto/* overloaded */>>> getFieldPermissions(Integer trackerId, Integer statusId, Collection<RoleDto> roles);

	/**
	 * Same nesting as getFieldPermissions, but the permissions come from the tracker's parent
	 * rather than the tracker itself.
	 */
	public Map<Integer/* label-ID */, Map<Integer/* role-ID */, Map<AccessPermissionDto/* default */, AccessPermissionDto/* overloaded */>>> getParentPermissions(Integer trackerId);

	public Map<Integer/* label-ID */, Map<Integer/* role-ID */, Map<AccessPermissionDto/* default */, AccessPermissionDto/* overloaded */>>> getParentPermissions(Integer trackerId, Integer statusId);

	/**
	 * Get the collection of TrackerAccessPermission and group permissions by labels.
	 *
	 * @param permissions
	 * @return list of TrackerLayoutLabel with instantiated TrackePermissionUser list with permissions
	 */
	Collection<TrackerLayoutLabelDto> groupTrackerAccessPermissionsByField(TrackerDto tracker, Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> permissions);

	/**
	 * Stores the field configuration (default values and permissions) of the given statusId on
	 * tracker.
	 */
	public void setStatusConfig(UserDto currentUser, TrackerDto tracker, TrackerLayoutDto layout, Integer statusId, Collection<TrackerLayoutLabelDto> fields);

	/**
	 * Copies layout-related data from source to tracker; parentChoiceOptions has the
	 * label, value, option shape returned by getTrackerChoiceOptions.
	 */
	public void copyLayoutData(UserDto currentUser, TrackerDto tracker, TrackerDto source, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> parentChoiceOptions, Map<List<Integer>, Set<Map<Integer, String>>> trackerFieldDefaultLookupValues);

	/**
	 * Persists the reference filters attached to the given field labels of the tracker.
	 */
	public void setReferenceFilters(UserDto currentUser, TrackerDto tracker, Collection<TrackerLayoutLabelDto> labels);

	/**
	 * Copies tracker permissions from one role to another within a project, using the caller's
	 * transaction; may throw AccessRightsException if the user is not permitted.
	 */
	public void copyRoleTrackerPermissions(UserDto currentUser, TransactionStatus status, Integer projectId, Integer newRoleId, Integer oldRoleId)
			throws AccessRightsException;

	/**
	 * @param statusId
	 *                   The status whose field permissions are checked too, or null
	 * @return the tracker IDs where the user has the Field permission in one or more advanced selections
	 */
	public Set<Integer> findTrackerIdsWhereUserHasFieldPermission(UserDto currentUser, Integer projectId, Integer refFieldId, Integer statusId, Boolean visible, Boolean editable);

	/**
	 * Returns the reference filters that point at the given tracker and field id (null for all its fields).
	 */
	public List<TrackerFieldReferenceFilterDto> findReferringTrackerFields(Integer refTrackerId, Integer fieldId);

	/**
	 * Result maps base field name, then referring tracker id, to the ids of the fields in that
	 * tracker that reference fromTrackerId.
	 */
	public Map<String/* baseFieldName (status, fixed_in, etc.) */, Map<Integer/* trackerId */, List<Integer>/* fieldId */>> findReferencingFields(Integer fromTrackerId);

	/**
	 * @param trackerIds
	 * @return
	 * 		forReferringRow.get("refFieldName").get(trackerId) = [fieldLabelId, filterTypeId, refFilter.id]
	 */
	public Map<String/* fieldName */, Map<Integer, List<Integer>>> findReferencingFields(Collection<?> trackerIds);

	/**
	 * Get version history of the given tracker.
	 */
	public TrackerLayoutHistory getTrackerLayoutHistory(Integer trackerId);

	/**
	 * Drops cached layout data for the given tracker; needed because the deprecated delete methods
	 * above leave the caches untouched.
	 */
	public void clearLayoutCacheByNewTracker(Integer trackerId);

	/**
	 * Lookup for field permissions to delete; params is a query parameter map whose key is the
	 * project id.
	 */
	public List<TrackerFieldAccessPermissionDto> findTrackerLayoutPermissionsForDelete(Map<String/* projectId */, Object> params);

	/**
	 * Counterpart of the method above for status permissions, using the same parameter map.
	 */
	public List<TrackerFieldAccessPermissionDto> findTrackerStatusPermissionsForDelete(Map<String/* projectId */, Object> params);
}
