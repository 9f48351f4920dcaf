/*
 * Spring component that builds the relation lists of tracker items: field references found by
 * traceability queries, associations loaded from the association DAO, and items that refer to or
 * are referred by a set of items. Traceability results are fetched through TraceabilitySupport
 * with level filters from LevelFilterFactory, then turned into RelationItem sets by the populate
 * methods, which resolve each reference's field through tracker layouts and drop unwanted tracker
 * types. getTrackerItemReferenceData ties the steps together for one item: load a revision, gather
 * associations and references, sort, trim to the configured per-item limit, group and record
 * counts and suspect links. The collect and extract helpers flatten RelationItem sets into plain
 * TrackerItemDto lists under a RelationItemFilter, which the multi-item lookups and the branch
 * indicators use. All collaborators are injected through the constructor and the class holds no
 * mutable state of its own.
 */
package com.oblavel.codebeamer.controller.support.relations;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.shared.factory.TrackerItemFieldHandlerFactory;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.controller.tracker.TrackerItemRelationsRenderer;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewRelationItemSorter;
import com.oblavel.codebeamer.servlet.bugs.docview.RelationCategory;
import com.oblavel.codebeamer.servlet.bugs.docview.RelationCategoryGrouper;
import com.oblavel.codebeamer.servlet.bugs.docview.TrackerItemReferenceData;
import com.oblavel.codebeamer.utils.BaseDtoComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Support for tracker item relations;
 */
@Component
public class TrackerItemRelationsControllerSupport {

