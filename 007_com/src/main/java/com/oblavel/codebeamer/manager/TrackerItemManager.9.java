package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Business logic manager for task related operations 
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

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
		MASS_EDIT
	};

	/**
	 * Predicate class that matches pseudo-fields if applyPseudo is set,
	 * otherwise all other fields.
	 * 
	 */
	public static class PseudoFieldPredicate implements Predicate<TrackerLayoutLabelDto> {
		private boolean applyPseudo;
		
		public PseudoFieldPredicate(boolean pseudo) {
			this.applyPseudo = pseudo;
		}
		
		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			return TrackerLayoutLabelDto.pseudoFields.contains(field.getId()) ? applyPseudo : !applyPseudo;
		}
	}

	protected ArtifactManager artifactManager;
	protected TrackerManager trackerManager;
	protected TrackerItemDaoImpl trackerItemDao;
	protected TrackerDao trackerDao;
	protected WorkflowTransitionDao workflowTransitionDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected EntityLabelManager entityLabelManager;
	protected EscalationLoader escalationLoader;
	
	@Autowired
	private TestRunManager testRunManager;
	
	public interface ItemFieldValueOpPredicate {
		/**
		 * Check if operation for item and field should be executed.
		 */
		public boolean apply(TrackerItemDto item, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value);
	}
	
	/**
	 * Remove or delete tracker items.
	 */
	private Set<Integer> removeOrDelete(final UserDto user, Collection<?> ids, final boolean delete, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, com.oblavel.codebeamer.manager.util.ChangeVetoedException, TimeoutException {
		final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
		final EnumSet<ActionOptions> options = getOptions(actionData);
		
		Set<Integer> result = Collections.emptySet();
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring removeOrDelete() by anonymous user");
			return result;
		}
		if (user == null) {
			String msg = "Unknown user";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		final Set<Integer> itemIds = PersistenceUtils.grabIdSet(ids);
		if (itemIds == null || itemIds.isEmpty()) {
			return result;
		}
		

		if (escalationLoader != null) {
			escalationLoader.cancelAll(itemIds);
		}

		if (!options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
			for (Integer itemId : itemIds) {
				TrackerDto tracker = trackerDao.findByItemId(itemId);
				if (tracker == null || tracker.getId() == null) {
					String msg = "Cannot find tracker for task (id: " + itemId + ")";
					log.error(msg);
					throw new IllegalArgumentException(msg);
				}
				trackerManager.checkUserLicense(request, user, tracker, 3);
				if (!EntityCache.getInstance(user).hasAccess(tracker, TrackerPermission.issue_delete.bit())) {
					String errorMsg = null;
					if (request != null) {
						errorMsg = getText(request, 
							"issue.delete.permission.denied", "User {0} has no permission to delete issues from {1}",
							user, trackerManager.getName(request.getLocale(), tracker));
					}
					if (errorMsg == null) {
						throw new AccessRightsException();
					}
					throw new AccessRightsException(errorMsg);
				}
			}
		}
		
		final List<TrackerItemDto> items = trackerItemDao.findById(itemIds);
		if (items != null && items.size() > 0) {
			final Set<Integer> lockIds = new HashSet<Integer>();
			try {
				final Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto> ();
				for (TrackerItemDto item: items) {
					checkLockedByAnotherUser(request, user, item);
					
					IdentifiableDto parent = item.getParent();
					if (parent != null && parent.getId() != null && !parents.containsKey(parent.getId())) {
						TrackerItemDto parentItem = trackerItemDao.findById(parent.getId());
						parents.put(parent.getId(), parentItem);
					}
					
					String message = eventMulticaster.fire(delete ? Deleted : Removed, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null, user, request, actionData));
					if (message != null) {
						log.warn("Remove/delete of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}
					if (!options.contains(ActionOptions.DONT_LOCK)) {
						TrackerItemDto root = getRootItem(item);
						if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
							Integer lockId = lockBranch(root);
							if (lockId != null) {
								lockIds.add(lockId);
							}
						}
					}
				}
				
				result = doInTransaction(new TransactionCallback<Set<Integer>>() {
					public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
						Set<Integer> removedIds;
						
						if (delete) {
							removedIds = trackerItemDao.delete(itemIds, user);
						} else {
							removedIds = trackerItemDao.remove(user, itemIds, user);
							trackerItemEscalationDao.deletePendingEscalations(removedIds);
						}
						
						entityLabelManager.deleteEntityLabelsByEntities(user, EntityCache.TRACKER_ITEM_TYPE, removedIds);
						for (TrackerItemDto item: items) {
							eventMulticaster.fire(delete ? Deleted : Removed, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, user, request, actionData));
						}
				
						parents.keySet().removeAll(removedIds);
						if (parents.size() > 0) {
							for (TrackerItemDto parent: parents.values()) {
								aggregate(user, parent.getId(), null, true, request);
							}
						}
						return removedIds;
					}
				});
			} finally {
				for (Integer lockId: lockIds) {
					unlockBranch(lockId);
				}
			}
		} else {
			if (delete) {
				result = trackerItemDao.delete(itemIds, user);
			} else {
				result = trackerItemDao.remove(user, itemIds, user);
			}
		}
		if (!options.contains(ActionOptions.DONT_INDEX)) {
			indexer.delete(EntityCache.TRACKER_ITEM_TYPE.intValue(), result);
		}
		testRunManager.clearCache();
		return result;
	}

	/**
	 * Restore the specified tracker items.
	 */
	public Set<Integer> restore(final UserDto user, Collection<?> items, final ActionData actionData) throws IllegalArgumentException, TimeoutException {
		final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
		final EnumSet<ActionOptions> options = getOptions(actionData);

		Set<Integer> result = Collections.emptySet();
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring restore() by anonymous user");
			return result;
		}
		if (user == null) {
			String msg = "Unknown user";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
		if (itemIds == null || itemIds.isEmpty()) {
			return result;
		}
		EntityCache cache = EntityCache.getInstance(user);
		EnumSet<EntityCache.Option> cacheOptions = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		try {
			
			List<TrackerItemDto> found = trackerItemDao.findById(user, itemIds);
			if (found != null && found.size() > 0) {
				final Set<Integer> lockIds = new HashSet<Integer>();
				try {
					final List<TrackerItemDto> toRestore = new ArrayList<TrackerItemDto>(found.size());
					final Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto> ();
					for (TrackerItemDto item: found) {
						if (item.isDeleted()) {
							TrackerItemDto next = null;
							for (TrackerItemDto node = item; node != null && node.isDeleted(); node = next) {
								IdentifiableDto parent = node.getParent();
								if (parent != null && parent.getId() != null && !parents.containsKey(parent.getId())) {
									parents.put(parent.getId(), next = trackerItemDao.findById(parent.getId()));
								} else {
									next = null;
								}
								if (!toRestore.contains(node)) {
									toRestore.add(node);
								}
							}
							if (!options.contains(ActionOptions.DONT_LOCK)) {
								TrackerItemDto root = getRootItem(item);
								if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
									Integer lockId = lockBranch(root);
									if (lockId != null) {
										lockIds.add(lockId);
									}
								}
							}
						}
					}
					
					result = doInTransaction(new TransactionCallback<Set<Integer>>() {
						public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
							Set<Integer> restoredIds = trackerItemDao.restore(user, toRestore);
							if (parents.size() > 0) {
								List<List<TrackerItemDto>> levels = new ArrayList<List<TrackerItemDto>>();
								while (parents.size() > 0) {
									List<TrackerItemDto> level = new ArrayList<TrackerItemDto>(parents.size());
									for (TrackerItemDto parent: new ArrayList<TrackerItemDto> (parents.values())) {
										if (parent.getParent() != null 
												&& parents.containsKey(parent.getParent().getId())) {
											continue;
										}
										level.add(parents.remove(parent.getId()));
									}
									levels.add(0, level);
								}
						
								for (List<TrackerItemDto> level: levels) {
									for (TrackerItemDto parent: level) {
										aggregate(user, parent.getId(), null, true, request);
									}
								}
							}
							return restoredIds;
						}
					});
				} finally {
					for (Integer lockId: lockIds) {
						unlockBranch(lockId);
					}
				}
			}
		} finally {
			cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, cacheOptions);
		}
		return result;
	}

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
		return !Config.isAnonymousUser(user);
	}

	/**
	 * Find the workflow transition with the given id in the item's tracker 
	 */
	public WorkflowTransitionDto getTransition(TrackerItemDto item, Integer transitionId) {
		WorkflowTransitionDto transition = null;
		if (item != null && item.getTracker() != null && transitionId != null) {
			transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
		}
		return transition;
	}

	/**
	 * Return all workflow transitions from the current status of the item
	 * that the user has access for and that are applicable to the item.
	 */
	public List<WorkflowTransitionDto> getAvailableTransitions(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		List<WorkflowTransitionDto> result = Collections.emptyList();
		if (user != null && item != null && item.getId() != null) {
			// make sure we have the completely fetched item
			item = trackerItemDao.findById(item.getId());
		}
		if (user != null && item != null && item.getTracker() != null && item.getTracker().isUsingWorkflow()) {
			ProjectDto project = item.getProject();
			if (project == null || Boolean.TRUE.equals(project.isDisabled()) 
					|| project.isClosed() || project.isDeleted() 
					|| artifactManager.isLockedByAnotherUser(user, item.getTracker().getId())) {
				return result;
			}
			
			try {
				trackerManager.checkUserLicense(null, user, item.getTracker(), 2);
			} catch (ChangeVetoedException ex) {
				return result;
			}
			
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			if (item.getId() != null) {
				int access = resolver.getUserItemAccess(user, item);
				if (!TrackerPermission.issue_edit_not_own.check(access) && 
						(!TrackerPermission.issue_edit.check(access) || !resolver.isUserItem(user, item))) {
					return result;
				}
			}
			
			IdentifiableDto status = item.getStatus();
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(
				item.getTracker().getId(),
				status == null ? null : status.getId());
			if (transitions != null && transitions.size() > 0) {
				TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
				if (isUpdateable(item, layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID))) {
					result = new ArrayList<WorkflowTransitionDto>(transitions.size());
	
					for (WorkflowTransitionDto transition : transitions) {
						Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();
						if (permissions != null && permissions.size() > 0) {
							for (AccessPermissionDto permission : permissions) {
								if (permission.hasAccess(1)) {
									if (resolver.isGranted(user, permission, item, layout)) {
										if (isApplicable(request, user, transition, item)) {
											result.add(transition);
										}
										break;
									}
								}
							}
						}
					}
					if (result.size() > 1) {
						Collections.sort(result, new WorkflowTransitionDto.TargetStatusComparator());
					}
				} else {
					log.warn("No available transitions for " + item.getKeyAndId() 
						+ ", because status field is not updateable (aggregated only)");
				}
			}
		}
		return result;
	}

	/**
     * Checks if the given transition can be executed on the given item without clearing required fields or causing field errors.
	 */
	public boolean canExecuteQuickly(HttpServletRequest request, UserDto user, TrackerItemDto item, WorkflowTransitionDto transition) throws AccessRightsException {
		if (user != null && item != null && item.getTracker() != null && transition != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			if ((transition = checkTransition(request, user, item, transition, resolver)) != null) {
				TrackerItemDto target = item.clone();
				TrackerLayoutDto layout = executeTransition(user, transition, item, target, resolver, null);
				List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(user, item.getTracker(), transition, true);
				if (actions != null && actions.size() > 0) {
					for (WorkflowActionDto action: actions) {
						if (action != null && "selfUpdates".equals(action.getName())) {
							TrackerViewDto condition = getTrackerView(item.getTracker(), action.getCondition());
							if (condition != null && !condition.evaluate(item)) {
								continue;
							}
							List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
							if (updates != null && updates.size() > 0) {
								for (TrackerLayoutLabelDto update: updates) {
									if (FieldUpdateOp.isClear(update)) {
										TrackerLayoutLabelDto field = layout.getField(update.getId());
										if (field != null && Boolean.TRUE.equals(field.getRequired())) {
											return false;
										}
									}
								}
							}
						}
					}
				}
				DependsOnHierarchy depends = new DependsOnHierarchy(layout);
				Set<String> errors = new LinkedHashSet<String>();
				for (TrackerLayoutLabelDto field: layout.getFields()) {
					if (field != null && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
						checkFieldValue(request, user, target, item, layout, field, depends, transition, resolver, errors, false);
						if (errors.size() > 0) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public WorkflowTransitionDto checkTransition(HttpServletRequest request, UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) throws AccessRightsException {
		if (item == null || item.getTracker() == null || transition == null) {
			throw new IllegalArgumentException(getText(request, "issue.no.such.transition", "No such transition for {0}", item));
		}
		ProjectDto project = item.getProject();
		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			throw new IllegalArgumentException(getText(request, "project.closed.warning", 
				"The project is closed, so no content modification is allowed."));
		}
		if (item.getId() != null) {
			int access = resolver.getUserItemAccess(user, item);
			if (!TrackerPermission.issue_edit_not_own.check(access) && 
					(!TrackerPermission.issue_edit.check(access) || !resolver.isUserItem(user, item))) {
				throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", item, user));
			}
		}
		final TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
		if (!IdentifiableDto.equals(transition.getFromStatus(), item.getStatus()) && 
				(item.getStatus() == null || !transition.isWildcard() || IdentifiableDto.equals(transition.getToStatus(), item.getStatus())) ||
				!isUpdateable(item, layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID)) ||
				!isApplicable(request, user, transition, item)) {
			throw new IllegalArgumentException(getText(request, "issue.invalid.transition", 
				"State transition {0} is not applicable for {1} in status {2}", 
				getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()),
				item,
				item.getStatus() == null ? "--" : getText(request, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName())));
		}
		Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();
		if (permissions != null && permissions.size() > 0) {
			for (AccessPermissionDto permission : permissions) {
				if (permission.hasAccess(1)) {
					if (resolver.isGranted(user, permission, item, layout)) {
						return transition;
					}
				}
			}
		}
		log.info("Transition [" + transition + "] is not granted to user [" + user + "] on " + item);
		throw new AccessRightsException(getText(request, "issue.transition.denied",
			"Transition {0} is not granted to user {1} on {2}",
			getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()),
			user,
			item));
	}

	/**
	 * Executes the given workflow transition on the item.
	 * 
	 * Sets the status of the target to the transition's target status and,
	 * if a predicate is given, applies the field updates of the transition's
	 * self update actions whose condition matches the item.
	 * 
	 * @return the transition layout
	 */
	protected TrackerLayoutDto executeTransition(final UserDto user, final WorkflowTransitionDto transition, final TrackerItemDto item, final TrackerItemDto target, final TrackerItemFieldHandler resolver, final ItemFieldValueOpPredicate predicate) {
		TrackerLayoutDto layout = null;
		if (transition == null || item == null) {
			return layout;
		}
		layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);
		target.setStatus(transition.getToStatus());
		
		if (predicate != null) {
			List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(resolver.getUser(), item.getTracker(), transition, true);
			if (actions != null && actions.size() > 0) {
				for (WorkflowActionDto action: actions) {
					if (action != null && "selfUpdates".equals(action.getName())) {
						TrackerViewDto condition = getTrackerView(item.getTracker(), action.getCondition());
						if (condition != null && !condition.evaluate(item)) {
							continue;
						}

						applyFieldUpdates(user,
							transition, action, item, layout, target, 
							layout, resolver, predicate, new PseudoFieldPredicate(false));
					}
				}
			}
		}
		return layout;
	}

}
