package com.oblavel.codebeamer.persistence.dao.impl;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableExtendedFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {

	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * This class is responsible for the un-assignment of trackerItem fields if
	 * a value is removed from a global choice option Flag.
	 */
	public class TrackerItemFlagUpdater implements NodeHierarchy.Visitor {

		/**
		 * Maps a choice field id to the old choice ids whose flagged bits changed. The class is
		 * non-static, so it uses the enclosing DAO's layout DAO and update().
		 */
		private Map<Integer, List<Integer>> fieldValues = new HashMap<Integer, List<Integer>>(TrackerLayoutLabelDto.choiceFieldFlags.size());
		
		/**
		 * Constructor finds if any tracker item is invalid due to a global choice
		 * flag change.
		 * 
		 * @param tracker
		 * @param fields
		 * @param oldValues
		 */
		public TrackerItemFlagUpdater(TrackerDto tracker, Set<Integer> fields, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues) {
			// The current options are read from the layout here, so oldValues must be captured
			// before the choice options change and this object built after it. A null fields set
			// means every choice field is checked.
			if (oldValues != null && oldValues.size() > 0) {
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> newValues = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				for (Map.Entry<Integer, Integer> choiceField : TrackerLayoutLabelDto.choiceFieldFlags.entrySet()) {
					// check if valid to check
					if (fields != null && !fields.contains(choiceField.getKey())) {
						continue;
					}
					Map<Object, TrackerChoiceOptionDto> oldChoices = oldValues.get(choiceField.getKey());
					Map<Object, TrackerChoiceOptionDto> newChoices = newValues.get(choiceField.getKey());
					
					if (oldChoices != null && oldChoices.size() > 0) {
						int flags = choiceField.getValue();
						// found some unassign or delete actions causing some invalid fields
						for (Map.Entry<Object, TrackerChoiceOptionDto> oldEntry : oldChoices.entrySet()) {
							// choice sets have to have value with Integer key
							if (oldEntry.getKey() instanceof Integer) {
								TrackerChoiceOptionDto oldChoice = oldEntry.getValue();
								TrackerChoiceOptionDto newChoice = newChoices != null ? newChoices.get(oldEntry.getKey()) : null;
								// check if unique value was removed, flag was removed.
								if ((newChoice != null ? (newChoice.getFlags() & flags) : 0) != (oldChoice.getFlags() & flags)) {
									List<Integer> choiceIds = fieldValues.get(choiceField.getKey());
									if (choiceIds == null) {
										fieldValues.put(choiceField.getKey(), choiceIds = new ArrayList<Integer>());
									}
									choiceIds.add(oldChoice.getId());
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Un-assign all field of the tracker where the old choice values are removed.
		 * 
		 * @param trackerId
		 */
		public void execute(Integer trackerId) {
			if (trackerId != null && fieldValues.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", trackerId);
				// One update is run per field. The shared params map is overwritten on each pass,
				// so every key must be set again here.
				for (Map.Entry<Integer, List<Integer>> field : fieldValues.entrySet()) {
					params.put("fieldId", field.getKey());
					// Only the part after the last '.' of the SQL column name is passed, so
					// "alias.col" becomes "col".
					params.put("columnName", StringUtils.substringAfterLast(TrackerItemRestrictions.getSqlColumnName(field.getKey()), "."));
					params.put("choiceId", field.getValue());
					params.put("flags", TrackerLayoutLabelDto.getChoiceFieldFlags(field.getKey()));
					update("resetTrackerItemFlags", params);
				}
			}
		}
		
		public void execute(NodeHierarchy.Node tracker) {
			// check tracker items only if job is needed
			if (tracker != null && fieldValues.size() > 0) {
				tracker.traverseDown(this, true);
			}
		}
		
		/**
		 * Returns 1 when there is nothing to reset. Otherwise it resets this node's tracker and
		 * returns 0.
		 */
		@Override
		public int visit(NodeHierarchy.Node node) {
			if (node != null && fieldValues.size() > 0) {
				execute(node.getId());
			} else {
				return 1;
			}
			return 0;
		}
		
	}

	/**
	 * Return referred and referring items.
	 * @param user, the current user.
	 * @param itemIds, the itemIds to look anchor.
	 * @param excludeItemIds, the ids to exclude from result.
	 * @param types, optional set of tracker to restrict.
	 * @param limit, the maximum amount of tracker items to return.
	 * @param baseline, the current baseline if in search.
	 * @param outgoingOnly, true if only the referred item are needed, false if only referrer item are needed, and null for all.
	 * @return a list of referrer/referred tracker item excluded the id and with possibly 
	 * no more element as the limit allows. But limit is in case of Version Dto result active/not the inner 
	 * artifact Dto result.
	 */
	@Override
	public Collection<TrackerItemDto> getReferredOrReferrerItems(UserDto user, Collection<Integer> itemIds, Collection<Integer> excludeItemIds, 
			Set<TrackerTypeDto> types, final Integer limit, Baseline baseline, Boolean outgoingOnly) {
		
		// Keying by id orders the result by ascending id rather than by discovery order. An item
		// found both outgoing and incoming appears once, and the later put wins.
		TreeMap<Integer, TrackerItemDto> resultItems = new TreeMap<Integer, TrackerItemDto>(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return o1-o2;
			}
		});
		
		// outgoing first the referred items
		if (outgoingOnly==null || outgoingOnly) {
			// Revisions without an inner dto are left out.
			List<TrackerItemDto> referencedItems;
			if (baseline == null) {
				// head referenced mode
				referencedItems = getReferencedItems(user, itemIds, null, types, null, null, -1);
			} else {
				// baseline referenced mode.
				List<TrackerItemRevisionDto> revisionResult = getReferencedItemRevisions(user, baseline, itemIds, null, types, null, -1);
				// get the inner item revision Dto and ignore of children
				referencedItems = new ArrayList<TrackerItemDto>(revisionResult.size());
				for (TrackerItemRevisionDto trackerItemRevisionDto : revisionResult) {
					if (trackerItemRevisionDto.getDto() != null) {
						referencedItems.add(trackerItemRevisionDto.getDto());
					}
				}
			}
			if (referencedItems != null) {
				resultItems.putAll(PersistenceUtils.createLookupMap(referencedItems));
			}
			//exclude the excluded ids from the result.
			resultItems.keySet().removeAll(excludeItemIds);
			// return if limit reached
			if (limit!=null && resultItems.size() >= limit) {
				return resultItems.values();
			}
		}

		// incoming than the the referring items
		if (outgoingOnly==null || !outgoingOnly) {
			if (baseline == null) {
				// filter only on the tracker item type
				Map<Integer, List<TrackerItemDto>> referringIssues = getReferringIssues(user, itemIds, null, null, types, null, null, -1, Boolean.FALSE);
				
				// and put them at the end.
				if (referringIssues != null) {
					for(List<TrackerItemDto> currentList: referringIssues.values()) {
						// This is checked once per referring list, before it is added, so one list
						// can push the result past the limit.
						if (limit!=null && resultItems.size() >= limit) {
							break;
						}
						resultItems.putAll(PersistenceUtils.createLookupMap(currentList));
						//exclude the excluded ids from the result.
						resultItems.keySet().removeAll(excludeItemIds);
					}
				}

			} else {
				Map<Integer, List<TrackerItemRevisionDto>> referringIssuesRevisions = getReferringIssues(user, baseline, itemIds, null, null, null, -1);

				// and put them at the end. putting the head items as result.
				if (referringIssuesRevisions != null) {
					for(List<TrackerItemRevisionDto> currentList: referringIssuesRevisions.values()) {
						if (limit!=null && resultItems.size() >= limit) {
							break;
						}
						// put all the inner dto. ignore the children (nested tracker item).
						for (TrackerItemRevisionDto itemRevisionDto : currentList) {
							if (itemRevisionDto.getDto() != null) {
								// Keyed by the revision's id while storing the inner head dto.
								// Revisions without an inner dto are skipped.
								resultItems.put(itemRevisionDto.getId(), itemRevisionDto.getDto()); 
							}
						}
						//exclude the excluded ids from the result.
						resultItems.keySet().removeAll(excludeItemIds);
					}
				}
			}
		}
		return resultItems.values();
	}
	
	/**
	 * Returns the first root tracker item by exact name
	 * @param trackerId
	 * @param name
	 */
	@Override
	public Integer findFirstRootTrackerItemByExactName(Integer trackerId, String name) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("trackerId", trackerId);
		params.put("name",name);
		List<Integer> ids = findList("rootTrackerItemsByExactName", params);
		// Returns null when nothing matches. Which match counts as first is decided by the query.
		return (CollectionUtils.isNotEmpty(ids)) ? ids.get(0) : null;
	}


	/**
	 * Returns the child tracker item ids by parent id
	 * @param trackerId
	 * @param id
	 */
	@Override
	public Map<String,Integer> findTrackerItemChildrenById(Integer trackerId, Integer id) {
		Map<String,Integer> childrenMapBySummary = new HashMap<String,Integer>();
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("trackerId", trackerId);
		params.put("itemId", id);
		List<Map<String, Object>> children = findList("trackerItemChildrenByParentId", params);
		for (Map<String,Object> child: children) {
			// Later children with the same summary overwrite earlier ones. A null summary becomes
			// the key "null", and an id that is null or not numeric throws NumberFormatException.
			childrenMapBySummary.put(String.valueOf(child.get("summary")), Integer.valueOf(String.valueOf(child.get("id"))));
		}
		return childrenMapBySummary;
	}

	@Override
	public Map<Integer, Map<Integer, List<NamedDto>>> getItemBaselineReferences(UserDto user,
			List<Integer> itemIds, Baseline baseline) {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		
		//get the references
		Map<String, Object> param = new HashMap<String, Object>();
		// baseline must not be null; it is dereferenced here and throughout.
		param.put("baselineId", baseline.getId());
		param.put("fromIdClause", getInClause("r.from_id", itemIds));
		List<IdentifiableExtendedFieldValueDto> referencesInBaseline = findList("findTrackerItemsReferencesInBaseline", param);
		
		// processed during the load
		Map<Integer, Map<Integer, List<NamedDto>>> result = new HashMap<Integer, Map<Integer,List<NamedDto>>>();

		if (referencesInBaseline == null || referencesInBaseline.isEmpty()) {
			return result;
		}
		
		// sorting the result with the ordinal.
		Collections.sort(referencesInBaseline, new Comparator<IdentifiableExtendedFieldValueDto>() {

			@Override
			public int compare(IdentifiableExtendedFieldValueDto o1,
					IdentifiableExtendedFieldValueDto o2) {
				Integer ordinal1 = o1.getOrdinal();
				Integer ordinal2 = o2.getOrdinal();
				if (ordinal1 != null) {
					if (ordinal2 != null) {
						return ordinal1.compareTo(ordinal2);
					} else {
						return -1;
					}
				} else if (ordinal2 != null) {
					return 1;
				}
				return o1.getId().compareTo(o2.getId());
			}
		});

		// get the reference 
		Map<Integer, TrackerItemReferenceWrapperDto> associationReferenceHolder = new HashMap<Integer, TrackerItemReferenceWrapperDto>();
		List<VersionReferenceDto> associationsToLoad = new ArrayList<VersionReferenceDto>();		
		Set<Integer> referredItemIds= new HashSet<Integer>();
		List<TrackerItemReferenceWrapperDto> allWrapper = new ArrayList<TrackerItemReferenceWrapperDto>();
		
		for (IdentifiableExtendedFieldValueDto currentReference: referencesInBaseline) {
			Map<Integer, List<NamedDto>> currentItemReferences = result.get(currentReference.getId());
			if (currentItemReferences == null) {
				result.put(currentReference.getId(), currentItemReferences=new HashMap<Integer, List<NamedDto>>()); 
			}
			List<NamedDto> currentFieldReferences = currentItemReferences.get(currentReference.getFieldId());
			if (currentFieldReferences == null) {
				currentItemReferences.put(currentReference.getFieldId(), currentFieldReferences=new ArrayList<NamedDto>());
			}
			
			// Tracker item references are wrapped and restored later in one batch. Any other type
			// is resolved at the baseline, and it is left out when it cannot be resolved.
			if (EntityCache.TRACKER_ITEM_TYPE.equals(currentReference.getTypeId())) {
				//create the internal wrapper
				TrackerItemReferenceWrapperDto refWrapper = new TrackerItemReferenceWrapperDto();
				refWrapper.getReferenceDataDto().setReferredItemId(currentReference.getIntValue());
				refWrapper.getReferenceDataDto().setReferrerItemId(currentReference.getId());
				refWrapper.getReferenceDataDto().setRevision(currentReference.getRevision());
				refWrapper.getReferenceDataDto().setAssocId(currentReference.getAssocId());
				
				//add it to the item references.
				currentFieldReferences.add(refWrapper);
				allWrapper.add(refWrapper);
				
				referredItemIds.add(refWrapper.getReferenceDataDto().getReferredItemId());
				
				//collect the association ids.
				associationReferenceHolder.put(refWrapper.getReferenceDataDto().getAssocId(), refWrapper);
				
				associationsToLoad.add(new VersionReferenceDto(Integer.valueOf(5), refWrapper.getReferenceDataDto().getAssocId(), baseline.getId()));
			} else {
				VersionReferenceDto<? extends VersionedReferableDto> notItemRef = EntityResolver.getInstance().resolve(user, currentReference.getTypeId(), currentReference.getId(), baseline.getId());
				if (notItemRef != null && notItemRef.getDto() != null) {
					currentFieldReferences.add((NamedDto) notItemRef.getDto());
				}
			}
		}
		
		EntityCache entityCache = EntityCache.getInstance(user);
		// The ignore-deleted option is switched on so that referred items that were deleted since
		// the baseline still load. The previous options are restored in finally even if findById
		// throws.
		EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		List<TrackerItemDto> referredItemsHead;
		try {
			referredItemsHead = findById(user, referredItemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);
		} finally {
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
		}
		
		Map<Integer, TrackerItemDto> referredLookup = PersistenceUtils.createLookupMap(referredItemsHead);

		//restore revisions in batch mode
		for(TrackerItemReferenceWrapperDto currentWrapper: allWrapper) {
			TrackerItemDto head = referredLookup.get(currentWrapper.getReferenceDataDto().getReferredItemId());
			if (head != null) {
				//restore the version.
				Integer itemVersion = currentWrapper.getReferenceDataDto().getRevision() != null ? currentWrapper.getReferenceDataDto().getRevision() : baseline.getItemRevision(head.getId());
				TrackerItemDto revision = fieldHandler.restore(head, itemVersion, null, null);

				//link to the referred tracker item 
				currentWrapper.setOriginalTrackerItem(revision);
			}
		}

		// here we have all the association ids and the reference holder
		for (Map<Integer, List<NamedDto>> itemFieldReferences: result.values()) {
		    // go through the result and remove the association pointing to non refered item.
			for(List<NamedDto> fieldReferences: itemFieldReferences.values()) {
				// delete all pending wrapper.
				ListIterator<NamedDto> it = fieldReferences.listIterator();
				// Wrappers whose referred item could not be loaded are dropped, and so are their
				// association ids. Those associations are still fetched below but are never
				// attached. The field key may be left with an empty list.
				while (it.hasNext()) {
					NamedDto currentReference = it.next();
		    		if (currentReference instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)currentReference).getOriginalTrackerItem() == null) {
		    			associationReferenceHolder.remove(((TrackerItemReferenceWrapperDto)currentReference).getReferenceDataDto().getAssocId());
		    			it.remove();
		    		}
		    	}
			}
		}
		
		//load the association into the reference and return if set.
		if (associationsToLoad.size() > 0) {
			// The baseline is given the association ids before their revisions are fetched.
			baseline.loadNodes(PersistenceUtils.grabIds(associationsToLoad));
			List<ArtifactRevision<ArtifactDto>> associations = ArtifactDaoImpl.getInstance().findRevisions(associationsToLoad);
			for(ArtifactRevision<ArtifactDto> currentAssociation: associations) {
				TrackerItemReferenceWrapperDto currentRef = associationReferenceHolder.get(currentAssociation.getId());
				if (currentRef != null) {
					currentRef.getReferenceDataDto().setAssociactionArtifact(currentAssociation.getDto());
				}
			}
		}
		//done with the references.
		return result;
	}

	/**
	 * Returns the total number of referring issues
	 * 
	 * @param user
	 * @param target
	 * @param refFieldsInTrackers
	 * @param types
	 * @param flags
	 * @param criteria
	 * @param timeFilter
	 * @param excludeFields
	 * @return
	 */
	@Override
	public Integer countReferringItems(UserDto user, TrackerItemDto target,
			Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<TrackerItemDto.Flag> flags,
			Criteria criteria, int timeFilter, List<Integer> excludeFields) {
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		// An empty refFieldsInTrackers or types yields 0. A null value means no restriction at
		// all.
		if (target == null || target.getId() == null || target.getTracker() == null 
				|| target.getTracker().getId() == null
				|| (refFieldsInTrackers != null && refFieldsInTrackers.size() <= 0)
				|| (typeIds != null && typeIds.size() <= 0)) {
			return 0;
		}
		Map<String, Object> params = new HashMap<String, Object>(8);
		// Restrict potential trackers to those referenced by any reference field pointing to tracker of the current item
		List<Integer> trackerIds = null;
		// With no user or user id, no tracker view restriction is applied and trackerIds stays
		// null. A restriction that leaves no trackers yields 0.
		if (user != null && user.getId() != null) {
			trackerIds = addUserViewRestrictions(user, getReferencingTrackerIds(target.getTracker().getId(), refFieldsInTrackers), params); 
		}
		if (trackerIds != null && trackerIds.isEmpty()) {
			return 0;
		}
		params.put("targetId", target.getId());
		params.put("typeIdInClause", getInClause("TRACKER.desc_id", typeIds));
		if (refFieldsInTrackers != null) {
			params.put("refFieldIds", refFieldsInTrackers.keySet());
			// refFieldIds is always passed when the map is given. refFieldsInTrackers is passed
			// only if at least one entry has a key and a non-empty tracker list.
			for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
				if (refField.getKey() != null && refField.getValue() != null && refField.getValue().size() > 0) {
					params.put("refFieldsInTrackers", refFieldsInTrackers);
					break;
				}
			}
		}
		if (excludeFields != null) {
			params.put("excludeFields", excludeFields);
		}
		addFilters(params, user, trackerIds, flags, timeFilter, criteria);
		return (Integer) findObject("countReferringIssues", params);
	}
	
	/**
	 * Returns array of fields those references contain at least one tracker item that should be deleted
	 * @param params
	 * @return
	 */
	@Override
	public List<TrackerFieldAccessPermissionDto> findInvalidTrackerItemsStaffForDelete(Map<String, Object> params) {
		return findList("findInvalidTrackerItemsStaffForDelete", params);
	}

	/**
	 * Get the count of tracker items in this instance.
	 * 
	 * @return
	 */
	@Override
	public Integer getItemCount() {
		return (Integer) findObject("getTrackerItemCount");
	}
	
	/**
	 * Fetches the version, in which given tracker item reference field values has been changed
	 * @param trackerItemIds
	 * @param fieldId
	 * @return
	 */
	@Override
	public Map<Integer, List<VersionReferenceDto>> getReferenceFieldHistory(Collection<Integer> trackerItemIds, Integer fieldId) {
		// Missing input returns an immutable empty map, so callers must not add to it.
		if (trackerItemIds == null || trackerItemIds.isEmpty() || fieldId == null) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sources", getInClause("ref.from_id", trackerItemIds));
		params.put("fieldId", fieldId);
		// The current time is taken on every call.
		params.put("currentDate", new Date());
		List<EntityReferenceDto> references = findList("findReferenceFieldHistory", params);
		Map<Integer, List<VersionReferenceDto>> result = new HashMap<Integer, List<VersionReferenceDto>>();
		for (EntityReferenceDto reference: references) {
			List<VersionReferenceDto> currentItemReferences = result.get(reference.getFrom().getId());
			if (currentItemReferences == null) {
				result.put(reference.getFrom().getId(), currentItemReferences=new ArrayList<VersionReferenceDto>());
			}
			currentItemReferences.add(new VersionReferenceDto(reference.getTo().getTypeId(), reference.getTo().getId(), reference.getTo().getVersion()));
		}
		return result;
		
	}
	
	public interface DeferredIdSetter<T extends TrackerDto, I extends TrackerItemDto> {
		public void setIds(TransactionStatus transactionStatus, T tracker, Collection<I> trackerItems) throws Exception;
	}

}