	/**
	 * Public, unmodifiable set of three field ids; being wrapped in Collections.unmodifiableSet,
	 * any attempt by a caller to change it throws UnsupportedOperationException.
	 */
	public static final Set<Integer> blockedIncomingRelationFields = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		Integer.valueOf(36),
		Integer.valueOf(35),
		Integer.valueOf(34)
	)));

	/**
	 * Orders relation items by target: items with a target come first in BaseDtoComparator order,
	 * items without one go last, and two target-less items (such as URL associations) are ordered
	 * by URL text.
	 */
	public static final Comparator<RelationItem> referenceComparator = new Comparator<RelationItem>() {

		@Override
		public int compare(RelationItem o1, RelationItem o2) {
			BaseDto i1 = o1.getTarget();
			BaseDto i2 = o2.getTarget();
			if (i1 == null || i2 == null) {
				if (i1 == null && i2 == null) {
					// Both targets missing: fall back to the URL, so two URL associations with
					// "a..." and "b..." sort alphabetically.
					return o1.getUrl().compareTo(o2.getUrl());
				} else {
					// A null target sorts after a present one: i1 null gives 1, pushing o1 behind
					// o2.
					return (i1 == null) ? 1 : -1;
				}
			}
			// baseDtoComparator is declared after this field, but it is only read when compare
			// runs, after static initialization has finished, so the declaration order does no
			// harm.
			return baseDtoComparator.compare(i1, i2);
		}

	};

	/**
	 * Shared, stateless instance used only by referenceComparator.
	 */
	private static final Comparator<BaseDto> baseDtoComparator = new BaseDtoComparator();

	/**
	 * All collaborators are final and set once by the constructor, so an instance can be shared
	 * across requests by Spring.
	 */
	private final TrackerItemRelationsRenderer trackerItemRelationsRenderer;
	private final TrackerManager trackerManager;
	private final AssociationDao associationDao;
	private final TrackerItemDao trackerItemDao;
	private final TraceabilitySupport traceabilitySupport;
	private final RelationCategoryGrouper relationCategoryGrouper;
	private final ArtifactDao artifactDao;
	private final AssociationManager associationManager;
	private final DocumentViewRelationItemSorter documentViewRelationItemSorter;
	private final TrackerItemFieldHandlerFactory trackerItemFieldHandlerFactory;
	private final LevelFilterFactory levelFilterFactory;

	@Autowired
	public TrackerItemRelationsControllerSupport(TrackerItemRelationsRenderer trackerItemRelationsRenderer, TrackerManager trackerManager,
			AssociationDao associationDao, TrackerItemDao trackerItemDao, TraceabilitySupport traceabilitySupport,
			RelationCategoryGrouper relationCategoryGrouper, ArtifactDao artifactDao, AssociationManager associationManager,
			DocumentViewRelationItemSorter documentViewRelationItemSorter, TrackerItemFieldHandlerFactory trackerItemFieldHandlerFactory,
			LevelFilterFactory levelFilterFactory) {
		this.trackerItemRelationsRenderer = trackerItemRelationsRenderer;
		this.trackerManager = trackerManager;
		this.associationDao = associationDao;
		this.trackerItemDao = trackerItemDao;
		this.traceabilitySupport = traceabilitySupport;
		this.relationCategoryGrouper = relationCategoryGrouper;
		this.artifactDao = artifactDao;
		this.associationManager = associationManager;
		this.documentViewRelationItemSorter = documentViewRelationItemSorter;
		this.trackerItemFieldHandlerFactory = trackerItemFieldHandlerFactory;
		this.levelFilterFactory = levelFilterFactory;
	}

	/**
	 * Keeps the targets of relation items that pass the filter and are tracker items, in the order
	 * of the input list; URL associations and other non-item targets are dropped even when the
	 * filter accepts them.
	 */
	public List<TrackerItemDto> extractTrackerItems(List<RelationItem> relationItems, RelationItemFilter relationItemFilter) {
		List<TrackerItemDto> results = new ArrayList<>();
		for (RelationItem relationItem : relationItems) {
			if (relationItemFilter.test(relationItem)) {
				BaseDto target = relationItem.getTarget();
				if (target instanceof TrackerItemDto) {
					results.add((TrackerItemDto)relationItem.getTarget());
				}
			}
		}
		return results;
	}

	/**
	 * Returns the ids of the given items that have at least one related item passing the filter,
	 * so the UI can show which rows can be expanded. Empty input or a null filter gives an empty
	 * set without any query.
	 */
	public Set<Integer> determineBranchIndicators(UserDto user, List<TrackerItemDto> trackerItems, RelationItemFilter relationItemFilter, Locale locale) {
		Set<Integer> trackerIds = new HashSet<>();
		if (CollectionUtils.isNotEmpty(trackerItems) && relationItemFilter != null) {
			// The level filter follows the filter's direction and uses no baseline, so the
			// indicators are always computed against current data.
			TraceabilitySupport.LevelFilter levelFilter = levelFilterFactory.createReferenceLevelFilter(user,
					locale, trackerItems, null, relationItemFilter.getDirection());
			// Limits the fields loaded for the found items to the set the row handler needs to
			// resolve permissions.
			levelFilter.setFieldIdsToLoad(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			TraceabilityNotInitialLevelResultDto traceabilityNotInitialLevelResultDto
					= traceabilitySupport.findNotInitialLevelItems(user, levelFilter, trackerItems.size(), 1);
			Map<Integer, List<TrackerItemDto>> childrenItemsById
					= findReferringAndReferredItems(user, locale, null, trackerItems, relationItemFilter, traceabilityNotInitialLevelResultDto);
			// An item with no entry in the map, or an empty list, gets no indicator.
			for (TrackerItemDto trackerItem : trackerItems) {
				List<TrackerItemDto> childrenItems = childrenItemsById.get(trackerItem.getId());
				if (CollectionUtils.isNotEmpty(childrenItems)) {
					trackerIds.add(trackerItem.getId());
				}
			}

		}
		return trackerIds;
	}

	/**
	 * Fills the two caller-owned sets with associations of the given revision: associations
	 * pointing from the item go to connectedTo, those pointing at it go to connectedFrom.
	 * Associations where the item is neither end are dropped.
	 */
	public void findAssociations(Set<RelationItem> connectedFrom, Set<RelationItem> connectedTo, UserDto user, Locale locale,
			TrackerItemDto item, TrackerItemRevisionDto revision) {
		Baseline baseline = revision.getBaseline();
		// The final flag is true only when no baseline is set, so the DAO call differs between
		// current and baselined lookups; the baseline id is part of the version reference.
		List<AssociationDto<?, ?>> associations = associationDao.findByItem(user, new VersionReferenceDto<>(
				revision.getTypeId(), revision.getId(), baseline != null ? baseline.getId() : null), null, null, null, true, false,
				baseline == null);
		for (AssociationDto<?, ?> association : associations) {
			if (association != null) {
				VersionReferenceDto<? extends ReferableDto> to = association.getTo();
				VersionReferenceDto<? extends ReferableDto> from = association.getFrom();
				// An association lacking an end is treated as a URL link: it is kept as outgoing
				// if it has a URL and skipped entirely otherwise.
				if (from == null || to == null) {
					if (association.getUrl() != null) {
						connectedTo.add(newUrlAssociation(locale, item, association));
					}
					continue;
				}
				// Comparison is against the endpoint DTOs, so the item must equal the DTO stored
				// in the association for it to be classified.
				if (item.equals(from.getDto())) {
					connectedTo.add(newAssociation(locale, item, to.getDto(), association));
				} else if (item.equals(to.getDto())) {
					connectedFrom.add(newAssociation(locale, item, from.getDto(), association));
				}
			}
		}
	}

	/**
	 * Single query in both directions for many items at once; the total limit scales with the item
	 * count, so 10 items with a per-item maximum of 50 allow 500 references, and the per-item
	 * limit is one above the maximum so overflow can be noticed.
	 */
	public TraceabilityNotInitialLevelResultDto getTraceabilityForBothDirections(UserDto user, Locale locale, Baseline baseline, List<TrackerItemDto> trackerItems) {
		return traceabilitySupport.findNotInitialLevelItems(user,
				levelFilterFactory.createReferenceLevelFilter(user, locale, trackerItems, baseline, RelationDirection.BOTH_WAY),
				trackerItems.size() * Config.getTraceabilityConfig().getMaxTableViewReferencesPerItem(),
				Config.getTraceabilityConfig().getMaxTableViewReferencesPerItem() + 1);
	}

	/**
	 * Runs two separate queries for one item and returns them as a pair: index 0 holds incoming
	 * references and index 1 outgoing ones, the order populateIncomingAndOutgoingRelations reads
	 * them in.
	 */
	public List<TraceabilityNotInitialLevelResultDto> getTraceabilityForBothDirections(UserDto user, Locale locale, Baseline baseline, TrackerItemDto trackerItem) {
		List<TraceabilityNotInitialLevelResultDto> results = new ArrayList<>(2);
		results.add(traceabilitySupport.findNotInitialLevelItems(user,
				levelFilterFactory.createReferenceLevelFilter(user, locale, Collections.singletonList(trackerItem), baseline, RelationDirection.INCOMING),
				TraceabilityUISupport.getMaxFirstLevelElements(), TraceabilityUISupport.getMaxFirstLevelElementsPerItem() + 1));
		results.add(traceabilitySupport.findNotInitialLevelItems(user,
				levelFilterFactory.createReferenceLevelFilter(user, locale, Collections.singletonList(trackerItem), baseline, RelationDirection.OUTGOING),
				TraceabilityUISupport.getMaxFirstLevelElements(), TraceabilityUISupport.getMaxFirstLevelElementsPerItem() + 1));
		return results;
	}

	/**
	 * Loads both directions for the item, at the revision's baseline when a revision is given, and
	 * converts them to RelationItem sets with the field permission check enabled.
	 */
	public TrackerItemReferences findReferringAndReferredItems(UserDto user, Locale locale, TrackerItemDto item,
			TrackerItemRevisionDto revision, Collection<TrackerTypeDto> excludedTypes) {
		List<TraceabilityNotInitialLevelResultDto> traceabilityNotInitialLevelResultDtos = getTraceabilityForBothDirections(user,
				locale, revision != null ? revision.getBaseline() : null, item);
		return populateIncomingAndOutgoingRelations(traceabilityNotInitialLevelResultDtos, locale, item, excludedTypes, user, revision, true);
	}

	public List<TrackerItemDto> findReferringAndReferredItems(UserDto user, Locale locale, TrackerItemDto item,
			TrackerItemRevisionDto revision, RelationItemFilter relationItemFilter) {
		// No extra types are excluded, so only the default type filtering of
		// populateIncomingAndOutgoingRelations applies.
		TrackerItemReferences trackerItemReferences = findReferringAndReferredItems(user, locale, item, revision, Collections.EMPTY_LIST);
		// The incoming set is passed as connectedTo and the outgoing set as connectedFrom, so the
		// returned list holds outgoing items first, then incoming ones, each side trimmed by one
		// element when above the per-item limit.
		return collectReferencedTrackerItems(trackerItemReferences.getIncomingReferences(), trackerItemReferences.getOutgoingReferences(),
				relationItemFilter, true);
	}

	/**
	 * Finds referring and referred items for multiple root items at the same time.
	 */
	public Map<Integer, List<TrackerItemDto>> findReferringAndReferredItems(UserDto user, Locale locale, Baseline baseline,
			List<TrackerItemDto> trackerItems, RelationItemFilter relationItemFilter,
			TraceabilityNotInitialLevelResultDto traceabilityNotInitialLevelResultDto) {
		// Shares one precomputed traceability result across all roots; the map is keyed by item
		// id, so duplicate items in the input are processed once.
		Map<Integer, List<TrackerItemDto>> results = new HashMap<>();
		Map<Integer, TrackerItemDto> rootTrackerItems = new HashMap<>();
		for (TrackerItemDto trackerItem : trackerItems) {
			rootTrackerItems.put(trackerItem.getId(), trackerItem);
		}
		for (Integer key : rootTrackerItems.keySet()) {
			TrackerItemReferences trackerItemReferences = populateIncomingAndOutgoingRelations(traceabilityNotInitialLevelResultDto, locale,
					rootTrackerItems.get(key), Collections.EMPTY_LIST, user,
					new TrackerItemRevisionDto(rootTrackerItems.get(key), null, baseline), true);
			results.put(key, collectReferencedTrackerItems(trackerItemReferences.getIncomingReferences(),
					trackerItemReferences.getOutgoingReferences(), relationItemFilter));
		}
		return results;
	}

	/**
	 * Convenience overload: no tracker type restriction and references loaded.
	 */
	public Map<Integer, List<TrackerItemDto>> getIncomingReferences(UserDto user, Baseline baseline, Collection<TrackerItemDto> trackerItems) {
		return getIncomingReferences(user, baseline, trackerItems, null);
	}

	public Map<Integer, List<TrackerItemDto>> getIncomingReferences(UserDto user, Baseline baseline, Collection<TrackerItemDto> trackerItems,
			Collection<TrackerTypeDto> types) {
		return getIncomingReferences(user, baseline, trackerItems, types, true);
	}

	/**
	 * Returns the items referring to each given item, keyed by the referenced item's id. With a
	 * baseline the DAO returns revisions, which are converted to DTOs and stripped of the key
	 * item's parent; without one the loadReferences flag selects between two DAO overloads.
	 */
	public Map<Integer, List<TrackerItemDto>> getIncomingReferences(UserDto user, Baseline baseline,
			Collection<TrackerItemDto> trackerItems, Collection<TrackerTypeDto> types, boolean loadReferences) {
		Map<Integer, List<TrackerItemDto>> relatedTrackerItems;
		if (baseline != null) {
			Map<Integer, List<TrackerItemRevisionDto>> relatedTrackerItemRevisions
					= trackerItemDao.getReferringIssues(user, baseline, trackerItems, null, types, null, 0);
			relatedTrackerItems = convertRelatedTrackerItemRevisions(user, relatedTrackerItemRevisions);
		} else {
			if (loadReferences) {
				relatedTrackerItems = trackerItemDao.getReferringIssues(user, trackerItems, null, types, null, null, 0);
			} else {
				relatedTrackerItems = trackerItemDao.getReferringIssues(user, trackerItems, null, null, types, null, null, -1, Boolean.FALSE);
			}
		}

		return relatedTrackerItems;
	}

	/**
	 * Counterpart of getIncomingReferences for the other direction, keyed by the referring item's
	 * id; with a baseline it also drops the key item's parent from each list through the same
	 * conversion.
	 */
	public Map<Integer, List<TrackerItemDto>> getOutgoingReferences(UserDto user, Baseline baseline, Collection<TrackerItemDto> items) {
		Map<Integer, List<TrackerItemDto>> relatedTrackerItems;
		if (baseline != null) {
			Map<Integer, List<TrackerItemRevisionDto>> relatedItemRevisions
					= trackerItemDao.getReferencedItemRevisionsPerReferrer(user, baseline, items, null, null, null, 0);
			relatedTrackerItems = convertRelatedTrackerItemRevisions(user, relatedItemRevisions);
		} else {
			relatedTrackerItems = trackerItemDao.getReferencedItemsPerReferrer(user, items, null, null, null, null, 0);
		}
		return relatedTrackerItems;
	}

	/**
	 * A null item marks a URL association, which is never incoming; otherwise the relation is
	 * incoming when the origin is the association's target end.
	 */
	public RelationItem newAssociation(Locale locale, TrackerItemDto origin, ReferableDto item, AssociationDto association) {
		boolean isUrlAssociation = item == null;
		boolean isIncoming = !isUrlAssociation ? (association.getTo() != null && origin.equals(association.getTo().getDto())) : false;
		RelationItem relation = new RelationItem(origin, item, Type.ASSOCIATION, isIncoming, association, null);
		// The description is rendered immediately, so the locale fixes the text of the relation.
		relation.setDescription(trackerItemRelationsRenderer.renderAssociation(locale, origin, item, association, isIncoming));
		return relation;
	}

	/**
	 * URL associations have no target item and are always rendered as outgoing.
	 */
	public RelationItem newUrlAssociation(Locale locale, TrackerItemDto origin, AssociationDto association) {
		RelationItem relation = new RelationItem(origin, null, Type.ASSOCIATION, false, association, null);
		relation.setDescription(trackerItemRelationsRenderer.renderAssociation(locale, origin, null, association, false));
		return relation;
	}

	/**
	 * Both ends may arrive as reference wrappers from a traceability result; they are unwrapped so
	 * the relation and its description work on the plain items, while the wrappers are kept in the
	 * RelationItem for later use.
	 */
	public RelationItem newReference(Locale locale, TrackerItemDto origin, BaseDto item, boolean isIncoming, TrackerLayoutLabelDto field) {
		TrackerItemReferenceWrapperDto wrapper = null;
		if (item instanceof TrackerItemReferenceWrapperDto) {
			wrapper = (TrackerItemReferenceWrapperDto)item;
			item = wrapper.getOriginalTrackerItem();
		}

		TrackerItemReferenceWrapperDto incomingWrapper = null;
		if (origin instanceof TrackerItemReferenceWrapperDto) {
			incomingWrapper = (TrackerItemReferenceWrapperDto)origin;
			origin = incomingWrapper.getOriginalTrackerItem();
		}

		RelationItem relation = new RelationItem(origin, item, wrapper, incomingWrapper, Type.REFERENCE, isIncoming, null, field);
		relation.setDescription(trackerItemRelationsRenderer.renderReference(locale, origin, item, field, isIncoming));
		return relation;
	}

	/**
	 * A relation of an entity to itself; only named entities get a description, built from the
	 * localized "This {0}" text with the entity's type name, so others keep no description.
	 */
	public RelationItem newIdentity(Locale locale, ReferableDto origin) {
		RelationItem relation = new RelationItem(origin, origin, Type.IDENTITY, null, null, null);
		if (origin instanceof NamedDto) {
			relation.setDescription(trackerManager.getText(locale, "relations.this", "This {0}", trackerItemRelationsRenderer.getTypeName(origin, locale)));
		}
		return relation;
	}

	/**
	 * Used when one traceability result was loaded in both directions: the same result is put at
	 * both positions of the list so the list-based overload can read incoming from index 0 and
	 * outgoing from index 1.
	 */
	public TrackerItemReferences populateIncomingAndOutgoingRelations(TraceabilityNotInitialLevelResultDto traceabilityNotInitialLevelResultDto,
			Locale locale, TrackerItemDto item, Collection<TrackerTypeDto> excludedTypes, UserDto user, TrackerItemRevisionDto revision, boolean permissionCheck) {
		List<TraceabilityNotInitialLevelResultDto> traceabilityNotInitialLevelResultDtos = new ArrayList<>(2);
		traceabilityNotInitialLevelResultDtos.add(traceabilityNotInitialLevelResultDto);
		traceabilityNotInitialLevelResultDtos.add(traceabilityNotInitialLevelResultDto);
		return populateIncomingAndOutgoingRelations(traceabilityNotInitialLevelResultDtos, locale, item, excludedTypes, user, revision, permissionCheck);
	}

	/**
	 * Converts the results into incoming and outgoing RelationItem sets and removes unwanted
	 * tracker types. The returned sets are the same instances that were built and then refilled in
	 * place.
	 */
	public TrackerItemReferences populateIncomingAndOutgoingRelations(List<TraceabilityNotInitialLevelResultDto> traceabilityNotInitialLevelResultDtos,
			Locale locale, TrackerItemDto item, Collection<TrackerTypeDto> excludedTypes, UserDto user, TrackerItemRevisionDto revision, boolean permissionCheck) {
		Set<RelationItem> incomingReferences = populateIncomingRelations(traceabilityNotInitialLevelResultDtos.get(0), item, locale);
		Set<RelationItem> outgoingReferences = populateOutgoingRelations(traceabilityNotInitialLevelResultDtos.get(1), item, user, locale, permissionCheck);

		// remove what we don't want
		Set<TrackerTypeDto> typesToExclude = new HashSet<>(Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.WORKLOG, TrackerTypeDto.REVIEW));
		// Incoming references are filtered by the full set only when extra types were given; for
		// example, with an empty excludedTypes, an incoming release item stays while an outgoing
		// release item is removed.
		if (CollectionUtils.isNotEmpty(excludedTypes)) {
			typesToExclude.addAll(excludedTypes);
			Set<RelationItem> newIncomingReferences = filterRelationItems(incomingReferences, typesToExclude);
			incomingReferences.clear();
			incomingReferences.addAll(newIncomingReferences);
		}

		// always remove the reviews on the items pointing into this item
		Set<RelationItem> newIncomingReferences = filterRelationItems(incomingReferences, Collections.singleton(TrackerTypeDto.REVIEW));
		incomingReferences.clear();
		incomingReferences.addAll(newIncomingReferences);

		// Outgoing references always lose every type in typesToExclude.
		Set<RelationItem> newOutgoingReferences = filterRelationItems(outgoingReferences, typesToExclude);
		outgoingReferences.clear();
		outgoingReferences.addAll(newOutgoingReferences);

		return new TrackerItemReferences(incomingReferences, outgoingReferences);
	}

	/**
	 * Builds incoming relations for the item from the first-level result; each referring item's
	 * field is looked up in that item's own tracker layout, since the reference field belongs to
	 * the referring side.
	 */
	public Set<RelationItem> populateIncomingRelations(TraceabilityNotInitialLevelResultDto traceabilityNotInitialLevelResultDto,
			TrackerItemDto item, Locale locale) {
		Set<RelationItem> result = new HashSet<>();
		// Layouts are cached per tracker id for this call only, so many referrers from one tracker
		// need a single layout load.
		Map<Integer, TrackerLayoutDto> trackerLayoutsCache = new HashMap<>();

		// The lookup key carries no version, matching how level results are keyed for the item.
		VersionReferenceDto reference = new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId(), null);
		LinkedHashMap<VersionReferenceDto, TraceabilitySupport.TraceabilityLevelResultDto> traceabilityResults = traceabilityNotInitialLevelResultDto.getLevelResult();
		if (traceabilityResults != null) {
			TraceabilitySupport.TraceabilityLevelResultDto itemResult = traceabilityResults.get(reference);

			LinkedHashSet<TraceabilityReferenceWrapperDto> incomingReferences = itemResult.getIncomingReferences();
			for (TraceabilityReferenceWrapperDto incomingReference : incomingReferences) {
				if(incomingReference.getOriginalTrackerItem() != null) {
					TrackerItemDto incomingTrackerItem = incomingReference.getOriginalTrackerItem();
					TrackerLayoutDto layout = trackerLayoutsCache.get(incomingTrackerItem.getTracker().getId());
					if (layout == null) {
						layout = trackerManager.getBasicLayout(incomingTrackerItem.getTracker().getId());
						trackerLayoutsCache.put(incomingTrackerItem.getTracker().getId(), layout);
					}

					// References whose field is not in the basic layout are skipped, so they never
					// appear as relations.
					TrackerLayoutLabelDto field = layout.getField(incomingReference.getFieldId());
					if (field != null) {
						// The wrapper is passed as origin and the item as target; newReference
						// unwraps the origin and marks the relation incoming.
						result.add(newReference(locale, incomingReference, item, true, field));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds outgoing relations from the result; all fields belong to the root item, so one layout
	 * and one item layout suffice for the whole loop.
	 */
	public Set<RelationItem> populateOutgoingRelations(TraceabilityNotInitialLevelResultDto traceabilityNotInitialLevelResultDto,
			TrackerItemDto item, UserDto user, Locale locale, boolean permissionCheck) {
		Set<RelationItem> result = new HashSet<>();

		TrackerLayoutDto layout = trackerManager.getBasicLayout(item.getTracker().getId());
		// The field handler is created for the user so field access can be checked against that
		// user's rights.
		TrackerItemFieldHandler fieldHandler = trackerItemFieldHandlerFactory.createInstance(user);
		ReadOnlyLayoutDto itemLayout = fieldHandler.getItemLayout(item);
		VersionReferenceDto reference = new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId(), null);
		LinkedHashMap<VersionReferenceDto, TraceabilitySupport.TraceabilityLevelResultDto> traceabilityResults = traceabilityNotInitialLevelResultDto.getLevelResult();
		if (traceabilityResults != null) {
			TraceabilitySupport.TraceabilityLevelResultDto itemResult = traceabilityResults.get(reference);

			LinkedHashSet<TraceabilityReferenceWrapperDto> outgoingReferences = itemResult.getOutgoingReferences();
			for (TraceabilityReferenceWrapperDto outgoingReference : outgoingReferences) {
				if(outgoingReference.getOriginalTrackerItem() != null) {
					TrackerLayoutLabelDto field = layout.getField(outgoingReference.getFieldId());
					// With permissionCheck false every reference with a known field is kept;
					// otherwise the user must have access to the matching field of the item
					// layout.
					if (field != null && (!permissionCheck || fieldHandler.hasAccess(item, itemLayout, itemLayout.getField(field.getId()), 1))) {
						result.add(newReference(locale, item, outgoingReference, false, field));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Overloads default to loading associations and suspect links.
	 */
	public TrackerItemReferenceData getTrackerItemReferenceData(TrackerItemDto issue, Integer revision, HttpServletRequest request,
			Collection<TrackerTypeDto> excludedTypes) {
		return getTrackerItemReferenceData(issue, revision, request, excludedTypes, true);
	}

	public TrackerItemReferenceData getTrackerItemReferenceData(TrackerItemDto issue, Integer revision, HttpServletRequest request,
			Collection<TrackerTypeDto> excludedTypes, boolean loadAssocitations) {
		return getTrackerItemReferenceData(issue, revision, request, excludedTypes, loadAssocitations, true);
	}

	/**
	 * Assembles everything a reference panel shows for one item: grouped incoming and outgoing
	 * references, associations when the user may view them, counts, limit flags and outgoing
	 * suspect links. A null issue returns an empty result without touching the request.
	 */
	public TrackerItemReferenceData getTrackerItemReferenceData(TrackerItemDto issue, Integer revision, HttpServletRequest request,
			Collection<TrackerTypeDto> excludedTypes, boolean loadAssocitations, boolean loadSuspectedLinks) {
		TrackerItemReferenceData result = new TrackerItemReferenceData();

		if (issue == null) {
			return result;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		// A null revision means current data: no baseline and the revision DAO is asked without a
		// revision number.
		Baseline baseline = (revision == null) ? null : artifactDao.getBaseline(revision);
		Locale locale = request.getLocale();

		TrackerItemRevisionDto revisionDto = trackerItemDao.findRevision(user, issue.getId(), revision);

		// Relations are computed for the DTO of the loaded revision; when no revision is found,
		// all lists stay empty and counts stay zero.
		TrackerItemDto item = (revisionDto != null) ? revisionDto.getDto() : null;

		List<RelationItem> sortedOutgoingAssociations = Collections.emptyList();
		List<RelationItem> sortedIncomingAssociations = Collections.emptyList();
		List<RelationItem> sortedOutgoingReferences = Collections.emptyList();
		List<RelationItem> sortedIncomingReferences = Collections.emptyList();
		List<RelationCategory> sortedAndGroupedIncomingReferences = Collections.emptyList();
		List<RelationCategory> sortedAndGroupedOutgoingReferences = Collections.emptyList();

		int incomingReferenceCount = 0;
		int ougoingReferenceCount = 0;

		if (item != null) {
			Set<RelationItem> outgoingAssociations = new HashSet<>();
			Set<RelationItem> incomingAssociations = new HashSet<>();

			Set<RelationItem> outgoingReferences = new HashSet<>();
			Set<RelationItem> incomingReferences = new HashSet<>();

			if (loadAssocitations) {
				// findAssociations fills its first argument with associations pointing at the
				// item, which is why the incoming set is passed first.
				findAssociations(incomingAssociations, outgoingAssociations, user, locale, item, revisionDto);
			}
			TrackerItemReferences trackerItemReferences = findReferringAndReferredItems(user, locale, item, revisionDto, excludedTypes);
			incomingReferences.addAll(trackerItemReferences.getIncomingReferences());
			outgoingReferences.addAll(trackerItemReferences.getOutgoingReferences());

			// sorting
			sortedOutgoingAssociations = sortReferences(outgoingAssociations);
			sortedIncomingAssociations = sortReferences(incomingAssociations);

			sortedOutgoingReferences = sortReferences(outgoingReferences);
			sortedIncomingReferences = sortReferences(incomingReferences);

			incomingReferenceCount = sortedIncomingReferences.size();
			ougoingReferenceCount = sortedOutgoingReferences.size();

			// The first-level queries fetch up to one element beyond the configured per-item
			// maximum, so a larger count means the limit was hit and exactly one trailing element
			// is removed; with a maximum of 50 and 51 found, 50 are kept.
			if (incomingReferenceCount > Config.getTraceabilityConfig().getMaxFirstLevelElementsPerItem()) {
				sortedIncomingReferences = sortedIncomingReferences.subList(0, sortedIncomingReferences.size() - 1); // drop last
			}
			if (ougoingReferenceCount > Config.getTraceabilityConfig().getMaxFirstLevelElementsPerItem()) {
				sortedOutgoingReferences = sortedOutgoingReferences.subList(0, sortedOutgoingReferences.size() - 1); // drop last
			}

			// grouping
			sortedAndGroupedIncomingReferences = relationCategoryGrouper.group(request.getLocale(), sortedIncomingReferences);
			sortedAndGroupedOutgoingReferences = relationCategoryGrouper.group(request.getLocale(), sortedOutgoingReferences);
		}

		Map<Integer, Set<Integer>> incomingSuspectLinksByIssue = new HashMap<>(1);
		Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue = new HashMap<>(1);
		// Suspect links are looked up for the original issue at the request's baseline, not for
		// the loaded revision's DTO.
		if (loadSuspectedLinks) {
			associationManager.findSuspectLinks(user, (Collection) Collections.singletonList(issue), baseline, incomingSuspectLinksByIssue,
					outgoingSuspectLinksByIssue);
		}

		result.setIncomingReferences(sortedAndGroupedIncomingReferences);
		result.setOutgoingReferences(sortedAndGroupedOutgoingReferences);

		// reuse the entity cache
		EntityCache cache = EntityCache.getInstance(user);

		if (item != null) {
			// Association lists are published only with the association view permission on the
			// item's tracker.
			boolean canViewAssociations = cache.hasPermission(item.getTracker(), TrackerPermission.issue_association_view);
			if (canViewAssociations) {
				result.setIncomingAssociations(sortedIncomingAssociations);
				result.setOutgoingAssociations(sortedOutgoingAssociations);
			}
		}

		// The association count is set from the sorted lists whether or not the lists themselves
		// were published.
		result.setAssociationCount(
				Integer.valueOf(sortedOutgoingAssociations.size() + sortedIncomingAssociations.size()));

		// Counts start from the untrimmed sizes and subtract one per trimmed side; for example,
		// with a maximum of 50, 51 incoming and 10 outgoing give 60 and set only the incoming
		// limit flag.
		int referenceCount = incomingReferenceCount;
		if (incomingReferenceCount > Config.getTraceabilityConfig().getMaxFirstLevelElementsPerItem()) {
			referenceCount--; // we strip the last
			result.setIncomingReferencesExceedLimit(true);
		}
		referenceCount += ougoingReferenceCount;
		if (ougoingReferenceCount > Config.getTraceabilityConfig().getMaxFirstLevelElementsPerItem()) {
			referenceCount--; // we strip the last
			result.setOutgoingReferencesExceedLimit(true);
		}
		result.setReferenceCount(referenceCount);

		result.setOutgoingSuspectLinksByIssue(outgoingSuspectLinksByIssue);
		return result;
	}

	/**
	 * Keeps relations whose target is not a tracker item (or null entries), and tracker items
	 * whose tracker is known and whose tracker type is not excluded; an item without a tracker is
	 * dropped. The result is a new set, copied out of the lazy filtered view.
	 */
	private Set<RelationItem> filterRelationItems(Set<RelationItem> relationItems, final Set<TrackerTypeDto> typesToExclude) {
		Set<RelationItem> newConnectedTo = new HashSet<>(Collections2.filter(relationItems, new Predicate<RelationItem>() {
			@Override
			public boolean apply(@Nullable final RelationItem referenceItem) {
				if (referenceItem == null || !(referenceItem.getTarget() instanceof TrackerItemDto)) {
					return true;
				}
				TrackerItemDto trackerItem = (TrackerItemDto)referenceItem.getTarget();
				return trackerItem.getTracker() != null && !typesToExclude.contains(trackerItem.getTracker().getType());
			}
		}));
		return newConnectedTo;
	}

	/**
	 * Collects tracker items which are referred by, or refer to the root item
	 */
	private List<TrackerItemDto> collectReferencedTrackerItems(Set<RelationItem> connectedTo, Set<RelationItem> connectedFrom, RelationItemFilter relationItemFilter) {
		return collectReferencedTrackerItems(connectedTo, connectedFrom, relationItemFilter, false);
	}

	/**
	 * Both sides are copied and sorted with referenceComparator before trimming, so when
	 * enforceLimits is on the element removed is the last one in that order. connectedFrom items
	 * come first in the result, followed by connectedTo items.
	 */
	private List<TrackerItemDto> collectReferencedTrackerItems(Set<RelationItem> connectedTo, Set<RelationItem> connectedFrom, RelationItemFilter relationItemFilter, boolean enforceLimits) {
		List<RelationItem> sortedConnectedTo = new ArrayList<>(connectedTo);
		Collections.sort(sortedConnectedTo, referenceComparator);
		List<RelationItem> sortedConnectedFrom = new ArrayList<>(connectedFrom);
		Collections.sort(sortedConnectedFrom, referenceComparator);
		if (enforceLimits && sortedConnectedTo.size() > Config.getTraceabilityConfig().getMaxFirstLevelElementsPerItem()) {
			sortedConnectedTo = sortedConnectedTo.subList(0, sortedConnectedTo.size()-1); // drop last 
		}
		if (enforceLimits && sortedConnectedFrom.size() > Config.getTraceabilityConfig().getMaxFirstLevelElementsPerItem()) {
			sortedConnectedFrom = sortedConnectedFrom.subList(0, sortedConnectedFrom.size()-1); // drop last 
		}
		List<TrackerItemDto> trackerItems = new ArrayList<>();
		trackerItems.addAll(extractTrackerItems(sortedConnectedFrom, relationItemFilter));
		trackerItems.addAll(extractTrackerItems(sortedConnectedTo, relationItemFilter));

		return trackerItems;
	}

	/**
	 * Turns revision lists into DTO lists per key; a revision whose DTO equals the key item's
	 * parent is skipped so a child is not listed as related to its own parent. Keys not found in
	 * the user's entity cache keep all their entries.
	 */
	private Map<Integer, List<TrackerItemDto>> convertRelatedTrackerItemRevisions(UserDto user,
			Map<Integer, List<TrackerItemRevisionDto>> relatedTrackerItemRevisions) {
		Map<Integer, List<TrackerItemDto>> results = new HashMap<>(relatedTrackerItemRevisions.size());
		for (Integer key : relatedTrackerItemRevisions.keySet()) {
			TrackerItemDto keyItem = EntityCache.getInstance(user).getTrackerItem(key);
			List<TrackerItemRevisionDto> trackerItemRevisionDtos = relatedTrackerItemRevisions.get(key);
			List<TrackerItemDto> trackerItemDtos = new ArrayList<>(trackerItemRevisionDtos.size());
			for (TrackerItemRevisionDto trackerItemRevisionDto : trackerItemRevisionDtos) {
				//Check to ensure that we don't add a child to relations on itself
				if (!(keyItem != null && keyItem.getParent() != null && keyItem.getParent().equals(trackerItemRevisionDto.getDto()))) {
					trackerItemDtos.add(trackerItemRevisionDto.getDto());
				}
			}
			results.put(key, trackerItemDtos);
		}
		return results;
	}

	/**
	 * Copies the set into a mutable list because the sorter orders the list in place, and a set
	 * has no order to keep.
	 */
	private List<RelationItem> sortReferences(Set<RelationItem> references) {
		List<RelationItem> sortedReferences = Collections.emptyList();
		sortedReferences = new ArrayList<>();
		sortedReferences.addAll(references);
		documentViewRelationItemSorter.sortAssociations(sortedReferences);
		return sortedReferences;
	}
}
