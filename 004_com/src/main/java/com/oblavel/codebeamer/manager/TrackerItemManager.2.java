package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener,
		FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	public enum ActionOptions {
		NO_PERMISSION_CHECK, IGNORE_INVALID_TRANSITION, DONT_LOCK, DONT_AGGREGATE, DONT_DISTRIBUTE, DONT_INDEX, NO_NOTIFICATION
	}

	/**
	 * Key in the AFTER_LAST_ESCALATION anchor map under which the date of the last escalation is
	 * stored.
	 */
	protected static final Integer LAST_ESCALATION_DATE_ID = -1;

	protected UserManager userManager;

	protected TrackerManager trackerManager;

	protected TrackerViewManager trackerViewManager;

	protected TrackerItemDao trackerItemDao;

	protected TrackerViewDao trackerViewDao;

	protected TrackerItemEscalationDao trackerItemEscalationDao;

	protected DataAccessSupport dataAccessSupport;

	protected RuleEngine ruleEngine;

	protected EscalationLoader escalationLoader;

	protected void rebuildEscalationScheduleForAllTrackerItems(final Integer trackerId, final Collection<String> which) {
		// A null 'which' means all groups that have escalation rules. An empty, non-null 'which'
		// means there is nothing to rebuild.
		if (trackerId == null || which != null && which.size() <= 0) {
			return;
		}

		doInTransaction(new TransactionCallback() {

			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// Pending rows are deleted first, so the recomputed schedule replaces them instead
				// of being added to them.
				trackerItemEscalationDao.deletePendingEscalationsByTracker(trackerId, which);

				//
				// Load the escalation rules:
				//
				Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(trackerId);
				if (escalationRules == null || escalationRules.size() <= 0) {
					return null;
				}

				List<TrackerViewDto> groups = trackerViewDao.findByNames(null, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, which != null ? which
						: escalationRules.keySet());
				if (groups == null || groups.size() <= 0) {
					return null;
				}

				TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
				WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, trackerId);
				List<Integer> trackerIds = Collections.singletonList(trackerId);

				List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<TrackerItemEscalationScheduleDto>(128);
				for (TrackerViewDto group : groups) {
					List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
					if (levels == null || levels.size() <= 0) {
						continue;
					}

					Collection<List<TrackerItemEscalationRuleDto>> rules = Collections.singleton(levels);
					Criteria criteria = trackerViewManager.getTrackerViewCriteria(null, group, layout, null);

					PaginatedDtoList<TrackerItemDto> page = null;
					int pageSize = 512;
					int pageNo = 0;
					do {
						if ((page = trackerItemDao.findByCriteria(null, trackerIds, criteria, null, pageNo++, pageSize)) != null
								&& page.getList() != null && page.getList().size() > 0) {
							final int startCount = scheduled.size();

							// In-memory pending escalations for this page's items are cancelled
							// before rescheduling, so the old timers do not fire next to the new
							// schedule rows.
							if (escalationLoader != null) {
								escalationLoader.cancelAll(PersistenceUtils.grabIds(page.getList()));
							}
							for (TrackerItemDto item : page.getList()) {
								scheduled.addAll(schedule(item, layout, levels, getAnchors(item, layout, rules, true), workCalendar));
							}

							// The fired schedules are loaded only if this page produced new
							// entries, which saves a query for pages where nothing matched.
							if (scheduled.size() > startCount) {
								List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(page.getList());
								if (fired != null && fired.size() > 0) {
									TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
									// Only the entries added for this page are filtered, so
									// entries kept from earlier pages are not checked again
									// against this page's fired schedules.
									CollectionUtils.filter(scheduled.subList(startCount, scheduled.size()), filter);
									trackerItemEscalationDao.update(filter.getUpdates());
								}
							}
						}
					} while (page != null && page.getFullListSize() > (pageNo * pageSize));
				}

				trackerItemEscalationDao.create(scheduled);

				return null;
			}

		});
	}

	protected List<TrackerItemEscalationScheduleDto> schedule(Integer trackerId, Collection<TrackerItemDto> items, boolean update) {
		List<TrackerItemEscalationScheduleDto> result = null;

		if (trackerId == null || items == null || items.size() <= 0) {
			return result;
		}

		if (update) {
			trackerItemEscalationDao.deletePendingEscalations(items);
		}

		//
		// Load the escalation rules:
		//
		Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(trackerId);
		if (escalationRules == null || escalationRules.size() <= 0) {
			return result;
		}

		List<TrackerViewDto> groups = trackerViewDao.findByNames(null, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, escalationRules.keySet());
		if (groups == null || groups.size() <= 0) {
			return result;
		}

		TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
		WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, trackerId);
		Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchors = null;

		for (TrackerItemDto item : items) {
			if (item == null || item.getId() == null) {
				continue;
			}

			// Anchor dates are computed once per item, only when the item matches a group, and
			// then shared by all groups it matches.
			anchors = null;

			for (TrackerViewDto group : groups) {
				List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
				if (levels == null || levels.size() <= 0 || !group.evaluate(item)) {
					continue;
				}

				if (anchors == null) {
					// Anchors are computed for all rule lists of the tracker, so one map serves
					// every group the item may match.
					anchors = getAnchors(item, layout, escalationRules.values(), update);
				}
				List<TrackerItemEscalationScheduleDto> scheduled = schedule(item, layout, levels, anchors, workCalendar);
				if (result == null) {
					// The first scheduled list becomes the result itself, and later lists are
					// appended to it.
					result = scheduled;
				} else {
					result.addAll(scheduled);
				}
			}
		}

		if (result != null) {
			if (update) {
				// When updating, new entries matching already fired schedules are filtered out,
				// and the fired rows are updated through the filter.
				List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(items);
				if (fired != null && fired.size() > 0) {
					TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
					CollectionUtils.filter(result, filter);
					trackerItemEscalationDao.update(filter.getUpdates());
				}
			}

			trackerItemEscalationDao.create(result);
		}

		return result;
	}

	protected Date shift(TrackerItemDto item, TrackerLayoutDto tracker, TrackerItemEscalationRuleDto rule, Calendar calendar, Date date,
			WorkTimeCalendar worktime) {
		Number offset = null;
		// If the date or the offset is null, the date is returned unchanged. The calendar passed
		// in is overwritten and used as scratch space.
		if (date != null && (offset = rule.getOffset(tracker, item)) != null) {
			// Only BEFORE moves the date backwards. AFTER, a null anchor and the other anchors all
			// move it forwards.
			boolean forward = !TrackerItemEscalationRuleDto.Anchor.BEFORE.equals(rule.getAnchor());
			calendar.setTime(date);
			if (TrackerItemEscalationRuleDto.DAYS.equals(rule.getUnit())) {
				// The offset is rounded and its sign dropped, because the direction comes from the
				// anchor alone. For example, -2.6 days becomes 3 days.
				int days = Math.abs(Math.round(offset.floatValue()));
				if (worktime != null) {
					// With a work calendar, a zero offset still moves the date into working hours.
					// Without one, a zero offset leaves the date unchanged.
					if (days == 0) {
						worktime.scrollToHours(calendar, forward);
					} else {
						worktime.scrollWorkdays(calendar, forward ? days : -days);
					}
				} else if (days != 0) {
					calendar.add(Calendar.DAY_OF_MONTH, forward ? days : -days);
				}
			} else {
				long secs = TrackerItemEscalationRuleDto.getOffset(offset, rule.getUnit(), TimeUnit.SECONDS);
				if (worktime != null) {
					if (secs == 0) {
						worktime.scrollToHours(calendar, forward);
					} else {
						worktime.scroll(calendar, forward ? secs : -secs, TimeUnit.SECONDS);
					}
				} else if (secs != 0L) {
					// The seconds are narrowed to int, so an offset must stay within the int range
					// of seconds when no work calendar applies.
					calendar.add(Calendar.SECOND, (int) (forward ? secs : -secs));
				}
			}

			date = calendar.getTime();
		}

		return date;
	}

	protected List<TrackerItemEscalationScheduleDto> schedule(final TrackerItemDto item, final TrackerLayoutDto tracker,
			final List<TrackerItemEscalationRuleDto> rules, Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchorDates,
			WorkTimeCalendar worktime) {

		List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<TrackerItemEscalationScheduleDto>(rules.size());
		TrackerItemEscalationRuleDto afterLast = null;
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();

		for (TrackerItemEscalationRuleDto rule : rules) {
			// A rule anchored after the last escalation ends the list. Any rules after it in
			// 'rules' are ignored.
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				afterLast = rule;
				break;
			}

			// A rule without an anchor counts as AFTER. anchorDates must hold a map for every
			// anchor used here, or the nested get throws a NullPointerException. A missing field
			// date only skips the rule.
			Date anchorDate = anchorDates.get(
					(rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER)).get(rule.getFieldId());
			if (anchorDate != null) {
				Date dueAt = shift(item, tracker, rule, calendar, anchorDate, worktime);
				scheduled.add(new TrackerItemEscalationScheduleDto(item, rule, dueAt));
			}
		}

		// Sort by due date and throw those away which have no chance
		// becoming the current escalation level
		if (scheduled.size() > 1) {
			Collections.sort(scheduled, new TrackerItemEscalationScheduleDto.DueDateComparator());
			// Once two levels are both overdue, the earlier one can never become the current
			// level, so it is dropped. For due dates of 09:00 and 10:00 with now at 11:00, only
			// the 10:00 level is kept. The last entry is never removed.
			while (scheduled.size() > 1 && (scheduled.get(0).getDueAt().before(now) && scheduled.get(1).getDueAt().before(now))) {
				scheduled.remove(0);
			}
		}

		if (afterLast != null) {
			Date anchorDate = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION).get(LAST_ESCALATION_DATE_ID);

			if (scheduled.size() > 0) {
				Date lastScheduledDate = scheduled.get(scheduled.size() - 1).getDueAt();
				// The after-last rule is measured from whichever is later: the stored last
				// escalation date or the latest level scheduled above.
				if (anchorDate == null || lastScheduledDate.after(anchorDate)) {
					anchorDate = lastScheduledDate;
				}
			}

			if (anchorDate != null) {
				Date dueAt = shift(item, tracker, afterLast, calendar, anchorDate, worktime);
				// If even the after-last escalation is already overdue, every earlier level is
				// discarded and only this entry remains.
				if (dueAt.before(now)) {
					scheduled.clear();
				}

				scheduled.add(new TrackerItemEscalationScheduleDto(item, afterLast, dueAt));
			}
		}

		return scheduled;
	}

	public boolean canCreateNewItem(UserDto user, TrackerDto tracker) {
		boolean allowed = false;

		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null && tracker.isWritable()) {
			// With a workflow, a user may create items only if at least one initial transition is
			// available to them as submitter.
			if (tracker.isUsingWorkflow()) {
				TrackerItemDto item = new TrackerItemDto();
				item.setTracker(tracker);
				item.setSubmitter(user);

				List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(user, item);
				if (initialTransitions != null && initialTransitions.size() > 0) {
					allowed = true;
				}
			} else {
				allowed = true;
			}
		}
		return allowed;
	}

	public void create(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;

		if (!validate(user, item, true)) {
			log.warn("Ignoring create() by anonymous user");
			return;
		}

		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
		if (actionData != null) {
			if ((request = actionData.getRequest()) != null) {
				remoteAddr = request.getRemoteAddr();
			}

			// Options are taken from the action data only when it holds an EnumSet. Otherwise no
			// options are set.
			if (actionData.getData() instanceof EnumSet<?>) {
				options = (EnumSet<ActionOptions>) actionData.getData();
			}
		}

		trackerItemDao.checkParent(item);
		// The id is cleared so that the DAO creates a new row. This happens both before and after
		// the lock.
		item.setId(null);

		// The item's branch is locked unless DONT_LOCK is given. The finally block below unlocks
		// root even when it is null.
		final Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);

		try {
			if (item.getTracker() == null || item.getTracker().getId() == null) {
				String msg = "Tracker must be provided";
				log.error(msg);
				throw new IllegalArgumentException(msg);
			}

			final TrackerDto tracker = trackerManager.findById(user, item.getTracker().getId());
			if (tracker == null || !tracker.isWritable()) {
				String errmsg = "User " + user + " has no permission to add items to " + item.getTracker();
				throw new AccessRightsException(errmsg);
			}

			item.setId(null);
			item.setTracker(tracker);

			// Only a system administrator may create an item on behalf of another submitter.
			// Everyone else is recorded as the submitter.
			if (item.getSubmitter() == null || item.getSubmitter().getId() == null || !userManager.isSystemAdministrator(user)) {
				item.setSubmitter(user);
			}

			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			resolver.checkItemChoices(item);

			final TrackerItemDto parent = item.getParentItem();
			/*
			 * Set default values of fields which have an associated distribution rule:
			 */
			if (parent != null) {
				List<TrackerItemDto> children = Collections.singletonList(item);

				for (TrackerLayoutLabelDto field : resolver.getBasicLayout(parent.getTracker().getId()).getFields()) {
					// Formula fields and the status field are never set by distribution rules.
					if (field.getDistributionRuleId() == null || field.getFormula() != null
							|| TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
						continue;
					}

					DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
					// A rule only fills in fields that still have no value. A veto from the rule
					// is ignored, so creation goes ahead.
					if (dflt != null && DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
						try {
							dflt.distribute(parent, field, children);
						} catch (ChangeVetoedException ex) {
							// IGNORE
						}
					}
				}
			}

			if (tracker.isUsingWorkflow() && (item.getStatus() == null || item.getStatus().getId() == null)) {
				List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(user, item);
				if (initialTransitions == null || initialTransitions.isEmpty()) {
					String errmsg = "User " + user + " has no permission to execute the initial state transition on " + item.getTracker();
					throw new AccessRightsException(errmsg);
				}
				// A single initial transition is applied directly. With several, choosing one is
				// left to getTransitionToExecute.
				if (initialTransitions.size() == 1) {
					item.setStatus(initialTransitions.get(0).getToStatus());
				}
			}

			TrackerLayoutDto layout = null;

			WorkflowTransitionDto transition = getTransitionToExecute(request != null ? request.getLocale() : null, user, tracker, item, null,
					resolver, options);
			if (transition != null) {
				// A non-null message from the pre-transition listeners vetoes the create before
				// anything is stored.
				String message = (String) eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(
						true, transition, item, user, remoteAddr, actionData));

				if (message != null) {
					log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
					throw new ChangeVetoedException(message);
				}

				layout = executeTransition(transition, item, resolver, false/* executeClear */);

			} else {
				if (!resolver.isEditable(item)) {
					log.warn(item + " not editable by user " + user);
					throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", item, user));
				}

				layout = getLayoutToCheck(tracker, item, null, resolver);
			}

			/* Validate the rest of the values */
			List<String> errors = new ArrayList<String>();
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (TrackerItemFieldHandler.doCheck(field, true)) {
					// A non-null result means the field has been given its default value, so the
					// required and value checks are skipped.
					if (restoreDefaultValue(layout, field, item, null, transition, resolver, false) == null) {
						if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
							if (Boolean.TRUE.equals(field.getRequired())) {
								errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing",
										getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR())));
							}
						} else if (rejectFieldUpdate(item, layout, field, transition, resolver)) {
							// A value for a field the user may not set is cleared, even if the
							// field is mandatory.
							try {
								//null even if mandatory
								field.setValue(item, null);

								log.warn("Rejected initial value for inaccessible field: " + field);
							} catch (Exception ex) {
								log.error("Unable to set initial value of inaccessible field: " + field, ex);
							}
						} else {
							checkFieldValue(request, user, item, null, field, transition, errors);
						}
					}
				}
			}

			if (!errors.isEmpty()) {
				// All field errors are reported together in one exception, separated by HTML line
				// breaks.
				throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
			}

			if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
				checkTransitionGuard(request, transition, item);
			}

			/* pre-submit handler */
			String message = (String) eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null,
					user, remoteAddr, actionData));

			if (message != null) {
				log.warn("Create of [" + item + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}

			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				CodeBeamerWikiContext wikiContext = null;

				sqlMap.startTransaction();

				/* store attachments */
				addAttachments(user, item, actionData);

				/* re-format wiki markup of description */
				if (StringUtils.isNotBlank(item.getDescription()) && wikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
					wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
					item.setDescription(wikiMarkupProcessor.processBeforeSaving(request, item.getDescription(), wikiContext));
				}

				trackerItemDao.create(item);

				/* re-format wiki markup of description */
				if (wikiContext != null) {
					wikiMarkupProcessor.processAfterSaving(request, 80, item.getDescription(), wikiContext);
				}

				// Schedule escalations
				if (!item.isConfigItem()) {
					// Configuration items never get escalations. update is false because a new
					// item has no pending rows yet.
					schedule(tracker.getId(), Collections.singleton(item), false);
				}

				/* post-submit handler */
				eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, user, remoteAddr,
						actionData));

				if (transition != null) {
					if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
						UpdateTracker updateTracker = new UpdateTracker(user, request, options);
						// The synchronization is registered before the reference updates so that
						// it sees the changes they make.
						TransactionSynchronizationManager.registerSynchronization(updateTracker);

						executeReferenceFieldUpdates(updateTracker, transition, item, resolver);
					}

					eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(false, transition, item,
							user, remoteAddr, actionData));
				}

				if (parent != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
					aggregate(user, parent.getId(), TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(tracker.getType()) ? null : layout.getFields(),
							true/* all */, request);
				}

				sqlMap.commitTransaction();
			} catch (Exception ex) { // iBATIS exception
				log.error("iBATIS exception", ex);

				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}

		} finally {
			unlockBranch(root);
		}

		if (!options.contains(ActionOptions.DONT_INDEX)) {
			// Indexing happens after the branch lock has been released and is skipped with
			// DONT_INDEX.
			indexer.indexArtifacts(item.getClass());
		}
	}

}
