package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

/**
 * Interface to TrackerFieldAbstraction tables access.
 */
public interface TrackerFieldDao extends BaseDao<TrackerFieldDto>, ReferableDao<TrackerFieldDto> {

	/**
	 * Creates tracker system and custom fields for specified tracker.
	 *
	 * @param trackerFields tracker fields
	 * @param userDto current user
	 * @param defaults default values for the new fields
	 * @param permissions generated permissions
	 * @return mapping of original field id to the created new field dtos
	 * @throws Exception
	 */
	public Map<Integer, TrackerFieldDto> create(
					TransactionStatus trackerTransactionStatus,
					UserDto userDto, TrackerDto trackerDto, Collection<TrackerFieldDto> trackerFields,
					Collection<TrackerLayoutLabelDto> defaults, Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> permissions) throws Exception;

	/**
	 *
	 * Gets tracker fields of specified tracker.
	 *
	 * @param trackerId tracker id
	 * @param includingDeleted whether deleted fields are included
	 * @return map of tracker tracker id -> abstraction fields
	 */
	public Map<Integer, Integer> getTrackerFieldIds(Integer trackerId, boolean includingDeleted);

	/**
	 *
	 * Gets tracker fields of specified tracker.
	 *
	 * @param userDto of user
	 * @param trackerId tracker id
	 * @param includingDeleted whether deleted fields are included
	 * @return list of tracker fields
	 */
	public List<TrackerFieldDto> getTrackerFields(UserDto userDto, Integer trackerId, boolean includingDeleted);

	/**
	 *
	 * Gets fields of specified trackers.
	 *
	 * @param userDto of user
	 * @param trackerIds tracker ids
	 * @param includingDeleted whether deleted fields are included
	 * @return map of tracker id -> fields
	 */
	public Map<Integer, List<TrackerFieldDto>> getFieldsPerTracker(UserDto userDto, Collection<Integer> trackerIds, boolean includingDeleted);
	/**
	 *
	 * Updates jpa and jdbc fields of specified tracker.
	 *
	 * @param trackerTransactionStatus the transaction status of updating the tracker
	 * @param userDto current user
	 * @param trackerDto updated tracker
	 * @param updateTrackerTime update tracker time
	 * @throws Exception
	 */
	public void setTrackerFields(
					TransactionStatus trackerTransactionStatus,
					UserDto userDto,
					Date updateTrackerTime,
					TrackerDto trackerDto,
					Collection<TrackerLayoutLabelDto> layoutLabels,
					TrackerLayoutDto template) throws Exception;


	/**
	 * Idempotent operation which creates a map with the provided fields for fast and easy access.
	 *
	 * @return the map containing each field id - field
	 */
	Map<Integer, TrackerFieldDto> createLookupMap(Collection<? extends TrackerFieldDto> fields);

	/**
	 * Makes sure a configuration row exists for each given field of the tracker, creating the
	 * missing ones on behalf of the item owner. The returned map pairs each requested field id
	 * with the config id it ends up with, whether that row was found or created.
	 */
	Map<Integer, Integer> assureFieldConfigStubs(UserDto trackerItemOwner, TrackerDto tracker, Collection<Integer> fieldIds);

	/**
	 * Reference filters of the tracker, grouped by the id of the field they belong to. Fields
	 * without filters are left out of the map.
	 */
	Map<Integer, List<ReferenceFilterDto>> getReferenceFiltersPerField(Integer trackerId);

	/**
	 * Writes the reference filters described by the fields to the tracker, compared with the template layout. It runs
	 * inside the given transaction, so it fails or commits together with the
	 * tracker update.
	 */
	void setReferenceFilters(
					TransactionStatus transaction,
					UserDto user,
					TrackerDto tracker,
					Collection<TrackerLayoutLabelDto> fields,
					TrackerLayoutDto template);

	/**
	 * Like setReferenceFilters, but first maps the ids inside the filters through the given
	 * replacements, so that copied or imported trackers point at their own new targets.
	 */
	void redirectReferenceFilters(
	        TransactionStatus transaction,
            UserDto user,
            TrackerDto tracker,
            Collection<TrackerLayoutLabelDto> fields,
            TrackerLayoutDto template,
            ReferenceReplacements replacements);

