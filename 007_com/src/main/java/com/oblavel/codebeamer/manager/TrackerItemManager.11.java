package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.manager.workflow.WorkflowEvent;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

@WorkflowAction(
		value = "selfUpdates",
		iconUrl = "/images/Editor.gif",
		helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	public enum ActionOptions {
		NO_PERMISSION_CHECK					/* override permissions, don't check if user has the rights to take the transition.*/,
		IGNORE_INVALID_TRANSITION			/* ignore state transition validation */,
		DONT_LOCK							/* don't lock the issue for the duration of the upate. */,
		DONT_AGGREGATE						/* don't call aggregation action if state was changed */,
		DONT_DISTRIBUTE						/* don't call distribution actions if state was changed */,
		DONT_INDEX							/* don't reindex the artifact after the persistance */,
		NO_NOTIFICATION                     /* don't notify recipients about changes */,
		NO_REFERENCE_VALIDATION				/* don't cascade handle reference validation failures */,
		IGNORE_MISSING_HIDDEN_FIELD_VALUES	/* don't check mising values in fields, that are hidden */,
		DONT_SEND_EMAIL						/* Don't send any emails for this operation */,
		ALLOW_EDIT_VIA_MERGE				/* Allow edit item via merge */,
		DONT_RUN_TRANSITION					/* Do not validate or run transition custom actions during save */,
		MASS_EDIT							/* Method was called from mass edit */,
		;
	};

	/**
	 * Runs one workflow action as a Callable so that scheduledJobManager can run it with a time
	 * limit. The call may then run on another thread, whose thread-local stack would not hold the
	 * caller's entries. So the caller's stack is carried along as the trail.
	 */
	public static class EventActionCall implements Callable<String> {

		private WorkflowEvent<?> event;

		private WorkflowActionCall action;

		private List<WorkflowActionCall> trail;

		public EventActionCall(WorkflowEvent<?> event, WorkflowActionCall action, List<WorkflowActionCall> stack) {
			this.event = event;
			this.action = action;
			// The trail stays null when the caller's stack is null or empty. In that case call()
			// leaves the executing thread's stack as it is.
			this.trail = null;
			if (stack != null && stack.size() > 0) {
				// This is a copy, so later pushes and pops on the caller's list do not change the
				// trail this call was built with.
				this.trail = new ArrayList<WorkflowActionCall>(stack);
			}
		}

		@Override
		public String call() throws Exception {
			String result = null;
			List<WorkflowActionCall> stack = WorkflowActionCallStack.get();
			// If push returns false, the action is not executed and call() returns null.
			if (action.push(stack)) {
				try {
					if (trail != null) {
						// While the action runs, the thread-local holds the caller's stack.
						// Actions nested inside this one then see the same call chain as in the
						// calling thread.
						WorkflowActionCallStack.set(trail);
					}
					result = action.execute(event);
				}
				finally {
					if (trail != null) {
						// The thread's own stack is restored before pop, in the finally block.
						// This way a failing action does not leave the borrowed trail on a pooled
						// thread.
						WorkflowActionCallStack.set(stack);
					}
					action.pop(stack);
				}
			}
			return result;
		}
	}

	/**
	 * Per-thread stack of the workflow action calls now running. Each new thread starts with an
	 * empty list. executeBefore and executeAfter push onto it and pop from it around every call.
	 */
	protected static final ThreadLocal<List<WorkflowActionCall>> WorkflowActionCallStack = new ThreadLocal<List<WorkflowActionCall>>() {
		@Override
		protected List<WorkflowActionCall> initialValue() {
			return new java.util.ArrayList<>();
		}
	};

	protected ArtifactDaoImpl artifactDao;

	protected WorkflowActionPluginManager workflowActionPluginManager;

	protected TrackerItemDaoImpl trackerItemDao;

	protected RoleDao roleDao;

	protected ProjectDao projectDao;

	protected WorkflowTransitionDao workflowTransitionDao;

	protected ScheduledJobManager scheduledJobManager;

	/**
	 * Collect list of referenced items which are in the given status and related with the given reference.
	 */
	public List<TrackerItemDto> getReferencedItems(TrackerItemDto item, ForeignTrackerItemFilterDto reference) {
		// If any of the reference id, field id or status id is missing, the result is an empty
		// immutable list. The same holds when no items match in the outgoing branch.
		List<TrackerItemDto> result = Collections.emptyList();
		if (reference != null && reference.getId() != null && reference.getFieldId() != null && reference.getStatusId() != null) {
			// Outgoing references are items that this item points to through the field. They are
			// limited to the tracker given by the reference id and to the given status.
			if (reference.isOutgoing()) {
				Criteria criteria = new Criteria();
				criteria.add(Restrictions.eq("TASK.type_id", reference.getId()));
				criteria.add(Restrictions.eq("TASK.status_id", reference.getStatusId()));
				result = trackerItemDao.getReferencedItems(null, item.getId(), Collections.singleton(reference.getFieldId()), null, EnumSet.of(TrackerItemDto.Flag.Deleted), criteria, 0);
			}
			else if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(reference.getFieldId())) {
				List<TrackerItemDto> children = trackerItemDao.findSubItems(null, item);
				if (children != null && children.size() > 0) {
					result = new ArrayList<TrackerItemDto>(children.size());
					for (TrackerItemDto child : children) {
						if (child != null && child.getStatus() != null && reference.getStatusId().equals(child.getStatus().getId())) {
							result.add(child);
						}
					}
				}
			}
			else {
				// Other incoming references are items in the tracker given by the reference id
				// that point to this item through the field.
				Map<Integer, List<Integer>> refFieldsInTrackers = Collections.singletonMap(reference.getFieldId(), Collections.singletonList(reference.getId()));
				Criteria criteria = new Criteria();
				criteria.add(Restrictions.eq("TASK.status_id", reference.getStatusId()));
				result = trackerItemDao.getReferringIssues(null, item.getId(), refFieldsInTrackers, null, EnumSet.of(TrackerItemDto.Flag.Deleted), criteria, 0);
			}
		}
		return result;
	}

	/**
	 * Finds the workflow transition for an item's status change. It returns null when
	 * DONT_RUN_TRANSITION is set, when the tracker has no workflow, or when the status did not
	 * change. If no transition is defined and IGNORE_INVALID_TRANSITION is set, it also returns
	 * null. A defined but unusable transition ends in an AccessRightsException when permission was
	 * missing, or in an IllegalArgumentException when isApplicable failed.
	 */
	public WorkflowTransitionDto getTransitionToExecute(
			HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev,
			TrackerItemFieldHandler resolver, EnumSet<ActionOptions> options) throws AccessRightsException {
		Integer oldStatus = prev != null && prev.getStatus() != null ? prev.getStatus().getId() : null;
		Integer newStatus = item.getStatus() != null ? item.getStatus().getId() : null;
		WorkflowTransitionDto transition = null;
		if ((options == null || !options.contains(ActionOptions.DONT_RUN_TRANSITION)) &&
				tracker.isUsingWorkflow() && IdentifiableDto.compareInteger(oldStatus, newStatus) != 0) {
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.
					findBySourceAndDestination(tracker.getId(), oldStatus, newStatus, true);
			if (transitions != null && transitions.size() > 0) {
				boolean applicable = true;
				boolean ignorePermissions = options != null && options.contains(ActionOptions.NO_PERMISSION_CHECK);
				TrackerLayoutDto layout = ignorePermissions ? null : resolver.getBasicLayout(tracker.getId());
				WorkflowTransitionDto exception = null;
				// A new item has no previous state. A copy with a null status stands in for it, so
				// the source-status checks below match transitions that start from no status.
				if (prev == null) {
					prev = new TrackerItemDto(item);
					prev.setStatus(null);
				}
				// An exact source-status match wins and ends the loop. A wildcard match is only
				// kept as the fallback in exception. Wildcards are not considered when the old
				// status is null.
				for (WorkflowTransitionDto candidate : transitions) {
					if (ignorePermissions) {
						// permissions are not checked, only the source status has to match
						if (IdentifiableDto.equals(candidate.getFromStatus(), prev.getStatus())) {
							transition = candidate;
						}
						else if (oldStatus != null && candidate.isWildcard()) {
							exception = candidate;
						}
					}
					else {
						// check permissions of the candidate transition
						Collection<? extends AccessPermissionDto> permissions = candidate.getAccessPermissions();
						if (permissions != null && permissions.size() > 0) {
							for (AccessPermissionDto permission : permissions) {
								// Only the first permission that grants access is looked at for
								// each candidate. The break leaves the permission loop even when
								// that permission's candidate did not qualify.
								if (permission.hasAccess(1) && resolver.isGranted(user, permission, prev, layout)) {
									if (IdentifiableDto.equals(candidate.getFromStatus(), prev.getStatus())) {
										if (isApplicable(request, user, candidate, prev)) {
											transition = candidate;
										}
										else {
											// A permitted but inapplicable candidate changes the
											// error below from "not granted" to "not applicable".
											applicable = false;
										}
									}
									else if (oldStatus != null && candidate.isWildcard()) {
										if (isApplicable(request, user, candidate, prev)) {
											exception = candidate;
										}
										else {
											applicable = false;
										}
									}
									break;
								}
							}
						}
					}
					if (transition != null) {
						break;
					}
				}
				if (transition == null && exception != null) {
					// we found only exceptions (from *)
					transition = exception.clone();
					transition.setWildcard(true);
					transition.setFromStatus(prev != null ? prev.getStatus() : null);
				}
				if (transition == null) {
					// pick the first transition, unless there are more and the first starts from another status
					transition = transitions.size() == 1 || IdentifiableDto.equals(transitions.get(0).getFromStatus(), prev.getStatus()) ? transitions.get(0) : transitions.get(1);
					if (applicable) {
						log.info("Transition [" + transition + "] is not granted to user [" + user + "] on " + item);
						throw new AccessRightsException(getText(request, "issue.transition.denied", "Transition {0} is not granted to user {1} on {2}",
							getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()), user, item));
					}
					else {
						log.info("Transition [" + transition + "] is not applicable on " + item);
						throw new IllegalArgumentException(getText(request, "issue.invalid.transition", "State transition {0} is not applicable for {1} in status {2}",
							getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()), item,
							item.getStatus() == null ? "--" : getText(request, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName())));
					}
				}
			}
			else if (options == null || !options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
				String oldState = prev != null && prev.getStatus() != null ?
						getText(request, "tracker.choice." + prev.getStatus().getName() + ".label", prev.getStatus().getName()) : "--";
				String newState = item.getStatus() != null ?
						getText(request, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName()) : "--";
				throw new IllegalArgumentException(getText(request, "issue.transition.undefined", "State transition from {0} to {1} is not defined for {2}",
						oldState, newState, item));
			}
		}
		return transition;
	}

	/**
	 * Builds the calls for the actions of the update's transition. Plugins that are
	 * WorkflowListeners are never called here. An action runs only if its condition view is absent
	 * or evaluates to true for the update.
	 */
	public List<WorkflowActionCall> getActionCalls(UserDto user, TrackerItemUpdateDto update, TrackerItemFieldHandler resolver) {
		TrackerItemDto item = update.getAfter();
		TrackerLayoutDto layout = update.getLayout();
		WorkflowTransitionDto transition = update.getTransition();
		List<WorkflowActionCall> result = Collections.emptyList();
		List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(user, item.getTracker(), transition, true);
		if (actions != null && actions.size() > 0) {
			Set<WorkflowActionDto.AlternateKey> onlyOnce = new HashSet<WorkflowActionDto.AlternateKey>(actions.size());
			result = new ArrayList<WorkflowActionCall>(actions.size());
			for (WorkflowActionDto action : actions) {
				WorkflowActionPlugin plugin = workflowActionPluginManager.getPlugin(action.getName());
				if (plugin != null && !(plugin.getPlugin() instanceof WorkflowListener)) {
					TrackerViewDto condition = getTrackerView(item.getTracker(), action.getCondition(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.ISSUE_CHANGES_FILTER);
					if (condition == null || condition.evaluate(update)) {
						// Actions with the same AlternateKey run only once per update. The first
						// one in dao order is kept.
						if (onlyOnce.add(new WorkflowActionDto.AlternateKey(action, true))) {
							Map<String, TrackerLayoutLabelDto> params = plugin.getParameters();
							// Preliminary updates of this action are reverted before its call is
							// queued.
							revertPreliminaryUpdates(action, update);
							result.add(new WorkflowActionCall(update, new WorkflowActionProxy(action, params, user, item, layout, resolver), plugin));
						}
						else if (log.isDebugEnabled()) {
							log.debug("Not invoking " + action + " on " + item + " because there is already another action with the same name and parameters");
						}
					}
					else if (condition != null && log.isDebugEnabled()) {
						log.debug("Not invoking " + action + " on " + item + " because " + condition + " was false");
					}
				}
			}
		}
		return result;
	}

	protected String beforeTransition(WorkflowEvent<WorkflowTransitionDto> event, List<WorkflowActionCall> actions) throws Exception {
		String result = executeBefore(event, actions);
		if (result == null) {
			result = eventMulticaster.fire(TransitionTaken, event);
		}
		return result;
	}

	protected void afterTransition(WorkflowEvent<WorkflowTransitionDto> event, List<WorkflowActionCall> actions) throws Exception {
		executeAfter(event, actions);
		eventMulticaster.fire(TransitionTaken, event);
	}

	/**
	 * Same as getActionCalls, but for field-update handlers that apply to the item's current
	 * status. A handler's guard filter must pass before any of its actions is looked at.
	 */
	public List<WorkflowActionCall> getUpdateActions(UserDto user, TrackerItemUpdateDto update, TrackerItemFieldHandler resolver) {
		TrackerDto tracker = update.getTracker();
		TrackerLayoutDto layout = update.getLayout();
		TrackerItemDto item = update.getAfter();
		NamedDto status = item.getStatus();
		List<WorkflowActionCall> result = Collections.emptyList();
		List<WorkflowTransitionDto> handlers = workflowTransitionDao.findByEventSourceAndDestination(tracker.getId(), WorkflowTransitionDto.Event.FieldUpdate, status != null ? status.getId() : null, null, true, true);
		if (handlers != null && handlers.size() > 0) {
			// Duplicates are removed across all handlers, not just within one handler.
			Set<WorkflowActionDto.AlternateKey> onlyOnce = new HashSet<WorkflowActionDto.AlternateKey>();
			result = new ArrayList<WorkflowActionCall>();
			for (WorkflowTransitionDto handler : handlers) {
				if (handler != null) {
					if (CollectionUtils.isNotEmpty(handler.getActions())) {
						// Check the "changes" filter that was attached to the handler
						TrackerViewDto changeFilter = getTrackerView(tracker, handler.getGuard(), TrackerViewDto.ISSUE_CHANGES_FILTER);
						if (changeFilter == null || changeFilter.evaluate(update)) {
							for (WorkflowActionDto action : handler.getActions()) {
								WorkflowActionPlugin plugin = workflowActionPluginManager.getPlugin(action.getName());
								if (plugin != null && !(plugin.getPlugin() instanceof WorkflowListener)) {
									TrackerViewDto condition = getTrackerView(tracker, action.getCondition(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.ISSUE_CHANGES_FILTER);
									if (condition == null || condition.evaluate(update)) {
										if (onlyOnce.add(new WorkflowActionDto.AlternateKey(action, true))) {
											result.add(new WorkflowActionCall(update, new WorkflowActionProxy(action, plugin.getParameters(), user, item, layout, resolver), plugin));
										}
										else if (log.isDebugEnabled()) {
											log.debug("Not invoking " + action + " on " + item + " because there is already another action with the same name and parameters");
										}
									}
									else if (condition != null && log.isDebugEnabled()) {
										log.debug("Not invoking " + action + " on " + item + " because " + condition + " was false");
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs the before-phase actions in order. The first non-null result stops the remaining
	 * actions and is returned. beforeTransition then skips the TransitionTaken event.
	 */
	protected String executeBefore(WorkflowEvent<?> event, List<WorkflowActionCall> actions) throws Exception {
		String result = null;
		if (actions != null && actions.size() > 0) {
			List<WorkflowActionCall> stack = WorkflowActionCallStack.get();
			for (WorkflowActionCall action : actions) {
				if (action.phase(WorkflowPhase.Before).push(stack)) {
					try {
						if (action.isScript()) {
							// scripts are run through the scheduled job manager with a time limit
							result = scheduledJobManager.execute(new EventActionCall(event, action, stack), 2L, TimeUnit.SECONDS);
						}
						else {
							result = action.execute(event);
						}
						if (result != null) {
							return result;
						}
					}
					finally {
						action.pop(stack);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs the after-phase actions in order. Results are ignored, and an exception stops the
	 * remaining actions.
	 */
	protected void executeAfter(WorkflowEvent<?> event, List<WorkflowActionCall> actions) throws Exception {
		if (actions != null && actions.size() > 0) {
			List<WorkflowActionCall> stack = WorkflowActionCallStack.get();
			for (WorkflowActionCall action : actions) {
				if (action.phase(WorkflowPhase.After).push(stack)) {
					try {
						if (action.isScript()) {
							// scripts are run through the scheduled job manager with a time limit
							scheduledJobManager.execute(new EventActionCall(event, action, stack), 2L, TimeUnit.SECONDS);
						}
						else {
							action.execute(event);
						}
					}
					finally {
						action.pop(stack);
					}
				}
			}
		}
	}

	/**
	 * If the status did not change, the layout of the current status is used. Otherwise a
	 * transient transition with no actions, built from the old and new status, selects the
	 * transition layout.
	 */
	protected TrackerLayoutDto getLayoutToCheck(TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev, TrackerItemFieldHandler resolver) {
		TrackerLayoutDto layout = null;
		if (IdentifiableDto.equals(item.getStatus(), prev != null ? prev.getStatus() : null)) {
			layout = resolver.getStatusLayout(tracker.getId(), item.getStatus() != null ? item.getStatus().getId() : null);
		}
		else {
			WorkflowTransitionDto transition = new WorkflowTransitionDto();
			transition.setFromStatus(prev != null ? prev.getStatus() : null);
			transition.setToStatus(item.getStatus());
			transition.setActions(Collections.<WorkflowActionDto>emptyList());
			layout = resolver.getTransitionLayout(tracker.getId(), transition);
		}
		return layout;
	}

	/**
	 * Changes the users held in one role on an item. Permissions of other roles are kept
	 * unchanged. Stored entries carry the user id in the field-id slot. For example, if current
	 * members are {3,5} and the op is Add with {5,7}, the result is {3,5,7}. A Remove with {5} on
	 * the same members leaves {3}.
	 */
	public void setItemStaff(
			UserDto user, TrackerItemDto item, RoleDto role, FieldUpdateOp op, Collection<UserDto> users) {
		if (item != null && item.getId() != null && item.getTracker() != null && item.getProject() != null && role != null && role.getId() != null) {
			List<AccessPermissionDto> staff = Collections.emptyList();
			Set<Integer> members = new TreeSet<Integer>();
			// Collect set of user IDs to the given role.
			Set<Integer> userIds = PersistenceUtils.grabIdSet(users);
			// For Set, Add and Retain, the given users are narrowed to the actual project members
			// of the role. Clear and Remove use the ids as given.
			if (userIds != null && userIds.size() > 0 && op != FieldUpdateOp.Clear && op != FieldUpdateOp.Remove) {
				userIds.retainAll(projectDao.getUsersPerRole(item.getProject().getId(), role.getId()).get(role.getId()));
			}
			List<AccessPermissionDto> existing = artifactDao.getAccessPermissions(item.getTracker().getId(), item.getId());
			if (existing != null && existing.size() > 0) {
				staff = new ArrayList<AccessPermissionDto>(existing.size());
				for (AccessPermissionDto roleMember : existing) {
					if (role.getId().equals(roleMember.getRoleId())) {
						if (roleMember.getFieldId() != null) {
							members.add(roleMember.getFieldId());
						}
					}
					else {
						staff.add(roleMember);
					}
				}
			}
			switch (op) {
				case Clear:
					members.clear();
					break;
				case Set:
					members = userIds;
					break;
				case Add:
					members.addAll(userIds);
					break;
				case Remove:
					members.removeAll(userIds);
					break;
				case Retain:
					members.retainAll(userIds);
					break;
				default:
					break;
			}
			// All permissions of the item are rewritten together: the other roles first, then this
			// role's members in ascending id order.
			if (members.size() > 0) {
				if (staff.isEmpty()) {
					staff = new ArrayList<AccessPermissionDto>(members.size());
				}
				for (Integer userId : members) {
					staff.add(new AccessPermissionDto(role.getId(), userId, 0));
				}
			}
			artifactDao.setAccessPermissions(item.getTracker().getId(), item.getId(), staff);
		}
	}

	/**
	 * Replaces all permissions of the item with the given mapping from role id to user ids.
	 * Entries with a null key or null value are skipped. A null or empty map clears all
	 * permissions.
	 */
	protected void setItemStaff(TrackerItemDto item, Map<Integer, Set<Integer>> staff) {
		if (item != null && item.getId() != null && item.getTracker() != null) {
			List<AccessPermissionDto> assignments = Collections.emptyList();
			if (staff != null && staff.size() > 0) {
				assignments = new ArrayList<AccessPermissionDto>(staff.size() * 4);
				for (Map.Entry<Integer, Set<Integer>> role : staff.entrySet()) {
					if (role.getKey() != null && role.getValue() != null) {
						for (Integer userId : role.getValue()) {
							assignments.add(new AccessPermissionDto(role.getKey(), userId, 0));
						}
					}
				}
			}
			artifactDao.setAccessPermissions(item.getTracker().getId(), item.getId(), assignments);
		}
	}

	public Map<RoleDto, Set<UserDto>> getItemStaff(UserDto user, TrackerItemDto item) {
		Map<RoleDto, Set<UserDto>> result = Collections.emptyMap();
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		Map<Integer, Set<Integer>> found = resolver.getItemStaff(item);
		if (found != null && found.size() > 0) {
			Set<Integer> userIds = new TreeSet<Integer>();
			for (Set<Integer> uids : found.values()) {
				userIds.addAll(uids);
			}
			// Roles and users are loaded into the cache in two bulk calls before the lookups in
			// the loop below.
			EntityCache cache = resolver.getEntityCache();
			cache.load(EntityCache.ROLE_TYPE, found.keySet());
			cache.load(EntityCache.USER_TYPE, userIds);
			result = new HashMap<RoleDto, Set<UserDto>>(found.size());
			for (Map.Entry<Integer, Set<Integer>> roleStaff : found.entrySet()) {
				RoleDto role = cache.getRole(roleStaff.getKey());
				List<UserDto> staff = cache.get(UserDto.class, EntityCache.USER_TYPE, roleStaff.getValue());
				// Role ids the cache cannot resolve are left out of the result.
				if (role != null) {
					result.put(role, staff.size() > 0 ? new TreeSet<UserDto>(staff) : Collections.<UserDto>emptySet());
				}
			}
		}
		return result;
	}

	public Collection<RoleDto> getUserItemRoles(UserDto user, TrackerItemDto item) {
		// A null user gives null, not an empty collection.
		return user != null ? roleDao.findById(TrackerItemFieldHandler.getInstance(user).getUserItemRoles(item)) : null;
	}

}
