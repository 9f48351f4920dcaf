package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.security.acl.Acl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

	private static final Logger			  log = Logger.getLogger(TrackerItemManager.class);

	protected static final EnumSet<ActionOptions> ESCALATION_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK);

	private static final ScheduledThreadPoolExecutor executor;

	static {
		// A single worker thread runs every trigger and retry, one after another, shared by all
		// instances.
		executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread worker = new Thread(r, "TrackerItemExecutor");
				return worker;
			}

		});
	}

	protected UserManager userManager;

	protected UserDao userDao;

	protected ArtifactDao artifactDao;

	protected TrackerManager trackerManager;

	protected TrackerViewManager trackerViewManager;

	protected TrackerLayoutDao trackerLayoutDao;

	protected TrackerItemDao trackerItemDao;

	protected TrackerViewDao trackerViewDao;

	protected TrackerDao trackerDao;

	protected RoleDao roleDao;

	protected AssociationDao associationDao;

	protected WorkflowTransitionDao workflowTransitionDao;

	protected TrackerItemHistoryDao trackerItemHistoryDao;

	protected TrackerItemEscalationDao trackerItemEscalationDao;

	protected TrackerItemStatisticsDao trackerItemStatisticsDao;

	protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	protected EntityLabelManager entityLabelManager;

	protected EntityLabelDao entityLabelDao;

	protected DataAccessSupport dataAccessSupport;

	protected RuleEngine ruleEngine;

	protected EscalationLoader escalationLoader;

	private int periodInSeconds = 60;

	//~ Methods --------------------------------------------------------------------------------------------------------

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public TrackerItemDao getTrackerItemDao() {
		return trackerItemDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public TrackerDao getTrackerDao() {
		return trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public TrackerLayoutDao getTrackerLayoutDao() {
		return trackerLayoutDao;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
		this.trackerViewManager = trackerViewManager;
	}

	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	public TrackerItemHistoryDao getTrackerItemHistoryDao() {
		return trackerItemHistoryDao;
	}

	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	public TrackerItemStatisticsDao getTrackerItemStatisticsDao() {
		return trackerItemStatisticsDao;
	}

	public void setTrackerItemStatisticsDao(TrackerItemStatisticsDao trackerItemStatisticsDao) {
		this.trackerItemStatisticsDao = trackerItemStatisticsDao;
	}

	public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
		this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public TrackerManager getTrackerManager() {
		return trackerManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

	public void setRuleEngine(RuleEngine ruleEngine) {
		this.ruleEngine = ruleEngine;
	}

	/**
	 * Moves the "productLicenses" listener from the old license code to the new one, so changes
	 * are heard from one source only.
	 */
	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		if (this.licenseCode != null) {
			this.licenseCode.removePropertyChangeListener("productLicenses", this);
		}

		this.licenseCode = licenseCode;

		if (licenseCode != null) {
			licenseCode.addPropertyChangeListener("productLicenses", this);
		}
	}

	/**
	 * Periods under 60 seconds are raised to 60.
	 */
	public void setPeriodInSeconds(int periodInSeconds) {
		this.periodInSeconds = Math.max(60, periodInSeconds);
	}

	@Override
	/**
	 * We handle only "productLicenses" property change here
	 */
	public void propertyChange(java.beans.PropertyChangeEvent change) {
		if (change != null && (licenseCode == change.getSource()) && "productLicenses".equals(change.getPropertyName())) {
			setupEscalationProcessing();
		}
	}


	//~ Inner classes ----------------------------------------------------------------------------------------------

	/**
	 * This is used to load all the future escalations from the database
	 */
	public class EscalationLoader implements Runnable {

		private Map<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> scheduled =
		    new HashMap<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>(128);

		@Override
		public synchronized void run() {
			Calendar cal = Calendar.getInstance();
			// Looks ahead one period plus 30 seconds so escalations due just after the next run
			// are already queued; the overlap with the next pass is absorbed by the
			// replace-and-cancel below.
			cal.add(Calendar.SECOND, periodInSeconds + 30);
			try {
				List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getNextScheduledEscalations(null, cal.getTime());
				if ((escalations != null) && (escalations.size() > 0)) {
					for (TrackerItemEscalationScheduleDto escalation : escalations) {
						Trigger trigger = createTrigger(escalation);
						if (trigger != null) {
							ScheduledFuture<TrackerItemEscalationScheduleDto> newEntry =
							    executor.schedule(trigger, escalation.getDueAt().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
							// The map keys on the schedule DTO, so reloading the same escalation
							// in a later pass replaces its entry and the older future is
							// cancelled, leaving one pending trigger per escalation.
							ScheduledFuture<TrackerItemEscalationScheduleDto> oldEntry = scheduled.put(escalation, newEntry);
							if (oldEntry != null) {
								try {
									oldEntry.cancel(false);
								} catch (Throwable ex) {
									// just ignored
								}
							}
						}
					}
				}
			} catch (RejectedExecutionException ex) {
				// just ignored
			} catch (Throwable ex) {
				log.warn("EscalationLoader.run() failed", ex);
			}
		}

		protected Trigger createTrigger(TrackerItemEscalationScheduleDto escalation) {
			Trigger trigger = null;
			if ((escalation != null) && (escalation.getDueAt() != null)) {
				// A negative level marks a reminder; zero and above are escalation levels. Without
				// a due time no trigger is made and the entry is skipped.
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

		/**
		 * Null or empty input cancels nothing. Matching is on the schedule's id, and entries are
		 * removed through the iterator so the map can be changed while it is walked.
		 */
		public synchronized void cancelAll(Collection<Integer> itemIds) {
			if ((itemIds != null) && (itemIds.size() > 0)) {
				Iterator<Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>> it = scheduled.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> entry = it.next();
					if (itemIds.contains(entry.getKey().getId())) {
						try {
							entry.getValue().cancel(false);
						} catch (Throwable ex) {
							// just ignore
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

		/**
		 * Final so every trigger deregisters itself and claims the escalation before its run step.
		 */
		@Override
		public final TrackerItemEscalationScheduleDto call() throws Exception {
			// inform EscalationLoader that we are done with this escalation
			escalationLoader.done(escalation);
			// try to mark the escalation as fired
			if (trackerItemEscalationDao.updateAsFired(escalation) == true) {
				SessionCache session = SessionCache.getInstance();
				// A session cache is created only if the thread has none, and is cleared
				// afterwards only in that case, leaving a caller's own cache in place.
				if (session == null) {
					SessionCache.setInstance(new SessionCache());
				}
				try {
					TrackerItemDto subject = findById(null, escalation.getId());
					if (subject != null) {
						run(subject);
					}
				} catch (Exception ex) {
					log.error(getClass().getCanonicalName() + ".run(" + escalation + ") failed", ex);
					// Rethrown after logging, so the future completes exceptionally instead of
					// returning the escalation.
					throw ex;
				} finally {
					if (session == null) {
						// clean session for the next time
						SessionCache.setInstance(null);
					}
				}
			}
			return escalation;
		}

		protected abstract void run(TrackerItemDto item) throws Exception;

	}



	public class EscalationTrigger extends Trigger {

		public EscalationTrigger(TrackerItemEscalationScheduleDto escalation) {
			super(escalation);
		}

		@Override
		protected void run(TrackerItemDto subject) throws Exception {
			TrackerItemEscalationRuleDto rule = getEscalationRule(subject.getTracker());
			if (rule != null) {
				UserDto user = getEscalationUser();
				// Only rules anchored after the last escalation repeat; a successful status change
				// below turns the repeat off.
				boolean repeat = TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());
				// First fire with true may veto; the second fire with false only follows when no
				// veto was returned.
				String veto = eventMulticaster.fire(Escalated, new BaseEvent<>(true, subject, escalation, user, null));
				if (veto != null) {
					log.warn("Escalation of [" + subject + "] denied: " + veto);
				} else {
					TrackerChoiceOptionDto status = getStatusUpdate(subject.getTracker());
					if ((status != null) && IdentifiableDto.equals(subject.getStatus(), status) == false) {
						try {
							ActionData action = new ActionData(null);
							action.setData(ESCALATION_OPTIONS);
							// The status is set on a clone, so the loaded item is not changed if
							// the update fails.
							subject = subject.clone();
							subject.setStatus(status);
							update(user, subject, action);
							// Reached only when update does not throw; a failed transition keeps
							// the repeat.
							repeat = false;
						} catch (Throwable ex) {
							log.warn("Automatic state transition for " + subject + " to status " + status + " upon escalation " + rule + " failed", ex);
						}
					}
					eventMulticaster.fire(Escalated, new BaseEvent<>(false, subject, escalation, user, null));
				}
				// A vetoed escalation still reschedules when the rule repeats.
				if (repeat == true) {
					reschedule(subject);
				}
			}

		}

		protected TrackerItemEscalationRuleDto getEscalationRule(TrackerDto tracker) {
			// The rule is looked up once and cached on the schedule, so getStatusUpdate and
			// reschedule see the rule loaded here.
			if (escalation.getRule() == null) {
				escalation.setRule(TrackerItemManager.this.trackerItemEscalationDao.getEscalationRule(tracker.getId(), escalation.getPredicate().getName(), escalation.getLevel()));
			}
			return escalation.getRule();
		}

		protected TrackerChoiceOptionDto getStatusUpdate(TrackerDto tracker) {
			TrackerChoiceOptionDto statusUpdate = null;
			TrackerItemEscalationRuleDto rule = escalation.getRule();
			// No status change when there is no rule or it names no status; an id missing from the
			// tracker's options also gives null.
			if ((rule != null) && (rule.getStatusId() != null)) {
				Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
				if (statusOptions != null) {
					statusUpdate = statusOptions.get(rule.getStatusId());
				}
			}
			return statusUpdate;
		}

		/**
		 * Reuses the same schedule object: level goes up by one, the due time is shifted from now
		 * in work time, and the fired flag is cleared before it is stored again.
		 */
		protected void reschedule(TrackerItemDto item) {
			TrackerLayoutDto tracker = trackerManager.getBasicLayout(item.getTracker().getId());
			WorkTimeCalendar worktime = trackerManager.getWorkTimeCalender(null, item.getTracker().getId());
			Calendar calendar = Calendar.getInstance();
			// next level, reset fired flag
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

		@Override
		protected void run(TrackerItemDto subject) throws Exception {
			TrackerViewDto remind = trackerViewDao.findById(escalation.getPredicate().getId());
			if ((remind != null) && (remind.getUser() != null)) {
				VelocityContext context = new VelocityContext();
				context.put("user", remind.getUser());
				context.put("trackerItem", subject);
				EmailNotifications.getInstance().sendEmails(getEscalationUser(), null, Collections.singleton(remind.getUser()), "tracker_item_reminder_script.groovy",
				    "tracker_item_reminder_email_subject.vm", "tracker_item_reminder_email_body.vm", context, true, ReferenceDto.of(subject), false);
			}
		}

	}

	public class FieldValueAggregator implements Callable<Void> {

		private UserDto user;

		private Integer trackerId;

		private int noOfRepeats;

		private int repeatCount;

		public FieldValueAggregator(UserDto user, Integer trackerId, int noOfRepeats) {
			super();
			this.user = user;
			this.trackerId = trackerId;
			this.noOfRepeats = noOfRepeats;
			this.repeatCount = 0;
		}

		/**
		 * The active user is set only when the thread has no session cache, and reset to null in
		 * that case only.
		 */
		@Override
		public Void call() throws TimeoutException, SQLException, RejectedExecutionException {
			SessionCache session = SessionCache.getInstance();
			if (session == null) {
				Acl.setActiveUser(user);
			}
			try {
				updateAggregatedValuesInTracker(user, trackerId);
			} catch (TimeoutException ex) {
				if (repeatCount >= noOfRepeats) {
					log.error("Could not rebuild aggregated field values in tracker <" + trackerId + "> within " + noOfRepeats + " trys. Giving up");
					throw ex;
				}
				repeatCount++;
				try {
					executor.schedule(this, (repeatCount * 2), TimeUnit.SECONDS);
				} catch (RejectedExecutionException iex) {
					log.error("Could not schedule to rebuild aggregated field values in tracker <" + trackerId + "> in " + (repeatCount * 2) + " sec.", iex);
					throw iex;
				}
			} catch (SQLException ex) {
				log.error("Rebuilding aggregated field values in tracker <" + trackerId + "> failed", ex);
				throw ex;
			} finally {
				if (session == null) {
					Acl.setActiveUser(null);
				}
			}

			return null;

		}

	}

	public class TrackerHierarchyFieldValueAggregator implements Runnable, GroupHierarchy.Visitor {

		private UserDto user;

		private GroupHierarchy.Node tracker;

		private List<TrackerLayoutLabelDto> fields;

		public TrackerHierarchyFieldValueAggregator(UserDto user, GroupHierarchy.Node tracker, List<TrackerLayoutLabelDto> fields) {
			super();
			this.user = user;
			this.tracker = tracker;
			this.fields = fields;
		}

		@Override
		public void run() {
			// Does nothing for a null tracker or a null or empty field list.
			if ((tracker != null) && (fields != null) && (fields.isEmpty() == false)) {
				try {
					Acl.setActiveUser(user);
					// The active user is always reset to null afterwards, whatever was set before.
					tracker.traverseDown(this, false);
				} catch (Throwable ex) {

				} finally {
					Acl.setActiveUser(null);
				}
			}
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			TrackerLayoutDto layout = trackerManager.getBasicLayout(node.getObjectId());
			for (TrackerLayoutLabelDto field : fields) {
				TrackerLayoutLabelDto check = layout.getField(field.getId());
				if ((check != null) && (check.getFormula() == null) && (IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) == 0)) {
					try {
						// Runs inline with 2 retries; its failures are ignored so the walk
						// continues.
						new FieldValueAggregator(user, node.getObjectId(), 2).call();
					} catch (Throwable ex) {

					}
					return 0;
				}
			}
			return 2;
		}

	}

	public class TrackerHierarchyEscalationScheduler implements Runnable, GroupHierarchy.Visitor {

		private GroupHierarchy.Node tracker;

		private Set<String> groups;

		public TrackerHierarchyEscalationScheduler(GroupHierarchy.Node tracker, Set<String> groups) {
			super();
			this.tracker = tracker;
			this.groups = groups;
		}

		@Override
		public void run() {
			if (tracker != null) {
				SessionCache session = SessionCache.getInstance();
				if (session == null) {
					SessionCache.setInstance(new SessionCache());
				}
				try {
					tracker.traverseDown(this, false);
				} catch (Throwable ex) {

				} finally {
					if (session == null) {
						SessionCache.setInstance(null);
					}
				}
			}
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			try {
				rebuildEscalationScheduleForAllTrackerItems(node.getObjectId(), groups);
				return 0;
			} catch (Throwable ex) {
				return 2;
			}
		}

	}

}
