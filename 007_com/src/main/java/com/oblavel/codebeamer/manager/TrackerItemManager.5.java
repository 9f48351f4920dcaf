package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl="https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	/**
	 * Contains the defined options. Some of them use the negative notation.
	 *
	 * @see #getOptions(ActionData)
	 */
	public enum ActionOptions {

		/**
		 * Disables permission check.
		 */
		NO_PERMISSION_CHECK,

		/**
		 * Disables performing an invalid workflow transition.
		 */
		IGNORE_INVALID_TRANSITION,

		/**
		 * Disables locking.
		 */
		DONT_LOCK,

		/**
		 * Disables aggregation.
		 */
		DONT_AGGREGATE,

		/**
		 * Disables reference distribution.
		 */
		DONT_DISTRIBUTE,

		/**
		 * Disables indexing of the affected {@link TrackerItemDto}s.
		 */
		DONT_INDEX,

		/**
		 * Disables notification.
		 */
		NO_NOTIFICATION,

		/**
		 * Disables the reference validation.
		 */
		NO_REFERENCE_VALIDATION,

		/**
		 * Ignores missing hidden field values.
		 */
		IGNORE_MISSING_HIDDEN_FIELD_VALUES,

		/**
		 * Do not send email by notification.
		 */
		DONT_SEND_EMAIL,

		/**
		 * Allows editing via merge.
		 */
		ALLOW_EDIT_VIA_MERGE,

		/**
		 * Do not run the transition.
		 */
		DONT_RUN_TRANSITION,

		/**
		 * Marks a mass edit.
		 */
		MASS_EDIT,
		;

	}

	protected TrackerManager trackerManager;

	protected TrackerItemDaoImpl trackerItemDao;

	protected TrackerDao trackerDao;

	protected TrackerItemHistoryDao trackerItemHistoryDao;

	protected TrackerItemEscalationDao trackerItemEscalationDao;

	protected RuleEngine ruleEngine;

	protected EscalationLoader escalationLoader;

	/** Collects parents to aggregate and aggregates them before the current transaction commits. */
	class LazyAggregator extends TransactionSynchronizationAdapter {

		private final Logger logger = Logger.getLogger(LazyAggregator.class);

		private UserDto user;

		private Collection<TrackerLayoutLabelDto> fields;

		private boolean all;

		private HttpServletRequest request;

		public LazyAggregator(UserDto user, Collection<TrackerLayoutLabelDto> fields, boolean all, HttpServletRequest request) {
			this.user = user;
			this.fields = fields;
			this.all = all;
			this.request = request;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LazyAggregator)) {
				return false;
			}
			LazyAggregator that = (LazyAggregator) obj;
			return
					Objects.equals(this.user, that.user) &&
					Objects.equals(this.fields, that.fields) &&
					this.all == that.all &&
					Objects.equals(this.request, that.request);
		}

		@Override
		public int hashCode() {
			return Objects.hash(user, fields, all, request);
		}

		@Override
		public String toString() {
			return "Aggregator[parentIdsToAggregate:" + parentIdsToAggregate +
				", user:" + user +
				", fields:" + fields +
				", request:" + request + "]";
		}

		private Set<Integer> parentIdsToAggregate = new LinkedHashSet<Integer>();

		private void addParentToAggregate(Integer parentId) {
			if (parentId != null) {
				this.logger.info("Scheduling aggregation of #" + parentId);
				parentIdsToAggregate.add(parentId);
			}
		}

		private void aggregateAll() throws AccessRightsException, ChangeVetoedException, TimeoutException {
			if (parentIdsToAggregate.isEmpty()) {
				logger.info("Nothing to aggregate here:" + this);
				return;
			}
			log.info("Aggregating parents:" + this);

			// Aggregation stops at the first parent that fails; the remaining parents in the set
			// are not aggregated.
			for(Integer parentId : parentIdsToAggregate){
				try {
					aggregate(parentId);
				} catch (Exception ex) {
					logger.warn("Failed to aggregate: " + parentId, ex);
					// Checked exceptions declared by this method are rethrown as they are;
					// anything else is wrapped in CodebeamerRuntimeException.
					Throwables.propagateIfInstanceOf(ex, AccessRightsException.class);
					Throwables.propagateIfInstanceOf(ex, ChangeVetoedException.class);
					Throwables.propagateIfInstanceOf(ex, TimeoutException.class);
					throw new CodebeamerRuntimeException(ex);
				}
			}
		}

		void aggregate(Integer parentId) throws AccessRightsException, ChangeVetoedException, TimeoutException {
			this.logger.info("Aggregating item #" + parentId);
			TrackerItemDto parent = trackerItemDao.findById(parentId);
			TrackerDto tracker = parent != null ? parent.getTracker() : null;
			if (parent != null && tracker != null) {
				Map<TrackerLayoutLabelDto,AggregationRule> aggregated = findAggregatingFields(this.fields, this.user, tracker);
				boolean update = false;
				if (aggregated.size() > 0) {
					parent = aggregateFieldsOnItem(parent, aggregated, this.all);
					update = true;
				} else if (this.all && parent.isAggregated()) {
					parent = parent.clone();
					TrackerItemFlagHandler.clearFlag(parent, TrackerItemDto.Flag.Aggregated);
					update = true;
				}
				if (update) {
					ActionData action = new ActionData<>(this.request);
					// The update is made with AGGREGATE_OPTIONS as its action data, which
					// getOptions reads back as the options of the nested update.
					action.setData(AGGREGATE_OPTIONS);
					update(this.user, parent, action);
				}
			}
		}

		/**
		 * Schedules aggregation of the parent before the current transaction commits.
		 * If no transaction is active, it immediately runs all the aggregations that are scheduled so far.
		 */
		public void delayAggregateWhenTransactionCommits(Integer parentId) throws AccessRightsException, ChangeVetoedException, TimeoutException {
			if (parentId == null) {
				return;
			}
			addParentToAggregate(parentId);
			boolean canDelay = TransactionSupport.canAddTransactionSynchronization();
			if (canDelay) {
				logger.info("Delaying execution of " + this);
				// Aggregators compare equal on user, fields, all flag and request, so a second
				// call with the same settings in one transaction finds the registered instance and
				// adds its parent there instead of registering again.
				LazyAggregator existingAggregator = (LazyAggregator) TransactionSupport.findTransactionSynchronization(Predicates.equalTo(this), null);
				if (existingAggregator == null) {
					// Registered once per transaction; beforeCommit then runs every parent
					// collected so far before the transaction commits.
					TransactionSynchronizationManager.registerSynchronization(this);
					existingAggregator = this;
				}	else {
					logger.info("Found aggregator, adding to that:" + existingAggregator);
				}
				// On the first registration this repeats the add already done above; the set is a
				// LinkedHashSet, so the duplicate is ignored and the insertion order is kept.
				existingAggregator.addParentToAggregate(parentId);
			} else {
				logger.info("No transaction is active so immediately aggregating " + parentId);
				// Without a transaction every parent scheduled on this instance so far is
				// aggregated right away.
				aggregateAll();
			}
		}

		@Override
		public void beforeCommit(boolean readOnly) {
			try {
				aggregateAll();
			} catch (AccessRightsException | ChangeVetoedException | TimeoutException e) {
				// beforeCommit cannot throw checked exceptions, so they are wrapped; the runtime
				// exception thrown here stops the commit.
				throw new CodebeamerRuntimeException("Failed to aggregate", e);
			}
		}
	}

	/**
	 * Creates a LazyAggregator and delays aggregation of the parent until the current transaction commits.
	 * See {@link LazyAggregator}
	 *
	 * @param user
	 * @param parentId
	 * @param fields
	 * @param all
	 * @param request the http request passed on to the update of the {@link TrackerItemDto}.
	 */
	protected void aggregate(UserDto user, Integer parentId, Collection<TrackerLayoutLabelDto> fields, boolean all, HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// A null field collection means the tracker's basic layout is used, while an empty
		// collection means there is nothing to aggregate.
		if (parentId == null || fields != null && fields.size() == 0) {
			return;
		}
		final LazyAggregator aggregator = new LazyAggregator(user, fields, all, request);
		aggregator.delayAggregateWhenTransactionCommits(parentId);
	}

	/**
	 * Calculates the aggregate values and returns a <u>new</u> {@link TrackerItemDto} instance of the <u>cloned</u>
	 * <code> parentItem </code>. The cloned parent has the <u>recalculated</u> aggregate values inside.
	 *
	 * @param parentItem the parentItem to be cloned and to aggregate on.
	 * @param aggregatingFields the aggregatable fields with their rules
	 * @param clearAggregatedFlag if set to <code>true</code> it clears the aggregated flag
	 */
	private TrackerItemDto aggregateFieldsOnItem(TrackerItemDto parentItem, Map<TrackerLayoutLabelDto,AggregationRule> aggregatingFields, boolean clearAggregatedFlag) {
		if (parentItem == null) {
			return parentItem;
		}
		// Works on a clone so the caller's instance keeps its old values; the changes are found by
		// comparing the two.
		parentItem = parentItem.clone();
		TrackerDto tracker = parentItem.getTracker();
		if (clearAggregatedFlag) {
			TrackerItemFlagHandler.clearFlag(parentItem, TrackerItemDto.Flag.Aggregated);
		}
		List<TrackerItemDto> children = trackerItemDao.findSubItems(null, parentItem, null, null);
		// Without children nothing is aggregated, and the clone is returned with at most its flag
		// cleared.
		if (children != null && children.size() > 0) {
			// Get rid of subitems of other trackers.
			List<TrackerItemDto> sameType = new ArrayList<TrackerItemDto>(children.size());
			for (TrackerItemDto child : children) {
				if (IdentifiableDto.equals(child.getTracker(), tracker)) {
					sameType.add(child);
				}
			}
			for (Map.Entry<TrackerLayoutLabelDto, AggregationRule> field : aggregatingFields.entrySet()) {
				AggregationRule rule = field.getValue();
				if (field.getKey().getId().intValue() == 11) {
					// field 11 aggregates over all children, including those of other trackers
					rule.aggregate(parentItem, field.getKey(), children);
				} else if (sameType.size() > 0) {
					rule.aggregate(parentItem, field.getKey(), sameType);
				}
			}
		}
		return parentItem;
	}

	/**
	 * Collects the fields that have an aggregation rule. Without given fields, the basic layout of the tracker is used.
	 */
	private Map<TrackerLayoutLabelDto, AggregationRule> findAggregatingFields(Collection<TrackerLayoutLabelDto> fields, UserDto user, TrackerDto tracker) {
		if (fields == null) {
			fields = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId()).getFields();
		}
		return ruleEngine.collectRuleFields(AggregationRule.class, fields);
	}

	/** Update all Tracker Items after layout change */
	public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, Date date, TrackerDto tracker,  TrackerLayoutDto oldLayout, Map<Integer, Map<Object,TrackerChoiceOptionDto>> oldChoices)
			throws TimeoutException {
		if (tracker == null || tracker.getId() == null || oldLayout == null) {
			return;
		}
		NodeHierarchy.Node node = this.trackerDao.getTrackerInHierarchy(tracker.getId());
		this.trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(user, date, tracker, node, oldLayout, oldChoices);
		List<TrackerLayoutLabelDto> fieldsWithChangedAggregationRule = new ArrayList<TrackerLayoutLabelDto>();
		TrackerLayoutDto newLayout = this.trackerManager.getBasicLayout(tracker.getId());
		for (TrackerLayoutLabelDto field : newLayout.getFields()) {
			TrackerLayoutLabelDto check = oldLayout.getField(field.getId());
			// Only fields present in both layouts whose aggregation rule id differs are kept; new
			// fields and unchanged rules are skipped.
			if (check == null || IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) == 0) {
				continue;
			}
			// Fields with a formula are left out of the re-aggregation.
			if (field.getFormula() == null) {
				fieldsWithChangedAggregationRule.add(field);
			}
		}
		if (!fieldsWithChangedAggregationRule.isEmpty()) {
			// Re-aggregation runs only when at least one field's aggregation rule changed; child
			// trackers in the hierarchy are then handled as well.
			new FieldValueAggregator(user, tracker.getId(), 2).call();
			if (node != null && node.hasChildren()) {
				TrackerHierarchyFieldValueAggregator hierarchyAggregator = new TrackerHierarchyFieldValueAggregator(user, node, fieldsWithChangedAggregationRule);
				node.traverseDown(hierarchyAggregator, false);
			}
		}
	}

	/** Update all Tracker Items after choice option change */
	public void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, Set<Integer> fields, Map<Integer, Map<Object,TrackerChoiceOptionDto>> oldValues) {
		if (tracker == null || tracker.getId() == null || fields == null || fields.size() <= 0) {
			return;
		}
		NodeHierarchy.Node node = this.trackerDao.getTrackerInHierarchy(tracker.getId());
		this.trackerItemDao.updateTrackerItemsAfterChoiceOptionChange(user, tracker, node, fields, oldValues);
	}

	/** Update Escalation Schedule after rule change */
	public void updateTrackerItemEscalationScheduleAfterRuleChange(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> oldRules) throws TimeoutException {
		if (tracker == null || tracker.getId() == null || oldRules == null) {
			return;
		}
		Map<String, List<TrackerItemEscalationRuleDto>> after = this.trackerItemEscalationDao.getEscalationRules(user, tracker);
		Set<String> inserted = new TreeSet<>(after.keySet());
		Set<String> modified = new TreeSet<>(oldRules.keySet());
		Set<String> removed = new TreeSet<>(oldRules.keySet());
		// inserted holds groups only in the new rules, removed holds groups only in the old ones,
		// and modified starts as the groups in both. For example old {a,b} and new {b,c} give
		// inserted {c}, removed {a}, modified {b}.
		inserted.removeAll(oldRules.keySet());
		modified.retainAll(after.keySet());
		removed.removeAll(after.keySet());
		// Keep only the groups whose rules have changed
		for (Iterator<String> it = modified.iterator(); it.hasNext();) {
			String group = it.next();
			List<TrackerItemEscalationRuleDto> before = oldRules.get(group);
			List<TrackerItemEscalationRuleDto> changes = after.get(group);
			// Identical or equal rule lists mean the group is unchanged; that covers two null
			// lists too.
			if (before == changes || (before != null && before.equals(changes))) {
				it.remove();
			}
		}
		// After this, modified holds every group whose schedule must be rebuilt: changed, added
		// and removed.
		modified.addAll(inserted);
		modified.addAll(removed);
		if (modified.size() > 0) {
			rebuildEscalationScheduleForAllTrackerItems(user, tracker, modified);
			NodeHierarchy.Node node = this.trackerDao.getTrackerInHierarchy(tracker.getId());
			if (node != null && node.hasChildren()) {
				TrackerHierarchyEscalationScheduler hierarchyScheduler = new TrackerHierarchyEscalationScheduler(node, modified);
				node.traverseDown(hierarchyScheduler, false);
			}
		}
	}

	/**
	 * Updates aggregated values in a Tracker.
	 *
	 * @param user
	 * @param trackerId
	 */
	public void updateAggregatedValuesInTracker(UserDto user, Integer trackerId) throws TimeoutException {

		final List<List<Integer>> parentIdsPerLevel = this.trackerItemDao.findTrackerParentTaskHierarchy(trackerId);
		if (parentIdsPerLevel != null && parentIdsPerLevel.isEmpty() == false) {

			// The tracker is built from its id only, for the schedule call below.
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			final TrackerLayoutDto layout = this.trackerManager.getBasicLayout(trackerId);
			final List<TrackerLayoutLabelDto> fields = layout.getFields();

			final Map<TrackerLayoutLabelDto,AggregationRule> aggregated = findAggregatingFields(fields, null, null);

			if(aggregated.size() > 0) {

				// Only the items in the first list are locked; the lock of each branch covers the
				// items beneath it.
				final List<Integer> parentIds = parentIdsPerLevel.get(0);

				final List<Integer> lockIds = new ArrayList<>(parentIds.size());

				try {

					// lock the branches of the top level items
					TrackerItemDto item = new TrackerItemDto();
					for(Integer parentId: parentIds) {
						item.setId(parentId);
						Integer lockId = lockBranch(item);
						lockIds.add(lockId);
					}

					doInTransaction(new TransactionCallback<Void>() {
						@Override
						public Void doInTransaction(TransactionStatus transaction) throws Exception {
							EntityCache cache = EntityCache.getInstance(null);
							Date now = new Date();
							// process the levels bottom up
							for (ListIterator<List<Integer>> level = parentIdsPerLevel.listIterator(parentIdsPerLevel.size()); level.hasPrevious(); ) {
								List<Integer> itemIds = level.previous();
								// Load items in chunks
								int chunkSize = Math.min(128, itemIds.size());
								List<TrackerItemDto> aggregatedItems = new ArrayList<TrackerItemDto>(chunkSize);
								// Sized for each aggregated field changing on each item of a
								// chunk.
								List<TrackerItemHistoryEntryDto> updates = new ArrayList<TrackerItemHistoryEntryDto>(chunkSize * aggregated.size());
								if (escalationLoader != null) {
									// Pending escalations of the whole level are cancelled before
									// the items are changed; schedule below sets them up again for
									// the updated items.
									escalationLoader.cancelAll(itemIds);
								}
								for (int i = 0; i < itemIds.size(); i += chunkSize) {
									List<Integer> chunk = itemIds.subList(i, Math.min(i + chunkSize, itemIds.size()));
									cache.load(EntityCache.TRACKER_ITEM_TYPE, chunk);
									Map<TrackerItemDaoImpl.Param,Object> params = new EnumMap<TrackerItemDaoImpl.Param, Object>(TrackerItemDaoImpl.Param.class);
									params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
									for (Integer itemId : chunk) {
										TrackerItemDto item = cache.getTrackerItem(itemId);
										if (item != null) {
											// Clears the aggregated flag as well, so the flag
											// change also counts as a change when compared.
											TrackerItemDto parent = aggregateFieldsOnItem(item, aggregated, true);
											List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(fields, parent, item);
											if (changes.size() > 0) {
												updates.addAll(changes);
												parent.setModifiedAt(now);
												parent.setModifier(user);
												aggregatedItems.add(parent);
											}
											// Runs even when no property changed.
											checkChangesForSuspectedUpdate(parent, changes, params);
										}
									}
									trackerItemDao.update(aggregatedItems, params);
									if (updates.size() > 0) {
										trackerItemHistoryDao.create(updates);
										updates.clear();
									}
									schedule(user, tracker, aggregatedItems, true);
									aggregatedItems.clear();
									// Chunk items are dropped from the cache so memory stays
									// bounded over large trackers.
									cache.remove(EntityCache.TRACKER_ITEM_TYPE, chunk);
								}
							}
							return null;
						}
					});
				} finally {
					// The branch locks are released even when the transaction fails.
					for(Integer lockId: lockIds) {
						unlockBranch(lockId);
					}
				}

			} else {
				// Just clear the aggregation flags.
				List<TrackerItemDto> items = new ArrayList<TrackerItemDto>(128);
				for (List<Integer> itemIds : parentIdsPerLevel) {
					for (Integer itemId : itemIds) {
						TrackerItemDto item = new TrackerItemDto(itemId);
						TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated);
						items.add(item);
					}
				}
				trackerItemDao.clearFlags(items);
				items.clear();
			}
		}
	}

	/**
	 * Tries to cast the {@link ActionData#getData()} to {@link EnumSet} of {@link ActionOptions}.
	 *
	 * @param actionData the instance to return the data from
	 * @return the <code>EnumSet<ActionOptions></code> or an empty one, if the data is missing or it is not an <code>EnumSet</code>
	 * @see ActionOptions
	 */
	public static EnumSet<ActionOptions> getOptions(ActionData actionData) {
		// Any other data, or null action data, gives an empty set, so no option is active.
		if (actionData != null && actionData.getData() instanceof EnumSet) {
			return (EnumSet<ActionOptions>)actionData.getData();
		}
		return EnumSet.noneOf(ActionOptions.class);
	}

	/**
	 * Returns <code> true </code> only if the item is considered to be editable, that is:
	 * <ul>
	 * <li>there is no open review for the item;</li>
	 * <li>the tracker item is editable for the user in the given layout.</li>
	 * </ul>
	 */
	protected boolean isEditable(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerItemFieldHandler resolver) {
		TrackerItemReviewStats review = getLastReview(request, user, item);
		// An open review makes the item read only, whatever the user's permissions are.
		if (review != null && !review.getConfig().isClosed()) {
			return false;
		}
		if (resolver == null) {
			resolver = TrackerItemFieldHandler.getInstance(user);
		}
		return resolver.isEditable(user, item, layout);
	}

	public boolean isEditable(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		return isEditable(request, user, item, null, null);
	}

	/**
	 * Updates this item.
	 *
	 * @param user
	 * @param item
	 * @param actionData the action data with the options
	 * @see #update(UserDto, TrackerItemDto, ActionData, Map)
	 */
	public void update(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		final Map<TrackerItemDaoImpl.Param,Object> params = new EnumMap<TrackerItemDaoImpl.Param, Object>(TrackerItemDaoImpl.Param.class);
		// Updates through this method always check for changes that need a suspected update.
		params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
		update(user, item, actionData, params);
	}

}
