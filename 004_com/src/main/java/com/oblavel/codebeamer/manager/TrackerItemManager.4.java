package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@SuppressWarnings({"javadoc", "unchecked"})
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {
	
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);
	
	/**
	 * Flags to alter the implicit behaviour of the update() method. 
	 */
	public enum ActionOptions {
		NO_PERMISSION_CHECK, 
		IGNORE_INVALID_TRANSITION, 
		DONT_LOCK, 
		DONT_AGGREGATE, 
		DONT_DISTRIBUTE,
        DONT_INDEX,
        NO_NOTIFICATION
	}

	protected static final EnumSet<ActionOptions> DISTRIBUTE_OPTIONS = EnumSet.of(ActionOptions.NO_PERMISSION_CHECK, ActionOptions.IGNORE_INVALID_TRANSITION, 
            ActionOptions.DONT_LOCK, ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_INDEX);

	protected UserManager userManager;
	protected ArtifactDao artifactDao;
	protected TrackerManager trackerManager;
	protected TrackerItemDao trackerItemDao;
	protected TrackerItemHistoryDao trackerItemHistoryDao;
	protected EntityLabelDao entityLabelDao;
	protected DataAccessSupport dataAccessSupport;
	protected RuleEngine ruleEngine;
	protected EscalationLoader escalationLoader;
	private Integer escalationUserId;
	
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
		
		if (!validate(user, item, false)) {
			log.warn("Ignoring update() by anonymous user");
			return;
		}
		
		EnumSet<ActionOptions> options = EnumSet.noneOf(ActionOptions.class);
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
		
		if (escalationLoader != null && !item.isConfigItem())
        	// Escalation is recalculated soon
        	escalationLoader.cancelAll(Collections.singleton(item.getId()));
		
		trackerItemDao.checkParent(item);
		
        // DONT_LOCK skips locking because a caller such as distribute() already holds the branch
        // lock taken by the outer update(); root stays null then and unlockBranch(null) is reached
        // in the finally.
        final Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);
        try {
            TrackerItemDto prev = trackerItemDao.findById(item.getId());
        	if (prev == null) {
        		log.warn(item + " to update not found");
        		throw new IllegalArgumentException(
        				getText(request, "issue.to.update.not.found", 
        						"{0} to update not found", item));
        	}
        	
        	// The configured escalation user gets a null accessor, so the field handler and
        	// tracker lookup run without a user; every other caller is checked as themselves.
        	final UserDto accessor = (escalationUserId != null && escalationUserId.equals(user.getId())) ? null : user;
        	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(accessor);
        	// This first check needs only read access, because a transition may be allowed on an
        	// item the user cannot otherwise edit; edit access is checked below only when no
        	// transition runs.
        	if (!skipPermissionCheck && !resolver.isReadable(prev)) {
        		log.warn(item + " not editable by user " + user);
                throw new AccessRightsException(
                        getText(request, "issue.not.editable.by.user", 
                        		"{0} not editable by user {1}", item, user));
        	}
            TrackerDto tracker = prev.getTracker(); 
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
            
            item.setModifiedAt(new Date());
    		item.setModifier(user);
            
    		// The Aggregated flag is copied from the stored item, so the caller's value is not
    		// kept. With DONT_DISTRIBUTE the caller's value is left as it is.
    		if (!options.contains(ActionOptions.DONT_DISTRIBUTE))
                TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated, prev.isAggregated());

    		TrackerLayoutDto layout = null;
    		WorkflowTransitionDto transition = getTransitionToExecute(request != null ? request.getLocale() : null,
                    user, tracker, item, prev, resolver, options);
    		if (transition != null) {
    			// The first TransitionTaken event is fired with true before anything is stored; a
    			// non-null message from a listener vetoes the transition and aborts the update.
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
        	if (layout == null)
        		layout = getLayoutToCheck(tracker, item, prev, resolver);
        	
			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				
				List<ArtifactDto> attachments = addAttachments(user, item, actionData);
				
				// Only fields of the chosen layout are compared; the transition's layout wins over
				// the default one.
				List<TrackerItemHistoryEntryDto> changes =
						TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
				changes = verifyModifications(request, user, changes, resolver,
						item, prev, layout, transition, skipPermissionCheck);
				// Attachments just stored are deleted again when the item no longer lists all of
				// them.
				if (attachments.size() > 0 && (item.getAttachments() == null || !item.getAttachments().containsAll(attachments)))
					artifactDao.delete(attachments);
						
				if (changes.size() > 0) {
					List<TrackerLayoutLabelDto> changedFields = new ArrayList<TrackerLayoutLabelDto>(changes.size());
					
	                for (TrackerItemHistoryEntryDto change : changes) {
	                	TrackerLayoutLabelDto field = change.getField();
	                	if (field == null)
	                		continue;
	                	
						changedFields.add(field);

	                    // The assignment date follows the assignee field: clearing it clears
	                    // assignedAt, and setting it stamps the modification time set above.
	                    if (TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(field.getId())) {
                            if (item.getAssignedTo() == null || item.getAssignedTo().isEmpty())
                                item.setAssignedAt(null);
                            else
                                item.setAssignedAt(item.getModifiedAt());
	                	}
	                }
					
		    		if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION))
		    			checkTransitionGuard(request, transition, item);
		    		
					// The Updated event is fired with true inside the transaction before the row
					// is written, so a veto rolls back attachments and distributed child updates
					// already done.
					String message = eventMulticaster.fire(Updated, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, prev, user, remoteAddr)); 
					if (message != null) {
						log.warn("Update of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}

					if (prev.getChildren() != null && !prev.getChildren().isEmpty() && !options.contains(ActionOptions.DONT_DISTRIBUTE))
						distribute(user, item, changedFields, request);
					
					CodeBeamerWikiContext wikiContext = null;
					if (StringUtils.isNotBlank(item.getDescription()) && wikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
						item.setDescription(wikiMarkupProcessor.processBeforeSaving(request, item.getDescription(), wikiContext));
					}
					
					// In a proxy transaction the item row, history and post-save wiki step are
					// skipped, while events, scheduling and aggregation still run.
					if (!Common.isProxyTransaction()) {
						trackerItemDao.update(item);
						trackerItemHistoryDao.create(changes);
		
						if (wikiContext != null)
							wikiMarkupProcessor.processAfterSaving(request, 80, item.getDescription(), wikiContext);
					}
					
					if (!item.isConfigItem())
						schedule(tracker.getId(), Collections.singleton(item), true);
					
		            ActionData data = null;
		            if (actionData != null)
		                data = new ActionData(actionData.getComment(), actionData.getCommentFormat(), actionData.getRequest());
		            else
		                data = new ActionData(null);
		            data.setData(new TrackerItemUpdateDto(layout, prev, item, transition, changes));
		            
		            eventMulticaster.fire(Updated, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, prev, user, remoteAddr, data));
		            
	                if (transition != null) {
	                	if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
	                		// An UpdateTracker from actionData is reused, so nested updates in one
	                		// transaction share one synchronization. Otherwise one is registered
	                		// here on the running Spring transaction.
	                		if (updateTracker == null) {
	                			updateTracker = new UpdateTracker(user, request, options);
	                			TransactionSynchronizationManager.registerSynchronization(updateTracker);
	                		}
	                		executeReferenceFieldUpdates(updateTracker, transition, item, resolver);
		    			}
		        		eventMulticaster.fire(TransitionTaken, new BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>(false, transition, item, user, remoteAddr, actionData));
		        	}
		    		
		    		if (item.getParent() != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
		        		// Worklog items only push the spent hours field to the parent, and only
		        		// when it changed. Other trackers push all changed fields.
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
					log.info("No modification (after security checkup) on " + item);
				}
					
				sqlMap.commitTransaction();
			}
			catch (Exception ex) {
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
        
		// Indexing runs after the lock is released and only when the update did not throw.
		if (!options.contains(ActionOptions.DONT_INDEX))
			indexer.indexArtifacts(item.getClass());
	}

	protected void distribute(UserDto user, TrackerItemDto parent, Collection<TrackerLayoutLabelDto> fields, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		if (parent == null || fields == null || fields.isEmpty())
			return;
		
		Map<TrackerLayoutLabelDto, DistributionRule> distributed = null;
		DistributionRule rule;
		for (TrackerLayoutLabelDto field : fields) {
			// Fields with a formula are skipped even when they have a distribution rule, and so
			// are fields whose rule id the rule engine cannot resolve.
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
				
				// Children are cloned before the rules change them, so the stored children stay
				// untouched and update() can still compare each clone against the version it
				// reloads by id.
				for (ListIterator<TrackerItemDto> child = children.listIterator(); child.hasNext();)
					child.set(child.next().clone());
				for (Map.Entry<TrackerLayoutLabelDto, DistributionRule> field : distributed.entrySet())
					field.getValue().distribute(parent, field.getKey(), children);
				for (TrackerItemDto child : children)
					update(user, child, action);
			}
		}
	}
	
	public void updateAsModified(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException {
		if (!validate(user, item, false)) {
			log.warn("Ignoring updateAsModified() by anonymous user");
			return;
		}
		// Only system administrators may change the modification date.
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
    	if (destination != null) {
    		TrackerDto tracker = null;
    		TrackerItemDto parent = null;
    		// An id means the destination is a parent item the user must be able to read. Without
    		// an id, only a tracker is given, and null is returned when that is missing too.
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
			// A null tracker, meaning not found or not visible, and a read-only tracker give the
			// same error.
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

		Map<TrackerItemDto, TrackerItemDto> copiedItems = Collections.emptyMap();
		
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring copy() by anonymous user");
			return Collections.emptyMap();
		}
		
		TrackerItemDto parent = checkDestination(request, user, destination);
		if (parent == null)
			return Collections.emptyMap();

    	Position position = Position.Child;

    	// An unknown position name is ignored and Child is kept.
    	if (StringUtils.isNotBlank(destination.getName())) {		// position is encoded into the name field
    		try {
    			position = Position.valueOf(destination.getName());
    		}
    		catch (Throwable ex) {
    			// no valid Position member
    		}
    	}

		TrackerDto tracker = parent.getTracker();
    	// A destination without an id is a tracker only, so the items are copied to the tracker's
    	// top level with no parent.
    	if (parent.getId() == null)
    		parent = null;
    	
    	List<TrackerItemDto> sourceItems = null;
    	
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
    	
		final boolean cmdb = tracker.isCategory();
		RoleMapper roleMapper = null;
    	for (TrackerItemDto item : sourceItems) {
			// Configuration items and work items cannot be mixed: every source must match the
			// target tracker's category flag.
			if (!TrackerTypeDto.isA(item.getTracker().getType(), cmdb))
				throw new IncompatibleTargetTrackerException(
						getText(request, "issue.copy.move.target.incompatible", 
								"{0} cannot be copied to {1}", item, getText(request, "tracker." + tracker.getName() + ".label", tracker.getName())));

			// A role mapper for the target project is built once, when at least one source item
			// belongs to a different project.
			if (roleMapper == null && !IdentifiableDto.equals(tracker.getProject(), item.getProject()))
				roleMapper = new RoleMapper(tracker.getProject().getId());
        }
    	
    	final Integer root = lockBranch(parent);
    	try {
			final SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				
				final Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<Integer, TrackerItemDto>();
				
            	collectItemsToTransfer(sourceItems, itemsToTransfer);
				
            	copiedItems = transferItems(user, tracker, parent, position, false, sourceItems, itemsToTransfer, fieldMapping, roleMapper);
			
				if (parent != null) {
					// For sibling positions the new items share the destination's parent, so that
					// parent is aggregated instead.
					if (position != Position.Child)
						parent = parent.getParentItem();
					if (parent != null)
						aggregate(user, parent.getId(), null, true, actionData != null ? actionData.getRequest() : null);
				}
				
				entityLabelDao.copyEntityLabels(user, copiedItems);
				
				sqlMap.commitTransaction();
			}
			catch (Exception ex) {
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
    
}
