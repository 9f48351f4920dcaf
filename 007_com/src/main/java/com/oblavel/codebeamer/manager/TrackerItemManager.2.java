package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.TrackerItemInitializer;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.manager.workflow.WorkflowEvent;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowActionDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@WorkflowAction(value= "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
						  	 implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	/**
	 * Custom value updater predicate to decide whether we save a custom field value on
	 * the {@link TrackerItemDto} based on simple {@link TrackerLayoutLabelDto}.
	 *
	 */
	public static interface ItemFieldValueOpPredicate {
		public boolean apply(TrackerItemDto item, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value);
	}

	/**
	 * Action call context for a specific item and action.
	 *
	 */
	public static class EventActionCall implements Callable<String> {
		private WorkflowEvent<?> event;
		private WorkflowActionCall action;
		private List<WorkflowActionCall> trail;

		public EventActionCall(WorkflowEvent<?> event, WorkflowActionCall action, List<WorkflowActionCall> stack) {
			this.event = event;
			this.action = action;
			// An empty or null stack is stored as null, so call() then uses the running thread's
			// own stack unchanged.
			if (null!=stack && stack.size() >0) {
				this.trail=new ArrayList<WorkflowActionCall>(stack);
			} else {
				this.trail=null;
			}
		}

		@Override
		public String call() throws Exception {
			String result=null;
			// The thread's current call stack is saved here so it can be put back in finally, even
			// when a different trail is swapped in for the run.
			List<WorkflowActionCall> stack=WorkflowActionCallStack.get();
			// When push refuses the call, the action does not run and the result stays null.
			if (action.push(stack)) {
				try {
					// A captured trail lets an action running on another thread see the call chain
					// that was current when the call was scheduled.
					if (null!=trail) {
						WorkflowActionCallStack.set(trail);
					}
					result=action.execute(event);
				} finally {
					if (null!=trail) {
						WorkflowActionCallStack.set(stack);					
					}
					action.pop(stack);
				}
			}
			return result;
		}
	}	
	
	/**
	 * The thread-local stack of workflow action calls. initialValue gives each thread its own
	 * empty list.
	 */
	protected static final ThreadLocal<List<WorkflowActionCall>> WorkflowActionCallStack=
		new ThreadLocal<List<WorkflowActionCall>>() {
			@Override
			protected List<WorkflowActionCall> initialValue() {
				return new ArrayList<WorkflowActionCall>();
			};
		};	
	/**
	 * Predicate to find in-progress item instances.
	 */
	private static final Predicate IN_PROGRESS_ITEMS_PREDICATE = new Predicate<TrackerItemDto>() {
		@Override
		public boolean apply(TrackerItemDto input) {
			return input.isInProgress();
		}
	};

	/**
	 * Predicate to find open, non grouping item instances.
	 */
	private static final Predicate OPEN_ITEMS_PREDICATE = new Predicate<TrackerItemDto>() {
		@Override
		public boolean apply(TrackerItemDto input) {
			return !input.isGroupingItem() && !input.isInProgress() && !input.isResolvedOrClosed();
		}
	};

	/**
	 * Options for aggregating values up the tree. DONT_DISTRIBUTE keeps the change from being
	 * pushed back down to the children.
	 */
	protected static final EnumSet<ActionOptions> AGGREGATE_OPTIONS =
		EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
				   ActionOptions.NO_REFERENCE_VALIDATION,
				   ActionOptions.IGNORE_INVALID_TRANSITION,
				   ActionOptions.DONT_LOCK,
				   ActionOptions.DONT_DISTRIBUTE,
				   ActionOptions.DONT_INDEX);

	/**
	 * Options for distributing values down the tree. DONT_AGGREGATE keeps the change from being
	 * summed back up to the parent.
	 */
	protected static final EnumSet<ActionOptions> DISTRIBUTE_OPTIONS =
		EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
				   ActionOptions.NO_REFERENCE_VALIDATION,
				   ActionOptions.IGNORE_INVALID_TRANSITION,
				   ActionOptions.DONT_LOCK,
				   ActionOptions.DONT_AGGREGATE,
				   ActionOptions.DONT_INDEX);

	protected static final EnumSet<ActionOptions> ESCALATION_OPTIONS =
		EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
				   ActionOptions.NO_REFERENCE_VALIDATION);

	/**
	 * A negative id that marks the last escalation date.
	 */
	protected static final Integer LAST_ESCALATION_DATE_ID = -1;

	
	public static enum ActionOptions {
		NO_PERMISSION_CHECK,
		IGNORE_INVALID_TRANSITION,
		DONT_LOCK,
		DONT_AGGREGATE,
		DONT_DISTRIBUTE,
		DONT_INDEX,
		NO_NOTIFICATION,
		NO_REFERENCE_VALIDATION,
		IGNORE_MISSING_HIDDEN_FIELD_VALUES,
		DONT_SEND_EMAIL,		
		ALLOW_EDIT_VIA_MERGE,		
		DONT_RUN_TRANSITION,
		MASS_EDIT;
	}
	
	/** lock for the tree of nodes */
	private static final Map<Integer,ReentrantLock> treeLock = new HashMap<Integer,ReentrantLock>();
	
    private static final TrackerItemManager instance = new TrackerItemManager();

	private static final String SORT_BY_FIELD_ID = "id";
	private static final String SORT_BY_FIELD_NAME = "name";
	private static final String SORT_BY_FIELD_TRACKER = "tracker";
	private static final String SORT_BY_FIELD_PROJECT = "project";
	private static final String NON_IMAGE_LINK_URL_FORMAT = "?task_id=%d&artifact_id=%d]";

    protected UserManager userManager;
    protected ProjectManager projectManager;
    protected UserDao userDao;
    protected ArtifactDaoImpl artifactDao;
    protected ArtifactManager artifactManager;
	protected TrackerManager trackerManager;
	protected TrackerViewManager trackerViewManager;
	protected WorkflowActionPluginManager workflowActionPluginManager;
	protected TrackerLayoutDao trackerLayoutDao;
	protected TrackerItemDaoImpl trackerItemDao;
	protected TrackerViewDao trackerViewDao;
	protected TrackerFieldDao trackerFieldDao;
	protected TrackerDao trackerDao;
	protected RoleDao roleDao;
	protected ProjectDao projectDao;
	protected AssociationDaoImpl associationDao;
	protected WorkflowActionDao workflowActionDao;
	protected WorkflowTransitionDao workflowTransitionDao;
	protected TrackerItemReviewDao trackerItemReviewDao;
	protected TrackerItemHistoryDao trackerItemHistoryDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected TrackerItemStatisticsDao trackerItemStatisticsDao;
	protected TrackerItemInitializer trackerItemInitializer;
	protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;
	protected EntityReferenceDao entityReferenceDao;
	protected EntityLabelManager entityLabelManager;
	protected EntityLabelDao entityLabelDao;
	protected DataAccessSupport dataAccessSupport;
	protected RuleEngine ruleEngine;
	protected ScheduledJobManager scheduledJobManager;
	protected EscalationLoader escalationLoader;
	protected ScheduledFuture<?> escalationJob;

	@Autowired
	private TestRunManager testRunManager;
	@Autowired
	private EntityReferenceManager entityReferenceManager;	
	@Autowired
	private ReferenceSettingManager referenceSettingManager;
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private AuditTrailSupport auditTrailSupport;
	@Autowired
	private SystemUserResolverManager systemUserResolverManager;
	@Autowired
	private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

	private Cache itemSoftLocks;
	private int periodInSeconds = 60;


	/**
	 * Enable or Disable the lazy aggregation/distribution mode.
	 */
	private static final boolean LAZY_AGGREGATION = true;

    protected TrackerItemManager() {
    }

    @Override
	public Integer getEntityTypeId() {
    	return EntityCache.TRACKER_ITEM_TYPE;
    }

	public static TrackerItemManager getInstance() {
		return instance;
	}


	public void setScheduledJobManager(ScheduledJobManager scheduledJobManager) {
		// The manager registers itself as an extension before the field is assigned. A null
		// manager is stored without registering anything.
		if (null!=scheduledJobManager) {
			scheduledJobManager.addExtension(this);
		}
		this.scheduledJobManager = scheduledJobManager;
	}
	
	@Override
	@Deprecated
	public void startup() {
		setupEscalationProcessing();
	}
	
	@Override
	@Deprecated
	public void shutdown() {
		escalationLoader=null;
		escalationJob=null;
	}

	protected void setupEscalationProcessing() {
		try {
	    	if (isEscalationEnabled()) {
	    		// start scheduled escalation service...
	    		if (null== escalationJob && null!=scheduledJobManager && !scheduledJobManager.isShutdown()) {
		        	escalationJob=scheduledJobManager.scheduleAtFixedRate(
		        			escalationLoader=new EscalationLoader(), 30, periodInSeconds, TimeUnit.SECONDS);
	    		}
	    	} else {
	    		// cancel the escalation job and drop the escalation loader
	    		if (null!=escalationJob) {
		    		try {
		    			// cancel(false) lets a run that is already in progress finish. The finally
		    			// block clears the references even if cancel throws.
		    			escalationJob.cancel(false);
		    		} finally {
		    			escalationJob=null;
		    			escalationLoader=null;		    		
		    		}
	    		}
	    	}
		} catch (Throwable ex) {
			log.error("setupEscalationProcessing() failed", ex);
		}					
	}	
	
    public boolean isEscalationEnabled() {
        // Escalation is enabled only when some product license has the "escalation" feature. With
        // no license code it is disabled.
        if (null!=licenseCode) {
            for (ProductLicense product : licenseCode.getProductLicenses()) {
                if (product.isEnabled("escalation")) {
                	return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the escalation loader once, if escalation processing is set up.
     */
    public void loadEscalations() {
    	if (null!=escalationLoader) {
    		escalationLoader.run();
    	}
    }

    public UserDto getEscalationUser() {
    	return systemUserResolverManager.getSystemUser();
    }
    
	/**
	 * Loads the root of the tree given by the provided {@code item}.
	 *
	 * @param item
	 * @return
	 */
	public TrackerItemDto getRootItem(TrackerItemDto item) {
		TrackerItemDto root = null;
		TrackerItemDto next = item;
		while (next != null) {
			root = next;
			next = (next.getParent() != null ? trackerItemDao.findById(next.getParent().getId()) : null);
		}
		return root;
	}

	/**
	 * Locks the root item for the provided {@code item}.
	 *
	 * @param item
	 * @throws TimeoutException
	 */
	protected Integer lockBranch(TrackerItemDto item) throws TimeoutException {
		TrackerItemDto root = getRootItem(item);
		// Only roots with a positive id take part in locking. A new or unsaved root yields null,
		// and unlockBranch ignores that value.
		if (root!=null && root.getId()!=null && root.getId()>0) {
			ReentrantLock lock = null;
			boolean locked = false;
			// Lookup and creation share the monitor, so two threads can never create separate
			// locks for one root. A lock created here is taken at once, so its creator never
			// waits.
			synchronized (treeLock) {
				lock = treeLock.get(root.getId());
				if (lock==null) {
					treeLock.put(root.getId(),lock=new ReentrantLock());
					lock.lock();
					locked=true;
				}
			}
			if (!locked) {
				boolean interrupted;
				// Each retry sets the flag afresh, so only an interrupt during the wait repeats
				// the loop, and only while the 30 s deadline set above has not passed.
				long deadline=System.currentTimeMillis()+30*1000;
				do {
					interrupted=false;
					try {
						locked=lock.tryLock(0,TimeUnit.MILLISECONDS);
						if (!locked) {
							// force reload to resolve concurrency issues...
							SessionCache cache=SessionCache.getInstance();
							if (null!=cache) {
								cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
							}
							// Waits only for the time left until the deadline. For example, 12 s
							// into the loop the timed tryLock waits at most 18 s.
							locked=lock.tryLock(deadline-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException ex) {
						interrupted=true;
					}
				} while (interrupted && System.currentTimeMillis()<deadline);
				if (!locked) {
					throw new TimeoutException(
							new StringBuilder().append("Could not acquire branch lock for [")
								.append(root).append("] within ").append(30).append("s. \n")
								.append("Aborting to resolve possible dead-lock situation.\n ")
								.append("This is very likely a temporary situation, so retrying will probably work.")
								.toString());
				}
			}
			// The returned root id must be handed to unlockBranch, usually from a finally block,
			// or the branch stays locked for other threads.
			return root.getId();
		}
		return null;
	}

	/**
	 * Unlocks the tree branch locked before by {@link #lockBranch(TrackerItemDto)} method
	 * identified by the tree node identified by the {@code branchId}.
	 *
	 * @param branchId
	 */
	protected void unlockBranch(Integer branchId) {
		// A null or non-positive id stands for "nothing was locked" and is skipped without a
		// warning.
		if (null!=branchId && (branchId>0)) {
			synchronized (treeLock) {
				ReentrantLock lock = treeLock.get(branchId);
				if (lock!=null) {
					try {
						lock.unlock();
						// The map entry is removed only when no holder and no waiter is left.
						// Removing it while another thread is queued would let a later caller
						// create a second lock for the same root.
						if (!lock.isLocked() && !lock.hasQueuedThreads()) {
							// removes the lock from the map, if not needed anymore to
							// prevent the 'treeLock' HashMap from unlimited growth
							treeLock.remove(branchId);
						}
					} catch (Throwable ex) {
						// the release failed, so the lock is dropped from the map
						log.error("Exception during unlockBranch("+branchId+")", ex);
						treeLock.remove(branchId);
					}
				} else {
					log.warn("unlockBranch("+branchId+"): Lock not found");
				}
			}
		}
	}
	
	public WorkflowTransitionDto initialize(HttpServletRequest request, UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields,
			WorkflowTransitionDto transition, TrackerItemDto sourceTrackerItem) {
		if (item!=null && fields!=null && !fields.isEmpty()) {
			final TrackerItemFieldHandler resolver	= TrackerItemFieldHandler.getInstance(user);
			final TrackerItemInitializer initializer = trackerItemInitializer;
			final List<TrackerLayoutLabelDto> references=(sourceTrackerItem!=null && sourceTrackerItem.getId()!=null ? new ArrayList<TrackerLayoutLabelDto>(4) : Collections.<TrackerLayoutLabelDto>emptyList());

			TrackerLayoutDto layout=null;
			List<TrackerLayoutLabelDto> fldsToInit=null;

			// Only a new item that has a parent inherits values. Each distribution rule runs for
			// just this single child.
			if (null==item.getId() && null!=item.getParent()) {
				// handle automatic inheritance of distributed values...
				TrackerItemDto parent=trackerItemDao.findById(user, item.getParent().getId());
				if (null!=parent) {
					TrackerLayoutDto parentLayout = resolver.getBasicLayout(parent.getTracker().getId());
					List<TrackerItemDto> children = Collections.singletonList(item);
					List<TrackerLayoutLabelDto> _fields=parentLayout.getFields();
					for (TrackerLayoutLabelDto field : _fields) {
						// Fields with a formula and the status field are skipped. The status is
						// set by the transition handling below.
						if (null!=field.getDistributionRuleId() &&
							null==field.getFormula() &&
							!TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
							DistributionRule	rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
							if (null!=rule) {
								try {
									rule.distribute(parent, field, children);
								} catch (ChangeVetoedException ex) {
									// a vetoed distribution is ignored
								}
							}
						}
					}
				}

				
			}
			
			// A transition that was passed in but fails the check becomes null, and the caller
			// sees that null in the return value.
			if (transition!=null) {
				try {
					checkTransition(request, user, item, transition, resolver);
				} catch (Exception ex) {
					// a transition that fails the check is dropped
					transition=null;
				}
			} else
			if (item.getStatus()==null || item.getStatus().getId()==null) {
				final List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);
				if (initialTransitions!=null && initialTransitions.size()==1) {
					transition=initialTransitions.get(0);
				}
			}
			if (transition!=null) {
				// This predicate accepts every field update made by the transition.
				layout = executeTransition(user,transition,item,item,resolver,new ItemFieldValueOpPredicate() {
					@Override
					public boolean apply(TrackerItemDto item_, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value) {
						return true;
					}
				});
			}

			if (initializer!=null) {
				fldsToInit=new ArrayList<TrackerLayoutLabelDto>(fields.size());
				if (layout==null) {
					layout=resolver.getItemLayout(item);
				}
			}

			// Only fields that are still empty are filled. A default value comes first, then a
			// reference to the source item, then the initializer.
			for (TrackerLayoutLabelDto field : fields) {
				if (TrackerItemFieldHandler.doCheck(field,true)) {
					if (DtoComparator.CaseSensitive.compare(field.getValue(item), null)==0) {
						if (StringUtils.isNotBlank(field.getDefaultValue())) {
							setDefaultValue(item,field,false,resolver);
						} else
						if (sourceTrackerItem!=null && sourceTrackerItem.getId()!=null &&
							EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType())) {
							Predicate<TrackerItemDto> predicate=getPredicate(field.getReferenceFilters());
							// A source item that fails the reference field's filters is not
							// linked, and the field goes to the initializer instead.
							if (predicate.apply(sourceTrackerItem)) {				
								references.add(field);
								try {
									// in case the predefined reference is filled at this point of time we should mark the reference data as up-to-date
									TrackerLayoutDto trackerLayout = resolver.getBasicLayout(item.getTracker().getId());
									TrackerLayoutLabelDto trackerField = resolver.getTrackerField(trackerLayout, field.getId());
									
									TrackerItemReferenceWrapperDto sourceWrapper = new TrackerItemReferenceWrapperDto(sourceTrackerItem);

									TrackerItemReferenceDataDto referenceData = new TrackerItemReferenceDataDto();
									referenceData.setPropagatingSuspects(trackerField.getPropagateSuspected() != null ? trackerField.getPropagateSuspected() : false);
									referenceData.setReverse(trackerField.getReversedSuspect() != null ? trackerField.getReversedSuspect() : false);
									TrackerLayoutLabelDto.DefaultReferenceVersionType defaultVersionType = trackerField.getDefaultReferenceVersionType();
									if (TrackerLayoutLabelDto.DefaultReferenceVersionType.HEAD.equals(defaultVersionType)) {
										// Only the HEAD default version type pins the reference to
										// the source item's last version number.
										referenceData.setRevision(referenceSettingManager.getLastVersionNumber(user, sourceTrackerItem));
									}
									sourceWrapper.setReferenceDataDto(referenceData);

									// A single-value (foreign key) field gets the wrapper itself;
									// any other field gets a one-element list.
									field.setValue(item, field.isForeignKey() ? sourceWrapper : Collections.<TrackerItemReferenceWrapperDto> singletonList(sourceWrapper));
								} catch (ParseException e) {
									// ignored, the field stays unset
								}
							} else
							if (initializer != null && resolver.hasAccess(item, layout, field = layout.getField(field.getId()), 3)) {
								fldsToInit.add(field);
							}
						} else
						if (initializer != null && resolver.hasAccess(item, layout, field = layout.getField(field.getId()), 3)) {
							fldsToInit.add(field);
						}
					}
				}
			}
			if (initializer!=null) {
				initializer.initialize(user,item, fldsToInit, references, sourceTrackerItem);
			}
		}
		return transition;
	}

   public TrackerItemDto setNewItemTemplate(HttpServletRequest request, UserDto user, TrackerConfigurationDto config) {
	   TrackerItemDto result=null;
	   if (config!=null) {
		   TrackerDto tracker = config.getTracker();
		   List<TrackerLayoutLabelDto> fields = config.getFields();
		   if (tracker!=null && fields!=null && fields.size()>0) {
			   result=new TrackerItemDto();
			   result.setTracker(tracker);
			   result.setSubmitter(user);
			   if (tracker.getId()!=null) {
				   // A tracker that is already saved goes through full initialization. A tracker
				   // with no id is filled only from the config's status and default values.
				   initialize(request,user,result, fields,null,null);
			   } else {
				   TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				   Integer statusId=null;
			       if (tracker.isUsingWorkflow() && config.getTransitions()!=null) {
				       for (WorkflowTransitionDto transition : config.getTransitions()) {
				    	   // The first transition with no source status gives the initial status,
				    	   // and its target status id picks which default values are used.
				    	   if (transition!=null && transition.getFromStatusId()==null) {
				    		   statusId=transition.getToStatusId();
				    		   if (statusId!=null) {
					       			result.setStatus(transition.getToStatus());
				    				break;
				    		   }
				    	   }
				       }				   
			       }
				   for (TrackerLayoutLabelDto field : fields) {
					   if (TrackerItemFieldHandler.doCheck(field,true)) {
						   if (DtoComparator.CaseSensitive.compare(field.getValue(result), null)==0) {
							   String dfltValue = config.getFieldDefaultValue(field,statusId);
							   if (StringUtils.isNotBlank(dfltValue)) {
								   try {
									   field.setValue(result, resolver.decodeFieldValue(field,dfltValue,Boolean.TRUE.equals(field.getMultipleSelection())));
								   } catch (Throwable ex) {
									   // default values that cannot be decoded are ignored
								   }
							   }
						   }
					   }
				   }
			   }
			   config.setNewItemTemplate(result);
		   }
	   }
	   return result;
   }

}
