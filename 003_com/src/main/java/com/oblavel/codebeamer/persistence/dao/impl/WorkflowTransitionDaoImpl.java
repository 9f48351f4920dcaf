/*
 * Stores and reads workflow state transitions for trackers that may inherit transitions from
 * ancestors in the tracker template hierarchy. Writes go through insupd inside an iBATIS
 * transaction. For a tracker below level 1, checkOverloaded and diff reduce each transition to
 * only the settings that differ from the parent's, and they drop transitions that match the parent
 * entirely. Rows are then inserted or updated, and their permission and field-update rows are
 * rewritten. Reads query rows for every tracker on the node's path. mergeTransitions folds those
 * rows in sorted level order, so later rows override earlier ones, and prepareTransitions resolves
 * the tracker, the statuses and the field updates through TrackerItemFieldHandler.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * DAO class for workflow transition data
 */
public class WorkflowTransitionDaoImpl extends AbstractDao implements WorkflowTransitionDao {

	private static final Logger log = Logger.getLogger(WorkflowTransitionDaoImpl.class);

	/**
	 * Supplies the template hierarchy and next template ids. It is initialised before the instance
	 * field because static initialisers run in textual order.
	 */
	private static TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	private static WorkflowTransitionDaoImpl instance = new WorkflowTransitionDaoImpl();

	/**
	 * Singleton getter of this class
	 *
	 * @return singleton instance of this class
	 */
	public static WorkflowTransitionDao getInstance() {
		return instance;
	}

	/**
	 * create and update share one path, because insupd decides between insert and update by
	 * matching from/to status against stored rows, not by the id passed in.
	 */
	public void create(WorkflowTransitionDto transition) {
		if (transition == null || transition.getTracker() == null) {
			return;
		}
		insupd(transition.getTracker().getId(), PersistenceUtils.createSingleItemList(transition));
	}

	/**
	 * If a row with the same from and to status exists, the argument's id is replaced with that
	 * row's id before the update.
	 */
	public void update(WorkflowTransitionDto transition) {
		if (transition == null || transition.getTracker() == null) {
			return;
		}
		insupd(transition.getTracker().getId(), PersistenceUtils.createSingleItemList(transition));
	}

