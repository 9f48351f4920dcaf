package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * TrackerItem Manager
 */
public class TrackerItemManager extends AbstractEntityManagerImpl implements LicenseAware, PropertyChangeListener {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);
		
	public static enum ActionOptions {
		NO_PERMISSION_CHECK,
		IGNORE_INVALID_TRANSITION,
		DONT_LOCK, 
		DONT_AGGREGATE,
		DONT_DISTRIBUTE,
		DONT_INDEX
	}
	
	/**
	 * Filter names
	 */
	public static final String[] FILTERS = { "all", "overdue", "today", "today_and_overdue", "tomorrow", "next_7_days", "next_7_days_and_overdue", "current_month", "overtime", "delayed", "waiting_for_approval" };
	public static final List<String> FILTER_LIST = Collections.unmodifiableList(Arrays.asList(FILTERS));
	
	/**
	 * Upper limit in milliseconds on waiting for a branch lock in lockBranch.
	 */
	public static final long LOCK_DEADLINE = 30000; // 30s
	
	/**
	 * Options for the nested updates made by aggregation: no permission check, no lock (the caller
	 * holds it), no distribution back down, and no indexing. Aggregation upward stays on.
	 */
	protected static final EnumSet<ActionOptions> AGGREGATE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK, ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.DONT_LOCK, ActionOptions.DONT_DISTRIBUTE, ActionOptions.DONT_INDEX); 
	/**
	 * The same for distribution: the cascade goes down only, and aggregation stays off.
	 */
	protected static final EnumSet<ActionOptions> DISTRIBUTE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK, ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.DONT_LOCK, ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_INDEX);

	/**
	 * List of permissions which allow listing of an artifact for a user.
	 */
	protected static List<PermissionDto> ISSUE_VIEW_PERMISSIONS = null;
	
	/**
	 * Map key under which the date of the last fired escalation is kept. It is negative so it
	 * cannot clash with a field id.
	 */
	protected static final Integer LAST_ESCALATION_DATE_ID = Integer.valueOf(-1);
		
	public static class TrackerItemEvent extends EventMulticaster.Event<TrackerItemListener> {
		public static final int REMOVED = 3;
		
		/**
		 * Fired when an item is escalated.
		 */
		public static final int ESCALATED = 4;

		public TrackerItemEvent(int eventCode) {
			super(eventCode, TrackerItemListener.class);
		}	
		
		@Override
		public void notify(TrackerItemListener listener, BaseEvent event) throws VetoException {
			switch (this.getEventCode()) {
			case REMOVED:
				listener.trackerItemRemoved(event);
				break;

			case ESCALATED:
				listener.trackerItemEscalated(event);
				break;
			}
		}	
	}
	
	public static class WorkflowEvent extends EventMulticaster.Event<WorkflowListener> {
		public static final int TRANSITION_TAKEN = 7;

		public WorkflowEvent(int eventCode) {
			super(eventCode, WorkflowListener.class);
		}	
		
		@Override
		public void notify(WorkflowListener listener, BaseEvent event) throws VetoException {
			switch (this.getEventCode()) {
			case TRANSITION_TAKEN:
				listener.transitionTaken(event);
				break;
			}
		}	
	}	
			
	/**
	 * Lock pool keyed by root item id and shared by all instances. Access to the map itself is
	 * guarded by synchronizing on the map. The locks inside are taken outside that guard.
	 */
	private static final Map<Integer, ReentrantLock> treeLock = new HashMap<Integer, ReentrantLock>();
	
	/**
	 * A single worker thread runs the escalation loader, every escalation trigger and the
	 * aggregation retries. A slow task here therefore delays all the others.
	 */
	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread worker = new Thread(r, "TrackerItemExecutor");
			return worker;
		}
	});
	
	private static final TrackerItemManager instance = new TrackerItemManager();
	
	protected UserManager userManager;
	
	protected UserDao userDao;
	
	protected TrackerManager trackerManager;
		
	protected TrackerViewManager trackerViewManager;
	
	protected TrackerItemAttachmentManager trackerItemAttachmentManager;
	
	protected TrackerItemCommentManager trackerItemCommentManager;
	
	protected TrackerLayoutDao trackerLayoutDao;
	
	protected TrackerItemDao trackerItemDao;
	
	protected TrackerViewDao trackerViewDao;

	protected TrackerDao trackerDao;
	
	protected RoleDao roleDao;
		
	protected Indexer indexer;	
	
	protected EventMulticaster eventMulticaster;
	
	protected AssociationDao associationDao;
	
	protected WorkflowTransitionDao workflowTransitionDao;
	
	protected TrackerItemHistoryDao trackerItemHistoryDao; 
	
	protected TrackerItemCommentDao trackerItemCommentDao;
	
	protected TrackerItemAttachmentDao trackerItemAttachmentDao;
	
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	
	protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;
	
	protected EntityLabelManager entityLabelManager;
	
	protected EntityLabelDao entityLabelDao;
	
	protected DataAccessSupport dataAccessSupport;
		
	protected RuleEngine ruleEngine;

	protected EscalationLoader escalationLoader;
	
	protected ScheduledFuture<?> escalationJob;
		
	protected LicenseCode licenseCode;
	
	private Integer escalationUserId;
	
	private int periodInSeconds = 60;
	
	private boolean ready;

	protected TrackerItemManager() {}
	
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
	
	/**
	 * Starts the escalation job if the support of escalation rules is enabled via license, otherwise stops it.
	 */
	protected void setupEscalationProcessing() {
		try {
			if (isEscalationEnabled()) {
				// This is skipped before startup() and after shutdown(), because the executor
				// cannot accept tasks once it is shut down.
				if ((escalationJob == null) && ready && ! executor.isShutdown()) {
					// One second after scheduling, the escalation user is marked as logged in.
					// This runs before the first loader run at 30 s.
					executor.schedule(new Callable<UserDto>() {
						public UserDto call() {
							UserDto user = getEscalationUser();
							if (user != null && ! user.isLoggedIn()) {
								// mark as logged in
								user.setLoggedIn(true);
								userDao.updateLastLogin(user);
							}
							
							return user;
						}
					}, 1, TimeUnit.SECONDS);
					// The loader starts 30 s after startup and then runs every periodInSeconds,
					// which is at least 60. It is only started once: escalationJob stays non-null
					// until the licence check turns escalation off or shutdown runs.
					escalationJob = executor.scheduleAtFixedRate(escalationLoader = new EscalationLoader(), 30, this.periodInSeconds, TimeUnit.SECONDS); 			
				}
			}
			else {
				// Cancels without interrupting, so a loader run already in progress is allowed to
				// finish.
				if (escalationJob != null) {
					try {
						escalationJob.cancel(false);
					}
					finally {
						escalationJob = null;
						escalationLoader = null;
					}

				}
			}			
		} 
		catch (Throwable ex) {
			log.error("setupEscalationProcessing() failed", ex);
		}		
	}
	
	/**
	 * @return true if the support of escalation rules is enabled via license, false otherwise.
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

	/**
	 * @return the user to be used for escalations.
	 */
	public UserDto getEscalationUser() {
		UserDto escalationUser = null;
		
		// The id is remembered after the first lookup by name. If the user disappears, it is
		// cleared and looked up by name again next time.
		if (escalationUserId == null) {
			if ((escalationUser = userDao.findByName("system")) != null) {
				escalationUserId = escalationUser.getId();
			}
		}
		else {
			escalationUser = userDao.findById(escalationUserId);
		}
		
		if (escalationUser == null) {
			log.warn("User 'system' not found");
			escalationUserId = null;
		}
		
		return escalationUser;
	}
		
	public TrackerItemDto getRootItem(TrackerItemDto item) {
		TrackerItemDto root = null;
		// Walks parent links up to the item with no parent, loading each parent from the DAO. A
		// null item gives null.
		for (TrackerItemDto next = item; next != null; next = (next.getParent() != null) ? trackerItemDao.findById(next.getParent().getId()) : null) {
			root = next;
		}
		return root;
	}
		
	/**
	 * Serialises changes within one item tree by locking its root item. Returns the root, which
	 * the caller must later pass to unlockBranch even if the work fails. Throws TimeoutException
	 * after LOCK_DEADLINE (30 s) rather than blocking without end, so that two threads waiting for
	 * each other's branches cannot hang for ever.
	 */
	protected TrackerItemDto lockBranch(TrackerItemDto item) throws TimeoutException {
		TrackerItemDto root = getRootItem(item);
		// Only a stored root, with a positive id, is locked. Unsaved or virtual items return their
		// root unlocked, and unlockBranch applies the same test, so the two calls stay paired.
		if (root != null && root.getId() != null && root.getId().intValue() > 0) {
			ReentrantLock lock = null;
			boolean locked = false;
			
			// retrieve lock-object from lock-pool and create if not existing yet
			synchronized (treeLock) {
				// A lock created here is taken inside the same synchronized block that puts it
				// into the pool. No other thread can then find it in the pool and get it first, so
				// the creator always owns a new lock at once.
				if ((lock = treeLock.get(root.getId())) == null) {
					treeLock.put(root.getId(), lock = new ReentrantLock());
					lock.lock();
					locked = true;
				}
			}
			
			// The lock already existed, so another thread may hold it. A zero-wait try comes
			// first; if it fails, the session cache of tracker items is dropped before the timed
			// wait, so that items read after the lock is granted are loaded fresh and not served
			// from a copy taken while another thread was changing the branch.
			if (!locked) {
				boolean interrupted = false;
				long deadline = System.currentTimeMillis() + LOCK_DEADLINE;
				
				do {
					interrupted = false;
					try {
						locked = lock.tryLock(0, TimeUnit.MILLISECONDS);
						if (! locked) {
							SessionCache cache = SessionCache.getInstance();
							if (cache != null) {
								cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
							}
							// The wait is the time left until the deadline and not the full
							// LOCK_DEADLINE, so a wait cut short by an interrupt and then retried
							// still ends within 30 s in total.
							locked = lock.tryLock(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
						}
					} 
					catch (InterruptedException ex) {
						interrupted = true;
					}					
				}
				while (interrupted && System.currentTimeMillis() < deadline);
			
				if (!locked) {
					throw new TimeoutException("Could not acquire branch lock for [" + root + "] within "
							+ (LOCK_DEADLINE / 1000) + "s. \n" + "Aborting to resolve possible dead-lock situation.\n "
							+ "This is very likely a temporary situation, so retrying will probably work.");
				}
				
				// The previous holder may have dropped this lock from the pool before it was taken
				// here. A lock no longer in the pool is released and the lookup is repeated.
				boolean stale;
				synchronized (treeLock) {
					stale = (treeLock.get(root.getId()) != lock);
				}
				if (stale) {
					lock.unlock();
					return lockBranch(item);
				}
			}
		}
		return root;
	}
	
	/**
	 * Looks up the root again rather than trusting the argument, so either the locked item or its
	 * root may be passed. The pool entry is removed only when nobody holds the lock and no thread
	 * is queued for it. This keeps the map from growing without ever letting a waiting thread lose
	 * its lock object.
	 */
	protected void unlockBranch(TrackerItemDto item) {
		TrackerItemDto root = getRootItem(item);
		if (root != null && root.getId() != null && root.getId().intValue() > 0) {
			// unlock() throws IllegalMonitorStateException if the calling thread does not hold the
			// lock, so every call here must match an earlier successful lockBranch on the same
			// thread.
			synchronized (treeLock) {
				ReentrantLock lock = treeLock.get(root.getId());
				if (lock != null) {
					lock.unlock();
					// isLocked() is still true after unlock() while a re-entrant holder keeps
					// further holds, so the entry stays in the pool until the last hold is
					// released.
					if (!lock.isLocked() && !lock.hasQueuedThreads()) {
						treeLock.remove(root.getId());
					} 
				}
			}
		}
	}
	
	/**
	 * 
	 * @param field
	 * @param checkName - the result returned for the fields 3 and 80 
	 * @return true if field modification should be checked
	 */
	public static boolean doCheck(TrackerLayoutLabelDto field, boolean checkName) {
		if (TrackerItemPropertyComparator.doCompare(field)) {
			switch (field.getId()) {
			case 1:
			case 76:
				return false;
			
			case 3:
			case 80:
				return checkName;
			
			default:
				return (field.getFormula() == null);
			}
		}
		
		return false;
	}
	
	/**
	 * Prepares a new or edited item for the edit form. A new child inherits distributed parent
	 * values, the chosen transition is applied when it is allowed (or the only initial transition
	 * when none is chosen), and empty fields get their defaults. Returns the transition actually
	 * applied, or null.
	 */
	public WorkflowTransitionDto initialize(UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields, WorkflowTransitionDto transition) {
		if (item != null && fields != null && !fields.isEmpty()) {
			// initialize default values
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			
			// Inherit parent field values if any
			if (item.getId() == null && item.getParent() != null) {
				TrackerItemDto parent = trackerItemDao.findById(user, item.getParent().getId());
				if (parent != null) {
					TrackerLayoutDto parentLayout = resolver.getBasicLayout(parent.getTracker().getId());
					List<TrackerItemDto> children = Collections.singletonList(item);
					
					for (TrackerLayoutLabelDto field: parentLayout.getFields())  {
						// The status is never inherited, since it comes from the transition below.
						if ((field.getDistributionRuleId() != null) && (field.getFormula() == null) && ! TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
							DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
							if (dflt != null) {
								try {
									dflt.distribute(parent, field, children);
								} 
								catch (ChangeVetoedException ex) {
									// ignore
								}
							}
						}
					}
				}
			}
			
			// Execute workflow-transition if selected
			if (transition != null) {
				try {
					transition = checkTransition(user, item, transition, resolver);					
				} 
				catch (IllegalArgumentException ex) {
					// A transition that does not apply to the current status is dropped instead of
					// failing the form.
					transition = null;
				}
			}
			else if (item.getStatus() == null || item.getStatus().getId() == null) {
				List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(user, item);
				
				// if exactly one initial-transition is available, then use it as default transition.
				if (initialTransitions != null && initialTransitions.size() == 1) {
					transition = initialTransitions.get(0);
				}
			}
			
			if (transition != null) {
				executeTransition(transition, item, resolver);
			}
			
			// fill server-side default-values
			for (TrackerLayoutLabelDto field : fields) {
				if (StringUtils.isNotBlank(field.getDefaultValue())) {
					if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
						setDefaultValue(item, field, false, resolver);
					}
				} 
			}
		}	
		
		return transition;
	}
		
	/**
	 * Rebuilds the pending escalations of every item in a tracker, either for the named groups
	 * only or, when which is null, for every group that has rules. An empty collection does
	 * nothing. It all runs in one transaction, so on failure the old pending schedules stay in
	 * place.
	 */
	protected void rebuildEscalationScheduleForAllTrackerItems(Integer trackerId, Collection<String> which) {
		if (trackerId != null && (which == null || which.size() > 0)) {
			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			
			try {
				sqlMap.startTransaction();
				
				// dispose all obsolete escalation schedules
				trackerItemEscalationDao.deletePendingEscalationsByTracker(trackerId, which);
				
				Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(trackerId);
				if (escalationRules != null && escalationRules.size() > 0) {					
					List<TrackerViewDto> groups = trackerViewDao.findByNames(null, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, which != null ? which : escalationRules.keySet());
					if (groups != null && groups.size() > 0) {	
						TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
						WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, trackerId);
						List<Integer> trackerIds = Collections.singletonList(trackerId);
						List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<TrackerItemEscalationScheduleDto>(128);
					
						for (TrackerViewDto group : groups) {
							List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());							
							if (levels != null && levels.size() > 0) {
								Collection<List<TrackerItemEscalationRuleDto>> rules = Collections.singleton(levels);
								Criteria criteria = trackerViewManager.getTrackerViewCriteria(null, group, layout, null);
								PaginatedDtoList<TrackerItemDto> page = null;
								int pageSize = 512;
								int pageNo = 0;
								do {
									// Items are read 512 at a time. pageNo is incremented inside
									// the call, so the loop condition compares the full count
									// against the number of rows already requested. For example,
									// 1100 items need pages 0, 1 and 2, and the loop stops when
									// 1100 > 3*512 is false.
									if ((page = trackerItemDao.findByCriteria(null, trackerIds, criteria, pageNo++, pageSize)) != null
											&& page.getList() != null && page.getList().size() > 0) {
										int startCount = scheduled.size();
										
										// remove in-memory-cached schedules
										if (escalationLoader != null) {
											// In-memory triggers of these items are cancelled
											// first, so a trigger loaded before the rebuild cannot
											// fire beside the new schedule.
											escalationLoader.cancelAll(PersistenceUtils.grabIds(page.getList()));
										}
										 
										for (TrackerItemDto item : page.getList()) {
											scheduled.addAll(schedule(item, layout, levels, getAnchors(item, layout, rules, true), workCalendar));
										}
										
										if (scheduled.size() > startCount) {
											List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(page.getList());
											if (fired != null && fired.size() > 0) {
												TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
												// Only this page's new entries are filtered against
												// the fired schedules of this page's items. Entries
												// from earlier pages are not touched.
												CollectionUtils.filter(scheduled.subList(startCount, scheduled.size()), filter);
												trackerItemEscalationDao.update(filter.getUpdates());
											}
										}
									}
								}
								while (page != null && page.getFullListSize() > pageNo * pageSize);
							}
						}
						
						// All new entries are written in one batch after every group has been
						// processed.
						trackerItemEscalationDao.create(scheduled);
					}
				}
				
				sqlMap.commitTransaction();
			} 
			catch (Exception ex) {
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
	}
	
	@SuppressWarnings("unchecked")
	protected List<TrackerItemEscalationScheduleDto> schedule(Integer trackerId, Collection<TrackerItemDto> items, boolean update) {
		List<TrackerItemEscalationScheduleDto> result = null;
		
		if (trackerId != null && items != null && items.size() > 0) {
			if (update) {
				// dispose obsolete escalation schedules
				trackerItemEscalationDao.deletePendingEscalations(items);	
			}
			
			Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(trackerId);
			if (escalationRules != null && escalationRules.size() > 0) {					
				List<TrackerViewDto> groups = trackerViewDao.findByNames(null, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, escalationRules.keySet());
				if (groups != null && groups.size() > 0) {	
					TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
					WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, trackerId);
					Map<Anchor, Map<Integer, Date>> anchors = null;

					for (TrackerItemDto item : items) {
						if (item != null && item.getId() != null) {
							// Anchors are computed once per item and only if at least one group
							// matches it. They cover the rules of all groups, so they can be
							// shared by every matching group.
							anchors = null;
							
							for (TrackerViewDto group : groups) {
								List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());							
								// Only groups whose view criteria match this item contribute
								// levels.
								if (levels != null && levels.size() > 0 && group.evaluate(item)) {
									if (anchors == null) {
										anchors = getAnchors(item, layout, escalationRules.values(), update);
									}
									
									List<TrackerItemEscalationScheduleDto> scheduled = schedule(item, layout, levels, anchors, workCalendar);
									if (result == null) {
										result = scheduled;
									}
									else {
										result.addAll(scheduled);
									}
								}
							}
						}
					}
				}
				
				if (result != null) {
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
			}
		}
		
		return result;
	}
	
	/**
	 * Returns date moved by the rule's offset, or unchanged when date or the offset is null.
	 * BEFORE moves backwards and every other anchor moves forwards. The sign of the offset is
	 * ignored, since only its absolute value is used.
	 */
	protected Date shift(TrackerItemDto item, TrackerLayoutDto tracker, TrackerItemEscalationRuleDto rule, Calendar calendar, Date date, WorkTimeCalendar worktime) {
		Number offset = null;
		if (date != null && (offset = rule.getOffset(tracker, item)) != null) {
			boolean forward = ! Anchor.BEFORE.equals(rule.getAnchor());

			calendar.setTime(date);
	
			// Shift Days
			if (TrackerItemEscalationRuleDto.DAYS.equals(rule.getUnit())) {
				// The day offset is rounded and its sign dropped. For example, an offset of 1.6
				// gives 2 days, and -1.4 gives 1 day in the anchor's direction.
				int days = Math.abs(Math.round(offset.floatValue()));
				
				// take in account weekends and work-hours
				if (worktime != null) {
					// With a work-time calendar a zero offset still moves the date to the nearest
					// work hour, forwards or backwards. Without a calendar a zero offset leaves
					// the date unchanged.
					if (days == 0) {
						// move to next/last work-hour
						worktime.scrollToHours(calendar, forward);
					}
					else {
						// shift days only over work-days
						worktime.scrollWorkdays(calendar, forward ? days : -days);
					}
				}
				// alternatively add nominal days ignoring weekends and work-hours
				else if (days != 0) {
					calendar.add(Calendar.DATE, forward ? days : -days);
				}
			}
			// Shift Hours / Minutes
			else {
				// Hours and minutes are converted to whole seconds. For example, 1.5 hours gives
				// 5400 s.
				long secs = TrackerItemEscalationRuleDto.getOffset(offset, rule.getUnit(), TimeUnit.SECONDS);
				// take in account weekends and work-hours
				if (worktime != null) {
					if (secs == 0) {
						// move to next/last work-hour
						worktime.scrollToHours(calendar, forward);
					}
					else {
						// shift minutes only over work-hours
						worktime.scroll(calendar, forward ? secs : -secs, TimeUnit.SECONDS);
					}
				}
				// alternatively add nominal minutes ignoring weekends and work-hours
				else if (secs != 0) {
					// The cast to int limits the nominal shift to about 68 years of seconds.
					calendar.add(Calendar.SECOND, (int)(forward ? secs : -secs));
				}
			}
			
			// adjust date
			date = calendar.getTime();
		}
		
		return date;
	}
	
	/**
	 * Builds the schedule entries of one item for one group's escalation levels from precomputed
	 * anchor dates. Levels whose anchor date is missing are skipped. The result is ordered by due
	 * date, except that an AFTER_LAST_ESCALATION level always comes last.
	 */
	protected List<TrackerItemEscalationScheduleDto> schedule(TrackerItemDto item, TrackerLayoutDto tracker, 
			List<TrackerItemEscalationRuleDto> rules, Map<Anchor, Map<Integer, Date>> anchorDates, WorkTimeCalendar worktime) {
		List<TrackerItemEscalationScheduleDto> scheduled;
		
		// initialize capacity to exact number of all levels
		scheduled = new ArrayList<TrackerItemEscalationScheduleDto>(rules.size());
		
		TrackerItemEscalationRuleDto afterLast = null;
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
			    		    		
		// Levels are processed in list order. The first AFTER_LAST_ESCALATION rule ends the loop,
		// so any levels listed after it are not scheduled by this loop.
		for (TrackerItemEscalationRuleDto rule: rules) {
			if (Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				afterLast = rule;
				break;
			}
			
			// Rules without an anchor are treated as AFTER, the same default that getAnchors uses
			// when it fills the map. The map for the rule's anchor must therefore already exist,
			// and it always does when the map came from getAnchors with these rules.
			Date anchorDate = anchorDates.get(rule.getAnchor() != null ? rule.getAnchor() : Anchor.AFTER).get(rule.getFieldId());
			if (anchorDate != null) {
				// One Calendar is reused for every shift. shift() always resets it to the anchor
				// date first, so no state carries over from one level to the next.
				Date dueAt = shift(item, tracker, rule, calendar, anchorDate, worktime);
				scheduled.add(new TrackerItemEscalationScheduleDto(item, rule, dueAt));
			}
		}
		
		if (scheduled.size() > 1) {
			// order by due-date - do not depend on natural DB table order
			Collections.sort(scheduled, new TrackerItemEscalationScheduleDto.DueDateComparator());
			
			// remove all past escalations except for the last expired one
			while (scheduled.size() > 1 
					&& scheduled.get(0).getDueAt().before(now)
					&& scheduled.get(1).getDueAt().before(now)) {
				scheduled.remove(0);
			}
		}
		
		// The repeating level is anchored to the later of the last fired escalation and the last
		// level scheduled above. Without either date it is not scheduled at all.
		if (afterLast != null) {
			Date anchorDate = anchorDates.get(Anchor.AFTER_LAST_ESCALATION).get(LAST_ESCALATION_DATE_ID);
			if (scheduled.size() > 0) {
				Date lastScheduledDate = scheduled.get(scheduled.size() - 1).getDueAt();
				if (anchorDate == null || lastScheduledDate.after(anchorDate)) {
					anchorDate = lastScheduledDate;
				}
			}
			
			if (anchorDate != null) {
				Date dueAt = shift(item, tracker, afterLast, calendar, anchorDate, worktime);
				// If even the repeating level is already overdue, all earlier levels are dropped
				// and only the repeating one is kept, so it fires as soon as it is loaded.
				if (dueAt.before(now)) {
					// delete all previously scheduled escalations if last-escalation anchored schedule is already in past
					scheduled.clear();
				}
				scheduled.add(new TrackerItemEscalationScheduleDto(item, afterLast, dueAt));
			}
		}
		
		return scheduled;
	}
	
	/**
	 * Creates a new item. Options are passed as an EnumSet of ActionOptions in
	 * actionData.getData(). The branch of the parent is locked unless DONT_LOCK is set.
	 * Validation, permission checks and the veto all run before the transaction starts, and
	 * indexing runs only after the lock has been released.
	 */
	public void create(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;
		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
		
		if (actionData != null) {
			if ((request = actionData.getRequest()) != null) {
				remoteAddr = request.getRemoteAddr();
			}
			
			if (actionData.getData() instanceof EnumSet<?>) {
				options = (EnumSet<ActionOptions>)actionData.getData();
			}
		}
		
		validate(user, item, true);
		trackerItemDao.checkParent(item);
		
		// Locks the tree that the new item will join. A new root item has no positive id, so
		// nothing is locked for it.
		TrackerItemDto root = (options.contains(ActionOptions.DONT_LOCK)) ? null : lockBranch(item);
		try {
			if (item.getTracker() == null || item.getTracker().getId() == null) {
				String msg = "Tracker must be provided";
				log.error(msg);
				throw new IllegalArgumentException(msg);
			}
			
			// checks if user can create items
			TrackerDto tracker = trackerManager.findById(user, item.getTracker().getId());
			if (tracker == null || !tracker.isWritable()) {
				String errmsg = "User " + user + " has no permission to add items to " + item.getTracker();
				throw new AccessRightsException(errmsg);
			}
			
			// Any id from the caller is discarded so that the DAO assigns a new one.
			item.setId(null);
			item.setTracker(tracker);
			// Only a system administrator may name a different submitter. Otherwise the submitter
			// is always the acting user.
			if (item.getSubmitter() == null || item.getSubmitter().getId() == null || !userManager.isSystemAdministrator(user)) {
				item.setSubmitter(user);
			}
			
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			resolver.checkItemChoices(item);

			TrackerItemDto parent = item.getParentItem();
			if (parent != null) {
				TrackerLayoutDto parentLayout = getLayout(user, parent, null);
				TrackerLayoutLabelDto parentChildren = (parentLayout != null) ? parentLayout.getField(TrackerItemFieldHandler.CHILDREN_LABEL_ID) : null;
				if (parentChildren == null || !parentChildren.isAccessible(parent, true)) {
					String errmsg = "User " + user + " has no permission to add children to " + parent;
					throw new AccessRightsException(errmsg);
				}	
				
				// Inherit parent field values if distribution is defined
				List<TrackerItemDto> children = Collections.singletonList(item);
				
				for (TrackerLayoutLabelDto field: resolver.getBasicLayout(parent.getTracker().getId()).getFields())  {
					if (field.getDistributionRuleId() != null && field.getFormula() == null && ! TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
						DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
						// Unlike initialize(), distribution on create only fills fields that are
						// still empty, so values from the caller win over inherited ones.
						if (dflt != null && DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
							try {
								dflt.distribute(parent, field, children);
							} 
							catch (ChangeVetoedException ex) {
								// ignore
							}
						}
					}
				}
			}
						
			// With no previous item, the transition is the one from "no status" to the requested
			// status. It must exist and be granted to the user, or an exception is thrown.
			WorkflowTransitionDto transition = getTransitionToExecute(user, tracker, item, null, resolver);
			if (transition != null) {
				String message = firePreTransitionTaken(user, remoteAddr, transition, item);
				if (message != null) {
					log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
					throw new ChangeVetoedException(message);
				}
				
				executeTransition(transition, item, resolver);
			}

			List<String> errors = new ArrayList<String>();
			
			// fire server-side default-calculations
			TrackerLayoutDto layout = getLayoutToCheck(user, tracker, item, null, transition);			
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				// Fields that were restored to their default are skipped here. The others are
				// checked for required values, rejected when inaccessible, and range-checked
				// otherwise.
				if (doCheck(field, true) && restoreDefaultValue(field, item, null, transition, resolver) == null) {
					// checks for mandatory fields
					if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
						if (Boolean.TRUE.equals(field.getRequired())) {
							errors.add("Mandatory '" + field.getLabelWithoutBR() + "' value is missing");
						}
					}
					else {
						// An initial value on a field the user may not access is cleared rather
						// than rejected, so the create still goes on.
						if (rejectFieldUpdate(item, field, transition)) {
							try {
								// remove modifications on inaccessible fields
								field.setValue(item, null);
								log.warn("Rejected initial value for inaccessible field: " + field);
							}
							catch (Exception ex) {
								log.error("Unable to set initial value of inaccessible field: " +  field, ex);
							}
						}
						else {
							checkFieldValue(item, field, errors);
						}
					}
				}
			}
			
			// throw exception if any inconsistency found
			if (!errors.isEmpty()) {
				// All field errors are reported together, joined with HTML line breaks.
				throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
			}

			// throw exception if the creation is vetoed by listeners
			String message = eventMulticaster.firePreIdentifiableCreated(user, remoteAddr, item);
			if (message != null) {
				log.warn("Create of [" + item + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}

			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				sqlMap.startTransaction();

				trackerItemDao.create(item);
				processActionData(user, item, actionData, false);
				
				// fire schedule no history change
				if (! item.isConfigItem()) {
					// Config items get no escalation schedule. A new item has no history, so
					// update is false.
					schedule(tracker.getId(), Collections.singleton(item), false);
				}
				
				eventMulticaster.firePostIdentifiableCreated(user, remoteAddr, item);
												
				// execute pending actions and emit notifications
				if (transition != null) {
					firePostTransitionTaken(user, remoteAddr, transition, item);
				}
				
				// aggregate parent unless disabled
				if (parent != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
					// The parent is aggregated inside the same transaction, so a failed
					// aggregation also rolls back the new item.
					aggregate(user, parent.getId(), layout.getFields(), request);
				}

				sqlMap.commitTransaction();
			} 
			catch (Exception ex) {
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
			// root is null when DONT_LOCK was set or the tree had no stored root, and unlockBranch
			// accepts null in that case.
			unlockBranch(root);
		}
	
		// reindex database
		if (! options.contains(ActionOptions.DONT_INDEX)) {
			indexer.indexArtifacts(item.getClass());
		} 
	}
	
	/**
	 * Rebuild aggregated field values starting with the parent
	 * 
	 * @param user
	 * @param parentId
	 * @param fields
	 * @param request
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws TimeoutException
	 */
	protected void aggregate(UserDto user, Integer parentId, Collection<TrackerLayoutLabelDto> fields, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		if (parentId != null && fields != null && ! fields.isEmpty()) {
			// If necessary aggregate non-leaf items
			TrackerItemDto parent = trackerItemDao.findById(parentId);
			if (parent != null) {
				Map<TrackerLayoutLabelDto, AggregationRule> aggregated = new HashMap<TrackerLayoutLabelDto, AggregationRule>();
				
				for (TrackerLayoutLabelDto field: fields) {
					if (field.getAggregationRuleId() != null && field.getFormula() == null) {
						AggregationRule rule = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
						if (rule != null) {
							aggregated.put(field, rule);
						}
					}
				}
				
				if (!aggregated.isEmpty()) {
					List<TrackerItemDto> children = trackerItemDao.findSubItems(null, parent);
					if (children != null && !children.isEmpty()) {
						ActionData action = new ActionData(request);
						action.setData(AGGREGATE_OPTIONS);
						
						// The rules write into a clone, so update() can compare the result with
						// the stored parent and record only real changes.
						parent = parent.clone();
						// Starts as not aggregated, and the rules set the flag again if they write
						// a value.
						parent.setAggregated(false);
						
						for (Map.Entry<TrackerLayoutLabelDto, AggregationRule> field : aggregated.entrySet()) {
							((AggregationRule)field.getValue()).aggregate(parent, field.getKey(), children);
						}
						
						// recursive update, but distribution turned off
						update(user, parent, action);
					}
					else if (parent.isAggregated()) {
						parent.setAggregated(false);
						trackerItemDao.updateAggregated(parent);
					}
				}
				else if (parent.isAggregated()) {
					parent.setAggregated(false);
					trackerItemDao.updateAggregated(parent);
				}
			}
		}
	}

	/**
	 * Updates all TrackerItems in the given Tracker after the TrackerLayout has been changed
	 * @param user user who changed the layout
	 * @param tracker tracker in which the layout has changed
	 * @param oldLayout layout before changes made
	 * @param oldChoices choices before changes made
	 * @throws TimeoutException 
	 * @throws SQLException 
	 */
	public void updateTrackerItemsAfterTrackerLayoutChange(
			UserDto user, TrackerDto tracker, TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) throws TimeoutException, SQLException {
		if (tracker != null && tracker.getId() != null && oldLayout != null) {
			GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
			trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, node, oldLayout, oldChoices);
			
			List<TrackerLayoutLabelDto> fieldsWithChangedAggregationRule = new ArrayList<TrackerLayoutLabelDto>();
			TrackerLayoutDto newLayout = trackerManager.getBasicLayout(tracker.getId());
			for (TrackerLayoutLabelDto field: newLayout.getFields()) {
				TrackerLayoutLabelDto check = oldLayout.getField(field.getId());
				if (check != null && IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) != 0 && field.getFormula() == null) {
					fieldsWithChangedAggregationRule.add(field);
				}
			}
			
			if (! fieldsWithChangedAggregationRule.isEmpty()) {
				// update current tracker
				new FieldValueAggregator(user, tracker.getId(), 2).call();
				
				// update sub-tracker hierarchy
				if (node != null && node.hasChildren()) {
					TrackerHierarchyFieldValueAggregator hierarchyAggregator = new TrackerHierarchyFieldValueAggregator(user, node, fieldsWithChangedAggregationRule);
					node.traverseDown(hierarchyAggregator, false);
				}
			}
		}
	}

	/**
	 * Works out which escalation groups were added, removed or changed and rebuilds schedules for
	 * just those groups, in this tracker and in every tracker below it in the hierarchy.
	 */
	public void updateTrackerItemEscalationScheduleAfterRuleChange(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> oldRules) throws TimeoutException, SQLException {
		if (tracker != null && tracker.getId() != null && oldRules != null) {
			Map<String, List<TrackerItemEscalationRuleDto>> newRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());

			Set<String> insertedGroups = new TreeSet<String>(newRules.keySet());
			Set<String> modifiedGroups = new TreeSet<String>(oldRules.keySet());
			Set<String> removedGroups = new TreeSet<String>(oldRules.keySet());

			insertedGroups.removeAll(oldRules.keySet());
			modifiedGroups.retainAll(newRules.keySet());
			removedGroups.removeAll(newRules.keySet());				
			
			Iterator<String> it = modifiedGroups.iterator();
			while (it.hasNext()) {
				String group = it.next();
				List<TrackerItemEscalationRuleDto> oldLevels = oldRules.get(group);
				List<TrackerItemEscalationRuleDto> newLevels = newRules.get(group);
				
				// A group whose levels are equal, or both null, is dropped from the set so its
				// schedules are not rebuilt.
				if (oldLevels == newLevels  || (oldLevels != null && oldLevels.equals(newLevels))) {
					it.remove();
				}
			}
			
			modifiedGroups.addAll(insertedGroups);
			modifiedGroups.addAll(removedGroups);
			
			if (modifiedGroups.size() > 0) {
				rebuildEscalationScheduleForAllTrackerItems(tracker.getId(), modifiedGroups);
				GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
				if (node != null && node.hasChildren()) {
					TrackerHierarchyEscalationScheduler hierarchyScheduler = new TrackerHierarchyEscalationScheduler(node, modifiedGroups);
					node.traverseDown(hierarchyScheduler, false);
				}
			}
		}
	}
	
	/**
	 * Rebuilds aggregated values for the whole tracker level by level, from the deepest parents up
	 * to the roots. This way each parent is computed from children that are already up to date.
	 * All root branches are locked for the whole run.
	 */
	public void updateAggregatedValuesInTracker(UserDto user, Integer trackerId) throws TimeoutException, SQLException {
		List<List<Integer>> parentIdsPerLevel = trackerItemDao.findTrackerParentTaskHierarchy(trackerId);
		if (parentIdsPerLevel != null && ! parentIdsPerLevel.isEmpty()) {
			TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
			Map<TrackerLayoutLabelDto, AggregationRule> aggregated = new HashMap<TrackerLayoutLabelDto, AggregationRule>();

			for (TrackerLayoutLabelDto field: layout.getFields()) {
				if (field.getAggregationRuleId() != null && field.getFormula() == null) {
					AggregationRule rule = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
					if (rule != null) {
						aggregated.put(field, rule);
					}
				}
			}
			
			if (! aggregated.isEmpty()) {
				List<Integer> rootIds = parentIdsPerLevel.get(0);
				List<TrackerItemDto> roots = new ArrayList<TrackerItemDto>(rootIds.size());
				
				// Every root is locked before the transaction starts. If a lock times out, the
				// roots already locked are released by the finally below.
				try {
					for (Integer rootId: rootIds) {
						roots.add(lockBranch(new TrackerItemDto(rootId)));
					}
					
					SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
					sqlMap.startTransaction();
					
					try {
						EntityCache cache = EntityCache.getInstance(null);
						Date now = new Date();
						
						// process levels bottom-up
						for (ListIterator<List<Integer>> level = parentIdsPerLevel.listIterator(parentIdsPerLevel.size()); level.hasPrevious(); ) {
							List<Integer> itemIds = level.previous();
							// The chunk size is the smaller of 128 and the level size. For
							// example, 300 ids give chunks of 128, 128 and 44.
							int chunkSize = Math.min(128, itemIds.size());
							List<TrackerItemDto> aggregatedItems = new ArrayList<TrackerItemDto>(chunkSize);
							List<TrackerItemDto> nonAggregatedItems = new ArrayList<TrackerItemDto>(chunkSize);
							List<TrackerItemHistoryEntryDto> updates = new ArrayList<TrackerItemHistoryEntryDto>(chunkSize * aggregated.size());
							
							// remove in-memory-cached schedules
							if (escalationLoader != null) {
								escalationLoader.cancelAll(itemIds);
							}

							// load items in chunks of maximum 128 rows
							for (int i = 0; i < itemIds.size(); i += chunkSize) {
								List<Integer> chunk = itemIds.subList(i, Math.min(i+chunkSize, itemIds.size()));
								cache.load(EntityCache.TRACKER_ITEM_TYPE, chunk);
								
								for (Integer itemId : chunk) {
									TrackerItemDto item = cache.getTrackerItem(itemId);
									if (item != null) {
										List<TrackerItemDto> children = trackerItemDao.findSubItems(null, item);
										if (children != null && ! children.isEmpty()) {
											TrackerItemDto parent = item.clone();
											parent.setAggregated(false);

											for (Map.Entry<TrackerLayoutLabelDto, AggregationRule> field : aggregated.entrySet()) {
												((AggregationRule)field.getValue()).aggregate(parent, field.getKey(), children);
											}

											// check modifications before updating
											List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(aggregated.keySet(), parent, item);
											if (!changes.isEmpty()) {
												updates.addAll(changes);
												aggregatedItems.add(parent);
											}
											else if (parent.isAggregated() != item.isAggregated()) {
												nonAggregatedItems.add(parent);
											}
										}
										else {
											item.setAggregated(false);
											nonAggregatedItems.add(item);
										}
									}
								}
		
								trackerItemDao.update(aggregatedItems);
								trackerItemDao.updateAggregated(nonAggregatedItems);
								
								if (!updates.isEmpty()) {
									for (TrackerItemHistoryEntryDto change : updates) {
										change.setSubmittedAt(now);
										change.setSubmitter(user);
									}
									
									trackerItemHistoryDao.create(updates);
									updates.clear();
								}
								
								// fire schedule, but no issue history change
								schedule(trackerId, aggregatedItems, true);
								
								aggregatedItems.clear();
								nonAggregatedItems.clear();
								// The chunk is dropped from the entity cache so memory does not
								// grow with the size of the tracker.
								cache.remove(EntityCache.TRACKER_ITEM_TYPE, chunk);
							}
						}

						sqlMap.commitTransaction();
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
					for (TrackerItemDto root : roots) {
						unlockBranch(root);
					}
				}
			}
			else {
				// No aggregation rule applies, so the aggregated flag of every parent item is
				// reset.
				List<TrackerItemDto> items = new ArrayList<TrackerItemDto> (128);
				for (List<Integer> itemIds: parentIdsPerLevel) {
					for (Integer itemId: itemIds) {
						items.add(new TrackerItemDto(itemId));
					}
				}
				
				trackerItemDao.updateAggregated(items);
				items.clear();
			}
		}
	}
	
	/**
	 * Update <code>TrackerItem</code> entity.
	 * @param user the user
	 * @param item the <code>TrackerItem</code> to update
	 * @param actionData
	 * @throws TimeoutException 
	 * @throws ChangeVetoedException 
	 */
	public void update(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;
		boolean skipPermissionCheck = false;
		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
		
		if (actionData != null) {
			if ((request = actionData.getRequest()) != null) {
				remoteAddr = request.getRemoteAddr();
			}
			
			if (actionData.getData() instanceof EnumSet) {
				options = (EnumSet<ActionOptions>)actionData.getData();
				skipPermissionCheck = options.contains(ActionOptions.NO_PERMISSION_CHECK);
			}
		}
		
		// Pending in-memory triggers of this item are cancelled first. The schedule is built again
		// after the update.
		if ((escalationLoader != null) && ! item.isConfigItem()) {
			escalationLoader.cancelAll(Collections.singleton(item.getId()));
		}
		
		validate(user, item, false);
		trackerItemDao.checkParent(item);
		
		TrackerItemDto root = (options.contains(ActionOptions.DONT_LOCK)) ? null : lockBranch(item);
		try {
			// checks if loggedInUser can update selected TrackerItem
			TrackerItemDto prev = trackerItemDao.findById(item.getId());
			
			if (prev == null) {
				String msg = item + " to update not found";
				log.warn(msg);
				throw new IllegalArgumentException(msg);
			}

			// When the escalation user acts, a null accessor is used, so field access and
			// transition checks are not limited to that user's own rights.
			UserDto accessor = (escalationUserId != null && escalationUserId.equals(user.getId())) ? null : user;
			 
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(accessor);
			if (! skipPermissionCheck && (! resolver.checkItemPermissions(accessor, prev) || ! prev.isWritable())) {
				String msg = item + " not editable by user " + user;
				log.warn(msg);
				throw new AccessRightsException(msg);
			}

			TrackerDto tracker = prev.getTracker();
			if (item.getTracker() == null || item.getTracker().getId() == null) {
				item.setTracker(tracker);
			}
			
			resolver.checkItemChoiceLists(item, prev);
			
			item.setModifiedAt(new Date());
			item.setModifier(user);
			
			if (!options.contains(ActionOptions.DONT_DISTRIBUTE)) {
				// The stored flag is kept unless this is a distribution-driven update. Those come
				// from aggregation with DONT_DISTRIBUTE, and there the flag set by the aggregation
				// rules must win.
				item.setAggregated(prev.isAggregated());
			}
			
			// Try to execute transition
			WorkflowTransitionDto transition = null;
			try {
				if ((transition = getTransitionToExecute(accessor, tracker, item, prev, resolver)) != null) {
					String message = firePreTransitionTaken(user, remoteAddr, transition, prev);
					if (message != null) {
						log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}
					
					executeTransition(transition, item, resolver);		
				}
			} 
			catch (IllegalArgumentException ex) {
				// Aggregation and distribution updates pass IGNORE_INVALID_TRANSITION. An
				// undefined status change then saves without running a transition, instead of
				// failing the cascade.
				if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
					throw ex;
				}
			}
			
			TrackerLayoutDto layout = getLayoutToCheck(accessor, tracker, item, prev, transition);
			
			List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
			// Reverts changes on inaccessible fields, adds restored default values and checks
			// required fields and ranges. This may throw, and it may empty the change list.
			changes = verifyModifications(changes, resolver, item, prev, layout, transition, skipPermissionCheck);
			
			// With nothing left to save, only the aggregated flag and any comment or attachment
			// are stored, and no events are fired.
			if (changes.isEmpty()) {				
				if (item.isAggregated() != prev.isAggregated()) {
					trackerItemDao.updateAggregated(item);
				}
				else {
					log.info("No modification (after security checkup) on " + item);
				}
				processActionData(user, item, actionData, true);
				return;
			}
			
			List<TrackerLayoutLabelDto> changedFields = new ArrayList<TrackerLayoutLabelDto>(changes.size());
			for (TrackerItemHistoryEntryDto change: changes) {
				change.setSubmitter(user);
				change.setSubmittedAt(item.getModifiedAt());
				
				TrackerLayoutLabelDto field = change.getLabel();
				if (field != null) {
					changedFields.add(field);
					
					// Specify assigned_to_time on assignment modification
					if (TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(field.getId())) {
						if (item.getAssignedTo() != null && ! item.getAssignedTo().isEmpty()) {
							item.setAssignedAt(item.getModifiedAt());
						}
						else {
							item.setAssignedAt(null);
						}
					}
				}
			}
			
			// throw exception if the update is vetoed by listeners
			String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddr, item, prev);
			if (message != null) {
				log.warn("Update of [" + item + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}
			
			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				sqlMap.startTransaction();

				// If the item has children and distribution is turned on 
				if (prev.getChildren() != null && !prev.getChildren().isEmpty() && !options.contains(ActionOptions.DONT_DISTRIBUTE)) {
					// Children are updated before the parent row, in the same transaction, so a
					// child veto or failure rolls back the parent change too.
					distribute(user, item, changedFields, request);
				}
				
				// Do not update proxy items
				if (Common.isProxyTransaction() == false) {
					trackerItemDao.update(item);
					trackerItemHistoryDao.create(changes);
				}
				
				processActionData(user, item, actionData, false);
				
				// fire schedule AND history change
				if (! item.isConfigItem()) {
					schedule(tracker.getId(), Collections.singleton(item), true);
				}
				
				ActionData data = null;
				if (actionData != null) {
					data = new ActionData(actionData.getComment(), actionData.getCommentFormat(), actionData.getRequest());
				}
				else {
					data = new ActionData(null);
				}
				data.setData(changes); //add information about issue changes
				
				eventMulticaster.firePostIdentifiableUpdated(user, remoteAddr, item, prev, data);
				
				// execute pending actions and emit notifications
				if (transition != null) {
					firePostTransitionTaken(user, remoteAddr, transition, item);
				}

				// aggregate parent unless disabled
				if (item.getParent() != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
					aggregate(user, item.getParent().getId(), changedFields, request);
				}

				sqlMap.commitTransaction();
			} 
			catch (Exception ex) {
				// Checked exceptions from nested updates are passed on unchanged, so callers see
				// the original error. Only other failures are wrapped as PersistenceException.
				if (ex instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) ex;
				} 
				else if (ex instanceof AccessRightsException) {
					throw (AccessRightsException) ex;
				} 
				else if (ex instanceof ChangeVetoedException) {
					throw (ChangeVetoedException) ex;
				} 
				else if (ex instanceof TimeoutException) {
					throw (TimeoutException) ex;
				} 
				else {
					log.error("iBATIS exception", ex);
					throw new PersistenceException(ex);
				}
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
		
		// reindex database
		if (! options.contains(ActionOptions.DONT_INDEX)) {
			indexer.indexArtifacts(item.getClass());
		} 
	}
	
	/**
	 * Pushes the changed distributed fields of parent to its direct children. Each child is saved
	 * through update() with aggregation, locking and permission checks turned off, and distributes
	 * further to its own children, so a change reaches the whole subtree.
	 */
	protected void distribute(UserDto user, TrackerItemDto parent, Collection<TrackerLayoutLabelDto> fields, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		if (parent != null && fields != null && ! fields.isEmpty()) {
			Map<TrackerLayoutLabelDto, DistributionRule> distributed = new HashMap<TrackerLayoutLabelDto, DistributionRule>();
			
			for (TrackerLayoutLabelDto field: fields) {
				if (field.getDistributionRuleId() != null && field.getFormula() == null) {
					DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
					if (rule != null) {
						distributed.put(field, rule);
					}
				}
			}
			
			if (! distributed.isEmpty()) {
				List<TrackerItemDto> children = trackerItemDao.findSubItems(null, parent);
				if (children != null && ! children.isEmpty()) {
					ActionData action = new ActionData(request);
					action.setData(DISTRIBUTE_OPTIONS);
					
					// clone the items to be able to distribute the diff of the items
					for (ListIterator<TrackerItemDto> childIterator = children.listIterator(); childIterator.hasNext(); ) {
						// Children are cloned so the update can compare the distributed values
						// with the stored ones.
						childIterator.set(childIterator.next().clone()); 
					}
					
					// distribute all fields in one run
					for (Map.Entry<TrackerLayoutLabelDto, DistributionRule> field : distributed.entrySet()) {
						((DistributionRule)field.getValue()).distribute(parent, field.getKey(), children);
					}
					
					// update the children one by one
					for (TrackerItemDto childItem: children) { 
						update(user, childItem, action);
					}
				}
			}
		}
	}
	
	/**
	 * Update a <code>TrackerItem</code> entity without creating a history entry. Update of modification date only.
	 *
	 * @param user the user who invoked the action.
	 * @param item the <code>TrackerItem</code> to update
	 * @param actionData
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 */
	public void updateAsModified(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException {
		validate(user, item, false);
		
		if (!userManager.isSystemAdministrator(user)) {
			String msg = "Modification date can't modified by non-sysadmin user (id: " + user.getId() + ") on tracker item (id: " + item.getTracker().getId() + ")";
			log.error(msg);
			throw new AccessRightsException(msg);
		}
				
		trackerItemDao.updateAsModified(item);
	}
	
	/**
	 * Verifies the input destination.
	 * 
	 * @param user a logged-in user to perform permission check.
	 * @param destination the destination parent-task and/or tracker selected by user of the copy/move operation.
	 * @return the parent-task as the target of the copy/move operation, or the destination with its tracker set, or null if no destination is defined.
	 * @throws AccessRightsException if the user has no permission to copy/move items to the destination.
	 */
	protected TrackerItemDto checkDestination(UserDto user, TrackerItemDto destination) throws AccessRightsException {		
		if (destination != null) {
			TrackerDto tracker = null;
			TrackerItemDto parent = null;	
			
			// if a destination task is defined, it will overrule a separately defined tracker value (if any)
			if (destination.getId() != null) {
				parent = trackerItemDao.findById(user, destination.getId());
				if (parent == null || !parent.isWritable()) {
					throw new AccessRightsException("User " + user + " cannot copy/move to " + destination + ": Permission denied");
				}
				
				TrackerLayoutDto layout = getLayout(user, parent, null); 
				
				TrackerLayoutLabelDto children = layout.getField(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
				// Moving into a parent requires the parent's children field to be editable, and
				// not only readable.
				if (children == null || !Boolean.TRUE.equals(children.getEditable())) {
					throw new AccessRightsException("User " + user + " has no write permission for children of " + parent);
				}
				
				tracker = parent.getTracker();
			}
			// if no destination task is defined
			else {
				if (destination.getTracker() == null) {
					return null;
				}
				tracker = trackerManager.findById(user, destination.getTracker().getId());
			}
			
			// check permission to the tracker
			if (tracker == null || !tracker.isWritable()) {
				throw new AccessRightsException("User " + user + " has no write permission for " + destination.getTracker());
			}
			
			if (parent != null) {
				return parent;
			}
			
			// return the tracker itself
			destination.setTracker(tracker);
			return destination;
		}
		
		return null;
	}

	/**
	 * Copies the given list of issues recursively either to a parent-task or directly to a tracker.
	 * 
	 * @param user a logged in user, who performs the copy operation.
	 * @param items the items to be copied, can't be null.
	 * @param destination the destination tracker or task to copy the items.
	 * @param fieldMapping the field mapping when copy items between differently typed tracker (e.g. from Item Table to CMDB).
	 * @param actionData extra information, like the request object used by the UI.
	 * @return the map of source items and copied items.
	 * @throws IncompatibleTargetTrackerException if the items cannot be copied to the target tracker for technical reasons.
	 * @throws AccessRightsException if the user has no write permission for the destination tracker or task.
	 */
	public Map<TrackerItemDto, TrackerItemDto> copy(UserDto user, Collection<?> items, TrackerItemDto destination, 
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, ActionData actionData)
			throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {
		
		Map<TrackerItemDto, TrackerItemDto> copiedItems = Collections.emptyMap();
		
		// checks the destination task and tracker
		TrackerItemDto parent = checkDestination(user, destination);
		
		// if the destination's not set
		if (parent == null) {
			return Collections.emptyMap();
		}
		
		// use the tracker of the parent task
		TrackerDto tracker = parent.getTracker();
		
		// the parent task isn't an existing item, just a destination only
		if (parent.getId() == null) {
			parent = null;
		}
		
		// Items are loaded with the user's rights, so items the user cannot see are left out of
		// the copy without an error.
		List<TrackerItemDto> sourceItems = trackerItemDao.findById(user, items);
		
		if (items != null && !items.isEmpty()) {
			boolean cmdb = tracker.isCategory();
			
			RoleMapper roleMapper = null;
			
			// check source items
			for (TrackerItemDto item: sourceItems) {
				// check source tracker type compatibility
				if (! TrackerTypeDto.isA(item.getTracker().getType(), cmdb)) {
					throw new IncompatibleTargetTrackerException(item + " cannot be copied to " + tracker);
				}
				
				// initialize roleMapper if the destination isn't in the same project as the source item
				if (roleMapper == null && !IdentifiableDto.equals(tracker.getProject(), item.getProject())) {
					// Roles are mapped to the target project when the first item from another
					// project is met. All source items are expected to share one project.
					roleMapper = new RoleMapper(tracker.getProject().getId());
				}
			}
									
			// lockBranch accepts null for a plain tracker destination, and nothing is locked in
			// that case.
			TrackerItemDto root = lockBranch(parent);
			try {			
				SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();

				try {
					// begin transaction
					sqlMap.startTransaction();
					
					// retrieve all children recursively ----------------------------
					// key is the id of the item, value is the item itself
					Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<Integer, TrackerItemDto>();
					
					collectItemsToTransfer(sourceItems, itemsToTransfer);		
					// The whole subtree of each selected item is copied, keeping its structure
					// under the new parent.
					copiedItems = transferItems(user, tracker, parent, false, sourceItems, itemsToTransfer, fieldMapping, roleMapper);
					
					// if the parent task has given, force to aggregate its field values as well
					if (parent != null) {
						aggregate(user, parent.getId(), trackerManager.getBasicLayout(tracker.getId()).getFields(), (actionData != null) ? actionData.getRequest() : null);
					}
					
					// copy the entity labels of source TrackerItem into new TrackerItem
					entityLabelDao.copyEntityLabels(user, copiedItems);
					
					// commit transaction and succeeded
					sqlMap.commitTransaction();
				} 
				catch (Exception ex) {
					if (ex instanceof IllegalArgumentException) {
						throw (IllegalArgumentException) ex;
					} 
					else if (ex instanceof AccessRightsException) {
						throw (AccessRightsException) ex;
					} 
					else if (ex instanceof ChangeVetoedException) {
						throw (ChangeVetoedException) ex;
					} 
					else if (ex instanceof TimeoutException) {
						throw (TimeoutException) ex;
					} 
					else {
						log.error("iBATIS exception", ex);
						throw new PersistenceException(ex);
					}
				}
				finally {
					try {
						// end transaction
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
		} 
		
		return copiedItems;
	}

	/**
	 * Checks if the given item can be moved.
	 * @param user
	 * @param item
	 * @return
	 */
	public boolean canMove(UserDto user, TrackerItemDto item) {
		TrackerLayoutDto layout = getLayout(user, item, null);
		if (layout != null) {
			TrackerLayoutLabelDto parentFld = layout.getField(TrackerItemFieldHandler.PARENT_LABEL_ID);
			if (parentFld != null && parentFld.isAccessible(item, true)) {
				// check if user has write permission for the current parent's children 
				if (item.getParent() != null) {
					TrackerLayoutDto parentLayout = getLayout(user, item.getParentItem(), null); 
					if (parentLayout != null) {
						TrackerLayoutLabelDto parentChildren = parentLayout.getField(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
						return parentChildren != null && parentChildren.isAccessible(item.getParentItem(), true);
					}
					
					return false;
				}
				
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * Move the given list of issues recursively either under a parent-task, or just into another tracker.
	 * 
	 * @param user a logged in user, who performs the move operation.
	 * @param items the items to be moved, can't be null.
	 * @param destination the destination tracker or task to move the items.
	 * @param fieldMapping the field mapping when move items between differently typed tracker (e.g. from Item Table to CMDB).
	 * @param actionData extra information, like the request object used by the UI.
	 * @return the map of source items and moved items.
	 * @throws IllegalArgumentException if one of the moved items cannot be moved under the destination parent item.
	 * @throws IncompatibleTargetTrackerException if the items cannot be moved to the target tracker for technical reasons.
	 * @throws MoveToDescendantException if one of the items has been dragged into any of its descendants.  
	 * @throws AccessRightsException if the user has no write permission for the destination tracker or task.
	 */
	public Map<TrackerItemDto, TrackerItemDto> move(UserDto user, Collection<?> items, TrackerItemDto destination, 
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, ActionData actionData)
		throws AccessRightsException, IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException {
		
		Map<TrackerItemDto, TrackerItemDto> movedItems = Collections.emptyMap();
		
		// checks the destination task and tracker
		TrackerItemDto parent = checkDestination(user, destination);
		
		// if the destination's not set
		if (parent == null) {
			return Collections.emptyMap();
		}
		
		// use the tracker of the parent task
		TrackerDto tracker = parent.getTracker();
		
		// the parent task isn't an existing item, just a destination only
		if (parent.getId() == null) {
			parent = null;
		}
		
		List<TrackerItemDto> sourceItems = trackerItemDao.findById(user, items);

		if (items != null && !items.isEmpty()) {
			Map<Integer, TrackerItemDto> roots = new HashMap<Integer, TrackerItemDto>();
			
			// The destination branch is locked first and every source branch afterwards. Roots are
			// kept by id so a tree shared by several items is locked only once.
			TrackerItemDto root = getRootItem(parent);
			if (root != null && root.getId() != null) {
				roots.put(root.getId(), lockBranch(root));
			}
			
			try {			
				Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto>();
				
				boolean cmdb = tracker.isCategory();
				RoleMapper roleMapper = null;

				for (TrackerItemDto item: sourceItems) {
					// check source tracker type compatibility
					if (! TrackerTypeDto.isA(item.getTracker().getType(), cmdb)) {
						throw new IncompatibleTargetTrackerException(item + " cannot be moved to " + tracker);
					}
					
					if (! canMove(user, item)) {
						throw new AccessRightsException("You have no permission to move " + item);
					}
					
					// initialize parent
					IdentifiableDto oldParent = item.getParent();
					if (oldParent != null && oldParent.getId() != null && !parents.containsKey(oldParent.getId())) {
						parents.put(oldParent.getId(), trackerItemDao.findById(oldParent.getId()));
					}
					
					if ((root = getRootItem(item)) != null && root.getId() != null && ! roots.containsKey(root.getId())) {
						roots.put(root.getId(), lockBranch(root));
					}
					
					// initialize roleMapper
					if (roleMapper == null) {
						if (!IdentifiableDto.equals(tracker.getProject(), item.getProject())) {
							roleMapper = new RoleMapper(tracker.getProject().getId());
						}
					}
					
				}
				
				// retrieve all children recursively ----------------------------
				// key is the id of the item, value is the item itself
				Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<Integer, TrackerItemDto>();
				
				collectItemsToTransfer(sourceItems, itemsToTransfer);
				
				// check source and destination parents
				if (parent != null && itemsToTransfer.containsKey(parent.getId())) {
					throw new MoveToDescendantException("Cannot move items to a child/descendant of itself");
				}
				
				SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();

				try {
					// begin transaction
					sqlMap.startTransaction();
					
					// transfers marked items
					movedItems = transferItems(user, tracker, parent, true, sourceItems, itemsToTransfer, fieldMapping, roleMapper);
										
					// if there is original parent task, force to aggregate its field values
					if (!parents.isEmpty()) {
						// Former parents are aggregated again, since they lost children.
						for (TrackerItemDto oldParent : parents.values()) {
							aggregate(user, oldParent.getId(), trackerManager.getBasicLayout(oldParent.getTracker().getId()).getFields(), (actionData != null) ? actionData.getRequest() : null);
						}
					}
					
					// if the parent task has given, force to aggregate its field values as well
					if (parent != null) {
						aggregate(user, parent.getId(), trackerManager.getBasicLayout(tracker.getId()).getFields(), (actionData != null) ? actionData.getRequest() : null);
					}
					
					// commit transaction and succeeded
					sqlMap.commitTransaction();
				} 
				catch (Exception ex) {
					if (ex instanceof IllegalArgumentException) {
						throw (IllegalArgumentException) ex;
					} 
					else if (ex instanceof AccessRightsException) {
						throw (AccessRightsException) ex;
					} 
					else if (ex instanceof ChangeVetoedException) {
						throw (ChangeVetoedException) ex;
					} 
					else if (ex instanceof TimeoutException) {
						throw (TimeoutException) ex;
					} 
					else {
						log.error("iBATIS exception", ex);
						throw new PersistenceException(ex);
					}
				}
				finally {
					try {
						// end transaction
						sqlMap.endTransaction();
					} 
					catch (SQLException ex) {
						log.fatal("iBATIS exception", ex);
					}
				}
			}
			finally {
				for (TrackerItemDto branch : roots.values()) {
					unlockBranch(branch);
				}
			}
			
			indexer.indexArtifacts(TrackerItemDto.class);
		} 
		
		return movedItems;
	}
	
	/**
	 * Removes <code>TrackerItem</code> entity from system with all of its attached items.
	 *
	 * @param user the user who invoked the action.
	 * @param itemId the id of the <code>TrackerItem</code> to delete
	 * @param actionData
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 */
	public void remove(UserDto user, Integer itemId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, Collections.singletonList(itemId), false, actionData);
	}
	
	/**
	 * Removes <code>TrackerItem</code> entities from system with all of their attached items.
	 *
	 * @param user the user who invoked the action.
	 * @param items the issues to delete. Can be a list of issue DTO objects or issue IDs in any combination.
	 * @param actionData
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 */
	public void remove(UserDto user, Collection<?> items, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, items, false, actionData);
	}
	
	/**
	 * Completely deletes a <code>TrackerItem</code> entity from system with all of its attached items.
	 *
	 * @param user the user who invoked the action.
	 * @param itemId the id of the <code>TrackerItem</code> to delete
	 * @param actionData
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 */
	public void delete(UserDto user, Integer itemId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, Collections.singletonList(itemId), true, actionData);
	}
	
	/**
	 * Completely deletes <code>TrackerItem</code> entities from system with all of their attached items.
	 *
	 * @param user the user who invoked the action.
	 * @param items the issues to delete. Can be a list of issue DTO objects or issue IDs in any combination.
	 * @param actionData
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 */
	public void delete(UserDto user, Collection<?> items, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		removeOrDelete(user, items, true, actionData);
	}
	
	/**
	 * Remove and delete follow the same path. They differ only in the DAO call and the events
	 * fired, and remove also deletes pending escalations. Permissions are checked for every id
	 * before anything changes, and every parent must allow its children to be changed.
	 */
	private void removeOrDelete(UserDto user, Collection<?> ids, boolean delete, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;
		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
		
		if (actionData != null) {
			if ((request = actionData.getRequest()) != null) {
				remoteAddr = request.getRemoteAddr();
			}
			
			if (actionData.getData() instanceof EnumSet<?>) {
				options = (EnumSet<ActionOptions>)actionData.getData();
			}
		}

		if (user == null) {
			String msg = "Unknown user"; 
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// Accepts DTOs and plain ids in any mix. Nothing happens when no id is left.
		List<Integer> itemIds = PersistenceUtils.grabIds(ids);
		if (itemIds == null || itemIds.isEmpty()) {
			return;
		}
				
		// remove in-memory-cached schedules
		if (escalationLoader != null) {
			escalationLoader.cancelAll(itemIds);
		}
		
		// checks if loggedInUser has DELETE permission
		if (! options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
			for (Integer itemId: itemIds) {
				TrackerDto tracker = trackerDao.findByItemId(itemId);
				if (tracker != null && tracker.getId() != null) {
					String errmsg = "User (id: " + user.getId() + ") is not authorized to delete from tracker (id: " + tracker.getId() + ")";
					trackerManager.checkPermission(user, tracker, "issue_delete", errmsg);
				}
				else {
					String msg = "Cannot find tracker for task (id: " + itemId + ")";
					log.error(msg);
					throw new IllegalArgumentException(msg);
				}
			}
		}
		
		List<TrackerItemDto> items = trackerItemDao.findById(itemIds);
		if (items != null && !items.isEmpty()) {
			Map<Integer, TrackerItemDto> roots = new HashMap<Integer, TrackerItemDto>();
			
			try {
				Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto>();
				
				for (TrackerItemDto item : items) {
					IdentifiableDto parent = item.getParent();
					if (parent != null && parent.getId() != null && ! parents.containsKey(parent.getId())) {
						TrackerItemDto parentItem = trackerItemDao.findById(parent.getId());
						TrackerLayoutDto parentLayout = getLayout(user, parentItem, null); 
						TrackerLayoutLabelDto parentChildren = (parentLayout != null) ? parentLayout.getField(TrackerItemFieldHandler.CHILDREN_LABEL_ID) : null;
						if (parentChildren == null || !parentChildren.isAccessible(parentItem, true)) {
							throw new AccessRightsException("User " + user + " has no permission to remove " + item);
						}
						
						parents.put(parent.getId(), parentItem);
					}
					
					// Each item may be vetoed before any row changes, so one veto stops the whole
					// batch.
					String message = delete ? eventMulticaster.firePreIdentifiableDeleted(user, remoteAddr, item) : 
						firePreTrackerItemRemoved(user, remoteAddr, item);
					if (message != null) {
						log.warn("Remove/delete of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}
					
					if (! options.contains(ActionOptions.DONT_LOCK)) {
						TrackerItemDto root = getRootItem(item);
						if (root != null && root.getId() != null && ! roots.containsKey(root.getId())) {
							roots.put(root.getId(), lockBranch(root));
						}
					}
				}
				
				SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
				try {
					sqlMap.startTransaction();
					
					if (delete) {
						trackerItemDao.delete(itemIds);
					}
					else {
						trackerItemDao.remove(itemIds);
						trackerItemEscalationDao.deletePendingEscalations(itemIds);
					}
									
					for (TrackerItemDto item : items) {
						if (delete) {
							eventMulticaster.firePostIdentifiableDeleted(user, remoteAddr, item);
						}
						else {
							firePostTrackerItemRemoved(user, remoteAddr, item);
						}
					}
					
					// If there is parent task, process aggregated fields
					if (!parents.isEmpty()) {
						for (TrackerItemDto parent : parents.values()) {
							aggregate(user, parent.getId(), trackerManager.getBasicLayout(parent.getTracker().getId()).getFields(), request);
						}
					}
					
					sqlMap.commitTransaction();
				}
				catch (Exception ex) {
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
				for (TrackerItemDto branch : roots.values()) {
					unlockBranch(branch);
				}
			}
			
			// Entity labels and the search index are cleaned up after commit and outside the
			// branch locks.
			for (TrackerItemDto item : items) {
				// delete all entity labels connected with this item
				entityLabelManager.deleteEntityLabelsByEntity(user, EntityCache.TRACKER_ITEM_TYPE, item.getId());
				
				// reindex database
				if (! options.contains(ActionOptions.DONT_INDEX)) {
					indexer.delete(item);
				} 
			}
		}
		else {
			// no items loaded: delete/remove by the given ids anyway
			if (delete) {
				trackerItemDao.delete(itemIds); 
			}
			else {
				trackerItemDao.remove(itemIds);
			}
		}		
	}

	protected void validate(UserDto user, TrackerItemDto item, boolean isNew) throws IllegalArgumentException {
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
	}
	
	/**
	 * Get the transition entity by its ID, and if it starts from the item's current status, check whether the given <code>user</code> can perform it.
	 * @param user
	 * @param item
	 * @param transitionId
	 * @return the appropriate transition entity or null if no transition given, i.e. transitionId is null.
	 */
	public WorkflowTransitionDto getTransition(UserDto user, TrackerItemDto item, Integer transitionId) {
		WorkflowTransitionDto transition = null;
		
		// A transition that starts from another status is returned unchecked. Only one matching
		// the current status is checked, and then null means it is not granted.
		if (user != null && item != null && item.getTracker() != null && transitionId != null) {
			transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
			if (transition != null && IdentifiableDto.equals(transition.getFromStatus(), item.getStatus())) {
				transition = checkTransition(user, item, transition, TrackerItemFieldHandler.getInstance(user));
			}
		}
		
		return transition;
	}
	
	protected WorkflowTransitionDto getTransition(UserDto user, TrackerItemDto item, Integer transitionId, TrackerItemFieldHandler resolver) {
		WorkflowTransitionDto transition = null;
		
		if (user != null && item != null && item.getTracker() != null && transitionId != null) {
			// Unlike the public variant, an unknown id is an error here, and a status mismatch
			// throws from checkTransition.
			if ((transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId)) == null) {
				throw new IllegalArgumentException("Illegal transition id=" + transitionId + " for " + item);
			}
		
			transition = checkTransition(user, item, transition, resolver);
		}
		
		return transition;
	}

	/**
	 * @param user
	 * @param item
	 * @return the list of workflow transitions available for the given user on the given item in its current workflow-status.
	 */
	public List<WorkflowTransitionDto> getAvailableTransitions(UserDto user, TrackerItemDto item) {
		// Returns the transitions from the item's current status that are granted to the user,
		// sorted by target status. Without a workflow the list is empty and cannot be changed.
		List<WorkflowTransitionDto> result = Collections.emptyList();
		
		if (user != null && item != null && item.getTracker() != null && item.getTracker().isUsingWorkflow()) {
			IdentifiableDto status = item.getStatus();
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(item.getTracker().getId(), status == null ? null : status.getId());
			if (transitions != null && ! transitions.isEmpty()) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				
				boolean isSubmitter = resolver.isUserSubmitterOfItem(user, item);
				boolean isAssignee = resolver.isUserAssignedToItem(user, item) || resolver.isUserSupervisorOfItem(user, item);
				List<RoleDto> roles = resolver.getUserObjectRoles(user, item);
				result = new ArrayList<WorkflowTransitionDto>(transitions.size());
				
				// copy all transitions which are granted to user
				for (WorkflowTransitionDto transition : transitions) {
					if ((Boolean.TRUE.equals(transition.getGrantedToSubmitter()) && isSubmitter) ||
						(Boolean.TRUE.equals(transition.getGrantedToAssignee()) && isAssignee)	) {
						result.add(transition);
					}
					else if (roles != null && ! roles.isEmpty() && transition.getRolesGranted() != null && ! transition.getRolesGranted().isEmpty()) {
						for (RoleDto role : roles) {
							if (transition.getRolesGranted().contains(role)) {
								result.add(transition);
								break;
							}
						}
					}
				}
				
				if (result.size() > 1) {
					Collections.sort(result, new WorkflowTransitionDto.TargetStatusComparator());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the transition if it starts from the item's current status and is granted through
	 * submitter, assignee or supervisor, or through one of the user's roles. Role grants count
	 * only when the tracker has a project. Returns null when it is not granted. Throws
	 * IllegalArgumentException when the transition is null or starts from another status.
	 */
	protected WorkflowTransitionDto checkTransition(UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) {
		if (transition != null && IdentifiableDto.equals(transition.getFromStatus(), item.getStatus())) {
			if (	(Boolean.TRUE.equals(transition.getGrantedToSubmitter()) && resolver.isUserSubmitterOfItem(user, item)) ||
					(Boolean.TRUE.equals(transition.getGrantedToAssignee()) && (resolver.isUserAssignedToItem(user, item) || resolver.isUserSupervisorOfItem(user, item)))) {
				return transition;
			}

			if (transition.getRolesGranted() != null && ! transition.getRolesGranted().isEmpty() && item.getTracker().getProject() != null) {
				List<RoleDto> roles = resolver.getUserObjectRoles(user, item);
				if (roles != null && ! roles.isEmpty()) {
					for (RoleDto role : roles) {
						if (transition.getRolesGranted().contains(role)) {
							return transition;
						}
					}
				}
			}
		}
		else  {
			if (transition == null) {
				throw new IllegalArgumentException("No such transition for " + item);
			}
			
			throw new IllegalArgumentException("State transition [" + transition + "] is not applicable for '" + item + "' in status " + item.getStatus());
		}
		
		return null;
	}

	/**
	 * Executes the state-transition modifications on given item.
	 * 
	 * @param item the item to be transformed.
	 * @param transition the transition that is executed on the item.
	 */
	protected void executeTransition(WorkflowTransitionDto transition, TrackerItemDto item, TrackerItemFieldHandler resolver) {
		// Sets the target status and fills the transition's field updates. Required fields are
		// always reset to their default. The others are filled only when they are still empty.
		if (transition != null && item != null) {						
			item.setStatus(transition.getToStatus());
			
			List<TrackerLayoutLabelDto> fieldUpdates = workflowTransitionDao.getFieldUpdates(transition);
			if (fieldUpdates != null && ! fieldUpdates.isEmpty()) {
				// fill default values on required fields and on fields which are not defined on item yet
				for (TrackerLayoutLabelDto update : fieldUpdates) {
					if (Boolean.TRUE.equals(update.getRequired()) || 
						DtoComparator.CaseSensitive.compare(update.getValue(item), null) == 0) {
						setDefaultValue(item, update, true, resolver);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the workflow-transition to execute to transform the <code>prev</code> state to the current state of <code>item</code>. 
	 * If no transformation required to be performed then null is returned.
	 * @param tracker the tracker of the item: <code>item.tracker</code>.
	 * @param item the item to be transformed.
	 */
	protected WorkflowTransitionDto getTransitionToExecute(UserDto user, TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev, TrackerItemFieldHandler resolver)
			throws AccessRightsException {
		// A null status on either side is a real state, so going from none to some status needs
		// its own transition.
		Integer oldStatus = (prev != null && prev.getStatus() != null) ? prev.getStatus().getId() : null;
		Integer newStatus = item.getStatus() != null ? item.getStatus().getId() : null;
		WorkflowTransitionDto transition = null;

		if (tracker.isUsingWorkflow() && IdentifiableDto.compareInteger(oldStatus, newStatus) != 0) {
			// Find transition
			if ((transition = workflowTransitionDao.findByAlternateKey(tracker.getId(), oldStatus, newStatus)) == null) {
				throw new IllegalArgumentException("State transition from <" + (prev != null ? prev.getStatus() : null) + "> to <" + item.getStatus() + "> is not defined for " + item);
			}

			// Check the user's permission for the transition
			if (user != null) {
				// For a new item the permission check runs against a copy with no status, so the
				// initial transition's from-status matches.
				if (prev == null) {
					prev = new TrackerItemDto(item);
					prev.setStatus(null);
				}

				if (checkTransition(user, prev, transition, resolver) == null) {
					String msg = "Transition [" + transition + "] is not granted to user [" + user + "] on " + item;
					log.info(msg);
					throw new AccessRightsException(msg);
				}
			}
		}

		return transition;
	}

	protected TrackerLayoutDto getLayoutToCheck(UserDto user, TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev, WorkflowTransitionDto transition) {
		TrackerLayoutDto layout = null;

		if (transition != null) {
			layout = trackerManager.findTrackerLayoutByTrackerAndTransition(user, tracker.getId(), transition, null);
		}
		else {
			// For a status change without a real transition, a virtual one with no field updates
			// is used, so the field rules of the target status apply.
			if (tracker.isCategory() || tracker.isUsingWorkflow()) {
				// use the layout of the current status if the status has not been changed
				if (IdentifiableDto.equals(item.getStatus(), (prev != null ? prev.getStatus() : null))) {
					layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, tracker.getId(), item.getStatus() != null ? item.getStatus().getId() : null, null);
				}
				else {
					// use a virtual transition from the previous to the new status if status has been changed
					transition = new WorkflowTransitionDto();
					transition.setFromStatus(prev != null ? prev.getStatus() : null);
					transition.setToStatus(item.getStatus());
					transition.setFieldUpdates(Collections.EMPTY_LIST);

					layout = trackerManager.findTrackerLayoutByTrackerAndTransition(user, tracker.getId(), transition, null);
				}
			}
			else {
				layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, tracker.getId(), null, null);
			}
		}

		return layout;
	}
	
	/**
	 * @param user the logged-in user.
	 * @param item the referred the item.
	 * @param onlyVisible only visible fields are returned for the given user when 'Boolean.TRUE', when Boolean.FALSE, only invisible fields returned, or all fields returned when null.
	 * @return TrackerLayoutDto contains the appropriate field-list 
	 */
	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, Boolean onlyVisible) {
		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			Integer statusId = null;
			if (item.getStatus() != null && (item.isConfigItem() || item.getTracker().isUsingWorkflow())) {
				statusId = item.getStatus().getId();
			}
			
			return trackerManager.findTrackerLayoutByTrackerAndStatus(user, item.getTracker().getId(), statusId, onlyVisible);
		}
		
		return null;
	}
	
	
	/**
	 * 
	 * @param user
	 * @return
	 */
	public List<TrackerItemDto> findAll(UserDto user) {
		return findAll(user, 0);
	}
	
	
	/**
	 * 
	 * @param user
	 * @param filter the filter code: 0 - all items, 1 - overdue items, 2 - due today items, 3 - overdue and the today's issues, 4, - due tomorrow, 5 - next 7 days 
	 * @return
	 */
	public List<TrackerItemDto> findAll(UserDto user, int filter) {
		List<TrackerDto> userTrackers = trackerManager.findAll(user);
		return trackerItemDao.findByUser(user, userTrackers, filter);
	}
	
	/**
	 * Looks up a <code>TrackerItem</code> by its ID.
	 *
	 * @param user
	 * @param itemId id of item to find
	 * @return TrackerItem found
	 * @throws PersistenceException
	 */
	public TrackerItemDto findById(UserDto user, Integer itemId) {
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		if (item != null) {
			applyPropertyLevelSecurity(getLayout(user, item, null), item);
		}
		return item;
	}

	/**
	 * Looks up a <code>TrackerItem</code> by its ID.
	 *
	 * @param user
	 * @param itemIds ids of items to look up
	 * @return list of TrackerItem found
	 * @throws PersistenceException
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds) {
		List<TrackerItemDto> result = trackerItemDao.findById(user, itemIds);
		return applyPropertyLevelSecurity(user, result);
	}
	
	/**
	 * Looks up a <code>TrackerItem</code> by its ID, but resolves only the values of the core-fields as part of the <code>TrackerItemDto</code>.
	 * 
	 * @param user
	 * @param itemIds ids of items to look up
	 * @return <code>List</code> of <code>TrackerItemDto</code> found
	 * @throws PersistenceException
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds, boolean onlyCoreData) {
		if (onlyCoreData) {
			return trackerItemDao.findById(user, itemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		}
		
		return this.findById(user, itemIds);
	}
	
	/**
	 * Finds all items from specified trackers.
	 * 
	 * @param user logged-in user who invoked the query.
	 * @param trackerIds the list of <code>Tracker</code> identifiers (<code>Integer</code>s) or <code>Tracker</code> DTO objects, can be null. If null, the trackers of the user are used.   
	 * @param onlyOpen false only, when closed artifacts returned too. 
	 * @return List of <code>TrackerItemDto</code>s
	 */
	public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, boolean onlyOpen) {
		if (trackerIds == null) {
			trackerIds = trackerManager.findTrackerIdsByUserAndProject(user, null);
		}
		
		List<TrackerItemDto> result = trackerItemDao.findByTrackers(user, trackerIds, onlyOpen);
		return applyPropertyLevelSecurity(user, result);
	}
	
	/**
	 * Finds all items corresponding to the given criteria. 
	 * 
	 * @param user the user who performs the query - gives its access rights as the search-context.
	 * @param criteria - the criteria, cannot be null.
	 * @return the list of <code>TrackerItemDto</code> matching the criteria. 
	 */
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		List<TrackerItemDto> result = trackerItemDao.findByCriteria(user, criteria);
		return applyPropertyLevelSecurity(user, result);
	}
	
	
	/**
	 * 
	 * @param user
	 * @param project
	 * @param timeFilter the filter code: 0 - all items, 1 - overdue items, 2 - due today items, 3 - overdue and the today's issues, 4, - due tomorrow, 5 - next 7 days
	 * @param onlyDirectUserItems
	 * @param forUser
	 * @return
	 */
	public PaginatedDtoList<TrackerItemDto> findByOwner(UserDto user, ProjectDto project, int timeFilter, boolean includeAssignedTo, boolean includeSubmittedBy, 
			boolean includeSupervisedBy, boolean onlyDirectUserItems, UserDto forUser, PaginatedDtoList<TrackerItemDto> page) {
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackerManager.findByProject(user, project, false));
				
		List<Integer> restricted = null;
		if (forUser != null && forUser.getId() != null) {
			restricted = trackerManager.getViewRestrictions(user, forUser, trackerIds);
		}
		else {
			forUser = user;
		}

		if (trackerIds != null && !trackerIds.isEmpty()) {
			// include predefined AssignedTo-filter in the search
			if (includeAssignedTo && IdentifiableDto.equals(user, forUser)) {
				TrackerViewDto filter = trackerViewDao.findByName(user, forUser.getId(), 2, "AssignedTo");
				if (filter != null && StringUtils.isNotBlank(filter.getAdvancedCriteria())) {
					page.setSearchId(filter.getAdvancedCriteria());
				}
			}
			
			return trackerItemDao.findByUser(user, trackerIds, timeFilter, includeAssignedTo, includeSubmittedBy, includeSupervisedBy,
					onlyDirectUserItems, forUser, restricted, page);
		}
		
		return page;
	}
	
	
	/**
	 * 
	 * @param user
	 * @param projects
	 * @param timeFilter the filter code: 0 - all items, 1 - overdue items, 2 - due today items, 3 - overdue and the today's issues, 4, - due tomorrow, 5 - next 7 days
	 * @param onlyDirectUserItems
	 * @param forUser
	 * @return
	 */
	public PaginatedDtoList<TrackerItemDto> findByOwner(UserDto user, Collection<ProjectDto> projects, int timeFilter, boolean includeAssignedTo, boolean includeSubmittedBy, 
			boolean includeSupervisedBy, boolean onlyDirectUserItems, UserDto forUser, PaginatedDtoList<TrackerItemDto> page) {
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackerManager.findByProjects(user, projects, false));
				
		List<Integer> restricted = null;
		if (forUser != null && forUser.getId() != null) {
			restricted = trackerManager.getViewRestrictions(user, forUser, trackerIds);
		}
		else {
			forUser = user;
		}

		if (trackerIds != null && !trackerIds.isEmpty()) {
			return trackerItemDao.findByUser(user, trackerIds, timeFilter, includeAssignedTo, includeSubmittedBy, includeSupervisedBy,
					onlyDirectUserItems, forUser, restricted, page);
		}
		
		return page;
	}
	
	
	/**
	 * 
	 * @param user
	 * @param trackerIds
	 * @param timeFilter the filter code: 0 - all items, 1 - overdue items, 2 - due today items, 3 - overdue and the today's issues, 4, - due tomorrow, 5 - next 7 days
	 * @param forUser
	 * @return
	 */
	public List<TrackerItemDto> findByOwner(UserDto user, Collection<?> trackerIds, int timeFilter, boolean includeAssignedTo, boolean includeSubmittedBy, 
			boolean includeSupervisedBy, UserDto forUser) {
		List<TrackerItemDto> result = trackerItemDao.findByUser(user, trackerIds, timeFilter, includeAssignedTo, includeSubmittedBy, includeSupervisedBy, forUser);
		return applyPropertyLevelSecurity(user, result);
	}
	
	/**
	 * 
	 * @param user
	 * @param owner
	 * @param trackerIds
	 * @return
	 */
	public List<TrackerItemDto> findByOwnerAndOtherUser(UserDto user, UserDto owner, Collection<?> trackerIds) {
		return findByOwner(user, trackerIds, 0, true, true, true, owner);
	}

	/**
	 * @param user logged in user who performs the describe.
	 * @param domain the specific domain to be described.
	 * @param qualifier the specific qualifier to be described.
	 * @return the object-filter describing the parameters. 
	 */
	public ObjectFilterDto describeFilter(UserDto user, GroupDto domain, String qualifier) {
		String filter = null;

		if (StringUtils.isNotBlank(qualifier)) {
			StringBuffer unknown = new StringBuffer(qualifier.length());

			// filters / unknown qualifiers
			StringTokenizer parser = new StringTokenizer(qualifier, ",");
			while (parser.hasMoreTokens()) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					// FILTER_LIST index is the filter code. For example, "overdue" is index 1 and
					// "all" is index 0. Matching ignores case, and the last known filter wins.
					int option = FILTER_LIST.indexOf(token.toLowerCase());
					if (option >= 0) {
						filter = token;
					}
					else {
						if (unknown.length() > 0) {
							unknown.append(",");
						}
						unknown.append(token);
					}
				}
			}

			// remove known filters from the qualifier
			qualifier = (unknown.length() > 0) ? unknown.toString() : null;
		}

		StringBuffer items = new StringBuffer(100);

		if (StringUtils.isNotBlank(filter)) {
			items.append(filter).append(" ");
		}

		items.append("Items from ");

		if (domain.getTypeId() != null && domain.getTypeId().intValue() == 3) {
			items.append("tracker/category {0}");
		}
		else {
			ObjectFilterDto tracker = trackerManager.describeFilter(user, domain, qualifier);
			domain = tracker.getDomain();
			items.append(StringUtils.defaultString(tracker.getQualifier()));
		}

		return new ObjectFilterDto(null, null, domain, items.toString());
	}
	
	/**
	 * Finds all tracker items from the given group (project or tracker) which correspond to the given qualifier (multiple comma-separated choice-option names).
	 * @param user
	 * @param domain
	 * @param qualifier
	 * @return the list of issues returned.
	 */
	public List<TrackerItemDto> findItems(UserDto user, GroupDto domain, String qualifier) {
		return findItems(user, domain, qualifier, null).getList();
	}

	/**
	 * Finds tracker items from the given group (project or tracker) which correspond to the given qualifier (multiple comma-separated choice-option names).
	 * @param user
	 * @param domain
	 * @param qualifier
	 * @param page - the page request including pagination settings, can be null if pagination not required.
	 * @return the page of issues.
	 */
	public PaginatedDtoList<TrackerItemDto> findItems(UserDto user, GroupDto domain, String qualifier, PaginatedDtoList<?> page) {
		List<TrackerItemDto> items = Collections.emptyList();
		PaginatedDtoList<TrackerItemDto> result = null;
		
		if (domain != null) {
			List<?> trackerIds = null;
			int filter = -1;
			boolean onlyOpen = true;
			
			if (StringUtils.isNotBlank(qualifier)) {
				StringBuffer unknown = new StringBuffer(qualifier.length());
				
				// filters / unknown qualifiers
				StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						int option = FILTER_LIST.indexOf(token.toLowerCase());
						// "all" (index 0) selects no filter and also includes closed items. Other
						// known names set the filter code, and unknown tokens are passed on as the
						// tracker qualifier.
						if (option == 0) {
							option = -1;
							onlyOpen = false;
						}
						else if (option > 0) {
							filter = option;
						}
						else {
							if (unknown.length() > 0) {
								unknown.append(",");
							}
							unknown.append(token);
						}
					}
				}
				
				// remove known filters from the qualifier
				qualifier = (unknown.length() > 0) ? unknown.toString() : null;
			}
			
			// Domain type 3 names a single tracker by its object id.
			if (domain.getTypeId() != null && domain.getTypeId().intValue() == 3) {
				trackerIds = Collections.singletonList(domain.getObjectId());
			}
			else {
				trackerIds = trackerManager.findTrackers(user, domain, qualifier);
			}
			
			if (trackerIds != null && !trackerIds.isEmpty()) {
				if (page != null) {
					result = trackerItemDao.findByTrackers(user, trackerIds, onlyOpen, filter, false, false, 
							(user != null) ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : Collections.EMPTY_LIST, page);
					items = result.getList();
				}
				else {
					items = trackerItemDao.findByTrackers(user, trackerIds, onlyOpen, filter, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				}
			}
		}
		
		// Without paging, the result is wrapped as one page holding all items.
		return (result != null) ? result : new PaginatedDtoList<TrackerItemDto>(1, items.size(), items, items.size());
	}
	
	/**
	 * Retrieves the full status-change history of the given item.
	 * 
	 * @param user logged-in user who performs the action.
	 * @param itemId the id of the item to get the status-change-history for.
	 * @return items the list of <code>TrackerItemHistoryEntryDto</code>.
	 */
	public  List<TrackerItemHistoryEntryDto> getStateChangeHistory(UserDto user, Integer itemId) {
		Map<Integer, List<TrackerItemHistoryEntryDto>> result = getStateChangeHistory(user, Collections.singletonList(itemId));
		return (result != null) ? result.get(itemId) : null;
	}
	
	/**
	 * Retrieves the full status-change history grouped by TrackerItem identifiers.
	 */
	public Map<Integer, List<TrackerItemHistoryEntryDto>> getStateChangeHistory(UserDto user, Collection<?> itemIds) {
		// Step1. Load items
		List<TrackerItemDto> items = trackerItemDao.findById(user, itemIds);
		Map<Integer, List<TrackerItemHistoryEntryDto>> itemHistory = Collections.emptyMap();
		
		if (items != null && !items.isEmpty()) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			Map<Integer, List<WorkflowTransitionDto>> workflow = new HashMap<Integer, List<WorkflowTransitionDto>>();
			List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>();
			Map<Integer, TrackerLayoutLabelDto> changed = new HashMap<Integer, TrackerLayoutLabelDto>(); 
		
			// Step2. Load history
			itemHistory = trackerItemHistoryDao.findByItemAndLabelIds(user, PersistenceUtils.createLookupMap(items), null, true);
		
			// Step3.1. Insert entries for selected fields if missing
			for (TrackerItemDto item : items) {
				TrackerDto tracker = item.getTracker();
				
				// Item history and transition list
				List<TrackerItemHistoryEntryDto> history = itemHistory.get(item.getId());
				List<WorkflowTransitionDto> transitions = workflow.get(tracker.getId());
				if (transitions == null) {
					workflow.put(tracker.getId(), transitions = workflowTransitionDao.findByTrackerId(tracker.getId()));
				}
				
				if (history == null) {
					if (itemHistory.isEmpty()) {
						itemHistory = new HashMap<Integer, List<TrackerItemHistoryEntryDto>>(items.size());
					}
					itemHistory.put(item.getId(), history = new ArrayList<TrackerItemHistoryEntryDto>(1));
				}
				
				changes.clear();
				changed.clear();
			
				// Extract first history entry for each modified field (it will have old-value for each modified field)
				for (Iterator<TrackerItemHistoryEntryDto> hit = history.iterator(); hit.hasNext(); ) {
					TrackerItemHistoryEntryDto entry = hit.next();
					if (entry.getLabel() == null || entry.getLabel().getId() == null) {
						hit.remove();
						continue;
					}
					
					if (entry.getLabel().getId().intValue() != 7) {
						if (! changed.containsKey(entry.getLabel().getId())) {
							TrackerItemHistoryEntryDto first = new TrackerItemHistoryEntryDto();
							first.setFieldName(entry.getFieldName());
							first.setLabel(entry.getLabel());
							first.setNewValue(entry.getOldValue());
							
							// presume that all updates in this first modification made by the item creator
							first.setSubmitter(item.getSubmitter());
							first.setSubmittedAt(item.getSubmittedAt());
							
							changes.add(first);
							changed.put(entry.getLabel().getId(), entry.getLabel());
						}
						
						changes.add(entry);
						hit.remove();
					}
				}
				
				// Inject first history entry which contain the values of the creation
				if (! history.isEmpty()) {
					TrackerItemHistoryEntryDto entry = history.get(0);
					TrackerItemHistoryEntryDto first = new TrackerItemHistoryEntryDto();
					first.setLabel(entry.getLabel());
					first.setFieldName(entry.getFieldName());
					first.setNewValue(StringUtils.isNotBlank(entry.getOldValue()) ? entry.getOldValue() : "Unset");
					first.setSubmitter(item.getSubmitter());
					first.setSubmittedAt(item.getSubmittedAt());
					
					history.add(0, first);
					
					// Step3.2. Injects the item state at each entry
					for (ListIterator<TrackerItemHistoryEntryDto> entryIterator = history.listIterator(); entryIterator.hasNext(); ) {
						entry = entryIterator.next();
						
						try {
							entry = (TrackerItemHistoryEntryDto)entry.clone();
							entry.setFieldName("Edit");
							
							// Try to find the transition
							if (entry.getSubmittedAt().equals(item.getSubmittedAt())) {
								entry.setFieldName("Submit");
							}
							else if (transitions != null && ! transitions.isEmpty()) {
								for (WorkflowTransitionDto trans : transitions) {
									if (NamedDto.compareStringIgnoreCase(entry.getOldValue(), trans.getFromStatusName()) == 0 &&
											NamedDto.compareStringIgnoreCase(entry.getNewValue(), trans.getToStatusName()) == 0) {
										entry.setFieldName(trans.getName());
										break;
									}
								}
							}

							// Prepare downstream field-values to inject 
							TrackerItemDto state = item.clone(); 						
	
							// Clones the target state including to status value
							entry.setTrackerItem(state);
							state.setStatus(getOption(resolver, tracker, entry.getLabel().getId(), entry.getNewValue()));
							state.setModifier(entry.getSubmitter());
							state.setModifiedAt(entry.getSubmittedAt());
							
							for (TrackerLayoutLabelDto field : changed.values()) {
								// lookup change to grab 'prev' value (selected-value) for particular field
								TrackerItemHistoryEntryDto change = null;
								// changes is in history order, so the last entry of the field not
								// later than this one holds its value at that moment.
								for (Iterator<TrackerItemHistoryEntryDto> cit = changes.iterator(); cit.hasNext(); ) {
									first = cit.next(); 
									if (first.getLabel().equals(field)) {
										if (first.getSubmittedAt().after(entry.getSubmittedAt())) {
											break;
										}
										else {
											// take the last change listed in broader scope
											change = first;
										}
									}
								}
								
								Object value = null;
								try {
									if (change != null && StringUtils.isNotBlank(change.getNewValue())) {
										switch (field.getId()) {
										case 1:
										case 76:
											value = resolver.resolveFieldValue(field.getId(), change.getNewValue());
											break;
										
										case 4:
										case 8:
										case 9:
											value = FancyDate.getInstance(change.getNewValue(), user);
											break;
										
										case 6:
											value = resolver.resolveFieldValue(field.getId(), change.getNewValue());
											break;

										case 10:
										case 11:
										case 12:
											value = new Double(change.getNewValue());
											break;

										// the values of these fields are not restored
										case 74:
										case 75:
											break;
										
										default:
											if (field.isChoiceField()) {
												if (!field.isDynamicChoice() && !field.isMemberChoice()) {
													List<TrackerChoiceOptionDto> values = new ArrayList<TrackerChoiceOptionDto>(2);
													StringTokenizer parser = new StringTokenizer(change.getNewValue(), ",;");
													while (parser.hasMoreTokens()) {
														TrackerChoiceOptionDto choice = getOption(resolver, tracker, field.getId(), parser.nextToken());
														if (choice != null) {
															values.add(choice);
														}
													}

													if (field.isForeignKey()) {
														if (!values.isEmpty()) {
															value = values.get(0);
														}
													}
													else {
														value = values;
													}
												}
												else {
													value = resolver.resolveFieldValues(field.getId(), change.getNewValue());
												} 
											}
											else {
												value = change.getNewValue();
											}
											break;
										}
									}

									field.setValue(state, value);
								}
								catch (Throwable ex) {
									log.warn("Setting field '" + field + "' to value '" + value + "' failed: " + ex.toString());
								}
								
								if (field.getId().intValue() == 5) {
									entry.getTrackerItem().setAssignedAt((change != null) ? change.getSubmittedAt() : null);
								}
								
							}
							
							entryIterator.set(entry);
						}
						catch (Throwable ex) {
							log.warn("Cloning TrackerItemHistoryEntryDto [" + entry + "] failed: " + ex.toString());
						}
					} 
				}
				else {
					// inject virtual submit record
					TrackerLayoutDto layout = TrackerManager.getInstance().findTrackerLayoutByTracker(user, item.getTracker().getId(), null);
					TrackerLayoutLabelDto status = layout.getField(7); 
					
					TrackerItemHistoryEntryDto first = new TrackerItemHistoryEntryDto();
					first.setTrackerItem(item);
					first.setLabel(status);
					first.setFieldName(status.getLabelWithoutBR());
					first.setNewValue(item.getStatus() != null ? item.getStatus().getName() : "Unset");
					first.setSubmitter(item.getSubmitter());
					first.setSubmittedAt(item.getSubmittedAt());
					history.add(first);
				}
			}
		}
		
		return itemHistory;
	}
	
	protected static TrackerChoiceOptionDto getOption(TrackerItemFieldHandler resolver, TrackerDto tracker, Integer labelId, String value) {
		// Choice options are looked up by lower-case name, and blank names give null.
		if (resolver != null && labelId != null && StringUtils.isNotBlank(value)) {
			return resolver.getFieldChoiceOption(tracker, labelId, value.toLowerCase());
		}
		
		return null;
	}

	/**
	 * Process the action data during create or update of item.
	 * 
	 * @param user
	 * @param item
	 * @param actionData
	 * @throws AccessRightsException 
	 * @throws IllegalArgumentException 
	 * @throws ChangeVetoedException 
	 */
	private void processActionData(UserDto user, TrackerItemDto item, ActionData actionData, boolean fireNotifications) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		if (actionData == null) {
			return;
		}
		
		// An uploaded stream becomes an attachment whose description is the comment. Otherwise a
		// non-blank comment becomes a comment. fireNotifications selects the notifying create
		// paths.
		String commentText = StringUtils.trimToNull(actionData.getComment());
		if (commentText == null && actionData.getInput() == null) {
			return;
		}
		
		if (actionData.getInput() != null) {
			TrackerItemAttachmentDto attachment = new TrackerItemAttachmentDto();
			attachment.setTrackerItem(item);
			attachment.setDescription(commentText);
			attachment.setDescriptionFormat(actionData.getCommentFormat());
			BinaryStreamDto binaryStream = BinaryStreamDtoHelper.createFromStream(actionData.getInput());
			attachment.setFilename(actionData.getAttachmentName());
			if (fireNotifications) {
				ActionData data = null;
				if (actionData != null) {
					data = new ActionData(actionData.getRequest());
				}
				trackerItemAttachmentManager.create(user, attachment, data, binaryStream);
			}
			else {
				trackerItemAttachmentManager.createLow(user, attachment, binaryStream);
			}
		}
		else {
			TrackerItemCommentDto comment = new TrackerItemCommentDto();
			comment.setTrackerItem(item);
			comment.setDescription(commentText);
			comment.setDescriptionFormat(actionData.getCommentFormat());
			if (fireNotifications) {
				ActionData data = null;
				if (actionData != null) {
					data = new ActionData(actionData.getRequest());
				}
				trackerItemCommentManager.create(user, comment, data);
			}
			else {
				trackerItemCommentManager.createLow(user, comment);
			}
		}
	}
			
	/**
	 * Returns the changes that will be saved. Restored default values replace the user's change on
	 * their field. Rejected changes on inaccessible fields are reverted in item and dropped.
	 * Closing without a transition needs issue_close permission. Required-field and range errors
	 * are collected and thrown together.
	 */
	private List<TrackerItemHistoryEntryDto> verifyModifications(List<TrackerItemHistoryEntryDto> changes, TrackerItemFieldHandler resolver, TrackerItemDto item, TrackerItemDto oldItem, TrackerLayoutDto layout, WorkflowTransitionDto transition, boolean skipPermissionCheck) throws AccessRightsException {
		List<TrackerItemHistoryEntryDto> accepted = new ArrayList<TrackerItemHistoryEntryDto>(changes.size() + 1);
		TrackerItemHistoryEntryDto restored;
		
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if ((restored = restoreDefaultValue(field, item, oldItem, transition, resolver)) != null) {
				// field value rolled back to default, so remove regular change if any
				if (changes != null && !changes.isEmpty()) {
					// Removes the user's change on the same field. This relies on history entry
					// equality matching entries of the same field.
					changes.remove(restored);
				}

				// compare restored value with the value before modification
				if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(oldItem), true) != 0) {
					accepted.add(restored);
				}
			}
		}
		
		if (skipPermissionCheck) {
			accepted.addAll(changes);
		}
		else {
			List<String> errors = new ArrayList<String>();
			
			for (TrackerItemHistoryEntryDto modification : changes) {
				TrackerLayoutLabelDto field = modification.getLabel();
	
				if (rejectFieldUpdate(oldItem, field, transition)) {
					log.warn("Rejecting modification of field <" + field + "> from <" + modification.getOldValue() + "> to <" + modification.getNewValue() + "> on item-id: " + item.getId());
					
					try {
						// remove modifications on inaccessible fields
						field.setValue(item, field.getValue(oldItem));
					}
					catch (Exception ex) {
						log.error("Unable to revert change on inaccessible field: " +  field, ex);
					}
					
					continue;
				}
				
				if (field != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && 
						item.isClosed() && transition == null) {
					if (! resolver.getEntityCache().getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId()).contains("issue_close")) {
						throw new AccessRightsException("User '" + resolver.getUser().getName() + "' has no permission to close " + item);
					}
				}
	
				checkFieldValue(item, field, errors);
				accepted.add(modification);
			}
			
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (TrackerItemPropertyComparator.doCompare(field)) {
					if (Boolean.TRUE.equals(field.getRequired())) {
						if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
							errors.add("Mandatory '" + field.getLabelWithoutBR() + "' value is missing");
						}
					}
				}
			}
			
			if (! errors.isEmpty()) {
				throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
			}
		}
		
		return accepted;		
	}
	
	/**
	 * Restores the default value of required or inaccessible fields having no value, and of rejected fields on new items.
	 * 
	 * @param field the field on which the default value to be rolled back.
	 * @param item the field-target 'next' value.
	 * @param oldItem the field-source 'previous' value.
	 * @param transition optional as the changed workflow transition
	 * @param resolver the actual field-resolver to perform the rollback on given item.
	 * @return the rolled-back modification wrapped as <code>TrackerItemHistoryEntryDto</code> if the field was rolled-back for the default-value, otherwise, null.
	 */
	private TrackerItemHistoryEntryDto restoreDefaultValue(TrackerLayoutLabelDto field, TrackerItemDto item, TrackerItemDto oldItem, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) {
		TrackerItemHistoryEntryDto diff = null;
		
		// Only fields that can be edited directly and that have a default are restored. doCheck
		// with false excludes fields 1, 3, 76 and 80.
		if (doCheck(field, false) && isUpdateable(oldItem, field) && StringUtils.isNotBlank(field.getDefaultValue())) {
			Object currentValue = field.getValue(item);
			boolean valueIsNull = DtoComparator.CaseSensitive.compare(currentValue, null) == 0;
			
			// field required or inaccessible, but no value set?
			if ((valueIsNull && (Boolean.TRUE.equals(field.getRequired()) || ! field.isAccessible(item, true))) || 
				// or new item with a rejected field update
				(oldItem == null && rejectFieldUpdate(item, field, transition))) {
				try {
					Object defaultValue = getDefaultValue(item, field, resolver);
					
					if (DtoComparator.CaseSensitive.compare(currentValue, defaultValue, true) != 0) {
						// store default-value in field only if different than current-value
						field.setValue(item, defaultValue);
						if (log.isDebugEnabled()) {
							log.debug("Changed " + item + " field <" + field + "> value from <" + currentValue + "> to default value <" + defaultValue + ">");
						}
					}
					
					// record the modification of the field-value
					diff = new TrackerItemHistoryEntryDto();
					diff.setTrackerItem(item);
					diff.setLabel(field);
					diff.setOldValue(StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, field.getValue(oldItem))));
					diff.setNewValue(StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, defaultValue)));
				}
				catch (Throwable ex) {
					log.error("Unable to (re-)set default value for field: " +  field, ex);
				}
			}
		}
		
		return diff;
	}
	
	/**
	 * Translates the default-value stored as text in a <code>TrackerLayoutLabelDto</code> to the appropriate value according to the datatype of the field
	 * @param item
	 * @param field
	 * @param resolver
	 * @return
	 */
	public Object getDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemFieldHandler resolver) {
		Object defaultValue = null;
		
		if (item != null && field != null && resolver != null) {
			defaultValue = resolver.getDefaultValue(field);
			
			// check role references if any
			if (item.getTracker() != null && containsRoles(defaultValue)) {
				defaultValue = checkRoles(new RoleMapper(item.getTracker().getProject().getId()), defaultValue);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Applies the default value of the given field to the given item.
	 * @param item
	 * @param field
	 * @param force when false, sets the field only when the default-value is not null. Otherwise resets the field to its default value.
	 * @param resolver
	 */
	public void setDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, boolean force, TrackerItemFieldHandler resolver) {
		Object defaultValue = getDefaultValue(item, field, resolver);
		
		if (force || defaultValue != null) {
			try {
				if (defaultValue != null) {
					// Defaults for user-defined fields are stored as text. Dates of input type 3
					// are formatted in GMT.
					if (field.isUserDefined() && ((defaultValue instanceof String) == false)) {
						if (field.getInputType() == 3) {
							defaultValue = TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)defaultValue);
						}
						else {
							defaultValue = defaultValue.toString();
						}
					}
				}
				
				field.setValue(item, defaultValue);
			}
			catch (Throwable ex) {
				log.error("Setting <" + field + "> default value <" + defaultValue + "> failed", ex);
			}
		}
	}

	
	public boolean containsRoles(Object tocheck) {
		if (tocheck != null) {
			if (tocheck instanceof RoleDto) {
				return true;
			}
			else if (tocheck instanceof Collection) {
				for (Iterator it = ((Collection)tocheck).iterator(); it.hasNext(); ) {
					if (containsRoles(it.next())) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	

	/**
	 * Maps roles to the target project. In a List, entries that cannot be mapped are removed in
	 * place, and the same list is returned.
	 */
	public Object checkRoles(RoleMapper mapper, Object tocheck) {
		if (mapper != null && tocheck != null) {
			if (tocheck instanceof RoleDto) {
				return mapper.getRole((RoleDto)tocheck);
			}
			else if (tocheck instanceof List) {
				for (ListIterator it = ((List)tocheck).listIterator(); it.hasNext(); ) {
					Object checked = checkRoles(mapper, it.next());
					if (checked != null) {
						it.set(checked);
					}
					else {
						it.remove();
					}
				}
			}
		}
		
		return tocheck;
	}

	
	/**
	 * Checks if the modification of field should be rejected. 
	 * @param item
	 * @param field
	 * @param transition
	 * @return
	 */
	protected boolean rejectFieldUpdate(TrackerItemDto item, TrackerLayoutLabelDto field, WorkflowTransitionDto transition) {
		// Accessible fields and formula fields are never rejected. An inaccessible field is still
		// allowed when a transition sets it (or it is the status), or when the value equals what
		// the parent's distribution rule would give.
		if (field != null && ! field.isAccessible(item, true)) {
			if (isUpdateable(item, field)) {
				// >>> special handling of root/sub item-editing
				if (transition != null) {
					if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
						return false;
					}
					else if (transition.getFieldUpdates() != null && transition.getFieldUpdates().contains(field)) {
						return false;
					}
				}

				if (item.getParent() != null && ! TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && field.getDistributionRuleId() != null) {
					DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
					
					if (rule != null) {
						try {
							// The distribution rule is tried on an empty scratch item, and the
							// inherited value is accepted only if it matches exactly.
							TrackerItemDto check = new TrackerItemDto();
							rule.distribute(item.getParentItem(), field, Collections.singletonList(check));
							if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(check)) == 0) {
								return false;
							}
						}
						catch (Throwable ex) {
							// ignore
						}
					}
				}
				// <<<
			}

			return (field.getFormula() == null);
		}
		
		return false;
	}
	
	/**
	 * Checks the field value against the minimum and maximum value of the field.
	 * @param item
	 * @param field
	 * @param errors
	 */
	protected void checkFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, List<String> errors) {
		// Aggregated items skip range checks, because their values come from their children.
		if (field != null && field.getFormula() == null && ! item.isAggregated()) {
			Object value = field.getValue(item);
			
			if (DtoComparator.CaseSensitive.compare(value, null) != 0) {
				if (StringUtils.isNotBlank(field.getMinValue())) {
					try {
						@SuppressWarnings("unchecked")
						Comparable minValue = TrackerLayoutLabelDto.decodeString(field.getMinValue(), field.getInputType());
						// The bound is decoded with the field's input type and compared through
						// its compareTo. A bound that cannot be decoded or compared is logged and
						// ignored.
						if (minValue.compareTo(value) > 0) {
							errors.add("Field '" + field.getLabelWithoutBR() + "' value is smaller than required minimum [" + field.getMinValue() + "]");
						}
					}
					catch (Throwable ex) {
						log.warn("Field <" + field + "> has invalid minimum value <" + field.getMinValue() + ">", ex);
					}
				}
				
				if (StringUtils.isNotBlank(field.getMaxValue())) {
					try {
						@SuppressWarnings("unchecked")
						Comparable maxValue = TrackerLayoutLabelDto.decodeString(field.getMaxValue(), field.getInputType());
						if (maxValue.compareTo(value) < 0) {
							errors.add("Field '" + field.getLabelWithoutBR() + "' value is larger than allowed maximum [" + field.getMaxValue() + "]");
						}
					}
					catch (Throwable ex) {
						log.warn("Field <" + field + "> has invalid maximum value <" + field.getMaxValue() + ">", ex);
					}
				}
			}
		}
	}
	
	/**
	 * Checks whether a field can be directly updated on particular item. 
	 * @param item
	 * @param field
	 * @return
	 */
	public boolean isUpdateable(TrackerItemDto item, TrackerLayoutLabelDto field) {
		// A field with an aggregation rule can still be edited when the rule also distributes,
		// when the item has no children or is new, or when the rule cannot be found.
		return (field != null) && (field.getFormula() == null) 
				&& ( // no aggregation rule referred
					 field.getAggregationRuleId() == null 
					 // a distribution rule is defined
					 || field.getDistributionRuleId() != null 
					 // item is new or has no children
					 || item == null || item.getId() == null || item.getChildren() == null || item.getChildren().size() <= 0 
					 // the aggregation rule is not available
					 || ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId()) == null);
	}
	
	/**
	 * Clears the value of all fields in the given item which are not accessible according to the given layout.
	 * @param layout
	 * @param item
	 * @return
	 */
	public TrackerItemDto applyPropertyLevelSecurity(TrackerLayoutDto layout, TrackerItemDto item) {
		if (layout != null && layout.getFields() != null && item != null) {
			for (TrackerLayoutLabelDto field: layout.getFields()) {
				// Values are cleared in place on the given DTO, so callers must not save it back
				// afterwards as if it held the complete data.
				if (doCheck(field, false)) {
					if (! field.isAccessible(item, false) && field.getValue(item) != null) {
						try {
							// clear inaccessible fields
							field.setValue(item, null);
							if (log.isTraceEnabled()) {
								log.trace("Cleared inaccessible field: " +  field);
							}
						}
						catch (Throwable ex) {
							log.error("Unable to clear inaccessible field: " +  field, ex);
						}
					}
				}
			}
		}
		else {
			log.warn("applyPropertyLevelSecurity - layout is null, doing nothing");
		}
		
		return item;
	}
	
	/**
	 * Clears the field values in the given items which are not accessible for the given user.
	 * @param user
	 * @param items
	 * @return
	 */
	public List<TrackerItemDto> applyPropertyLevelSecurity(UserDto user, List<TrackerItemDto> items) {
		if (items != null && !items.isEmpty()) {
			for (TrackerItemDto item: items) {
				if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
					applyPropertyLevelSecurity(getLayout(user, item, null), item);
				}
			}
		}
		return items;
	}

	/**
	 * Prepares changes of 'parent' and 'tracker' properties for TrackerItems.
	 * @param user logged in user
	 * @param tracker optional target tracker
	 * @param parent optional target parent item
	 * @param items to be moved
	 * @return list of resulting history entries
	 */
	public List<TrackerItemHistoryEntryDto> prepareMove(UserDto user, TrackerDto tracker, TrackerItemDto parent, Collection<TrackerItemDto> items) {
		// An empty, read-only list is kept until the first change and then replaced by an
		// ArrayList.
		List<TrackerItemHistoryEntryDto> changes = Collections.EMPTY_LIST;
		
		// Check target tracker
		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
			if ((tracker == null || tracker.getId() == null || tracker.getType() == null || tracker.getType().getId() == null)
					&& (parent = trackerItemDao.findById(user, parent.getId())) != null) {
				tracker = parent.getTracker();
			}
		}
		else if (tracker != null && tracker.getId() != null && (tracker.getType() == null || tracker.getType().getId() == null)) {
			tracker = trackerDao.findById(user, tracker.getId());
		}
		
		if (tracker == null) {
			throw new IllegalArgumentException("Invalid target tracker");
		}
		
		// Iterate over all items
		if (items != null && !items.isEmpty()) {
			TrackerItemDto item;
			for (Iterator<TrackerItemDto> it = items.iterator(); it.hasNext(); ) {
				if ((item = it.next()) != null && item.getId() != null) {
					TrackerDto oldTracker = item.getTracker();
					
					if (oldTracker == null || oldTracker.getId() == null || oldTracker.getType() == null || oldTracker.getType().getId() == null) {
						if ((item = trackerItemDao.findById(user, item.getId())) == null) {
							it.remove();
							continue;
						}
						else {
							oldTracker = item.getTracker();
						}
					}
					
					// Type of target and source tracker/category differs
					if (oldTracker.isCategory() != tracker.isCategory()) {
						throw new IllegalArgumentException("Cannot move " + item.getInterwikiLink() + " to " + tracker.getInterwikiLink());
					}

					// Test for source & destination differences 
					if (!IdentifiableDto.equals(parent, item.getParent())) {
						TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto(item);
						change.setSubmitter(user);
						change.setLabel(new TrackerLayoutLabelDto(76));
						change.setOldValue(item.getParent() == null ? null : item.getParentItem().getInterwikiLink());
						change.setNewValue(parent == null ? null : parent.getInterwikiLink());
						
						if (changes.isEmpty()) {
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}
						
						changes.add(change);
						item.setParent(parent);
					}
					
					if (!IdentifiableDto.equals(tracker, oldTracker)) {
						// Update item tracker
						TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto(item);
						change.setSubmitter(user);
						change.setLabel(new TrackerLayoutLabelDto(1));
						change.setOldValue(oldTracker.getInterwikiLink());
						change.setNewValue(tracker.getInterwikiLink());
						
						if (changes.isEmpty()) {
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}
						
						changes.add(change);
						item.setTracker(tracker);

						// Record Project modifications as well
						if (!IdentifiableDto.equals(tracker.getProject(), oldTracker.getProject())) {
							change = new TrackerItemHistoryEntryDto(item);
							change.setSubmitter(user);
							change.setLabel(new TrackerLayoutLabelDto(72));
							change.setFieldName("Project");
							change.setOldValue(oldTracker.getProject().getInterwikiLink());
							change.setNewValue(tracker.getProject().getInterwikiLink());
							
							changes.add(change);
						}
					}
				}
				else {
					it.remove();
				}
			}
		}
		
		return changes;
	}

	/**
	 * Collects recursively all children sub-items of the given items. 
	 * @param items list of items from search result
	 * @param result the map of all TrackerItems in memory
	 */
	private void collectItemsToTransfer(List<TrackerItemDto> items, Map<Integer, TrackerItemDto> result) {
		// collect all children recursively ----------------------------------
		if (items != null && !items.isEmpty()) {
			for (TrackerItemDto item : items) {
				// put in hashmap
				result.put(item.getId(), item);
				
				// traverse down
				if (item.getChildren() != null && !item.getChildren().isEmpty()) {
					collectItemsToTransfer(trackerItemDao.findSubItems(null, item), result);
				}
			}
		}
	}
	
	/**
	 * Sets the target-tracker and/or the target parent item of the given source items and its children.
	 * @param user - the logged in user performing the move/copy.
	 * @param tracker - the non-null target tracker of the move/copy.
	 * @param parent - the target parent-item of the move/copy, optional, can be null.
	 * @param isMove - true for move, false when items copied. 
	 * @param items - the top-level items to be moved/copied to given <code>parent</code>, and <code>tracker</code>.
	 * @param itemMap - the pool of items potentially required in the given context.
	 * @param fieldMapping - the field-mapping defined for the system.
	 * @param roleMapper - the role-mapper defined between the source <code>itemMap</code> and the target <code>tracker</code>.
	 * @return the map of item-transfer actions, key is the source, value is the target where it was copied/moved.
	 */
	private Map<TrackerItemDto, TrackerItemDto> transferItems(UserDto user, TrackerDto tracker, TrackerItemDto parent, boolean isMove, List<TrackerItemDto> items,
			Map<Integer, TrackerItemDto> itemMap, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, RoleMapper roleMapper) {
		
		Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();
		TrackerItemDto transferred;
		
		if (items != null && !items.isEmpty()) {
			result = new HashMap<TrackerItemDto, TrackerItemDto>(items.size());
			
			// remove in-memory cached schedules
			if (isMove && escalationLoader != null) {
				escalationLoader.cancelAll(PersistenceUtils.grabIds(items));
			}
		
			for (TrackerItemDto item : items) {
				// itemMap holds the loaded items, with children, while items may be references
				// only. An item missing from the map is skipped.
				if ((item = itemMap.get(item.getId())) != null) {
					// update or create item ---------------------------------------
					try {
						transferred = copyProperties(user, item, tracker, parent, fieldMapping, roleMapper, isMove);
						if (transferred != null) {
							// Children follow their parent, nested under the transferred copy, or
							// under the moved item itself.
							transferItems(user, tracker, transferred, isMove, item.getChildren(), itemMap, fieldMapping, roleMapper);
						}
						else {
							transferred = item;
						}
						result.put(item, transferred);
					} 
					catch (Exception ex) {
						log.error(ex.getMessage(), ex);
						// The first failure ends the whole transfer and is passed on, so the
						// outer transaction rolls back the rows already written.
						if (ex instanceof RuntimeException) {
							throw (RuntimeException) ex;
						}
						throw new PersistenceException(ex);
					}
				}
				else {
					log.warn(item + " not found in itemMap");
				}
			}
			
			// Escalations are computed for every transferred item at each level, and a move keeps
			// the item's history.
			schedule(tracker.getId(), result.values(), isMove);
		}
		
		return result;
	}

	/**
	 * Creates or updates the given item (according to <code>isMove</code>) with the field-values of the given item.
	 * @param user the logged in user performing copy/move action.
	 * @param item the item which fields should be copied to the new item being created, or being moved.
	 * @param tracker the non-null target tracker.
	 * @param isMove true, when will be moved, false when copied.
	 * @param parent the parent of the new/target item, can be null when item would go into root of the tracker.
	 * @param fieldMapping the optional pre-computed field mapping between source item and stub item.
	 * @param roleMapper the optional pre-computed role mapper between source item and target item.
	 * @return the target item, or null if the item is moved to its current place.
	 */
	private TrackerItemDto copyProperties(UserDto user, TrackerItemDto item, TrackerDto tracker, TrackerItemDto parent,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, RoleMapper roleMapper, boolean isMove) {
		
		TrackerItemDto targetItem = null;
		
		// A move to the same tracker and parent does nothing and returns null, so the caller keeps
		// the source item.
		if (! isMove || ! IdentifiableDto.equals(tracker, item.getTracker()) || ! IdentifiableDto.equals(parent, item.getParent())) {
			if (IdentifiableDto.equals(tracker, item.getTracker())) {
				// Clone item from within the same tracker/category
				targetItem = item.clone();
			}
			else {
				// Create new item, compatible with current tracker/category
				targetItem = new TrackerItemDto();
				targetItem.setTracker(tracker);
	
				// Copy item properties between different label IDs
				for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping: fieldMapping.entrySet()) {
					copyFieldValue(item, mapping.getKey(), targetItem, mapping.getValue(), roleMapper);
				}
				
				targetItem.setNoOfAttachments(item.getNoOfAttachments());
				targetItem.setDescription(item.getDescription());
				targetItem.setDescriptionFormat(item.getDescriptionFormat());
			}
			
			targetItem.setTracker(tracker);
			targetItem.setParent(parent);
			
			if (isMove) {
				targetItem.setId(item.getId());
				
				List<TrackerItemHistoryEntryDto> changes = prepareMove(user, tracker, parent, Collections.singletonList(item));
				if (changes != null && !changes.isEmpty()) {
					trackerItemDao.update(targetItem);
					trackerItemHistoryDao.create(changes);
				}
			}
			else {
				targetItem.setId(null);
				
				// The copying user becomes the submitter of copies of items submitted by others
				if (!user.equals(item.getSubmitter())) {
					targetItem.setSubmitter(user);
					targetItem.setSubmittedAt(new Date());
				}
				trackerItemDao.create(targetItem);
				
				if (!user.equals(item.getSubmitter())) {
					// Add history entries for the changed submitter and submission date
					TrackerItemHistoryEntryDto change1 = new TrackerItemHistoryEntryDto(targetItem);
					change1.setSubmittedAt(targetItem.getSubmittedAt());
					change1.setLabel(new TrackerLayoutLabelDto(6));
					change1.setOldValue(item.getSubmitter().getId().toString());
					change1.setNewValue(user.getId().toString());
					
					TrackerItemHistoryEntryDto change2 = new TrackerItemHistoryEntryDto(targetItem);
					change2.setSubmittedAt(targetItem.getSubmittedAt());
					change2.setLabel(new TrackerLayoutLabelDto(4));
					change2.setOldValue(TrackerLayoutLabelDto.getGMTDateTimeFormat().format(item.getSubmittedAt()));
					change2.setNewValue(TrackerLayoutLabelDto.getGMTDateTimeFormat().format(targetItem.getSubmittedAt()));
					
					List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
					changes.add(change1);
					changes.add(change2);
					
					trackerItemHistoryDao.create(changes);					
				}

				trackerItemCommentDao.copyAll(targetItem.getId(), item.getId());
				trackerItemAttachmentDao.copyAll(targetItem.getId(), item.getId());
				
				AssociationDto association = new AssociationDto();
				association.setSubmitter(user);
				association.setFromDto(targetItem);
				association.setToDto(item);
				association.setTypeId(AssociationTypeDto.RELATED);
				association.setDescription("Copy of");
				associationDao.create(association);
				associationDao.copyAll(association.getFrom(), association.getTo());
			}
			
			// Transfer notification configurations to the target item, unless moved within the same tracker
			if (!isMove || !IdentifiableDto.equals(tracker, item.getTracker())) {
				List<TrackerNotificationDto> notifications = trackerDao.findItemNotificationConfig(item, false);
				if (notifications != null && !notifications.isEmpty()) {
					if (isMove) {
						trackerDao.deleteNotificationConfig(notifications);
					}
					
					// checks if users and roles in notification are available in target tracker
					checkNotifications(targetItem, notifications, roleMapper);
				}
			}
		}
		
		return targetItem;
	}

	private void copyFieldValue(TrackerItemDto sourceItem, TrackerLayoutLabelDto sourceField, 
			TrackerItemDto targetItem, TrackerLayoutLabelDto targetField, RoleMapper roleMapper) {
		
		Object fieldValue = sourceField.getValue(sourceItem);

		if (log.isTraceEnabled()) {
			log.debug("Copying <"+ fieldValue + "> from field <" + sourceField + "> to field <" + targetField + ">");
		}
		
		if (fieldValue != null) {
			if (fieldValue instanceof TrackerChoiceOptionDto) {
				// map choice options to the options of the target field
				fieldValue = processChoiceOption(targetItem.getTracker(), targetField, (TrackerChoiceOptionDto)fieldValue);
			}
			else if (fieldValue instanceof List) {
				List<?> sourceList = (List<?>)fieldValue;
				if (! sourceList.isEmpty()) {
					List<Object> targetList = new ArrayList<Object>(sourceList.size());
					for (Object entry : sourceList) {
						if (entry instanceof TrackerChoiceOptionDto) {
							entry = processChoiceOption(targetItem.getTracker(), targetField, (TrackerChoiceOptionDto)entry);
						}
						else {
							// Entries that are not choice options go through the role mapper, and
							// roles it cannot map are dropped from the list.
							entry = checkRoles(roleMapper, entry);
						}
						
						if (entry != null) {
							targetList.add(entry);
						}
					}
					
					fieldValue = targetList;
				}
			}
		}
		
		try {
			targetField.setValue(targetItem, fieldValue);
		}
		catch (Throwable ex) {
			log.warn("Copying <"+ fieldValue + "> from field <" + sourceField + "> to field <" + targetField + "> failed", ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	private TrackerChoiceOptionDto processChoiceOption(TrackerDto targetTracker, TrackerLayoutLabelDto targetField, TrackerChoiceOptionDto choiceOption) {
		TrackerChoiceOptionDto targetOption = null;
		
		if (choiceOption.getId() != null && StringUtils.isNotBlank(choiceOption.getName())) {
			Map<Object, TrackerChoiceOptionDto> targetOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(targetTracker).get(targetField.getId());
			
			// Lookup choiceOption by name at first
			if (targetOptions != null && (targetOption = targetOptions.get(choiceOption.getName().toLowerCase())) == null) {
				// Lookup choiceOption by id too, but only if option not found by name
				targetOption = targetOptions.get(choiceOption.getId());
			}
		}
		
		return targetOption;
	}
	
	/**
	 * Adjusts the notification configuration to the target item according to users' permissions and roles.
	 * Users not having view permission in the target tracker are removed.
	 * Roles are mapped to the target project roles, unmapped roles are removed.  
	 * @param targetItem the copied/moved item.
	 * @param notifications the collection of notifications.
	 * @param roleMapper the role-mapper defined between source and target.
	 */
	private void checkNotifications(TrackerItemDto targetItem, List<TrackerNotificationDto> notifications, RoleMapper roleMapper) {
		// Group type 3 refers to a tracker, as in the domain checks of findItems.
		GroupDto trackerGroup = new GroupDto(null, 3, targetItem.getTracker().getId());
		
		// Filled on first use. Two threads may both build it, which only repeats the same work.
		if (ISSUE_VIEW_PERMISSIONS == null) {
			// lazily initialized
			ISSUE_VIEW_PERMISSIONS = Collections.unmodifiableList(PersistenceUtils.createList(new PermissionDto[] {
					Acl.findPermission("issue_view"),
					Acl.findPermission("issue_view_not_own")
				}));
		}
		
		for (Iterator<TrackerNotificationDto> it = notifications.iterator(); it.hasNext(); ) {
			TrackerNotificationDto notif = it.next();
			
			// adjust item reference to the new/moved item
			notif.setTrackerItem(targetItem);
			
			if (notif.getUser() != null) {
				// only users having issue-view permission in 'target' tracker should receive any notification about 'target' item
				if (! Acl.hasUserPermission(notif.getUser(), ISSUE_VIEW_PERMISSIONS, trackerGroup)) {
					it.remove();
				}
			}
			else if (notif.getRole() != null && roleMapper != null) {
				RoleDto mapped = roleMapper.getRole(notif.getRole());
				if (mapped != null) {
					notif.setRole(mapped);
				}
				else {
					it.remove();
				}
			}
		}
		
		trackerDao.setNotificationConfig(notifications);
	}
	
	/**
	 * Retrieves all actual 'anchor'-values of the given item according to the given rules.
	 * The field values are returned in the <i>natural</i> order of their fieldIds. For
	 * <code>AFTER_LAST_ESCALATION</code> the value will be the date of the last fired escalation, if <code>update</code> is set.   
	 * @param item
	 * @param layout if null, then dynamically loaded from <code>tracker</code> referred by <code>item</code>
	 * @param rules the rules including all actual escalation levels imported from database
	 * @param update
	 * @return the anchor dates per anchor type and field id
	 */
	public Map<Anchor, Map<Integer, Date>> getAnchors(TrackerItemDto item, TrackerLayoutDto layout, Collection<List<TrackerItemEscalationRuleDto>> rules, boolean update) {
		// Builds, per anchor, a TreeMap from field id to anchor date, so dates are kept in
		// ascending field-id order. AFTER_LAST_ESCALATION always has the single key
		// LAST_ESCALATION_DATE_ID (-1), which cannot clash with a field id. Its value stays null
		// unless update is set.
		Map<Anchor, Map<Integer, Date>> result = new HashMap<Anchor, Map<Integer, Date>>(4);
		
		if (item != null && rules != null && rules.size() > 0) {
			// Initialize field-ids
			for (List<TrackerItemEscalationRuleDto> steps: rules) {
				if (steps != null) {
					for (TrackerItemEscalationRuleDto step: steps) {
						if (step != null) {
							Anchor anchor = step.getAnchor() != null ? step.getAnchor() : Anchor.AFTER; 
							Map<Integer, Date> fieldValues = result.get(anchor);
							if (fieldValues == null) {
								result.put(anchor, fieldValues = new TreeMap<Integer, Date>());
							}
							
							if (Anchor.AFTER_LAST_ESCALATION.equals(anchor)) {
								fieldValues.put(LAST_ESCALATION_DATE_ID, null);
							}
							else if (step.getFieldId() != null) { 
								if (Anchor.AFTER_LAST_MODIFICATION.equals(anchor)) {
									// For AFTER_LAST_MODIFICATION the submission date is the
									// fallback. When update is set it is replaced below by the
									// last recorded change of that field.
									fieldValues.put(step.getFieldId(), item.getSubmittedAt());
								}
								else if (! fieldValues.containsKey(step.getFieldId())){
									if (layout == null && item.getTracker() != null) {
										layout = trackerManager.getBasicLayout(item.getTracker().getId());
									}
									
									fieldValues.put(step.getFieldId(), getAnchor(item, layout, step)); 
								}
							}
						}
					}
				}
			}
			
			// load the dates from the database only when required
			if (update) {
				Map<Integer, Date> fieldValues = result.get(Anchor.AFTER_LAST_MODIFICATION);
				
				if (fieldValues != null && fieldValues.size() > 0) {
					// putAll only overwrites the fields that have a recorded change. The others
					// keep their submission date.
					fieldValues.putAll(trackerItemHistoryDao.findLastFieldModification(item.getId(), fieldValues.keySet()));
				}
				
				if ((fieldValues = result.get(Anchor.AFTER_LAST_ESCALATION)) != null && fieldValues.size() > 0) {
					fieldValues.put(LAST_ESCALATION_DATE_ID, trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId()));
				}
			}
		}
		
		return result;
	}

	/**
	 * Reads one anchor date straight from the database or the item, without the caching of
	 * getAnchors. It returns null when the field is unknown or its value is not a Date.
	 */
	public Date getAnchor(TrackerItemDto item, TrackerLayoutDto layout, TrackerItemEscalationRuleDto rule) {
		Date result = null;
		
		if (item != null && rule != null) {
			if (Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				result = trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId());
			}
			else if (rule.getFieldId() != null) { 
				if (Anchor.AFTER_LAST_MODIFICATION.equals(rule.getAnchor())) {
					result = trackerItemHistoryDao.findLastFieldModification(item.getId(), Collections.singleton(rule.getFieldId())).get(rule.getFieldId());
					if (result == null) {
						result = item.getSubmittedAt();
					}
				}
				else {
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

	public String firePreTrackerItemRemoved(UserDto user, String remoteAddress, TrackerItemDto trackerItem) {
		return eventMulticaster.fireEvent(new TrackerItemEvent(TrackerItemEvent.REMOVED), 0, user, remoteAddress, trackerItem);
	}

	public void firePostTrackerItemRemoved(UserDto user, String remoteAddress, TrackerItemDto trackerItem) {
		eventMulticaster.fireEvent(new TrackerItemEvent(TrackerItemEvent.REMOVED), 1, user, remoteAddress, trackerItem);
	}

	public String firePreTrackerItemEscalated(UserDto user, String remoteAddress, TrackerItemDto trackerItem, TrackerItemEscalationScheduleDto escalationDescriptor) {
		return eventMulticaster.fireEvent(new TrackerItemEvent(TrackerItemEvent.ESCALATED), 0, getEscalationUser(), remoteAddress, trackerItem, escalationDescriptor);
	}

	public void firePostTrackerItemEscalated(UserDto user, String remoteAddress, TrackerItemDto trackerItem, TrackerItemEscalationScheduleDto escalationDescriptor) {
		eventMulticaster.fireEvent(new TrackerItemEvent(TrackerItemEvent.ESCALATED), 1, getEscalationUser(), remoteAddress, trackerItem, escalationDescriptor);
	}
	
	public String firePreTransitionTaken(UserDto user, String remoteAddress, WorkflowTransitionDto transition, TrackerItemDto trackerItem) {
		return eventMulticaster.fireEvent(new WorkflowEvent(WorkflowEvent.TRANSITION_TAKEN), 0, user, remoteAddress, transition, trackerItem);
	}

	public void firePostTransitionTaken(UserDto user, String remoteAddress, WorkflowTransitionDto transition, TrackerItemDto trackerItem) {
		eventMulticaster.fireEvent(new WorkflowEvent(WorkflowEvent.TRANSITION_TAKEN), 1, user, remoteAddress, transition, trackerItem);
	}
	
	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}
	
	public TrackerItemDao getTrackerItemDao() {
		return trackerItemDao;
	}
	
	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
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
	
	public void setTrackerItemAttachmentManager(TrackerItemAttachmentManager trackerItemAttachmentManager) {
		this.trackerItemAttachmentManager = trackerItemAttachmentManager;
	}
	
	public void setTrackerItemCommentManager(TrackerItemCommentManager trackerItemCommentManager) {
		this.trackerItemCommentManager = trackerItemCommentManager;
	}
	
	public void setTrackerItemCommentDao(TrackerItemCommentDao trackerItemCommentDao) {
		this.trackerItemCommentDao = trackerItemCommentDao;
	}
	
	public void setTrackerItemAttachmentDao(TrackerItemAttachmentDao trackerItemAttachmentDao) {
		this.trackerItemAttachmentDao = trackerItemAttachmentDao;
	}
	
	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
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
	
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		// The listener is moved from the old licence to the new one, so only the current licence
		// can start or stop escalation.
		if (this.licenseCode != null) {
			this.licenseCode.removePropertyChangeListener("productLicenses", this);
		}
		
		this.licenseCode = licenseCode;
		
		if (licenseCode != null) {
			licenseCode.addPropertyChangeListener("productLicenses", this);
		}
	}

	public void setPeriodInSeconds(int periodInSeconds) {
		// Never less than 60 s. It is read when the job starts, so a change affects only later
		// starts.
		this.periodInSeconds = Math.max(60, periodInSeconds);
	}
	
	/**
	 * Any change to product licences starts or stops the escalation job.
	 */
	public void propertyChange(PropertyChangeEvent change) {
		if (change != null && licenseCode == change.getSource()
				&& "productLicenses".equals(change.getPropertyName())) {
			setupEscalationProcessing();
		}
	}
	
	/**
	 * Periodically loads the upcoming escalations from the database and schedules a trigger for each of them.
	 */
	public class EscalationLoader implements Runnable {
		/**
		 * The in-memory scheduled triggers per escalation. 
		 */
		private Map<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> scheduled = new HashMap<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>(128);  
	
		/**
		 * Reloads and schedules the escalations due within the next period.
		 * Replaces an existing in-memory schedule of the same escalation. 
		 */
		public synchronized void run() {
			Calendar cal = Calendar.getInstance();
			
			// Looks ahead one period plus 30 s, so consecutive runs overlap and an escalation due
			// near the edge of a period is not missed. For example, with a period of 60 s every
			// run loads the escalations due within the next 90 s.
			cal.add(Calendar.SECOND, periodInSeconds + 30);
						
			try {
				List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getNextScheduledEscalations(null, cal.getTime());
				if (escalations != null && escalations.size() > 0) {
					for (TrackerItemEscalationScheduleDto escalation: escalations) {
						if (escalation != null && escalation.getDueAt() != null) {
							EscalationTrigger trigger = new EscalationTrigger(escalation);
							// The delay may be negative for an escalation that is already overdue.
							// The executor then runs it as soon as possible.
							ScheduledFuture<TrackerItemEscalationScheduleDto> newEntry = executor.schedule(trigger, 
									escalation.getDueAt().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);

							// replace existing schedule
							ScheduledFuture<TrackerItemEscalationScheduleDto> oldEntry = scheduled.put(escalation, newEntry);
							if (oldEntry != null) {
								try {
									oldEntry.cancel(false);
								}
								catch (Throwable ex) {
									// ignore
								}
							}
						}
					}
				}
			}
			catch (RejectedExecutionException ex) {
				// executor has been shut down
			}
			catch (Throwable ex) {
				log.warn("EscalationLoader.run() failed", ex);
			}
		}
		
		/**
		 * Removes a done schedule from the in-memory schedules.
		 * @param escalation
		 */
		public synchronized void done(TrackerItemEscalationScheduleDto escalation) {
			// Called by the trigger itself, so a trigger that has already run is no longer a
			// candidate for cancelAll.
			scheduled.remove(escalation);
		}
		
		/**
		 * Cancels all in-memory schedules of the given items. 
		 * @param itemIds
		 */
		public synchronized void cancelAll(Collection<Integer> itemIds) {
			if (itemIds != null && itemIds.size() > 0) {
				for (Iterator<Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>> it = scheduled.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> entry = it.next(); 
					// Compares each schedule's getId() with the item ids, so schedules are keyed
					// by the id of their tracker item.
					if (itemIds.contains(entry.getKey().getId())) {
						try {
							entry.getValue().cancel(false);
						}
						catch (Throwable ex) {
							// ignore
						}
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Marks the schedule as fired and performs the escalation:
	 * 1. If the escalation rule matching the given <code>escalation</code> has defined a <code>rule.statusId</code>, then sets the workflow-status of the target item to the pointed <code>TrackerChoiceOption.id</code>.
	 * 2. If the escalation rule is anchored to the last escalation and no status change was performed, then re-schedules the escalation on the next level.
	 */
	public class EscalationTrigger implements Callable<TrackerItemEscalationScheduleDto> {
		private TrackerItemEscalationScheduleDto escalation;

		public EscalationTrigger(TrackerItemEscalationScheduleDto escalation) {
			this.escalation = escalation;
		}

		/**
		 * Tries to execute escalation of the referred <code>TrackerItem</code>.
		 */
		public TrackerItemEscalationScheduleDto call() throws Exception {
			// remove from the in-memory schedules
			escalationLoader.done(escalation);
			
			// updateAsFired must return true for only one caller per schedule. This is the guard
			// that keeps an escalation from being executed twice if it fires again, for example
			// from a stale trigger.
			if (trackerItemEscalationDao.updateAsFired(escalation)) {
				SessionCache session = SessionCache.getInstance();
				
				// provide a session cache for this thread if there is none
				if (session == null) {
					SessionCache.setInstance(new SessionCache());
				}
				
				try {
					// Loads without a user (null), so no user's permissions narrow the lookup.
					TrackerItemDto subject = findById(null, escalation.getId());
					if (subject != null) {
						TrackerItemEscalationRuleDto rule = getEscalationRule(subject.getTracker());
						if (rule != null) {
							UserDto user = getEscalationUser();
							
							// repeat only escalations anchored to the last escalation
							boolean repeat = Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());
							
							// execute rule only when not vetoed by a listener 
							String veto = firePreTrackerItemEscalated(user, null, subject, escalation);
							if (veto != null) {
								log.warn("Escalation of [" + subject + "] denied: " + veto);
							}
							else {
								// change status if the rule specifies a status different from the current one
								TrackerChoiceOptionDto status = getStatusUpdate(subject.getTracker());
								// The item is cloned before its status is set so the loaded
								// instance stays unchanged. update() then sees a status change and
								// runs the workflow transition checks as the escalation user.
								if (status != null && ! IdentifiableDto.equals(subject.getStatus(), status)) {
									try {
										// prepare new status
										subject = subject.clone();
										subject.setStatus(status);
										// A failed transition, including a veto or a branch lock
										// timeout, is only logged. The escalation still counts as
										// fired and the post-event is still sent.
										update(user, subject, null);
										
										// disable repeat on successfully done automatic state transition
										repeat = false;
									}
									catch (Throwable ex) {
										log.warn("Automatic state transition for " + subject + " to status " + status + " upon escalation " + rule + " failed", ex);
									}
								}
								
								firePostTrackerItemEscalated(user, null, subject, escalation);
							}
	
							// create new schedule
							if (repeat) {
								// The next level is scheduled from now and not from the original
								// anchor, so repeats follow the actual firing time.
								reschedule(subject);
							}
						}
					}
				}
				finally {
					// unregister the session cache set above
					if (session == null) {
						SessionCache.setInstance(null);
					}
				}
			}
			
			return escalation;
		}
		
		/**
		 * @param tracker the item's tracker.
		 * @return the rule of the escalation, loaded from the database if not set yet.
		 */
		protected TrackerItemEscalationRuleDto getEscalationRule(TrackerDto tracker) {
			// The rule is loaded lazily, from the tracker, the predicate name and the level, and
			// kept on the schedule object, so reschedule() can reuse it.
			if (escalation.getRule() == null) {
				escalation.setRule(trackerItemEscalationDao.getEscalationRule(tracker.getId(), escalation.getPredicate().getName(), escalation.getLevel()));
			}
			
			return escalation.getRule();
		}
		
		/**
		 * Finds the targeted status update and returns the appropriate <code>TrackerChoiceOptionDto</code>, obtained from <code>tracker</code>.
		 * @param tracker the item's tracker.
		 * @return <code>TrackerChoiceOptionDto</code> or null if the rule has no statusId to execute or the statusId does not point to an existing status-option.
		 */
		@SuppressWarnings("unchecked")
		protected TrackerChoiceOptionDto getStatusUpdate(TrackerDto tracker) {
			TrackerChoiceOptionDto statusUpdate = null;
			TrackerItemEscalationRuleDto rule = escalation.getRule();
			
			if (rule != null && rule.getStatusId() != null) {
				// Status options are looked up by rule.getStatusId(). A missing option gives null,
				// and then no status change is made.
				Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
				
				if (statusOptions != null) {
					statusUpdate = statusOptions.get(rule.getStatusId());
				}
			}
			
			return statusUpdate;
		}
		
		/**
		 * Schedules the escalation on the next level, shifted from now by the rule's offset.
		 * @param item the escalated item.
		 */
		protected void reschedule(TrackerItemDto item) {
			TrackerLayoutDto tracker = trackerManager.getBasicLayout(item.getTracker().getId());
			WorkTimeCalendar worktime = trackerManager.getWorkTimeCalender(null, item.getTracker().getId());
			Calendar calendar = Calendar.getInstance();
			
			// The level goes up by one on every repeat, so each repeat is stored as a new schedule
			// row and not as a change to the fired one.
			escalation.setLevel(escalation.getLevel() + 1);
            // Shifts from now by the same rule's offset. For example, with a 2-hour rule and no
            // work-time calendar, a firing at 10:00 is repeated at 12:00.
            escalation.setDueAt(shift(item, tracker, escalation.getRule(), calendar, calendar.getTime(), worktime));
            escalation.setFired(false);
            
            trackerItemEscalationDao.create(escalation);
		}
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
		
		public Void call() throws TimeoutException, SQLException, RejectedExecutionException {
			// Set permission context for task execution
			SessionCache session = SessionCache.getInstance();
			// The active user is set only when no session exists, and is cleared only by the call
			// that set it.
			if (session == null) {
				Acl.setActiveUser(user);
			}
			
			try {
				// Aggregate downstream values
				updateAggregatedValuesInTracker(user, trackerId);
			}
			catch (TimeoutException ex) {
				// After noOfRepeats timeouts the exception is passed on. Each retry waits 2 s
				// times the attempt number, so with 2 repeats the delays are 2 s and then 4 s.
				if (repeatCount >= noOfRepeats) {
					log.error("Could not rebuild aggregated field values in tracker <" + trackerId + "> within " + noOfRepeats + " trys. Giving up");
					throw ex;
				}
				
				repeatCount++;
				
				try {
					// retry after repeatCount * 2 seconds
					executor.schedule(this, repeatCount * 2, TimeUnit.SECONDS);
				}
				catch (RejectedExecutionException iex) {
					log.error("Could not schedule to rebuild aggregated field values in tracker <" + trackerId + "> in " + (repeatCount * 2) + " sec.", iex);
					throw iex;
				}
			}
			catch (SQLException ex) {
				log.error("Rebuilding aggregated field values in tracker <" + trackerId + "> failed", ex);
				throw ex;
			}
			finally {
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
			this.user = user;
			this.tracker = tracker;
			this.fields = fields;
		}
		
		/**
		 * Traverses down the tracker hierarchy.
		 */
		public void run() {
			if (tracker != null && fields != null && ! fields.isEmpty()) {
				try {
					Acl.setActiveUser(user);
					tracker.traverseDown(this, false);
				}
				catch (Throwable ex) {
					// no action
				}
				finally {
					Acl.setActiveUser(null);
				}
			}
		}

		/**
		 * Returns 0 once one field matches and the tracker has been rebuilt, and 2 when no field
		 * matches. Rebuild failures are ignored.
		 */
		public int visit(GroupHierarchy.Node node) {
			TrackerLayoutDto layout = trackerManager.getBasicLayout(node.getObjectId());
			
			for (TrackerLayoutLabelDto field: fields) {
				TrackerLayoutLabelDto check = layout.getField(field.getId());
				if (check != null && check.getFormula() == null	&& IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) == 0) {
					try {
						new FieldValueAggregator(user, node.getObjectId(), 2).call();
					}
					catch (Throwable ex) {
						// no action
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
			this.tracker = tracker;
			this.groups = groups;
		}
		
		/**
		 * Traverses down the tracker hierarchy.
		 */
		public void run() {
			if (tracker != null) {
				SessionCache session = SessionCache.getInstance();
				
				// provide a session cache for this thread if there is none
				if (session == null) {
					SessionCache.setInstance(new SessionCache());
				}
				
				try {
					tracker.traverseDown(this, false);
				}
				catch (Throwable ex) {
					// no action
				}
				finally {
					if (session == null) {
						SessionCache.setInstance(null);
					}
				}
			}
		}

		/**
		 * Returns 2 when the rebuild fails for this tracker, and 0 otherwise.
		 */
		public int visit(GroupHierarchy.Node node) {
			try {
				rebuildEscalationScheduleForAllTrackerItems(node.getObjectId(), groups);
				return 0;
			}
			catch (Throwable ex) {
				return 2;
			}
		}
	}

	/**
	 * Used with CollectionUtils.filter, which removes every element for which evaluate returns
	 * false. updates collects the existing schedules that must be rewritten instead of created
	 * again.
	 */
	public static class TrackerItemEscalationFilter implements Predicate {
		private List<TrackerItemEscalationScheduleDto> keys;
		private List<TrackerItemEscalationScheduleDto> updates = null;
		
		public TrackerItemEscalationFilter(List<TrackerItemEscalationScheduleDto> keys) {
			this.keys = keys;
		}

		/**
		 * A rule anchored to the last escalation is always kept, and its level is raised above
		 * every level already stored for the same item and predicate. This keeps level numbers
		 * increasing across rebuilds. Any other entry that already exists is dropped from
		 * creation, and is recorded as an update only when its new due date is later. An earlier
		 * due date is therefore never written back.
		 */
		public boolean evaluate(Object object) {
			TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto)object;
			
			if (Anchor.AFTER_LAST_ESCALATION.equals(escalation.getRule().getAnchor())) {
				// continue the escalation level after the existing ones
				for (TrackerItemEscalationScheduleDto existing: keys) {
					if (IdentifiableDto.compare(existing, escalation) == 0 
							&& NamedDto.compareNames(existing.getPredicate(), escalation.getPredicate()) == 0
							&& existing.getLevel() >= escalation.getLevel()) {
						escalation.setLevel(existing.getLevel() + 1);
					}
				}
				
				return true;
			}
			else {
				// indexOf depends on TrackerItemEscalationScheduleDto.equals to match a new entry
				// with an already stored one.
				int index = keys.indexOf(escalation);
				
				// the escalation already exists
				if (index >= 0) {
					TrackerItemEscalationScheduleDto existing = keys.get(index);
					
					// update the existing schedule if the new one is due later
					if (escalation.getDueAt().after(existing.getDueAt())) {
						if (updates == null) {
							updates = new ArrayList<TrackerItemEscalationScheduleDto>();
						}
						updates.add(escalation);
					}
					
					return false;
				}
				else {
					return true;
				}
			}
		}
		
		public List<TrackerItemEscalationScheduleDto> getUpdates() {
			return updates != null ? updates : Collections.EMPTY_LIST;
		}
	}
}
