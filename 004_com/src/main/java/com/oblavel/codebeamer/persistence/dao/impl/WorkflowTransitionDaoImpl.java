/*
 * Reads and writes the state transitions of trackers, where a tracker deeper than level 1 in the
 * tracker template hierarchy stores only the ways its transitions differ from its ancestors'. On
 * read, rows of the trackers on the node's path are loaded and sorted by tracker level.
 * mergeTransitions then overlays them by their from/to status pair, and prepareTransitions
 * resolves tracker, statuses and field update labels through TrackerItemFieldHandler. On write,
 * checkOverloaded and the diff methods compare each transition with the parent's merged one, blank
 * out inherited values, turn removals into sentinel rows and drop transitions equal to the parent.
 * insupd then stores rows, permissions and field updates in one transaction, and public writes
 * clear the tracker's layout caches once the database work is done.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReferencedIssueFieldUpdateDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

public class WorkflowTransitionDaoImpl extends AbstractDao implements WorkflowTransitionDao {
	/**
	 * Shared instance returned by getInstance. Its trackerDao and trackerLayoutDao are filled only
	 * through the setters, and the read and write methods dereference them, so both must be set
	 * before the first call.
	 */
	private static WorkflowTransitionDaoImpl instance = new WorkflowTransitionDaoImpl();
	private TrackerDao trackerDao;
	/**
	 * In this class it is used only for clearLayoutCaches; assureFieldConfigStubs is reached
	 * through TrackerLayoutDaoImpl.getInstance() instead.
	 */
	private TrackerLayoutDaoImpl trackerLayoutDao;

	public static WorkflowTransitionDao getInstance() {
		return instance;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDaoImpl trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * Creates a single new workflow transition only. Any other
	 * existing workflow transition will be preserved in their
	 * original state.
	 */
	public void create(final WorkflowTransitionDto transition) {
		// A transition without a tracker is ignored, because the tracker id decides which stored
		// rows are matched and which hierarchy node applies.
		if (transition != null && transition.getTracker() != null) {
			insupd(transition.getTracker().getId(), PersistenceUtils.createSingleItemList(transition));
		}
	}

	/**
	 * @see #create
	 */
	public void update(final WorkflowTransitionDto transition) {
		// Same path as create: insupd matches by status pair, so whether a row is inserted or
		// updated is decided there, not by which of the two methods is called.
		if (transition != null && transition.getTracker() != null) {
			insupd(transition.getTracker().getId(), PersistenceUtils.createSingleItemList(transition));
		}
	}

	/**
	 * Runs the SqlMapClient variant with replace set to false, so existing rows are matched and
	 * updated instead of blindly inserted, and clears the layout caches only after doInTransaction
	 * has returned. A null tracker id or an empty collection does nothing. The caller's collection
	 * can lose entries, since checkOverloaded removes transitions equal to the parent's.
	 */
	public void insupd(final Integer trackerId, final Collection<WorkflowTransitionDto> transitions) {
		if (trackerId != null && transitions != null && transitions.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					insupd(sqlMap, trackerId, transitions, false);
					return null;
				}
			});
			trackerLayoutDao.clearLayoutCaches(trackerId);
		}
	}

	/**
	 * @param replace
	 * 	Flags it's an overwrite operation, not a complex
	 * 	insert/update/delete.
	 */
	protected void insupd(SqlMapClient sqlMap,
			final Integer trackerId, final Collection<WorkflowTransitionDto> transitions, boolean replace)
			throws SQLException {
		if (trackerId != null && transitions != null && transitions.size() > 0) {
			// checkOverloaded sets each transition's tracker, strips values equal to the parent's,
			// and removes from transitions every entry that no longer differs; those entries come
			// back in obsolete.
			List<WorkflowTransitionDto> obsolete = checkOverloaded(trackerId, transitions);
			// Removed entries may still have rows from an earlier save, so their stored transition
			// and permissions are deleted, and the remaining rows are cleared by alternate key,
			// letting the parent's version show through again.
			if (obsolete != null && obsolete.size() > 0) {
				batch(sqlMap, 3, 100, "deleteStateTransitionByAk", obsolete);
				batch(sqlMap, 3, 100, "deleteTransPermissionsByAk", obsolete);
				batch(sqlMap, 2, 100, "clearStateTransitionByAk", obsolete);
			}
			// Checked again because checkOverloaded may have emptied the collection.
			if (transitions.size() > 0) {
				List<WorkflowTransitionDto> existing;
				Map<Integer, WorkflowTransitionDto> existMap;

				// Replace mode, used by copyTransitions after it deleted the target's rows,
				// inserts every remaining transition without looking for existing ones.
				if (replace) {
					for (WorkflowTransitionDto transition : transitions) {
						sqlMap.insert("createWorkflowTransition", transition);
					}
				} else {
					// Loads only this tracker's own stored rows; existMap keys them by id for the
					// id lookup below.
					existing = sqlMap.queryForList("findStateTransitionsByTrackerId", trackerId);
					existMap = PersistenceUtils.createLookupMap(existing);

					Map<Integer, WorkflowTransitionDto> toUpdate = new HashMap<Integer, WorkflowTransitionDto>(transitions.size());

					// An empty lookup result is swapped for a new HashMap before the loop writes
					// into it.
					if (existMap.isEmpty()) {
						existMap = new HashMap<Integer, WorkflowTransitionDto>(transitions.size());
					}
					// Matching order: first by from/to status pair, adopting the stored row's id
					// so the update hits that row; then by an id the tracker already has;
					// otherwise a new row is inserted. Putting each processed transition into
					// existMap lets a later entry with the same status pair match it, and
					// toUpdate, keyed by id, keeps only the last of such duplicates.
					for (WorkflowTransitionDto transition : transitions) {
						WorkflowTransitionDto exists = findTransitionByAK(existMap.values(), transition);

						if (exists != null) {
							transition.setId(exists.getId());
							toUpdate.put(exists.getId(), transition);
						} else if (transition.getId() != null && existMap.containsKey(transition.getId())) {
							toUpdate.put(transition.getId(), transition);
						} else {
							sqlMap.insert("createWorkflowTransition", transition);
						}
						existMap.put(transition.getId(), transition);
					}
					// Updates run as one batch after the loop, so all inserts of this call have
					// already happened in input order.
					batch(sqlMap, 2, toUpdate.size(), "updateWorkflowTransition", toUpdate.values());
				}
				// Permissions and field updates are rewritten for every remaining transition,
				// whether inserted or updated.
				setTransitionPermissions(sqlMap, transitions);
				setTransitionFieldUpdates(sqlMap, trackerId, transitions);
			}
		}
	}

	/**
	 * Copying a tracker onto itself is skipped. The target's transitions are deleted first, so the
	 * copy replaces them instead of merging with them.
	 */
	public void copyTransitions(final Integer fromTrackerId, final Integer toTrackerId, final RoleMapper roleMapper) {
		if (fromTrackerId != null && toTrackerId != null && !fromTrackerId.equals(toTrackerId)) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					List<WorkflowTransitionDto> transitions;
					Map<String, Object> params;

					sqlMap.delete("deleteWorkflowTransitionByTrackerId", toTrackerId);

					GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
					GroupHierarchy.Node node = hierarchy.getNode(fromTrackerId);
					// A source deeper than level 1 stores only overrides, so its merged view,
					// field updates included, is read and written back. When a roleMapper is
					// given, role ids are translated through it and permissions whose role it
					// cannot map are dropped.
					if (node != null && node.getLevel() > 1) {
						transitions = findByTrackerId(fromTrackerId, true);
						if (roleMapper != null) {
							for (WorkflowTransitionDto transition : transitions) {
								transition.setAccessPermissions(mapPermissions(transition.getAccessPermissions(), roleMapper).values());
							}
						}
						// Replace mode skips matching since the target has no rows left;
						// checkOverloaded still runs for the target's own position in the
						// hierarchy.
						insupd(sqlMap, toTrackerId, transitions, true);
					} else {
						// Otherwise the source's rows are complete, so five statements that take
						// only the two tracker ids copy transitions, permissions, field updates,
						// reference filters and reference field updates without loading them into
						// memory.
						params = new HashMap<String, Object>(4);
						params.put("fromTrackerId", fromTrackerId);
						params.put("toTrackerId", toTrackerId);

						sqlMap.insert("copyWorkflowTransitions", params);
						sqlMap.insert("copyTransitionPermissions", params);
						sqlMap.insert("copyTransitionFieldUpdates", params);
						sqlMap.insert("copyTransitionRefIssueFilters", params);
						sqlMap.insert("copyTransitionRefFieldUpdates", params);
					}
					return null;
				}
			});
			trackerLayoutDao.clearLayoutCaches(toTrackerId);
		}
	}

	public void setDefaultTrackerTransitionPermissions(Integer trackerId, Collection<? extends AccessPermissionDto> accessPerms) {
		// Gives every effective transition of the tracker the same permission collection and saves
		// them through insupd, where checkOverloaded filters them or reduces them to differences
		// from the parent. A tracker with no transitions is left unchanged.
		final List<WorkflowTransitionDto> transitions = findByTrackerId(trackerId, true);
		if (transitions != null && transitions.size() > 0) {
			for (WorkflowTransitionDto transition : transitions) {
				transition.setAccessPermissions(accessPerms);
			}
			insupd(trackerId, transitions);
			trackerLayoutDao.clearLayoutCaches(trackerId);
		}
	}

	public void deleteByTrackerId(final Integer trackerId) {
		delete("deleteWorkflowTransitionByTrackerId", trackerId);
		trackerLayoutDao.clearLayoutCaches(trackerId);
	}

	public void delete(Integer trackerId, Integer transitionId) {
		// The id only serves to learn the status pair. The delete then runs by an alternate key
		// built with the given tracker id, so an id pointing at another tracker's row, such as an
		// ancestor's, targets the given tracker's row for the same pair.
		WorkflowTransitionDto transition = (WorkflowTransitionDto) findDtoById("findStateTransitionById", transitionId);
		if (transition != null) {
			WorkflowTransitionDto ak = new WorkflowTransitionDto();
			ak.setTracker(new TrackerDto(trackerId, null));
			ak.setFromStatus(transition.getFromStatus());
			ak.setToStatus(transition.getToStatus());
			ak.setFieldUpdates(Collections.<TrackerLayoutLabelDto>emptyList());
			delete("deleteStateTransitionByAk", ak);
			trackerLayoutDao.clearLayoutCaches(trackerId);
		}
	}

	public List<WorkflowTransitionDto> findAll() {
		// Listing every transition is not supported; both findAll variants end in this
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public List<WorkflowTransitionDto> findAll(UserDto user) {
		return findAll();
	}

	public WorkflowTransitionDto findById(Integer trackerId, Integer transitionId) {
		WorkflowTransitionDto transition = null;
		// A null tracker or transition id, or an unknown transition id, returns null.
		if (trackerId != null && transitionId != null && (transition = (WorkflowTransitionDto) findDtoById("findStateTransitionById", transitionId)) != null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			// When the row belongs to another tracker, for example an ancestor template whose
			// transition is viewed from a derived tracker, or when the tracker itself inherits,
			// the row alone is incomplete. The merged transition for the same status pair is
			// returned instead, possibly with another id; otherwise the row is only prepared.
			if (!trackerId.equals(transition.getTracker().getId())
					|| node != null && node.getLevel() > 1) {
				transition = findByAlternateKey(trackerId, transition.getFromStatusId(), transition.getToStatusId());
			} else {
				transition = prepareTransition(new TrackerDto(trackerId, null), transition, TrackerItemFieldHandler.getInstance());
			}
		}
		return transition;
	}

	public WorkflowTransitionDto findByAlternateKey(WorkflowTransitionDto transition) {
		return transition != null && transition.getTracker() != null ? findByAlternateKey(transition.getTracker().getId(), transition.getFromStatusId(), transition.getToStatusId()) : null;
	}

	/**
	 * Returns the first merged transition for the status pair, or null. Only nodes deeper than
	 * level 1 query their whole path; a root or unknown tracker is queried alone, and
	 * mergeTransitions then returns its rows unchanged. No field updates are passed to the merge.
	 */
	public WorkflowTransitionDto findByAlternateKey(Integer trackerId, Integer fromStatusId, Integer toStatusId) {
		WorkflowTransitionDto transition = null;
		if (trackerId != null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (node != null && node.getLevel() > 1) {
				// The collector built from the node's path supplies the tracker ids along that
				// path to the query.
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			params.put("fromStatusId", fromStatusId);
			params.put("toStatusId", toStatusId);
			List<WorkflowTransitionDto> result = findList("findTrackerStateTransitions", params);
			result = mergeTransitions(hierarchy, node, result, null, null);
			result = prepareTransitions(new TrackerDto(trackerId, null), result);
			if (result != null && !result.isEmpty()) {
				transition = result.get(0);
			}
		}
		return transition;
	}

	/**
	 * Unlike findByAlternateKey, any node in the hierarchy, level 1 included, queries its path,
	 * and the rows are filtered by from status only.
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
				/* Tracker is not in the template hierarchy: query it alone */
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			params.put("fromStatusId", fromStatusId);
			result = findList("findTrackerStateTransitions", params);
			result = mergeTransitions(hierarchy, node, result, null, null);
			result = prepareTransitions(new TrackerDto(trackerId, null), result);
		}

		return result;
	}

	/**
	 * Field updates and reference field updates are loaded with the same parameters only when
	 * asked for, because mergeTransitions needs both together. Without them, a tracker that does
	 * not inherit gets its rows back as loaded. An empty query result is returned without merging
	 * or preparing.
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
				/* Tracker is not in the template hierarchy: query it alone */
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			result = findList("findTrackerStateTransitions", params);
			if (result != null && result.size() > 0) {
				List<TrackerLayoutLabelDto> updates = null;
				List<ReferencedIssueFieldUpdateDto> references = null;

				if (includingFieldUpdates) {
					updates = findList("findTrackerTransFieldUpdates", params);
					references = findList("findTrackerTransRefFieldUpdates", params);
				}
				result = mergeTransitions(hierarchy, node, result, updates, references);
				result = prepareTransitions(new TrackerDto(trackerId, null), result);
			}
		}
		return result;
	}

	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId) {
		return findByTrackerId(trackerId, false);
	}

	/**
	 * Lazy: field updates already on the transition are returned as they are, without preparing
	 * them again. Otherwise they are loaded, merged along the hierarchy path by status pair (or
	 * read by transition id for trackers outside the hierarchy), then prepared and stored on the
	 * transition. A null transition, id or tracker gives an empty list.
	 */
	public List<TrackerLayoutLabelDto> getFieldUpdates(WorkflowTransitionDto transition) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		if (transition != null && transition.getId() != null && transition.getTracker() != null
				&& (result = transition.getFieldUpdates()) == null) {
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
		}

		return result;
	}

	/**
	 * Same lazy pattern as getFieldUpdates, but the result is stored on the transition unprepared,
	 * and a hierarchy tracker's rows are merged by reference type through mergeRefFieldUpdates.
	 */
	public List<ReferencedIssueFieldUpdateDto> getRefFieldUpdates(WorkflowTransitionDto transition) {
		List<ReferencedIssueFieldUpdateDto> result = Collections.emptyList();

		if (transition != null && transition.getId() != null && transition.getTracker() != null
				&& (result = transition.getRefFieldUpdates()) == null) {
			GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(transition.getTracker().getId());
			if (node != null) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
				params.put("fromStatusId", transition.getFromStatusId());
				params.put("toStatusId", transition.getToStatusId());
				List<ReferencedIssueFieldUpdateDto> found = findList("findTrackerTransRefFieldUpdates", params);
				result = mergeRefFieldUpdates(hierarchy, node, found);
			} else {
				result = findListById("findTransitionRefFieldUpdates", transition.getId());
			}
			transition.setRefFieldUpdates(result);
		}

		return result;
	}

	/**
	 * Only for trackers deeper than level 1: reads the tracker's stored override permissions and
	 * groups them by transition id in a TreeMap, so the outer map iterates in ascending id order.
	 * Each permission is its own key, so equal permissions collapse to one, and a null int value
	 * is read as access 0. Other trackers get an empty immutable map.
	 */
	public Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> getOverloadedTransitionPermissions(Integer trackerId) {
		Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> result = Collections.emptyMap();

		if (trackerId != null) {
			GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
			if (node != null && node.getLevel() > 1) {
				List<IdentifiableFieldValueDto> found = findListById("findOverloadedTransitionPermissions", trackerId);
				if (found != null && found.size() > 0) {
					result = new TreeMap<Integer, Map<AccessPermissionDto, AccessPermissionDto>>();
					for (IdentifiableFieldValueDto transPerm : found) {
						AccessPermissionDto accessPerm;
						Map<AccessPermissionDto, AccessPermissionDto> accessPerms = result.get(transPerm.getId());

						if (accessPerms == null) {
							result.put(transPerm.getId(), accessPerms = new HashMap<AccessPermissionDto, AccessPermissionDto>());
						}
						accessPerm = new ReadOnlyAccessPermissionDto(transPerm.getTypeId(), transPerm.getFieldId(), transPerm.getIntValue() != null ? transPerm.getIntValue().intValue() : 0);
						accessPerms.put(accessPerm, accessPerm);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Delete-then-insert: all stored permissions of the given transitions are removed, and only
	 * permissions naming a role or a field are written back. A null or empty permission collection
	 * therefore leaves the transition with none stored, and transitions without an id are skipped
	 * entirely.
	 */
	protected void setTransitionPermissions(SqlMapClient sqlMap, Collection<WorkflowTransitionDto> transitions) throws SQLException {
		if (transitions != null && transitions.size() > 0) {
			Set<Integer> transIds = new HashSet<Integer>(transitions.size());
			List<IdentifiableFieldValueDto> permissions = new ArrayList<IdentifiableFieldValueDto>(transitions.size());

			for (WorkflowTransitionDto transition : transitions) {
				if (transition != null && transition.getId() != null) {
					transIds.add(transition.getId());
					Collection<? extends AccessPermissionDto> accessPermissions = transition.getAccessPermissions();
					if (accessPermissions != null && accessPermissions.size() > 0) {
						for (AccessPermissionDto permission : accessPermissions) {
							if (permission != null && (permission.getRoleId() != null || permission.getFieldId() != null)) {
								permissions.add(new IdentifiableFieldValueDto(transition, permission.getFieldId(), Integer.valueOf(permission.getAccess()), permission.getRoleId()));
							}
						}
					}
				}
			}
			// Deleting every listed id first also clears the rows of transitions whose permissions
			// diff set to null because they matched the parent's.
			batch(sqlMap, 3, transIds.size(), "deleteWorkflowTransitionPermissions", transIds);
			batch(sqlMap, 1, permissions.size(), "createWorkflowTransitionPermissions", permissions);
		}
	}

	/**
	 * Rewrites three kinds of rows for each transition that has an id and a tracker: plain field
	 * updates, reference filters and the field updates inside each reference. Rows are built as
	 * fresh TrackerLayoutLabelDto copies whose statusId holds the transition id. This is how
	 * mergeTransitions groups them again for trackers that do not inherit.
	 */
	protected void setTransitionFieldUpdates(SqlMapClient sqlMap, Integer trackerId, Collection<WorkflowTransitionDto> transitions) throws SQLException {
		if (transitions != null && transitions.size() > 0) {
			Set<Integer> transIds = new HashSet<Integer>(transitions.size());
			List<TrackerLayoutLabelDto> fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(4 * transitions.size());
			List<ReferencedIssueFieldUpdateDto> refFilters = new ArrayList<ReferencedIssueFieldUpdateDto>(2 * transitions.size());
			List<TrackerLayoutLabelDto> refFldUpdates = new ArrayList<TrackerLayoutLabelDto>(4 * transitions.size());

			for (WorkflowTransitionDto transition : transitions) {
				if (transition != null && transition.getId() != null && transition.getTracker() != null) {
					transIds.add(transition.getId());
					List<TrackerLayoutLabelDto> updates = transition.getFieldUpdates();
					if (updates != null && updates.size() > 0) {
						for (TrackerLayoutLabelDto update : updates) {
							if (update != null && update.getId() != null) {
								TrackerLayoutLabelDto fieldUpdate = new TrackerLayoutLabelDto();

								fieldUpdate.setId(update.getId());
								fieldUpdate.setTracker(transition.getTracker());
								fieldUpdate.setStatusId(transition.getId());
								fieldUpdate.setDefaultValue(update.getDefaultValue());
								fieldUpdate.setRequired(update.getRequired());
								fieldUpdates.add(fieldUpdate);
							}
						}
					}
					List<ReferencedIssueFieldUpdateDto> refFieldUpdates = transition.getRefFieldUpdates();
					if (refFieldUpdates != null && refFieldUpdates.size() > 0) {
						for (ReferencedIssueFieldUpdateDto reference : refFieldUpdates) {
							if (reference != null) {
								String refType = reference.getRefType();
								// References with a blank type are dropped. Kept ones receive the
								// tracker and transition ids in place, so the caller's objects
								// change.
								if (StringUtils.isNotBlank(refType)) {
									reference.setTrackerId(transition.getTracker().getId());
									reference.setTransitionId(transition.getId());
									refFilters.add(reference);
									// Reference field updates take their filter from the reference
									// type and their flags from the reference, plus input type,
									// label and default value; unlike plain field updates, the
									// required flag is not copied.
									if ((updates = reference.getFieldUpdates()) != null && updates.size() > 0) {
										for (TrackerLayoutLabelDto update : updates) {
											if (update != null && update.getId() != null) {
												TrackerLayoutLabelDto refFldUpdate = new TrackerLayoutLabelDto();

												refFldUpdate.setId(update.getId());
												refFldUpdate.setTracker(transition.getTracker());
												refFldUpdate.setStatusId(transition.getId());
												refFldUpdate.setFilter(refType);
												refFldUpdate.setFlags(reference.getFlags());
												refFldUpdate.setInputType(update.getInputType());
												refFldUpdate.setLabel(update.getLabel());
												refFldUpdate.setDefaultValue(update.getDefaultValue());
												refFldUpdates.add(refFldUpdate);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// All three deletes run before any insert, so rows of a transition whose updates were
			// removed disappear even when nothing new is written.
			batch(sqlMap, 3, transIds.size(), "deleteTransitionRefFieldUpdates", transIds);
			batch(sqlMap, 3, transIds.size(), "deleteTransitionRefIssueFilters", transIds);
			batch(sqlMap, 3, transIds.size(), "deleteTransitionFieldUpdates", transIds);
			// The stubs are created in the same transaction, before the field update rows that
			// refer to those fields are inserted.
			if (fieldUpdates.size() > 0 && trackerDao.getNextTemplateId(trackerId) != null) {
				/* Trackers that serve as templates need field config stubs for the updated fields */
				((TrackerLayoutDaoImpl) TrackerLayoutDaoImpl.getInstance()).assureFieldConfigStubs(sqlMap,
						trackerId, PersistenceUtils.grabIds(new Collection[] {fieldUpdates}));
			}
			batch(sqlMap, 1, fieldUpdates.size(), "createTransitionFieldUpdates", fieldUpdates);
			batch(sqlMap, 1, refFilters.size(), "createTransitionRefIssueFilter", refFilters);
			batch(sqlMap, 1, refFldUpdates.size(), "createTransitionRefFieldUpdates", refFldUpdates);
		}
	}

	/**
	 * Points each update at the transition's tracker and pairs it with the matching field of the
	 * tracker's basic layout by wrapping it in LinkedLayoutLabelDto; with no layout the list stays
	 * unwrapped. The result, even null, is always stored back on the transition. When there are
	 * updates, transition.getTracker() must be non-null.
	 */
	protected List<TrackerLayoutLabelDto> prepareFieldUpdates(WorkflowTransitionDto transition, List<TrackerLayoutLabelDto> updates, TrackerItemFieldHandler handler) {
		if (transition != null) {
			if (updates != null && updates.size() > 0) {
				TrackerLayoutDto layout = handler.getBasicLayout(transition.getTracker().getId());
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
	 * Replaces the tracker and status references with the handler's cached objects. Statuses are
	 * looked up on the tracker passed in rather than the row's tracker, so transitions built from
	 * an ancestor's rows show the requesting tracker's status options. ANY_STATUS as from status
	 * is kept as the shared constant instead of being looked up.
	 */
	protected WorkflowTransitionDto prepareTransition(TrackerDto tracker, WorkflowTransitionDto transition, TrackerItemFieldHandler handler) {
		if (transition != null) {
			transition.setTracker(handler.getEntityCache().getTracker(transition.getTracker()));

			if (transition.getFromStatus() != null) {
				if (IdentifiableDto.equals(transition.getFromStatus(), WorkflowTransitionDto.ANY_STATUS)) {
					transition.setFromStatus(WorkflowTransitionDto.ANY_STATUS);
				} else {
					transition.setFromStatus(handler.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, transition.getFromStatus().getId()));
				}
			}
			if (transition.getToStatus() != null) {
				transition.setToStatus(handler.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, transition.getToStatus().getId()));
			}
			prepareFieldUpdates(transition, transition.getFieldUpdates(), handler);
		}
		return transition;
	}

	/**
	 * Prepares in place with one handler instance and returns the same list.
	 */
	protected List<WorkflowTransitionDto> prepareTransitions(TrackerDto tracker, List<WorkflowTransitionDto> transitions) {
		if (transitions != null && transitions.size() > 0) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();

			for (WorkflowTransitionDto transition : transitions) {
				prepareTransition(tracker, transition, handler);
			}
		}
		return transitions;
	}

	/**
	 * Builds the effective transitions of a tracker from rows of several trackers. For nodes
	 * deeper than level 1, rows are overlaid by from/to status pair after sorting by tracker
	 * level. For other trackers with loaded field updates, each row receives only its own updates
	 * and references, grouped by transition id. Otherwise the input comes back unchanged. When
	 * updates is non-null, references must be non-null too. Never returns null.
	 */
	protected List<WorkflowTransitionDto> mergeTransitions(GroupHierarchy hierarchy, GroupHierarchy.Node node,
			List<WorkflowTransitionDto> transitions, List<TrackerLayoutLabelDto> updates, List<ReferencedIssueFieldUpdateDto> references) {
		List<WorkflowTransitionDto> result = transitions;
		if (transitions != null && transitions.size() > 0) {
			if (node != null && node.getLevel() > 1) {
				GroupHierarchy.ProjectIdCollector projIds = new GroupHierarchy.ProjectIdCollector();
				node.traverseUp(projIds);
				RoleMapper roleMapper = null;
				// With rows from more than one project, role ids of ancestor projects are
				// translated into roles of this node's project; with a single project no mapping
				// is done.
				if (projIds.size() > 1) {
					roleMapper = new RoleMapper(node.getProjectId());
					projIds.remove(node.getProjectId());
					roleMapper.preload(projIds);
				}

				// Later rows overwrite earlier ones with the same key below, so the comparator's
				// level order decides which tracker's values win.
				sortTransitionsByTrackerLevel(hierarchy, transitions);

				Map<ReferenceDto, WorkflowTransitionDto> mergedTransitions = new HashMap<ReferenceDto, WorkflowTransitionDto>(transitions.size());
				Map<ReferenceDto, Set<AccessPermissionDto>> mergedPermissions = new HashMap<ReferenceDto, Set<AccessPermissionDto>>(transitions.size());
				for (WorkflowTransitionDto transition : transitions) {
					ReferenceDto key = new ReferenceDto<Integer, Integer>(transition.getFromStatusId(), transition.getToStatusId());
					// Each row is cloned before it is stored, so the values filled in below are
					// set on the copy, not on the loaded DTO.
					WorkflowTransitionDto overwritten = mergedTransitions.put(key, transition = (WorkflowTransitionDto) transition.clone());

					// Per field, null inherits the earlier row's value, while the sentinel written
					// by diff clears it. Example: parent description "Approve" with a child row of
					// null gives "Approve"; a child row of "null" gives no description.
					if (overwritten != null) {
						if (transition.getGuard() == null) transition.setGuard(overwritten.getGuard());
						else if (LinkedLayoutLabelDto.NULL_RULE.equals(transition.getGuard().getId())) transition.setGuard(null);
						if (transition.getActionClass() == null) transition.setActionClass(overwritten.getActionClass());
						else if ("null".equals(transition.getActionClass())) transition.setActionClass(null);
						if (transition.getDescription() == null) transition.setDescription(overwritten.getDescription());
						else if ("null".equals(transition.getDescription())) transition.setDescription(null);
						if (transition.getDescriptionFormat() == null) transition.setDescriptionFormat(overwritten.getDescriptionFormat());
						else if ("null".equals(transition.getDescriptionFormat())) transition.setDescriptionFormat(null);
					}

					Collection<? extends AccessPermissionDto> accessPermissions = transition.getAccessPermissions();
					if (accessPermissions != null && accessPermissions.size() > 0) {
						// Permissions accumulate across levels. A granted permission
						// (hasAccess(1)) is added to the set for this status pair, and one without
						// that access removes an equal entry inherited from an earlier row.
						// Permissions whose role cannot be mapped are skipped.
						for (AccessPermissionDto accessPerm : accessPermissions) {
							if (accessPerm.getRoleId() != null && roleMapper != null) {
								RoleDto role = roleMapper.getRole(accessPerm.getRoleId());

								if (role == null) {
									/* Role cannot be mapped into this project: skip the permission */
									continue;
								} else {
									accessPerm = new ReadOnlyAccessPermissionDto(role.getId(), null, accessPerm.getAccess());
								}
							}
							Set<AccessPermissionDto> transPerms = mergedPermissions.get(key);
							if (accessPerm.hasAccess(1)) {
								if (transPerms == null) mergedPermissions.put(key, transPerms = new HashSet<AccessPermissionDto>());
								transPerms.add(new ReadOnlyAccessPermissionDto(accessPerm));
							} else if (transPerms != null) {
								transPerms.remove(accessPerm);
							}
						}
					}
				}
				Map<ReferenceDto, Map<Integer, TrackerLayoutLabelDto>> mergedUpdates = null;
				if (updates != null) {
					mergedUpdates = new HashMap<ReferenceDto, Map<Integer,TrackerLayoutLabelDto>>(mergedTransitions.size());
					// Field update rows carry the status pair in rows and cols, which links them
					// to the merged transitions' keys; within a pair, the last row per field id
					// after sorting wins.
					if (updates.size() > 1) Collections.sort(updates, new TrackerLayoutDaoImpl.TrackerFieldLevelComparator(hierarchy));
					for (TrackerLayoutLabelDto update : updates) {
						ReferenceDto key = new ReferenceDto<Integer, Integer>(update.getRows(), update.getCols());
						Map<Integer, TrackerLayoutLabelDto> transUpd = mergedUpdates.get(key);

						if (transUpd == null) mergedUpdates.put(key, transUpd = new HashMap<Integer, TrackerLayoutLabelDto>());
						transUpd.put(update.getId(), update);
					}
				}
				Map<ReferenceDto, Map<String, ReferencedIssueFieldUpdateDto>> transReferences = null;
				Map<ReferenceDto, Map<String, Map<Integer, TrackerLayoutLabelDto>>> transRefUpdates = null;
				if (references != null) {
					transReferences = new HashMap<ReferenceDto, Map<String, ReferencedIssueFieldUpdateDto>>(mergedTransitions.size());
					transRefUpdates = new HashMap<ReferenceDto, Map<String, Map<Integer, TrackerLayoutLabelDto>>>(mergedTransitions.size());
					// Reference rows: a DISABLED mode drops the inherited reference type together
					// with its field updates. Otherwise null flags, filter and mode inherit from
					// the earlier row. A field update with a blank default value removes the
					// inherited update of that field, while a non-blank one adds or replaces it.
					if (references.size() > 1) Collections.sort(references, new ReferenceLevelComparator(hierarchy));
					for (ReferencedIssueFieldUpdateDto reference : references) {
						String refType = reference.getRefType();
						ReferenceDto key = new ReferenceDto<Integer, Integer>(reference.getFromStatusId(), reference.getToStatusId());
						Map<String, ReferencedIssueFieldUpdateDto> mergedReferences = transReferences.get(key);

						if (mergedReferences == null) transReferences.put(key, mergedReferences = new HashMap<String, ReferencedIssueFieldUpdateDto>());
						Map<String, Map<Integer, TrackerLayoutLabelDto>> mergedRefUpdates = transRefUpdates.get(key);
						if (mergedRefUpdates == null) transRefUpdates.put(key, mergedRefUpdates = new HashMap<String, Map<Integer,TrackerLayoutLabelDto>>());

						if (ReferencedIssueFieldUpdateDto.DISABLED.equals(reference.getMode())) {
							mergedReferences.remove(refType);
							mergedRefUpdates.remove(refType);
						} else {
							ReferencedIssueFieldUpdateDto overwritten = mergedReferences.put(refType, reference);
							if (overwritten != null) {
								if (reference.getFlags() == null) reference.setFlags(overwritten.getFlags());
								if (reference.getFilter() == null) reference.setFilter(overwritten.getFilter());
								if (reference.getMode() == null) reference.setMode(overwritten.getMode());
							}
							List<TrackerLayoutLabelDto> fieldUpdates = reference.getFieldUpdates();
							if (fieldUpdates != null && fieldUpdates.size() > 0) {
								Map<Integer, TrackerLayoutLabelDto> mergedFldUpdates = mergedRefUpdates.get(refType);
								for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
									if (fieldUpdate != null && fieldUpdate.getId() != null) {
										if (StringUtils.isBlank(fieldUpdate.getDefaultValue())) {
											if (mergedFldUpdates != null) mergedFldUpdates.remove(fieldUpdate.getId());
										} else {
											if (mergedFldUpdates == null) mergedRefUpdates.put(refType, mergedFldUpdates = new HashMap<Integer, TrackerLayoutLabelDto>());
											mergedFldUpdates.put(fieldUpdate.getId(), fieldUpdate);
										}
									}
								}
							}
						}
					}
				}
				// The result order follows HashMap iteration, not the query order. Permissions
				// become an unmodifiable set, or an empty set when none remain.
				result = new ArrayList<WorkflowTransitionDto>(mergedTransitions.size());
				for (Map.Entry<ReferenceDto, WorkflowTransitionDto> entry : mergedTransitions.entrySet()) {
					WorkflowTransitionDto transition = entry.getValue();
					Set<AccessPermissionDto> transPerms = mergedPermissions.get(entry.getKey());
					if (transPerms != null && transPerms.size() > 0) transPerms = Collections.unmodifiableSet(transPerms);
					else transPerms = Collections.emptySet();
					transition.setAccessPermissions(transPerms);

					// When no updates were loaded, the clone keeps whatever field updates its row
					// already had.
					if (mergedUpdates != null) {
						/* Drop field updates that set neither a value nor a required flag */
						Map<Integer, TrackerLayoutLabelDto> fieldUpdates = mergedUpdates.get(entry.getKey());
						if (fieldUpdates != null && !fieldUpdates.isEmpty()) {
							for (Iterator<TrackerLayoutLabelDto> it = fieldUpdates.values().iterator(); it.hasNext();) {
								TrackerLayoutLabelDto update = it.next();
								if (update.getDefaultValue() == null && update.getRequired() == null) it.remove();
							}
							transition.setFieldUpdates(fieldUpdates.isEmpty() ? Collections.<TrackerLayoutLabelDto>emptyList() : new ArrayList<TrackerLayoutLabelDto>(fieldUpdates.values()));
						} else {
							transition.setFieldUpdates(Collections.<TrackerLayoutLabelDto>emptyList());
						}
					}
					if (transReferences != null) {
						List<ReferencedIssueFieldUpdateDto> refFieldUpdates = Collections.emptyList();
						Map<String, ReferencedIssueFieldUpdateDto> mergedReferences = transReferences.get(entry.getKey());
						Map<String, Map<Integer, TrackerLayoutLabelDto>> mergedRefUpdates = transRefUpdates.get(entry.getKey());

						// Only reference types left with at least one field update are returned,
						// so a reference whose updates were all removed disappears.
						if (mergedReferences != null && mergedRefUpdates != null) {
							refFieldUpdates = new ArrayList<ReferencedIssueFieldUpdateDto>(mergedReferences.size());
							for (Map.Entry<String, ReferencedIssueFieldUpdateDto> merged : mergedReferences.entrySet()) {
								ReferencedIssueFieldUpdateDto reference = merged.getValue();
								Map<Integer, TrackerLayoutLabelDto> mergedFldUpdates = mergedRefUpdates.get(merged.getKey());
								if (mergedFldUpdates != null && mergedFldUpdates.size() > 0) {
									reference.setFieldUpdates(new ArrayList<TrackerLayoutLabelDto>(mergedFldUpdates.values()));
									refFieldUpdates.add(reference);
								}
							}
						}
						transition.setRefFieldUpdates(refFieldUpdates);
					}
					result.add(transition);
				}
				mergedTransitions.clear();
				mergedPermissions.clear();
				if (mergedUpdates != null) mergedUpdates.clear();
				if (transReferences != null) transReferences.clear();
				if (transRefUpdates != null) transRefUpdates.clear();
			} else if (updates != null) {
				Map<Integer, List<TrackerLayoutLabelDto>> transUpdates = new HashMap<Integer, List<TrackerLayoutLabelDto>>(transitions.size());
				for (TrackerLayoutLabelDto update : updates) {
					List<TrackerLayoutLabelDto> fieldUpdates = transUpdates.get(update.getStatusId());
					if (fieldUpdates == null) transUpdates.put(update.getStatusId(), fieldUpdates = new ArrayList<TrackerLayoutLabelDto>());
					fieldUpdates.add(update);
				}
				Map<Integer, Map<String, ReferencedIssueFieldUpdateDto>> transReferences = new HashMap<Integer, Map<String, ReferencedIssueFieldUpdateDto>>(transitions.size());
				Map<Integer, Map<String, Map<Integer, TrackerLayoutLabelDto>>> transRefUpdates = new HashMap<Integer, Map<String, Map<Integer, TrackerLayoutLabelDto>>>(transitions.size());
				for (ReferencedIssueFieldUpdateDto reference : references) {
					String refType = reference.getRefType();
					Map<String, ReferencedIssueFieldUpdateDto> mergedReferences = transReferences.get(reference.getTransitionId());

					if (mergedReferences == null) transReferences.put(reference.getTransitionId(), mergedReferences = new HashMap<String, ReferencedIssueFieldUpdateDto>());
					Map<String, Map<Integer, TrackerLayoutLabelDto>> mergedRefUpdates = transRefUpdates.get(reference.getTransitionId());
					if (mergedRefUpdates == null) transRefUpdates.put(reference.getTransitionId(), mergedRefUpdates = new HashMap<String, Map<Integer, TrackerLayoutLabelDto>>());
					if (ReferencedIssueFieldUpdateDto.DISABLED.equals(reference.getMode())) {
						mergedReferences.remove(refType);
						mergedRefUpdates.remove(refType);
					} else {
						ReferencedIssueFieldUpdateDto overwritten = mergedReferences.put(refType, reference);
						if (overwritten != null) {
							if (reference.getFlags() == null) reference.setFlags(overwritten.getFlags());
							if (reference.getFilter() == null) reference.setFilter(overwritten.getFilter());
							if (reference.getMode() == null) reference.setMode(overwritten.getMode());
						}
						List<TrackerLayoutLabelDto> fieldUpdates = reference.getFieldUpdates();
						if (fieldUpdates != null && fieldUpdates.size() > 0) {
							Map<Integer, TrackerLayoutLabelDto> mergedFldUpdates = mergedRefUpdates.get(refType);
							for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
								if (fieldUpdate != null && fieldUpdate.getId() != null) {
									if (StringUtils.isBlank(fieldUpdate.getDefaultValue())) {
										if (mergedFldUpdates != null) mergedFldUpdates.remove(fieldUpdate.getId());
									} else {
										if (mergedFldUpdates == null) mergedRefUpdates.put(refType, mergedFldUpdates = new HashMap<Integer, TrackerLayoutLabelDto>());
										mergedFldUpdates.put(fieldUpdate.getId(), fieldUpdate);
									}
								}
							}
						}
					}
				}
				result = new ArrayList<WorkflowTransitionDto>(transitions.size());
				for (WorkflowTransitionDto transition : transitions) {
					List<TrackerLayoutLabelDto> fieldUpdates = transUpdates.get(transition.getId());
					List<ReferencedIssueFieldUpdateDto> refFieldUpdates = Collections.emptyList();

					Map<String, ReferencedIssueFieldUpdateDto> mergedReferences = transReferences.get(transition.getId());
					Map<String, Map<Integer, TrackerLayoutLabelDto>> mergedRefUpdates = transRefUpdates.get(transition.getId());

					if (mergedReferences != null && mergedRefUpdates != null) {
						refFieldUpdates = new ArrayList<ReferencedIssueFieldUpdateDto>(mergedReferences.size());
						for (Map.Entry<String, ReferencedIssueFieldUpdateDto> merged : mergedReferences.entrySet()) {
							ReferencedIssueFieldUpdateDto reference = merged.getValue();
							Map<Integer, TrackerLayoutLabelDto> mergedFldUpdates = mergedRefUpdates.get(merged.getKey());
							if (mergedFldUpdates != null && mergedFldUpdates.size() > 0) {
								reference.setFieldUpdates(new ArrayList<TrackerLayoutLabelDto>(mergedFldUpdates.values()));
								refFieldUpdates.add(reference);
							}
						}
					}
					// Lists are set on a clone, so the transition objects of the query result keep
					// their own lists.
					transition = (WorkflowTransitionDto) transition.clone();
					transition.setFieldUpdates(fieldUpdates != null ? fieldUpdates : Collections.<TrackerLayoutLabelDto>emptyList());
					transition.setRefFieldUpdates(refFieldUpdates);
					result.add(transition);
				}
				transUpdates.clear();
			}
		}
		return result != null ? result : Collections.<WorkflowTransitionDto>emptyList();
	}

	/**
	 * Merges one transition's field update rows from several trackers. After sorting by level, the
	 * last row per field id wins, and entries with neither a default value nor a required flag are
	 * dropped; this is how an id-only stub written by diff cancels an inherited update. Lists of
	 * zero or one row are returned without this filtering, and a fully dropped result becomes an
	 * empty list.
	 */
	protected List<TrackerLayoutLabelDto> mergeFieldUpdates(WorkflowTransitionDto transition, GroupHierarchy hierarchy, GroupHierarchy.Node node, List<TrackerLayoutLabelDto> updates) {
		List<TrackerLayoutLabelDto> result = updates;
		if (updates != null && updates.size() > 1) {
			Collections.sort(updates, new TrackerLayoutDaoImpl.TrackerFieldLevelComparator(hierarchy));
			Map<Integer, TrackerLayoutLabelDto> mergedUpdates = new HashMap<Integer, TrackerLayoutLabelDto>(updates.size());
			for (TrackerLayoutLabelDto update : updates) {
				mergedUpdates.put(update.getId(), update);
			}
			for (Iterator<TrackerLayoutLabelDto> it = mergedUpdates.values().iterator(); it.hasNext();) {
				TrackerLayoutLabelDto update = it.next();
				if (update.getDefaultValue() == null && update.getRequired() == null) it.remove();
			}
			result = mergedUpdates.size() > 0 ? new ArrayList<TrackerLayoutLabelDto>(mergedUpdates.values()) : null;
		}
		return result != null ? result : Collections.<TrackerLayoutLabelDto>emptyList();
	}

	/**
	 * Applies the reference overlay rules of mergeTransitions to the reference rows of a single
	 * transition. Example: a parent row for type T sets field 5 to "x", and a child row for T
	 * sorted after it leaves field 5 blank. Field 5 is removed, T has no updates left, and T is
	 * not returned. A child row with mode DISABLED would drop T outright.
	 */
	protected List<ReferencedIssueFieldUpdateDto> mergeRefFieldUpdates(GroupHierarchy hierarchy, GroupHierarchy.Node node, List<ReferencedIssueFieldUpdateDto> references) {
		List<ReferencedIssueFieldUpdateDto> result = Collections.emptyList();

		if (references != null && references.size() > 0) {
			Map<String, ReferencedIssueFieldUpdateDto> mergedReferences = new HashMap<String, ReferencedIssueFieldUpdateDto>();
			Map<String, Map<Integer, TrackerLayoutLabelDto>> mergedRefUpdates = new HashMap<String, Map<Integer, TrackerLayoutLabelDto>>();

			if (references.size() > 1) Collections.sort(references, new ReferenceLevelComparator(hierarchy));
			for (ReferencedIssueFieldUpdateDto reference : references) {
				String refType = reference.getRefType();
				if (ReferencedIssueFieldUpdateDto.DISABLED.equals(reference.getMode())) {
					mergedReferences.remove(refType);
					mergedRefUpdates.remove(refType);
				} else {
					ReferencedIssueFieldUpdateDto overwritten = mergedReferences.put(refType, reference);
					if (overwritten != null) {
						if (reference.getFlags() == null) reference.setFlags(overwritten.getFlags());
						if (reference.getFilter() == null) reference.setFilter(overwritten.getFilter());
						if (reference.getMode() == null) reference.setMode(overwritten.getMode());
					}
					List<TrackerLayoutLabelDto> fieldUpdates = reference.getFieldUpdates();
					if (fieldUpdates != null && fieldUpdates.size() > 0) {
						Map<Integer, TrackerLayoutLabelDto> mergedUpdates = mergedRefUpdates.get(refType);
						for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
							if (fieldUpdate != null && fieldUpdate.getId() != null) {
								if (StringUtils.isBlank(fieldUpdate.getDefaultValue())) {
									if (mergedUpdates != null) mergedUpdates.remove(fieldUpdate.getId());
								} else {
									if (mergedUpdates == null) mergedRefUpdates.put(refType, mergedUpdates = new HashMap<Integer, TrackerLayoutLabelDto>());
									mergedUpdates.put(fieldUpdate.getId(), fieldUpdate);
								}
							}
						}
					}
				}
			}
			if (mergedReferences.size() > 0) {
				result = new ArrayList<ReferencedIssueFieldUpdateDto>(mergedReferences.size());
				for (Map.Entry<String, ReferencedIssueFieldUpdateDto> merged : mergedReferences.entrySet()) {
					ReferencedIssueFieldUpdateDto reference = merged.getValue();
					Map<Integer, TrackerLayoutLabelDto> mergedUpdates = mergedRefUpdates.get(merged.getKey());
					if (mergedUpdates != null && mergedUpdates.size() > 0) {
						reference.setFieldUpdates(new ArrayList<TrackerLayoutLabelDto>(mergedUpdates.values()));
						result.add(reference);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Mutates its input: every transition gets the tracker set. For nodes deeper than level 1,
	 * each transition is diffed against the parent's merged transition with the same status pair,
	 * stripped to its differences, and removed from the collection when none remain; removed ones
	 * are returned as obsolete. For other trackers only permissions are filtered, and an empty
	 * immutable list is returned.
	 */
	protected List<WorkflowTransitionDto> checkOverloaded(Integer trackerId, Collection<WorkflowTransitionDto> transitions) {
		TrackerDto tracker = new TrackerDto(trackerId, null);
		List<WorkflowTransitionDto> obsolete = Collections.emptyList();

		GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
		GroupHierarchy.Node node = hierarchy.getNode(trackerId);
		if (node != null && node.getLevel() > 1) {
			// Parent transitions are read without field updates; diff fetches them per transition
			// through getFieldUpdates and getRefFieldUpdates.
			List<WorkflowTransitionDto> parentTransitions = findByTrackerId(node.getParent().getObjectId());
			RoleMapper roleMapper = null;

			// Roles are mapped only when the parent tracker belongs to another project.
			if (!node.getProjectId().equals(node.getParent().getProjectId())) {
				roleMapper = new RoleMapper(node.getProjectId());
				roleMapper.preload(Collections.singletonList(node.getParent().getProjectId()));
			}
			obsolete = new ArrayList<WorkflowTransitionDto>(transitions.size());
			for (Iterator<WorkflowTransitionDto> it = transitions.iterator(); it.hasNext();) {
				WorkflowTransitionDto transition = it.next();

				transition.setTracker(tracker);
				if (!diff(transition, findTransitionByAK(parentTransitions, transition), roleMapper)) {
					obsolete.add(transition);
					it.remove();
				}
			}
		} else {
			for (WorkflowTransitionDto transition : transitions) {
				transition.setTracker(tracker);
				checkAccessPermissions(transition);
			}
		}
		return obsolete;
	}

	/**
	 * Reduces a child reference to what differs from the parent's reference of the same type and
	 * reports whether anything is left. Field updates without an id or with a blank default are
	 * removed first. If none remain, the reference counts as equal, so the caller drops it and the
	 * parent's reference applies unchanged. Flags, filter and mode equal to the parent's become
	 * null, and field updates equal in label, input type and default value are removed.
	 */
	protected boolean diff(ReferencedIssueFieldUpdateDto reference, ReferencedIssueFieldUpdateDto parentRef) {
		boolean different = false;
		List<TrackerLayoutLabelDto> fieldUpdates = reference.getFieldUpdates();

		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			for (Iterator<TrackerLayoutLabelDto> it = fieldUpdates.iterator(); it.hasNext();) {
				TrackerLayoutLabelDto update = it.next();
				if (update == null || update.getId() == null || StringUtils.isBlank(update.getDefaultValue())) it.remove();
			}
			if (fieldUpdates.size() > 0) {
				if (parentRef != null) {
					if (IdentifiableDto.compareInteger(reference.getFlags(), parentRef.getFlags()) == 0) reference.setFlags(null);
					else different = true;
					if (IdentifiableDto.compareInteger(reference.getFilter(), parentRef.getFilter()) == 0) reference.setFilter(null);
					else different = true;
					if (reference.getMode() == parentRef.getMode() || reference.getMode() != null && reference.getMode().equals(parentRef.getMode())) reference.setMode(null);
					else different = true;

					Map<Integer, TrackerLayoutLabelDto> parentFldMap = PersistenceUtils.createLookupMap(parentRef.getFieldUpdates());
					for (Iterator<TrackerLayoutLabelDto> it = fieldUpdates.iterator(); it.hasNext();) {
						TrackerLayoutLabelDto fieldUpdate = it.next();
						TrackerLayoutLabelDto parentFldUpd = parentFldMap.remove(fieldUpdate.getId());
						if (parentFldUpd == null
							|| NamedDto.compareString(fieldUpdate.getLabel(), parentFldUpd.getLabel()) != 0
							|| fieldUpdate.getInputType() != parentFldUpd.getInputType()
							|| NamedDto.compareString(fieldUpdate.getDefaultValue(), parentFldUpd.getDefaultValue()) != 0) {
							different = true;
						} else {
							it.remove();
						}
					}
					// Parent field updates the child left out get an entry with id, label and
					// input type but no default value. The merge methods treat a blank default as
					// removal, so the inherited update is cleared.
					if (parentFldMap.size() > 0) {
						for (TrackerLayoutLabelDto parentFldUpd : parentFldMap.values()) {
							TrackerLayoutLabelDto dontUpdate = new TrackerLayoutLabelDto();
							dontUpdate.setId(parentFldUpd.getId());
							dontUpdate.setLabel(parentFldUpd.getLabel());
							dontUpdate.setInputType(parentFldUpd.getInputType());
							fieldUpdates.add(dontUpdate);
						}
						different = true;
					}
				} else {
					different = true;
				}
			}
		}
		return different;
	}

	/**
	 * Compares a transition with the parent's merged one and nulls every value equal to the
	 * parent's so it is inherited. Values the child clears get sentinels: the string "null" for
	 * description and action class, and a guard with id NULL_RULE. Returns whether anything
	 * differs. Without a parent, only the permissions are filtered and the transition counts as
	 * different. Name and description format count toward the result but are always kept.
	 */
	protected boolean diff(WorkflowTransitionDto transition, WorkflowTransitionDto parentTrans, RoleMapper roleMapper) {
		boolean different = false;

		if (transition != null) {
			if (parentTrans == null) {
				checkAccessPermissions(transition);
				different = true;
			} else {
				if (NamedDto.compareNames(transition, parentTrans) != 0) different = true;
				if (NamedDto.compareString(transition.getDescription(), parentTrans.getDescription()) == 0) transition.setDescription(null);
				else {
					if (StringUtils.isBlank(transition.getDescription())) transition.setDescription("null");
					different = true;
				}
				if (NamedDto.compareString(transition.getDescriptionFormat(), parentTrans.getDescriptionFormat()) != 0) different = true;
				if (IdentifiableDto.equals(transition.getGuard(), parentTrans.getGuard())) transition.setGuard(null);
				else {
					if (transition.getGuard() == null || transition.getGuard().getId() == null) transition.setGuard(new NamedDto(LinkedLayoutLabelDto.NULL_RULE, null));
					different = true;
				}
				if (NamedDto.compareString(transition.getActionClass(), parentTrans.getActionClass()) == 0) transition.setActionClass(null);
				else {
					if (StringUtils.isBlank(transition.getActionClass())) transition.setActionClass("null");
					different = true;
				}

				Collection<? extends AccessPermissionDto> accessPerms = transition.getAccessPermissions();
				if (accessPerms != null) {
					// Parent permissions are first mapped into the child's roles. Revokes are
					// parent permissions missing from the child; grants are child permissions
					// whose granted state differs from the parent's. Example: the parent grants
					// roles A and B and the child grants A and C, so grants are {C} and revokes
					// are {B}. The stored override is C plus B with access 0, and merging yields A
					// and C. An empty child collection revokes everything; a null one is left
					// alone.
					Map<AccessPermissionDto, AccessPermissionDto> parentPerms = mapPermissions(parentTrans.getAccessPermissions(), roleMapper);
					Set<AccessPermissionDto> revokes = parentPerms.keySet();
					Set<AccessPermissionDto> grants = Collections.emptySet();

					if (accessPerms.size() > 0) {
						grants = new HashSet<AccessPermissionDto>(accessPerms.size());
						revokes = new HashSet<AccessPermissionDto>(parentPerms.keySet());

						revokes.removeAll(accessPerms);
						for (AccessPermissionDto accessPerm : accessPerms) {
							if (accessPerm != null && (accessPerm.getFieldId() != null || accessPerm.getRoleId() != null)) {
								AccessPermissionDto parentPerm = parentPerms.get(accessPerm);
								if (accessPerm.hasAccess(1)
										!= (parentPerm != null ? parentPerm.hasAccess(1) : false)) {
									grants.add(accessPerm);
								}
							}
						}
					}
					if (grants.isEmpty() && revokes.isEmpty()) {
						/* No access permissions to set or change at all: all access permissions
						 * are exactly as in the parent.
						 */
						transition.setAccessPermissions(null);
					} else {
						List<AccessPermissionDto> override = new ArrayList<AccessPermissionDto>(grants.size() + revokes.size());
						override.addAll(grants);
						for (AccessPermissionDto revokePerm : revokes) {
							override.add(new AccessPermissionDto(revokePerm.getRoleId(), revokePerm.getFieldId(), 0));
						}
						transition.setAccessPermissions(override);
						different = true;
					}
				}
				/* Pull in field updates from the parent that the member has de-selected, so that they
				 * will be cleared/clearable
				 */
				Map<Integer, TrackerLayoutLabelDto> updateMap = PersistenceUtils.createLookupMap(getFieldUpdates(parentTrans));
				// Child field updates that match the parent's in default value and required flag
				// are removed, as are entries without an id; each match is taken out of updateMap.
				List<TrackerLayoutLabelDto> fieldUpdates = transition.getFieldUpdates();
				if (fieldUpdates != null && fieldUpdates.size() > 0) {
					for (Iterator<TrackerLayoutLabelDto> it = fieldUpdates.iterator(); it.hasNext();) {
						TrackerLayoutLabelDto update = it.next();
						if (update == null || update.getId() == null) it.remove();
						else {
							TrackerLayoutLabelDto parupd = updateMap.remove(update.getId());
							if (parupd != null
								&& NamedDto.compareString(update.getDefaultValue(), parupd.getDefaultValue()) == 0
								&& (update.getRequired() == parupd.getRequired() || (update.getRequired() != null && update.getRequired().equals(parupd.getRequired())))) {
								it.remove();
							} else {
								different = true;
							}
						}
					}
				}
				// Parent updates left in updateMap become id-only stubs, which override the
				// parent's entry on merge and are then dropped for having neither a value nor a
				// required flag.
				if (updateMap.size() > 0) {
					if (fieldUpdates == null || fieldUpdates.isEmpty()) transition.setFieldUpdates(fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(updateMap.size()));
					for (TrackerLayoutLabelDto update : updateMap.values()) {
						TrackerLayoutLabelDto dontUpdate = new TrackerLayoutLabelDto();
						dontUpdate.setId(update.getId());
						fieldUpdates.add(dontUpdate);
					}
					different = true;
				}

				// Parent references are keyed by reference type. Each child reference is diffed
				// against the entry it removes from this map, and a child reference with nothing
				// left is dropped.
				Map<String, ReferencedIssueFieldUpdateDto> refFieldUpdateMap = Collections.emptyMap();
				List<ReferencedIssueFieldUpdateDto> parentRefFieldUpdates = getRefFieldUpdates(parentTrans);
				if (parentRefFieldUpdates != null && parentRefFieldUpdates.size() > 0) {
					refFieldUpdateMap = new HashMap<String, ReferencedIssueFieldUpdateDto>(parentRefFieldUpdates.size());
					for (ReferencedIssueFieldUpdateDto reference : parentRefFieldUpdates) {
						refFieldUpdateMap.put(reference.getRefType(), reference);
					}
				}
				List<ReferencedIssueFieldUpdateDto> refFieldUpdates = transition.getRefFieldUpdates();
				if (refFieldUpdates != null && refFieldUpdates.size() > 0) {
					for (Iterator<ReferencedIssueFieldUpdateDto> it = refFieldUpdates.iterator(); it.hasNext();) {
						ReferencedIssueFieldUpdateDto reference = it.next();
						if (reference == null || !diff(reference, refFieldUpdateMap.remove(reference.getRefType()))) {
							it.remove();
						} else {
							different = true;
						}
					}
				}
				// Reference types the parent has but the child lacks get a DISABLED entry, which
				// the merge methods treat as removal of the inherited type.
				if (refFieldUpdateMap.size() > 0) {
					if (refFieldUpdates == null || refFieldUpdates.isEmpty()) transition.setRefFieldUpdates(refFieldUpdates = new ArrayList<ReferencedIssueFieldUpdateDto>(refFieldUpdateMap.size()));
					for (String refType : refFieldUpdateMap.keySet()) {
						ReferencedIssueFieldUpdateDto deselected = new ReferencedIssueFieldUpdateDto(refType, null, null, null, ReferencedIssueFieldUpdateDto.DISABLED);
						refFieldUpdates.add(deselected);
					}
					different = true;
				}
			}
		}

		return different;
	}

	/**
	 * Keeps only granted permissions that name a role or a field and stores them as a new HashSet,
	 * which collapses equal ones. Null or empty collections are left as they are. It is used where
	 * no parent transition exists to diff against.
	 */
	protected void checkAccessPermissions(WorkflowTransitionDto transition) {
		Collection<? extends AccessPermissionDto> accessPerms = transition.getAccessPermissions();
		if (accessPerms != null && accessPerms.size() > 0) {
			Set<AccessPermissionDto> checked = new HashSet<AccessPermissionDto>(accessPerms.size());
			for (AccessPermissionDto accessPerm : accessPerms) {
				if (accessPerm != null && accessPerm.hasAccess(1)
						&& (accessPerm.getFieldId() != null || accessPerm.getRoleId() != null)) {
					checked.add(accessPerm);
				}
			}
			transition.setAccessPermissions(checked);
		}
	}

	/**
	 * Returns each permission keyed by itself, so looking up an equal permission finds the stored
	 * one with its access level. With a roleMapper, role ids are translated, translated
	 * permissions lose their field id, and permissions with unmappable roles are dropped. Null or
	 * empty input gives an empty immutable map.
	 */
	protected Map<AccessPermissionDto, AccessPermissionDto> mapPermissions(Collection<? extends AccessPermissionDto> accessPerms, RoleMapper roleMapper) {
		Map<AccessPermissionDto, AccessPermissionDto> result = Collections.emptyMap();
		if (accessPerms != null && accessPerms.size() > 0) {
			result = new HashMap<AccessPermissionDto, AccessPermissionDto>(accessPerms.size());
			for (AccessPermissionDto accessPerm : accessPerms) {
				if (accessPerm != null) {
					if (accessPerm.getRoleId() != null && roleMapper != null) {
						RoleDto role = roleMapper.getRole(accessPerm.getRoleId());

						if (role == null) continue;
						else accessPerm = new ReadOnlyAccessPermissionDto(role.getId(), null, accessPerm.getAccess());
					}
					result.put(accessPerm, accessPerm);
				}
			}
		}
		return result;
	}

	/**
	 * Linear scan that returns the first transition whose from and to statuses match per
	 * IdentifiableDto.equals, or null. Trackers are not compared, which lets a child transition
	 * find its parent's counterpart.
	 */
	public static WorkflowTransitionDto findTransitionByAK(Collection<WorkflowTransitionDto> transitions, WorkflowTransitionDto transition) {
		if (transitions != null && !transitions.isEmpty() && transition != null) {
			/* Match by alternate key: fromStatus, toStatus */
			for (WorkflowTransitionDto check : transitions) {
				if (IdentifiableDto.equals(check.getFromStatus(), transition.getFromStatus())
						&& IdentifiableDto.equals(check.getToStatus(), transition.getToStatus()))
				{
					return check;
				}
			}
		}
		return null;
	}

	protected void sortTransitionsByTrackerLevel(GroupHierarchy hierarchy, List<WorkflowTransitionDto> transitions) {
		// A null hierarchy or a list of zero or one transition is left as it is.
		if (hierarchy != null && transitions != null && transitions.size() > 1) {
			Collections.sort(transitions, new TransitionLevelComparator(hierarchy));
		}
	}

	/**
	 * Orders transitions by the hierarchy level of their tracker, which mergeTransitions relies on
	 * to overlay rows level by level.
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
	 * Orders reference rows by the level of their tracker id, which mergeTransitions and
	 * mergeRefFieldUpdates rely on when overlaying reference types.
	 */
	public static class ReferenceLevelComparator extends GroupHierarchy.NodeLevelComparator {

		public ReferenceLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof ReferencedIssueFieldUpdateDto) {
				obj = ((ReferencedIssueFieldUpdateDto) obj).getTrackerId();
			}
			return super.getLevel(obj);
		}
	}
}