	/**
	 * Runs the write in its own transaction. An SQLException is logged and rethrown as
	 * PersistenceException, and endTransaction in the finally block ends the transaction whether
	 * or not commit was reached. Transitions that match the parent's are removed from the passed
	 * collection, so the caller sees it shrink.
	 */
	public void insupd(Integer trackerId, Collection<WorkflowTransitionDto> transitions) {
		if (trackerId == null || transitions == null || transitions.isEmpty()) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			insupd(sqlMap, trackerId, transitions, false);

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Expects a transaction already started on sqlMap. With replace set, every transition is
	 * inserted without looking up stored rows, which copyTransitions relies on after it has
	 * deleted the target's rows.
	 */
	protected void insupd(SqlMapClient sqlMap, Integer trackerId, Collection<WorkflowTransitionDto> transitions, boolean replace) throws SQLException {
		if (trackerId == null || transitions == null || transitions.isEmpty()) {
			return;
		}

		// Sets the tracker on each transition. For derived trackers it also removes from
		// transitions those equal to the inherited ones and returns them here.
		List<WorkflowTransitionDto> obsolete = checkOverloaded(trackerId, transitions);

		if (!obsolete.isEmpty()) {
			// Transitions identical to the parent's lose their stored rows, matched by tracker and
			// status pair, so the parent's settings show through again.
			batch(sqlMap, 3, 100, "deleteStateTransitionByAk", obsolete);
			batch(sqlMap, 3, 100, "deleteTransPermissionsByAk", obsolete);
			batch(sqlMap, 2, 100, "clearStateTransitionByAk", obsolete);
		}

		// Checked again because checkOverloaded may have removed every entry.
		if (!transitions.isEmpty()) {
			if (replace) {
				for (WorkflowTransitionDto transition : transitions) {
					sqlMap.insert("createWorkflowTransition", transition);
				}
			} else {
				List<WorkflowTransitionDto> toUpdate = new ArrayList<WorkflowTransitionDto>(transitions.size());
				// Stored rows are read once per call and matched with a linear scan per
				// transition.
				List<WorkflowTransitionDto> existing = (List<WorkflowTransitionDto>) sqlMap.queryForList("findStateTransitionsByTrackerId", trackerId);

				for (WorkflowTransitionDto transition : transitions) {
					WorkflowTransitionDto exists = WorkflowTransitionDaoImpl.findTransitionByAK(existing, transition);
					if (exists != null) {
						// Copying the id makes the update target the stored row. The permission
						// and field-update steps below also skip entries without an id.
						transition.setId(exists.getId());
						toUpdate.add(transition);
					} else {
						sqlMap.insert("createWorkflowTransition", transition);
					}
				}

				batch(sqlMap, 2, 100, "updateWorkflowTransition", toUpdate);
			}

			// Permissions are rewritten before field updates, and each step deletes the old rows
			// before inserting new ones.
			setTransitionPermissions(sqlMap, transitions);

			setTransitionFieldUpdates(sqlMap, trackerId, transitions);
		}
	}

	/**
	 * Replaces all transitions of toTrackerId with those of fromTrackerId. Nothing happens for
	 * null ids or when both ids are equal.
	 */
	public void copyTransitions(Integer fromTrackerId, Integer toTrackerId, RoleMapper roleMapper) {
		if (fromTrackerId == null || toTrackerId == null || fromTrackerId.equals(toTrackerId)) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			// The target's rows are removed first, so both branches below start from an empty
			// target.
			sqlMap.delete("deleteWorkflowTransitionByTrackerId", toTrackerId);

			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(fromTrackerId);

			// A source below level 1 has its effective settings spread over ancestors. Its merged
			// view, with field updates, is therefore re-inserted, while other sources are copied
			// row for row by three bulk statements.
			if (node != null && node.getLevel() > 1) {
				List<WorkflowTransitionDto> transitions = findByTrackerId(fromTrackerId, true);

				if (roleMapper != null) {
					for (WorkflowTransitionDto transition : transitions) {
						// Granted roles are translated through the supplied mapper before they are
						// written for the target.
						transition.setRolesGranted(roleMapper.mapRoles(transition.getRolesGranted()));
					}
				}

				// Because insupd runs checkOverloaded against toTrackerId's parent, copied
				// transitions equal to that parent's are dropped again.
				insupd(sqlMap, toTrackerId, transitions, true);
			} else {
				Map<String, Object> params = new HashMap<String, Object>(4);

				params.put("fromTrackerId", fromTrackerId);
				params.put("toTrackerId", toTrackerId);

				sqlMap.insert("copyWorkflowTransitions", params);
				sqlMap.insert("copyTransitionPermissions", params);
				sqlMap.insert("copyTransitionFieldUpdates", params);
			}

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Replaces the granted roles of every transition of the tracker with the given roles. When
	 * roles yields no ids, each transition ends up granting no roles. Nothing happens if the
	 * tracker has no transitions.
	 */
	public void setDefaultTrackerTransitionPermissions(Integer trackerId, Collection<?> roles) {
		List<WorkflowTransitionDto> transitions = findByTrackerId(trackerId);

		if (transitions == null || transitions.isEmpty()) {
			return;
		}

		List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		List<RoleDto> granted = Collections.emptyList();

		if (roleIds != null && !roleIds.isEmpty()) {
			granted = new ArrayList<RoleDto>(roleIds.size());

			for (Integer roleId : roleIds) {
				granted.add(new RoleDto(roleId));
			}
		}

		for (WorkflowTransitionDto transition : transitions) {
			// Each transition gets its own list, because prepareGrantedRoles and diff change the
			// list in place with set and removeAll.
			transition.setRolesGranted(new ArrayList<RoleDto>(granted));
		}

		// Written through the public insupd, so it runs in its own transaction. For a derived
		// tracker the merged transitions are reduced again to overrides.
		insupd(trackerId, transitions);
	}

	public void deleteByTrackerId(Integer trackerId) {
		super.delete("deleteWorkflowTransitionByTrackerId", trackerId);
	}

	/**
	 * Loads the row only to learn its status pair, then deletes by alternate key under the given
	 * trackerId. Passing an inherited transition's id with a child tracker id therefore deletes
	 * the child's row for that pair. An unknown id deletes nothing.
	 */
	public void delete(Integer trackerId, Integer transitionId) {
		WorkflowTransitionDto transition = (WorkflowTransitionDto) findDtoById("findStateTransitionById", transitionId);

		if (transition != null) {
			WorkflowTransitionDto ak = new WorkflowTransitionDto();

			ak.setTracker(new TrackerDto(trackerId, null));
			ak.setFromStatus(transition.getFromStatus());
			ak.setToStatus(transition.getToStatus());
			ak.setFieldUpdates(Collections.EMPTY_LIST);

			delete("deleteStateTransitionByAk", ak);
		}
	}

	/**
	 * Listing across all trackers is not supported. findAll(UserDto) below delegates here and so
	 * throws too.
	 */
	public List<WorkflowTransitionDto> findAll() {
		throw new UnsupportedOperationException();
	}

	public List<WorkflowTransitionDto> findAll(UserDto user) {
		return findAll();
	}

	/**
	 * Returns null when either id is null or no row has that id.
	 */
	public WorkflowTransitionDto findById(Integer trackerId, Integer transitionId) {
		WorkflowTransitionDto transition = null;

		if (trackerId != null && transitionId != null && (transition = (WorkflowTransitionDto) findDtoById("findStateTransitionById", transitionId)) != null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(trackerId);

			// A row owned by another tracker, or any tracker below level 1, needs the merged view
			// for trackerId, so the row is looked up again by its status pair. The row's tracker
			// is assumed non-null here.
			if (!trackerId.equals(transition.getTracker().getId()) || (node != null && node.getLevel() > 1)) {
				transition = findByAlternateKey(trackerId, transition.getFromStatusId(), transition.getToStatusId());
			} else {

				transition = prepareTransition(new TrackerDto(trackerId, null), transition, TrackerItemFieldHandler.getInstance());

			}
		}

		return transition;
	}

	/**
	 * Returns null for a null transition or one without a tracker.
	 */
	public WorkflowTransitionDto findByAlternateKey(WorkflowTransitionDto transition) {
		return (transition != null && transition.getTracker() != null) ? findByAlternateKey(transition.getTracker().getId(), transition.getFromStatusId(), transition.getToStatusId()) : null;
	}

	/**
	 * Returns the first merged transition for the status pair, or null. Only trackers below level
	 * 1 query their whole path here. Field updates are not loaded, so they stay as the query
	 * returned them.
	 */
	public WorkflowTransitionDto findByAlternateKey(Integer trackerId, Integer fromStatusId, Integer toStatusId) {
		WorkflowTransitionDto transition = null;

		if (trackerId != null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(4);

			if (node != null && node.getLevel() > 1) {
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}

			params.put("fromStatusId", fromStatusId);
			params.put("toStatusId", toStatusId);

			List<WorkflowTransitionDto> result = findList("findTrackerStateTransitions", params);
			result = mergeTransitions(hierarchy, node, result, null);
			result = prepareTransitions(new TrackerDto(trackerId, null), result);

			if (result != null && !result.isEmpty()) {
				transition = result.get(0);
			}
		}

		return transition;
	}

	/**
	 * Whenever the tracker is in the hierarchy the whole path is queried, but mergeTransitions
	 * folds rows only for levels above 1. A null trackerId gives an immutable empty list. The
	 * result is never null.
	 */
	public List<WorkflowTransitionDto> findByTrackerIdAndFromStatusId(Integer trackerId, Integer fromStatusId) {
		List<WorkflowTransitionDto> result = Collections.emptyList();

		if (trackerId != null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(4);

			if (node != null) {
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}

			params.put("fromStatusId", fromStatusId);

			result = findList("findTrackerStateTransitions", params);
			result = mergeTransitions(hierarchy, node, result, null);
			result = prepareTransitions(new TrackerDto(trackerId, null), result);
		}

		return result;
	}

	/**
	 * With includingFieldUpdates, the field-update rows for the same trackers are read with the
	 * same parameters and attached during the merge. Without it, field updates are left as
	 * queried, and getFieldUpdates can load them later. A null trackerId gives an immutable empty
	 * list.
	 */
	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId, boolean includingFieldUpdates) {
		List<WorkflowTransitionDto> result = Collections.emptyList();

		if (trackerId != null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(4);

			if (node != null) {
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}

			result = findList("findTrackerStateTransitions", params);

			if (result != null && !result.isEmpty()) {
				List<TrackerLayoutLabelDto> updates = null;

				if (includingFieldUpdates) {
					updates = findList("findTrackerTransFieldUpdates", params);
				}

				result = mergeTransitions(hierarchy, node, result, updates);
				result = prepareTransitions(new TrackerDto(trackerId, null), result);
			}
		}

		return result;
	}

	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId) {
		return findByTrackerId(trackerId, false);
	}

