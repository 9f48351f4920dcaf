/*
 * Manages tracker items from end to end: it creates, updates, copies, moves, removes and deletes
 * them, and it also handles their attachments, revision history, filter queries and escalation
 * schedules. Each write follows the same order. The user is validated, the item's whole
 * parent-child branch is locked through lockBranch, and any workflow transition is resolved and
 * checked. A veto-able "before" event is fired, the database work runs inside one iBATIS
 * transaction, and then the "after" event fires before unlocking and reindexing. Changes cascade
 * through update itself: distribute pushes parent values down to the children, and aggregate
 * recalculates the parent from its children. The ActionOptions sets passed along stop either
 * cascade from bouncing back. Escalations are stored as schedule rows, which EscalationLoader
 * periodically turns into timed EscalationTrigger or ReminderTrigger tasks on one static scheduled
 * executor.
 */
package com.oblavel.codebeamer.manager;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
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
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReferencedIssueFieldUpdateDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.util.VersionComparatorByDate;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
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
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Issue manager.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	/**
	 * Flags to alter the implicit behaviour of the update() method. 
	 */
	public static enum ActionOptions {
		/**
		 * Flags read from ActionData.getData(). NO_PERMISSION_CHECK skips the readable, editable,
		 * transition and delete permission checks. IGNORE_INVALID_TRANSITION accepts undefined
		 * status changes and skips the guard check and reference-field updates. DONT_LOCK skips
		 * lockBranch. DONT_AGGREGATE and DONT_DISTRIBUTE stop the cascade to the parent and to the
		 * children. DONT_INDEX skips reindexing. NO_NOTIFICATION suppresses the "after" events of
		 * attachment adds and removals.
		 */
		NO_PERMISSION_CHECK, IGNORE_INVALID_TRANSITION, DONT_LOCK, DONT_AGGREGATE, DONT_DISTRIBUTE, DONT_INDEX, NO_NOTIFICATION
	}

	// Filter names offered to callers, also published as the read-only FILTER_LIST below.
	public static final String[] FILTERS = new String[] {
			"all", "overdue",
			"today", "today_and_overdue", "tomorrow",
			"next_7_days", "next_7_days_and_overdue",
			"current_month",
			"overtime", "delayed", "waiting_for_approval"
	};

	public static final List<String> FILTER_LIST = Collections
			.unmodifiableList(Arrays.asList(FILTERS));

	// Milliseconds lockBranch keeps trying for a contended branch lock before it throws
	// TimeoutException; dividing by 1000 gives the "30s" shown in that exception's message.
	public static final long LOCK_DEADLINE = 30000L;

	// Each Event constant binds one listener callback. eventMulticaster.fire is first called with
	// a BaseEvent whose first argument is true, and a non-null returned string is treated as a
	// veto message. It is called again with false after the change has been stored.
	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>> Created = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.trackerItemCreated(event);
		}
	};

	// Fired by update; the "before" event carries the stored previous item as its second element,
	// the "after" event additionally carries a TrackerItemUpdateDto in its ActionData.
	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>> Updated = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.trackerItemUpdated(event);
		}
	};

	// Fired by removeOrDelete when its delete flag is true; Removed below is fired for the other
	// case.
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

	// Fired by EscalationTrigger, with the schedule entry as the second element so listeners see
	// the level and rule that triggered.
	public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>> Escalated = 
		new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>>(
			TrackerItemListener.class) {
		public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
			listener.trackerItemEscalated(event);
		}
	};

	// Fired around status changes in create and update; the first element is the transition, the
	// second the item (the stored previous item in update's "before" event).
	public static final Event<WorkflowListener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>> TransitionTaken = new Event<WorkflowListener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>>(
			WorkflowListener.class) {
		public void notify(WorkflowListener listener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException {
			listener.transitionTaken(event);
		}
	};

	// addAttachments fires Added when at least one artifact is new to the item, and Updated when
	// all of them were already attached.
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

	// Options for the update that stores a recalculated parent in aggregate. DONT_LOCK is included
	// because the calling create, update, copy, move or delete normally holds the branch lock
	// already. DONT_DISTRIBUTE stops the new values being pushed back into the children.
	// DONT_AGGREGATE is absent, so the parent's own update aggregates into its parent, and a
	// change climbs to the root.
	protected static final EnumSet<ActionOptions> AGGREGATE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
			ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.DONT_LOCK, ActionOptions.DONT_DISTRIBUTE, ActionOptions.DONT_INDEX);

	// Options for the child updates made by distribute. DONT_AGGREGATE prevents each child from
	// recalculating the parent that is being saved. DONT_DISTRIBUTE is absent, so distribution
	// continues down to the grandchildren.
	protected static final EnumSet<ActionOptions> DISTRIBUTE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
			ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.DONT_LOCK, ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_INDEX);

	// Used for the automatic status change of an escalation, so the transition must still exist
	// and locking, distribution and aggregation still run.
	protected static final EnumSet<ActionOptions> ESCALATION_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK);

	// Filled on first use in checkNotifications with the issue_view and issue_view_not_own
	// permissions.
	protected static List<PermissionDto> ISSUE_VIEW_PERMISSIONS = null;

	// Used in the anchor maps of getAnchors and schedule as the key for the last fired escalation
	// date, in place of a field id.
	protected static final Integer LAST_ESCALATION_DATE_ID = -1;

	// Maps a root item id to the ReentrantLock guarding that whole branch. Every read and write of
	// the map happens while synchronized on the map itself; lockBranch adds entries and
	// unlockBranch removes them once no thread holds or waits.
	private static final Map<Integer, ReentrantLock> treeLock = new HashMap<Integer, ReentrantLock>();

	// Shared by the escalation loader job, the escalation and reminder triggers and
	// FieldValueAggregator retries. shutdown() stops it, and a stopped JDK executor cannot be
	// restarted, so setupEscalationProcessing checks isShutdown before scheduling.
	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

		public Thread newThread(Runnable r) {
			Thread worker = new Thread(r, "TrackerItemExecutor");
			return worker;
		}
		
	});

	// Created eagerly with empty collaborators; the setters at the end of the class inject them,
	// and ready stays false until startup().
	private static final TrackerItemManager instance = new TrackerItemManager();

	public static TrackerItemManager getInstance() {
		return instance;
	}

	// Marks the instance ready and starts escalation processing; setupEscalationProcessing
	// schedules nothing while ready is false, so license changes arriving earlier do not start
	// jobs.
	public static void startup() {
		if (instance != null) {
			instance.ready = true;
			instance.setupEscalationProcessing();
		}
	}

	// The executor is shut down first so no further job can be scheduled. Clearing
	// escalationLoader afterwards turns loadEscalations and every cancelAll guard in this class
	// into no-ops.
	public static void shutdown() {
		executor.shutdown();

		if (instance != null) {
			instance.ready = false;
			instance.escalationLoader = null;
			instance.escalationJob = null;
		}
	}

	// Registered as a Spring transaction synchronization during workflow transitions. It carries
	// the user, request and options through the reference-field updates that a transition
	// triggers. It records every item it has updated, so a chain of transitions updating referring
	// items visits each item at most once.
	public class UpdateTracker extends TransactionSynchronizationAdapter {

		private UserDto user;
		private HttpServletRequest request;
		private EnumSet<ActionOptions> options;

		/**
		 * Ids of items already updated in the current chain; capacity 32 is only the initial size.
		 */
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
		 * Returns true only the first time an id is offered, since HashSet.add reports whether the
		 * id was new; a null item or unsaved item always gives false, so ReferencedIssueUpdater
		 * never updates it.
		 */
		public synchronized boolean visit(TrackerItemDto item) {
			return (item == null || item.getId() == null) ? false : itemIds.add(item.getId());
		}

		/**
		 * Any outcome other than STATUS_COMMITTED (rollback or unknown) clears the session cache
		 * and the item DAO cache, so item copies changed during the failed transaction are not
		 * served afterwards.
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

	// Collaborators below are injected through the setters at the end of the class; the protected
	// constructor sets none of them.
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

	// Non-null only while escalation processing is active; every caller checks it for null before
	// cancelling timers.
	protected EscalationLoader escalationLoader;

	// Future of the periodic loader job; non-null means the job is scheduled, which stops
	// setupEscalationProcessing from scheduling a second one.
	protected ScheduledFuture<?> escalationJob;

	// Period of the loader job in seconds; setPeriodInSeconds clamps it to at least 60, and
	// EscalationLoader.run looks ahead by this period plus 30 seconds.
	private int periodInSeconds = 60;

	/**
	 * user whose attachment removals skip the permission check
	 */
	private Integer escalationUserId;

	// Delegated to the DAO; getFilterCriteria and evaluate compare reference filters' type ids
	// with it to pick only filters aimed at tracker items.
	public Integer getEntityTypeId() {
		return trackerItemDao.getEntityTypeId();
	}

	// Reconciles the loader job with the license. When escalation is not licensed, a running job
	// is cancelled and both fields are cleared. When it is licensed and no job runs yet, jobs are
	// scheduled only if startup() has run and the executor is alive. Every failure is logged
	// instead of thrown, because the callers are startup and a property-change callback.
	protected void setupEscalationProcessing() {
		try {
			if (!isEscalationEnabled()) {
				if (escalationJob != null) {
					try {
						// cancel(false) lets a loader run that is already in progress finish; the
						// finally block clears the fields even if cancel throws.
						this.escalationJob.cancel(false);
					} finally {
						this.escalationJob = null;
						this.escalationLoader = null;
					}
				}
			} else if (this.escalationJob == null && this.ready && !executor.isShutdown()) {
	
				// One-shot task one second later that looks up the escalation user and, if it is
				// not flagged as logged in, sets the flag and stores a last-login update for it.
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
	
				// The loader is created and stored in the same expression as the job future, so
				// both fields are set together; the first run comes after 30 seconds, then one
				// every periodInSeconds.
				this.escalationJob = executor.scheduleAtFixedRate(this.escalationLoader = new EscalationLoader(), 30, periodInSeconds,
						TimeUnit.SECONDS);
			}
		} catch (Throwable ex) {
			log.error("setupEscalationProcessing() failed", ex);
		}
	}

	// True as soon as any product license of the current license code enables "trackerEscalation";
	// a missing license code gives false.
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

	// Runs one loader pass synchronously on the caller's thread; does nothing while escalation
	// processing is inactive.
	public void loadEscalations() {
		if (this.escalationLoader != null) {
			escalationLoader.run();
		}
	}

	// Finds the user named "system" once and caches its id, then loads that user by id on later
	// calls. If the lookup fails, the cached id is cleared, so the next call searches by name
	// again; null is returned in that case.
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

	// Follows parent links through the DAO until an item has no parent, and returns the topmost
	// item found. For example, item 7 with parent 3, whose parent 1 has none, gives 1. A root item
	// returns itself and a null item gives null. If a parent cannot be loaded, the walk stops at
	// the last item that was found.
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

	// Locks the whole branch of the item by its root id and returns that id, which the caller must
	// later pass to unlockBranch. It returns null, having locked nothing, when the root is unsaved
	// or has a non-positive id. An example is a new item without a parent, because its id is null.
	// It throws TimeoutException when the lock cannot be obtained within LOCK_DEADLINE.
	protected Integer lockBranch(TrackerItemDto item) throws TimeoutException {
		final TrackerItemDto root = getRootItem(item);
		if (root != null && root.getId() != null && root.getId() > 0) {
			ReentrantLock lock = null;

			boolean locked = false;

			// Checking for an existing lock and inserting a new, already held one happens under
			// the map's monitor, so two threads can never both create a lock for the same root.
			synchronized(treeLock) {
				if ((lock = treeLock.get(root.getId())) == null) {
					treeLock.put(root.getId(), lock = new ReentrantLock());
					lock.lock();
					locked = true;
				}
			}

			// Contended path: another thread created or holds the lock for this branch. The
			// ReentrantLock lets the thread that already holds it acquire it again at once.
			if (!locked) {
				boolean interrupted = false;
				final long deadline = System.currentTimeMillis() + LOCK_DEADLINE;
				do {
					interrupted = false;
					try {
						// A zero-wait attempt comes first, so the session cache is only cleared
						// when the lock really is busy.
						locked = lock.tryLock(0, TimeUnit.MILLISECONDS);
						if (!locked) {
							// Cached tracker items of this session are dropped before blocking, so
							// later reads in this session reload items instead of reusing copies
							// cached before the holder's changes.
							SessionCache cache = SessionCache.getInstance();
							if (cache != null) {
								cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
							}
							// Waits only for the time left until the deadline; a non-positive
							// remaining time makes tryLock return at once without waiting.
							locked = lock.tryLock(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
						}
					} catch(InterruptedException ex) {
						interrupted = true;
					}
				} while (interrupted && System.currentTimeMillis() < deadline);

				// Reached after the deadline passed without the lock, either by timing out or by
				// repeated interrupts; the exception text is meant for the user and suggests
				// retrying.
				if (!locked) {
					throw new TimeoutException("Could not acquire branch lock for ["
							+ root + "] within " + (LOCK_DEADLINE/1000) + "s. \n"
							+ "Aborting to resolve possible dead-lock situation.\n "
							+ "This is very likely a temporary situation, so retrying will probably work.");
				}

				// The lock fetched from the map may have been released and removed before it was
				// acquired here; such a lock no longer guards the branch, so the attempt starts over.
				synchronized(treeLock) {
					locked = (treeLock.get(root.getId()) == lock);
				}
				// The lock turned out to be stale, so the thread releases it and starts over; the
				// recursion then either creates a fresh lock or waits on the one now in the map.
				if (!locked) {
					lock.unlock();
					return lockBranch(item);
				}
			}
			return root.getId();
		}

		return null;
	}

	// Ignores null and non-positive ids, which is what lockBranch returns when it locked nothing.
	// Each call releases one hold. A lock held several times by the same thread therefore stays in
	// the map until its last release, and then only if no other thread is queued for it.
	protected void unlockBranch(Integer branchId) {
		if (branchId != null && branchId > 0) {
			synchronized(treeLock) {
				ReentrantLock lock = treeLock.get(branchId);
				if (lock != null) {
					try {
						lock.unlock();
						if (!lock.isLocked() && !lock.hasQueuedThreads()) {
							treeLock.remove(branchId);
						}
					} catch (Throwable ex) {
						log.error("Exception during unlockBranch(" + branchId + ")", ex);
						treeLock.remove(branchId);
					}
				} else {
					log.warn("unlockBranch(" + branchId + "): Lock not found");
				}
			}
		}
	}

	// Prepares a new or edited item for editing and returns the transition actually applied. That
	// is null when a supplied transition fails checkTransition, or when no transition applies.
	// Nothing happens when the field list is null or empty, and then the given transition is
	// returned unchanged. The steps run in this order: parent distribution defaults, transition
	// field updates, field defaults or source-item references, then copies of assignees,
	// milestones and versions.
	public WorkflowTransitionDto initialize(UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields, WorkflowTransitionDto transition,
			TrackerItemDto sourceTrackerItem) {
		if (item != null && fields != null && !fields.isEmpty()) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			// Only a new child item receives values distributed from its parent; existing items
			// keep what they have.
			if (item.getId() == null && item.getParent() != null) {
				TrackerItemDto parent = trackerItemDao.findById(user, item.getParent().getId());
				if (parent != null) {
					final TrackerLayoutDto parentLayout = resolver.getBasicLayout(parent.getTracker().getId());
					final List<TrackerItemDto> children = Collections.singletonList(item);

					for (TrackerLayoutLabelDto field : parentLayout.getFields()) {
						// The status field and formula fields are never filled by distribution.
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

			// A transition passed in is validated first; any failure, including a denied
			// permission, silently drops it.
			if (transition != null) {
				try {
					checkTransition(user, item, transition, resolver, null);
				} catch(Exception ex) {
					transition = null;
				}
			} else if (item.getStatus() == null || item.getStatus().getId() == null) {
				final List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(user, item);
				if (initialTransitions != null && initialTransitions.size() == 1) {
					transition = initialTransitions.get(0);
				}
			}

			if (transition != null) {
				// executeClear true means null default values of transition field updates are
				// written even to fields the transition layout marks as required.
				executeTransition(transition, item, resolver, true);
			}

			// Only fields that are still empty after the transition receive a default value or a
			// reference to the source item.
			for (TrackerLayoutLabelDto field : fields) {
				if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
					if (StringUtils.isNotBlank(field.getDefaultValue())) {
						setDefaultValue(item, field, false, resolver);
					} else if (sourceTrackerItem != null && field.getReferenceFilters() != null) {
						for (ReferenceFilterDto filter : field.getReferenceFilters()) {
							final ReferenceDto<?> domain = filter.getReference();

							// A filter matches when its domain is the source item's tracker. It
							// also matches when its domain is the source item's project and its
							// name is blank or, by CompatibilityFunctions.findInSet, lists the
							// source tracker's type id or type name.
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

			// Assignees, milestones and versions are taken from the source item only when the new
			// item has none of its own.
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

	// Rebuilds the stored escalation schedule of every item in a tracker inside one transaction. A
	// null set of group names means all rule groups. The pending escalations of those groups are
	// deleted, the rules reloaded, and the items matching each group's view are scheduled again
	// page by page. All new entries are inserted at the end.
	protected void rebuildEscalationScheduleForAllTrackerItems(final Integer trackerId, final Collection<String> which) {
		// A null tracker, or a non-null but empty group set, leaves the schedule untouched.
		if (trackerId == null || which != null && which.size() <= 0) {
			return;
		}

		doInTransaction(new TransactionCallback() {

			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				trackerItemEscalationDao.deletePendingEscalationsByTracker(trackerId, which);

				//
				// Load the escalation rules:
				//
				Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(trackerId);
				// Without rules the pending escalations stay deleted and nothing is recreated.
				if (escalationRules == null || escalationRules.size() <= 0) {
					return null;
				}

				// Rule groups are bound to tracker views of the same name; a group whose view does
				// not exist is not rebuilt.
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

					// getAnchors is given only this group's rule levels, so each item's anchor
					// dates are computed from the rules of the group being rebuilt.
					Collection<List<TrackerItemEscalationRuleDto>> rules = Collections.singleton(levels);
					Criteria criteria = trackerViewManager.getTrackerViewCriteria(null, group, layout, null);

					PaginatedDtoList<TrackerItemDto> page = null;
					int pageSize = 512;
					int pageNo = 0;
					// pageNo is incremented inside the call, and the loop runs while the full list
					// size exceeds the pages read times 512. For 1100 items the checks are 1100 >
					// 512, then 1100 > 1024, then 1100 > 1536, which fails, so three pages are
					// read.
					do {
						if ((page = trackerItemDao.findByCriteria(null, trackerIds, criteria, null, pageNo++, pageSize)) != null
								&& page.getList() != null && page.getList().size() > 0) {
							// Marks where this page's entries start in the shared list, so the
							// filter below only touches entries added for this page.
							final int startCount = scheduled.size();

							if (escalationLoader != null) {
								// In-memory timers of the page's items are cancelled, since their
								// stored schedule is being replaced.
								escalationLoader.cancelAll(PersistenceUtils.grabIds(page.getList()));
							}
							for (TrackerItemDto item : page.getList()) {
								// update=true makes getAnchors read last field modification and
								// last fired escalation dates from history.
								scheduled.addAll(schedule(item, layout, levels, getAnchors(item, layout, rules, true), workCalendar));
							}

							// When the page produced entries, those that clash with already fired
							// entries are merged by TrackerItemEscalationFilter: duplicates are
							// dropped from the list, and later-due ones are written as updates.
							if (scheduled.size() > startCount) {
								List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(page.getList());
								if (fired != null && fired.size() > 0) {
									TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
									CollectionUtils.filter(scheduled.subList(startCount, scheduled.size()), filter);
									trackerItemEscalationDao.update(filter.getUpdates());
								}
							}
						}
					} while (page != null && page.getFullListSize() > (pageNo * pageSize));
				}

				// All entries collected over every group and page are inserted in one call at the
				// end.
				trackerItemEscalationDao.create(scheduled);

				return null;
			}

		});
	}

	// Schedules escalations for the given items of one tracker across every rule group whose view
	// matches the item. It returns the entries it inserted, or null when nothing was scheduled or
	// the tracker has no rules or views. update=true first deletes the items' pending escalations
	// and later merges with entries that have already fired.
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

			// Anchors are reset per item and computed lazily, so items matching no group cause no
			// history or field lookups.
			anchors = null;

			for (TrackerViewDto group : groups) {
				List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
				// An item only gets a group's levels when the group's view predicate accepts it.
				if (levels == null || levels.size() <= 0 || !group.evaluate(item)) {
					continue;
				}

				if (anchors == null) {
					// Anchors are computed from the rules of all groups at once, so one set of
					// dates serves every group the item matches.
					anchors = getAnchors(item, layout, escalationRules.values(), update);
				}
				List<TrackerItemEscalationScheduleDto> scheduled = schedule(item, layout, levels, anchors, workCalendar);
				// The first returned list becomes the result itself; each call of the per-item
				// schedule returns a new ArrayList, so later groups are appended to it.
				if (result == null) {
					result = scheduled;
				} else {
					result.addAll(scheduled);
				}
			}
		}

		if (result != null) {
			// Only on update can entries clash with fired ones still stored, since the pending
			// ones were deleted above.
			if (update) {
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

	// Moves the anchor date by the rule's offset: backwards for the BEFORE anchor, forwards
	// otherwise. A null date or null offset returns the date unchanged. The calendar passed in is
	// reused as a scratch object, and its time is overwritten.
	protected Date shift(TrackerItemDto item, TrackerLayoutDto tracker, TrackerItemEscalationRuleDto rule, Calendar calendar, Date date,
			WorkTimeCalendar worktime) {
		Number offset = null;
		if (date != null && (offset = rule.getOffset(tracker, item)) != null) {
			boolean forward = !TrackerItemEscalationRuleDto.Anchor.BEFORE.equals(rule.getAnchor());
			calendar.setTime(date);
			if (TrackerItemEscalationRuleDto.DAYS.equals(rule.getUnit())) {
				// The offset's sign is dropped and it is rounded to whole days, so 2.6 and -2.6
				// both give 3. The direction comes only from the anchor: a BEFORE rule of 2.6 days
				// moves 3 workdays back, or 3 calendar days without a work calendar.
				int days = Math.abs(Math.round(offset.floatValue()));
				if (worktime != null) {
					if (days == 0) {
						// A zero offset with a work calendar still moves the date into working
						// hours, in the rule's direction.
						worktime.scrollToHours(calendar, forward);
					} else {
						worktime.scrollWorkdays(calendar, forward ? days : -days);
					}
				} else if (days != 0) {
					calendar.add(Calendar.DAY_OF_MONTH, forward ? days : -days);
				}
			} else {
				// Non-day units are converted to whole seconds and moved through working time when
				// a work calendar exists.
				long secs = TrackerItemEscalationRuleDto.getOffset(offset, rule.getUnit(), TimeUnit.SECONDS);
				if (worktime != null) {
					if (secs == 0) {
						worktime.scrollToHours(calendar, forward);
					} else {
						worktime.scroll(calendar, forward ? secs : -secs, TimeUnit.SECONDS);
					}
				} else if (secs != 0L) {
					// The plain calendar path casts the seconds to int, so it takes offsets up to
					// Integer.MAX_VALUE seconds.
					calendar.add(Calendar.SECOND, (int) (forward ? secs : -secs));
				}
			}

			date = calendar.getTime();
		}

		return date;
	}

	// Builds the schedule entries of one item for one rule group. Each level gets an entry due at
	// its anchor date shifted by its offset, and levels without an anchor date are skipped. The
	// list stops at the first AFTER_LAST_ESCALATION rule, which is then scheduled separately as
	// the repeating tail. Rules after it are ignored.
	protected List<TrackerItemEscalationScheduleDto> schedule(final TrackerItemDto item, final TrackerLayoutDto tracker,
			final List<TrackerItemEscalationRuleDto> rules, Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchorDates,
			WorkTimeCalendar worktime) {

		List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<TrackerItemEscalationScheduleDto>(rules.size());
		TrackerItemEscalationRuleDto afterLast = null;
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();

		for (TrackerItemEscalationRuleDto rule : rules) {
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				afterLast = rule;
				break;
			}

			// A rule without an anchor counts as AFTER; anchor dates come from getAnchors, keyed
			// by anchor and then by field id.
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
			// Example: levels due at 9:00, 10:00 and 12:00 with now at 11:00. The 9:00 entry is
			// dropped because 9:00 and 10:00 are both past. 10:00 stays because 12:00 is not,
			// leaving 10:00 as the current level and 12:00 still to come.
			Collections.sort(scheduled, new TrackerItemEscalationScheduleDto.DueDateComparator());
			while (scheduled.size() > 1 && (scheduled.get(0).getDueAt().before(now) && scheduled.get(1).getDueAt().before(now))) {
				scheduled.remove(0);
			}
		}

		if (afterLast != null) {
			// The repeating rule is anchored at the last fired escalation, read from the
			// LAST_ESCALATION_DATE_ID slot.
			Date anchorDate = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION).get(LAST_ESCALATION_DATE_ID);

			// If a level scheduled here falls later than that date, the latest scheduled level
			// becomes the anchor, so repetition only starts after the regular levels.
			if (scheduled.size() > 0) {
				Date lastScheduledDate = scheduled.get(scheduled.size() - 1).getDueAt();
				if (anchorDate == null || lastScheduledDate.after(anchorDate)) {
					anchorDate = lastScheduledDate;
				}
			}

			if (anchorDate != null) {
				Date dueAt = shift(item, tracker, afterLast, calendar, anchorDate, worktime);
				// When even the repeating entry is overdue, every other level is discarded and
				// only the repeating one is kept.
				if (dueAt.before(now)) {
					scheduled.clear();
				}

				scheduled.add(new TrackerItemEscalationScheduleDto(item, afterLast, dueAt));
			}
		}

		return scheduled;
	}

	// True when a saved user may add items to a saved, writable tracker. With a workflow, at least
	// one initial transition must be granted for a trial item submitted by that user. That trial
	// item has no id and no status, so only transitions out of "no status" are considered.
	public boolean canCreateNewItem(UserDto user, TrackerDto tracker) {
		boolean allowed = false;

		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null && tracker.isWritable()) {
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

	// Creates an item in the tracker the item names. Callers may pass an EnumSet of ActionOptions
	// as actionData's data. An anonymous user is ignored without an error. Any failure inside the
	// database transaction reaches the caller wrapped in PersistenceException, and the branch lock
	// is always released.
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

			if (actionData.getData() instanceof EnumSet<?>) {
				options = (EnumSet<ActionOptions>) actionData.getData();
			}
		}

		// The id is cleared before locking, so lockBranch locks the parent's branch, or nothing
		// for a top-level item, rather than a branch named by a stale id.
		trackerItemDao.checkParent(item);
		item.setId(null);

		final Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);

		try {
			if (item.getTracker() == null || item.getTracker().getId() == null) {
				String msg = "Tracker must be provided";
				log.error(msg);
				throw new IllegalArgumentException(msg);
			}

			// The tracker is looked up with the user's rights; an invisible or read-only tracker
			// is reported as an access error.
			final TrackerDto tracker = trackerManager.findById(user, item.getTracker().getId());
			if (tracker == null || !tracker.isWritable()) {
				String errmsg = "User " + user + " has no permission to add items to " + item.getTracker();
				throw new AccessRightsException(errmsg);
			}

			item.setId(null);
			item.setTracker(tracker);

			// Only a system administrator may create an item on behalf of another submitter;
			// everyone else becomes the submitter.
			if (item.getSubmitter() == null || item.getSubmitter().getId() == null || !userManager.isSystemAdministrator(user)) {
				item.setSubmitter(user);
			}

			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			resolver.checkItemChoices(item);

			// Distribution defaults fill only fields the new child left empty; status and formula
			// fields are skipped, and a veto only skips that field.
			final TrackerItemDto parent = item.getParentItem();
			/*
			 * Set default values of fields which have an associated distribution rule:
			 */
			if (parent != null) {
				List<TrackerItemDto> children = Collections.singletonList(item);

				for (TrackerLayoutLabelDto field : resolver.getBasicLayout(parent.getTracker().getId()).getFields()) {
					if (field.getDistributionRuleId() == null || field.getFormula() != null
							|| TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
						continue;
					}

					DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
					if (dflt != null && DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
						try {
							dflt.distribute(parent, field, children);
						} catch (ChangeVetoedException ex) {
							// IGNORE
						}
					}
				}
			}

			// A new item without status needs a granted initial transition. Exactly one sets the
			// status, while several leave the status as given, which is then null, so no
			// transition is found below.
			if (tracker.isUsingWorkflow() && (item.getStatus() == null || item.getStatus().getId() == null)) {
				List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(user, item);
				if (initialTransitions == null || initialTransitions.isEmpty()) {
					String errmsg = "User " + user + " has no permission to execute the initial state transition on " + item.getTracker();
					throw new AccessRightsException(errmsg);
				}
				if (initialTransitions.size() == 1) {
					item.setStatus(initialTransitions.get(0).getToStatus());
				}
			}

			TrackerLayoutDto layout = null;

			// With no original item, the transition looked up runs from "no status" to the item's
			// status; it is checked for the user unless NO_PERMISSION_CHECK is set.
			WorkflowTransitionDto transition = getTransitionToExecute(request != null ? request.getLocale() : null, user, tracker, item, null,
					resolver, options);
			if (transition != null) {
				// Listeners may veto the transition before anything is stored; their message
				// becomes the ChangeVetoedException text.
				String message = (String) eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(
						true, transition, item, user, remoteAddr, actionData));

				if (message != null) {
					log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
					throw new ChangeVetoedException(message);
				}

				// The transition's layout is validated below; executeClear false keeps null
				// default values out of fields the transition marks as required.
				layout = executeTransition(transition, item, resolver, false/* executeClear */);

			} else {
				// Without a transition the user must be allowed to edit the item, and the
				// status-based layout is validated.
				if (!resolver.isEditable(item)) {
					log.warn(item + " not editable by user " + user);
					throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", item, user));
				}

				layout = getLayoutToCheck(tracker, item, null, resolver);
			}

			/* Validate the rest of the values */
			List<String> errors = new ArrayList<String>();
			// Each checkable field is handled once. When restoreDefaultValue applies a default,
			// the field is settled. Otherwise an empty required field is reported as missing. A
			// value in a field the user may not set is nulled, even when the field is mandatory.
			// Any other value is checked against its bounds and filters.
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (TrackerItemFieldHandler.doCheck(field, true)) {
					if (restoreDefaultValue(layout, field, item, null, transition, resolver, false) == null) {
						if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
							if (Boolean.TRUE.equals(field.getRequired())) {
								errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing",
										getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR())));
							}
						} else if (rejectFieldUpdate(item, layout, field, transition, resolver)) {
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

			// All field errors are reported together, joined with HTML line breaks for display.
			if (!errors.isEmpty()) {
				throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
			}

			if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
				checkTransitionGuard(request, transition, item);
			}

			/* pre-submit handler */
			String message = (String) eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null,
					user, remoteAddr, actionData));

			// A veto from the pre-submit event stops the create before the transaction starts, so
			// no attachments or rows exist yet.
			if (message != null) {
				log.warn("Create of [" + item + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}

			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				CodeBeamerWikiContext wikiContext = null;

				// Attachments, the item row, escalations, the post-submit listeners, reference
				// updates and parent aggregation all run in this one transaction, so a failure in
				// any of them undoes the others.
				sqlMap.startTransaction();

				/* store attachments */
				addAttachments(user, item, actionData);

				/* re-format wiki markup of description */
				if (StringUtils.isNotBlank(item.getDescription()) && wikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
					wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
					item.setDescription(wikiMarkupProcessor.processBeforeSaving(request, item.getDescription(), wikiContext));
				}

				// The wiki markup of the description was converted before this insert;
				// processAfterSaving runs only when that conversion happened.
				trackerItemDao.create(item);

				/* re-format wiki markup of description */
				if (wikiContext != null) {
					wikiMarkupProcessor.processAfterSaving(request, 80, item.getDescription(), wikiContext);
				}

				// Schedule escalations
				if (!item.isConfigItem()) {
					// Configuration items never get escalation entries.
					schedule(tracker.getId(), Collections.singleton(item), false);
				}

				/* post-submit handler */
				eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, user, remoteAddr,
						actionData));

				if (transition != null) {
					if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
						// The UpdateTracker is registered with the transaction, so a rollback
						// clears the caches, and it carries the visited set through the chain of
						// reference-field updates.
						UpdateTracker updateTracker = new UpdateTracker(user, request, options);
						TransactionSynchronizationManager.registerSynchronization(updateTracker);

						executeReferenceFieldUpdates(updateTracker, transition, item, resolver);
					}

					eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(false, transition, item,
							user, remoteAddr, actionData));
				}

				// The new child is aggregated into its parent with overwrite=true. A WORKLOG
				// tracker passes null, so aggregate loads the parent's full basic layout. Other
				// trackers pass this item's layout fields.
				if (parent != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
					aggregate(user, parent.getId(), TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(tracker.getType()) ? null : layout.getFields(),
							true/* all */, request);
				}

				sqlMap.commitTransaction();
			} catch (Exception ex) { // iBATIS exception
				// Every exception from the transaction block, including vetoes and access errors
				// raised by cascaded updates, is logged and rethrown as PersistenceException.
				log.error("iBATIS exception", ex);

				throw new PersistenceException(ex);
			} finally {
				// endTransaction always runs; when commitTransaction was not reached it rolls back
				// the uncommitted work.
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}

		} finally {
			// Unlocking happens after the transaction ended, so another writer on the branch sees
			// committed data only.
			unlockBranch(root);
		}

		// Reindexing runs outside the lock and only when DONT_INDEX is absent.
		if (!options.contains(ActionOptions.DONT_INDEX)) {
			indexer.indexArtifacts(item.getClass());
		}
	}

	/**
	 * Recalculates the aggregated field values of the given parent item from its children.
	 */
	protected void aggregate(UserDto user,
			Integer itemId,
			Collection<TrackerLayoutLabelDto> fields,
			boolean overwrite,
			HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException  {

		// A null item id, or a non-null but empty field list, leaves everything unchanged; a null
		// list means every field of the parent's basic layout.
		if (itemId == null || fields != null && fields.size() <= 0) {
			return;
		}

		// The parent is reloaded without user rights and cloned before it is changed, so the DAO's
		// cached instance is never modified.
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
		// Only fields with an aggregation rule known to the rule engine and without a formula are
		// recalculated.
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

			item = item.clone();
			List<TrackerItemDto> subitems = trackerItemDao.findSubItems(null, item, null, null);
			if (subitems != null && subitems.size() > 0) {
				// Children are split: field 11 aggregates over all children, while every other
				// field uses only children in the parent's own tracker.
				List<TrackerItemDto> sameTrackerItems = new ArrayList<TrackerItemDto>(subitems.size());
				for (TrackerItemDto subitem : subitems) {
					if (IdentifiableDto.equals(subitem.getTracker(), item.getTracker())) {
						sameTrackerItems.add(subitem);
					}
				}
				// With overwrite the Aggregated flag is cleared before the rules run, so it starts
				// cleared for this recalculation.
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
				// Stored with AGGREGATE_OPTIONS; because DONT_AGGREGATE is absent, update then
				// aggregates the parent's changed fields into its own parent, up to the root.
				update(user, item, actionData);
			} else if (item.isAggregated()) {
				// A parent that lost all its children but still carries the flag is stored once
				// more with the flag cleared.
				TrackerItemFlagHandler.clearFlag(item, TrackerItemDto.Flag.Aggregated);
				update(user, item, actionData);
			}

		} else if (overwrite && item.isAggregated()) {
			// No field of the list needs aggregation any more; with overwrite a stale Aggregated
			// flag is cleared.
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
		// Runs after a tracker's basic layout changed. The DAO adapts the stored item values
		// first. Then the old and new layouts are compared, and aggregation is rerun when a field
		// kept its id but changed its aggregation rule. Fields new to the layout are not compared,
		// because they have no previous version.
		if (tracker != null && tracker.getId() != null && oldLayout != null) {
			GroupHierarchy.Node hierarchy = trackerDao.getTrackerInHierarchy(tracker.getId());

			// see if we have to update the items
			trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, hierarchy, oldLayout, oldChoices);

			// see if we have to run aggregations again
			List<TrackerLayoutLabelDto> fieldsWithChangedAggregationRule = new ArrayList<TrackerLayoutLabelDto>();
			TrackerLayoutDto newLayout = trackerManager.getBasicLayout(tracker.getId());
			for (TrackerLayoutLabelDto currentField : newLayout.getFields()) {
				TrackerLayoutLabelDto previousField = oldLayout.getField(currentField.getId());

				if (previousField != null
						&& IdentifiableDto.compareInteger(currentField.getAggregationRuleId(), previousField.getAggregationRuleId()) != 0
						&& currentField.getFormula() == null) {
					fieldsWithChangedAggregationRule.add(currentField);
				}
			}

			// Aggregation is recalculated in this tracker with up to two delayed retries on lock
			// timeouts. Child trackers in the hierarchy are visited, and each one recalculates
			// when it holds the same field with the same rule.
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
		// Item values are only adapted when at least one field id is reported changed; the DAO
		// receives the tracker hierarchy to handle derived trackers as well.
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
		// Rebuilds escalations only for rule groups that changed. For example, with old groups {A,
		// B, C} and new {B, C, D}, where C is unchanged: D is inserted, A removed and B modified.
		// The rebuild covers {A, B, D}. A's pending escalations are deleted, and nothing is
		// recreated for it because it has no rules any more.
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

			// A group stays in the modified set unless its old and new rule lists are the same
			// object or List.equals reports them equal.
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

				// Trackers below this one in the hierarchy get the same groups rebuilt, visited
				// through TrackerHierarchyEscalationScheduler.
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
		// Recalculates every aggregated field of the tracker, level by level from the deepest
		// parents up. The DAO returns the items that have children, grouped into levels; the first
		// level holds the top-level items. Only items whose values actually changed are stored
		// with history, and their escalations are rescheduled.
		List<List<Integer>> tree = trackerItemDao.findTrackerParentTaskHierarchy(trackerId);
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
		// With no aggregation fields, the Aggregated flag is cleared on every parent in the tree.
		// Each id-only stub carries that flag and is handed to clearFlags.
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
		// Every top-level item is locked. The reused stub has only an id and no parent, so
		// getRootItem returns the stub itself and lockBranch locks exactly that id.
		try {
			TrackerItemDto item = new TrackerItemDto();
			for (Integer itemId : tree.get(0)) {
				item.setId(itemId);
				lockIds.add(lockBranch(item));
			}

			SqlMapClient trx = dataAccessSupport.getSqlMapInstance();

			trx.startTransaction();
			try {
				// The entity cache works without a user, and one timestamp is shared by every item
				// changed in this run.
				EntityCache cache = EntityCache.getInstance(null);
				Date now = new Date();

				// aggregate from bottom up
				for (ListIterator<List<Integer>> childrenLevel = tree.listIterator(tree.size());
						childrenLevel.hasPrevious(); ) {
					// Levels are processed from the last to the first, so a parent is recalculated
					// after the items below it were stored.
					List<Integer> children = childrenLevel.previous();

					// aggregate items in proper length chunks
					int chunkSize = Math.min(128, children.size());
					List<TrackerItemDto> aggregated = new ArrayList<TrackerItemDto>(chunkSize);
					List<TrackerItemHistoryEntryDto> history = new ArrayList<TrackerItemHistoryEntryDto>(chunkSize * aggregations.size());

					// stop schedulers for parents
					if (escalationLoader != null) {	// loader is optional
						// All timers of the level's items are cancelled before they change;
						// schedule below recreates the stored entries of the changed ones.
						escalationLoader.cancelAll(children);
					}

					// Items are handled in chunks of at most 128: 300 items give chunks of 128,
					// 128 and 44. An empty level gives a chunk size of 0, and the loop does not
					// run at all.
					for (int i = 0; i < children.size(); i+= chunkSize) {
						List<Integer> ids = children.subList(i, Math.min(i+chunkSize, children.size()));
						cache.load(EntityCache.TRACKER_ITEM_TYPE, ids);
						for (Integer itemId: ids) {
							TrackerItemDto child = cache.getTrackerItem(itemId);
							if (child != null) {
								// The cached item is cloned, so the original stays available for
								// the comparison below.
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
								// Comparing the clone with the cached original gives history
								// entries only for fields whose value changed; unchanged items are
								// not written.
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
						// Changed items are written before their history, then their stored
						// escalation schedule is rebuilt.
						trackerItemDao.update(aggregated);
						if (history.size() > 0) {	// save history entries after the items
							trackerItemHistoryDao.create(history);
							history.clear();
						}
						// restart schedulers for the updated items
						schedule(trackerId, aggregated, true);
						aggregated.clear();
						// Chunk ids are evicted from the cache after processing, so memory use
						// stays bounded on large trackers.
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
			// Every lock taken above is released even when locking, aggregation or commit fails.
			for (Integer branchId : lockIds) {
				unlockBranch(branchId);
			}
		}
	}
	
	/**
	 * Updates a tracker item after access checks: executes the workflow transition (if any), stores the
	 * changed fields and their history, distributes the changes to the children, aggregates them into the
	 * parent and fires the Updated and TransitionTaken events.
	 * The options in actionData's data (an EnumSet of ActionOptions or an UpdateTracker) alter this behaviour.
	 */
	public void update(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;
		boolean skipPermissionCheck = false;
		UpdateTracker updateTracker = null;
		
		// An update needs an item id; an anonymous user is ignored silently.
		if (!validate(user, item, false)) {
			log.warn("Ignoring update() by anonymous user");
			return;
		}
		
		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
		// The data may be an EnumSet of options or an UpdateTracker. It is an UpdateTracker when
		// ReferencedIssueUpdater calls; its options then apply, and it is reused for further
		// reference updates.
		if (actionData != null) {
			if ((request = actionData.getRequest()) != null)
				remoteAddr = request.getRemoteAddr();
			
            if (actionData.getData() instanceof EnumSet)
                options = (EnumSet<ActionOptions>)actionData.getData();
			else
			if (actionData.getData() instanceof UpdateTracker) {
				updateTracker = (UpdateTracker)actionData.getData();
				options = updateTracker.getOptions();
			}

			skipPermissionCheck = options.contains(ActionOptions.NO_PERMISSION_CHECK);
		}
		
		// In-memory timers of the item are cancelled first. schedule(..., true) below rewrites the
		// stored schedule when something changed, and the loader picks stored entries up again on
		// its next run.
		if (escalationLoader != null && !item.isConfigItem())
        	// Escalation is recalculated soon
        	escalationLoader.cancelAll(Collections.singleton(item.getId()));
		
		trackerItemDao.checkParent(item);
		
        final Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);
        try {
            // The stored version is the baseline for the permission checks, the field comparison
            // and the "before" events.
            TrackerItemDto prev = trackerItemDao.findById(item.getId());
        	if (prev == null) {
        		log.warn(item + " to update not found");
        		throw new IllegalArgumentException(
        				getText(request, "issue.to.update.not.found", 
        						"{0} to update not found", item));
        	}
        	
        	// The escalation user acts without a user, so the field handler and the tracker lookup
        	// are done without user restrictions.
        	final UserDto accessor = (escalationUserId != null && escalationUserId.equals(user.getId())) ? null : user;
        	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(accessor);
        	if (!skipPermissionCheck && !resolver.isReadable(prev)) {
        		log.warn(item + " not editable by user " + user);
                throw new AccessRightsException(
                        getText(request, "issue.not.editable.by.user", 
                        		"{0} not editable by user {1}", item, user));
        	}
            TrackerDto tracker = prev.getTracker(); 
        	// A tracker given on the item must exist for the accessor; otherwise the stored
        	// tracker is kept.
        	if (item.getTracker() != null && item.getTracker().getId() != null) {
        		if ((tracker = trackerManager.findById(accessor, item.getTracker().getId())) == null)
        			throw new IllegalArgumentException(
        					getText(request, "issue.illegal.tracker", 
        							"Illegal tracker {0} for {1}", item.getTracker(), item));
        		
        		item.setTracker(tracker);
        	}
        	else {
        		item.setTracker(tracker);
        	}

            resolver.checkItemChoiceLists(item, prev);
            
            // The modification time is set before attachments are added, so new comments share it
            // as their creation time.
            item.setModifiedAt(new Date());
    		item.setModifier(user);
            
    		// The Aggregated flag is copied from the stored item unless DONT_DISTRIBUTE is set, so
    		// only aggregation updates, which pass DONT_DISTRIBUTE, can change the flag.
    		if (!options.contains(ActionOptions.DONT_DISTRIBUTE))
                TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated, prev.isAggregated());

    		TrackerLayoutDto layout = null;
    		WorkflowTransitionDto transition = getTransitionToExecute(request != null ? request.getLocale() : null,
                    user, tracker, item, prev, resolver, options);
    		// With a transition, listeners can veto it and its layout is validated. Without one,
    		// the user must be allowed to edit the stored item unless permission checks are
    		// skipped.
    		if (transition != null) {
    			String message = eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(true, transition, prev, user, remoteAddr, actionData)); 
    			if (message != null) {
    				log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
    				throw new ChangeVetoedException(message);
				}
    			layout = executeTransition(transition, item, resolver, false); 
    		}
        	else
        	if (!skipPermissionCheck && !resolver.isEditable(prev)) {
                log.warn(item + " not editable by user " + user);
        		throw new AccessRightsException(
        				getText(request, "issue.not.editable.by.user", 
        						"{0} not editable by user {1}", prev, user));
        	}
        	// Without a transition the layout is chosen by getLayoutToCheck, based on the old and
        	// new status.
        	if (layout == null)
        		layout = getLayoutToCheck(tracker, item, prev, resolver);
        	
			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				
				// New comments and attachments from actionData are stored first and appended to
				// the item's attachment list, so they appear in the field comparison below.
				List<ArtifactDto> attachments = addAttachments(user, item, actionData);
				
				// Field differences to the stored item become history entries. verifyModifications
				// then reverts fields the user may not change, applies default values and
				// validates the rest.
				List<TrackerItemHistoryEntryDto> changes =
						TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
				changes = verifyModifications(request, user, changes, resolver,
						item, prev, layout, transition, skipPermissionCheck);
				// Newly created artifacts are deleted again when the item no longer lists all of
				// them, for instance after verifyModifications reverted the attachment field to
				// its old value.
				if (attachments.size() > 0 && (item.getAttachments() == null || !item.getAttachments().containsAll(attachments)))
					artifactDao.delete(attachments);
						
				if (changes.size() > 0) {
					List<TrackerLayoutLabelDto> changedFields = new ArrayList<TrackerLayoutLabelDto>(changes.size());
					
	                // Entries without a field are skipped; the assignment time follows the
	                // assignee field: cleared when nobody is assigned, otherwise set to this
	                // modification time.
	                for (TrackerItemHistoryEntryDto change : changes) {
	                	TrackerLayoutLabelDto field = change.getField();
	                	if (field == null)
	                		continue;
	                	
						changedFields.add(field);

	                    if (TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(field.getId())) {
                            if (item.getAssignedTo() == null || item.getAssignedTo().isEmpty())
                                item.setAssignedAt(null);
                            else
                                item.setAssignedAt(item.getModifiedAt());
	                	}
	                }
					
		    		if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION))
		    			checkTransitionGuard(request, transition, item);
		    		
					// The pre-update veto event carries only the item and its stored version,
					// without actionData.
					String message = eventMulticaster.fire(Updated, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, prev, user, remoteAddr)); 
					if (message != null) {
						log.warn("Update of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}

					// Changed fields are pushed into the children before the parent itself is
					// written, and only when the stored item has children.
					if (prev.getChildren() != null && !prev.getChildren().isEmpty() && !options.contains(ActionOptions.DONT_DISTRIBUTE))
						distribute(user, item, changedFields, request);
					
					CodeBeamerWikiContext wikiContext = null;
					if (StringUtils.isNotBlank(item.getDescription()) && wikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
						item.setDescription(wikiMarkupProcessor.processBeforeSaving(request, item.getDescription(), wikiContext));
					}
					
					// When Common.isProxyTransaction() is true, the item and history rows are not
					// written here, yet escalation scheduling and events still run.
					if (!Common.isProxyTransaction()) {
						trackerItemDao.update(item);
						trackerItemHistoryDao.create(changes);
		
						if (wikiContext != null)
							wikiMarkupProcessor.processAfterSaving(request, 80, item.getDescription(), wikiContext);
					}
					
					if (!item.isConfigItem())
						schedule(tracker.getId(), Collections.singleton(item), true);
					
		            // Listeners of the "after" event get a fresh ActionData with the comment and
		            // request, plus a TrackerItemUpdateDto describing layout, old and new item,
		            // transition and accepted changes.
		            ActionData data = null;
		            if (actionData != null)
		                data = new ActionData(actionData.getComment(), actionData.getCommentFormat(), actionData.getRequest());
		            else
		                data = new ActionData(null);
		            data.setData(new TrackerItemUpdateDto(layout, prev, item, transition, changes));
		            
		            eventMulticaster.fire(Updated, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, prev, user, remoteAddr, data));
		            
	                if (transition != null) {
	                	if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
	                		// An UpdateTracker handed in by a reference update is reused, so the
	                		// whole chain shares one visited set and one transaction
	                		// synchronization.
	                		if (updateTracker == null) {
	                			updateTracker = new UpdateTracker(user, request, options);
	                			TransactionSynchronizationManager.registerSynchronization(updateTracker);
	                		}
	                		executeReferenceFieldUpdates(updateTracker, transition, item, resolver);
		    			}
		        		eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(false, transition, item, user, remoteAddr, actionData));
		        	}
		    		
		    		// Worklog items only aggregate their spent-hours field, and only when it
		    		// changed; other items aggregate every changed field into their parent without
		    		// overwrite.
		    		if (item.getParent() != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
		        		if (TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(tracker.getType())) {
		        			TrackerLayoutLabelDto spentHrs = layout.getField(TrackerItemFieldHandler.SPENT_H_LABEL_ID);
			                if (spentHrs != null && changedFields.contains(spentHrs))
			                	aggregate(user, item.getParent().getId(), Collections.singletonList(spentHrs), false, request);
		        		}
		        		else
		        			aggregate(user, item.getParent().getId(), changedFields, false, request);
		        	}
				}
				else {
					// Nothing survived the checks; the transaction is still committed, so
					// attachments already created stay stored.
					log.info("No modification (after security checkup) on " + item);
				}
					
				sqlMap.commitTransaction();
			}
			catch (Exception ex) {
				// Argument, access, veto and timeout exceptions keep their type for the caller;
				// anything else is logged and wrapped in PersistenceException.
				if (ex instanceof IllegalArgumentException)
					throw (IllegalArgumentException)ex;
				if (ex instanceof AccessRightsException)
					throw (AccessRightsException)ex;
				if (ex instanceof ChangeVetoedException)
					throw (ChangeVetoedException)ex;
				if (ex instanceof TimeoutException)
					throw (TimeoutException)ex;
				
				log.error("iBATIS exception", ex);
				
				throw new PersistenceException(ex);
			}
			finally {
				try {
					sqlMap.endTransaction();
				}
				catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
        }
        finally {
            unlockBranch(root);
        }
        
		if (!options.contains(ActionOptions.DONT_INDEX))
			indexer.indexArtifacts(item.getClass());
	}

	// Pushes the parent's changed fields into all its children. The parent is the unsaved new
	// state from update, so the children receive values the parent has not yet stored. Fields
	// without a distribution rule, or with a formula, are ignored.
	protected void distribute(UserDto user, TrackerItemDto parent, Collection<TrackerLayoutLabelDto> fields, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		if (parent == null || fields == null || fields.isEmpty())
			return;
		
		Map<TrackerLayoutLabelDto, DistributionRule> distributed = null;
		DistributionRule rule;
		for (TrackerLayoutLabelDto field : fields) {
			if (field.getDistributionRuleId() != null && field.getFormula() == null) {
				if ((rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId())) != null) {
					if (distributed == null)
						distributed = new HashMap<TrackerLayoutLabelDto, DistributionRule>();
					
					distributed.put(field, rule);
				}
			}
		}
		if (distributed != null && !distributed.isEmpty()) {
			List<TrackerItemDto> children = trackerItemDao.findSubItems(null, parent);
			if (children != null && !children.isEmpty()) {
				final ActionData action = new ActionData(request);
				action.setData(DISTRIBUTE_OPTIONS);
				
				// Children are cloned before the rules change them, so cached instances stay
				// untouched.
				for (ListIterator<TrackerItemDto> child = children.listIterator(); child.hasNext();)
					child.set(child.next().clone());
				for (Map.Entry<TrackerLayoutLabelDto, DistributionRule> field : distributed.entrySet())
					field.getValue().distribute(parent, field.getKey(), children);
				// Each child is stored with DISTRIBUTE_OPTIONS, which continues distribution into
				// the grandchildren but not aggregation back into this parent.
				for (TrackerItemDto child : children)
					update(user, child, action);
			}
		}
	}
	
	// Only a system administrator may mark an item as modified; no lock, event, history or
	// reindexing is involved.
	public void updateAsModified(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException {
		if (!validate(user, item, false)) {
			log.warn("Ignoring updateAsModified() by anonymous user");
			return;
		}
		if (!userManager.isSystemAdministrator(user)) {
			final String msg = "Modification date can't modified by non-sysadmin user (id: " + user.getId() + ") on tracker item (id: " + item.getTracker().getId() + ")";
			log.error(msg);
			throw new AccessRightsException(msg);
		}

		trackerItemDao.updateAsModified(item);
	}

	/**
	 * Checks that the user may copy/move items to the destination (an item or a tracker)
	 * and returns the resolved parent item, or the destination with its tracker set.
	 */
	protected TrackerItemDto checkDestination(HttpServletRequest request, UserDto user, TrackerItemDto destination) throws AccessRightsException {
		// Resolves the copy or move target. A destination with an id names a parent item, which
		// the user must be able to see. Otherwise the destination names only a tracker, and it is
		// returned with the resolved tracker set and its id still null. The tracker must be
		// writable. A destination without id and without tracker gives null.
		if (destination != null) {
			TrackerDto tracker = null;
			TrackerItemDto parent = null;
			if (destination.getId() != null) { // target item is selected as a parent item of created one
				if ((parent = trackerItemDao.findById(user, destination.getId())) == null)
					throw new AccessRightsException(
							getText(request, "issue.copy.move.destination.denied", 
									"User {0} cannot copy/move to {1}: Permission denied", user, destination));

				tracker = parent.getTracker();
			}
			else {
				if (destination.getTracker() == null)
					return null;

				tracker = trackerManager.findById(user, destination.getTracker().getId());
			}
			if (tracker == null || !tracker.isWritable())
				throw new AccessRightsException(
						getText(request, "issue.write.permission.denied", 
								"User {0} has no write permission for {1}", user, tracker != null ?
										getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()) : destination.getTracker()));
			
			if (parent != null)
				return parent;
			else {
				destination.setTracker(tracker);
				return destination;
			}
		}
		else
			return null;
	}
    
	/**
	 * Copies a set of items to the destination.
	 * Notice: destination.name may contain the target position of copying; default value is "Child".
	 */
    public Map<TrackerItemDto, TrackerItemDto> copy(HttpServletRequest request, UserDto user, Collection<?> items, 
    		TrackerItemDto destination, String revision,
    		Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, ActionData actionData)
    		throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {

		// Copies the given items, together with their descendants, to a tracker or below a parent
		// item. It returns a map from each top-level source item to its copy. An empty map is
		// returned for an anonymous user, an unresolved destination or no items.
		Map<TrackerItemDto, TrackerItemDto> copiedItems = Collections.emptyMap();
		
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring copy() by anonymous user");
			return Collections.emptyMap();
		}
		
		TrackerItemDto parent = checkDestination(request, user, destination);
		if (parent == null)
			return Collections.emptyMap();

    	// The destination's name may carry a Position constant such as "Child"; an unknown or
    	// blank name falls back to Child.
    	Position position = Position.Child;

    	if (StringUtils.isNotBlank(destination.getName())) {		// position is encoded into the name field
    		try {
    			position = Position.valueOf(destination.getName());
    		}
    		catch (Throwable ex) {
    			// no valid Position member
    		}
    	}

		TrackerDto tracker = parent.getTracker();
    	// A destination without id is the tracker's top level, so there is no parent.
    	if (parent.getId() == null)
    		parent = null;
    	
    	List<TrackerItemDto> sourceItems = null;
    	
		// Without a revision the items are looked up with the user's rights. With a revision, they
		// are id strings: each item must be visible now, and its stored state at that revision
		// number is copied.
		if (revision == null) {
			sourceItems = trackerItemDao.findById(user, items);
		}
		else {
			// with a revision, the items are the ids of the items as strings
			Collection<String> itemIds = (Collection<String>) items;
			Integer version = Integer.valueOf(revision);

			List<TrackerItemDto> revisionedItems = new ArrayList<TrackerItemDto>();
			for (String itemId : itemIds) {
				Integer id = Integer.valueOf(itemId);
				if (trackerItemDao.findById(user, id) == null) {
					continue;
				}
				TrackerItemRevisionDto revisionDto = trackerItemDao.findRevision(id, version);
				if(revisionDto != null) {
					revisionedItems.add(revisionDto.getDto());
				}
			}
			sourceItems = revisionedItems;
		}
		
    	if (items == null || items.isEmpty())
    		return Collections.emptyMap();
    	
		// Every source item must be of the same kind as the target, configuration items or not. A
		// RoleMapper for the target project is created as soon as one source lives in another
		// project.
		final boolean cmdb = tracker.isCategory();
		RoleMapper roleMapper = null;
    	for (TrackerItemDto item : sourceItems) {
			if (!TrackerTypeDto.isA(item.getTracker().getType(), cmdb))
				throw new IncompatibleTargetTrackerException(
						getText(request, "issue.copy.move.target.incompatible", 
								"{0} cannot be copied to {1}", item, getText(request, "tracker." + tracker.getName() + ".label", tracker.getName())));

			if (roleMapper == null && !IdentifiableDto.equals(tracker.getProject(), item.getProject()))
				roleMapper = new RoleMapper(tracker.getProject().getId());
        }
    	
    	// Only the destination's branch is locked; lockBranch(null) locks nothing for a top-level
    	// copy.
    	final Integer root = lockBranch(parent);
    	try {
			final SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				
				final Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<Integer, TrackerItemDto>();
				
            	// Descendants are collected into the id map, so transferItems can fetch each
            	// child's full item while recursing.
            	collectItemsToTransfer(sourceItems, itemsToTransfer);
				
            	copiedItems = transferItems(user, tracker, parent, position, false, sourceItems, itemsToTransfer, fieldMapping, roleMapper);
			
				// The receiving parent is recalculated: the destination itself for Child, its
				// parent for sibling positions.
				if (parent != null) {
					if (position != Position.Child)
						parent = parent.getParentItem();
					if (parent != null)
						aggregate(user, parent.getId(), null, true, actionData != null ? actionData.getRequest() : null);
				}
				
				// Entity labels are copied from each original to its copy inside the same
				// transaction.
				entityLabelDao.copyEntityLabels(user, copiedItems);
				
				sqlMap.commitTransaction();
			}
			catch (Exception ex) {
				// Known exception types keep their type; any other failure becomes a
				// PersistenceException after logging.
				if (ex instanceof IllegalArgumentException)
					throw (IllegalArgumentException)ex;
				if (ex instanceof AccessRightsException)
					throw (AccessRightsException)ex;
				if (ex instanceof ChangeVetoedException)
					throw (ChangeVetoedException)ex;
				if (ex instanceof TimeoutException)
					throw (TimeoutException)ex;
				
				log.error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			}
			finally {
				try {
					sqlMap.endTransaction();
				}
				catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
    	}
    	finally {
    		unlockBranch(root);
    	}

		indexer.indexArtifacts(TrackerItemDto.class);
		
		return copiedItems;
    }

    // Moves items, together with their descendants, to a tracker or below a parent, changing the
    // existing rows instead of creating copies. Both the destination branch and every source
    // branch are locked. Old and new parents are recalculated afterwards.
    public Map<TrackerItemDto, TrackerItemDto> move(HttpServletRequest request, UserDto user, Collection<?> items, TrackerItemDto destination,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, ActionData actionData) throws AccessRightsException,
			IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException {

		Map<TrackerItemDto, TrackerItemDto> movedItems = Collections.emptyMap();

		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring move() by anonymous user");
			return Collections.emptyMap();
		}

		TrackerItemDto parent = checkDestination(request, user, destination);
		if (parent == null) {
			return Collections.emptyMap();
		}

		Position position = Position.Child;
		if (StringUtils.isNotBlank(destination.getName())) {
			try {
				position = Position.valueOf(destination.getName());
			} catch (Throwable ex) { }
		}

		TrackerDto tracker = parent.getTracker();
		if (parent.getId() == null) {
			parent = null;
		}

		List<TrackerItemDto> sourceItems = trackerItemDao.findById(user, items);
		// The empty check is made on the ids passed in, after the lookup; unknown or invisible ids
		// are simply missing from sourceItems.
		if (items != null && !items.isEmpty()) {
			Set<Integer> lockIds = new HashSet<Integer>();
			TrackerItemDto root = getRootItem(parent);
			if (root != null && root.getId() != null) {
				// lockBranch receives the root itself, so getRootItem returns it unchanged; the
				// root's lock blocks other writers of the destination branch.
				lockIds.add(lockBranch(root)); // act as a kind of a write lock that inhibits any updates by others
			}

			RoleMapper roleMapper = null;
			try {
				Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto>();

				EntityCache cache = EntityCache.getInstance(user);
				boolean cmdb = tracker.isCategory();
				for (TrackerItemDto item : sourceItems) {
					// check to see if same kind of trackers
					if (!TrackerTypeDto.isA(item.getTracker().getType(), cmdb)) {
						throw new IncompatibleTargetTrackerException(getText(request, "issue.copy.move.target.incompatible",
								"{0} cannot be moved to {1}", item, getText(request, "tracker." + tracker.getName() + ".label", tracker.getName())));
					}
					// Moving out of another tracker needs the issue_delete permission there.
					if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
						// the user must have delete permission on the source tracker also in order to be able to cut & paste
						Set<String> permissionSet = cache.getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId());
						if (!permissionSet.contains("issue_delete")) {
							throw new AccessRightsException(getText(request, "issue.delete.permission.denied", "User {0} has no permission to delete issues from {1}",
									user.getName(), getText(request, "tracker." + item.getTracker().getName() + ".label", item.getTracker().getName())));
						}
					}

					// Each old parent is loaded once, so it can be recalculated after its child
					// left.
					IdentifiableDto oldParent = item.getParent();
					if (oldParent != null && oldParent.getId() != null && !parents.containsKey(oldParent.getId())) {
						TrackerItemDto parentItem = trackerItemDao.findById(oldParent.getId());
						parents.put(oldParent.getId(), parentItem);
					}
					// Branches already in lockIds are not locked again, so each root's lock is
					// taken at most once per move.
					root = getRootItem(item);
					if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
						Integer lockId = lockBranch(root); // act as a kind of a write lock that inhibits any updates by others
						if (lockId != null) {
							lockIds.add(lockId);
						}
					}

					if (roleMapper == null && !IdentifiableDto.equals(tracker.getProject(), item.getProject())) {
						roleMapper = new RoleMapper(tracker.getProject().getId());
					}
				}

				Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<Integer, TrackerItemDto>();
		        collectItemsToTransfer(sourceItems, itemsToTransfer);

		        // Moving an item below itself or one of its own descendants is refused before the
		        // transaction starts.
		        if (parent != null && itemsToTransfer.containsKey(parent.getId())) {
					throw new MoveToDescendantException(getText(request, "issue.move.to.descendant", "Cannot move items to a child/descendant of itself"));
		        }

				SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
				try {
					sqlMap.startTransaction();

					movedItems = transferItems(user, tracker, parent, position, true, sourceItems, itemsToTransfer, fieldMapping, roleMapper);

					// Old parents are recalculated with all fields of their basic layouts and
					// overwrite, clearing stale aggregation.
					if (parents.size() > 0) {
						for (TrackerItemDto oldParent : parents.values()) {
							aggregate(user, oldParent.getId(), trackerManager.getBasicLayout(oldParent.getTracker().getId()).getFields(), true, (actionData != null ? actionData.getRequest() : null));
						}
					}
					// The receiving parent is the destination itself for Child, or its parent for
					// sibling positions.
					if (parent != null) {
						if (position != Position.Child) {
							parent = parent.getParentItem();
						}
						if (parent != null) {
							aggregate(user, parent.getId(), null, true, (actionData != null ? actionData.getRequest() : null));
						}
					}

					sqlMap.commitTransaction();

				} catch (Exception ex) {
					if (ex instanceof IllegalArgumentException) {
						throw (IllegalArgumentException)ex;
					}
					if (ex instanceof AccessRightsException) {
						throw (AccessRightsException)ex;
					}
					if (ex instanceof ChangeVetoedException) {
						throw (ChangeVetoedException)ex;
					}
					if (ex instanceof TimeoutException) {
						throw (TimeoutException)ex;
					}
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
				for (Integer lockId : lockIds) {
					unlockBranch(lockId);
				}
			}

			indexer.indexArtifacts(TrackerItemDto.class);

			return movedItems;
		}

		return Collections.emptyMap();
	}

    // Single-id and collection variants of remove and delete all go through removeOrDelete. remove
    // calls trackerItemDao.remove, drops pending escalations and fires Removed. delete calls
    // trackerItemDao.delete and fires Deleted.
    public void remove(UserDto user, Integer itemId, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, Collections.singletonList(itemId), false, actionData);
	}

	public void remove(UserDto user, Collection<?> items, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, items, false, actionData);
	}

	public void delete(UserDto user, Integer itemId, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, Collections.singletonList(itemId), true, actionData);
	}

	public void delete(UserDto user, Collection<?> items, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, items, true, actionData);
	}

    // Removes or deletes the given items. The steps: check delete permission per tracker, fire a
    // veto-able event per item, lock the branches, change the rows, fire the "after" events, and
    // recalculate the old parents. Labels and index entries are removed after the locks are
    // released. Ids may be given as numbers or as DTOs.
    private void removeOrDelete(UserDto user, Collection<?> ids, boolean delete, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;

		// Anonymous users are ignored silently; a null user is rejected below, after the anonymous
		// check.
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring removeOrDelete() by anonymous user");
			return;
		}
		
		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
		if (actionData != null) {
			request = actionData.getRequest();
			if (request != null) {
				remoteAddr = request.getRemoteAddr();
			}

			if (actionData.getData() instanceof EnumSet) {
				@SuppressWarnings("unchecked")
				EnumSet<ActionOptions> passedOptions = (EnumSet<ActionOptions>)actionData.getData();
				options = passedOptions;
			}
		}

		if (user == null) {
			String msg = "Unknown user";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		List<Integer> itemIds = PersistenceUtils.grabIds(ids);
		if (itemIds == null || itemIds.isEmpty()) {
			return;
		}

		// Timers of the items are cancelled before any check, so even a refused delete loses its
		// in-memory timers until the next loader run.
		if (escalationLoader != null) {
			escalationLoader.cancelAll(itemIds);
		}

		if (!options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
			// check tracker item permissions
			for (Integer itemId : itemIds) {
				// Every item must belong to a known tracker, and the user needs issue_delete
				// there; checkPermission throws with the localized message.
				TrackerDto tracker = trackerDao.findByItemId(itemId);
				if (tracker == null || tracker.getId() == null) {
					String msg = "Cannot find tracker for task (id: " + itemId + ")";
					log.error(msg);
					throw new IllegalArgumentException(msg);
				}

				String errmsg = getText(request, "issue.delete.permission.denied", "User {0} has no permission to delete issues from {1}", user,
									getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()));
				trackerManager.checkPermission(user, tracker, "issue_delete", errmsg);
			}
		}

		// fire event ~tasks
		List<TrackerItemDto> items = trackerItemDao.findById(itemIds);
		// Items are loaded without user restrictions for the events and parent lookups.
		if (items != null && items.size() > 0) {
			Set<Integer> lockIds = new HashSet<Integer>();
			try {
				Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto>();

				for (TrackerItemDto item : items) {
					IdentifiableDto parent = item.getParent();
					if (parent != null && parent.getId() != null && !parents.containsKey(parent.getId())) {
						TrackerItemDto parentItem = trackerItemDao.findById(parent.getId());
						parents.put(parent.getId(), parentItem);
					}

					// A veto for any item aborts the whole operation before the transaction
					// starts; locks taken for earlier items are released in the finally block.
					String message = eventMulticaster.fire(delete ? Deleted : Removed,
							new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null, user, remoteAddr, actionData));
					if (message != null) {
						log.warn("Remove/delete of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}
					// With DONT_LOCK the caller is trusted to hold the branch locks.
					if (!options.contains(ActionOptions.DONT_LOCK)) {
						TrackerItemDto root = getRootItem(item);
						if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
							Integer lockId = lockBranch(root); // act as a kind of a write lock that inhibits any updates by others
							if (lockId != null) {
								lockIds.add(lockId);
							}
						}
					}
				}

				SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
				try {
					sqlMap.startTransaction();

					if (delete) {
						trackerItemDao.delete(itemIds);
					} else {
						// Removing leaves the rows to trackerItemDao.remove but deletes their
						// pending escalations explicitly.
						trackerItemDao.remove(user, itemIds);

						// Delete pending escalations for them
						trackerItemEscalationDao.deletePendingEscalations(itemIds);
					}

					for (TrackerItemDto item : items) {
						eventMulticaster.fire(delete ? Deleted : Removed,
									new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, user, remoteAddr, actionData));
					}

					if (!parents.isEmpty()) {
						// Recalculate aggregate fields for affected parents
						for (TrackerItemDto parent : parents.values()) {
							// Parents are recalculated with all their fields and overwrite, so
							// aggregated values no longer include the removed children.
							aggregate(user, parent.getId(), null, true, request);
						}
					}

					sqlMap.commitTransaction();
				} catch (Exception ex) {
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
				for (Integer lockId : lockIds) {
					unlockBranch(lockId);
				}
			}

			// Labels and index entries are dropped after commit and outside the locks; DONT_INDEX
			// only skips the index removal.
			for (TrackerItemDto item : items) {
				// Delete all labels on an item
				entityLabelManager.deleteEntityLabelsByEntity(user, EntityCache.TRACKER_ITEM_TYPE, item.getId());

				if (!options.contains(ActionOptions.DONT_INDEX)) {
					indexer.delete(item);
				}
			}
		} else if (delete) {
			// No item could be loaded, so the DAO is called directly, with no events, locks or
			// parent recalculation.
			trackerItemDao.delete(itemIds);
		} else {
			trackerItemDao.remove(user, itemIds);
		}
	}

	// Throws for a missing item, a missing id on update, or a missing user. It returns false only
	// for the anonymous user, which callers treat as a silent no-op.
	protected boolean validate(UserDto user, TrackerItemDto item, boolean isNew) throws IllegalArgumentException {
		if (item == null) {
			String msg = "TrackerItemDto must be provided";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		if (!isNew && item.getId() == null) {
			String msg = "Task-ID musn't be empty";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		if (user == null) {
			String msg = "Unknown user";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		return !IdentifiableDto.equals(user, Config.getAnonymousUser());
	}

	// Looks the transition up by id within the item's tracker; a missing tracker or id gives null.
	public WorkflowTransitionDto getTransition(TrackerItemDto item, Integer transitionId) {
		WorkflowTransitionDto transition = null;
		if (item != null && item.getTracker() != null && transitionId != null) {
			transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
		}
		return transition;
	}

	// Lists the transitions the user may take from the item's current status, sorted by target
	// status. A saved item is reloaded, so the stored status counts. An unsaved item uses its own
	// status, so null yields the initial transitions. The result is empty without a workflow,
	// without matching transitions, or when the status field cannot be updated.
	public List<WorkflowTransitionDto> getAvailableTransitions(UserDto user, TrackerItemDto item) {
		List<WorkflowTransitionDto> result = Collections.emptyList();

		if (user != null && item != null && item.getId() != null) {
			item = trackerItemDao.findById(item.getId());
		}

		if (user != null && item != null && item.getTracker() != null && item.getTracker().isUsingWorkflow()) {
			IdentifiableDto status = item.getStatus();
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(item.getTracker().getId(),
																											(status == null ? null : status.getId()));
			if (transitions != null && transitions.size() > 0) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());

				TrackerLayoutLabelDto field = layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID);
				// The status field is not updateable when it is aggregated from the item's
				// children, so no manual transition is offered.
				if (isUpdateable(item, field)) {
					result = new ArrayList<>(transitions.size());

					for (WorkflowTransitionDto transition : transitions) {
						Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();

						// A transition without access permissions is never offered. Otherwise one
						// permission with access 1 that the resolver grants to this user for this
						// item is enough.
						if (permissions != null && permissions.size() > 0) {
							for (AccessPermissionDto permission : permissions) {
								if (permission.hasAccess(1) && resolver.isGranted(user, permission, item, layout, null)) {
									result.add(transition);
									break;
								}
							}
						}
					}

					if (result.size() > 1) {
						Collections.sort(result, new WorkflowTransitionDto.TargetStatusComparator());
					}
				} else {
					log.warn("No available transitions for " + item.getKeyAndId() + ", because status field is not updateable (aggregated only)");
				}
			}
		}

		return result;
	}

	// Verifies that the transition applies to the item's status and that the user is granted it.
	// It throws IllegalArgumentException for a mismatch, or when the status field is aggregated,
	// and AccessRightsException without a granted permission. It returns the transition unchanged.
	public WorkflowTransitionDto checkTransition(UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver,
					Locale locale) throws AccessRightsException {

		if (item == null || item.getTracker() == null || transition == null) {
			throw new IllegalArgumentException(getText(locale, "issue.no.such.transition", "No such transition for {0}", item));
		}

		// check if manually changable and if the transition applied to the current status
		TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
		// Valid when the from-status equals the item's status. It is also valid when the item has
		// a status, the transition starts from ANY_STATUS and leads elsewhere. With status "Open",
		// Any→Closed passes but Any→Open fails, and a status-less item only matches transitions
		// with a matching from-status.
		if (!IdentifiableDto.equals(transition.getFromStatus(), item.getStatus())
				&& (item.getStatus() == null || !IdentifiableDto.equals(transition.getFromStatus(), WorkflowTransitionDto.ANY_STATUS) || IdentifiableDto.equals(transition.getToStatus(), item.getStatus()))
				|| !isUpdateable(item, layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID))) {
			String transitionName = getText(locale, "tracker.transition." + transition.getName() + ".label", transition.getName());
			throw new IllegalArgumentException(getText(locale, "issue.invalid.transition", "State transition {0} is not applicable for {1} in status {2}", transitionName,
												item, item.getStatus() == null ? "--" : getText(locale, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName())));
		}

		// check if the actual user has the permission to execute the selected transition
		Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();
		boolean hasPermission = false;
		if (permissions != null && permissions.size() > 0) {
			for (AccessPermissionDto permission : permissions) {
				if (permission.hasAccess(1)
						&& resolver.isGranted(user, permission, item, layout, null)) {
					hasPermission = true;
					break;
				}
			}
		}

		if (!hasPermission) {
			String transitionName = getText(locale, "tracker.transition." + transition.getName() + ".label", transition.getName());
			log.info("Transition [" + transition + "] is not granted to user [" + user + "] on " + item);
			throw new AccessRightsException(getText(locale, "issue.transition.denied", "Transition {0} is not granted to user {1} on {2}", transitionName, user, item));
		}

		return transition;
	}

	// Applies a transition to the item in memory: sets the target status and fills field updates,
	// and returns the transition layout used for validation. A non-required field update only
	// fills a field that is still empty. Whether a null default may overwrite depends on
	// executeClear and on the field being required in the transition layout.
	protected TrackerLayoutDto executeTransition(WorkflowTransitionDto transition, TrackerItemDto item, TrackerItemFieldHandler resolver,
                boolean executeClear) {
		TrackerLayoutDto layout = null;
		if (transition != null && item != null) {
			layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);

			// update the status field
			item.setStatus(transition.getToStatus());

			// do the field updates
			List<TrackerLayoutLabelDto> fieldUpdates = workflowTransitionDao.getFieldUpdates(transition);
			if (fieldUpdates != null && !fieldUpdates.isEmpty()) {
				TrackerLayoutLabelDto field;
				for (TrackerLayoutLabelDto update : fieldUpdates) {
					// skip fields that are not required in the transition and already have a value
					if (!Boolean.TRUE.equals(update.getRequired())) {
						Object origValue = update.getValue(item);
						if (DtoComparator.CaseSensitive.compare(origValue, null) != 0) {
							continue;
						}
					}

					field = layout.getField(update.getId());
					// force writes null defaults too; without it a required field of the
					// transition layout keeps its value when the default resolves to null.
					setDefaultValue(item, update, (executeClear || !Boolean.TRUE.equals(field.getRequired())), resolver);
				}
			}
		}
		return layout;
	}

	// The guard is a tracker view named in the transition; the item must satisfy it, or the change
	// is vetoed with a localized message. A guard whose view no longer exists is not checked.
	protected void checkTransitionGuard(HttpServletRequest request, WorkflowTransitionDto transition, TrackerItemDto item) throws ChangeVetoedException {
		if (transition != null && transition.getGuard() != null) {
			// check the guard if any
			TrackerViewDto guard = trackerViewDao.findByName(null, item.getTracker().getId(), TrackerViewDto.TRACKER_VIEW_TYPE, transition.getGuard().getName());
			if (guard != null && !guard.evaluate(item)) {
				String transitionName = getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName());
				String guardName = getText(request, "tracker.view." + transition.getGuard().getName() + ".label", transition.getGuard().getName());
				throw new ChangeVetoedException(getText(request, "tracker.transition.guard.veto.message", "State transition \"{0}\" is not allowed, because guard condition \"{1}\" yields false!",
								transitionName, guardName));
			}
		}
	}

	// Runs every enabled referenced-issue update of the transition synchronously, all sharing the
	// same UpdateTracker so an item is updated at most once per chain.
	protected void executeReferenceFieldUpdates(UpdateTracker tracker, WorkflowTransitionDto transition, TrackerItemDto item, TrackerItemFieldHandler resolver)
				throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		List<ReferencedIssueFieldUpdateDto> refFieldUpdates = null;
		if (tracker != null && item != null && transition != null &&
						((refFieldUpdates = workflowTransitionDao.getRefFieldUpdates(transition)) != null && refFieldUpdates.size() > 0)) {
			for (ReferencedIssueFieldUpdateDto reference : refFieldUpdates) {
				if (reference != null && !ReferencedIssueFieldUpdateDto.DISABLED.equals(reference.getMode())) {
					ReferencedIssueUpdater updater = new ReferencedIssueUpdater(item, transition, reference, tracker);
					updater.call();
				}
			}
		}
	}

	/**
	 * Returns the state transition to execute, or <code>null</code> if the workflow is disabled, the status did not change
	 * or the transition is not defined and ignored.
	 * @param locale the current locale
	 * @param user the current user
	 * @param tracker the tracker configuration
	 * @param item the current tracker item
	 * @param original the original tracker item in the database. May be <code>null</code> for new item.
	 * @param layoutResolver resolves the field layout
	 * @param options additional options or <code>null</code>
	 * @return the transition or <code>null</code>
	 * @throws AccessRightsException
	 * @throws IllegalArgumentException if status transition is not defined via the workflow of the tracker (unless {@link ActionOptions#IGNORE_INVALID_TRANSITION} is set)
	 */
	protected WorkflowTransitionDto getTransitionToExecute(Locale locale, UserDto user, TrackerDto tracker, TrackerItemDto item, TrackerItemDto original, TrackerItemFieldHandler layoutResolver, EnumSet<ActionOptions> options) throws AccessRightsException {
		Integer oldStatus = original != null && original.getStatus() != null ? original.getStatus().getId() : null;
		Integer newStatus = item.getStatus() != null ? item.getStatus().getId() : null;
		WorkflowTransitionDto transition = null;

		// A transition is only looked up when the tracker uses a workflow and the status id
		// actually changed; an unchanged status never needs one.
		if (tracker.isUsingWorkflow() && IdentifiableDto.compareInteger(oldStatus, newStatus) != 0) {
			transition = workflowTransitionDao.findByAlternateKey(tracker.getId(), oldStatus, newStatus);
			if (transition != null) {
				if (options == null || !options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
					// A new item is checked as a copy without status, so the transition is judged
					// as an initial one.
					if (original == null) {
						original = new TrackerItemDto(item);
						original.setStatus(null);
					}

					checkTransition(user, original, transition, layoutResolver, locale);
				}
			} else if (options == null || !options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
				// An undefined status change is rejected with localized status names, or "--" for
				// no status, unless IGNORE_INVALID_TRANSITION is set.
				String oldState = original != null && original.getStatus() != null ? getText(locale, "tracker.choice." + original.getStatus().getName() + ".label", original.getStatus().getName()) : "--";
				String newState = item.getStatus() != null ? getText(locale, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName()) : "--";
				throw new IllegalArgumentException(getText(locale, "issue.transition.undefined", "State transition from {0} to {1} is not defined for {2}", oldState, newState, item));
			}
		}

		return transition;
	}

	/**
	 * Returns the effective layout to be used when validating a new (trial) item before creation or change before update.
	 * @param tracker the tracker configuration
	 * @param item the current tracker item
	 * @param original the original tracker item in the database. May be <code>null</code> for new item.
	 * @param layoutResolver resolves the field layout
	 * @return the effective layout to be used when validating a new (trial) item before creation.
	 */
	protected TrackerLayoutDto getLayoutToCheck(TrackerDto tracker, TrackerItemDto item, TrackerItemDto original, TrackerItemFieldHandler layoutResolver) {
		// Picks the layout that constrains an item. Workflow and category trackers use the status
		// layout when the status is unchanged. When it changed, they use the layout of a synthetic
		// transition between old and new status, with no field updates. Other trackers use the
		// status-independent layout.
		TrackerLayoutDto layout = null;

		if (tracker.isCategory() || tracker.isUsingWorkflow()) {
			if (IdentifiableDto.equals(item.getStatus(), (original != null ? original.getStatus() : null))) {
				layout = layoutResolver.getStatusLayout(tracker.getId(), (item.getStatus() != null ? item.getStatus().getId() : null));
			} else {
				WorkflowTransitionDto transition = new WorkflowTransitionDto();
				transition.setFromStatus((original != null ? original.getStatus() : null));
				transition.setToStatus(item.getStatus());
				transition.setFieldUpdates(Collections.EMPTY_LIST);

				layout = layoutResolver.getTransitionLayout(tracker.getId(), transition);
			}
		} else {
			// No workflow and no category: status independent layout
			layout = layoutResolver.getStatusLayout(tracker.getId(), null);
		}

		return layout;
	}

	public Map<RoleDto, Set<UserDto>> getItemStaff(UserDto user, TrackerItemDto item) {
		return TrackerItemFieldHandler.getInstance(user).getItemStaff(item != null ? item.getId() : null);
	}

	// A null user gives null instead of an empty collection.
	public Collection<RoleDto> getUserItemRoles(UserDto user, TrackerItemDto item) {
		return user != null ? TrackerItemFieldHandler.getInstance(user).getUserObjectRoles(user, item) : null;
	}

	/**
	 * Returns the current (status based) layout of the specified issue item.
	 *
	 * @param user the current user
	 * @param item the tracker item
	 * @param onlyVisible <code>null</code> means getting all fields, <code>true</code> is for the visible ones only,
	 * <code>false</code> is for the invisibles only
	 * @return the filtered layout or <code>null</code> if parameters <code>item</code> - or its tracker is null, or its tracker id is null
	 */
	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, Boolean onlyVisible) {
		return getLayout(user, item, null, onlyVisible);
	}

	/**
	 * Returns the current (status based) layout of the specified issue item or the layout related to the specified
	 * transition if a non-<code>null</code> value is present.
	 *
	 * @param user the current user
	 * @param item the tracker item
	 * @param transition the layout belonging to the specified workflow transition instead of the standard, status layout;
	 * {@code null} to ignore
	 * @param onlyVisible <code>null</code> means getting all fields, <code>true</code> is for the visible ones only,
	 * <code>false</code> is for the invisibles only
	 * @return the filtered layout or <code>null</code> if parameters <code>item</code> - or its tracker is null, or its tracker id is null
	 */
	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, Boolean onlyVisible) {
		TrackerLayoutDto layout = null;

		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			TrackerItemFieldHandler layoutResolver = TrackerItemFieldHandler.getInstance(user);

			if (transition != null) {
				layout = layoutResolver.getTransitionLayout(item.getTracker().getId(), transition);
			} else {
				layout = layoutResolver.getItemLayout(item);
			}

			if (onlyVisible != null) {
				// 1: visible fields, 3: invisible fields
				layout = layoutResolver.filterFields(layout, item, onlyVisible.booleanValue() ? 1 : 3);
			}
		}

		return layout;
	}

	/**
	 * Returns all tracker items
	 */
	public List<TrackerItemDto> findAll(UserDto user) {
		// Filter 0 is passed as the default time filter; the result comes straight from the DAO
		// without property-level security.
		return findAll(user, 0);
	}

	/**
	 * Returns all tracker items
	 */
	public List<TrackerItemDto> findAll(UserDto user, int filter) {
		return trackerItemDao.findByUser(user, TrackerItemDao.DEFAULT_MEMBER_FIELDS, user, false, null, null, Boolean.FALSE, null, null, filter);
	}

	/**
	 * Returns the tracker item with the specified id.
	 */
	public TrackerItemDto findById(UserDto user, Integer itemId) {
		// Unlike findAll, every find by id applies property-level security for the user before
		// returning.
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		return applyPropertyLevelSecurity(user, item);
	}

	/**
	 * Retrieves records by id list.
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds) {
		List<TrackerItemDto> result = trackerItemDao.findById(user, itemIds);
		return applyPropertyLevelSecurity(user, result);
	}

	/**
	 * Retrieves records by id list.
	 * @param onlyCoreData <code>true</code> to load only the core data, without property level security applied
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds, boolean onlyCoreData) {
		// Core data skips the security filtering and asks the DAO only to resolve permission
		// references.
		if (onlyCoreData) {
			return trackerItemDao.findById(user, itemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		} else {
			return findById(user, itemIds);
		}
	}

	/**
	 * Retrieves all items which belongs to the specified trackers.
	 * @param trackerIds if null then the trackers found for the user are used.
	 */
	public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags) {
		// A null tracker list means all trackers found for the user, across projects; the result
		// is not filtered by property-level security.
		if (trackerIds == null) {
			trackerIds = trackerManager.findTrackerIdsByUserAndProject(user, null);
		}

		List<TrackerItemDto> result = trackerItemDao.findByTrackers(user, trackerIds, flags);
		return result;
	}

	/**
	 * Retrieves the issues related to the specified item, or an empty list if the item does not exist.
	 */
	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer itemId) {
		// The item is first loaded with the user's rights, so an invisible item yields an empty
		// list rather than its relations.
		List<TrackerItemDto> result = Collections.emptyList();
		TrackerItemDto item = trackerItemDao.findById(user, itemId);

		if (item != null) {
			result = trackerItemDao.findRelatedIssues(user, itemId, null);
			result = applyPropertyLevelSecurity(user, result);
		}

		return result;
	}

	/**
	 * Retrieves the items inside the trackers specified by <code>trackerIds</code>.
	 *
	 * @param user the user
	 * @param trackerIds the tracker ids in which we search
	 * @param orFilters the OR filter expressions
	 * @param andFilters the AND filter expressions
	 * @param changedSince only items created or modified since this date, <code>null</code> for no date restriction
	 * @param page the page number, 0-based
	 * @param pageSize the page size
	 * @return the list of the found items, can not be null
	 */
	public PaginatedDtoList<TrackerItemDto> findByFilters(UserDto user, Collection<Integer> trackerIds, Map<Integer, Collection<String>> orFilters, Map<Integer, Collection<String>> andFilters, Date changedSince, int page, int pageSize) {
		// Starts from an empty page numbered page + 1, since the page argument is 0-based; it is
		// returned when none of the trackers is visible.
		PaginatedDtoList<TrackerItemDto>  result = new PaginatedDtoList<TrackerItemDto>(page + 1, pageSize, Collections.<TrackerItemDto> emptyList(), 0);
		List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);

		if (trackers != null && !trackers.isEmpty()) {
			Criteria criteria = new Criteria();

			// Items created or modified at or after the date are matched through a disjunction on
			// fields 4 and 74, formatted as GMT date-time strings.
			if (changedSince != null) {
				String value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(changedSince);
				List<Criterion> createdOrModifiedAfter = new ArrayList<Criterion>(2);
				// 4: created at, 74: modified at
				createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(4), ">=", value));
				createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(74), ">=", value));
				criteria.addDisjunction(createdOrModifiedAfter);
			}

			if ((orFilters != null && orFilters.size() > 0) || (andFilters != null && andFilters.size() > 0)) {
				Map<ProjectDto, Map<String, RoleDto>> projectRoles = new HashMap<ProjectDto, Map<String, RoleDto>>(2);
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				// OR filters are added as one disjunction; each AND filter criterion is flagged as
				// a conjunction. Both share the project-role lookup cache.
				criteria.addDisjunction(createCriteriaList(user, orFilters, trackers, projectRoles, resolver));

				for (Criterion criterion : createCriteriaList(user, andFilters, trackers, projectRoles, resolver)) {
					criterion.setAnd(true);
					criteria.add(criterion);
				}
			}

			result = trackerItemDao.findByCriteria(user, trackerIds, criteria, null, page, pageSize);
		}

		return result;
	}

	// Builds one criterion per filter entry, keyed by field id. User and choice fields collect
	// matching values across all given trackers into one TrackerItemChoiceCriterion. Other fields
	// become a single TrackerItemFieldCriterion from the first tracker whose layout has the field.
	protected List<Criterion> createCriteriaList(UserDto user, Map<Integer, Collection<String>> filters, List<TrackerDto> trackers, Map<ProjectDto, Map<String, RoleDto>> projectRoles, TrackerItemFieldHandler resolver) {
		List<Criterion> criteria = Collections.emptyList();

		if (filters != null && filters.size() > 0) {
			criteria = new ArrayList<Criterion>(filters.size());

			for (Map.Entry<Integer, Collection<String>> filter : filters.entrySet()) {
				if (filter.getKey() != null) {
					TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(user, false);

					for (TrackerDto tracker : trackers) {
						TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());

						if (layout == null) {
							continue;
						}

						TrackerLayoutLabelDto field = layout.getField(filter.getKey());

						if (field == null) {
							continue;
						}

						if (field.isUserReferenceField() || field.isChoiceField()) {
							for (String value : filter.getValue()) {
								value = StringUtils.trimToNull(value);

								if (field.isUserReferenceField()) {
									if (value != null) {
										// A user-field value is first resolved as a user name;
										// failing that, for fields that are not foreign keys, it
										// is looked up as a role name in the tracker's project.
										UserDto member = Acl.findUser(value);

										if (member != null) {
											criterion.addLabelReferenceValue(field, EntityCache.USER_TYPE, member.getId());
										} else if (!field.isForeignKey()) {// search in project roles
											// Project roles are loaded once per project and cached
											// in projectRoles for the rest of both filter lists.
											Map<String, RoleDto> roles = projectRoles.get(tracker.getProject());

											if (roles == null) {
												roles = NamedDto.createLookupMap(roleDao.findByProjectId(tracker.getProject().getId()));
												projectRoles.put(tracker.getProject(), roles);
											}

											RoleDto role = roles.get(value);

											if (role != null) {
												criterion.addLabelReferenceValue(field, EntityCache.ROLE_TYPE, role.getId());
											}
										}
									} else {
										// A blank value matches items whose user field is empty.
										criterion.addLabelReferenceValue(field, null, null);
									}
								} else if (field.isChoiceField()) {
									if (TrackerItemFieldHandler.fieldIsReference(field)) {
										criterion.addLabelReferenceValues(field, value, null);
									} else if (value != null) {
										// Choice values are matched by the lower-cased option name
										// in each tracker; unknown names add nothing for that
										// tracker.
										TrackerChoiceOptionDto option = resolver.getFieldChoiceOption(tracker, field.getId(), value.toLowerCase());

										if (option != null) {
											criterion.addMergedChoiceValue(tracker.getId(), field.getId(), option.getId().toString());
										}
									} else {
										criterion.addMergedChoiceValue(tracker.getId(), field.getId(), null);
									}
								}
							}
						} else if (filter.getValue() != null && filter.getValue().size() > 0) { // use operators
							List<String> args = new ArrayList<String>(filter.getValue());
							// The first value may be an operator or an alias of one; otherwise IN
							// is assumed and all values are operands. ["NOT IN", "a", "b"] gives
							// NOT IN "a,b", [">=", "5"] gives >= "5", and ["x", "y"] gives IN
							// "x,y".
							String op = StringUtils.trimToNull(args.get(0));

							if (op == null || !(ArrayUtils.contains(TrackerItemFieldCriterion.OPERATORS, op) || ArrayUtils.contains(TrackerItemFieldCriterion.ALIASES, op))) {
								op = "IN";
							} else  {
								args = args.subList(1, args.size());
							}

							if (args.size() > 0) {
								String value = args.get(0);

								if (args.size() > 1 && ("IN".equalsIgnoreCase(op) || "NOT IN".equalsIgnoreCase(op))) {
									value = StringUtils.join(args, ',');
								}

								criteria.add(new TrackerItemFieldCriterion(field, op, value));
							}

							// Operator criteria are built from the first tracker that has the
							// field only; the remaining trackers are not consulted.
							break;
						}
					}

					// A choice criterion that collected no value at all is left out.
					if (!criterion.isEmpty()) {
						criteria.add(criterion);
					}
				}
			}
		}

		return criteria;
	}

	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		List<TrackerItemDto> result = trackerItemDao.findByCriteria(user, criteria);
		return applyPropertyLevelSecurity(user, result);
	}

	/**
	 * Gets the list of track items by the specified user, user role and time filter.
	 *
	 * @param user the user object
	 * @param fields the ids of the fields to retrieve
	 * @param subject the subject user
	 * @param onlyDirectUserItems <code>true</code> means ignore the project level role assignment, group roles
	 * @param projects the projects to search in
	 * @param trackers the trackers to search in
	 * @param cmdb restricts to Configuration Item trackers
	 * @param flags optional flags to consider
	 * @param criteria the criteria to consider, can be null
	 * @param timeFilter the time filter
	 * @return the list of the found items
	 */
	public List<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter);
		return result;
	}

	/**
	 * Retrieves items according to the contents of the given page.
	 * The items will be filtered based on the allowed projects and the given criteria.
	 *
	 * @param user the user object
	 * @param fields the ids of the fields to retrieve
	 * @param subject the subject user
	 * @param onlyDirectUserItems <code>true</code> means ignore the project level role assignment, group roles
	 * @param projects the allowed projects; when <code>user</code> has an id, the trackers of these projects and
	 * the view restrictions are searched instead
	 * @param cmdb restricts to Configuration Item trackers
	 * @param flags optional flags to consider
	 * @param criteria the criteria to consider, can be null
	 * @param timeFilter the time filter
	 * @param page page containing sorting and paging information
	 * @return page with retrieved items, or the given page if no trackers were found
	 */
	public PaginatedDtoList<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<ProjectDto> projects, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, PaginatedDtoList<TrackerItemDto> page) {
		// For a saved user, the projects are turned into tracker ids plus view restrictions, and
		// no visible tracker returns the given page unchanged. Otherwise the projects and the
		// configuration flag go to the DAO unchanged.
		List<Integer> trackerIds = null;
		List<Integer> restricted = null;

		if (user != null && user.getId() != null) {
			trackerIds = PersistenceUtils.grabIds(trackerManager.findByProjects(user, projects, cmdb));
			restricted = trackerManager.getViewRestrictions(user, subject, trackerIds);

			if (trackerIds.isEmpty()) {
				return page; // prune the rest of query
			}
		}

		return trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, (trackerIds == null ? projects : null), trackerIds, (trackerIds == null ? cmdb : null), flags, criteria, timeFilter, restricted, page);
	}

	public TrackerItemFieldComparator getOrderBy(TrackerLayoutDto layout, PaginatedDtoList<?> page) {
		return getOrderBy((layout != null ? layout.getFields() : Collections.<TrackerLayoutLabelDto> emptyList()), page);
	}

	// Builds a comparator from the page's sort criterion. A "sort" prefix is stripped and the rest
	// uncapitalized, so "sortSubmittedAt" becomes "submittedAt". That property is translated to a
	// field id and matched among the given fields. It returns null when there is no criterion or
	// no matching field.
	public TrackerItemFieldComparator getOrderBy(Collection<? extends TrackerLayoutLabelDto> fields, PaginatedDtoList<?> page) {
		TrackerItemFieldComparator orderBy = null;

		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			String sortProperty = page.getSortCriterion();

			if (sortProperty.startsWith("sort")) {
				sortProperty = StringUtils.uncapitalize(sortProperty.substring("sort".length()));
			}

			Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);

			if (sortFieldId != null && fields != null) {
				for (TrackerLayoutLabelDto field: fields) {
					if (sortFieldId.equals(field.getId())) {
						boolean desc = SortOrderEnum.DESCENDING.equals(page.getSortDirection());
						orderBy = new TrackerItemFieldComparator(field, !desc);
						break;
					}
				}
			}
		}

		return orderBy;
	}

	// Adds SQL ORDER BY terms for the comparator chain, creating criteria when needed. If any
	// field in the chain cannot be sorted by the database, the criteria are returned untouched, so
	// the whole sort stays in Java.
	public Criteria getSQLOrderBy(TrackerItemFieldComparator orderBy, Criteria criteria) {
		// force complete ORDER BY using JAVA, if the criteria contains at least one field which uses JAVA ORDER BY
		for (TrackerItemFieldComparator sorter = orderBy; sorter != null; sorter = sorter.getNext()) {
			TrackerLayoutLabelDto field = sorter.getField();

			if ((field instanceof MultiTrackerFieldDto && (field.isUserDefined() || field.isReferenceFieldConfigurationAllowed())) || !TrackerItemRestrictions.canSortInDatabase(field)) {
				return criteria;
			}
		}

		for (TrackerItemFieldComparator sorter = orderBy; sorter != null; sorter = sorter.getNext()) {
			// Fields without an SQL column name are skipped, while the others keep the chain's
			// order and direction.
			String column = TrackerItemRestrictions.getSqlOrderByName(sorter.getField());

			if (column != null) {
				if (criteria == null) {
					criteria = new Criteria();
				}

				criteria.addOrder(new Order(column, sorter.isAscending()));
			}
		}

		return criteria;
	}

	/**
	 * Keeps the changes of status fields and of the fields the user may read in the given field layout.
	 */
	public static class FieldChangeFilter implements Predicate {
		private TrackerItemFieldHandler resolver;
		private TrackerLayoutDto fields;
		private TrackerItemDto item;

		public FieldChangeFilter(TrackerItemFieldHandler resolver, TrackerLayoutDto fields, TrackerItemDto item) {
			this.resolver = resolver;
			this.fields = fields;
			this.item = item;
		}

		/**
		 * Used with CollectionUtils.filter to decide which history entries the user may see in one
		 * status layout. Entries without a field are kept. So are ids 1, 72 and 76, which
		 * prepareMove writes for tracker, project and parent changes. All others need access level
		 * 1 to that field in the layout.
		 */
		@Override
		public boolean evaluate(Object object) {
			TrackerItemHistoryEntryDto change = (TrackerItemHistoryEntryDto)object;

			if (change.getField() == null || change.getField().getId() == null) {
				return true;
			}

			switch(change.getField().getId()) {
			case 1:
			case 72:
			case 76:
				return true;

			default:
				return resolver.hasAccess(item, fields, fields.getField(change.getField().getId()), 1);
			}
		}
	}

	/**
	 * Filter the status-changes to retain only the new/old status value the user can see at that point in time.
	 */
	public static class TransitionChangeFilter implements Predicate {
		private FieldChangeFilter oldStatus;
		private FieldChangeFilter newStatus;

		public TransitionChangeFilter(FieldChangeFilter oldStatus, FieldChangeFilter newStatus) {
			this.oldStatus = oldStatus;
			this.newStatus = newStatus;
		}

		/**
		 * Clears the old value when the from-status layout hides the field, and the new value when
		 * the to-status layout hides it. The entry is dropped only when both values end up null.
		 * It changes the history entries in place.
		 */
		@Override
		public boolean evaluate(Object object) {
			TrackerItemHistoryEntryDto change = (TrackerItemHistoryEntryDto)object;

			if (!oldStatus.evaluate(change)) {
				change.setOldValue(null);
			}

			if (!newStatus.evaluate(change)) {
				change.setNewValue(null);
			}

			return change.getOldValue() != null || change.getNewValue() != null;
		}
	}

	/**
	 * Converts the reference filter to criteria.
	 * Supports only "Tracker" and "Project" type references.
	 *
	 * @param user the actual user
	 * @param filters a collection of referenceFilter objects
	 * @param trackers collects the trackers referenced by the filters, if not null
	 * @return a complex criteria
	 */
	public Criteria getFilterCriteria(UserDto user, Collection<? extends ReferenceFilterDto> filters, Set<TrackerDto> trackers) {
		// Turns reference filters into SQL criteria. Only filters aimed at tracker items with a
		// referenced tracker or project are used, and each becomes one part. Several parts are
		// joined by OR in parentheses, and the result is ordered by summary unless a part brought
		// its own order. It returns null when no part has criteria.
		Criteria result = null;

		if (filters != null && filters.size() > 0) {
			List<Criteria> parts = new ArrayList<Criteria>(filters.size());

			for (ReferenceFilterDto filter : filters) {
				// Restrict filters of the actual entity-type
				if (filter == null ||
					!getEntityTypeId().equals(filter.getTypeId()) ||
					filter.getReference() == null ||
					filter.getReference().getId() == null) {
					continue;
				}

				Criteria criteria = new Criteria();

				if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
					TrackerDto tracker = trackerDao.findById(user, filter.getReference().getId());

					if (tracker != null) {
						// A tracker reference restricts to that tracker and, when the filter names
						// an existing view, to the view's criteria and ordering; otherwise only
						// items not flagged Closed.
						criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));

						if (trackers != null) {
							trackers.add(tracker);
						}

						TrackerViewDto view = null;

						if (filter.getFilter() != null) {
							view = trackerViewDao.findByName(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, filter.getFilter().getName());
						}

						if (view != null) {
							TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());

							trackerViewManager.getTrackerViewCriteria(user, view, layout, criteria);
							trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
						} else {
							criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Closed, false));
						}
					}
				} else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
					// A project reference restricts to the project's trackers found by the filter
					// name, again excluding items flagged Closed.
					List<TrackerDto> projTrackers = trackerManager.findTrackers(user, filter.getReference().getId(), filter.getName());

					if (projTrackers != null && projTrackers.size() > 0) {
						criteria.add(Restrictions.in("TASK.type_id", PersistenceUtils.grabIds(projTrackers)));

						if (trackers != null) {
							trackers.addAll(projTrackers);
						}

						criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Closed, false));
					}
				}

				if (criteria.hasCriteria()) {
					parts.add(criteria);
				}
			}

			if (parts.size() > 1) {
				List<Criterion> orParts = new ArrayList<Criterion>(parts.size());
				result = new Criteria();

				for (Criteria part : parts) {
					// Each part is embedded as a raw, parenthesized SQL fragment; the first part
					// that has an order supplies the combined order.
					orParts.add(new Criterion("(" + part.getCriteria() + ")"));

					if (!result.hasOrderBy() && part.hasOrderBy()) {
						for (Order order : part.getOrder()) {
							result.addOrder(order);
						}
					}
				}

				result.addDisjunction(orParts);
			} else if (parts.size() == 1) {
				result = parts.get(0);
			}

			if (result != null && !result.hasOrderBy()) {
				result.addOrder(new Order("TASK.summary", true));
			}
		}

		return result;
	}

	/**
	 * Checks if all trackers are "Version Categories".
	 *
	 * @param trackers list of trackers
	 * @return <b>true</b> if all trackers are <b>Version Category</b>s
	 */
	protected boolean allVersionCategories(Collection<TrackerDto> trackers) {
		// An empty or null collection gives false, so evaluate only sorts by version date when
		// there is at least one tracker.
		if (trackers != null && trackers.size() > 0) {
			for (TrackerDto tracker : trackers) {
				if (!tracker.isVersionCategory()) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Evaluates the reference filter to tracker-items.
	 *
	 * @param user the actual user
	 * @param filter a referenceFilter object
	 * @return list of tracker-items
	 */
	public List<TrackerItemDto> evaluate(UserDto user, ReferenceFilterDto filter) {
		// Filters aimed at other entity types give an empty list without any query.
		return (filter != null && getEntityTypeId().equals(filter.getTypeId()) ?
				evaluate(user, Collections.<ReferenceFilterDto>singletonList(filter)) :
				Collections.<TrackerItemDto>emptyList());
	}

	/**
	 * Evaluates the reference filter to tracker-items.
	 *
	 * @param user the actual user
	 * @param filters a collection of referenceFilter objects
	 * @return list of tracker-items
	 */
	public List<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		return evaluate(user, filters, null).getList();
	}

	/**
	 * Evaluates the reference filter to tracker-items.
	 *
	 * @param user the actual user
	 * @param filters a collection of referenceFilter objects
	 * @param page a projection of the tracker-items
	 * @return list of tracker-items
	 */
	public PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		// Runs the filter criteria. With a page, and unless every tracker is a version category,
		// the DAO pages the result. Any requested sort becomes a summary sort in that direction,
		// and the 1-based page number becomes 0-based. Otherwise all items are loaded, sorted by
		// version date for version categories, and cut to the page by PaginatedDtoList.getPage.
		Set<TrackerDto> trackers = new HashSet<TrackerDto>();
		Criteria criteria = getFilterCriteria(user, filters, trackers);
		List<TrackerItemDto> items = Collections.emptyList();
		PaginatedDtoList<TrackerItemDto> result = null;

		if (trackers.size() > 0 && criteria != null && criteria.hasCriteria()) {
			if (page != null && !allVersionCategories(trackers)) {
				if (StringUtils.isNotBlank(page.getSortCriterion())) {
					criteria.getOrder().clear();
					criteria.addOrder(new Order("TASK.summary", !SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
				}

				result = trackerItemDao.findByCriteria(user, PersistenceUtils.grabIds(trackers), criteria, null, page.getPageNumber() - 1, page.getObjectsPerPage());
				result.setSearchId(page.getSearchId());
				result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "shortDescription"));
				result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.ASCENDING);
			} else {
				items = trackerItemDao.findByCriteria(user, criteria);

				// Sort the items by version date in case all of them are stored in "Version Category" type trackers
				if (items != null && items.size() > 1 && allVersionCategories(trackers)) {
					Collections.sort(items, new VersionComparatorByDate());
				}
			}
		}

		return (result != null ? result : PaginatedDtoList.getPage(items, page));
	}

	/**
	 * Retrieves all the change history of a tracker-item.
	 *
	 * @param user the auditor user
	 * @param item a tracker-item
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @param ascending whether the versions are sorted in ascending order
	 * @return list of versions
	 */
	public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemDto item, boolean restoreDtos, boolean ascending) {
		List<TrackerItemRevisionDto> result = null;

		if (item != null && item.getId() != null && item.getTracker() != null) {
			result = getRevisionHistory(user, Collections.singletonList(item), null, restoreDtos, ascending).get(item.getId());
		}

		return (result != null ? result : Collections.<TrackerItemRevisionDto>emptyList());
	}

	/**
	 * Retrieves all the change history of the tracker-item-s.
	 *
	 * @param user the auditor user
	 * @param items a tracker-item collection
	 * @param fields array of fields to retrieve history for
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @param ascending whether the versions are sorted in ascending order
	 * @return list of versions
	 */
	public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Collection<TrackerItemDto> items, Collection<?> fields, boolean restoreDtos, boolean ascending) {
		// Loads the revision history per item and labels each revision with a transition. Version
		// 1 becomes "Submit", and a status change becomes the defined workflow transition, or an
		// "Edit" transition when none is defined. With a user, every revision's changes are then
		// filtered to what that user may see at the statuses involved.
		Map<Integer, TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);
		Map<Integer, List<TrackerItemRevisionDto>> result = trackerItemHistoryDao.getRevisionHistory(user, itemMap, null, fields, restoreDtos, ascending);

		if (result != null && result.size() > 0) {
			// Add the status change information related to the revisions
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			// Filters are cached per status id for the whole call and are only needed when a user
			// is given.
			Map<Integer, FieldChangeFilter> filters = (user != null ? new HashMap<Integer, FieldChangeFilter>(8) : null);
			Map<Integer, List<WorkflowTransitionDto>> workflow = new HashMap<Integer, List<WorkflowTransitionDto>>();

			for (Map.Entry<Integer, List<TrackerItemRevisionDto>> itemHistory : result.entrySet()) {
				TrackerItemDto item = itemMap.get(itemHistory.getKey());
				List<TrackerItemRevisionDto> revisions = itemHistory.getValue();

				if (item == null || item.getTracker() == null || revisions == null || revisions.size() <= 0) {
					continue;
				}

				TrackerDto tracker = item.getTracker();
				List<WorkflowTransitionDto> transitions = workflow.get(tracker.getId());

				// Workflow transitions are loaded once per tracker, even when several items share
				// it.
				if (transitions == null) {
					workflow.put(tracker.getId(), transitions = workflowTransitionDao.findByTrackerId(tracker.getId()));
				}

				// Translate status change value-pairs into "workflow transition"-s
				for (TrackerItemRevisionDto revision : revisions) {
					List<TrackerItemHistoryEntryDto> changes = revision.getChanges();

					if (revision.getVersion() == 1) {
						WorkflowTransitionDto submit = new WorkflowTransitionDto();
						submit.setName("Submit");
						revision.setTransition(submit);

						continue;
					}

					if (changes != null && changes.size() > 0) {
						for (TrackerItemHistoryEntryDto change : changes) {
							// The decoded old and new status values form the alternate key used to
							// find the defined transition.
							if (change.getField() != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(change.getField().getId())) {
								WorkflowTransitionDto transition = new WorkflowTransitionDto();
								transition.setName("Edit");
								transition.setFromStatus((NamedDto)fieldHandler.decodeFieldValue(change.getField(), change.getOldValue()));
								transition.setToStatus((NamedDto)fieldHandler.decodeFieldValue(change.getField(), change.getNewValue()));

								WorkflowTransitionDto defined = WorkflowTransitionDaoImpl.findTransitionByAK(transitions, transition);

								if (defined != null) {
									transition = defined;
								}

								revision.setTransition(transition);
							}
						}
					}
				}

				if (user != null) {
					for (TrackerItemRevisionDto revision : revisions) {
						List<TrackerItemHistoryEntryDto> changes = revision.getChanges();

						if (changes != null && changes.size() > 0) {
							// Items that are neither configuration items nor use a workflow are
							// filtered with the status-independent layout, keyed by a null status.
							if (!item.isConfigItem() && !item.getTracker().isUsingWorkflow()) {
								CollectionUtils.filter(changes, getFilter(item, (NamedDto)null, filters, fieldHandler));
							} else {
								WorkflowTransitionDto transition = revision.getTransition();

								// Filter the changes with the actual user's privileges having the "From"- and "To"-status
								if (transition != null) {
									// Old values are judged by the from-status layout and new
									// values by the to-status layout.
									CollectionUtils.filter(changes, new TransitionChangeFilter(
											getFilter(item, transition.getFromStatus(), filters, fieldHandler),
											getFilter(item, transition.getToStatus(), filters, fieldHandler)));
								} else {
									// The revision has no transition; filter with the status at that version
									NamedDto status = getStatusAt(item, revision.getVersion(), revisions, ascending);
									// Revisions without a status change are judged by the status
									// the item had at that version.
									CollectionUtils.filter(changes, getFilter(item, status, filters, fieldHandler));
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	// Returns the cached filter for the status, building it from the tracker's status layout on
	// first use; a null status uses the null key.
	private FieldChangeFilter getFilter(TrackerItemDto item, NamedDto status, Map<Integer, FieldChangeFilter> filters, TrackerItemFieldHandler fieldHandler) {
		Integer statusId = (status != null ? status.getId() : null);
		FieldChangeFilter filter = filters.get(statusId);

		if (filter == null) {
			filters.put(statusId, filter = new FieldChangeFilter(fieldHandler, fieldHandler.getStatusLayout(
					item.getTracker().getId(), statusId), item));
		}

		return filter;
	}

	/**
	 * Retrieves the status of the tracker-item at the given version.
	 *
	 * @param trackerItem a tracker-item
	 * @param version the version-index
	 * @param revisions list of revisions
	 * @param ascending set equal to true in case the history is ordered by ascending versions, false otherwise
	 * @return the status at that version
	 */
	protected NamedDto getStatusAt(TrackerItemDto trackerItem, Integer version, List<? extends TrackerItemRevisionDto> revisions, boolean ascending) {
		// Derives the item's status at a version from the revisions' transitions. A later
		// transition gives its from-status and an earlier or equal one its to-status. Ascending
		// order returns at the first later revision, descending at the first earlier one. With A→B
		// at version 2 and B→C at version 5, ascending, version 3 gives B and version 6 gives C.
		NamedDto status = (trackerItem != null ? trackerItem.getStatus() : null);

		if (version != null && revisions != null && revisions.size() > 0) {
			for (TrackerItemRevisionDto revision : revisions) {
				if (revision == null || revision.getTransition() == null) {
					continue;
				}

				if (IdentifiableDto.compareInteger(revision.getVersion(), version) > 0) {
					status = revision.getTransition().getFromStatus();

					if (ascending) {
						return status;
					}
				} else {
					status = revision.getTransition().getToStatus();

					if (!ascending) {
						return status;
					}
				}
			}

			return status;
		}

		return status;
	}

	/**
	 * Retrieves all the status changes of a tracker-item.
	 * The status changes are sorted in ascending order.
	 *
	 * @param user the auditor user
	 * @param itemId the tracker-item ID
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @return list of versions
	 */
	public List<TrackerItemRevisionDto> getStateChangeHistory(UserDto user, Integer itemId, boolean restoreDtos) {
		// Returns null when the item is unknown or invisible, rather than an empty list.
		Map<Integer, List<TrackerItemRevisionDto>> result = getStateChangeHistory(user, Collections.singletonList(itemId), restoreDtos);

		return (result != null ? result.get(itemId) : null);
	}

	/**
	 * Retrieves all the status changes of tracker-items.
	 * The status changes are sorted in ascending order.
	 *
	 * @param user the auditor user
	 * @param itemIds a tracker-items collection
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @return list of versions
	 */
	public Map<Integer, List<TrackerItemRevisionDto>> getStateChangeHistory(UserDto user, Collection<?> itemIds, boolean restoreDtos) {
		// Loads only status changes, in ascending order, and prepends a synthetic "Submit"
		// revision as version 1. It leads from no status to the initial status: the from-status of
		// the first change, or the current status when there were none.
		Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
		List<TrackerItemDto> items = trackerItemDao.findById(user, itemIds);

		if (items != null && items.size() > 0) {
			Map<Integer, List<TrackerItemRevisionDto>> statusChangesPerItem = getRevisionHistory(user, items, Collections.singleton(TrackerItemFieldHandler.STATUS_LABEL_ID), restoreDtos, true);

			result = new HashMap<Integer, List<TrackerItemRevisionDto>>(items.size());

			for (TrackerItemDto item : items) {
				NamedDto initialStatus = item.getStatus();
				List<TrackerItemRevisionDto> statusChanges = statusChangesPerItem.get(item.getId());

				if (statusChanges != null && !statusChanges.isEmpty()) {
					if (statusChanges.get(0).getTransition() != null) {
						initialStatus = statusChanges.get(0).getTransition().getFromStatus();
					}
				} else {
					statusChanges = new ArrayList<TrackerItemRevisionDto>(1);
				}

				WorkflowTransitionDto submit = new WorkflowTransitionDto();

				submit.setName("Submit");
				submit.setFromStatus(null);
				submit.setToStatus(initialStatus);

				TrackerItemRevisionDto initial = new TrackerItemRevisionDto(item, 1, null);

				initial.setSubmittedAt(item.getSubmittedAt());
				initial.setSubmitter(item.getSubmitter());
				initial.setTransition(submit);

				statusChanges.add(0, initial);
				result.put(item.getId(), statusChanges);
			}
		}

		return result;
	}

	/**
	 * Looks up the choice option of a tracker field by its (lower-cased) value.
	 * @param resolver the field handler
	 * @param tracker the tracker
	 * @param labelId the field id
	 * @param value the option value
	 * @return the matching option, or null
	 */
	protected static TrackerChoiceOptionDto getOption(TrackerItemFieldHandler resolver, TrackerDto tracker, Integer labelId, String value) {
		// Returns null for a missing resolver or label id, or for a blank value; the value is
		// lower-cased before the lookup.
		if (resolver != null && labelId != null && StringUtils.isNotBlank(value)) {
			return resolver.getFieldChoiceOption(tracker, labelId, value.toLowerCase());
		}

		return null;
	}

	/**
	 * Adds the attached files as comment / attachment to the tracker-item.
	 *
	 * @param user the actual user
	 * @param item tracker-item
	 * @param actionData input data
	 * @return the created comments / attachments
	 */
	private List<ArtifactDto> addAttachments(UserDto user, TrackerItemDto item, ActionData actionData) {
		// Turns actionData's comment and files into artifacts stored for the item. Files come from
		// a single input stream, from uploads (unreadable ones are logged and skipped) and from
		// BinaryStreamDto elements of the data collection. Without files one comment artifact is
		// stored, otherwise one per file sharing the comment text. It returns the new artifacts,
		// or an empty list.
		List<ArtifactDto> attachments = Collections.emptyList();

		if (actionData != null) {
			List<BinaryStreamDto> files = new ArrayList<BinaryStreamDto>();

			if (actionData.getAttachmentName() != null && actionData.getInput() != null) {
				BinaryStreamDto file = BinaryStreamDtoHelper.createFromStream(actionData.getInput());
				file.setFileName(actionData.getAttachmentName());

				files.add(file);
			}

			if (actionData.getUploads() != null && actionData.getUploads().size() > 0) {
				for (Map.Entry<String, File> upload : actionData.getUploads().entrySet()) {
					try {
						BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
						blob.setFileName(upload.getKey());

						files.add(blob);
					} catch (Exception ex) {
						log.error("Could not read attached file: " + upload.getKey(), ex);
					}
				}
			}

			if (actionData.getData() instanceof Collection<?>) {
				Collection<?> collection = (Collection<?>)actionData.getData();

				for (Object object : collection) {
					if (object instanceof BinaryStreamDto) {
						files.add((BinaryStreamDto)object);
					}
				}
			}

			String commentText = StringUtils.trimToNull(actionData.getComment());

			if (commentText != null || files.size() > 0) {
				ArtifactDto comment = new ArtifactDto();
				// Every artifact created here gets type id 15 and the item's project; createdAt is
				// the item's modification time, which update sets before calling this.
				comment.setTypeId(15);
				comment.setProject(item.getProject());
				comment.setOwner(user);
				comment.setCreatedAt(item.getModifiedAt());
				comment.setDescription(commentText);
				comment.setDescriptionFormat(actionData.getCommentFormat());

				CodeBeamerWikiContext wikiContext = null;

				// Process the wiki markup of the comment before saving
				if (StringUtils.isNotBlank(comment.getDescription()) && wikiMarkupProcessor.isWikiFormat(comment.getDescriptionFormat())) {
					wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), comment.getProject(), comment, user);
					comment.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(), comment.getDescription(), wikiContext));
				}

				attachments = new ArrayList<ArtifactDto>(Math.max(1, files.size()));

				if (files.isEmpty()) {
					// A comment without files is named after actionData's attachment name, or
					// "Comment-" plus the current milliseconds.
					comment.setName(StringUtils.defaultIfEmpty(actionData.getAttachmentName(), "Comment-" + System.currentTimeMillis()));
					artifactDao.create(comment);

					if (wikiContext != null) {
						wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, comment.getDescription(), wikiContext);
					}

					attachments.add(comment);
				} else {
					// Each file gets its own clone of the comment, named after the file.
					for (BinaryStreamDto file : files) {
						ArtifactDto attachment = comment.clone();
						attachment.setName(file.getFileName());

						artifactDao.create(attachment, file);

						if (wikiContext != null) {
							wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), attachment.getProject(), attachment, user);
							wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, attachment.getDescription(), wikiContext);
						}

						attachments.add(attachment);
					}
				}

				List<? extends ArtifactDto> existing = item.getAttachments();

				// The new artifacts are appended to the item's existing list, and the combined
				// list is sorted case-insensitively before replacing it.
				if (existing != null && existing.size() > 0) {
					List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(existing);
					newAttachments.addAll(attachments);
					DtoComparator.IgnoreCase.sort(newAttachments);
					item.setAttachments(newAttachments);
				} else {
					DtoComparator.IgnoreCase.sort(attachments);
					item.setAttachments(attachments);
				}
			}
		}

		return attachments;
	}

	/**
	 * Create a new or update an existing Comment or Attachment with access permissions
	 *
	 * @param currentUser
	 *            user who modified the comment or attachment
	 * @param itemId
	 *            the tracker item id
	 * @param artifacts
	 *            the comments or attachments with their content
	 * @param permissions
	 *            the access permissions to set on the saved artifacts, or null to leave them unchanged
	 * @param actionData
	 *            the action data, with the request and the action options
	 * @return an Attachment group if any item has created or updated, <code>null</code> otherwise
	 * @throws ChangeVetoedException
	 *             in case of the item is not allowed to change because of plugins
	 * @throws AccessRightsException
	 *             in case of missing access in any of created or updated comments
	 */
	public TrackerItemAttachmentGroup addAttachments(final UserDto currentUser, Integer itemId, final Collection<ArtifactPlusContent> artifacts, final List<AccessPermissionDto> permissions, final ActionData actionData)
			throws AccessRightsException, ChangeVetoedException {
		// Creates or updates comments and attachments of an item, with optional access
		// permissions. Permissions are checked for every artifact first, then listeners may veto.
		// Saving, permission assignment and the item's attachment-list update run in one
		// transaction. It returns a group whose depth is 1 when the item's list changed and 0
		// otherwise. It returns null when nothing was saved or the input was empty.
		TrackerItemAttachmentGroup attachments = null;

		if (IdentifiableDto.equals(currentUser, Config.getAnonymousUser())) {
			log.warn("Ignoring addAttachments() by anonymous user");
			return null;
		}

		if (currentUser != null && currentUser.getId() != null && itemId != null && artifacts != null && artifacts.size() > 0) {
			final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
			final String remoteAddr = (request != null) ? request.getRemoteAddr() : null;
			// check artifact permissions
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(currentUser);
			// The item is read through the user's entity cache, so an invisible item is reported
			// as missing permission.
			final TrackerItemDto item = fieldHandler.getEntityCache().getTrackerItem(itemId);
			if (item == null) {
				final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
				log.warn(errmsg);
				throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), String.valueOf(itemId)));
			}

			// Maps the item's current attachments by id, to tell artifacts already attached apart
			// from new ones.
			Map<Integer, ? extends ArtifactDto> attachmentsInware = PersistenceUtils.createLookupMap(item.getAttachments());
			TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
			final TrackerLayoutLabelDto attachmentFld = layout.getField(88);
			final Set<String> itemPermissions = fieldHandler.getUserItemPermissions(item);
			// All referenced artifacts are loaded into the cache in one call before the loop.
			fieldHandler.getEntityCache().load(EntityCache.ARTIFACT_TYPE, PersistenceUtils.grabIdSet(new Collection[]{artifacts}));
			final List<ArtifactDto> artifactDtos = new ArrayList<ArtifactDto>(artifacts.size());
			boolean attachArtifact = true;
			// Denied when a referenced artifact does not exist, or the user lacks access 2 to
			// field 88. A new artifact with a file needs issue_attachment_add, while a
			// comment-only one may use issue_comment_add instead. An existing one needs
			// issue_attachment_edit, or issue_attachment_edit_own for one the user owns.
			for (ArtifactPlusContent artifactContent : artifacts) {
				ArtifactDto artifact = artifactContent.getArtifact();

				ArtifactDto attachedArtifact = (artifact != null) ? fieldHandler.getEntityCache().getArtifact(artifact) : null;
				ArtifactDto attachedToFld = (attachedArtifact != null) ? attachmentsInware.get(attachedArtifact.getId()) : null;

				// in case of we assume existing artifact, we have to be sure it exists
				if ((artifact != null && artifact.getId() != null && attachedArtifact == null) ||
					!fieldHandler.hasAccess(item, layout, attachmentFld, 2) ||
					 ((attachedToFld == null && !itemPermissions.contains("issue_attachment_add") && (artifactContent.getContent() != null || !itemPermissions.contains("issue_comment_add"))) ||
					 (attachedToFld != null && !itemPermissions.contains("issue_attachment_edit") && (!IdentifiableDto.equals(attachedToFld.getOwner(), currentUser) || !itemPermissions.contains("issue_attachment_edit_own"))))) {
					final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
					log.warn(errmsg);
					throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), item.toString()));
				} else {
					// Missing artifact objects are created and new ones prefilled, so the events
					// below describe complete artifacts.
					if (artifact == null) {
						artifactContent.setArtifact(artifact = new ArtifactDto());
					}
					if (artifact.getId() == null) {
						artifact.setTypeId(15);
						artifact.setProject(item.getProject());
						if (artifact.getOwner() == null) {
							artifact.setOwner(currentUser);
						}
						if (artifact.getName() == null && artifactContent.getContent() != null) {
							artifact.setName(artifactContent.getContent().getFileName());
						}
					}
					artifactDtos.add(artifact);
					// attachArtifact stays true only when every artifact was already attached; it
					// picks the Updated rather than the Added event.
					if (attachedToFld == null) {
						attachArtifact = false;
					}
				}
			}

			// user has permission, let's check modify events
			String veto = eventMulticaster.fire(attachArtifact ? AttachmentUpdated : AttachmentAdded, new BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>(true, new TrackerItemAttachmentGroup(item, artifactDtos.get(0), null, 0, artifactDtos), permissions, currentUser, remoteAddr, actionData));
			// artifactDtos is never empty here, since every artifact was either added or caused an
			// exception, so its first entry can head the event's group.
			if (veto != null) {
				log.warn((attachArtifact ? "Updating" : "Adding") + " attachments of [" + item + "] denied: " + veto);
				throw new ChangeVetoedException(veto);
			}

			// try to modify the item
			attachments = doInTransaction(new TransactionCallback<TrackerItemAttachmentGroup>() {
				@Override
				public TrackerItemAttachmentGroup doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					List<ArtifactDto> savedArtifacts = new ArrayList<ArtifactDto>(artifacts.size());
					final Date modifyDate = new Date();
					for (ArtifactPlusContent artifactPlusContent : artifacts) {
						ArtifactDto artifact = artifactPlusContent.getArtifact();
						BinaryStreamDto content = artifactPlusContent.getContent();

						if (artifact != null) {
							// Descriptions are trimmed first, so an artifact whose description is
							// only whitespace and which has no named file is skipped entirely.
							artifact.setDescription(StringUtils.trim(artifact.getDescription()));
						}

						if ( (artifact != null && StringUtils.isNotBlank(artifact.getDescription())) || (content != null && StringUtils.isNotBlank(content.getFileName())) ) {
							// An existing artifact of another type that is read-only or not
							// writable is kept unchanged in the result.
							if (artifact.getId() != null && !artifact.isA(15) && (!artifact.isWritable() || artifact instanceof ReadOnlyDto)) {
								savedArtifacts.add(artifact);
								continue;
							}

							if (artifact.getId() == null) {
								artifact.setTypeId(15);
								artifact.setProject(item.getProject());
								// A new artifact owned by someone else is taken over by the
								// current user with a fresh creation time; one already owned keeps
								// its creation time if set.
								if (!IdentifiableDto.equals(artifact.getOwner(), currentUser)) {
									artifact.setCreatedAt(modifyDate);
									artifact.setOwner(currentUser);
								} else if (artifact.getCreatedAt() == null) {
									artifact.setCreatedAt(modifyDate);
								}
							}
							artifact.setLastModifiedAt(modifyDate);
							artifact.setLastModifiedBy(currentUser);
							CodeBeamerWikiContext wikiContext = null;
							if (StringUtils.isNotBlank(artifact.getDescription()) && wikiMarkupProcessor.isWikiFormat(artifact.getDescriptionFormat())) {
								wikiContext = new CodeBeamerWikiContext(request, artifact.getProject(), artifact, currentUser);
								artifact.setDescription(wikiMarkupProcessor.processBeforeSaving(request, artifact.getDescription(), wikiContext));
							}
							// A supplied file always renames the artifact; a nameless new comment
							// becomes "Comment-" plus the timestamp in milliseconds.
							if (content != null) {
								artifact.setName(content.getFileName());
							}
							if (artifact.getId() == null) {
								if (StringUtils.isBlank(artifact.getName())) {
									artifact.setName("Comment-" + modifyDate.getTime());
								}
								artifactDao.create(artifact, content);
							} else {
								artifactDao.update(artifact, content);
							}
							if (wikiContext != null) {
								wikiMarkupProcessor.processAfterSaving(request, 80, artifact.getDescription(), wikiContext);
							}
							savedArtifacts.add(artifact);
						}
					}
					if (savedArtifacts.size() > 0) {
						// Null permissions leave artifact permissions unchanged; otherwise every
						// saved artifact gets the same list for this item.
						if (permissions != null) {
							// update permissions
							Map<Integer, Map<Integer, List<AccessPermissionDto>>> modifiedArtifacts = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(savedArtifacts.size());

							for (ArtifactDto artifact : savedArtifacts) {
								modifiedArtifacts.put(artifact.getId(), Collections.singletonMap(item.getId(), permissions));
							}
							artifactDao.setAccessPermissions(modifiedArtifacts);
						}

						TrackerItemDto modifiedItem = EntityCache.getInstance(null).getTrackerItem(item.getId());
						if (modifiedItem != null) {
							// update attachments list
							List<? extends ArtifactDto> oldArtifacts = modifiedItem.getAttachments();
							// Only saved artifacts whose ids are not yet attached are appended; if
							// none are new, the list object stays the same and no item update
							// happens.
							List<? extends ArtifactDto> newArtifacts = oldArtifacts;
							if (oldArtifacts == null || oldArtifacts.size() <= 0) {
								newArtifacts = DtoComparator.IgnoreCase.sort(savedArtifacts);
							} else {
								Map<Integer, ArtifactDto> savedMap = PersistenceUtils.createLookupMap(savedArtifacts);
								for (ArtifactDto oldArtifact : oldArtifacts) {
									savedMap.remove(oldArtifact.getId());
								}
								if (savedMap.size() > 0) {
									List<ArtifactDto> fullList = new ArrayList<ArtifactDto>(oldArtifacts);
									fullList.addAll(savedMap.values());
									newArtifacts = DtoComparator.IgnoreCase.sort(fullList);
								}
							}
							// A changed list is stored on a clone with a history entry for field
							// 88, unless Common.isProxyTransaction() is true.
							if (newArtifacts != oldArtifacts && !Common.isProxyTransaction()) {
								modifiedItem = modifiedItem.clone();

								modifiedItem.setModifiedAt(new Date());
								modifiedItem.setModifier(currentUser);
								modifiedItem.setAttachments(newArtifacts);

								trackerItemDao.update(modifiedItem);
								// store change in history
								trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(modifiedItem, modifiedItem.getVersion(), attachmentFld, TrackerItemPropertyComparator.toString(attachmentFld, oldArtifacts), TrackerItemPropertyComparator.toString(attachmentFld, newArtifacts)));

								return new TrackerItemAttachmentGroup(modifiedItem, savedArtifacts.get(0), null, 1, savedArtifacts);
							} else {
								// permission changed or need indexing
								trackerItemDao.setIndexed(Collections.singletonList(modifiedItem.getId()), false);
								// Without a list change the item is only marked for reindexing,
								// and depth 0 reports an update rather than an addition.
								return new TrackerItemAttachmentGroup(modifiedItem, savedArtifacts.get(0), null, 0, savedArtifacts);
							}
						}
					}
					return null;
				}
			});

			// After commit the cached item and entity type 12 are evicted, the "after" event fires
			// unless NO_NOTIFICATION is set, and the index is refreshed.
			if (attachments != null) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
					session.removeAll(12); // clear them because the operation could change them
				}
				EnumSet<ActionOptions> actionOptions = (actionData != null && (actionData.getData() instanceof EnumSet)) ? (EnumSet<ActionOptions>)actionData.getData() : EnumSet.noneOf(ActionOptions.class);
				// notify listeners
				if (!actionOptions.contains(ActionOptions.NO_NOTIFICATION)) {
					eventMulticaster.fire(attachments.getDepth() > 0 ? AttachmentAdded : AttachmentUpdated, new BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>(false, attachments, permissions, currentUser, remoteAddr, actionData));
				}
				indexer.indexArtifacts(TrackerItemDto.class);
			}
		}
		return attachments;
	}

	/**
	 * Remove given Attachments from the Tracker Item
	 *
	 * @param currentUser
	 *            user who removed the attachments File
	 * @param itemId
	 *            the tracker item id
	 * @param artifacts
	 *            the list of artifact which will be removed
	 * @param actionData
	 *            the action data, with the request and the action options
	 * @return a modified item, if any attachments were removed from item, the unchanged item otherwise
	 * @throws ChangeVetoedException
	 *             in case of the item is not allowed to change because of plugins
	 * @throws AccessRightsException
	 *             in case of missing access in any of created or updated comments
	 */
	public TrackerItemDto removeAttachments(final UserDto currentUser, Integer itemId, final Collection<?> artifacts, final ActionData actionData)
		throws AccessRightsException, ChangeVetoedException {
		// Removes attachments from an item and returns the changed item. When nothing was actually
		// removed, it returns the item unchanged. It returns null when the item has no attachments
		// or no ids were given. Artifacts of type 15 that no other item references any more are
		// deleted as well.
		TrackerItemDto modifiedItem = null;
		if (IdentifiableDto.equals(currentUser, Config.getAnonymousUser())) {
			log.warn("Ignoring removeAttachments() by anonymous user");
			return null;
		}
		Set<Integer> removedAttachmentId = PersistenceUtils.grabIdSet(new Collection[]{artifacts});
		if (currentUser != null && currentUser.getId() != null && itemId != null && removedAttachmentId != null && removedAttachmentId.size() > 0) {
			final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
			// The escalation user acts without a user: permission checks and item permissions are
			// skipped for it.
			UserDto expectedUser = (escalationUserId != null && escalationUserId.equals(currentUser.getId())) ? null : currentUser;
			// check artifact permissions
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(expectedUser);
			final TrackerItemDto item = fieldHandler.getEntityCache().getTrackerItem(itemId);
			if (item == null) {
				final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
				log.warn(errmsg);
				throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), String.valueOf(itemId)));
			}
			if (item.getAttachments() != null) {
				TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
				final TrackerLayoutLabelDto attachmentFld = layout.getField(88);
				Set<String> itemPermissions = (expectedUser != null) ? fieldHandler.getUserItemPermissions(item) : null;
				final List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(removedAttachmentId.size());
				// Only ids actually attached to the item are considered; unknown ids are ignored
				// silently.
				for (ArtifactDto artifact : item.getAttachments()) {
					if (artifact != null && removedAttachmentId.contains(artifact.getId())) {
						// Removal needs access 2 to field 88, plus issue_attachment_edit, or
						// issue_attachment_edit_own for an attachment the user owns.
						if (expectedUser != null && (!fieldHandler.hasAccess(item, layout, attachmentFld, 2) ||
								(!itemPermissions.contains("issue_attachment_edit") && (!IdentifiableDto.equals(artifact.getOwner(), currentUser) || !itemPermissions.contains("issue_attachment_edit_own"))))) {
							final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
							log.warn(errmsg);
							throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), item.toString()));
						} else {
							attachments.add(artifact);
						}
					}
				}
				if (attachments.size() > 0) {
					final String remoteAddr = (request != null) ? request.getRemoteAddr() : null;
					// user has permission, let's check modify events
					String veto = eventMulticaster.fire(AttachmentRemoved, new BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>(true, item, attachments, currentUser, remoteAddr, actionData));
					// A veto from listeners aborts before any change.
					if (veto != null) {
						log.warn("Removing Attachments of [" + item + "] denied: " + veto);
						throw new ChangeVetoedException(veto);
					}

					// try to modify the item
					modifiedItem = doInTransaction(new TransactionCallback<TrackerItemDto>() {
						@Override
						public TrackerItemDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
							// The item is reread inside the transaction, so concurrent attachment
							// changes are taken into account.
							TrackerItemDto modifiedItem = EntityCache.getInstance(null).getTrackerItem(item.getId());
							if (modifiedItem != null) {
								List<? extends ArtifactDto> oldArtifacts = modifiedItem.getAttachments();
								if (oldArtifacts != null && oldArtifacts.size() > 0) {
									// Attachments are matched again by the ids
									// artifactDao.getObjectIds returns for the requested
									// artifacts.
									Set<Integer> objectIds = artifactDao.getObjectIds(PersistenceUtils.grabIdSet(new Collection[]{attachments}));

									// The list is refilled with the attachments actually removed,
									// and those are reported in the "after" event.
									attachments.clear();

									List<ArtifactDto> newArtifacts = new ArrayList<ArtifactDto>(oldArtifacts);
									Iterator<ArtifactDto> iterator = newArtifacts.iterator();
									while (iterator.hasNext()) {
										ArtifactDto artifact = iterator.next();
										if (objectIds.contains(artifact.getId())) {
											attachments.add(artifact);
											iterator.remove();
										}
									}
									// Only a real change stores the clone and a history entry for
									// field 88; otherwise null is returned and nothing is written.
									if (newArtifacts.size() < oldArtifacts.size()) {
										modifiedItem = modifiedItem.clone();

										modifiedItem.setModifiedAt(new Date());
										modifiedItem.setModifier(currentUser);
										modifiedItem.setAttachments(newArtifacts);

										trackerItemDao.update(modifiedItem);
										// store change in history
										trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(modifiedItem, modifiedItem.getVersion(), attachmentFld, TrackerItemPropertyComparator.toString(attachmentFld, oldArtifacts), TrackerItemPropertyComparator.toString(attachmentFld, newArtifacts)));

										// Only artifacts of type 15 that
										// findTrackerItemsByAttachmentId no longer links to any
										// item are deleted; still-shared ones stay.
										objectIds = new HashSet<Integer>(attachments.size());
										// delete removed attachments that are no longer attached to any item
										for (ArtifactDto artifact : attachments) {
											if (artifact.isA(15)) {
												List<Integer> attachedItems = sqlMap.queryForList("findTrackerItemsByAttachmentId", artifact.getId());
												if (attachedItems != null && !attachedItems.isEmpty()) {
													continue;
												}
												objectIds.add(artifact.getId());
											}
										}
										artifactDao.delete(objectIds);

										return modifiedItem;
									}
								}
							}
							return null;
						}
					});

					// Cache evictions, the event and reindexing only happen when the item changed.
					if (modifiedItem != null) {
						SessionCache session = SessionCache.getInstance();
						if (session != null) {
							session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
							session.removeAll(12); // clear them because the operation could change them
						}
						EnumSet<ActionOptions> actionOptions = (actionData != null && (actionData.getData() instanceof EnumSet)) ? (EnumSet<ActionOptions>)actionData.getData() : EnumSet.noneOf(ActionOptions.class);
						// notify listeners
						if (!actionOptions.contains(ActionOptions.NO_NOTIFICATION)) {
							eventMulticaster.fire(AttachmentRemoved, new BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>(false, modifiedItem, attachments, currentUser, remoteAddr, actionData));
						}
						indexer.indexArtifacts(TrackerItemDto.class);
					} else {
						// fall back to item for unchanged attachments
						modifiedItem = item;
					}
				}
			}
		}
		return modifiedItem;
	}

	// Returns the changes that are accepted. Default values restored by restoreDefaultValue
	// replace the plain difference entries. Unless permission checks are skipped, changes to
	// fields the user may not edit are reverted and dropped, and the remaining values are
	// validated. All errors are collected and thrown at once as IllegalArgumentException.
	private List<TrackerItemHistoryEntryDto> verifyModifications(HttpServletRequest request, UserDto user, List<TrackerItemHistoryEntryDto> changes,
            TrackerItemFieldHandler resolver, TrackerItemDto item, TrackerItemDto oldItem, TrackerLayoutDto layout, WorkflowTransitionDto transition,
            boolean skipPermissionCheck) throws AccessRightsException {
		List<TrackerItemHistoryEntryDto> accepted = new ArrayList<TrackerItemHistoryEntryDto>(changes.size()+1);

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			TrackerItemHistoryEntryDto defaultValueChange = restoreDefaultValue(layout, field, item, oldItem, transition, resolver, skipPermissionCheck);
			if (defaultValueChange != null) {
				// The default-value entry replaces an equal difference entry, and it is accepted
				// only if the value really differs from the stored one.
				if (changes.size() > 0) {
					changes.remove(defaultValueChange);
				}
				if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(oldItem), true) != 0) {
					accepted.add(defaultValueChange);
				}
			}
		}

		// Skipping permission checks accepts every difference without validating values or
		// mandatory fields.
		if (skipPermissionCheck) {
			accepted.addAll(changes);
		} else {
			List<String> errors = new ArrayList<String>();
			Set<Integer>  checked = null;
			// After a status change every checkable field is validated, not just the changed ones;
			// checked records which fields were already validated.
			if (!IdentifiableDto.equals(item.getStatus(), oldItem.getStatus())) {
				// status has changed - thus we should check all fields
				checked = new HashSet<Integer>(changes.size());
			}
			// check modified fields and update result collection
			for (TrackerItemHistoryEntryDto modification : changes) {
				TrackerLayoutLabelDto field = modification.getField();
				if (rejectFieldUpdate(oldItem, layout, field, transition, resolver)) {
					// reject any modification to inaccessible field
					log.warn("Rejecting modification of field <" + field + "> from <" + modification.getOldValue() + "> to <" + modification.getNewValue() + "> on item-id: " + item.getId());
					// The rejected field gets the stored value back, so the item written later
					// matches the accepted changes.
					try {
						// reset inaccessible field to old state
						field.setValue(item, field.getValue(oldItem));
					} catch (Exception ex) {
						log.error("Unable to revert change on inaccessible field: " + field, ex);
					}
				} else {
					// Closing the item by a plain edit, without a transition, needs issue_close in
					// the tracker when the resolver acts for a user.
					if (field!=null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && item.isClosed() && transition==null
							&& resolver.getUser()!=null && !resolver.getEntityCache().getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId()).contains("issue_close")) {
						throw new AccessRightsException(getText(request, "issue.close.permission.denied", "User {0} has no permission to close {1}", resolver.getUser().getName(), item));
					}
					checkFieldValue(request, user, item, oldItem, field, transition, errors);
					accepted.add(modification);
				}
				if (checked!=null && field!=null && field.getId()!=null) {
					// remember to skip this field in next check - otherwise we'll check it again below
					checked.add(field.getId());
				}
			}

			// check mandatory fields, and on status change all fields not checked above
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				// Only fields that take part in comparison are validated here; required fields
				// must hold a value.
				if (TrackerItemPropertyComparator.doCompare(field)) {
					if (Boolean.TRUE.equals(field.getRequired()) && DtoComparator.CaseSensitive.compare(field.getValue(item), null)==0) {
						errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR())));
					}
					if (checked!=null && !checked.contains(field.getId())) {
						checkFieldValue(request, user, item, oldItem, field, transition, errors);
					}
				}
			}

			if (errors.size()>0) {
				throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
			}
		}
		return accepted;
	}

	// Applies a field's default value when the user may not be left to set it. That covers an
	// empty field that is required or not writable by the user, and, for a new item, a field the
	// user may not set. It returns a history entry for the old and new value, with version old+1,
	// or 1 for a new item. It returns null when nothing applied or setting failed.
	private TrackerItemHistoryEntryDto restoreDefaultValue(TrackerLayoutDto layout, TrackerLayoutLabelDto field, TrackerItemDto item, TrackerItemDto oldItem,
            WorkflowTransitionDto transition, TrackerItemFieldHandler resolver, boolean skipPermissionCheck) {
		TrackerItemHistoryEntryDto diff = null;
		// Only checkable, updateable fields that have a non-blank default value qualify.
		if (TrackerItemFieldHandler.doCheck(field, false)
				  && isUpdateable(oldItem, field)
				  && StringUtils.isNotBlank(field.getDefaultValue())) {
			Object currentValue = field.getValue(item);
			boolean valueIsNull = DtoComparator.CaseSensitive.compare(currentValue, null)==0;
			if (valueIsNull && (Boolean.TRUE.equals(field.getRequired()) || (!skipPermissionCheck && !resolver.hasAccess(item, layout, field, 2)))
				|| (oldItem==null && !skipPermissionCheck && rejectFieldUpdate(item, layout, field, transition, resolver))) {
				// set the default value for empty fields that are required or not editable by the user,
				// and on new items (no old item) for fields the user may not set
				try {
					Object defaultValue = getDefaultValue(item, field, resolver);
					// The value is only written when it differs from the default, yet the history
					// entry is still returned so callers treat the field as settled.
					if (DtoComparator.CaseSensitive.compare(currentValue, defaultValue, true)!=0) {
						field.setValue(item, defaultValue);
						if (log.isDebugEnabled()) {
							log.debug("Changed " + item + " field <" + field + "> value from <" + currentValue + "> to default value <" + defaultValue + ">");
						}
					}
					diff = new TrackerItemHistoryEntryDto(item, (oldItem!=null ? oldItem.getVersion() : 0)+1, field,
							StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, field.getValue(oldItem))),
							StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, defaultValue)));
				} catch (Throwable ex) {
					log.error("Unable to (re-)set default value for field: " + field, ex);
				}
			}
		}
		return diff;
	}

	// Returns the field's value from the item's history in the previous status. The string "null"
	// is passed as the lookup's fallback and compared afterwards, so an unfound value yields the
	// current value instead. During a transition the current value is returned directly.
	public Object getLastFieldValueInPreviousStatus(TrackerItemDto item, TrackerLayoutLabelDto field, WorkflowTransitionDto transition,
			TrackerItemFieldHandler resolver) {
		Object result = null;
		if (item != null && field != null) {
			if (transition == null) {
				String lastHistoricValue = trackerItemHistoryDao.findLastFieldValueInPreviousStatus(item.getId(), field.getId(), "null");
				if ("null".equals(lastHistoricValue)) {
					// no historic value found, return the current value
					result = field.getValue(item);
				} else {
					// historic value found, return the decoded value
					result = resolver.decodeFieldValue(field, lastHistoricValue);
				}
			} else {
				/* this is a transition submit - return current (original value) */
				result = field.getValue(item);
			}
		}
		return result;
	}

	// Default values naming roles are mapped through a RoleMapper to the roles of the item's
	// project.
	public Object getDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemFieldHandler resolver) {
		Object defaultValue = null;
		if (item!=null && field!=null && resolver!=null) {
			defaultValue = resolver.getDefaultValue(field);
			if (item.getTracker()!=null && containsRoles(defaultValue)) {
				defaultValue = checkRoles(new RoleMapper(item.getTracker().getProject().getId()), defaultValue);
			}
		}
		return defaultValue;
	}

	// Writes the default value; force also writes a null default. User-defined fields store
	// strings: input type 3 is formatted as a GMT date-time, anything else uses toString. Failures
	// are only logged.
	public void setDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, boolean force, TrackerItemFieldHandler resolver) {
		Object defaultValue = getDefaultValue(item, field, resolver);
		if (force || defaultValue!=null) {
			try {
				if (defaultValue!=null && field.isUserDefined() && !(defaultValue instanceof String)) {
					if (field.getInputType()==3) {
						defaultValue = TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)defaultValue);
					} else {
						defaultValue = defaultValue.toString();
					}
				}
				field.setValue(item, defaultValue);
			} catch (Throwable ex) {
				log.error("Setting <" + field + "> default value <" + defaultValue + "> failed", ex);
			}
		}
	}

	// True for a RoleDto, or for a collection that contains one at any nesting depth.
	public boolean containsRoles(Object tocheck) {
		if (tocheck != null) {
			if (tocheck instanceof RoleDto) {
				return true;
			}
			if (tocheck instanceof Collection) {
				for (Iterator it = ((Collection) tocheck).iterator(); it.hasNext();) {
					if (containsRoles(it.next())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// Maps roles to the mapper's project. A single role returns its mapped role, possibly null. A
	// list is changed in place: roles are replaced, unmapped ones removed, and other elements
	// kept, so [roleA, user, roleB] with roleB unmapped becomes [mappedA, user].
	public Object checkRoles(RoleMapper mapper, Object tocheck) {
		if (mapper!=null && tocheck!=null) {
			if (tocheck instanceof RoleDto) {
				return mapper.getRole((RoleDto)tocheck);
			} else if (tocheck instanceof List) {
				for (ListIterator it=((List)tocheck).listIterator(); it.hasNext(); ) {
					Object checked = checkRoles(mapper, it.next());
					if (checked!=null) {
						it.set(checked);
					} else {
						it.remove();
					}
				}
			}
		}
		return tocheck;
	}

	// Returns true when a change of this field must be rejected. That happens only when the user
	// lacks access 2 to the field and doCheck selects the field. A null field is never rejected.
	protected boolean rejectFieldUpdate(TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) {
		if (field!=null) {
			if (!resolver.hasAccess(item, layout, field, 2)) {
				// user has no edit access to this field
				if (isUpdateable(item, field)) {
					// During a transition the status field and the transition's own field updates
					// are accepted even without field access.
					if (transition!=null) {
						// ignore rejection of fields allowed to be updated in current workflow transition
						if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
							return false;
						}
						if (transition.getFieldUpdates()!=null && transition.getFieldUpdates().contains(field)) {
							return false;
						}
					}
					// accept distributed fields whose value equals the value distributed from the parent
					if (item.getParent()!=null && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && field.getDistributionRuleId()!=null) {
						// A child's distributed field is accepted when its value equals what the
						// parent's rule would distribute to a blank item.
						DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
						if (rule!=null) {
							try {
								TrackerItemDto check = new TrackerItemDto();
								rule.distribute(item.getParentItem(), field, Collections.singletonList(check));
								if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(check))==0) {
									return false;
								}
							} catch (Throwable ex) {
								// distribution failed - fall through to rejection check
							}
						}
					}
				}
				return TrackerItemFieldHandler.doCheck(field, true);
			}
		}
		return false;
	}

	// Validates a field's value and appends localized errors. Checks cover the minimum and maximum
	// bounds, the allowed-value filter, and the two-man rule for fields whose flags are greater
	// than zero. Formula fields, aggregated items and empty values are not checked.
	protected void checkFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerItemDto oldValue, TrackerLayoutLabelDto field,
			WorkflowTransitionDto transition, List<String> errors) {
		if (field!=null && field.getFormula()==null && !item.isAggregated()) {
			Object value = field.getValue(item);
			if (DtoComparator.CaseSensitive.compare(value, null)!=0) {
				// Bounds are decoded by the field's input type; a bound that cannot be decoded is
				// only logged, and the value passes.
				if (StringUtils.isNotBlank(field.getMinValue())) {
					try {
						Comparable minValue = TrackerLayoutLabelDto.decodeString(user, field.getMinValue(), field.getInputType());
						if (minValue.compareTo(value)>0) {
							errors.add(getText(request, "issue.field.value.too.small", "{0} value is smaller than required minimum {1}", getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR()), field.getMinValue()));
						}
					} catch (Throwable ex) {
						log.warn("Field <" + field + "> has invalid minimum value <" + field.getMinValue() + ">", ex);
					}
				}
				if (StringUtils.isNotBlank(field.getMaxValue())) {
					try {
						Comparable maxValue = TrackerLayoutLabelDto.decodeString(user, field.getMaxValue(), field.getInputType());
						if (maxValue.compareTo(value)<0) {
							errors.add(getText(request, "issue.field.value.too.large", "{0} value is larger than allowed maximum {1}", getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR()), field.getMaxValue()));
						}
					} catch (Throwable ex) {
						log.warn("Field <" + field + "> has invalid maximum value <" + field.getMaxValue() + ">", ex);
					}
				}
				// Positive flags mark the field as exclusive, which enables the two-man rule
				// below.
				boolean exclusive = field.getFlags()!=null && field.getFlags()>0;
				if (StringUtils.isNotBlank(field.getFilter()) || exclusive) {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
					List<String> violations = new ArrayList<String>(4);
					if (StringUtils.isNotBlank(field.getFilter())) {
						try {
							if (field.isChoiceField()) {
								// The filter is decoded into the allowed choice values, with roles
								// mapped to the item's project.
								List<? extends NamedDto> subset = resolver.decodeChoiceValues(field, field.getFilter());
								if (subset!=null) {
									if (item.getTracker()!=null && containsRoles(subset)) {
										subset = (List)checkRoles(new RoleMapper(item.getTracker().getProject().getId()), subset);
									}
									if (field.isUserReferenceField()) {
										if (value instanceof UserDto) {
											UserDto member = (UserDto)value;
											// A user value passes when the resolver finds it in
											// the allowed list.
											if (!resolver.isUserInList(member, item, subset)) {
												violations.add(
														getText(request, "issue.member.not.in.list", "User {0} is not in ({1})",
																member, getNames(request, subset, true)));
											}
										} else if (value instanceof RoleDto) {
											// roles are not allowed under the 2-man-rule
											RoleDto role = (RoleDto)value;
											// Roles never satisfy an exclusive field; otherwise a
											// role must be in the allowed list.
											if (exclusive) {
												violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule",
														getText(request, "role."+role.getName()+".label", role.getDescription())));
											} else if (!subset.contains(value)) {
												violations.add(getText(request, "issue.role.not.in.list", "Role {0} is not in ({1})",
														getText(request, "role."+role.getName()+".label", role.getDescription()), getNames(request, subset, true)));
											}
										} else if (value instanceof List) {
											for (NamedDto principal : (List<NamedDto>)value) {
												if (principal instanceof RoleDto) {
													// roles are not allowed under the 2-man-rule
													RoleDto role = (RoleDto)principal;
													if (exclusive) {
														violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule",
																getText(request, "role."+role.getName()+".label", role.getDescription())));
													} else if (!subset.contains(principal)) {
														violations.add(getText(request, "issue.role.not.in.list", "Role {0} is not in ({1})",
																getText(request, "role."+role.getName()+".label", role.getDescription()), getNames(request, subset, true)));
													}
												} else if (principal instanceof UserDto) {
													UserDto member = (UserDto)principal;
													if (!resolver.isUserInList(member, item, subset)) {
														violations.add(
																getText(request, "issue.member.not.in.list", "User {0} is not in ({1})",
																		member, getNames(request, subset, true)));
													}
												} else {
													violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", principal));
												}
											}
										} else {
											violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", value));
										}
									} else if (field.isForeignKey()) {
										if (!subset.contains(value)) {
											violations.add(getText(request, "issue.value.not.in.list", "{0} is not in ({1})", value, getNames(request, subset, true)));
										}
									} else {
										// Other choice values are lists, and every non-null
										// element missing from the allowed list is reported
										// together.
										List<? extends NamedDto> values = (List)value;
										if (values!=null && values.size()>0) {
											List<NamedDto> invalid = new ArrayList<NamedDto>(values.size());
											for (NamedDto check : values) {
												if (check!=null && !subset.contains(check)) {
													invalid.add(check);
												}
											}
											if (invalid.size()>0) {
												violations.add(getText(request, "issue.values.not.in.list", "({0}) not in ({1})",
														getNames(request, invalid, true), getNames(request, subset, true)));
											}
										}
									}
								}
							}
						} catch (Throwable ex) {
							log.warn("Field <" + field + "> has invalid filter <" + field.getFilter() + ">", ex);
						}
					}
					// The two-man rule is only checked when the filter raised no violation; the
					// previous-status value of the field becomes the excluded value.
					if (violations.isEmpty() && exclusive) {
						// two man rule
						Object excluded = getLastFieldValueInPreviousStatus(oldValue, field, transition, resolver);
						if (excluded!=null) {
							// A foreign-key field must hold a different value than in the previous
							// status.
							if (field.isForeignKey()) {
								if (excluded.equals(value)) {
									violations.add(getText(request, "issue.2-man-rule.value.must.change", "According to Tow-man rule, the value must change"));
								}
							} else if (field.isChoiceField()) {
								List<? extends NamedDto> excludedList = (List)excluded;
								if (excludedList.size()>0) {
									List<NamedDto> invalid = new ArrayList<NamedDto>(excludedList.size());
									for (NamedDto check : (List<NamedDto>)value) {
										if (check!=null) {
											// Under the two-man rule roles are always rejected,
											// and users found in the previous-status list are
											// invalid; other choice values are compared directly.
											if (field.isUserReferenceField()) {
												if (check instanceof RoleDto) {
													RoleDto role = (RoleDto)check;
													violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule",
															getText(request, "role."+role.getName()+".label", role.getDescription())));
												} else if (check instanceof UserDto) {
													UserDto member = (UserDto)check;
													if (resolver.isUserInList(member, item, excludedList)) {
														invalid.add(check);
													}
												} else {
													violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", check));
												}
											} else if (excludedList.contains(check)) {
												invalid.add(check);
											}
										}
									}
									if (invalid.size()>0) {
										violations.add(getText(request,
												(invalid.size()==1 ? "issue.2-man-rule.value.invalid.member" : "issue.2-man-rule.value.invalid.members"),
												"According to Tow-man rule, the members ({0}) are not longer allowed", getNames(request, invalid, true)));
									}
								}
							}
						}
					}
					// All violations of the field are reported as one error, prefixed with the
					// field's localized label.
					if (violations.size()>0) {
						errors.add(getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR()) + ": " + StringUtils.join(violations, ", "));
						violations.clear();
					}
				}
			}
		}
	}

	// Joins names with ", ", skipping null entries and those without a name. Roles use their
	// localized label, falling back to their description. enclose adds single quotes, giving "'a',
	// 'b'". An empty or null collection gives "".
	public String getNames(HttpServletRequest request, Collection<? extends NamedDto> objs, boolean enclose) {
		if (objs!=null && objs.size()>0) {
			StringBuilder buf = new StringBuilder(objs.size()*40);
			boolean first = true;
			for (NamedDto obj : objs) {
				if (obj!=null && obj.getName()!=null) {
					String name = obj.getName();
					if (obj instanceof RoleDto) {
						RoleDto role = (RoleDto)obj;
						name = getText(request, "role."+role.getName()+".label", role.getDescription());
					}
					if (first) {
						first = false;
					} else {
						buf.append(", ");
					}
					if (enclose) {
						buf.append('\'').append(name).append('\'');
					} else {
						buf.append(name);
					}
				}
			}
			return buf.toString();
		}
		return "";
	}

	// A formula field is never updateable. An aggregated field is locked only when it has no
	// distribution rule, the item is saved and has children, and the rule engine knows the
	// aggregation rule; a new item or a leaf can always be edited.
	public boolean isUpdateable(TrackerItemDto item, TrackerLayoutLabelDto field) {
		return field!=null && field.getFormula()==null && (field.getAggregationRuleId()==null || field.getDistributionRuleId()!=null || item==null || item.getId()==null || item.getChildren()==null || item.getChildren().size()<=0 || ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId())==null);
	}

	// A null user or item is returned unchanged without filtering.
	public TrackerItemDto applyPropertyLevelSecurity(UserDto user, TrackerItemDto item) {
		if (user!=null && item!=null) {
			item = TrackerItemFieldHandler.getInstance(user).applyPropertyLevelSecurity(item);
		}
		return item;
	}

	public List<TrackerItemDto> applyPropertyLevelSecurity(UserDto user, List<TrackerItemDto> items) {
		if (user!=null && items!=null && items.size()>0) {
			items = TrackerItemFieldHandler.getInstance(user).applyPropertyLevelSecurity(items);
		}
		return items;
	}

	// References are filtered in place by the user's field handler.
	public void applyPropertyLevelSecurity(UserDto user, Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs) {
		if (user!=null && itemRefs!=null && itemRefs.size()>0) {
			TrackerItemFieldHandler.getInstance(user).applyPropertyLevelSecurity(itemRefs);
		}
	}

	/**
	 * Checks whether a list of tracker items can be moved under the specified parent item in a tracker and
	 * returns the list of changes which would occur during the move operation if it was to happen.
	 *
	 * @param user either a session user whose permissions or a permission to override permissions should be used
	 * @param tracker the target tracker (only id and type needs to be initialized if parent is not null)
	 * @param parent the optional parent item under which the items should be moved
	 * @param items the list of tracker items to move (only id and tracker is needed and potentially version)
	 * @return A list of delta change descriptors which will occur on the moved items
	 */
	public List<TrackerItemHistoryEntryDto> prepareMove(UserDto user, TrackerDto tracker, TrackerItemDto parent, Collection<TrackerItemDto> items) {
		// Checks a move and returns the history entries it would cause, changing the given items
		// in place to the new parent and tracker. Null, unsaved and vanished items are removed
		// from the collection. Moving between a configuration and a normal tracker throws. An
		// empty immutable list means nothing would change.
		List<TrackerItemHistoryEntryDto> changes = Collections.emptyList();

		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
			// A parent without full tracker type information is reloaded, so the category check
			// below sees the real type.
			if (tracker == null || tracker.getId() == null || tracker.getType() == null || tracker.getType().getId() == null) {
				parent = trackerItemDao.findById(user, parent.getId());
				if (parent != null) {
					tracker = parent.getTracker();
				}
			}
		} else if (tracker != null && tracker.getId() != null && (tracker.getType() == null || tracker.getType().getId() == null)) {
			tracker = trackerDao.findById(user, tracker.getId());
		}

		if (tracker != null) {
			if (items != null && items.size() > 0) {
				Iterator<TrackerItemDto> it = items.iterator();
				while (it.hasNext()) {
					TrackerItemDto item = it.next();
					if (item == null || item.getId() == null) {
						it.remove();
						continue;
					}

					TrackerDto oldTracker = item.getTracker();
					// Items lacking tracker type information are reloaded with the user's rights;
					// an invisible one is dropped from the collection.
					if (oldTracker == null || oldTracker.getId() == null || oldTracker.getType() == null || oldTracker.getType().getId() == null) {
						item = trackerItemDao.findById(user, item.getId());
						if (item == null) {
							it.remove();
							continue;
						}

						oldTracker = item.getTracker();
					}

					if (oldTracker.isCategory() != tracker.isCategory()) {
						throw new IllegalArgumentException("Cannot move " + item.getInterwikiLink() + " to " + tracker.getInterwikiLink());
					}

					if (!IdentifiableDto.equals(parent, item.getParent())) {
						if (changes.isEmpty()) {
							// Create the change list only if there is something to move
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}

						// Parent changes are recorded under field 76 with interwiki links; version
						// + 1 is the version the move will create.
						changes.add(new TrackerItemHistoryEntryDto(item, item.getVersion() + 1, new TrackerLayoutLabelDto(76), item.getParent() == null ? null : item.getParentItem().getInterwikiLink(), parent == null ? null : parent.getInterwikiLink()));
						item.setParent(parent);
					}

					if (!IdentifiableDto.equals(tracker, oldTracker)) {
						if (changes.isEmpty()) {
							// Create the change list only if there is something to move
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}

						// A tracker change is recorded under field 1, plus field 72 when the
						// project changes as well.
						changes.add(new TrackerItemHistoryEntryDto(item, item.getVersion() + 1, new TrackerLayoutLabelDto(1), oldTracker.getInterwikiLink(), tracker.getInterwikiLink()));
						item.setTracker(tracker);

						if (!IdentifiableDto.equals(tracker.getProject(), oldTracker.getProject())) {
							changes.add(new TrackerItemHistoryEntryDto(item, item.getVersion() + 1, new TrackerLayoutLabelDto(72), oldTracker.getProject().getInterwikiLink(), tracker.getProject().getInterwikiLink()));
						}
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Invalid target tracker");
		}

		return changes;
	}

	/**
	 * Recursively collects all items to transfer from the specified list of items and their children,
	 * and put them to the result map with their id.
	 *
	 * @param items the list top-level tracker item, whose children to be collected
	 * @param result the map to put the items into, keys are item ids, values are items themselves
	 */
	private void collectItemsToTransfer(final List<TrackerItemDto> items, final Map<Integer, TrackerItemDto> result) {
		// Adds each item and all its descendants, loaded through the DAO, to the map keyed by id;
		// an item reached twice simply overwrites its own entry.
		if (items != null && items.size() > 0) {
			for (TrackerItemDto item : items) {
				result.put(item.getId(), item);
				if (item.getChildren() != null && !item.getChildren().isEmpty()) {
					collectItemsToTransfer(trackerItemDao.findSubItems(null, item), result);
				}
			}
		}
	}

	/**
	 * Copies or move a list of items within the target tracker specified by user under the
	 * specified parent at the specified position.
	 *
	 * @param user either a session user whose permissions or a permission to override permissions should be used
	 * @param tracker the target tracker
	 * @param parent the optional parent item under which the items will be transferred
	 * @param position the optional position defining where the items should be inserted
	 * @param isMove whether the items should be moved instead of copied
	 * @param items the list of items to transfer, looked up in itemMap by their id
	 *
	 * @return a mapping between the original items and the transferred ones
	 */
	private Map<TrackerItemDto, TrackerItemDto> transferItems(UserDto user, TrackerDto tracker, TrackerItemDto parent, Position position, boolean isMove,
			List<TrackerItemDto> items, Map<Integer, TrackerItemDto> itemMap, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, RoleMapper roleMapper) {
		// Transfers one level of items and recurses into their children. It returns a map from
		// each item of this level to its transferred or, if unchanged, original version. Any
		// exception is logged, and then an empty map is returned for this level.
		Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();

		if (items == null || items.size() <= 0) {
			return result;
		}

		result = new HashMap<TrackerItemDto, TrackerItemDto>(items.size());

		// Moved items lose their in-memory timers; schedule at the end rebuilds their stored
		// entries.
		if (isMove && escalationLoader != null) {
			escalationLoader.cancelAll(PersistenceUtils.grabIds(items));
		}

		Map<Integer, Integer> ordinals = Collections.emptyMap();
		if (position != null) {
			// Ordinals are computed for the top-level items at the requested position; for sibling
			// positions the new parent is the destination's parent.
			ordinals = trackerItemDao.getOrdinals(tracker, parent, position, items);
			if (parent != null && position != Position.Child) {
				parent = parent.getParentItem();
			}
		}

		for (TrackerItemDto item : items) {
			// Each item is replaced by its full version from the id map, so the children and
			// fields come from the freshly loaded data.
			TrackerItemDto source = itemMap.get(item.getId());
			if (source == null) {
				log.warn(item + " not found in itemMap");
				continue;
			}
			item = source;

			try {
				TrackerItemDto newItem = copyProperties(user, item, tracker, parent, ordinals.get(item.getId()), fieldMapping, roleMapper, isMove);

				// Children go under the new item without a position, so they keep no explicit
				// ordinal.
				if (newItem != null) {
					// Transfer the sub-items under the transferred item
					transferItems(user, tracker, newItem, null, isMove, item.getChildren(), itemMap, fieldMapping, roleMapper);
				} else {
					// If nothing has been changed, keep the original item
					newItem = item;
				}

				result.put(item, newItem);
			} catch (Exception ex) {
				// The failure stops this level only; rows written earlier remain in the caller's
				// transaction.
				log.error(ex.getMessage(), ex);
				return Collections.emptyMap();
			}
		}

		// Schedule the escalations for the transferred items
		schedule(tracker.getId(), result.values(), isMove);

		return result;
	}

	/**
	 * Copy or move properties of item to a newly initialized item whose properties derive from item.
	 *
	 * @param user either a session user whose permissions or a permission to override permissions should be used
	 * @param item the source item to derive properties from
	 * @param tracker the target tracker
	 * @param parent the optional parent item under which the item should be transferred
	 * @param ordinal the optional ordinal value where the item will be inserted
	 * @param fieldMapping can be used to map field from source items to the field values in the target items if they differ
	 * @param isMove whether the item should be moved instead of copied
	 *
	 * @return the transferred item, or null if nothing had to be changed
	 */
	private TrackerItemDto copyProperties(UserDto user, TrackerItemDto item, TrackerDto tracker, TrackerItemDto parent, Integer ordinal,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, RoleMapper roleMapper, boolean isMove) {
		// Produces the transferred item for one source item. A move that changes neither tracker
		// nor parent only updates the ordinal, and returns null without one. Same-tracker
		// transfers clone the item, while cross-tracker transfers build a new item from the field
		// mapping. Moves keep id and version; copies are inserted as new items linked by a "Copy
		// of" association.
		TrackerItemDto newItem = null;

		if (isMove && IdentifiableDto.equals(tracker, item.getTracker()) && IdentifiableDto.equals(parent, item.getParent())) {
			// In case of move when there is no effective difference, only the ordinal is updated
			if (ordinal != null) {
				// Move the item within the tracker
				newItem = new TrackerItemDto(item.getId());
				newItem.setOrdinal(ordinal);
				trackerItemDao.updateOrdinal(newItem);
			}
		} else {
			if (IdentifiableDto.equals(tracker, item.getTracker())) {
				newItem = item.clone();
			} else {
				newItem = new TrackerItemDto();
				newItem.setTracker(tracker);

				// Only mapped fields reach a new tracker; description, its format and the
				// attachment list are copied as they are.
				for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> field : fieldMapping.entrySet()) {
					copyFieldValue(item, field.getKey(), newItem, field.getValue(), roleMapper);
				}

				newItem.setDescription(item.getDescription());
				newItem.setDescriptionFormat(item.getDescriptionFormat());
				newItem.setAttachments(item.getAttachments());
			}

			newItem.setTracker(tracker);
			newItem.setParent(parent);
			if (ordinal != null) {
				newItem.setOrdinal(ordinal);
			}

			if (isMove) {
				newItem.setId(item.getId());
				newItem.setVersion(item.getVersion());

				// prepareMove recreates the history of the move and changes the source item in
				// place; the row is only written when there are changes.
				List<TrackerItemHistoryEntryDto> changes = prepareMove(user, tracker, parent, Collections.singletonList(item)); // Recreate the details of the move
				if (changes != null && changes.size() > 0) {
					newItem.setModifier(user);
					newItem.setModifiedAt(null);

					trackerItemDao.update(newItem);

					trackerItemHistoryDao.create(changes);
				}
			} else {
				// A copy gets a new id, the current user as submitter and a fresh submission time
				// from the DAO's create.
				newItem.setId(null);
				newItem.setVersion(null);
				newItem.setSubmitter(user);
				newItem.setSubmittedAt(null);

				trackerItemDao.create(newItem);

				if (!user.equals(item.getSubmitter())) {
					List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
					// When the submitter changes, history entries record the old and new submitter
					// ids under field 6 and the submission times under field 4.
					changes.add(new TrackerItemHistoryEntryDto(newItem, newItem.getVersion(), new TrackerLayoutLabelDto(6), item.getSubmitter().getId().toString(), user.getId().toString()));
					changes.add(new TrackerItemHistoryEntryDto(newItem, newItem.getVersion(), new TrackerLayoutLabelDto(4), TrackerLayoutLabelDto.getGMTDateTimeFormat().format(item.getSubmittedAt()), TrackerLayoutLabelDto.getGMTDateTimeFormat().format(newItem.getSubmittedAt())));

					trackerItemHistoryDao.create(changes);
				}

				AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>(newItem, item);
				association.setSubmitter(user);
				association.setTypeId(AssociationTypeDto.RELATED);
				association.setDescription("Copy of");

				associationDao.create(association);

				// Besides the "Copy of" link, all associations of the original are copied to the
				// new item.
				associationDao.copyAll(association.getFrom(), association.getTo());
			}

			// Notifications and attachment permissions are migrated for copies and for moves into
			// another tracker; a move deletes the old notification settings first.
			if (!isMove || !IdentifiableDto.equals(tracker, item.getTracker())) {
				List<TrackerNotificationDto> notifications = trackerDao.findItemNotificationConfig(item, null, false);
				if (notifications != null && notifications.size() > 0) {
					// Check if the notifications need to be moved or only copied
					if (isMove) {
						// Delete the old tracker item notifications
						trackerDao.deleteNotificationConfig(notifications);
					}

					// Duplicate the notifications for the new tracker item
					checkNotifications(newItem, notifications, roleMapper);
				}

				List<? extends ArtifactDto> attachments = item.getAttachments();
				if (attachments != null && attachments.size() > 0) {
					// Migrate access permissions for attachments
					AclCache acl = EntityCache.getInstance(user).getAclCache();

					// Prefetch all access permission for faster processing
					acl.getObjectAccessPermissions(PersistenceUtils.grabIdSet(attachments));

					// Permissions are migrated per attachment for the new item. Role permissions
					// are mapped into the target project when a mapper exists. Field permissions
					// are mapped through the field mapping unless their field is in
					// notMapableFields, and unmapped ones are dropped.
					Map<Integer, Map<Integer, List<AccessPermissionDto>>> migratedPerms = new HashMap<Integer, Map<Integer,List<AccessPermissionDto>>>(attachments.size());
					for (ArtifactDto attachment : attachments) {
						List<AccessPermissionDto> permissions = acl.getObjectAccessPermissions(attachment.getId(), item.getId());
						if (permissions == null || permissions.size() <= 0) {
							continue;
						}

						List<AccessPermissionDto> migrated = new ArrayList<AccessPermissionDto>(permissions.size());
						for (AccessPermissionDto permission : permissions) {
							if (permission.getRoleId() != null) {
								if (roleMapper != null) {
									RoleDto role = roleMapper.getRole(permission.getRoleId());
									if (role != null) {
										migrated.add(new AccessPermissionDto(role, permission.getAccess()));
									}
								} else {
									migrated.add(permission);
								}
							} else if (permission.getFieldId() != null) {
								Integer fieldId = permission.getFieldId();

								if (TrackerLayoutLabelDto.notMapableFields.contains(fieldId)) {
									// Some fields cannot be mapped, just copy
									migrated.add(permission);
								} else {
									TrackerLayoutLabelDto targetField = fieldMapping.get(new TrackerLayoutLabelDto(fieldId.intValue()));
									if (targetField != null) {
										migrated.add(new AccessPermissionDto(null, targetField.getId(), permission.getAccess()));
									}
								}
							}
						}

						migratedPerms.put(attachment.getId(), Collections.singletonMap(newItem.getId(), migrated));
					}

					artifactDao.setAccessPermissions(migratedPerms);
				}
			}
		}

		return newItem;
	}

	/**
	 * Copies field value form one tracker item (source) to another tracker item (destination).
	 *
	 * @param sourceItem the source item
	 * @param sourceField the source field from the source item
	 * @param destinationItem the destination item
	 * @param destinationField the destination field from the destination item
	 * @param roleMapper role mapper service
	 *
	 */
	private void copyFieldValue(TrackerItemDto sourceItem, TrackerLayoutLabelDto sourceField, TrackerItemDto destinationItem, TrackerLayoutLabelDto destinationField, RoleMapper roleMapper) {
		// Copies one field value into another field. Choice options are mapped to the destination
		// tracker's options. List elements are mapped one by one, with roles remapped, and nulls
		// dropped. An empty list passes through unchanged. Failures of setValue are logged and the
		// field stays unset.
		if (sourceField == null || destinationField == null) {
			return;
		}

		Object value = sourceField.getValue(sourceItem);
		if (log.isTraceEnabled()) {
			log.debug("Copying <" + value + "> from field <" + sourceField + "> to field <" + destinationField + ">");
		}

		if (value != null) {
			if (value instanceof TrackerChoiceOptionDto) {
				value = processChoiceOption(destinationItem.getTracker(), destinationField, (TrackerChoiceOptionDto)value);
			} else if (value instanceof List) {
				List<?> sourceValues = (List<?>)value;
				if (!sourceValues.isEmpty()) {
					List<Object> targetValues = new ArrayList<Object>(sourceValues.size());
					for (Object object : sourceValues) {
						if (object instanceof TrackerChoiceOptionDto) {
							object = processChoiceOption(destinationItem.getTracker(), destinationField, (TrackerChoiceOptionDto)object);
						} else {
							object = checkRoles(roleMapper, object);
						}

						if (object != null) {
							targetValues.add(object); //filter out possible null values
						}
					}

					value = targetValues;
				}
			}
		}

		try {
			destinationField.setValue(destinationItem, value);
		} catch (Throwable ex) {
			log.warn("Copying <" + value + "> from field <" + sourceField + "> to field <" + destinationField + "> failed", ex);
		}
	}

	/**
	 * Maps specified giver option from the source tracker to the destination tracker.
	 * The option is looked up first by its lowercase name, then by its id.
	 *
	 * @param trackerDto configured tracker (as destination)
	 * @param destinationField a field, in where the source option is applied (as destination)
	 * @param choiceOptionDto choice option candidate
	 * @return null if no matching option is found
	 */
	private TrackerChoiceOptionDto processChoiceOption(TrackerDto trackerDto, TrackerLayoutLabelDto destinationField, TrackerChoiceOptionDto choiceOptionDto) {
		// Finds the destination option by lower-cased name first, then by the source option's id;
		// it needs both id and name, and returns null if neither lookup matches.
		TrackerChoiceOptionDto result = null;

		if (choiceOptionDto.getId() != null && StringUtils.isNotBlank(choiceOptionDto.getName())) {
			Map<Object, TrackerChoiceOptionDto> trackerOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(trackerDto).get(destinationField.getId());
			if (trackerOptions != null) {
				//Try to find the destination option by the name
				result = trackerOptions.get(choiceOptionDto.getName().toLowerCase());

				// If not found, try to find by the id
				if (result == null) {
					result = trackerOptions.get(choiceOptionDto.getId());
				}
			}
		}

		return result;
	}

	/**
	 * Ensures all notifications are valid and duplicate them for the new tracker item.
	 *
	 * @param newItem the new tracker item
	 * @param notifications the list of duplicated notification for the old tracker item
	 */
	private void checkNotifications(TrackerItemDto newItem, List<TrackerNotificationDto> notifications, RoleMapper roleMapper) {
		// Reattaches the notifications to the new item and saves them. User notifications are kept
		// only when that user may view issues in the new tracker. Role notifications are remapped
		// when a RoleMapper exists, and dropped when no role matches.
		GroupDto trackerGroup = new GroupDto(null, 3, newItem.getTracker().getId());
		if (ISSUE_VIEW_PERMISSIONS == null) {
			ISSUE_VIEW_PERMISSIONS = Collections.unmodifiableList(PersistenceUtils.createList(
					Acl.findPermission("issue_view"),
					Acl.findPermission("issue_view_not_own")));
		}

		Iterator<TrackerNotificationDto> it = notifications.iterator();
		while (it.hasNext()) {
			TrackerNotificationDto notification = it.next();
			notification.setTrackerItem(newItem);

			// Check for permissions if there is a user assigned
			if (notification.getUser() != null) {
				if (!Acl.hasUserPermission(notification.getUser(), ISSUE_VIEW_PERMISSIONS, trackerGroup)) {
					it.remove();
				}
			} else if (notification.getRole() != null && roleMapper != null) {
				RoleDto role = roleMapper.getRole(notification.getRole());
				if (role != null) {
					notification.setRole(role);
				} else {
					it.remove();
				}
			}
		}

		trackerDao.setNotificationConfig(notifications);
	}

	/**
	 * Loads all issues referencing a version.
	 */
	public List<TrackerItemDto> findTrackerItemsByVersion(UserDto user, Integer versionId) {
		// Items referring to the version through the version field, sorted across trackers by
		// MultiTrackerItemDtoComparator.
		List<TrackerItemDto> trackerItems = trackerItemDao.getReferringIssues(user, versionId, Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List)null), null, null, null, 0);

		//Sort the issues across trackers
		Collections.sort(trackerItems, new MultiTrackerItemDtoComparator(1));

		return trackerItems;
	}

	/**
	 * Queries anchors specified by an escalation rules of an item.
	 *
	 * @param item the item for which the anchors are queried
	 * @param layout the optional configuration of the tracker of the item
	 * @param rules the rules in a collection provider by various sources
	 * @param update whether the last field modification and last escalation dates should be queried
	 *
	 * @return a Mapping between the anchor type and the defined anchor for that type
	 */
	public Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> getAnchors(TrackerItemDto item, TrackerLayoutDto layout, Collection<List<TrackerItemEscalationRuleDto>> rules, boolean update) {
		// Collects the anchor dates of an item for all given rules, keyed by anchor type and then
		// by field id. A rule without an anchor counts as AFTER. AFTER_LAST_ESCALATION only
		// reserves the LAST_ESCALATION_DATE_ID slot. AFTER_LAST_MODIFICATION starts with the
		// submission date. Other anchors take the field's current date value, and the first rule
		// naming a field wins.
		Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> result = new HashMap<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>>(4);

		if (item != null && rules != null && rules.size() > 0) {
			for (List<TrackerItemEscalationRuleDto> steps : rules) {
				if (steps == null) {
					continue;
				}

				for (TrackerItemEscalationRuleDto step : steps) {
					if (step == null) {
						continue;
					}

					TrackerItemEscalationRuleDto.Anchor anchor = step.getAnchor() != null ? step.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER;

					Map<Integer, Date> fieldValues = result.get(anchor);
					if (fieldValues == null) {
						fieldValues = new TreeMap<Integer, Date>();
						result.put(anchor, fieldValues);
					}

					if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(anchor)) {
						fieldValues.put(LAST_ESCALATION_DATE_ID, null);
						continue;
					}

					if (step.getFieldId() == null) {
						continue;
					}

					if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(anchor)) {
						// The submission date is replaced by the last modification date on update
						fieldValues.put(step.getFieldId(), item.getSubmittedAt());
						continue;
					}

					// Keep the first anchor found for a field
					if (!fieldValues.containsKey(step.getFieldId())) {
						if (layout == null && item.getTracker() != null) {
							layout = trackerManager.getBasicLayout(item.getTracker().getId());
						}

						fieldValues.put(step.getFieldId(), getAnchor(item, layout, step));
					}
				}
			}

			// On update the submission dates are replaced by the last modification dates from
			// history, for the fields history returns, and the last fired escalation date fills
			// its slot.
			if (update) {
				Map<Integer, Date> fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION);
				if (fieldValues != null && fieldValues.size() > 0) {
					fieldValues.putAll(trackerItemHistoryDao.findLastFieldModification(item.getId(), fieldValues.keySet()));
				}

				fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION);
				if (fieldValues != null && fieldValues.size() > 0) {
					fieldValues.put(LAST_ESCALATION_DATE_ID, trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId()));
				}
			}
		}

		return result;
	}

	/**
	 * Queries current anchor value of an item defined by a rule.
	 *
	 * @param item the item for which the anchor of a rule needs to be queried
	 * @param layout the optional configuration of the tracker of the item (to read the current field value)
	 * @param rule the rule defining the trigger
	 *
	 * @return the current anchor
	 */
	public Date getAnchor(TrackerItemDto item, TrackerLayoutDto layout, TrackerItemEscalationRuleDto rule) {
		// Single-rule form of getAnchors that always queries the database. The last escalation
		// date comes from stored escalations. The last modification comes from history, falling
		// back to the submission date. Any other anchor reads the field's current value, and null
		// is returned unless that value is a Date.
		Date result = null;

		if (item != null && rule != null) {
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				result = trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId());
			} else if (rule.getFieldId() != null) {
				if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(rule.getAnchor())) {
					result = (Date)trackerItemHistoryDao.findLastFieldModification(item.getId(), Collections.singleton(rule.getFieldId())).get(rule.getFieldId());
					if (result == null) {
						result = item.getSubmittedAt();
					}
				} else {
					if (layout == null && item.getTracker() != null) {
						layout = trackerManager.getBasicLayout(item.getTracker().getId());
					}

					if (layout != null) {
						TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
						if (field != null) {
							Object value = field.getValue(item);
							if (value instanceof Date) {
								result = (Date)value;
							}
						}
					}
				}
			}
		}

		return result;
	}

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

	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		// The property-change listener moves from the old to the new license code, so escalation
		// processing follows changes of the product licenses.
		if (this.licenseCode != null) {
			this.licenseCode.removePropertyChangeListener("productLicenses", this);
		}

		this.licenseCode = licenseCode;

		if (licenseCode != null) {
			licenseCode.addPropertyChangeListener("productLicenses", this);
		}
	}

	public void setPeriodInSeconds(int periodInSeconds) {
		// Values below 60 seconds are raised to 60; a running job keeps its period, while the
		// loader's look-ahead uses the new value on its next run.
		this.periodInSeconds = Math.max(60, periodInSeconds);
	}

	@Override
	/**
	 * We handle only "productLicenses" property change here
	 */
	public void propertyChange(java.beans.PropertyChangeEvent change) {
		// Only "productLicenses" changes of the current license code reschedule or cancel
		// escalation processing.
		if (change != null && (licenseCode == change.getSource()) && "productLicenses".equals(change.getPropertyName())) {
			setupEscalationProcessing();
		}
	}


	//~ Inner classes ----------------------------------------------------------------------------------------------

	/**
	 * This is used to load all the future escalations from the database
	 */
	public class EscalationLoader implements Runnable {

		/**
		 * Pending timers keyed by schedule entry, so loading the same entry again can cancel its
		 * earlier timer.
		 */
		private Map<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> scheduled =
		    new HashMap<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>(128);

		/**
		 * Loads escalations due before now plus the period plus 30 seconds, and schedules a
		 * trigger for each at its due time. The windows overlap, so an entry may be loaded twice;
		 * the later timer replaces and cancels the earlier one. An overdue entry gets a negative
		 * delay, which the executor treats as zero.
		 */
		@Override
		public synchronized void run() {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, periodInSeconds + 30);
			try {
				List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getNextScheduledEscalations(null, cal.getTime());
				if ((escalations != null) && (escalations.size() > 0)) {
					for (TrackerItemEscalationScheduleDto escalation : escalations) {
						Trigger trigger = createTrigger(escalation);
						if (trigger != null) {
							ScheduledFuture<TrackerItemEscalationScheduleDto> newEntry =
							    executor.schedule(trigger, escalation.getDueAt().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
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

		/**
		 * Negative levels are reminders and the others escalations; entries without a due date get
		 * no trigger.
		 */
		protected Trigger createTrigger(TrackerItemEscalationScheduleDto escalation) {
			Trigger trigger = null;
			if ((escalation != null) && (escalation.getDueAt() != null)) {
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
		 * Cancels and forgets every pending timer whose schedule entry id is one of the given item
		 * ids.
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
		 * Runs an escalation on the executor thread. It first removes itself from the loader's
		 * map, and proceeds only when updateAsFired reports true. A SessionCache is created for
		 * the run if the thread has none and removed afterwards. The item is loaded without a
		 * user; errors are logged and rethrown into the future. It returns the entry.
		 */
		@Override
		public final TrackerItemEscalationScheduleDto call() throws Exception {
			// inform EscalationLoader that we are done with this escalation
			escalationLoader.done(escalation);
			// try to mark the escalation as fired
			if (trackerItemEscalationDao.updateAsFired(escalation) == true) {
				SessionCache session = SessionCache.getInstance();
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



	// Fires an escalation level. Listeners may veto it; otherwise the item is moved to the rule's
	// target status, if any and different. A repeating AFTER_LAST_ESCALATION rule schedules its
	// next level, unless the automatic status change succeeded.
	public class EscalationTrigger extends Trigger {

		public EscalationTrigger(TrackerItemEscalationScheduleDto escalation) {
			super(escalation);
		}

		@Override
		protected void run(TrackerItemDto subject) throws Exception {
			TrackerItemEscalationRuleDto rule = getEscalationRule(subject.getTracker());
			if (rule != null) {
				UserDto user = getEscalationUser();
				// A veto only skips the status change and the "after" event; a repeating rule
				// still schedules its next level.
				boolean repeat = TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());
				String veto = eventMulticaster.fire(Escalated, new BaseEvent<>(true, subject, escalation, user, null));
				if (veto != null) {
					log.warn("Escalation of [" + subject + "] denied: " + veto);
				} else {
					TrackerChoiceOptionDto status = getStatusUpdate(subject.getTracker());
					if ((status != null) && IdentifiableDto.equals(subject.getStatus(), status) == false) {
						try {
							// The status change runs as the escalation user with
							// ESCALATION_OPTIONS, so the transition must exist while permission
							// checks are skipped.
							ActionData action = new ActionData(null);
							action.setData(ESCALATION_OPTIONS);
							subject = subject.clone();
							subject.setStatus(status);
							update(user, subject, action);
							// A successful status change ends the repetition; a failed one is
							// logged and repetition continues.
							repeat = false;
						} catch (Throwable ex) {
							log.warn("Automatic state transition for " + subject + " to status " + status + " upon escalation " + rule + " failed", ex);
						}
					}
					eventMulticaster.fire(Escalated, new BaseEvent<>(false, subject, escalation, user, null));
				}
				if (repeat == true) {
					reschedule(subject);
				}
			}

		}

		/**
		 * The rule is loaded on first use by the entry's predicate name and level, then kept on
		 * the entry.
		 */
		protected TrackerItemEscalationRuleDto getEscalationRule(TrackerDto tracker) {
			if (escalation.getRule() == null) {
				escalation.setRule(TrackerItemManager.this.trackerItemEscalationDao.getEscalationRule(tracker.getId(), escalation.getPredicate().getName(), escalation.getLevel()));
			}
			return escalation.getRule();
		}

		/**
		 * Resolves the rule's target status id among the tracker's status options; no status id or
		 * no matching option gives null.
		 */
		protected TrackerChoiceOptionDto getStatusUpdate(TrackerDto tracker) {
			TrackerChoiceOptionDto statusUpdate = null;
			TrackerItemEscalationRuleDto rule = escalation.getRule();
			if ((rule != null) && (rule.getStatusId() != null)) {
				Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
				if (statusOptions != null) {
					statusUpdate = statusOptions.get(rule.getStatusId());
				}
			}
			return statusUpdate;
		}

		/**
		 * Writes the next level as a new unfired entry due at now shifted by the rule's offset;
		 * the loader schedules it on a later pass.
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

	// Sends a reminder email to the owner of the tracker view named by the entry's predicate id,
	// with the escalation user as sender; views without an owner are skipped.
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

	// Recalculates a tracker's aggregated fields, retrying on lock timeouts through the executor
	// with delays of 2, 4 and more seconds. With noOfRepeats 2, a third timeout is logged and
	// rethrown. The first call runs on the caller's thread and returns normally after scheduling a
	// retry. The active user is set only when no session cache exists.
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
					// The task reschedules itself, so repeatCount grows across attempts.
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

	// Visits trackers of a hierarchy and recalculates aggregation in every tracker holding one of
	// the fields, without formula and with the same aggregation rule id. visit returns 0 after
	// recalculating and 2 otherwise; these are the codes handed to GroupHierarchy's traversal.
	// Failures are swallowed.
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
			if ((tracker != null) && (fields != null) && (fields.isEmpty() == false)) {
				try {
					Acl.setActiveUser(user);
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
						new FieldValueAggregator(user, node.getObjectId(), 2).call();
					} catch (Throwable ex) {

					}
					return 0;
				}
			}
			return 2;
		}

	}

	// Rebuilds the escalation schedule of the given rule groups in every visited tracker. It
	// returns 0 on success and 2 when the rebuild throws. run() supplies a SessionCache when the
	// thread has none.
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

	// Merges newly computed schedule entries with already fired ones passed in as keys, for use
	// with CollectionUtils.filter. Entries of repeating rules are always kept, with their level
	// raised above every fired level of the same item and predicate. Another entry equal to a
	// fired one is dropped, and it is collected as an update when it is due later.
	public static class TrackerItemEscalationFilter implements Predicate {
		private List<TrackerItemEscalationScheduleDto> keys;
		private List<TrackerItemEscalationScheduleDto> updates = null;

		public TrackerItemEscalationFilter(List<TrackerItemEscalationScheduleDto> keys) {
			this.keys = keys;
		}

		public boolean evaluate(Object object) {
			TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto)object;

			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(escalation.getRule().getAnchor())) {
				// we include each level only once: either the first if not happened yet
				// or the subsequent ones!
				for (TrackerItemEscalationScheduleDto existing : this.keys) {
					// Example: with fired repeating levels 1 and 3, a new entry at level 0 ends at
					// level 4 whatever the order of the keys.
					if (0 == IdentifiableDto.compare(existing, escalation)
							&& 0 == NamedDto.compareNames(existing.getPredicate(), escalation.getPredicate())
							&& existing.getLevel() >= escalation.getLevel()) {
						escalation.setLevel(existing.getLevel()+1);
					}
				}
				return true;
			}

			int index = this.keys.indexOf(escalation);
			if (index >= 0) {
				TrackerItemEscalationScheduleDto existing = this.keys.get(index);
				if (escalation.getDueAt().after(existing.getDueAt())) {
					if (this.updates == null)
						this.updates = new ArrayList<TrackerItemEscalationScheduleDto>();
					this.updates.add(escalation);
				}
				return false;
			}

			return true;
		}

		/**
		 * Returns an immutable empty list when no update was collected.
		 */
		public List<TrackerItemEscalationScheduleDto> getUpdates() {
			return this.updates != null ? this.updates : Collections.EMPTY_LIST;
		}
	}

	// Applies one referenced-issue update of a transition to every item that refers to the
	// transitioned item. Each target is updated at most once per UpdateTracker chain. Dependency
	// updates create associations, and other updates set field values from the configured
	// defaults. Failures in ASYNCHRON mode are logged; in other modes they are rethrown, with
	// checked ones wrapped in CodebeamerRuntimeException.
	public class ReferencedIssueUpdater implements Callable<Void> {

		private TrackerItemDto item;
		private WorkflowTransitionDto transition;
		private ReferencedIssueFieldUpdateDto reference;
		private UpdateTracker tracker;

		public ReferencedIssueUpdater(TrackerItemDto item, WorkflowTransitionDto transition, ReferencedIssueFieldUpdateDto reference, UpdateTracker tracker) {
			this.item = item;
			this.transition = transition;
			this.reference = reference;
			this.tracker = tracker;
		}

		@Override
		public Void call() throws IllegalArgumentException, AccessRightsException, TimeoutException {
			List<TrackerLayoutLabelDto> updates = this.reference != null ? this.reference.getFieldUpdates() : null;
			if (updates != null && updates.size() > 0 && this.tracker != null) {
				UserDto user = this.tracker.getUser();

				SessionCache session = SessionCache.getInstance();
				if (session == null) {
					Acl.setActiveUser(user);
				}
				try {
					// update all referring issues
					List<TrackerItemDto> targets = TrackerItemManager.this.trackerItemDao.getReferringIssues(user, this.item, this.reference);
					if (targets != null && targets.size() > 0) {
						TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

						// The UpdateTracker travels as the data of each update, so nested updates
						// use its options and visited set.
						ActionData transaction = new ActionData(this.tracker.getRequest());
						transaction.setData(this.tracker);

						for (TrackerItemDto target : targets) {
							if (this.tracker.visit(target)) {
								TrackerLayoutDto layout = resolver.getItemLayout(target);
								boolean doUpdate = false;

								for (TrackerLayoutLabelDto update: updates) {
									// A dependency update creates an association from the target
									// to the transitioned item, typed by the integer in the
									// update's default value.
									if (TrackerItemFieldHandler.DEPENDENCY_LABEL_ID.equals(update.getId())) {
										try {
											AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>(
													target, this.item);
											association.setTypeId(NumberUtils.createInteger(update.getDefaultValue()));
											association.setSubmitter(user);

											TrackerItemManager.this.associationDao.create(association);
										}
										catch (Throwable ex) {
											log.error("Creating association of type <" + update.getDefaultValue()
													+ "> from " + target + " to " + this.item + "according to reference '"
													+ this.reference + "' during transition " + this.transition + " failed",
													ex);
										}
									} else {
										TrackerLayoutLabelDto field = layout.getMatchingField(update);
										if (field != null) {
											try {
												// A copy of the target's matching field takes the
												// configured default value, which is resolved like
												// any default, with roles mapped.
												field = new TrackerLayoutLabelDto(field);
												field.setDefaultValue(update.getDefaultValue());

												Object value = getDefaultValue(target, field, resolver);
												if (value != null && field.isUserDefined() && !(value instanceof String)) {
													if (value instanceof Date) {
														value = TrackerLayoutLabelDto.getGMTDateTimeFormat()
																.format((Date) value);
													} else {
														value = value.toString();
													}
												}

												// The target is cloned on its first change only, so
												// several field updates go into one update call.
												if (!doUpdate) {
													target = target.clone();
													doUpdate = true;
												}
												field.setValue(target, value);
											}
											catch (Throwable ex) {
												log.error("Updating field " + field + " of " + target + " to '"
														+ update.getDefaultValue() + "' during transition " + this.transition
														+ " of " + this.item + " according to reference '" + this.reference
														+ "' failed", ex);
											}
										}
									}
								}

								if (doUpdate) {
									try {
										update(user, target, transaction);
									}
									catch (ChangeVetoedException ex) {
										log.info("Updating " + target + " during transition " + this.transition + " of "
												+ this.item + " according to reference '" + this.reference + "' vetoed",
												ex);
									}
									catch (Throwable ex) {
										if (ReferencedIssueFieldUpdateDto.ASYNCHRON.equals(this.reference.getMode())) {
											log.warn("Updating " + target + " during transition " + this.transition
													+ " of " + this.item + " according to reference '" + this.reference
													+ "' failed", ex);
										} else {
											if (ex instanceof IllegalArgumentException) {
												throw (IllegalArgumentException) ex;
											}
											if (ex instanceof AccessRightsException) {
												throw (AccessRightsException) ex;
											}
											if (ex instanceof TimeoutException) {
												throw (TimeoutException) ex;
											}
											if (ex instanceof RuntimeException) {
												throw (RuntimeException) ex;
											}
											if (ex instanceof Error) {
												throw (Error) ex;
											}
											// Checked exceptions not declared by call end up
											// wrapped here.
											throw new CodebeamerRuntimeException(ex);
										}
									}
								}
							} else {
								// A target already visited in this chain is skipped, which stops
								// reference updates from looping between items.
								log.info("Won't update " + target + " during transition " + this.transition + " of "
										+ this.item + " according to reference '" + this.reference
										+ "', because already seen before!");
							}
						}
					}
				}
				finally {
					if (session == null) {
						Acl.setActiveUser(null);
					}
				}
			}
			return null;
		}
	}

}
