package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
    implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected static final EnumSet<ActionOptions> ESCALATION_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
			ActionOptions.NO_REFERENCE_VALIDATION);

	private static final int DEFAULT_PERIOD_IN_SECENDS = 60;


	public class EscalationLoader implements Runnable {

		private Map<TrackerItemEscalationScheduleDto,ScheduledFuture<TrackerItemEscalationScheduleDto>> scheduled = new HashMap<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>(128);

		public synchronized void run() {
			if (scheduledJobManager != null && !scheduledJobManager.isShutdown()) {
				Calendar cal = Calendar.getInstance();
				// The window reaches 30 seconds past the next loader period so an escalation due
				// just after the next run is already scheduled; overlapping windows are absorbed
				// by replacing entries in the scheduled map.
				cal.add(Calendar.SECOND, periodInSeconds + 30);
				try {
					List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getNextScheduledEscalations(null, cal.getTime());
					if (escalations != null && escalations.size() > 0) {
						for (TrackerItemEscalationScheduleDto escalation : escalations) {
							// Checked per escalation so a shutdown during a long batch stops
							// scheduling promptly instead of hitting rejections for every
							// remaining entry.
							if(scheduledJobManager.isShutdown()) {
								return;
							}
							Trigger trigger = createTrigger(escalation);
							if (trigger != null) {
								// A due time already in the past gives a negative delay, which the
								// scheduler treats as run immediately.
								ScheduledFuture<TrackerItemEscalationScheduleDto> newEntry = scheduledJobManager.schedule(
										trigger, escalation.getDueAt().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS
								);
								// Re-loading the same escalation replaces its future; the previous
								// one is cancelled without interrupting, so each escalation has at
								// most one pending trigger in this map.
								ScheduledFuture<TrackerItemEscalationScheduleDto> oldEntry = scheduled.put(escalation, newEntry);
								if (oldEntry != null) {
									try {
										oldEntry.cancel(false);
									} catch (Throwable e) {
										// ignore
									}
								}
							}
						}
					}
				} catch (RejectedExecutionException e) {
					// terminating ...
				} catch (Throwable ex) {
					// Logging failures are caught as well, so the loader never throws out of run
					// and a periodic schedule is not cancelled by one bad cycle.
					try {
						log.warn("EscalationLoader.run() failed", ex);
					} catch (Exception ex2) {
						try {
							System.err.println("EscalationLoader.run log failed: " + ex.toString() + "\n----------------\n logging exception: " + ex2.toString());
						} catch (Exception e) {
							// not printable ...
						}
					}
				}
			}
		}

		protected Trigger createTrigger(TrackerItemEscalationScheduleDto escalation) {
			Trigger trigger = null;
			if (escalation != null && escalation.getDueAt() != null) {
				// A negative level marks a reminder, which mails the view owner; zero and above
				// are escalation levels.
				if (escalation.getLevel() < 0) {
					trigger = new ReminderTrigger(escalation);
				} else {
					trigger = new EscalationTrigger(escalation);
				}
			}
			return trigger;
		}

		public synchronized void done(TrackerItemEscalationScheduleDto escalation) {
			scheduled.remove(escalation);
		}

		public synchronized void cancelAll(Collection<Integer> itemIds) {
			if (itemIds != null && itemIds.size() > 0) {
				Iterator<Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>> it = scheduled.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> entry = it.next();
					if (itemIds.contains(entry.getKey().getId())) {
						try {
							entry.getValue().cancel(false);
						} catch (Throwable e) {
							// silence ...
						}
						it.remove();
					}
				}
			}
		}
	}

	public abstract class Trigger implements Callable<TrackerItemEscalationScheduleDto> {
		protected TrackerItemEscalationScheduleDto escalation;

		protected Trigger(TrackerItemEscalationScheduleDto escalation) {
			this.escalation = escalation;
		}

		public final TrackerItemEscalationScheduleDto call() throws Exception {
			// Removed from the loader map first, so a later cancelAll does not try to cancel a
			// trigger that is already running.
			escalationLoader.done(escalation);
			// updateAsFired gates execution: only a call that marks the schedule as fired runs the
			// action, so a duplicate trigger for the same escalation does nothing.
			if (trackerItemEscalationDao.updateAsFired(escalation)) {
				SessionCache session = SessionCache.getInstance();
				// A session is only installed when the thread has none, and only that one is
				// cleared afterwards; a caller's session is left in place.
				if (session == null) {
					SessionCache.setInstance(new SessionCache(getEscalationUser()));
				}

				try {
					TrackerItemDto subject = findById(null, escalation.getId());
					if (subject != null) {
						run(subject);
					}
				} catch (Exception ex) {
					log.error(getClass().getCanonicalName() + ".run(" + escalation + ") failed", ex);
					throw ex;
				} finally {
					if (session == null) {
						SessionCache.setInstance(null);
					}
				}
			}
			return escalation;
		}

		protected abstract void run(TrackerItemDto subject) throws Exception;
	}

	public class EscalationTrigger extends Trigger {

		public EscalationTrigger(TrackerItemEscalationScheduleDto escalation) {
			super(escalation);
		}

		protected void run(TrackerItemDto subject) throws Exception {
			TrackerItemEscalationRuleDto rule = getEscalationRule(subject.getTracker());
			if (rule != null) {
				UserDto user = getEscalationUser();

				// Only rules anchored after the last escalation repeat; the repeat is cancelled
				// below once a status transition succeeds.
				boolean repeat = TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor()) ;
				// The first fire is a veto round; any non-null answer skips the status update and
				// the second fire, but repetition still follows the anchor.
				String veto = eventMulticaster.fire(Escalated, new BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>(
						true, subject, escalation, user, null
				));
				if (veto != null) {
					log.warn("Escalation of [" + subject + "] denied: " + veto);
				} else {
					TrackerChoiceOptionDto status = getStatusUpdate(subject.getTracker());
					if (status != null && !IdentifiableDto.equals(subject.getStatus(), status)) {
						// make escalation status update ...
						try {
							ActionData action = new ActionData<Object>(null);
							action.setData(ESCALATION_OPTIONS);
							// The update works on a clone so the loaded item is not modified if
							// the transition fails.
							subject = subject.clone();
							subject.setStatus(status);
							update(user, subject, action);
							// a status transition ends the repetition
							repeat = false;
						} catch (Throwable ex) {
							log.warn(
								"Automatic state transition for " + subject + " to status " + status + " upon escalation " + rule + " failed",
								ex
							);
						}
					}
					eventMulticaster.fire(Escalated, new BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>(
						false, subject, escalation, user, null
					));
				}
				if (repeat) {
					reschedule(subject);
				}
			}
		}

		protected TrackerItemEscalationRuleDto getEscalationRule(TrackerDto tracker) {
			// The rule is looked up once and cached on the schedule; getStatusUpdate relies on
			// this having run first and returns null otherwise.
			if (escalation.getRule() == null) {
				escalation.setRule(
					trackerItemEscalationDao.getEscalationRule(null, tracker, escalation.getPredicate().getName(), escalation.getLevel())
				);
			}
			return escalation.getRule();
		}

		protected TrackerChoiceOptionDto getStatusUpdate(TrackerDto tracker) {
			TrackerChoiceOptionDto statusUpdate = null;
			TrackerItemEscalationRuleDto rule = escalation.getRule();
			if (rule != null && rule.getStatusId() != null) {
				Map<?, ?> options = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				// Choice options are keyed by field label id; the status field's map is keyed by
				// option id.
				Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) options.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
				if (statusOptions != null) {
					statusUpdate = statusOptions.get(rule.getStatusId());
				}
			}
			return statusUpdate;
		}

		protected void reschedule(TrackerItemDto item) {
			TrackerLayoutDto tracker = trackerManager.getBasicLayout(item.getTracker().getId());
			WorkTimeCalendar worktime = trackerManager.getWorkTimeCalender(null, item.getTracker().getId());
			Calendar calendar = Calendar.getInstance();

			// The repeat becomes the next level with a fresh due time shifted from now by the rule
			// and work-time calendar, and is stored as unfired so the loader picks it up.
			escalation.setLevel(escalation.getLevel() + 1);
			escalation.setDueAt(shift(item, tracker, escalation.getRule(), calendar, calendar.getTime(), worktime));
			escalation.setFired(false);

			trackerItemEscalationDao.create(escalation);
		}
	}



	public class ReminderTrigger extends Trigger {

		public ReminderTrigger(TrackerItemEscalationScheduleDto escalation) {
			super(escalation);
		}

		protected void run(TrackerItemDto subject) throws Exception {
			TrackerViewDto view = trackerViewDao.findById(escalation.getPredicate().getId());
			if (view != null) {
				VelocityContext context = new VelocityContext();
				context.put("user", view.getOwner());
				context.put("trackerItem", subject);

				EmailNotifications.getInstance().sendEmails(
					getEscalationUser(), null, Collections.singleton(view.getOwner())
					, "tracker_item_reminder_script.groovy", "tracker_item_reminder_email_subject.vm", "tracker_item_reminder_email_body.vm"
					, context, true, ReferenceDto.of(subject), false
				);
			}
		}
	}


	public interface FieldChangePredicate {
		boolean check(TrackerItemHistoryEntryDto change, Date at);
	}

	public class FieldValueAggregator implements Callable<Void> {
		private UserDto user;
		private Integer trackerId;
		private int noOfRepeats;
		private int repeatCount;

		public FieldValueAggregator(UserDto user, Integer trackerId, int noOfRepeats) {
			this.user = user;
			this.trackerId = trackerId;
			this.noOfRepeats = noOfRepeats;
			this.repeatCount = 0;
		}

		@Override
		public Void call() throws TimeoutException, RejectedExecutionException {
			SessionCache session = SessionCache.getInstance();
			if (session == null) {
				SessionCache.setInstance(new SessionCache(user));
			}

			try {
				updateAggregatedValuesInTracker(user, trackerId);
			} catch (TimeoutException ex) {
				// Gives up after noOfRepeats retries; each retry waits 2 seconds longer than the
				// one before, e.g. 2, 4, 6 seconds.
				if (repeatCount >= noOfRepeats) {
					log.error("Could not rebuild aggregated field values in tracker <" + trackerId + "> within " + noOfRepeats +" trys. Giving up");
					throw ex;
				}
				repeatCount ++;
				try {
					// The same instance is rescheduled, so repeatCount carries over between
					// attempts.
					scheduledJobManager.schedule(this, (repeatCount) * 2, TimeUnit.SECONDS);
				} catch (RejectedExecutionException iex) {
					log.error("Could not schedule to rebuild aggregated field values in tracker <" + trackerId + "> in " + (repeatCount * 2) +" sec.", iex);
					throw iex;
				}
			} finally {
				if (session == null) {
					SessionCache.setInstance(null);
				}
			}
			return null;
		}
	}

	public class TrackerHierarchyFieldValueAggregator implements Runnable, NodeHierarchy.Visitor {

		private UserDto user;
		private NodeHierarchy.Node tracker;
		private List<TrackerLayoutLabelDto> fields;

		public TrackerHierarchyFieldValueAggregator(UserDto user, NodeHierarchy.Node tracker, List<TrackerLayoutLabelDto> fields) {
			this.user = user;
			this.tracker = tracker;
			this.fields = fields;
		}

		@Override
		public void run() {
			if (tracker != null && fields != null && !fields.isEmpty()) {
				try {
					// Unlike the other jobs, this always replaces and then clears the thread's
					// session, including any session a caller had set.
					SessionCache.setInstance(new SessionCache(user));
					tracker.traverseDown(this, false);
				} catch (Throwable e) {
					// silence ...
				} finally {
					SessionCache.setInstance(null);
				}
			}
		}

		@Override
		public int visit(NodeHierarchy.Node node) {
			TrackerLayoutDto layout = trackerManager.getBasicLayout(node.getId());
			for (TrackerLayoutLabelDto field : fields) {
				TrackerLayoutLabelDto check = layout.getField(field.getId());
				// A tracker qualifies only when it has the field without a formula and with the
				// same aggregation rule id as the requested field.
				if (check != null && check.getFormula() == null && IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) == 0) {
					try {
						new FieldValueAggregator(user, node.getId(), 2).call();
					} catch (Throwable e) {
						// silence ...
					}
					// just rebuild one field value, the rebuild is complete
					return 0;
				}
			}
			// Visitor result 2 is returned when no field matched or, in the scheduler, when the
			// rebuild threw.
			return 2;
		}
	}

	public class TrackerHierarchyEscalationScheduler implements Runnable, NodeHierarchy.Visitor {

		private NodeHierarchy.Node tracker;
		private Set<String> groups;

		public TrackerHierarchyEscalationScheduler(NodeHierarchy.Node tracker, Set<String> groups) {
			this.tracker = tracker;
			this.groups = groups;
		}

		@Override
		public void run() {
			if (tracker != null) {
				SessionCache session = SessionCache.getInstance();
				if (session == null) {
					SessionCache.setInstance(new SessionCache(getEscalationUser()));
				}
				try {
					tracker.traverseDown(this, false);
				} catch (Throwable e) {
					// silence ...
				} finally {
					if (session == null) {
						SessionCache.setInstance(null);
					}
				}
			}
		}

		@Override
		public int visit(NodeHierarchy.Node node) {
			try {
				rebuildEscalationScheduleForAllTrackerItems(null, new TrackerDto(node.getId(), null), groups);
			} catch (Throwable ex) {
				// A failing tracker does not abort the traversal; it only changes the value
				// returned for that node.
				return 2;
			}
			return 0;
		}
	}

	protected TrackerManager trackerManager;
	protected TrackerLayoutDao trackerLayoutDao;
	protected TrackerViewDao trackerViewDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected ScheduledJobManager scheduledJobManager;
	protected EscalationLoader escalationLoader;
	private int periodInSeconds = DEFAULT_PERIOD_IN_SECENDS;

	public static class TrackerItemEscalationFilter implements org.apache.commons.collections.Predicate {

		private List<TrackerItemEscalationScheduleDto> keys;
		private List<TrackerItemEscalationScheduleDto> updates = null;

		public TrackerItemEscalationFilter(List<TrackerItemEscalationScheduleDto> keys) {
			super();
			this.keys = keys;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto)object;
			// Repeating escalations are never filtered out; instead their level is raised above
			// any existing entry with the same id and predicate name, so levels never collide.
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(escalation.getRule().getAnchor())) {
				// to prevent duplicates
				for (TrackerItemEscalationScheduleDto existing: keys) {
					if (
						IdentifiableDto.compare(existing, escalation) == 0 &&
						NamedDto.compareNames(existing.getPredicate(), escalation.getPredicate()) == 0 &&
						existing.getLevel() >= escalation.getLevel()
					) {
						escalation.setLevel(existing.getLevel() + 1);
					}
				}
				return true;
			} else {
				// For other anchors an existing key means the entry is dropped; if it is due later
				// than the existing one, it is collected in updates so the caller can move the
				// existing schedule.
				int index = keys.indexOf(escalation);
				if (index >= 0) {
					TrackerItemEscalationScheduleDto existing = keys.get(index);
					if (escalation.getDueAt().after(existing.getDueAt())) {
						// store for later processing
						if (updates == null) {
							updates = new ArrayList<TrackerItemEscalationScheduleDto>();
						}
						updates.add(escalation);
					}
					return false;
				} else {
					return true;
				}
			}
		}

		public List<TrackerItemEscalationScheduleDto> getUpdates() {
			// Never returns null, so callers can iterate without a check.
			return updates != null ? updates : Collections.<TrackerItemEscalationScheduleDto>emptyList();
		}
	}

	public static class FieldChangeFilter implements FieldChangePredicate {
		private TrackerItemDto item;
		private Integer status;
		private TrackerLayoutDto layout;
		private TrackerItemFieldHandler resolver;
		private boolean loadFlagsFieldChanges;
		/**
		 * A set of {@link TrackerLayoutDto} field IDs, which should always
		 * appear in the item change history, regardless of the user's
		 * permissions.
		 */
		private Set<Integer> fieldsAlwaysShown = new HashSet<>(Arrays.asList(
				Integer.valueOf(1),
				Integer.valueOf(72),
				Integer.valueOf(76)));

		/**
		 * @return the fieldsAlwaysShown
		 */
		public Set<Integer> getFieldsAlwaysShown() {
			return fieldsAlwaysShown;
		}

		/**
		 * @param fieldsAlwaysShown the fieldsAlwaysShown to set
		 */
		public FieldChangeFilter setFieldsAlwaysShown(Set<Integer> fieldsAlwaysShown) {
			this.fieldsAlwaysShown = fieldsAlwaysShown;
			return this;
		}

		public FieldChangeFilter(TrackerItemDto item, NamedDto status, TrackerItemFieldHandler resolver,
				boolean loadFlagsFieldChanges) {
			this.item = item;
			this.status = status != null ? status.getId() : null;
			// The layout is resolved once for the given status; a null status is passed through to
			// the resolver.
			this.layout = resolver.getStatusLayout(item.getTracker().getId(), this.status);
			this.resolver = resolver;
			this.loadFlagsFieldChanges = loadFlagsFieldChanges;
		}

		/**
		 * check if a field value change should be skipped if the current user
		 * has no read access to the field in the actual workflow state of the
		 * item. <br/>
		 *
		 * @param change the change to check
		 * @param at the time of the change, may be NULL
		 */
		@Override
		public boolean check(TrackerItemHistoryEntryDto change, Date at) {
			boolean skip = false;
			TrackerLayoutLabelDto field = change.getField();
			if (field != null) {
				// skip hidden fields altogether to not display their indirectly referenced object
				Boolean hidden = field.getHidden();
				if (Boolean.TRUE.equals(hidden)) {
					skip = true;
					if(log.isDebugEnabled()) {
						log.debug("This field is hidden, not showing in change history:"+field);
					}
				} else {

					Integer fieldId = field.getId();
					if (fieldId != null) {
						// Fields in fieldsAlwaysShown, and the flags field when
						// loadFlagsFieldChanges is set, bypass the access check; a null set means
						// no field is always shown.
						skip = !((fieldsAlwaysShown != null && fieldsAlwaysShown.contains(fieldId))
								|| (this.loadFlagsFieldChanges && TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(fieldId)));
						if (skip) {
							TrackerLayoutDto layoutToCheck = this.layout;
							TrackerLayoutLabelDto fieldToCheck = layout.getField(fieldId);
							// If the field is absent from the current layout, the layout valid at
							// the change time is checked; with a null time the field stays null
							// for the access check.
							if (fieldToCheck == null && at != null) {
								layoutToCheck = resolver
										.getBasicLayoutAt(item.getTracker().getId(), at)
										.getStatusLayout(this.status);
								fieldToCheck = layoutToCheck.getField(fieldId);
							}
							// The final decision comes from the resolver's access check on the
							// chosen layout and field.
							skip = !resolver.hasAccess(item, layoutToCheck, fieldToCheck, 1);
						}
					}
				}
			}
			return !skip;
		}
	}

	public static class TransitionChangeFilter implements FieldChangePredicate {
		private FieldChangeFilter oldStatus;
		private FieldChangeFilter newStatus;

		public TransitionChangeFilter(FieldChangeFilter oldStatus, FieldChangeFilter newStatus) {
			this.oldStatus = oldStatus;
			this.newStatus = newStatus;
		}

		@Override
		public boolean check(TrackerItemHistoryEntryDto change, Date at) {
			// Each side of the change is checked against its own status and blanked when not
			// readable; the change is kept while either value remains, so a change this blanks is
			// altered in place.
			if (!oldStatus.check(change, at)) {
				change.setOldValue(null);
			}
			if (!newStatus.check(change, at)) {
				change.setNewValue(null);
			}
			return change.getOldValue() != null || change.getNewValue() != null;
		}
	}
}
