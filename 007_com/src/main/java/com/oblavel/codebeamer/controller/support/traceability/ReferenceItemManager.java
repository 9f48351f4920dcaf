package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.controller.support.traceability.parameter.TraceabilityRenderParameters;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReferenceItemManager {

	public static final Logger logger = Logger.getLogger(ReferenceItemManager.class);

	/**
	 * Upper bound on the list size kept by cleanupTrackerItems; longer lists are truncated before
	 * parameter filtering.
	 */
	public static final int MAXIMUM_NUMBER_OF_TRACKER_ITEMS = 10000;
	
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private TrackerViewManager trackerViewManager;
	@Autowired
	private AssociationDao associationDao;
	@Autowired
	private TrackerItemDao trackerItemDao;
	@Autowired
	private ArtifactDao artifactDao;

	public enum ReferenceType { ASSOCIATION, RELATION, COMBINED, COMMIT }

	/**
	 * Returns a list of {@link ReferenceItem}s connected to given tracker item.
	 * @param item the tracker item whose associations to find connected tracker items for.
	 * @param renderParameters various render parameters.
	 * @param revisionId an optional tracker revision id.
	 * @return
	 */
	public List<ReferenceItem> findConnectingItems(final UserDto accessor, final List<TrackerParameter> params,
			final TrackerItemDto item, TraceabilityRenderParameters renderParameters, final Integer revisionId,
			boolean skipCleanup) {
		// Two modes: with a null item the requested items are listed, otherwise the items
		// connected to that item are listed and duplicates per tracker item are merged.
		List<ReferenceItem> columnItems;
		if (item == null) // without an item, find the requested items
			columnItems = findRequestedItems(accessor, params, renderParameters, revisionId, skipCleanup);
		else {
			// find associations
			int itemAccess = TrackerItemFieldHandler.getInstance(accessor).getUserItemAccess(item);
			// Associations are added only if the accessor may view them on this item; relations
			// are collected regardless of this permission.
			boolean canViewAssociations = TrackerPermission.issue_association_view.check(itemAccess);
			columnItems = new ArrayList<>();
			if (canViewAssociations) {
				columnItems.addAll(findAssociations(accessor, params, item, renderParameters, revisionId));
			}

			columnItems.addAll(findIncomingAndOutgoingRelations(accessor, params, item, renderParameters, revisionId));

			// An item reached both by an association and by a relation leaves this step as a
			// single entry.
			columnItems = cleanupMultipleTrackerItems(columnItems);
		}

		return columnItems;
	}

	/**
	 * Finds the requested trackerItems according to the {@link TrackerParameter}.
	 * @param accessor
	 * @param params
	 *
	 * @param skipCleanup
	 * @return a list of found requested tracker items
	 */
	public List<ReferenceItem> findRequestedItems(final UserDto accessor, final List<TrackerParameter> params,
			TraceabilityRenderParameters renderParameters, final Integer revisionId, boolean skipCleanup) {

		//Get list of requested Items
		List<ReferenceItem> items = findItemsByParameter(accessor, params, renderParameters, revisionId);

		// With skipCleanup set, neither the size cap nor the parameter filter is applied to the
		// requested items.
		if (!skipCleanup) {
			cleanupTrackerItems(params, items);
		}

		return items;
	}

	/**
	 * Finds the Associations to the given trackerItems.
	 * @param accessor
	 * @param params
	 * @param item
	 * @param renderParameters
	 * @return
	 */
	private List<ReferenceItem> findAssociations(final UserDto accessor, final List<TrackerParameter> params,	final TrackerItemDto item,
			final TraceabilityRenderParameters renderParameters, final Integer revisionId) {
		List<ReferenceItem> result = new ArrayList<>();
		boolean excludeFolders = renderParameters.isExcludeFolders();
		Baseline baseline = null;

		// A revision id only yields a baseline when it resolves to a tracker revision; otherwise
		// baseline stays null and current associations are used.
		if (revisionId != null) {
			//If a revision is given we need to get the baseline for the given revisionId
			ArtifactRevision<?> trackerRevision = (ArtifactRevision<?>) artifactDao.findRevision(accessor, item.getTracker().getId(), revisionId);
			if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
				baseline = trackerRevision.getBaseline();
			}
		}

		// A single query loads associations in both directions; the two checks below split them
		// into incoming and outgoing.
		if (renderParameters.isShowAssociations() || renderParameters.isShowOutgoingAssociations()) {
			//Get all associations to load: Do not load from / to revisions. Baseline will be set manually
			List<AssociationDto<?, ?>> associations = associationDao.findByItems(accessor,
					Collections.singletonList(ReadOnlyReferenceDto.of(item)), ReadOnlyReferenceDto.of(item).getTypeId(),
					baseline, null, null, null, true);

			for (AssociationDto<?, ?> association : associations) {
				if (association != null) {
					VersionReferenceDto<? extends ReferableDto> to = association.getTo();
					VersionReferenceDto<? extends ReferableDto> from = association.getFrom();
					AssociationTypeDto associationType = association.getType();

					// Incoming: the item is the target and the source is a tracker item.
					// Associations tied to a field (non-null, non-zero field id) count only when
					// relations are shown too.
					if (renderParameters.isShowAssociations() && (association.getFieldId() == null || association.getFieldId() == 0 || renderParameters.isShowRelations()) &&
							from != null && to != null && item.equals(to.getDto()) && from.getDto() instanceof TrackerItemDto) {
						TrackerItemDto trackerItem = (TrackerItemDto) from.getDto();

						if (shouldBeIncluded(excludeFolders, trackerItem)) {
							result.add(new ReferenceItem(trackerItem, ReferenceType.ASSOCIATION, associationType, false, association.isPropagatingSuspects(), false, association.isSuspected()));
						}
					}

					// Outgoing: the item is the source and the target is a tracker item, with the
					// same field-id rule applied to outgoing relations.
					if (renderParameters.isShowOutgoingAssociations() && from != null && to != null &&
							item.equals(from.getDto()) && to.getDto() instanceof TrackerItemDto &&
							(association.getFieldId() == null || association.getFieldId() == 0 || renderParameters.isShowOutgoingRelations())) {
						TrackerItemDto trackerItem = (TrackerItemDto) to.getDto();
						if (shouldBeIncluded(excludeFolders, trackerItem)) {
							result.add(new ReferenceItem(trackerItem, ReferenceType.ASSOCIATION, associationType, true, association.isPropagatingSuspects(), false, association.isSuspected()));
						}
					}
				}
			}
		}

		// The size cap and the parameter filter are applied to associations before they are merged
		// with relations.
		cleanupTrackerItems(params, result);

		return result;
	}


	/**
	 * Parameters with numeric id 0 are skipped, so an "all items" parameter by itself gives an
	 * empty list.
	 */
	private List<ReferenceItem> findItemsByParameter(final UserDto accessor, final List<TrackerParameter> params,
			final TraceabilityRenderParameters renderParameters, final Integer revisionId) {
		List<ReferenceItem> items = new ArrayList<>();
		for (TrackerParameter param : params) {
			// skip "all item" parameter here, because by default we do not show all items
			if (!param.getNumericId().equals(0)) {
				//Init the requestedItems. This are the items which have been requested
				if (param.isTrackerType()) {
					items.addAll(findItemsByTrackerType(accessor, param.getNumericId(), renderParameters, revisionId));
				} else {
					TrackerViewDto view = getTrackerViewDto(accessor, param);
					items.addAll(findItemsByTrackerView(accessor, param.getNumericId(), view, renderParameters, revisionId));
				}
			}
		}
		return items;
	}

	/**
	 * Finds incoming and outgoing relations for the given trackerItem.
	 * @param accessor
	 * @param params
	 * @param item
	 * @param renderParameters
	 * @param revisionId
	 * @return
	 */
	private List<ReferenceItem> findIncomingAndOutgoingRelations(final UserDto accessor, final List<TrackerParameter> params,
			final TrackerItemDto item, TraceabilityRenderParameters renderParameters, final Integer revisionId) {
		List<ReferenceItem> result = new ArrayList<>();
		Set<TrackerItemDto> referringIssues = new HashSet<>();

		// Incoming relations are the items whose reference fields point at this item; they are
		// loaded only when relations are shown.
		if (renderParameters.isShowRelations()) {
			if (revisionId != null) {
				Baseline baseline = null;
				//If a revisionId is given we need to get the baseline from the revisionId
				ArtifactRevision<?> trackerRevision = (ArtifactRevision<?>) artifactDao.findRevision(accessor,
						item.getTracker().getId(), revisionId);
				if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
					baseline = trackerRevision.getBaseline();
				}

				TrackerItemRevisionDto revisionItem = new TrackerItemRevisionDto(item, revisionId, baseline);
				Map<Integer, List<TrackerItemRevisionDto>> referringIssuesMap = trackerItemDao.getReferringIssues(accessor,
						baseline, Collections.singletonList(revisionItem), null, null, null, 0);
				// This looks up the list by the revision item's id, so a non-empty map without
				// that key would give null and fail in the loop.
				if (!referringIssuesMap.isEmpty()) {
					List<TrackerItemRevisionDto> referringRevisionIssues = referringIssuesMap.get(revisionItem.getId());
					for (TrackerItemRevisionDto revisionDto : referringRevisionIssues) {
						referringIssues.add(revisionDto.getDto());
					}
				}
			} else {
				referringIssues = new HashSet<>(trackerItemDao.getReferringIssues(
						accessor, item.getId(), null, TrackerTypeDto.TYPES, null, null, 0));
			}
		}

		boolean excludeFolders = renderParameters.isExcludeFolders();

		// Outgoing relations also include children (see getOutgoingRelations) and are checked
		// against each parameter separately.
		if (renderParameters.isShowOutgoingRelations()) {
			Set<TrackerItemDto> outgoingIssues = getOutgoingRelations(accessor, item, revisionId);

			for (TrackerItemDto issue : outgoingIssues) {
				// An issue is added once for every parameter it matches, so one issue can appear
				// more than once here; cleanupMultipleTrackerItems later keeps one entry per
				// tracker item.
				for (TrackerParameter param : params) {
					// Test runs are always rejected, an "all" parameter accepts any tracker, a
					// type parameter compares the tracker type, and otherwise the tracker id must
					// equal the parameter id.
					boolean isBadTrackerType =
						issue.isA(TrackerTypeDto.TESTRUN) ? true :					// always exclude test runs
							param.isAll() ? false :									// always include any trackers
								param.isTrackerType() ?								// for tracker type, check match between item and issue
									isBadTrackerType(param.getNumericId(), issue.getTracker().getIssueTypeId()) :
									!issue.getTracker().getId().equals(param.getNumericId());	// for tracker id, check match between item and issue

					if (!isBadTrackerType && shouldBeIncluded(excludeFolders, issue)) {
						boolean isPropagateSuspect = false;
						boolean isSuspected = false;
						boolean isReverseSuspect = false;

						if (issue instanceof TrackerItemReferenceWrapperDto) {
							TrackerItemReferenceDataDto referenceData = ((TrackerItemReferenceWrapperDto) issue).getReferenceDataDto();
							if (referenceData != null) {
								isPropagateSuspect = referenceData.isPropagatingSuspects();
								isSuspected = referenceData.isSuspected();
								isReverseSuspect = referenceData.isReverse();
							}
						}

						result.add(new ReferenceItem(issue, ReferenceType.RELATION, null, true, isPropagateSuspect, isReverseSuspect, isSuspected));
					}
				}
			}
		}

		// Layouts are cached per tracker id so that many referring issues from one tracker load
		// the layout only once.
		Map<Integer, TrackerLayoutDto> trackerLayoutsCache = new HashMap<>();
		for (TrackerItemDto issue : referringIssues) {
			for (TrackerParameter param : params) {
				boolean isBadTrackerType =
					issue.isA(TrackerTypeDto.TESTRUN) ? true :					// always exclude test runs
						param.isAll() ? false :									// always include any trackers
							param.isTrackerType() ?								// for tracker type, check match between item and issue
								isBadTrackerType(param.getNumericId(), issue.getTracker().getIssueTypeId()) :
								!issue.getTracker().getId().equals(param.getNumericId());	// for tracker id, check match between item and issue

				if (!isBadTrackerType && shouldBeIncluded(excludeFolders, issue)) {
					//For all incoming relations (issue) iterate over all referred fields and check if the item is referenced
					TrackerLayoutDto layout = trackerLayoutsCache.get(issue.getTracker().getId());
					if (layout == null) {
						layout = trackerManager.getBasicLayout(issue.getTracker().getId());
						trackerLayoutsCache.put(issue.getTracker().getId(), layout);
					}
					for (TrackerLayoutLabelDto field : layout.getFields()) {
						if (field.isDynamicChoice()) {
							Object values = field.getValue(issue);
							if (values != null && values instanceof List) {
								try {
									List<TrackerItemDto> array = (List<TrackerItemDto>) values;
									for (TrackerItemDto value : array) {
										TrackerItemDto target = null;

										// A plain match sets the target to the item itself. A
										// wrapper whose original is the item replaces it, so the
										// wrapper's suspect data is read.
										if (value.equals(item)) {
											target = item;
										}

										if (value instanceof TrackerItemReferenceWrapperDto) {
											TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) value;
											if (wrapper.getOriginalTrackerItem().equals(item)) {
												//Target is the wrapper item and not the original item!
												target = wrapper;
											}
										}

										if (target != null) {
											boolean isPropagateSuspect = false;
											boolean isReverseSuspect = false;
											boolean isSuspected = false;

											if (target instanceof TrackerItemReferenceWrapperDto) {
												TrackerItemReferenceDataDto referenceData = ((TrackerItemReferenceWrapperDto) target)
														.getReferenceDataDto();
												if (referenceData != null) {
													isPropagateSuspect = referenceData.isPropagatingSuspects();
													isReverseSuspect   = referenceData.isReverse();
													isSuspected        = referenceData.isSuspected();
												}
											}

											//we add the incoming item to the result
											result.add(new ReferenceItem(issue,
													ReferenceType.RELATION,
													null,
													false,
													isPropagateSuspect,
													isReverseSuspect,
													isSuspected));
										}
									}
								} catch (ClassCastException e) {
									// field values are not tracker items: skip them
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when the actual tracker type does not satisfy the expected one. A CHANGESET
	 * expectation accepts any repository type; an unknown actual type is treated as bad.
	 */
	private boolean isBadTrackerType(Integer expected, Integer actual) {
		boolean result = true;
		 if (TrackerTypeDto.CHANGESET.getId().equals(expected)) {
			 // don't hardcode any particular SCM type
			 TrackerTypeDto type = TrackerTypeDto.getInstance(actual);
			 if (type != null)
				 result = !TrackerTypeDto.isRepositoryType(TrackerTypeDto.getInstance(actual));
		 } else {
			 result = !actual.equals(expected);
		 }
		return result;
	}

	/**
	 * Returns all outgoing relations for the given item.
	 * @param item
	 * @return
	 */
	private Set<TrackerItemDto> getOutgoingRelations(final UserDto accessor, TrackerItemDto item, Integer revisionId) {
		Set<TrackerItemDto> outgoingRelations = new HashSet<>();

		//If a trackerItemReferenceWrapper is passed the get the original referenced trackerItem from the cache
		if (item instanceof TrackerItemReferenceWrapperDto) {
			// A wrapper is replaced by the cached item, so fields and children come from the
			// tracker item and not from the reference wrapper.
			item = EntityCache.getInstance().getTrackerItem(item.getId());
		}

		Baseline baseline = null;

		if (revisionId != null) {
			//If a revision is given we need to get the baseline for the given revisionId
			ArtifactRevision<?> trackerRevision = (ArtifactRevision<?>) artifactDao.findRevision(accessor, item.getTracker().getId(), revisionId);
			if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
				baseline = trackerRevision.getBaseline();
			}
		}

		// Under a baseline, fields are read from the item's revision recorded in that baseline.
		if (baseline != null) {
			//For baselines we need to create a trackerItemRevision
			Integer itemRevisionId = baseline.getItemRevision(item.getId());
			TrackerItemRevisionDto revisionItem = new TrackerItemRevisionDto(item, itemRevisionId, baseline);
			item = revisionItem.getDto();//Get the issue revision from the baseline
		}

		TrackerLayoutDto layout = trackerManager.getBasicLayout(item.getTracker().getId());
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			// Dynamic choice fields hold references; only entries that are tracker items count as
			// outgoing relations.
			if (field.isDynamicChoice()) {	// to reference
				Object values = field.getValue(item);
				if (values != null && values instanceof List) {
					List<ReferableDto> referableItems = (List<ReferableDto>) values;
					for (ReferableDto referableItem : referableItems) {
						if (referableItem instanceof TrackerItemDto) {
							outgoingRelations.add((TrackerItemDto) referableItem);
						}
					}
				}
			}
		}

		// add children
		List<TrackerItemDto> children = item.getChildren();
		if (children != null && !children.isEmpty()) {
			outgoingRelations.addAll(children);
		}

		return outgoingRelations;
	}


	/**
	 * Remove non-requested tracker items
	 */
	private void cleanupTrackerItems(List<TrackerParameter> params, List<ReferenceItem> items) {
		// Truncation keeps MAXIMUM_NUMBER_OF_TRACKER_ITEMS - 1 entries: with 10000 as the cap,
		// 9999 remain.
		if (items.size() > MAXIMUM_NUMBER_OF_TRACKER_ITEMS) {
			items.subList(MAXIMUM_NUMBER_OF_TRACKER_ITEMS - 1, items.size()).clear();
		}
		for (Iterator<ReferenceItem> it = items.iterator(); it.hasNext();) {
			ReferenceItem entry = it.next();
			if (shouldReferenceItemBeExcluded(params, entry)) {
				it.remove();
			}
		}
	}

	/**
	 * Checks a ReferenceItem against a list of parameters
	 * @param params the list of tracker parameters, provided by user
	 * @param item the ReferenceItem to check
	 * @return true, if ReferenceItem need not be added and should be excluded
	 */
	private boolean shouldReferenceItemBeExcluded(List<TrackerParameter> params, ReferenceItem item) {

		// Parameters are checked in order. A test run or an entry in a parameter's excluded ids
		// excludes at once, and an "all" parameter includes at once, but only when it is reached
		// before such an exclusion.
		TrackerItemDto trackerItem = item.getItem();

		// Otherwise the item is kept if any parameter matches its tracker type or its tracker id.
		boolean result = true;

		for (TrackerParameter param : params) {
			if (trackerItem.isA(TrackerTypeDto.TESTRUN))
				return true;	// always exclude test runs

			if (param.isAll())
				return false;	// always include all items

			if (param.getExcludedTrackerItemIds().contains(trackerItem.getId()))
				return true;

			if (param.isTrackerType() &&
					trackerItem.getTracker().getIssueTypeId().equals(param.getNumericId()))
				result = false;	// check for tracker types

			if (!param.isTrackerType() &&
					trackerItem.getTracker().getId().equals(param.getNumericId()))
				result = false;	// check the direct match

		}
		return result;
	}

	/**
	 * Remove multiple occurrences of TrackerItems
	 */
	private List<ReferenceItem> cleanupMultipleTrackerItems(List<ReferenceItem> items) {

		if (items.isEmpty())
			return items;

		//Cache for already referenced trackerItems
		Map<TrackerItemDto, List<ReferenceItem>> referenceItemsByTrackerItem = new HashMap<>();

		//Fill referenceItemsByTrackerItem with items
		for (final ReferenceItem item : items) {
			TrackerItemDto trackerItem = item.getItem();
			//Add item
			if (!referenceItemsByTrackerItem.containsKey(trackerItem)) {
				referenceItemsByTrackerItem.put(trackerItem, new ArrayList<ReferenceItem>(){{add(item);}});
			} else {
				List<ReferenceItem> referenceItems = referenceItemsByTrackerItem.get(trackerItem);
				referenceItems.add(item);
				referenceItemsByTrackerItem.put(trackerItem, referenceItems);
			}
		}

		List<ReferenceItem> result = new ArrayList<>();

		for(Map.Entry<TrackerItemDto, List<ReferenceItem>> entry : referenceItemsByTrackerItem.entrySet())
		{
			//The referenceItemList for one trackerItem
			List<ReferenceItem> referenceItemList = entry.getValue();
			// Lists are created with one element, so none is ever empty here.
			if(referenceItemList.isEmpty())
				break;
			//Get the first reference item
			ReferenceItem firstItem = referenceItemList.get(0);
			if(referenceItemList.size() == 1)
			{
				//If only one element is in the list we are fine just add the item
				result.add(firstItem);
				continue;
			}
			//We have more elements in the list

			//Clear variables
			ReferenceItem firstRelationTypeItem = null;

			for(ReferenceItem item : referenceItemList)
			{
				//Try to get an correct reference type for a relation
				if(item.getReferenceType().equals(ReferenceType.RELATION))
				{
					firstRelationTypeItem = item;
					break;
				}
			}

			//Clear variables
			ReferenceItem firstAssocTypeItem = null;

			for(ReferenceItem item : referenceItemList)
			{
				//Try to get an correct reference type for an association
				if(item.getReferenceType().equals(ReferenceType.ASSOCIATION))
				{
					firstAssocTypeItem = item;
					break;
				}
			}

			// When a tracker item has both kinds, the first association is kept and marked
			// COMBINED, and the other entries for it are dropped. Otherwise the first entry in
			// input order is kept.
			if(firstRelationTypeItem != null && firstAssocTypeItem != null)
			{
				//If we have both assoc and relation mark the association with the ReferenceType COMBINED
				firstAssocTypeItem.setAssociationType(ReferenceType.COMBINED);
				result.add(firstAssocTypeItem);
			} else {
				//We can use the first item here since the item does not have both an association and a relation
				result.add(firstItem);
			}
		}
		return result;
	}

	private List<ReferenceItem> findItemsByTrackerType(final UserDto user, final Integer trackerType, TraceabilityRenderParameters renderParameters, final Integer revisionId) {
		List<ReferenceItem> result = new ArrayList<>();
		boolean excludeFolders = renderParameters.isExcludeFolders();

		// Collects items from every project the user can see that has a tracker of this type.
		Collection<?> allProjects = projectManager.findAll(user);
		List<TrackerDto> trackers = trackerManager.findByProjectsAndTypes(user, allProjects, Collections.singleton(trackerType));
		for (TrackerDto tracker : trackers) {
			List<TrackerItemDto> trackerItems = findItems(user, tracker.getId(), null, revisionId);
			for (TrackerItemDto trackerItem : trackerItems) {
				if (shouldBeIncluded(excludeFolders, trackerItem)) {
					result.add(new ReferenceItem(trackerItem, null));
				}
			}
		}
		return result;
	}

	/**
	 * Folders (grouping items) are dropped only when excludeFolders is set; everything else is
	 * kept.
	 */
	private boolean shouldBeIncluded(boolean excludeFolders, TrackerItemDto trackerItem) {
		return (excludeFolders && !trackerItem.isGroupingItem()) || !excludeFolders;
	}

	private TrackerViewDto getTrackerViewDto(final UserDto accessor, TrackerParameter param) {
		TrackerViewDto view = null;

		// A positive tracker id with a negative view id selects a predefined view built for that
		// tracker. Any other combination is looked up as a stored view.
		if (param.getNumericId() > 0 && param.getTrackerViewId() < 0) {
			if (TrackerViewManager.ATV_DOCUMENT_VIEW.equals(param.getTrackerViewId())) {
				view = TrackerViewManager.createPredefinedTrackerView(accessor, trackerManager.findById(accessor, param.getNumericId()), param.getTrackerViewId());
			} else {
				// predefined view, used in document view mode for example
				ReadOnlyNamedDto defaultView = TrackerViewManager.findDefaultTrackerViewDefinitionById(param.getTrackerViewId());
				// An unknown predefined view id leaves view null, so findItems then loads items
				// with no view filter.
				if (defaultView != null) {
					view = TrackerViewManager.createPredefinedTrackerView(accessor, trackerManager.findById(accessor, param.getNumericId()), param.getTrackerViewId());
					view.setName(defaultView.getName());
				}
			}
		} else {
			view = trackerViewManager.findById(accessor, param.getTrackerViewId());
		}
		return view;
	}

	private List<ReferenceItem> findItemsByTrackerView(final UserDto user, final Integer trackerId, final TrackerViewDto view, final TraceabilityRenderParameters renderParameters, final Integer revisionId) {
		List<ReferenceItem> result = new ArrayList<>();

		List<TrackerItemDto> trackerItems = findItems(user, trackerId, view, revisionId);
		boolean excludeFolders = renderParameters.isExcludeFolders();

		for (TrackerItemDto trackerItem : trackerItems) {
			if (shouldBeIncluded(excludeFolders, trackerItem)) {
				result.add(new ReferenceItem(trackerItem, null));
			}
		}

		return result;
	}

	private List<TrackerItemDto> findItems(final UserDto user, final Integer trackerId, TrackerViewDto view, final Integer revisionId) {
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		Baseline baseline = null;

		// A tracker revision swaps in the historical tracker and its baseline. Any other revision
		// result falls back to current items.
		if (revisionId != null) {
			ArtifactRevision<?> trackerRevision = (ArtifactRevision<?>) artifactDao.findRevision(user, tracker.getId(), revisionId);
			if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
				tracker = (TrackerDto) trackerRevision.getDto();
				baseline = trackerRevision.getBaseline();
			}
		}

		List<TrackerItemDto> trackerItems = new ArrayList<>();

		if (baseline == null) {
			if (view != null) {
				Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, view, null, null);
				if (criteria != null) {
					// Requests all matching items: offset 0 with a page size of -1.
					PaginatedDtoList<TrackerItemDto> trackerItemsPage = trackerItemDao.findByCriteria(user, Collections.singleton(tracker.getId()), criteria, null, 0, -1);
					trackerItems.addAll(trackerItemsPage.getList());
				} else {
					// A view without criteria returns every item of the tracker.
					trackerItems.addAll(trackerItemDao.findByTracker(tracker.getId()));
				}
			} else {
				trackerItems.addAll(trackerItemDao.findByTracker(tracker.getId()));
			}
		} else {
			// Under a baseline, the items come from the baseline's item-id to revision map and the
			// view is evaluated in memory against each revision.
			Map<Integer, Integer> baselineTrackerItems = baseline.getTrackerItems(tracker.getId());

			if (baselineTrackerItems != null && baselineTrackerItems.size() > 0) {
				// Create TrackerItemRevisionDtos for current version of items using baseline info
				List<TrackerItemRevisionDto> itemRevisions = new ArrayList<>(trackerItems.size());
				for (Map.Entry<Integer, Integer> item : baselineTrackerItems.entrySet()) {
					itemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue(), baseline));
				}
				// Load item revisions
				itemRevisions = trackerItemDao.findRevisions(user, itemRevisions);

				// If we are not having a view then use a default view in order to have the criteria to evaluate
				if (view == null) {
					// Without a view, the all-items view supplies the criteria for this filtering.
					view = new TrackerViewDto(TrackerViewManager.ATV_ALL_ITEMS);
				}
				if (itemRevisions != null && itemRevisions.size() > 0) {
					//Add filtered items to base list
					for (Iterator<TrackerItemRevisionDto> it = itemRevisions.iterator(); it.hasNext();) {
						TrackerItemRevisionDto itemRevision = it.next();
						if (itemRevision != null && itemRevision.getDto() != null && view.evaluate(itemRevision.getDto())) {
							// the item matches the view criteria
							trackerItems.add(itemRevision.getDto());
						} else {
							// the item did not match the view criteria
							it.remove();
						}
					}
				}
			}
		}

		// A document view is ordered as a tree; other positive view ids are sorted by the view's
		// order-by, with item id breaking ties so the order is stable.
		if (view != null && TrackerViewManager.ATV_DOCUMENT_VIEW.equals(view.getId())) {
			trackerItems = orderByOrdinalAndChildren(trackerItems);
		} else if (view != null && view.getId() != null && view.getId() > 0) {
			// sort the items against the view
			Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, view, null, null);
			TrackerLayoutDto layout = trackerViewManager.getViewLayout(user, trackerId, view);
			TrackerItemFieldComparator comparator = trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
			if (comparator != null) {
				List<Comparator> comparators = new ArrayList<>();
				comparators.add(comparator);
				comparators.add(new Comparator<TrackerItemDto>() {
					@Override
					public int compare(TrackerItemDto o1, TrackerItemDto o2) {
						return o1.getId().compareTo(o2.getId());
					}
				});
				Collections.sort(trackerItems, ComparatorUtils.chainedComparator(comparators));
			}

			// Document-layout views are also reordered into the tree after the sort, which
			// replaces the sorted order.
			if (view.getLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT)) {
				trackerItems = orderByOrdinalAndChildren(trackerItems);
			}
		}
		return trackerItems;
	}

	private List<TrackerItemDto> orderByOrdinalAndChildren(List<TrackerItemDto> trackerItems) {
		List<TrackerItemDto> result = new ArrayList<>();
		List<TrackerItemDto> root = new ArrayList<>();
		// find out root elements
		for (TrackerItemDto trackerItem : trackerItems) {
			// Roots are items whose parent is absent from the list, so subtrees whose parent was
			// filtered out still show up.
			if (trackerItem.getParent() == null || !trackerItems.contains(trackerItem.getParent())) {
				root.add(trackerItem);
			}
		}

		// The result is built depth first: each sorted child list is inserted right after its
		// parent.
		populateChildren(result, null, root);

		return result;
	}

	private void populateChildren(List<TrackerItemDto> trackerItems, TrackerItemDto parent,
			List<TrackerItemDto> children) {
		try {
			// Sorts a copy so the child list of the DTO is not reordered.
			children = new ArrayList<>(children);
			Collections.sort(children, new Comparator<TrackerItemDto>() {
				@Override
				public int compare(TrackerItemDto o1, TrackerItemDto o2) {
					// Subtraction can overflow when ordinals are far apart in sign.
					return o1.getOrdinal() - o2.getOrdinal();
				}
			});

			if (parent != null) {
				int index = 0;
				for (TrackerItemDto trackerItem : trackerItems) {
					if (trackerItem.getId().equals(parent.getId())) {
						// Children are inserted just after the parent. Children processed later
						// insert after their own parent, so each subtree stays right after its
						// node.
						trackerItems.addAll(index + 1, children);
						break;
					}
					index++;
				}
			} else {
				trackerItems.addAll(children);
			}

			for (TrackerItemDto child : children) {
				// Children come from the DTO, not from trackerItems, so under this parent they can
				// include items that the view had filtered out.
				if (child.getChildren() != null) {
					populateChildren(trackerItems, child, child.getChildren());
				}
			}
		} catch (Throwable e) {
			// Any failure is only logged, leaving the result partly filled.
			logger.warn(e);
		}
	}
}
