package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReferencedIssueFieldUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	public enum ActionOptions {
		NO_PERMISSION_CHECK,
		IGNORE_INVALID_TRANSITION,
		DONT_LOCK,
		DONT_AGGREGATE,
		DONT_DISTRIBUTE,
		DONT_INDEX,
		NO_NOTIFICATION
	}

	protected TrackerManager trackerManager;

	protected TrackerItemDao trackerItemDao;

	protected TrackerViewDao trackerViewDao;

	protected TrackerDao trackerDao;

	protected WorkflowTransitionDao workflowTransitionDao;

	protected TrackerItemEscalationDao trackerItemEscalationDao;

	protected EntityLabelManager entityLabelManager;

	protected DataAccessSupport dataAccessSupport;

	protected EscalationLoader escalationLoader;

    public Map<TrackerItemDto, TrackerItemDto> move(HttpServletRequest request, UserDto user, Collection<?> items, TrackerItemDto destination,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, ActionData actionData) throws AccessRightsException,
			IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException {

		Map<TrackerItemDto, TrackerItemDto> movedItems = Collections.emptyMap();

		// Anonymous users are ignored with a warning rather than rejected with an exception.
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring move() by anonymous user");
			return Collections.emptyMap();
		}

		TrackerItemDto parent = checkDestination(request, user, destination);
		if (parent == null) {
			return Collections.emptyMap();
		}

		// The destination's name may carry a Position constant; a blank or unknown name leaves the
		// default Child, because a failed valueOf is swallowed.
		Position position = Position.Child;
		if (StringUtils.isNotBlank(destination.getName())) {
			try {
				position = Position.valueOf(destination.getName());
			} catch (Throwable ex) { }
		}

		TrackerDto tracker = parent.getTracker();
		// The destination's tracker is read before the parent may be nulled, so an id-less
		// destination still names the target tracker while the items go to its top level.
		if (parent.getId() == null) {
			parent = null;
		}

		List<TrackerItemDto> sourceItems = trackerItemDao.findById(user, items);
		// A null or empty items collection does nothing and returns an empty map.
		if (items != null && !items.isEmpty()) {
			Set<Integer> lockIds = new HashSet<Integer>();
			TrackerItemDto root = getRootItem(parent);
			if (root != null && root.getId() != null) {
				// The target branch is locked before any source branch, and every lock taken is
				// released in the outer finally even when a check below throws.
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
					if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
						// the user must have delete permission on the source tracker also in order to be able to cut & paste
						Set<String> permissionSet = cache.getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId());
						if (!permissionSet.contains("issue_delete")) {
							throw new AccessRightsException(getText(request, "issue.delete.permission.denied", "User {0} has no permission to delete issues from {1}",
									user.getName(), getText(request, "tracker." + item.getTracker().getName() + ".label", item.getTracker().getName())));
						}
					}

					IdentifiableDto oldParent = item.getParent();
					if (oldParent != null && oldParent.getId() != null && !parents.containsKey(oldParent.getId())) {
						TrackerItemDto parentItem = trackerItemDao.findById(oldParent.getId());
						parents.put(oldParent.getId(), parentItem);
					}
					root = getRootItem(item);
					// Items sharing a root lock it only once; lockIds is keyed by root id so a
					// branch is never locked twice in one call.
					if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
						Integer lockId = lockBranch(root); // act as a kind of a write lock that inhibits any updates by others
						if (lockId != null) {
							lockIds.add(lockId);
						}
					}

					// Only one RoleMapper, for the target project, is built, and only when some
					// item comes from another project; otherwise it stays null for transferItems.
					if (roleMapper == null && !IdentifiableDto.equals(tracker.getProject(), item.getProject())) {
						roleMapper = new RoleMapper(tracker.getProject().getId());
					}
				}

				Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<Integer, TrackerItemDto>();
		        collectItemsToTransfer(sourceItems, itemsToTransfer);

		        // itemsToTransfer holds the moved items and, presumably, their descendants; a
		        // parent found among them would make an item its own ancestor, so the move is
		        // rejected before any write.
		        if (parent != null && itemsToTransfer.containsKey(parent.getId())) {
					throw new MoveToDescendantException(getText(request, "issue.move.to.descendant", "Cannot move items to a child/descendant of itself"));
		        }

				SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
				try {
					sqlMap.startTransaction();

					movedItems = transferItems(user, tracker, parent, position, true, sourceItems, itemsToTransfer, fieldMapping, roleMapper);

					// Former parents are re-aggregated inside the same transaction, so their
					// aggregate fields roll back together with a failed transfer.
					if (parents.size() > 0) {
						for (TrackerItemDto oldParent : parents.values()) {
							aggregate(user, oldParent.getId(), trackerManager.getBasicLayout(oldParent.getTracker().getId()).getFields(), true, (actionData != null ? actionData.getRequest() : null));
						}
					}
					if (parent != null) {
						// For a sibling position (not Child) the items land under the
						// destination's own parent, so that item is the one to re-aggregate.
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

			// Indexing runs only after the locks are released and the transaction has ended.
			indexer.indexArtifacts(TrackerItemDto.class);

			return movedItems;
		}

		return Collections.emptyMap();
	}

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

    private void removeOrDelete(UserDto user, Collection<?> ids, boolean delete, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException, TimeoutException {
		HttpServletRequest request = null;
		String remoteAddr = null;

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

			// Options arrive through ActionData's data slot; any other payload leaves the empty
			// option set, so all checks, locks and indexing apply.
			if (actionData.getData() instanceof EnumSet) {
				@SuppressWarnings("unchecked")
				EnumSet<ActionOptions> passedOptions = (EnumSet<ActionOptions>)actionData.getData();
				options = passedOptions;
			}
		}

		// This null check comes after the anonymous test, so a null user that equals the anonymous
		// user returns quietly instead of throwing.
		if (user == null) {
			String msg = "Unknown user";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		List<Integer> itemIds = PersistenceUtils.grabIds(ids);
		if (itemIds == null || itemIds.isEmpty()) {
			return;
		}

		// Escalations are cancelled before the permission checks, so they stay cancelled even if a
		// check below fails.
		if (escalationLoader != null) {
			escalationLoader.cancelAll(itemIds);
		}

		if (!options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
			// check tracker item permissions
			for (Integer itemId : itemIds) {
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

					// First pass of the event, fired before the change: a non-null message vetoes
					// the whole batch before any row is touched.
					String message = eventMulticaster.fire(delete ? Deleted : Removed,
							new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null, user, remoteAddr, actionData));
					if (message != null) {
						log.warn("Remove/delete of [" + item + "] denied: " + message);
						throw new ChangeVetoedException(message);
					}
					// With DONT_LOCK set no branch lock is taken, and the caller is expected to
					// hold the needed locks.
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
						// A removal keeps the row, so its pending escalations are deleted
						// explicitly here; a delete does not do this step.
						trackerItemDao.remove(user, itemIds);

						// Delete pending escalations for them
						trackerItemEscalationDao.deletePendingEscalations(itemIds);
					}

					// Second pass of the event, fired after the change inside the transaction; its
					// return value is not checked.
					for (TrackerItemDto item : items) {
						eventMulticaster.fire(delete ? Deleted : Removed,
									new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, user, remoteAddr, actionData));
					}

					// Former parents are looked up before the change so their aggregates can be
					// recomputed after their children are gone.
					if (!parents.isEmpty()) {
						// Recalculate aggregate fields for affected parents
						for (TrackerItemDto parent : parents.values()) {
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

			// Labels and index entries are cleared only after commit; a failure here does not undo
			// the committed removal.
			for (TrackerItemDto item : items) {
				// Delete all labels on an item
				entityLabelManager.deleteEntityLabelsByEntity(user, EntityCache.TRACKER_ITEM_TYPE, item.getId());

				if (!options.contains(ActionOptions.DONT_INDEX)) {
					indexer.delete(item);
				}
			}
		} else if (delete) {
			trackerItemDao.delete(itemIds);
		} else {
			trackerItemDao.remove(user, itemIds);
		}
	}

	/**
	 * Returns false for the anonymous user; a null item, a missing id when not new, or a null user
	 * throws instead.
	 */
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

	public WorkflowTransitionDto getTransition(TrackerItemDto item, Integer transitionId) {
		WorkflowTransitionDto transition = null;
		if (item != null && item.getTracker() != null && transitionId != null) {
			transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
		}
		return transition;
	}

	public List<WorkflowTransitionDto> getAvailableTransitions(UserDto user, TrackerItemDto item) {
		List<WorkflowTransitionDto> result = Collections.emptyList();

		// The item is reloaded by id so the status and tracker checked are the stored ones, not
		// the caller's copy.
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
				// If the status field is not updateable, meaning it is aggregated only, no
				// transition is offered and an empty list is returned.
				if (isUpdateable(item, field)) {
					result = new ArrayList<>(transitions.size());

					for (WorkflowTransitionDto transition : transitions) {
						Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();

						if (permissions != null && permissions.size() > 0) {
							for (AccessPermissionDto permission : permissions) {
								// A transition is offered if any one of its permissions grants
								// access to this user; a transition with no permissions is never
								// offered.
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

	public WorkflowTransitionDto checkTransition(UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver,
					Locale locale) throws AccessRightsException {

		if (item == null || item.getTracker() == null || transition == null) {
			throw new IllegalArgumentException(getText(locale, "issue.no.such.transition", "No such transition for {0}", item));
		}

		// check if manually changable and if the transition applied to the current status
		TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
		// The transition fits if its from-status equals the current one, or if it is the
		// ANY_STATUS wildcard, the item has a status, and the target status differs from the
		// current one. It also needs an updateable status field.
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
		// Holds the same rule as getAvailableTransitions: an empty permission list denies the
		// transition.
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
					// The field is cleared when executeClear is set or the transition layout does
					// not require it; a missing layout field would throw here.
					setDefaultValue(item, update, (executeClear || !Boolean.TRUE.equals(field.getRequired())), resolver);
				}
			}
		}
		return layout;
	}

	protected void checkTransitionGuard(HttpServletRequest request, WorkflowTransitionDto transition, TrackerItemDto item) throws ChangeVetoedException {
		if (transition != null && transition.getGuard() != null) {
			// check the guard if any
			TrackerViewDto guard = trackerViewDao.findByName(null, item.getTracker().getId(), TrackerViewDto.TRACKER_VIEW_TYPE, transition.getGuard().getName());
			// A guard view that cannot be found by name lets the transition through; only a guard
			// that evaluates to false vetoes it.
			if (guard != null && !guard.evaluate(item)) {
				String transitionName = getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName());
				String guardName = getText(request, "tracker.view." + transition.getGuard().getName() + ".label", transition.getGuard().getName());
				throw new ChangeVetoedException(getText(request, "tracker.transition.guard.veto.message", "State transition \"{0}\" is not allowed, because guard condition \"{1}\" yields false!",
								transitionName, guardName));
			}
		}
	}

	protected void executeReferenceFieldUpdates(UpdateTracker tracker, WorkflowTransitionDto transition, TrackerItemDto item, TrackerItemFieldHandler resolver)
				throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		List<ReferencedIssueFieldUpdateDto> refFieldUpdates = null;
		if (tracker != null && item != null && transition != null &&
						((refFieldUpdates = workflowTransitionDao.getRefFieldUpdates(transition)) != null && refFieldUpdates.size() > 0)) {
			for (ReferencedIssueFieldUpdateDto reference : refFieldUpdates) {
				// Disabled reference updates are skipped; the others run one after another, and
				// the first exception stops the rest.
				if (reference != null && !ReferencedIssueFieldUpdateDto.DISABLED.equals(reference.getMode())) {
					ReferencedIssueUpdater updater = new ReferencedIssueUpdater(item, transition, reference, tracker);
					updater.call();
				}
			}
		}
	}

}