	/**
	 * Returns the transition's cached field updates when set. Otherwise they are loaded, merged
	 * over the path for trackers in the hierarchy, or read by transition id for others, and then
	 * stored on the transition through prepareFieldUpdates. Null, id-less or tracker-less input
	 * gives an empty list.
	 */
	public List<TrackerLayoutLabelDto> getFieldUpdates(WorkflowTransitionDto transition) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		if (transition != null && transition.getId() != null && transition.getTracker() != null) {
			if (transition.getFieldUpdates() == null) {
				GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
				GroupHierarchy.Node node = hierarchy.getNode(transition.getTracker().getId());

				if (node != null) {
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
					params.put("fromStatusId", transition.getFromStatusId());
					params.put("toStatusId", transition.getToStatusId());

					result = findList("findTrackerTransFieldUpdates", params);
					result = mergeFieldUpdates(transition, hierarchy, node, result);
				} else {
					result = findListById("findTransitionFieldUpdates", transition.getId());
				}

				result = prepareFieldUpdates(transition, result, TrackerItemFieldHandler.getInstance());
			} else {
				result = transition.getFieldUpdates();
			}
		}
		return result;
	}

	protected void setTransitionPermissions(SqlMapClient sqlMap, Collection<WorkflowTransitionDto> transitions) throws SQLException {
		if (transitions == null || transitions.isEmpty()) {
			return;
		}
		Set<Integer> transIds = new HashSet<Integer>(transitions.size());
		List<IdentifiableFieldValueDto> permissions = new ArrayList<IdentifiableFieldValueDto>(transitions.size());

		for (WorkflowTransitionDto transition : transitions) {
			// A transition's id is collected even when it grants no roles, so its stored
			// permissions are still deleted. A null role list thus leaves the transition
			// inheriting the parent's permissions.
			if (transition != null && transition.getId() != null) {
				transIds.add(transition.getId());

				if (transition.getRolesGranted() != null && !transition.getRolesGranted().isEmpty()) {
					for (RoleDto grantedRole : transition.getRolesGranted()) {
						if (grantedRole.getId() != null) {
							// The linked flag is stored with each role. True marks a grant and
							// false a revocation of an inherited grant, the form diff writes and
							// mergeTransitions reads.
							permissions.add(new IdentifiableFieldValueDto(transition, null, Boolean.valueOf(grantedRole.isLinked()), grantedRole.getId()));
						}
					}
				}
			}
		}

		batch(sqlMap, 3, 100, "deleteWorkflowTransitionPermissions", transIds);
		batch(sqlMap, 1, 100, "createWorkflowTransitionPermissions", permissions);
	}

	/**
	 * Only transitions whose field-update list is non-null are touched. Null leaves stored rows
	 * alone, while an empty list deletes them.
	 */
	protected void setTransitionFieldUpdates(SqlMapClient sqlMap, Integer trackerId, Collection<WorkflowTransitionDto> transitions) throws SQLException {
		if (transitions == null || transitions.isEmpty()) {
			return;
		}
		Set<Integer> transIds = new HashSet<Integer>(transitions.size());
		List<TrackerLayoutLabelDto> fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(4 * transitions.size());

		for (WorkflowTransitionDto transition : transitions) {
			if (transition != null && transition.getId() != null && transition.getTracker() != null && transition.getFieldUpdates() != null) {
				transIds.add(transition.getId());

				if (!transition.getFieldUpdates().isEmpty()) {
					for (TrackerLayoutLabelDto update : transition.getFieldUpdates()) {
						if (update.getId() != null) {
							TrackerLayoutLabelDto fieldUpdate = new TrackerLayoutLabelDto();

							fieldUpdate.setId(update.getId());
							fieldUpdate.setTracker(transition.getTracker());
							// The status id column of a field-update row holds the transition id,
							// which is how mergeTransitions pairs updates with transitions for
							// trackers at level 1 or outside the hierarchy.
							fieldUpdate.setStatusId(transition.getId());
							fieldUpdate.setDefaultValue(update.getDefaultValue());
							// Marker entries from diff carry only an id, so they are stored with
							// null default and required values. The merge code drops such entries
							// after they have replaced the parent's entry for the same field.
							fieldUpdate.setRequired(update.getRequired());

							fieldUpdates.add(fieldUpdate);
						}
					}
				}
			}
		}

		batch(sqlMap, 3, 100, "deleteTransitionFieldUpdates", transIds);

		if (!fieldUpdates.isEmpty()) {
			// When the tracker has a next template id, field config stubs for the updated field
			// ids are ensured first, on the same sqlMap.
			if (trackerDao.getNextTemplateId(trackerId) != null) {
				((TrackerLayoutDaoImpl) TrackerLayoutDaoImpl.getInstance()).assureFieldConfigStubs(sqlMap, trackerId, PersistenceUtils.grabIds(fieldUpdates));
			}

			batch(sqlMap, 1, 100, "createTransitionFieldUpdates", fieldUpdates);
		}
	}

	/**
	 * Replaces each role in place with a copy marked linked, so every role is stored as a grant.
	 * The shared RoleDto instances are left unchanged, and the list must support set.
	 */
	protected void prepareGrantedRoles(List<RoleDto> roles) {
		if (roles == null || roles.isEmpty()) {
			return;
		}

		ListIterator<RoleDto> it = roles.listIterator();

		while (it.hasNext()) {
			RoleDto role = new RoleDto(it.next());
			role.setLinked(true);
			it.set(role);
		}
	}

	/**
	 * Pairs each update with the field of that id in the tracker's basic layout by wrapping it in
	 * LinkedLayoutLabelDto. Each update's tracker is overwritten. If no layout is found, the
	 * updates stay unwrapped. The list, even null, is always stored on the transition.
	 */
	protected List<TrackerLayoutLabelDto> prepareFieldUpdates(WorkflowTransitionDto transition, List<TrackerLayoutLabelDto> updates, TrackerItemFieldHandler fieldHandler) {
		if (transition != null) {
			if (updates != null && !updates.isEmpty()) {
				TrackerLayoutDto layout = fieldHandler.getBasicLayout(transition.getTracker().getId());
				if (layout != null) {
					List<TrackerLayoutLabelDto> resolved = new ArrayList<TrackerLayoutLabelDto>(updates.size());

					for (TrackerLayoutLabelDto update : updates) {
						update.setTracker(transition.getTracker());
						resolved.add(new LinkedLayoutLabelDto(update, layout.getField(update.getId())));
					}

					updates = resolved;
				}
			}

			transition.setFieldUpdates(updates);
		}

		return updates;
	}

	/**
	 * Statuses are resolved against the status field of the requested tracker, not the row's
	 * owning tracker, which matters for rows inherited from an ancestor. The transition is changed
	 * and returned, not copied.
	 */
	protected WorkflowTransitionDto prepareTransition(TrackerDto tracker, WorkflowTransitionDto transition, TrackerItemFieldHandler fieldHandler) {
		if (transition != null) {
			transition.setTracker(fieldHandler.getEntityCache().getTracker(transition.getTracker()));

			if (transition.getFromStatus() != null) {
				transition.setFromStatus(fieldHandler.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, transition.getFromStatus().getId()));
			}
			if (transition.getToStatus() != null) {
				transition.setToStatus(fieldHandler.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, transition.getToStatus().getId()));
			}
			prepareFieldUpdates(transition, transition.getFieldUpdates(), fieldHandler);
		}

		return transition;
	}

	/**
	 * Prepares the list in place and returns the same list.
	 */
	protected List<WorkflowTransitionDto> prepareTransitions(TrackerDto tracker, List<WorkflowTransitionDto> transitions) {
		if (transitions != null && !transitions.isEmpty()) {
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();

			for (WorkflowTransitionDto transition : transitions) {
				prepareTransition(tracker, transition, fieldHandler);
			}
		}

		return transitions;
	}

	protected List<WorkflowTransitionDto> mergeTransitions(GroupHierarchy hierarchy, GroupHierarchy.Node node, List<WorkflowTransitionDto> transitions, List<TrackerLayoutLabelDto> updates) {
		List<WorkflowTransitionDto> result = transitions;

		if (transitions != null && !transitions.isEmpty()) {
			// Only trackers below level 1 combine rows from several levels. Otherwise rows stay
			// separate and only field updates, when given, are attached.
			if (node != null && node.getLevel() > 1) {
				GroupHierarchy.ProjectIdCollector projIds = new GroupHierarchy.ProjectIdCollector();
				node.traverseUp(projIds);

				RoleMapper roleMapper = null;

				// Roles are mapped into the node's project only when the path spans more than one
				// project.
				if (projIds.size() > 1) {
					roleMapper = new RoleMapper(node.getProjectId());
				}

				// The order matters, because later puts overwrite earlier ones under the same key.
				// The caller's list is sorted in place.
				sortTransitionsByTrackerLevel(hierarchy, transitions);

				Map<String, WorkflowTransitionDto> mergedTransitions = new HashMap<String, WorkflowTransitionDto>(transitions.size());
				Map<String, Set<RoleDto>> mergedRoles = new HashMap<String, Set<RoleDto>>(transitions.size());
				Map<String, Map<Integer, TrackerLayoutLabelDto>> mergedUpdates = null;

				for (WorkflowTransitionDto transition : transitions) {
					// Keys rows by status pair. For example, from status 1 to status 3 gives
					// "1-3", and a null status gives "null-3".
					String key = new StringBuilder(20).append(transition.getFromStatusId()).append("-").append(transition.getToStatusId()).toString();

					// The merge works on clones, so the queried rows keep their own values.
					WorkflowTransitionDto overwritten = mergedTransitions.put(key, (WorkflowTransitionDto) (transition = (WorkflowTransitionDto) transition.clone()));

					if (overwritten != null) {
						// A later row's null value falls back to the earlier row's. A non-null
						// value overrides it.
						if (transition.getGrantedToAssignee() == null) { transition.setGrantedToAssignee(overwritten.getGrantedToAssignee()); }
						if (transition.getGrantedToSubmitter() == null) { transition.setGrantedToSubmitter(overwritten.getGrantedToSubmitter()); }
						if (transition.getActionClass() == null) { transition.setActionClass(overwritten.getActionClass()); }
					}

					if (transition.getRolesGranted() != null && !transition.getRolesGranted().isEmpty()) {
						for (RoleDto role : transition.getRolesGranted()) {
							// A linked role adds itself to the set for the status pair, and an
							// unlinked one removes an earlier grant. For example, a parent
							// granting A and B and a child with B unlinked and C linked give A and
							// C. A revocation with no earlier grant does nothing.
							boolean granted = role.isLinked();

							if (roleMapper != null) {
								role = roleMapper.getRole(role);
							}

							if (role != null) {
								Set<RoleDto> roles = mergedRoles.get(key);

								if (granted) {
									if (roles == null) {
										mergedRoles.put(key, roles = new HashSet<RoleDto>());
									}

									roles.add(role);
								} else {
									if (roles != null) {
										roles.remove(role);
									}
								}
							}
						}
					}
				}

				// Field updates are keyed by rows and cols, matching the status pair key. After
				// sorting, a later update for the same field id replaces the earlier one.
				if (updates != null) {
					mergedUpdates = new HashMap<String, Map<Integer, TrackerLayoutLabelDto>>(mergedTransitions.size());

					if (updates.size() > 1) {
						Collections.sort(updates, new TrackerLayoutDaoImpl.TrackerFieldLevelComparator(hierarchy));
					}

					for (TrackerLayoutLabelDto update : updates) {
						String key = new StringBuilder(20).append(update.getRows()).append("-").append(update.getCols()).toString();

						Map<Integer, TrackerLayoutLabelDto> transUpd = mergedUpdates.get(key);

						if (transUpd == null) {
							mergedUpdates.put(key, transUpd = new HashMap<Integer, TrackerLayoutLabelDto>());
						}

						transUpd.put(update.getId(), update);
					}
				}

				result = new ArrayList<WorkflowTransitionDto>(mergedTransitions.size());

				for (Map.Entry<String, WorkflowTransitionDto> entry : mergedTransitions.entrySet()) {
					WorkflowTransitionDto transition = entry.getValue();

					Set<RoleDto> grantedRoles = mergedRoles.get(entry.getKey());

					if (grantedRoles != null && !grantedRoles.isEmpty()) {
						transition.setRolesGranted(new ArrayList<RoleDto>(grantedRoles));
					} else {
						transition.setRolesGranted(Collections.EMPTY_LIST);
					}

					if (mergedUpdates != null) {
						Map<Integer, TrackerLayoutLabelDto> fieldUpdates = mergedUpdates.get(entry.getKey());

						if (fieldUpdates != null && !fieldUpdates.isEmpty()) {
							Iterator<TrackerLayoutLabelDto> it = fieldUpdates.values().iterator();

							while (it.hasNext()) {
								TrackerLayoutLabelDto update = it.next();

								// Entries with neither a default nor a required value are markers
								// from diff. Removing them here cancels the inherited update they
								// replaced.
								if (update.getDefaultValue() == null && update.getRequired() == null) {
									it.remove();
								}
							}

							// The result follows hash map order, not query order.
							transition.setFieldUpdates(fieldUpdates.isEmpty() ? Collections.<TrackerLayoutLabelDto>emptyList() : new ArrayList<TrackerLayoutLabelDto>(fieldUpdates.values()));
						} else {
							transition.setFieldUpdates(Collections.<TrackerLayoutLabelDto>emptyList());
						}
					}

					result.add(transition);
				}

				mergedTransitions.clear();
				mergedRoles.clear();
				if (mergedUpdates != null) {
					mergedUpdates.clear();
				}
			} else if (updates != null) {
				Map<Integer, List<TrackerLayoutLabelDto>> transUpdates = new HashMap<Integer, List<TrackerLayoutLabelDto>>(transitions.size());

				for (TrackerLayoutLabelDto update : updates) {
					List<TrackerLayoutLabelDto> fieldUpdates = transUpdates.get(update.getStatusId());

					if (fieldUpdates == null) {
						transUpdates.put(update.getStatusId(), fieldUpdates = new ArrayList<TrackerLayoutLabelDto>());
					}

					fieldUpdates.add(update);
				}

				result = new ArrayList<WorkflowTransitionDto>(transitions.size());

				for (WorkflowTransitionDto transition : transitions) {
					transition = (WorkflowTransitionDto) transition.clone();

					List<TrackerLayoutLabelDto> fieldUpdates = transUpdates.get(transition.getId());
					transition.setFieldUpdates((fieldUpdates != null) ? fieldUpdates : Collections.<TrackerLayoutLabelDto>emptyList());

					result.add(transition);
				}

				transUpdates.clear();
			}
		}

		// Never null. When there are no rows, an immutable empty list is returned.
		return (result != null) ? result : Collections.<WorkflowTransitionDto>emptyList();
	}

	/**
	 * Entries are sorted by tracker level and keyed by field id, so the deepest-sorted entry wins.
	 * Marker entries are then dropped. A list of zero or one entries is returned as is, without
	 * that filtering.
	 */
	protected List<TrackerLayoutLabelDto> mergeFieldUpdates(WorkflowTransitionDto transition, GroupHierarchy hierarchy, GroupHierarchy.Node node, List<TrackerLayoutLabelDto> updates) {
		List<TrackerLayoutLabelDto> result = updates;

		if (updates != null && updates.size() > 1) {
			Collections.sort(updates, new TrackerLayoutDaoImpl.TrackerFieldLevelComparator(hierarchy));

			Map<Integer, TrackerLayoutLabelDto> mergedUpdates = new HashMap<Integer, TrackerLayoutLabelDto>(updates.size());

			for (TrackerLayoutLabelDto update : updates) {
				mergedUpdates.put(update.getId(), update);
			}

			Iterator<TrackerLayoutLabelDto> it = mergedUpdates.values().iterator();

			while (it.hasNext()) {
				TrackerLayoutLabelDto update = it.next();

				if (update.getDefaultValue() == null && update.getRequired() == null) {
					it.remove();
				}
			}

			result = (mergedUpdates.size() > 0) ? new ArrayList<TrackerLayoutLabelDto>(mergedUpdates.values()) : null;
		}

		return (result != null) ? result : Collections.<TrackerLayoutLabelDto>emptyList();
	}

	/**
	 * Every transition gets the tracker id. Below level 1, each transition is compared with the
	 * parent's merged transition for the same status pair. Transitions with no difference are
	 * removed from the passed collection and returned, and the rest are reduced to overrides by
	 * diff. At other levels all roles simply become grants.
	 */
	protected List<WorkflowTransitionDto> checkOverloaded(Integer trackerId, Collection<WorkflowTransitionDto> transitions) {
		TrackerDto tracker = new TrackerDto(trackerId, null);
		List<WorkflowTransitionDto> obsolete = Collections.emptyList();

		GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
		GroupHierarchy.Node node = hierarchy.getNode(trackerId);

		if (node != null && node.getLevel() > 1) {
			List<WorkflowTransitionDto> parentTransitions = findByTrackerId(node.getParent().getObjectId());

			RoleMapper roleMapper = null;

			// The parent's roles are mapped into this tracker's project only when the two projects
			// differ.
			if (!node.getProjectId().equals(node.getParent().getProjectId())) {
				roleMapper = new RoleMapper(node.getProjectId());
			}

			obsolete = new ArrayList<WorkflowTransitionDto>(transitions.size());

			Iterator<WorkflowTransitionDto> it = transitions.iterator();

			while (it.hasNext()) {
				WorkflowTransitionDto transition = it.next();
				transition.setTracker(tracker);

				if (!diff(transition, WorkflowTransitionDaoImpl.findTransitionByAK(parentTransitions, transition), roleMapper)) {
					obsolete.add(transition);
					it.remove();
				}
			}
		} else {
			for (WorkflowTransitionDto transition : transitions) {
				transition.setTracker(tracker);
				prepareGrantedRoles(transition.getRolesGranted());
			}
		}

		return obsolete;
	}

	/**
	 * @param parentTrans
	 *            parent (inherited) transition, may be null
	 * @return if transition should be overridden due to actual difference from inherited settings in parent
	 */
	protected boolean diff(WorkflowTransitionDto transition, WorkflowTransitionDto parentTrans, RoleMapper roleMapper) {
		// Rewrites transition as an override of parentTrans. Settings equal to the parent's are
		// set to null so they are inherited, roles become grant and revoke deltas, and field
		// updates are reduced to changed ones plus markers. The method returns true when anything
		// remains different. Without a parent transition, all roles become grants and the
		// transition counts as different.
		boolean different = false;

		if (transition != null) {
			if (parentTrans == null) {
				prepareGrantedRoles(transition.getRolesGranted());
				different = true;
			} else {
				// A name difference only marks the transition as different, and the name is kept
				// as is.
				if (NamedDto.compareNames(transition, parentTrans) != 0) {
					different = true;
				}

				// Equal values, or both null, are cleared to inherit. A null here while the parent
				// has a value also counts as different.
				if (transition.getGrantedToAssignee() != parentTrans.getGrantedToAssignee() && (transition.getGrantedToAssignee() == null || !transition.getGrantedToAssignee().equals(parentTrans.getGrantedToAssignee()))) {
					different = true;
				} else {
					transition.setGrantedToAssignee(null);
				}

				if (transition.getGrantedToSubmitter() != parentTrans.getGrantedToSubmitter() && (transition.getGrantedToSubmitter() == null || !transition.getGrantedToSubmitter().equals(parentTrans.getGrantedToSubmitter()))) {
					different = true;
				} else {
					transition.setGrantedToSubmitter(null);
				}

				if (transition.getActionClass() != parentTrans.getActionClass() && (transition.getActionClass() == null || !transition.getActionClass().equals(parentTrans.getActionClass()))) {
					different = true;
				} else {
					transition.setActionClass(null);
				}

				// A null role list is left null and thus inherits. An empty list revokes every
				// parent role, because revokePerms then stays the parent list.
				if (transition.getRolesGranted() != null) {
					List<RoleDto> parentPerms = roleMapper != null ? roleMapper.mapRoles(parentTrans.getRolesGranted()) : parentTrans.getRolesGranted();
					List<RoleDto> revokePerms = parentPerms;
					List<RoleDto> grantPerms = transition.getRolesGranted();

					if (!grantPerms.isEmpty()) {
						revokePerms = new ArrayList<RoleDto>(parentPerms);

						revokePerms.removeAll(grantPerms);
						// Both lists are reduced to their differences. For example, a parent with
						// A and B and a child with B and C give a revocation of A and a grant of
						// C. The child's own list is changed by removeAll.
						grantPerms.removeAll(parentPerms);
					}

					if (revokePerms.isEmpty() && grantPerms.isEmpty()) {
						transition.setRolesGranted(null);
					} else {
						List<RoleDto> override = new ArrayList<RoleDto>(revokePerms.size() + grantPerms.size());

						if (!revokePerms.isEmpty()) {
							for (RoleDto role : revokePerms) {
								RoleDto revoke = new RoleDto(role);
								revoke.setLinked(false);

								override.add(revoke);
							}
						}

						if (!grantPerms.isEmpty()) {
							for (RoleDto role : grantPerms) {
								RoleDto grant = new RoleDto(role);
								grant.setLinked(true);

								override.add(grant);
							}
						}

						transition.setRolesGranted(override);

						different = true;
					}
				}

				// The parent's field updates are loaded lazily if not already set. Each match is
				// removed from the lookup map, so the entries left afterwards exist only in the
				// parent.
				Map<Integer, TrackerLayoutLabelDto> updateMap = PersistenceUtils.createLookupMap(getFieldUpdates(parentTrans));

				if (transition.getFieldUpdates() != null && !transition.getFieldUpdates().isEmpty()) {
					Iterator<TrackerLayoutLabelDto> it = transition.getFieldUpdates().iterator();

					while (it.hasNext()) {
						TrackerLayoutLabelDto update = it.next();
						TrackerLayoutLabelDto parupd = updateMap.remove(update.getId());

						// Defaults are compared with compareString. Required flags are compared by
						// equality, with null equal only to null.
						if (parupd == null || NamedDto.compareString(update.getDefaultValue(), parupd.getDefaultValue()) != 0
								|| ((update.getRequired() != parupd.getRequired()) && (update.getRequired() == null || !update.getRequired().equals(parupd.getRequired())))) {
							different = true;
						} else {
							it.remove();
						}
					}
				}

				// Each parent update missing from the child gets a marker holding only the field
				// id. Stored with null values, it suppresses the inherited update. A null child
				// list is treated like an empty one and replaced with a new list.
				if (!updateMap.isEmpty()) {
					if (transition.getFieldUpdates() == null || transition.getFieldUpdates().isEmpty()) {
						transition.setFieldUpdates(new ArrayList<TrackerLayoutLabelDto>(updateMap.size()));
					}

					for (TrackerLayoutLabelDto update : updateMap.values()) {
						TrackerLayoutLabelDto dontUpdate = new TrackerLayoutLabelDto();
						dontUpdate.setId(update.getId());

						transition.getFieldUpdates().add(dontUpdate);
					}
					different = true;
				}

			}
		}

		return different;
	}

	/**
	 * Returns the first transition with the same from and to status as judged by
	 * IdentifiableDto.equals, or null. Null or empty input gives null.
	 */
	public static WorkflowTransitionDto findTransitionByAK(Collection<WorkflowTransitionDto> transitions, WorkflowTransitionDto transition) {
		if (transitions != null && !transitions.isEmpty() && transition != null) {
			for (WorkflowTransitionDto check : transitions) {
				if (IdentifiableDto.equals(check.getFromStatus(), transition.getFromStatus()) && IdentifiableDto.equals(check.getToStatus(), transition.getToStatus())) {
					return check;
				}
			}
		}

		return null;
	}

	/**
	 * Orders transitions by the hierarchy level of their tracker. Objects that are not transitions
	 * are passed to the base comparator unchanged.
	 */
	public static class TransitionLevelComparator extends GroupHierarchy.NodeLevelComparator {
		public TransitionLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof WorkflowTransitionDto) {
				obj = ((WorkflowTransitionDto) obj).getTracker();
			}

			return super.getLevel(obj);
		}
	}

	/**
	 * Sorts in place. Lists with fewer than two entries and a null hierarchy are left untouched.
	 */
	protected void sortTransitionsByTrackerLevel(GroupHierarchy hierarchy, List<WorkflowTransitionDto> transitions) {
		if (hierarchy != null && transitions != null && transitions.size() > 1) {
			Collections.sort(transitions, new TransitionLevelComparator(hierarchy));
		}
	}
}
