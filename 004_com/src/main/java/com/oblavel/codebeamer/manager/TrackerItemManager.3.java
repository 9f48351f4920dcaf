package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener,
		FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	/**
	 * Option set used when saving aggregated items
	 */
	protected final static EnumSet<ActionOptions> AGGREGATE_OPTIONS =
			EnumSet.of(
					ActionOptions.NO_PERMISSION_CHECK,
					ActionOptions.IGNORE_INVALID_TRANSITION,
					ActionOptions.DONT_LOCK,
					ActionOptions.DONT_DISTRIBUTE,
					ActionOptions.DONT_INDEX
				);

	protected TrackerManager           trackerManager;
	protected TrackerItemDao           trackerItemDao;
	protected TrackerDao               trackerDao;
	protected TrackerItemHistoryDao    trackerItemHistoryDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected DataAccessSupport        dataAccessSupport;
	protected RuleEngine               ruleEngine;
	protected EscalationLoader         escalationLoader;    // optional

	/**
	 * Recalculates the aggregated field values of the given parent item from its children.
	 */
	protected void aggregate(UserDto user,
			Integer itemId,
			Collection<TrackerLayoutLabelDto> fields,
			boolean overwrite,
			HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException  {

		// A null field list means "use every field of the basic layout", while an empty non-null
		// list means there is nothing to aggregate and the method returns at once.
		if (itemId == null || fields != null && fields.size() <= 0) {
			return;
		}

		TrackerItemDto item = trackerItemDao.findById(itemId);
		if (item == null || item.getTracker() == null) {
			return;
		}

		if (fields == null) {
			TrackerItemFieldHandler tracker = TrackerItemFieldHandler.getInstance(user);
			TrackerLayoutDto layout = tracker.getBasicLayout(item.getTracker().getId());
			fields = layout.getFields();
		}

		// select fields that needs aggregation
		Map<TrackerLayoutLabelDto, AggregationRule> aggregations = new HashMap<TrackerLayoutLabelDto, AggregationRule>();
		for (TrackerLayoutLabelDto field : fields) {
			if (field.getAggregationRuleId() != null && field.getFormula() == null) {
				AggregationRule aggregation = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
				if (aggregation != null) {
					aggregations.put(field, aggregation);
				}
			}
		}

		// aggregate only of there are fields which needs it
		if (aggregations.size() > 0) {

			ActionData actionData = new ActionData(request);
			actionData.setData(AGGREGATE_OPTIONS);

			// The item is cloned before it is changed, so the instance returned by the DAO is left
			// untouched until update stores the new values.
			item = item.clone();
			List<TrackerItemDto> subitems = trackerItemDao.findSubItems(null, item, null, null);
			if (subitems != null && subitems.size() > 0) {
				List<TrackerItemDto> sameTrackerItems = new ArrayList<TrackerItemDto>(subitems.size());
				for (TrackerItemDto subitem : subitems) {
					// Most rules only see children from the parent's own tracker. Field 11 is the
					// one exception and is aggregated over all children.
					if (IdentifiableDto.equals(subitem.getTracker(), item.getTracker())) {
						sameTrackerItems.add(subitem);
					}
				}
				// With overwrite set, the Aggregated flag is cleared first, so the rules below
				// decide from scratch whether it is set again.
				if (overwrite) {
					TrackerItemFlagHandler.clearFlag(item, TrackerItemDto.Flag.Aggregated);
				}
				for (Map.Entry<TrackerLayoutLabelDto, AggregationRule> i : aggregations.entrySet()) {
					if (i.getKey().getId().intValue() == 11) {
						i.getValue().aggregate(item, i.getKey(), subitems);	// field 11 aggregates over all children
					} else if (sameTrackerItems.size() > 0) {
						i.getValue().aggregate(item, i.getKey(), sameTrackerItems);
					}
				}
				update(user, item, actionData);
			} else if (item.isAggregated()) {
				TrackerItemFlagHandler.clearFlag(item, TrackerItemDto.Flag.Aggregated);
				update(user, item, actionData);
			}

		} else if (overwrite && item.isAggregated()) {
			ActionData actionData = new ActionData(request);
			actionData.setData(AGGREGATE_OPTIONS);

			item = item.clone();
			TrackerItemFlagHandler.clearFlag(item, TrackerItemDto.Flag.Aggregated);

			update(user, item, actionData);
		}
	}

	/**
	 * Updates tracker items after the tracker's basic layout was changed.
	 *
	 * @param user modifier
	 * @param tracker tracker that was modified
	 * @param oldLayout the old basic layer before modification occurred
	 * @throws TimeoutException
	 * @throws SQLException
	 */
	public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, TrackerDto tracker, TrackerLayoutDto oldLayout,
			Map<Integer, Map<Object,TrackerChoiceOptionDto>> oldChoices) throws TimeoutException, SQLException {
		if (tracker != null && tracker.getId() != null && oldLayout != null) {
			GroupHierarchy.Node hierarchy = trackerDao.getTrackerInHierarchy(tracker.getId());

			// see if we have to update the items
			trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, hierarchy, oldLayout, oldChoices);

			// see if we have to run aggregations again
			List<TrackerLayoutLabelDto> fieldsWithChangedAggregationRule = new ArrayList<TrackerLayoutLabelDto>();
			TrackerLayoutDto newLayout = trackerManager.getBasicLayout(tracker.getId());
			for (TrackerLayoutLabelDto currentField : newLayout.getFields()) {
				TrackerLayoutLabelDto previousField = oldLayout.getField(currentField.getId());

				// Only fields that exist in both layouts and whose rule id changed, including to
				// or from null, are recalculated. New fields and formula fields are skipped.
				if (previousField != null
						&& IdentifiableDto.compareInteger(currentField.getAggregationRuleId(), previousField.getAggregationRuleId()) != 0
						&& currentField.getFormula() == null) {
					fieldsWithChangedAggregationRule.add(currentField);
				}
			}

			if (!fieldsWithChangedAggregationRule.isEmpty()) {
				// run the field value aggregator, that recalculates the parent fields...
				new FieldValueAggregator(user, tracker.getId(), 2).call();
				// and run the aggregations on the child tracker items, if child tracker's hierarchy node found
				if (hierarchy != null && hierarchy.hasChildren()) {
					TrackerHierarchyFieldValueAggregator aggregator = new TrackerHierarchyFieldValueAggregator(user, hierarchy, fieldsWithChangedAggregationRule);
					hierarchy.traverseDown(aggregator, false);
				}
			}
		}
	}

	/**
	 * Updates tracker items after the choice options of one or more fields were changed.
	 *
	 * @param user modifier
	 * @param tracker tracker that was modified
	 * @param changedFieldIds set containing all the removed or modified field IDs in the tracker
	 * @param oldChoices the previous choice options per field
	 *
	 * @throws SQLException on DB problems
	 */
	public void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, Set<Integer> changedFieldIds,
			Map<Integer, Map<Object,TrackerChoiceOptionDto>> oldChoices) throws SQLException {
		if (tracker != null && tracker.getId() != null && changedFieldIds != null && changedFieldIds.size() > 0) {
			GroupHierarchy.Node hierarchy = trackerDao.getTrackerInHierarchy(tracker.getId());

			// see if we have to update the items - from tracker item dao
			trackerItemDao.updateTrackerItemsAfterChoiceOptionChange(user, tracker, hierarchy, changedFieldIds, oldChoices);
		}
	}

	/**
	 * Updates tracker item escalation levels after a rule was changed.
	 *
	 * @param user the user to be set as modifier
	 * @param tracker the tracker whose rules have changed
	 * @param oldRules the old rules before the update
	 *
	 * @throws TimeoutException
	 * @throws SQLException
	 */
	public void updateTrackerItemEscalationScheduleAfterRuleChange(UserDto user, TrackerDto tracker,
			Map<String,List<TrackerItemEscalationRuleDto>> oldRules) throws TimeoutException, SQLException {
		if (tracker != null && tracker.getId() != null && oldRules != null) {
			// fetch the new rules from db
			Map<String, List<TrackerItemEscalationRuleDto>> newRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());

			Set<String> insertedGroups = new TreeSet<String>(newRules.keySet());
			Set<String> modifiedGroups = new TreeSet<String>(oldRules.keySet());
			Set<String> removedGroups  = new TreeSet<String>(oldRules.keySet());

			// so now we have three sets:
			// * insertedGroups: contains all the currently used rule group ids
			// * removedGroups: contains all the deleted rule group ids
			// * modifiedGroups: contains all the modified rule group ids

			// first we have to create correct sets for insert and remove calls (so if we found a deleted or created set, move it out of the modified set)
			insertedGroups.removeAll(oldRules.keySet());
			modifiedGroups.retainAll(newRules.keySet());
			removedGroups.removeAll(newRules.keySet());

			for (Iterator<String> it = modifiedGroups.iterator(); it.hasNext(); ) {
				String groupId = it.next();

				List<TrackerItemEscalationRuleDto> oldRuleList = oldRules.get(groupId);
				List<TrackerItemEscalationRuleDto> newRuleList = newRules.get(groupId);

				// check for equal list or both null
				if (oldRuleList == newRuleList ||
						(oldRuleList != null && oldRuleList.equals(newRuleList))) {
					it.remove();
				}
			}

			// and now re-add the correct sets
			modifiedGroups.addAll(insertedGroups);
			modifiedGroups.addAll(removedGroups);

			// and then invoke the rebuild if there is still or again a modified, inserted or removed list
			if (modifiedGroups.size() > 0) {
				rebuildEscalationScheduleForAllTrackerItems(tracker.getId(), modifiedGroups);

				GroupHierarchy.Node hierarchy = trackerDao.getTrackerInHierarchy(tracker.getId());

				if (hierarchy != null && hierarchy.hasChildren()) {
					// we've got some children, so we update their tracker items too
					TrackerHierarchyEscalationScheduler scheduler = new TrackerHierarchyEscalationScheduler(hierarchy, modifiedGroups);
					hierarchy.traverseDown(scheduler, false);
				}
			}
		}
	}

	/**
	 * For given tracker recalculates existing aggregated values in tracker hierarchy.
	 * If the tracker has no aggregated fields, the aggregation flag is cleared on the parent items.
	 *
	 * @param user the user to be set as modifier
	 * @param trackerId the tracker to recalculate
	 * @throws TimeoutException
	 * @throws SQLException
	 */
	public void updateAggregatedValuesInTracker(UserDto user, Integer trackerId) throws TimeoutException, SQLException {
		List<List<Integer>> tree = trackerItemDao.findTrackerParentTaskHierarchy(trackerId);
		// The first list holds the top-level parents and each later list holds the parents one
		// level deeper; an empty result means no item has children.
		if (tree == null || tree.isEmpty()) {		// no items at all with children
			return;
		}

		TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);

		Map<TrackerLayoutLabelDto, AggregationRule> aggregations = new HashMap<TrackerLayoutLabelDto, AggregationRule>();
		for (TrackerLayoutLabelDto field: layout.getFields()) {
			if (field.getAggregationRuleId() != null && field.getFormula() == null) {
				AggregationRule aggregation = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
				if (aggregation != null) {
					aggregations.put(field, aggregation);
				}
			}
		}
		// With no aggregation rule left in the layout, no values are recalculated. Only the
		// Aggregated flag is cleared, on every item that has children, using bare DTOs that carry
		// nothing but the flag to clear.
		if (aggregations.size() <= 0) {
			// remove possible stale aggregation flag
			List<TrackerItemDto> clearItems = new ArrayList<TrackerItemDto>(128);
			for (List<Integer> currentLevel : tree) {
				for (Integer itemId : currentLevel) {
					TrackerItemDto item = new TrackerItemDto(itemId);
					TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated);
					clearItems.add(item);
				}
			}
			trackerItemDao.clearFlags(clearItems);
			clearItems.clear();
			return;
		}

		// lock all items in tracker from top
		List<Integer> lockIds = new ArrayList<Integer>(tree.get(0).size());
		try {
			TrackerItemDto item = new TrackerItemDto();
			for (Integer itemId : tree.get(0)) {
				item.setId(itemId);
				lockIds.add(lockBranch(item));
			}

			SqlMapClient trx = dataAccessSupport.getSqlMapInstance();

			trx.startTransaction();
			try {
				// The cache is shared, so each chunk's items are removed from it after their
				// update; otherwise a parent level would read a stale copy of a child that was
				// just rewritten.
				EntityCache cache = EntityCache.getInstance(null);
				Date now = new Date();

				// aggregate from bottom up
				for (ListIterator<List<Integer>> childrenLevel = tree.listIterator(tree.size());
						childrenLevel.hasPrevious(); ) {
					List<Integer> children = childrenLevel.previous();

					// aggregate items in proper length chunks
					int chunkSize = Math.min(128, children.size());
					List<TrackerItemDto> aggregated = new ArrayList<TrackerItemDto>(chunkSize);
					List<TrackerItemHistoryEntryDto> history = new ArrayList<TrackerItemHistoryEntryDto>(chunkSize * aggregations.size());

					// stop schedulers for parents
					if (escalationLoader != null) {	// loader is optional
						escalationLoader.cancelAll(children);
					}

					// The ids are processed in chunks of at most 128. For example, 300 ids give
					// chunks of 128, 128 and 44, and each chunk is loaded, updated, logged and
					// evicted before the next one starts.
					for (int i = 0; i < children.size(); i+= chunkSize) {
						List<Integer> ids = children.subList(i, Math.min(i+chunkSize, children.size()));
						cache.load(EntityCache.TRACKER_ITEM_TYPE, ids);
						for (Integer itemId: ids) {
							TrackerItemDto child = cache.getTrackerItem(itemId);
							if (child != null) {
								TrackerItemDto parent = child.clone();
								TrackerItemFlagHandler.clearFlag(parent, TrackerItemDto.Flag.Aggregated);

								List<TrackerItemDto> subitems = trackerItemDao.findSubItems(null, child, null, null);
								if (subitems != null && ! subitems.isEmpty()) {
									List<TrackerItemDto> sameTrackerItems = new ArrayList<TrackerItemDto>(subitems.size());
									for (TrackerItemDto subitem : subitems) {
										if (IdentifiableDto.equals(subitem.getTracker(), parent.getTracker())) {
											sameTrackerItems.add(subitem);
										}
									}
									for( Map.Entry<TrackerLayoutLabelDto, AggregationRule> entry : aggregations.entrySet()) {
										if (entry.getKey().getId().intValue() == 11) {
											entry.getValue().aggregate(parent, entry.getKey(), subitems);	// field 11 aggregates over all children
										} else if (sameTrackerItems.size() > 0) {
											entry.getValue().aggregate(parent, entry.getKey(), sameTrackerItems);
										}
									}
								}
								// Only items whose recalculated copy differs from the stored one
								// get a history entry and are written, so rerunning this on
								// unchanged data writes nothing.
								List<TrackerItemHistoryEntryDto> partialHistory = TrackerItemPropertyComparator.compare(layout.getFields(), parent, child);
								if (partialHistory.size() > 0) {
									history.addAll(partialHistory);
									// save them to db
									parent.setModifiedAt(now);
									parent.setModifier(user);
									aggregated.add(parent);
								}
							}
						}
						trackerItemDao.update(aggregated);
						// History entries are stored only after the items of the same chunk have
						// been updated. The list is emptied per chunk so entries are never written
						// twice.
						if (history.size() > 0) {	// save history entries after the items
							trackerItemHistoryDao.create(history);
							history.clear();
						}
						// restart schedulers for the updated items
						schedule(trackerId, aggregated, true);
						aggregated.clear();
						cache.remove(EntityCache.TRACKER_ITEM_TYPE, ids);
					}
				}
				trx.commitTransaction();
			} finally {
				try {
					trx.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception" , ex);
				}
			}
		} finally {	// always release the locks
			for (Integer branchId : lockIds) {
				unlockBranch(branchId);
			}
		}
	}

}