	/**
	 * Saves allowed value combinations keyed by the list of field ids they span, in the same shape
	 * that getFieldValueCombinations(TrackerLayoutDto) returns. In each combination, field ids map
	 * to value strings. Combinations inherited from the template tracker (templateId) are not stored again.
	 */
	void setFieldValueCombinations(
					TransactionStatus transaction,
					UserDto user,
					TrackerDto tracker,
					Integer templateId,
					final Map<List<Integer>, Set<Map<Integer, String>>> fieldValueCombinationsMap);

	/**
	 * Layout-based form that replaces the combinations for sourceFieldIds with newCombinations. It
	 * takes no transaction argument, so it runs in whatever transaction is already active.
	 */
	void setValueCombinations(final UserDto user,
							 final TrackerLayoutDto trackerLayout,
							 final List<Integer> sourceFieldIds,
							 final Collection<Map<Integer, String>> newCombinations);

	/**
	 * Replaces the combinations of the given chain of dependent fields inside the given
	 * transaction. Combinations inherited from the template tracker (templateId) are not stored again.
	 */
	void setValueCombinations(TransactionStatus transaction, UserDto user, TrackerDto tracker, Integer templateId,
			final List<Integer> chain,
			final Collection<Map<Integer, String>> newCombinations);

	/**
	 * Gets the actual value-combinations, the user can set.
	 */
	Set<Map<Integer, String>> getValueCombinations(final Integer trackerId,
			final List<Integer> fieldIds);
	/**
	 * Same query as getValueCombinations, but wrapped in FieldValueCombinations instead of a bare
	 * set of field-to-value maps.
	 */
	FieldValueCombinations getFieldValueCombinations(final Integer trackerId,
	                                                 final List<Integer> fieldIds);

	/**
	 * Gets actual tracker field value-combinations.
	 */
	Map<List<Integer>, Set<Map<Integer, String>>> getFieldValueCombinations(final TrackerLayoutDto layout);

	/**
	 * Deletes the value combinations of the tracker whose chains are no longer dependency chains of the layout.
	 */
	void deleteObsoleteFieldValueCombinations(TransactionStatus transaction, TrackerLayoutDto layout);

	/**
	 * @return map of field object id -> field stereotype id of the tracker's fields
	 */
	Map<Integer, Integer> getStereotypePerFieldId(Integer trackerId, boolean includingDeleted);

	/**
	 * @return map of tracker id -> (field stereotype id -> field object id)
	 */
	Map<Integer, Map<Integer, Integer>> getFieldIdsPerTracker(Collection<?> trackers);

	/**
	 * @return the fields declared in the trackers: tracker id (typeId), field stereotype id (fieldId), field object id (id)
	 */
	List<IdentifiableFieldValueDto> getDeclaredTrackerFields(Collection<?> trackers);

	/**
	 * @return the configurations of the fields declared in the tracker
	 */
	List<TrackerLayoutLabelDto> getTrackerFieldConfigurations(UserDto user, Integer trackerId);

	/**
	 * @return the stored reference filters of the tracker per field stereotype id (only the relevant fields, if not null)
	 */
	Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> getReferenceFieldFilterMap(Integer trackerId, Collection<Integer> relevant);

	/**
	 * @return the effective, read-only reference filters of a field without template
	 */
	Collection<? extends ReferenceFilterDto> prepareReferenceFilters(Integer trackerId, Collection<? extends ReferenceFilterDto> referenceFilters);

	/**
	 * @return the reference filters of a field merged with the filters of its template field
	 */
	Collection<? extends ReferenceFilterDto> mergeReferenceFilters(Integer trackerId, Integer fieldId, Collection<? extends ReferenceFilterDto> referenceFilters, Collection<? extends ReferenceFilterDto> templateFilters);

	/**
	 * @return the key that identifies the reference filter within the field
	 */
	IdentifiableFieldValueDto getRefFilterKey(Integer trackerId, Integer fieldId, ReferenceFilterDto refFilter);

	void clearCache();

	void removeCachedFieldValueCombinations(Integer trackerId);

	void removeCachedFieldValueCombinations(Collection<Integer> trackerIds);
}
