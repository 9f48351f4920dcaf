package com.oblavel.codebeamer.controller.support.relations;

import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Creates Level Filters used in traceability graph computations
 */
@Component
public class LevelFilterFactory {

	/**
	 * These are the field ids loaded for every reference filter: the traceability UI fields plus
	 * the branch master item label. The list is shared by all filters this factory builds.
	 */
	private static List<Integer> DEFAULT_FIELD_IDS = (List<Integer>) CollectionUtils.union(TraceabilityUISupport.FIELD_IDS_TO_LOAD, Collections.singletonList(TrackerItemFieldHandler.BRANCH_MASTER_ITEM_LABEL_ID));

	/**
	 * Creates a level filter for identifiable reference relations, without extra excluded types and associations.
	 * For construction details see
	 * {@link #createReferenceLevelFilter(UserDto, Locale, List, Baseline, RelationDirection, Collection, boolean)}
	 *
	 * @return empty filter for loading relation data.
	 */
	public TraceabilitySupport.LevelFilter createReferenceLevelFilter(
		UserDto user, Locale locale,
		List<TrackerItemDto> items,
		Baseline baseline,
		RelationDirection relationDirection) {
		// Delegates with no extra excluded types and with associations left out.
		return createReferenceLevelFilter(user, locale, items, baseline, relationDirection, null, false);
	}

	/**
	 * Creates a level filter for identifiable reference relations.
	 *
	 * @param items     items to extend
	 * @param baseline  baseline to load the relations from, or null
	 * @param relationDirection direction of evaluation, used to filter incoming / outgoing items
	 * @param excludedTypes     collection of tracker types to exclude in addition to the default ones, may be null
	 * @param loadAssociations  whether associations in the given direction are included as well
	 *
	 * @return empty filter for loading relation data.
	 */
	public TraceabilitySupport.LevelFilter createReferenceLevelFilter(
		UserDto user, Locale locale,
		List<TrackerItemDto> items,
		Baseline baseline,
		RelationDirection relationDirection,
		Collection<TrackerTypeDto> excludedTypes, final boolean loadAssociations) {
		// Each input item becomes an unversioned tracker item reference; an empty item list yields
		// a filter with no starting items.
		final List<VersionReferenceDto> references = new ArrayList<>();
		for (TrackerItemDto item : items) {
			// no version given for the tracker items
			references.add(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, item.getId(), null));
		}
		TraceabilitySupport.LevelFilter result = new TraceabilitySupport.LevelFilter();
		// Without a baseline, no baseline id is set on the filter.
		if (baseline != null) {
			// set the revision for the query
			result.setBaselineId(baseline.getId());
		}

		if (excludedTypes == null) {
			excludedTypes = new HashSet<>();
		} else {
			// copy, so the caller's collection is not modified
			excludedTypes = new HashSet<>(excludedTypes);
		}

		// Test run, work log and release trackers are always excluded, whatever the caller passes.
		excludedTypes.add(TrackerTypeDto.TESTRUN);
		excludedTypes.add(TrackerTypeDto.WORKLOG);
		excludedTypes.add(TrackerTypeDto.RELEASE);

		// Repository-backed tracker types are always excluded as well.
		excludedTypes.add(TrackerTypeDto.GIT);
		excludedTypes.add(TrackerTypeDto.GIT_HUB);
		excludedTypes.add(TrackerTypeDto.BITBUCKET);
		excludedTypes.add(TrackerTypeDto.GIT_LAB);
		excludedTypes.add(TrackerTypeDto.CVS);
		excludedTypes.add(TrackerTypeDto.PERFORCE);
		excludedTypes.add(TrackerTypeDto.PLASTIC_SCM);
		excludedTypes.add(TrackerTypeDto.MERCURIAL);
		excludedTypes.add(TrackerTypeDto.SUBVERSION);

		excludedTypes.add(TrackerTypeDto.CHANGESET);

		final List<TrackerTypeDto> trackerTypes = new ArrayList<>();
		// Only tracker types in TrackerTypeDto.TYPES can be accepted; System and Repository kinds
		// are skipped even when they are not listed in the excluded set.
		for (TrackerTypeDto trackerType : TrackerTypeDto.TYPES) {
			// ignore System, Repository and explicitly excluded
			if (trackerType.isA(TrackerTypeDto.Kind.System, TrackerTypeDto.Kind.Repository) || excludedTypes.contains(trackerType)) {
				continue;
			}
			trackerTypes.add(trackerType);
		}
		result.setTrackerTypes(trackerTypes);
		result.setFieldIdsToLoad(DEFAULT_FIELD_IDS);

		// set the first level
		result.setPreviousLevelItems(references);

		// set extra filtering and Tracker specific settings for reference relations
		result.setIncludeIncomingRelations(
			relationDirection == RelationDirection.INCOMING || relationDirection == RelationDirection.BOTH_WAY);
		// A null direction turns off both incoming and outgoing relations.
		result.setIncludeOutgoingRelations(
			relationDirection == RelationDirection.OUTGOING || relationDirection == RelationDirection.BOTH_WAY);
		result.setIncludeFolderAndInformation(true);
		// Associations follow the same direction rules as references, and only when
		// loadAssociations is true.
		result.setIncludeIncomingAssociations(loadAssociations && ((relationDirection == RelationDirection.INCOMING) || (relationDirection == RelationDirection.BOTH_WAY)));
		result.setIncludeOutgoingAssociations(loadAssociations && ((relationDirection == RelationDirection.OUTGOING) || (relationDirection == RelationDirection.BOTH_WAY)));

		return result;
	}
}
