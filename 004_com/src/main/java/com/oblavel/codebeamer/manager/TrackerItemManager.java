package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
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
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	public static enum ActionOptions {
		NO_PERMISSION_CHECK, IGNORE_INVALID_TRANSITION, DONT_LOCK, DONT_AGGREGATE, DONT_DISTRIBUTE, DONT_INDEX, NO_NOTIFICATION
	}

	public static final String[] FILTERS = new String[] {
			"all", "overdue",
			"today", "today_and_overdue", "tomorrow",
			"next_7_days", "next_7_days_and_overdue",
			"current_month",
			"overtime", "delayed", "waiting_for_approval"
	};

	public static final List<String> FILTER_LIST = Collections
			.unmodifiableList(Arrays.asList(FILTERS));

	/**
	 * Maximum time in milliseconds that lockBranch waits for a branch lock before giving up: 30000
	 * ms, shown as 30 s in the error.
	 */
	public static final long LOCK_DEADLINE = 30000L;

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>> Created = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.trackerItemCreated(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>> Updated = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.trackerItemUpdated(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>> Deleted = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.trackerItemDeleted(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>> Removed = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.trackerItemRemoved(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>> Escalated = 
		new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
			listener.trackerItemEscalated(event);
		}
	};

	public static final Event<WorkflowListener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>> TransitionTaken = new Event<WorkflowListener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>>(
			WorkflowListener.class) {
		public void notify(WorkflowListener listener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.transitionTaken(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>> AttachmentAdded = new Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
			listener.attachmentAdded(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>> AttachmentUpdated = new Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
			listener.attachmentUpdated(event);
		}
	};

	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>> AttachmentRemoved = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
			listener.attachmentRemoved(event);
		}
	};

	/**
	 * Options for follow-up updates caused by aggregation and distribution: each turns off the
	 * other direction, which keeps one change from bouncing between parent and children, and skips
	 * locking because the branch is already held.
	 */
	protected static final EnumSet<ActionOptions> AGGREGATE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
			ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.DONT_LOCK, ActionOptions.DONT_DISTRIBUTE, ActionOptions.DONT_INDEX);

	protected static final EnumSet<ActionOptions> DISTRIBUTE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
			ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.DONT_LOCK, ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_INDEX);

	protected static final EnumSet<ActionOptions> ESCALATION_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK);

	protected static List<PermissionDto> ISSUE_VIEW_PERMISSIONS = null;

	protected static final Integer LAST_ESCALATION_DATE_ID = -1;

	/**
	 * One lock per root item id; entries are added and removed only while holding this map's
	 * monitor.
	 */
	private static final Map<Integer, ReentrantLock> treeLock = new HashMap<Integer, ReentrantLock>();

	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

		public Thread newThread(Runnable r) {
			Thread worker = new Thread(r, "TrackerItemExecutor");
			return worker;
		}
		
	});

	private static final TrackerItemManager instance = new TrackerItemManager();

	public static TrackerItemManager getInstance() {
		return instance;
	}

	public static void startup() {
		if (instance != null) {
			instance.ready = true;
			instance.setupEscalationProcessing();
		}
	}

	public static void shutdown() {
		executor.shutdown();

		if (instance != null) {
			instance.ready = false;
			instance.escalationLoader = null;
			instance.escalationJob = null;
		}
	}

	public class UpdateTracker extends TransactionSynchronizationAdapter {

		private UserDto user;
		private HttpServletRequest request;
		private EnumSet<ActionOptions> options;

		private HashSet<Integer> itemIds;

		public UpdateTracker(UserDto user, HttpServletRequest request, EnumSet<ActionOptions> options) {
			this.user = user;
			this.request = request;
			this.options = options;
			this.itemIds = new HashSet<Integer>(32);
		}

		public UserDto getUser() {
			return user;
		}

		public HttpServletRequest getRequest() {
			return request;
		}

		public EnumSet<ActionOptions> getOptions() {
			return options;
		}

		/**
		 * Returns true only the first time an item id is seen in this transaction, so the same
		 * item is not processed twice; items without an id are never recorded.
		 */
		public synchronized boolean visit(TrackerItemDto item) {
			return (item == null || item.getId() == null) ? false : itemIds.add(item.getId());
		}

		/**
		 * On rollback the session cache and the tracker item cache may hold changes that never
		 * reached the database, so both are cleared; after a commit they are kept.
		 */
		@Override
		public void afterCompletion(int status) {
			if (status != STATUS_COMMITTED) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.clear();
				}
				
				trackerItemDao.clearCache();
			}
		}
		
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

	protected TrackerItemManager() {
	}

	private boolean ready;

	protected EscalationLoader escalationLoader;

	protected ScheduledFuture<?> escalationJob;

	private int periodInSeconds = 60;

	private Integer escalationUserId;

	public Integer getEntityTypeId() {
		return trackerItemDao.getEntityTypeId();
	}

	/**
	 * Cancels the escalation job when the license no longer allows escalation, and starts it only
	 * once, after startup and while the executor still runs. Any failure is logged and not
	 * rethrown.
	 */
	protected void setupEscalationProcessing() {
		try {
			if (!isEscalationEnabled()) {
				if (escalationJob != null) {
					try {
						this.escalationJob.cancel(false);
					} finally {
						this.escalationJob = null;
						this.escalationLoader = null;
					}
				}
			} else if (this.escalationJob == null && this.ready && !executor.isShutdown()) {
	
				// Marks the escalation user as logged in one second after setup, ahead of the
				// first escalation run, which comes 30 seconds later and then every
				// periodInSeconds.
				executor.schedule(new Callable<UserDto>() {
					public UserDto call() {
						final UserDto user = getEscalationUser();
						if ((user != null) && (!user.isLoggedIn())) {
							user.setLoggedIn(true);
							userDao.updateLastLogin(user);
						}
						return user;
					}
				}, 1, TimeUnit.SECONDS);
	
				this.escalationJob = executor.scheduleAtFixedRate(this.escalationLoader = new EscalationLoader(), 30, periodInSeconds,
						TimeUnit.SECONDS);
			}
		} catch (Throwable ex) {
			log.error("setupEscalationProcessing() failed", ex);
		}
	}

	/**
	 * Escalation is enabled as soon as any product license enables it; with no license it is off.
	 */
	public boolean isEscalationEnabled() {
		if (licenseCode != null) {
			for (ProductLicense product : licenseCode.getProductLicenses()) {
				if (product.isEnabled("trackerEscalation")) {
					return true;
				}
			}
		}
		return false;
	}

	public void loadEscalations() {
		if (this.escalationLoader != null) {
			escalationLoader.run();
		}
	}

	/**
	 * Resolves the user by name only once and then by cached id; if that user disappears, the
	 * cached id is reset so the next call looks it up by name again.
	 */
	public UserDto getEscalationUser() {
		UserDto user = null;
		if (this.escalationUserId == null) {
			user = userDao.findByName("system");
			if (user != null) {
				this.escalationUserId = user.getId();
			}
		} else {
			user = userDao.findById(this.escalationUserId);
		}
		if (user == null) {
			log.warn("User 'system' not found");
			this.escalationUserId = null;
		}
		return user;
	}

	/**
	 * Walks the parent chain upwards and returns the topmost item, or the item itself when it has
	 * no parent; returns null only for a null item. Each step loads the parent, so cost grows with
	 * depth.
	 */
	public TrackerItemDto getRootItem(TrackerItemDto item) {
		TrackerItemDto next = item, root = null;

		while (next != null) {
			root = next;
			if (next.getParent() != null) {
				next = trackerItemDao.findById(next.getParent().getId());
			} else {
				next = null;
			}
		}

		return root;
	}

	/**
	 * Returns the id of the locked root, or null when the item has no persisted root with a
	 * positive id; in that case nothing is locked and unlockBranch(null) is a no-op. Callers must
	 * pass the returned id to unlockBranch once they are done.
	 */
	protected Integer lockBranch(TrackerItemDto item) throws TimeoutException {
		final TrackerItemDto root = getRootItem(item);
		if (root != null && root.getId() != null && root.getId() > 0) {
			ReentrantLock lock = null;

			boolean locked = false;

			// Map lookup and creation happen under the map monitor so two threads cannot both
			// create a lock for the same root; the creator takes the lock while still inside the
			// monitor, so a freshly made lock is never seen unlocked.
			synchronized(treeLock) {
				if ((lock = treeLock.get(root.getId())) == null) {
					treeLock.put(root.getId(), lock = new ReentrantLock());
					lock.lock();
					locked = true;
				}
			}

			if (!locked) {
				boolean interrupted = false;
				final long deadline = System.currentTimeMillis() + LOCK_DEADLINE;
				do {
					interrupted = false;
					try {
						// A zero-wait attempt first, so the session cache is only flushed when the
						// branch is really held by another thread.
						locked = lock.tryLock(0, TimeUnit.MILLISECONDS);
						if (!locked) {
							SessionCache cache = SessionCache.getInstance();
							if (cache != null) {
								// While waiting, cached tracker items of this session may become
								// stale because the holder is changing the same branch, so they
								// are dropped before blocking.
								cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
							}
							// Waits only for whatever remains of the overall 30 s deadline; after
							// an interrupt the loop retries with the shrinking remainder instead
							// of restarting the full wait.
							locked = lock.tryLock(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
						}
					} catch(InterruptedException ex) {
						interrupted = true;
					}
				} while (interrupted && System.currentTimeMillis() < deadline);

				// Times out rather than blocking forever, because two threads locking branches in
				// opposite order would otherwise wait on each other indefinitely.
				if (!locked) {
					throw new TimeoutException("Could not acquire branch lock for ["
							+ root + "] within " + (LOCK_DEADLINE/1000) + "s. \n"
							+ "Aborting to resolve possible dead-lock situation.\n "
							+ "This is very likely a temporary situation, so retrying will probably work.");
				}
			}
			return root.getId();
		}

		return null;
	}

	protected void unlockBranch(Integer branchId) {
		if (branchId != null && branchId > 0) {
			synchronized(treeLock) {
				ReentrantLock lock = treeLock.get(branchId);
				if (lock != null) {
					try {
						lock.unlock();
						// The lock is reentrant, so it stays in the map while the same thread
						// still holds it or others are queued on it; removing it then would let a
						// new caller create a second lock for the same root.
						if (!lock.isLocked() && !lock.hasQueuedThreads()) {
							treeLock.remove(branchId);
						}
					} catch (Throwable ex) {
						log.error("Exception during unlockBranch(" + branchId + ")", ex);
						// On failure, such as unlocking from a thread that does not own the lock,
						// the entry is dropped so a broken lock cannot block the branch
						// permanently.
						treeLock.remove(branchId);
					}
				} else {
					log.warn("unlockBranch(" + branchId + "): Lock not found");
				}
			}
		}
	}

	/**
	 * Prepares a new or edited item: inherits values from the parent by distribution rules,
	 * applies the given transition or the single initial one, fills empty fields from defaults or
	 * from the source item, then copies assignees, milestones and versions from the source where
	 * the item has none. Returns the transition actually applied, or null.
	 */
	public WorkflowTransitionDto initialize(UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields, WorkflowTransitionDto transition,
			TrackerItemDto sourceTrackerItem) {
		if (item != null && fields != null && !fields.isEmpty()) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			if (item.getId() == null && item.getParent() != null) {
				TrackerItemDto parent = trackerItemDao.findById(user, item.getParent().getId());
				if (parent != null) {
					final TrackerLayoutDto parentLayout = resolver.getBasicLayout(parent.getTracker().getId());
					final List<TrackerItemDto> children = Collections.singletonList(item);

					for (TrackerLayoutLabelDto field : parentLayout.getFields()) {
						// Computed fields and the status field are not distributed from the
						// parent; status is set by the transition below.
						if (field.getDistributionRuleId() != null && field.getFormula() == null &&
								!TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
							DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
							if (dflt != null) {
								try {
									dflt.distribute(parent, field, children);
								} catch(ChangeVetoedException ex) {
									continue;
								}
							}
						}
					}
				}
			}

			if (transition != null) {
				try {
					checkTransition(user, item, transition, resolver, null);
				} catch(Exception ex) {
					transition = null;
				}
			} else if (item.getStatus() == null || item.getStatus().getId() == null) {
				final List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(user, item);
				// An initial transition is applied automatically only when exactly one is
				// available; with none or several the status stays empty.
				if (initialTransitions != null && initialTransitions.size() == 1) {
					transition = initialTransitions.get(0);
				}
			}

			if (transition != null) {
				executeTransition(transition, item, resolver, true);
			}

			for (TrackerLayoutLabelDto field : fields) {
				// Only empty fields are filled, so values set by distribution or the transition
				// are kept.
				if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
					if (StringUtils.isNotBlank(field.getDefaultValue())) {
						setDefaultValue(item, field, false, resolver);
					} else if (sourceTrackerItem != null && field.getReferenceFilters() != null) {
						for (ReferenceFilterDto filter : field.getReferenceFilters()) {
							final ReferenceDto<?> domain = filter.getReference();

							// Preselects the source item in a reference field only if the field
							// filters on tracker items of the source's tracker, or of its project,
							// where the filter name is blank or lists the source tracker's type id
							// or name.
							if (EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) &&
							    (
							    (EntityCache.TRACKER_TYPE.equals(domain.getTypeId()) && IdentifiableDto.equals(domain, sourceTrackerItem.getTracker())) ||
							    (EntityCache.PROJECT_TYPE.equals(domain.getTypeId()) && IdentifiableDto.equals(domain, sourceTrackerItem.getProject()) &&
							    (StringUtils.isBlank(filter.getName()) ||
							     (CompatibilityFunctions.findInSet(sourceTrackerItem.getTracker().getType().getId().toString(), filter.getName()) > 0) ||
							     (CompatibilityFunctions.findInSet(sourceTrackerItem.getTracker().getType().getName(), filter.getName()) > 0)
							    ))
							    )) {
								try {
									field.setValue(item, Collections.singletonList(sourceTrackerItem));
								} catch(ParseException ex) {
									continue;
								}
							}
						}
					}
				}
			}

			if (sourceTrackerItem != null) {
				if (CollectionUtils.isEmpty(item.getAssignedTo()) && CollectionUtils.isNotEmpty(sourceTrackerItem.getAssignedTo())) {
					item.setAssignedTo(sourceTrackerItem.getAssignedTo());
				}

				if (CollectionUtils.isEmpty(item.getMilestones()) && CollectionUtils.isNotEmpty(sourceTrackerItem.getMilestones())) {
					item.setMilestones(sourceTrackerItem.getMilestones());
				}

				if (CollectionUtils.isEmpty(item.getVersions()) && CollectionUtils.isNotEmpty(sourceTrackerItem.getVersions())) {
					item.setVersions(sourceTrackerItem.getVersions());
				}
			}
		}

		return transition;
	}

}
