package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Implementation of the TrackerItemManager.
 *
 * Data access is wrapped by a persistence independent DAO object.
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener,
		ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected static final Integer LAST_ESCALATION_DATE_ID = Integer.valueOf(-1);

	protected ArtifactManager artifactManager;
	protected TrackerManager trackerManager;
	protected TrackerViewManager trackerViewManager;
	protected TrackerItemDaoImpl trackerItemDao;
	protected TrackerViewDao trackerViewDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected EscalationLoader escalationLoader;

	/**
	 * Returns a new TrackerItemEditingContext to access the field editability of a new Item.
	 *
	 * @param request
	 * @param user
	 * @param item the item
	 * @param includingFieldAccess whether in the context must be the field access
	 * @return {@link TrackerItemEditingContext}
	 */
	public TrackerItemEditingContext initializeNewItem(final HttpServletRequest request, UserDto user, final TrackerItemDto item, boolean includingFieldAccess) {
		TrackerItemEditingContext result = null;

		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			WorkflowTransitionDto transition = null;
			TrackerLayoutDto layout = null;

			List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);
			// The transition layout is used only when exactly one initial transition exists. With
			// zero or several transitions, the generic item layout is used and no transition is
			// preselected.
			if (initialTransitions != null && initialTransitions.size() == 1) {
				transition = initialTransitions.get(0);
				layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);
			} else {
				layout = resolver.getItemLayout(item);
			}

			initialize(request, user, item, layout.getFields(), transition, null);
			// Fields are filtered after initialize, so default values are applied over the full
			// layout first.
			layout = resolver.filterFields(layout, item, 1);

			result = new TrackerItemEditingContext(item, transition, layout, includingFieldAccess ? resolver.getFieldAccessPermissions(user, item, layout) : null);
		}

		return result;
	}

	/**
	 * Updates escalation schedules on all items in the tracker.
	 * In doing so removes any earlier schedules.
	 *
	 * @param user
	 * @param tracker {@link TrackerDto}
	 * @param which optional names of escalation views to narrow the updates to a particular set of escalation views
	 */
	protected void rebuildEscalationScheduleForAllTrackerItems(final UserDto user, final TrackerDto tracker, final Collection<String> which) {
		// An empty, non-null "which" means there is nothing to update, so no work is done. A null
		// "which" means all escalation views.
		if (tracker != null && tracker.getId() != null && (which == null || which.size() > 0)) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					trackerItemEscalationDao.deletePendingEscalationsByTracker(tracker.getId(), which);

					Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
					if (escalationRules != null && escalationRules.size() > 0) {
						List<TrackerViewDto> groups = trackerViewDao.findByNames(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE,
								which != null ? which : escalationRules.keySet());
						if (groups != null && groups.size() > 0) {
							TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
							WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, tracker.getId());
							List<Integer> trackerIds = Collections.singletonList(tracker.getId());
							List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<>(128);

							for (TrackerViewDto group : groups) {
								List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
								if (levels != null && levels.size() > 0) {
									Collection<List<TrackerItemEscalationRuleDto>> rules = Collections.singleton(levels);

									Criteria criteria = trackerViewManager.getTrackerViewCriteria(null, group, layout, null);

									PaginatedDtoList<TrackerItemDto> page = null;
									final int pageSize = 512;
									int pageNo = 0;

									do {
										// pageNo is post-incremented here, so by the time the loop
										// condition is checked it already counts the pages that
										// have been fetched.
										if ((page = trackerItemDao.findByCriteria(null, trackerIds, criteria, null, pageNo++, pageSize)) != null
												&& page.getList() != null && page.getList().size() > 0) {
											// startCount marks where this page's schedules begin,
											// so the fired-schedule filter below touches only the
											// schedules for this page. Schedules from earlier
											// pages and groups are left alone.
											int startCount = scheduled.size();
											if (escalationLoader != null) {
												// Loaded escalations for this page are cancelled
												// before rescheduling, so stale in-memory timers
												// cannot fire alongside the new schedule.
												escalationLoader.cancelAll(PersistenceUtils.grabIds(page.getList()));
											}
											for (TrackerItemDto item : page.getList()) {
												scheduled.addAll(schedule(item, layout, group, levels, getAnchors(item, layout, rules, true), workCalendar));
											}

											if (scheduled.size() > startCount) {
												List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(tracker, escalationRules, page.getList());
												if (fired != null && fired.size() > 0) {
													TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
													CollectionUtils.filter(scheduled.subList(startCount, scheduled.size()), filter);
													trackerItemEscalationDao.update(filter.getUpdates());
												}
											}
										}
									} while (page != null && page.getFullListSize() > pageNo * pageSize);
								}
							}
							// New schedules are created in one batch after all groups are
							// processed. This happens inside the same transaction as the earlier
							// delete, so either all of it is committed or none of it is.
							trackerItemEscalationDao.create(scheduled);
						}
					}
					return null;
				}
			});
		}
	}

	/**
	 * Updates an escalation schedule for each items.
	 *
	 * @param user
	 * @param tracker {@link TrackerDto}
	 * @param items {@link TrackerItemDto} collection
	 * @param update set true to remove any earlier schedules
	 * @return the schedules created
	 */
	protected List<TrackerItemEscalationScheduleDto> schedule(UserDto user, TrackerDto tracker, Collection<TrackerItemDto> items, boolean update) {
		List<TrackerItemEscalationScheduleDto> result = null;

		if (tracker != null && tracker.getId() != null && items != null && items.size() > 0) {
			if (update) {
				trackerItemEscalationDao.deletePendingEscalations(items);
			}

			Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
			if (escalationRules != null && escalationRules.size() > 0) {
				List<TrackerViewDto> groups = trackerViewDao.findByNames(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, escalationRules.keySet());
				if (groups != null && groups.size() > 0) {
					TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
					WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, tracker.getId());
					Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchors = null;

					for (TrackerItemDto item : items) {
						if (item != null && item.getId() != null) {
							// Anchors are computed per item and lazily, only once some group
							// matches the item. They are then shared across all of that item's
							// groups.
							anchors = null;

							for (TrackerViewDto group : groups) {
								List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
								if (levels != null && levels.size() > 0 && group.evaluate(item)) {
									if (anchors == null) {
										// All rules are passed, not just the current group's, so
										// the anchor map covers every anchor any group may look
										// up.
										anchors = getAnchors(item, layout, escalationRules.values(), update);
									}
									List<TrackerItemEscalationScheduleDto> scheduled = schedule(item, layout, group, levels, anchors, workCalendar);
									if (result == null) {
										result = scheduled;
									} else {
										result.addAll(scheduled);
									}
								}
							}
						}
					}
				}

				if (result != null) {
					if (update) {
						List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(tracker, escalationRules, items);
						if (fired != null && fired.size() > 0) {
							TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
							// Already-fired schedules filter out their matching new entries. The
							// filter collects the updates for those fired rows, which are then
							// written back.
							CollectionUtils.filter(result, filter);
							trackerItemEscalationDao.update(filter.getUpdates());
						}
					}
					trackerItemEscalationDao.create(result);
				}
			}
		}

		return result;
	}

	/**
	 * Calculates the absolute date of an escalation level from the date it is anchored after.
	 *
	 * @param item {@link TrackerItemDto}
	 * @param tracker, optionally a guideline layout
	 * @param rule {@link TrackerItemEscalationRuleDto}
	 * @param calendar, temporarily filled out in operations
	 * @param date to add the offset to
	 * @param worktime, optionally to use work timetable as basis for calculations
	 * @return absolute date of the escalation level after calculation of the offset
	 */
	protected Date shift(TrackerItemDto item, TrackerLayoutDto tracker, TrackerItemEscalationRuleDto rule, Calendar calendar, Date date, WorkTimeCalendar worktime) {
		Number offset = null;

		if (date != null && (offset = rule.getOffset(tracker, item)) != null) {
			boolean forward = !TrackerItemEscalationRuleDto.Anchor.BEFORE.equals(rule.getAnchor());

			// The shared calendar is overwritten on every call, so callers must not rely on its
			// prior state.
			calendar.setTime(date);

			if (TrackerItemEscalationRuleDto.DAYS.equals(rule.getUnit())) {
				// The day offset is rounded to a whole number and its sign is dropped. The
				// direction comes only from the anchor, and BEFORE counts backwards.
				int days = Math.abs(Math.round(offset.floatValue()));
				if (worktime != null) { // using worktime
					// A zero offset with a work calendar still moves the date into working hours
					// rather than leaving it unchanged.
					if (days == 0) {
						worktime.scrollToHours(calendar, forward);
					} else {
						worktime.scrollWorkdays(calendar, forward ? days : -days);
					}
				} else {
					if (days != 0) {
						calendar.add(Calendar.DAY_OF_MONTH, forward ? days : -days);
					}
				}
			} else {
				long secs = TrackerItemEscalationRuleDto.getOffset(offset, rule.getUnit(), TimeUnit.SECONDS);
				if (worktime != null) { // using worktime
					if (secs == 0) {
						worktime.scrollToHours(calendar, forward);
					} else {
						worktime.scroll(calendar, forward ? secs : -secs, TimeUnit.SECONDS);
					}
				} else {
					if (secs != 0) {
						// The seconds value is cast to int. Offsets beyond about 68 years would
						// overflow here, but not on the worktime path.
						calendar.add(Calendar.SECOND, (int) (forward ? secs : -secs));
					}
				}
			}

			date = calendar.getTime();
		}

		return date;
	}

	/**
	 * Calculates the absolute date of each escalation level from the specified date.
	 *
	 * @param item {@link TrackerItemDto}
	 * @param tracker to calculate with, optionally a guideline layout
	 * @param predicate limiting the escalating view on the item
	 * @param rules {@link TrackerItemEscalationRuleDto}s level by level
	 * @param anchorDates lists of dates on which absolute date calculation is based
	 * @return {@link TrackerItemEscalationScheduleDto} list where the dueAt is the absolute date of the escalation level after calculation of the offset
	 */
	protected List<TrackerItemEscalationScheduleDto> schedule(TrackerItemDto item, TrackerLayoutDto tracker, TrackerViewDto predicate,
			List<TrackerItemEscalationRuleDto> rules, Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchorDates, WorkTimeCalendar worktime) {
		List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<>(rules.size());
		TrackerItemEscalationRuleDto afterLast = null;

		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();

		// Levels are walked in list order, and the first AFTER_LAST_ESCALATION rule ends the walk.
		// Any rules listed after it are never scheduled, so rule order in the list matters.
		for (TrackerItemEscalationRuleDto rule : rules) {
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				afterLast = rule;
				break;
			}

			// A rule without an anchor is treated as AFTER. The anchor map must contain an entry
			// for every anchor used, or this throws NullPointerException. A missing field date
			// simply skips that level.
			Date anchorDate = anchorDates.get(rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER).get(rule.getFieldId());
			if (anchorDate != null) {
				Date dueAt = shift(item, tracker, rule, calendar, anchorDate, worktime);
				scheduled.add(new TrackerItemEscalationScheduleDto(item, predicate, rule, dueAt));
			}
		}

		if (scheduled.size() > 1) {
			Collections.sort(scheduled, new TrackerItemEscalationScheduleDto.DueDateComparator());
			// Sorting by due date puts the earliest levels first. While the first two levels are
			// both already past, the first is dropped, because the second one supersedes it. The
			// loop stops once only one level is left or the second level is still in the future,
			// so at most one overdue level survives. Example: with due times at now-3h, now-1h and
			// now+2h, only the first is removed, which leaves the overdue level at now-1h and the
			// upcoming one at now+2h.
			while (scheduled.size() > 1 && scheduled.get(0).getDueAt().before(now) && scheduled.get(1).getDueAt().before(now)) { // keeping at least one
				scheduled.remove(0);
			}
		}

		if (afterLast != null) {
			// The AFTER_LAST_ESCALATION anchor date is stored under the LAST_ESCALATION_DATE_ID
			// key of -1, not under a field id.
			Date anchorDate = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION).get(LAST_ESCALATION_DATE_ID);

			if (scheduled.size() > 0) {
				Date lastScheduledDate = scheduled.get(scheduled.size() - 1).getDueAt();
				// The later of the stored last-escalation date and the last scheduled due date is
				// used, so the final level always follows every other level.
				if (anchorDate == null || lastScheduledDate.after(anchorDate)) {
					anchorDate = lastScheduledDate;
				}
			}

			if (anchorDate != null) {
				Date dueAt = shift(item, tracker, afterLast, calendar, anchorDate, worktime);
				// If even the final level is already overdue, all earlier levels are dropped and
				// only the final one is kept.
				if (dueAt.before(now)) {
					scheduled.clear();
				}
				scheduled.add(new TrackerItemEscalationScheduleDto(item, predicate, afterLast, dueAt));
			}
		}

		return scheduled;
	}

	/**
	 * Checks if the user can actually create an item in the given tracker.
	 *
	 * @param request
	 * @param user
	 * @param tracker to check
	 * @return
	 *  <code>true</code> if the user can create an item in the tracker
	 *  <code>false</code> otherwise
	 */
	public boolean canCreateNewItem(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		boolean allowed = false;

		// The license check runs before anything else, and its failure returns false before any
		// request attribute is touched.
		boolean hasLicense = hasLicense(user, tracker, 1);
		if (!hasLicense) {
			return false;
		}

		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			if (resolver.getEntityCache().hasPermission(tracker, TrackerPermission.issue_add)) {
				TrackerLayoutDto layout = null;

				// Compile an empty item for the initial transition to work on
				TrackerItemDto item = new TrackerItemDto();
				item.setTracker(tracker);
				item.setSubmitter(user);

				if (tracker.isUsingWorkflow()) {
					List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);

					if (initialTransitions != null && initialTransitions.size() > 0) {
						allowed = true;

						// Getting layout for transition of the first status found
						layout = resolver.getTransitionLayout(tracker.getId(), initialTransitions.get(0));

						if (request != null) {
							boolean hidden = false;

							for (WorkflowTransitionDto transition: initialTransitions) {
								// A single hidden initial transition is enough to hide the
								// new-item action.
								if (transition != null && Boolean.TRUE.equals(transition.getHidden())) {
									hidden = true;
									break;
								}
							}

							if (hidden) {
								request.setAttribute("hideNewItem", Boolean.TRUE);
							} else {
								request.removeAttribute("hideNewItem");
							}
						}
					}
				} else {
					allowed = true;
					layout = resolver.getItemLayout(item);
				}

				if (allowed) {
			    	// Checking all mandatory fields to have permission on them, or a default value
					List<TrackerLayoutLabelDto> fieldsWithoutPermission = new ArrayList<TrackerLayoutLabelDto>();
					// A required field blocks creation only when the user cannot edit it, and it
					// has no default value, no formula, is not hidden and has no ACL override.
					for (TrackerLayoutLabelDto field : layout.getFields()) {
						if (tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
							// When the tracker uses a workflow, we assume the Status field is always editable in New issue form
							continue;
						}

						// don't add Fields (Properties) defined as non-visible for all user
						if (!TrackerItemPropertyComparator.doCompare(field)) {
							continue;// ignore it
						}

			    		if (TrackerItemFieldHandler.isImplicitAccessible(field)) {
			    			continue;
			    		}

			    		if (!Boolean.TRUE.equals(field.getRequired())) {
			    			continue;
			    		}

			    		if (!StringUtils.isBlank(field.getDefaultValue())) {
			    			continue;
			    		}

			    		if (field.getFormula() != null) { // no permission is needed for a calculated field!
			    			continue;
			    		}

			    		if (Boolean.TRUE.equals(field.getHidden())) {
			    			continue;
			    		}

			    		if (Boolean.TRUE.equals(field.getBoolean("aclUpdateOverride"))) {
			    			continue;
			    		}

			    		if (!resolver.hasAccess(item, layout, field, 3)) {
			    			fieldsWithoutPermission.add(field);
			    		}
					}
					if (!fieldsWithoutPermission.isEmpty()) {
						log.warn("Can not create item in tracker " + tracker + ", because fields are Mandatory but user has no edit permission and field has no default value:"
								+ fieldsWithoutPermission);
						allowed = false;
					}
				}
			}
		}

		// This dereferences the tracker and so relies on allowed being false when the tracker is
		// null.
		return allowed && !artifactManager.isLockedByAnotherUser(user, tracker.getId()); // if trackers are locked, no new items can be created
	}

	/**
	 * Checks if the user's license allows the action on the tracker.
	 *
	 * @param user
	 * @param tracker
	 * @param action, required to perform
	 * @return <code>true</code> if check is passed, <code>false</code> otherwise
	 * @see TrackerManager#checkUserLicense
	 */
	public boolean hasLicense(UserDto user, TrackerDto tracker, int action) {
		try {
			trackerManager.checkUserLicense(null, user, tracker, action);
		} catch (ChangeVetoedException ex) {
			// A vetoed license check is treated as "not allowed" instead of being passed on to the
			// caller.
			return false;
		}
		return true;
	}
}
