/*
 * Stores and resolves tracker field layouts, per-status field defaults, role-based field
 * permissions and choice options through iBATIS SQL maps, and merges each tracker's own rows over
 * those of its template trackers. getBasicLayout and getTrackerChoiceOptions first resolve the
 * template named by trackerDao.getNextTemplateId recursively, lay the local rows over it and cache
 * the result in iBATIS cache models. getStatusLayout and the find methods then filter that shared
 * layout by role permissions; getStatusLayout also memoises the result per session in a
 * LayoutCache. Write methods run inside doInTransaction callbacks, delete the affected rows and
 * batch-insert the new ones. None of the write methods flush either cache, while clearCache
 * flushes both cache models and the session resource.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.Node;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.NodeLevelComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.ObjectIdCollector;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.ProjectIdCollector;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.ProjectIdPredicate;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.Visitor;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.RoleMapperPool;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Persistency operations for GUI layout for the Tracker items.
 */
public class TrackerLayoutDaoImpl extends AbstractDao implements TrackerLayoutDao {

	/**
	 * Shared with the nested ValueExpressionFormula, which logs formula compile failures through
	 * it and returns it from getLogger.
	 */
	private final static Logger log = Logger.getLogger(TrackerLayoutDaoImpl.class);

	/**
	 * Key under which getCache registers the per-session LayoutCache, and the resource name
	 * clearCache removes from the SessionCache.
	 */
	public static final String CACHE_RESOURCE_NAME = "trackerLayoutCache";

	/**
	 * Shared read-only layout with no fields, no tracker id and no defaults. getBasicLayout
	 * returns it for a null tracker id, so a tracker whose getNextTemplateId is null gets this
	 * object as its template instead of null.
	 */
	public static final TrackerLayoutDto EMPTY_LAYOUT = new ReadOnlyLayoutDto(new ReadOnlyTrackerDto(null),
			Collections.<TrackerLayoutLabelDto>emptyList(), null);

	/**
	 * Injected through setTrackerDao; supplies template ids, the template hierarchy and tracker
	 * lookups. getBasicLayout and most other methods dereference it whenever a tracker id is
	 * given, so it has to be set before they are used.
	 */
	private TrackerDao trackerDao;

	/**
	 * Eagerly built singleton returned by getInstance; nothing in this class sets its trackerDao,
	 * so that must happen through setTrackerDao before use.
	 */
	private static TrackerLayoutDao instance = new TrackerLayoutDaoImpl();

	public static TrackerLayoutDao getInstance() {
		return instance;
	}

	/**
	 * Get the TrackerDao.
	 *
	 * @return the trackerDao
	 */
	public TrackerDao getTrackerDao() {
		return trackerDao;
	}

	/**
	 * Set the TrackerDao.
	 *
	 * @param trackerDao
	 *            the trackerDao to set
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Stores the layout with replace = true, so every existing layout row of the tracker is
	 * deleted before the kept fields are inserted.
	 */
	public void create(final TrackerLayoutDto layout) {
		setFieldLayout(layout, true);
	}

	/**
	 * Stores the layout with replace = false: rows of passed fields that already exist are
	 * updated, rows no longer passed are removed or cleared, and the remaining fields are
	 * inserted.
	 */
	public void update(final TrackerLayoutDto layout) {
		setFieldLayout(layout, false);
	}

	/**
	 * Store the passed in layout
	 *
	 * @param replace delete the prev. values
	 */
	private void setFieldLayout(final TrackerLayoutDto layout, final boolean replace) throws IllegalArgumentException {
		// A null layout, a layout without tracker id, or a null or empty field list returns
		// without any effect, so an empty list never clears a stored layout.
		if (layout == null || layout.getTracker() == null || layout.getTracker().getId() == null ||
				layout.getFields() == null || layout.getFields().isEmpty()) {
			return;
		}
		// Every formula is compiled against the whole layout before the transaction starts, so a
		// single bad formula rejects the layout and nothing is written.
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (StringUtils.isNotBlank(field.getFormula())) {
				// Before setting this formula make sure the compilation is going to be successfull
				try {
					TrackerItemFilterEL.compile(layout, field.getFormula(), field.getValueClass());
				} catch (Throwable ex) {
					// Any Throwable from compiling becomes an IllegalArgumentException whose
					// message names the tracker, the field and the formula and keeps the original
					// as cause.
					throw new IllegalArgumentException("Compiling " + layout.getTracker().toString() +
							" field " + field + " = '" + field.getFormula() + "' failed\n" + ex.getMessage(), ex);
				}
			}
		}
		// All database changes of the store run in one transaction through the SqlMapClient
		// overload below.
		doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
				setFieldLayout(sqlMap, layout.getTracker().getId(), layout.getFields(), replace);
				return null;
			};
		});
	}

	/**
	 * Reduces the passed fields to the rows worth storing (first occurrence per id, only fields
	 * that differ from the template), then writes the layout rows either by full replacement or by
	 * update/delete/insert. Finally it rebuilds the tracker's config rows. The DTOs are modified
	 * in place unless they are read-only ones, which are cloned first.
	 */
	@SuppressWarnings("unchecked")
	private void setFieldLayout(SqlMapClient sqlMap, Integer trackerId, Collection<TrackerLayoutLabelDto> fields,
			boolean replace) throws SQLException {
		final TrackerDto tracker = new TrackerDto(trackerId, null);
		final List<TrackerLayoutLabelDto> trackerFields = new ArrayList<TrackerLayoutLabelDto>(80);
		final List<TrackerLayoutLabelDto> fieldConfigs = new ArrayList<TrackerLayoutLabelDto>(24);
		// Tracks ids already taken: a field with a null id, or with an id seen earlier in the
		// collection, is skipped, so the first field per id wins.
		final Set<Integer> fieldIds = new HashSet<Integer>(80);
		// Basic layout of the next template tracker. Fields equal to their template counterpart
		// are not stored, so the tracker keeps inheriting them; when getNextTemplateId gives null
		// this is EMPTY_LAYOUT rather than null.
		TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(trackerId));
		for (TrackerLayoutLabelDto field : fields) {
			if (field.getId() == null || fieldIds.contains(field.getId())) {
				continue;
			}
			fieldIds.add(field.getId());
			// Read-only DTOs are cloned because the steps below call setters on the field; any
			// other field object from the caller is changed in place.
			if (field instanceof ReadOnlyLayoutLabelDto) {
				field = (TrackerLayoutLabelDto) field.clone();
			}
			// When the template holds the field, different() also nulls every attribute that
			// matches the template and writes markers for overridden nulls, so only real overrides
			// reach the database. A field with no difference at all is dropped here.
			if (template != null && !different(field, template.getField(field.getId()))) {
				continue;
			}
			if (!IdentifiableDto.equals(field.getTracker(), tracker)) {
				field.setTracker(tracker);
			}
			// Label is cut to 100 characters and title to 50 before storing, through
			// PersistenceUtils.truncateString.
			field.setLabel(PersistenceUtils.truncateString(field.getLabel(), 100));
			field.setTitle(PersistenceUtils.truncateString(field.getTitle(), 50));
			trackerFields.add(field);
			// A field gets a config row when a template layout is present (which puts every kept
			// field here) or any setting departs from its default: a rule or assoc type, a
			// positive value type, a non-blank formula, default, min or max, rows, cols or colspan
			// above 1, or break-row or multiple-selection set to TRUE. Example: without a
			// template, rows = 3 qualifies, while rows = 1 with nothing else set does not.
			if (template != null || field.getAggregationRuleId() != null || field.getDistributionRuleId() != null ||
					field.getAssocTypeId() != null || (field.getValueType() != null && field.getValueType() > 0) ||
					StringUtils.isNotBlank(field.getFormula()) || StringUtils.isNotBlank(field.getDefaultValue()) ||
					StringUtils.isNotBlank(field.getMinValue()) || StringUtils.isNotBlank(field.getMaxValue()) ||
					(field.getRows() != null && field.getRows() > 1) || (field.getCols() != null && field.getCols() > 1) ||
					(field.getColspan() != null && field.getColspan() > 1) || Boolean.TRUE.equals(field.getBreakRow()) ||
					Boolean.TRUE.equals(field.getMultipleSelection())) {
				fieldConfigs.add(field);
			}
		}

		// Replace mode starts from an empty layout for the tracker; config rows are rebuilt after
		// this branch in both modes.
		if (replace) {
			// Start from scratch - Delete all existing fields from the Tracker's layout
			sqlMap.delete("deleteTrackerLayout", trackerId);

			// [Re]create the fields on this tracker's layout
			batch(sqlMap, 1, 100, "insertTrackerLayout", trackerFields);
		} else {
			// Update the existing layout
			// find out the currently used fields
			final List<TrackerLayoutLabelDto> existing = sqlMap.queryForList("findTrackerFieldIds", trackerId);
			// create a list containing the same objects as trackerFields
			final List<TrackerLayoutLabelDto> toUpdate = new ArrayList<TrackerLayoutLabelDto>(trackerFields);
			// create a list containing at this point the existing fields
			final List<TrackerLayoutLabelDto> toDelete = new ArrayList<TrackerLayoutLabelDto>(existing);

			// find out, which fields are updated
			toUpdate.retainAll(existing);
			// After retainAll, which matches by the DTOs' equals, toUpdate holds only the kept
			// fields whose rows already exist for the tracker; only these are updated.
			batch(sqlMap, 2, 100, "updateTrackerLayout", toUpdate);

			// toDelete ends up with the stored rows whose fields were not passed in or were
			// dropped above for equalling the template, so unchanged inherited fields lose their
			// local rows here.
			toDelete.removeAll(trackerFields);
			if (!toDelete.isEmpty()) {
				List<TrackerLayoutLabelDto> toClear = Collections.emptyList();
				for (TrackerLayoutLabelDto field : toDelete) {
					// The rows from findTrackerFieldIds are stamped with the tracker before being
					// passed as parameters to the statements below.
					field.setTracker(tracker);
				}
				// remove deletable fields that are determined from the template
				if (template != null) {
					// Rows of fields that also exist in the template move from toDelete to
					// toClear; they go to removeUnusedLayoutField and clearTrackerLayoutField
					// instead of removeTrackerLayoutField. Without a template toClear stays the
					// immutable empty list.
					toClear = new ArrayList<TrackerLayoutLabelDto>(toDelete.size());
					Iterator<TrackerLayoutLabelDto> cit = toDelete.iterator();
					while (cit.hasNext()) {
						TrackerLayoutLabelDto field = cit.next();
						if (template.getField(field.getId()) != null) {
							toClear.add(field);
							cit.remove();
						}
					}
				}
				batch(sqlMap, 3, 100, "removeTrackerLayoutField", toDelete);

				batch(sqlMap, 3, 100, "removeUnusedLayoutField", toClear);

				// but these fields came from the template and have to be overridden here
				batch(sqlMap, 2, 100, "clearTrackerLayoutField", toClear);

				// toDelete is filtered in place down to choice fields, so this step has to follow
				// the removeTrackerLayoutField batch, which needed the full list; only those
				// fields' options are deleted.
				if (toDelete.size() > 0) {
					// Delete the choice options of the removed choice fields
					Iterator<TrackerLayoutLabelDto> cit = toDelete.iterator();
					while (cit.hasNext()) {
						TrackerLayoutLabelDto field = cit.next();
						if (!field.isChoiceField()) {
							cit.remove();
						}
					}
					batch(sqlMap, 3, 100, "deleteFieldChoiceOptions", toDelete);
				}
			}

			// remove the items already updated from trackerFields
			trackerFields.removeAll(existing);
			// Insert all the remaining items (these should be new)
			batch(sqlMap, 1, 100, "insertTrackerLayout", trackerFields);
		}

		// Update the field configuration data
		sqlMap.delete("deleteTrackerLayoutConfigValues", trackerId);
		// Follows the delete of all config rows of the tracker, so fieldConfigs becomes the
		// complete set of config rows in both replace and update mode.
		batch(sqlMap, 1, 100, "insertTrackerLayoutConfigValue", fieldConfigs);
	}

	/**
	 * Deletes, in one transaction, every choice option, permission, field default, config value,
	 * layout row and status option of the tracker. No cache is flushed here, so cached layouts of
	 * the tracker stay until clearCache runs.
	 */
	public void delete(final Integer trackerId) {
		doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
				sqlMap.delete("deleteTrackerChoiceOptions", trackerId);
				sqlMap.delete("deleteTrackerLayoutPermissions", trackerId);
				sqlMap.delete("deleteTrackerFieldDefaults", trackerId);
				sqlMap.delete("deleteTrackerLayoutConfigValues", trackerId);
				sqlMap.delete("deleteTrackerLayout", trackerId);
				sqlMap.delete("deleteTrackerStatusOptions", trackerId);
				return null;
			}
		});
	}

	/**
	 * Status-less layout for the user's roles, looked up in and stored to the user's session
	 * cache.
	 */
	public TrackerLayoutDto getTrackerLayout(UserDto user, Integer trackerId, Boolean onlyVisible) {
		return getStatusLayout(EntityCache.getInstance(user), trackerId, null, onlyVisible);
	}

	public TrackerLayoutDto getStatusLayout(UserDto user, Integer trackerId, Integer status, Boolean onlyVisible) {
		return getStatusLayout(EntityCache.getInstance(user), trackerId, status, onlyVisible);
	}

	/**
	 * Looks up the session LayoutCache by tracker, status and onlyVisible; on a miss it builds the
	 * role-filtered layout and stores it. A null trackerId or session gives null. With no user the
	 * roles are null, and findByTrackerAndStatusAndRoles then sets onlyVisible to null so that
	 * every field of the basic layout is kept.
	 */
	protected TrackerLayoutDto getStatusLayout(EntityCache session, Integer trackerId, Integer status, Boolean onlyVisible) {
		TrackerLayoutDto layout = null;
		if (trackerId != null && session != null) {
			LayoutCache cache = getCache(session);
			if ((layout = cache.get(trackerId, status, onlyVisible)) == null) {
				final List<RoleDto> roles;
				if (session.getUser() != null) {
					roles = session.getUserObjectRoles(EntityCache.TRACKER_TYPE, trackerId);
				} else {
					roles = null;
				}
				layout = findByTrackerAndStatusAndRoles(trackerId, status, roles, onlyVisible);
				// LayoutCache.put removes instead of storing when the layout is null, so a null
				// result is recomputed on every call.
				cache.put(trackerId, status, onlyVisible, layout);
			}
		}
		return layout;
	}

	/**
	 * Uses the layout of the transition's target status and, when source and target status differ,
	 * merges in the source status layout and the transition's field updates. Without a transition
	 * it falls back to the status-less layout.
	 */
	public TrackerLayoutDto getTransitionLayout(UserDto user, Integer trackerId, WorkflowTransitionDto transition, Boolean onlyVisible) {
		if (transition != null) {
			final EntityCache cache = EntityCache.getInstance(user);
			TrackerLayoutDto result = getStatusLayout(cache, trackerId, transition.getToStatusId(), onlyVisible);
			// compareInteger returns 0 for equal ids, so a transition that keeps the status skips
			// mergeLayouts and its field updates are not applied to the result.
			if (result != null && IdentifiableDto.compareInteger(transition.getFromStatusId(), transition.getToStatusId()) != 0) {
				final TrackerLayoutDto delta = getStatusLayout(cache, trackerId, transition.getFromStatusId(), onlyVisible);
				result = mergeLayouts(result, delta, transition);
			}
			return result;
		} else {
			return getStatusLayout(user, trackerId, null, onlyVisible);
		}
	}

	public TrackerLayoutDto findByTrackerAndRoles(Integer trackerId, Collection<RoleDto> roles, Boolean onlyVisible) {
		return findByTrackerAndStatusAndRoles(trackerId, null, roles, onlyVisible);
	}

	/**
	 * Same merge as getTransitionLayout but with caller-given roles and without the session cache;
	 * each status layout is rebuilt from the basic layout on every call.
	 */
	public TrackerLayoutDto findByTrackerAndTransitionAndRoles(Integer trackerId, WorkflowTransitionDto transition, Collection<RoleDto> roles, Boolean onlyVisible) {
		if (transition != null) {
			TrackerLayoutDto result = findByTrackerAndStatusAndRoles(trackerId, transition.getToStatusId(), roles, onlyVisible);
			if (result != null && IdentifiableDto.compareInteger(transition.getFromStatusId(), transition.getToStatusId()) != 0) {
				final TrackerLayoutDto delta = findByTrackerAndStatusAndRoles(trackerId, transition.getFromStatusId(), roles, onlyVisible);
				result = mergeLayouts(result, delta, transition);
			}
			return result;
		} else {
			return findByTrackerAndStatusAndRoles(trackerId, null, roles, onlyVisible);
		}
	}

	/**
	 * Merges the delta layout with the base layout.
	 *
	 * @param base
	 *            the source Tracker layout
	 * @param delta
	 *            the additional layout configurations, this will be merged with
	 *            the base layout
	 * @return the merged layout, or base if no additional data available
	 */
	protected TrackerLayoutDto mergeLayouts(final TrackerLayoutDto base, final TrackerLayoutDto delta, WorkflowTransitionDto transition) {
		final List<TrackerLayoutLabelDto> updates = transition != null ? transition.getFieldUpdates() : null;
		TrackerLayoutDto result = base;
		// A copy is built only when there is a delta field list or at least one field update;
		// otherwise base itself is returned, and a null base is returned as null.
		if (base != null && ((delta != null && delta.getFields() != null) || (updates != null && !updates.isEmpty()))) {
			result = new TrackerLayoutDto(result.getTracker(), new ArrayList<TrackerLayoutLabelDto>(result.getFields()));

			// convert ReadOnlyLayoutLabelDto objects to TrackerLayoutLabelDto, and copy the others
			final ListIterator<TrackerLayoutLabelDto> fit = result.getFields().listIterator();
			// Every field is replaced by a mutable copy, read-only ones through the
			// TrackerLayoutLabelDto constructor and the rest through clone, so the setters below
			// never reach the cached base layout.
			while (fit.hasNext()) {
				final TrackerLayoutLabelDto field = fit.next();
				if (field instanceof ReadOnlyLayoutLabelDto) {
					fit.set(new TrackerLayoutLabelDto(field));
				} else {
					fit.set((TrackerLayoutLabelDto) field.clone());
				}
			}
			// for convenience we set the list anyway (this deletes the mapTable
			// cache inside the DTO)
			result.setFields(result.getFields());

			if (delta != null && delta.getFields() != null && !delta.getFields().isEmpty()) {
				for (TrackerLayoutLabelDto field : delta.getFields()) {
					TrackerLayoutLabelDto target = result.getField(field.getId());
					if (target == null) {
						// A delta field missing from the base is added as the delta's own object,
						// not a copy.
						result.getFields().add(field);
						if (result.getMapTable().isEmpty()) {
							// we ensure the mapTable has been converted
							result.setFields(result.getFields());
						} else {
							// the mapTable has been initialized, therefore we
							// should add the value manually (!)
							result.getMapTable().put(field.getId(), field);
						}
					} else {
						// A field present in both is visible or editable if either layout allows
						// it, with null counting as false. Example: base visible = false, editable
						// = true and delta visible = true, editable = null give visible = true,
						// editable = true.
						target.setVisible(Boolean.TRUE.equals(target.getVisible()) || Boolean.TRUE.equals(field.getVisible()));
						target.setEditable(Boolean.TRUE.equals(target.getEditable()) || Boolean.TRUE.equals(field.getEditable()));
					}
				}
			}
			if (updates != null && !updates.isEmpty()) {
				// mark the required fields read-only
				for (TrackerLayoutLabelDto update : updates) {
					TrackerLayoutLabelDto target = result.getField(update.getId());
					// An update marks its target read-only only when it is required and carries a
					// default that is neither null nor the text "null" in any letter case.
					if (target != null && Boolean.TRUE.equals(update.getRequired()) &&
							update.getDefaultValue() != null && !"null".equalsIgnoreCase(update.getDefaultValue())) {
						target.setEditable(Boolean.FALSE);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collapses permission rows to one per field id by OR-ing visible and editable, null counting
	 * as false. The first row seen for an id becomes the map entry and is mutated by later rows,
	 * so input DTOs change. Null or empty input returns the immutable empty map; the capacity hint
	 * is capped at 64.
	 */
	protected Map<Integer, TrackerLayoutLabelDto> groupFieldPermissions(Collection<TrackerLayoutLabelDto> fieldPermissions) {
		Map<Integer, TrackerLayoutLabelDto> permissionMap = Collections.emptyMap();
		if (fieldPermissions != null && !fieldPermissions.isEmpty()) {
			permissionMap = new HashMap<Integer, TrackerLayoutLabelDto>(Math.min(64, fieldPermissions.size()));
			for (TrackerLayoutLabelDto perm : fieldPermissions) {
				TrackerLayoutLabelDto merged = permissionMap.get(perm.getId());
				if (merged != null) {
					merged.setVisible(Boolean.TRUE.equals(merged.getVisible()) || Boolean.TRUE.equals(perm.getVisible()));
					merged.setEditable(Boolean.TRUE.equals(merged.getEditable()) || Boolean.TRUE.equals(perm.getEditable()));
				} else {
					permissionMap.put(perm.getId(), perm);
				}
			}
		}
		return permissionMap;
	}

	/**
	 * Builds the role view of the tracker's basic layout for a status: fields with a permission
	 * row get that row's visible and editable flags and the status defaults, and fields without
	 * one are kept only when onlyVisible is null. A null roles collection turns onlyVisible to
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public TrackerLayoutDto findByTrackerAndStatusAndRoles(Integer trackerId, Integer status, Collection<RoleDto> roles, Boolean onlyVisible) {
		if (roles == null) {
			// only the default tracker layout is fetched, when no roles given
			onlyVisible = null;
		}

		// contains all the fields that are on the tracker
		TrackerLayoutDto layout = getBasicLayout(trackerId);
		if (layout != null) {
			// Read role-based permissions for this Tracker
			final Collection<TrackerLayoutLabelDto> fieldPerms = findPermissionsByTracker(trackerId, status, roles);
			// Without any permission rows the basic layout is returned unchanged when onlyVisible
			// is null, and an empty layout of the same tracker otherwise.
			if (fieldPerms != null && !fieldPerms.isEmpty()) {
				// calculate the role based tracker fields
				// separate authorised fields and authorised and visible fields
				final Map<Integer, TrackerLayoutLabelDto> permMap = groupFieldPermissions(fieldPerms);
				// Load the field defaults
				final Map<Integer, TrackerLayoutLabelDto> dfltMap = layout.getDefaultsPerField(status);

				// Capacity hint only: the permission count when filtering, the full field count
				// otherwise.
				final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(
					onlyVisible != null ? permMap.size() : layout.getFields().size());
				for (TrackerLayoutLabelDto field : layout.getFields()) {
					TrackerLayoutLabelDto perm = permMap.get(field.getId());
					TrackerLayoutLabelDto dflt = dfltMap.get(field.getId());
					if (perm != null) {
						// A field with a permission row is kept when onlyVisible is null, or when
						// it is visible and either onlyVisible is TRUE or it has no formula and is
						// editable. Example: with onlyVisible = FALSE a visible, editable formula
						// field is dropped, while a visible, editable plain field is kept.
						if (onlyVisible == null || Boolean.TRUE.equals(perm.getVisible()) &&
							(Boolean.TRUE.equals(onlyVisible) || field.getFormula() == null &&
							Boolean.TRUE.equals(perm.getEditable()))) {
							// Kept fields are cloned before the flags and defaults are set, so the
							// cached basic layout stays untouched; a missing visible or editable
							// flag becomes FALSE.
							field = (TrackerLayoutLabelDto) field.clone();
							field.setVisible(perm.getVisible() != null ? perm.getVisible() : Boolean.FALSE);
							field.setEditable(perm.getEditable() != null ? perm.getEditable() : Boolean.FALSE);
							if (dflt != null) {
								field.setRequired(dflt.getRequired());
								field.setDefaultValue(dflt.getDefaultValue());
							}
							fields.add(field);
						}
						continue;
					} else if (onlyVisible == null) {
						if (dflt != null) {
							field = (TrackerLayoutLabelDto) field.clone();
							field.setRequired(dflt.getRequired());
							field.setDefaultValue(dflt.getDefaultValue());
						}
						fields.add(field);
					}
				}
				layout = new TrackerLayoutDto(layout.getTracker(), fields);
			} else if (onlyVisible != null) {
				layout = new TrackerLayoutDto(layout.getTracker(), Collections.<TrackerLayoutLabelDto>emptyList());
			}
		}
		return layout;
	}

	/**
	 * Clear all TrackerLayoutDao caches.
	 */
	public void clearCache() {
		// Flushes the two iBATIS cache models that getBasicLayout and getTrackerChoiceOptions
		// fill, then removes the CACHE_RESOURCE_NAME resource from the current SessionCache if
		// there is one.
		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
		for (String cacheName : Arrays.asList(
				"TrackerLayout.basic-tracker-layout-cache",
				"TrackerChoiceOption.project-tracker-choice-options-cache")) {
			final CacheModel cacheModel = sqlMap.getCacheModel(cacheName);
			// A cache model missing from the SQL map configuration is skipped without error.
			if (cacheModel != null) {
				cacheModel.flush();
			}
		}
		final SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.removeResource(CACHE_RESOURCE_NAME);
		}
	}

	public TrackerLayoutDto getBasicLayout(Integer trackerId) {
		// A null tracker id gives EMPTY_LAYOUT; for any other id the result is never null, because
		// every branch below assigns a layout and caches it.
		TrackerLayoutDto result = EMPTY_LAYOUT;
		if (trackerId != null) {
			final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			final CacheModel cacheModel = sqlMap.getCacheModel("TrackerLayout.basic-tracker-layout-cache");
			final CacheKey cacheKey = getCacheKey("getBasicLayout", trackerId);
			// A cache hit returns the object shared with every other caller; the methods here
			// clone its fields before changing them.
			if ((result = (TrackerLayoutDto) cacheModel.getObject(cacheKey)) == null) {
				final TrackerDto tracker = new TrackerDto(trackerId, null);
				// Recursion up the template chain: the template's basic layout is built and cached
				// before this tracker's, and a tracker without template gets EMPTY_LAYOUT here.
				final TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(trackerId));
				List<TrackerLayoutLabelDto> found = findListById("findTrackerLayout", trackerId);
				if (found != null && !found.isEmpty()) {
					List<TrackerLayoutLabelDto> toCompile = new ArrayList<TrackerLayoutLabelDto>(Math.min(8, found.size()));
					// Starts from a copy of the template's field list; each local row then
					// replaces the template entry that equals it.
					final List<TrackerLayoutLabelDto> fields = template != null ?
							new ArrayList<TrackerLayoutLabelDto>(template.getFields()) :
							new ArrayList<TrackerLayoutLabelDto>(found.size());

					// sequential replacement of fields that extended from the parent-tracker
					for (TrackerLayoutLabelDto field : found) {
						// Every stored row is stamped with this tracker. A non-blank formula that
						// is not the text "null" gets an uncompiled ValueExpressionFormula;
						// compiling waits until the whole layout exists, because the formula is
						// compiled against it.
						field.setTracker(tracker);
						if (StringUtils.isNotBlank(field.getFormula()) && !"null".equals(field.getFormula())) {
							field.setCompiledFormula(new ValueExpressionFormula(field.getFormula()));
							toCompile.add(field);
						}
						// remove uses the DTOs' equals to drop the inherited entry for the same
						// field before the local version is appended at the end of the list.
						fields.remove(field);
						if (template != null) {
							// A row overriding a template field is wrapped as a
							// LinkedLayoutLabelDto over the row and the template field; any other
							// row becomes a ReadOnlyLayoutLabelDto.
							final TrackerLayoutLabelDto template_fld = template.getField(field.getId());
							if (template_fld != null) {
								fields.add(new LinkedLayoutLabelDto(field, template_fld));
								continue;
							}
						}
						fields.add(new ReadOnlyLayoutLabelDto(field));
					}

					// change tracker references that point to the parent tracker
					if (template != null) {
						// Fields still carrying another tracker, such as inherited template
						// fields, are wrapped by a LinkedLayoutLabelDto over a proxy that carries
						// only this tracker. The list is then sorted by offset, because overridden
						// fields were appended at the end.
						final TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
						proxy.setTracker(tracker);
						final ListIterator<TrackerLayoutLabelDto> it = fields.listIterator();
						while (it.hasNext()) {
							final TrackerLayoutLabelDto field = it.next();
							if (!IdentifiableDto.equals(tracker, field.getTracker())) {
								it.set(new LinkedLayoutLabelDto(proxy, field));
							}
						}
						Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());
					}

					// load the field defaults
					Map<Integer, Map<Integer, TrackerLayoutLabelDto>> dfltsPerStatusAndField = null;
					// The template's per-status default maps are copied into new HashMaps so the
					// template's cached maps are never changed, and the tracker's own default rows
					// are laid over them; rows with a null id are skipped.
					if ((found = findListById("findTrackerFieldDefaults", trackerId)) != null && !found.isEmpty()) {
						dfltsPerStatusAndField = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(8);
						if (template != null && template.getDefaultsPerStatusAndField() != null && !template.getDefaultsPerStatusAndField().isEmpty()) {
							for (Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : template.getDefaultsPerStatusAndField().entrySet()) {
								dfltsPerStatusAndField.put(status.getKey(), new HashMap<Integer, TrackerLayoutLabelDto>(status.getValue()));
							}
						}
						for (TrackerLayoutLabelDto dflt : found) {
							if (dflt != null && dflt.getId() != null) {
								TrackerLayoutLabelDto template_dflt = null;
								Map<Integer, TrackerLayoutLabelDto> status = dfltsPerStatusAndField.get(dflt.getStatusId());
								// A status not seen yet gets a new map; for a known status any
								// template default of the same field is linked with the local one
								// through LinkedLayoutLabelDto.
								if (status == null) {
									dfltsPerStatusAndField.put(dflt.getStatusId(), status = new HashMap<Integer, TrackerLayoutLabelDto>());
								} else {
									template_dflt = status.get(dflt.getId());
								}

								if (template_dflt != null) {
									dflt = new LinkedLayoutLabelDto(dflt, template_dflt);
								}
								status.put(dflt.getId(), dflt);
							}
						}
					} else if (template != null) {
						// Without local default rows the template's map is shared as is, not
						// copied.
						dfltsPerStatusAndField = template.getDefaultsPerStatusAndField();
					}

					result = new ReadOnlyLayoutDto(tracker, fields, dfltsPerStatusAndField);

					// compile formulas
					for (TrackerLayoutLabelDto field : toCompile) {
						((ValueExpressionFormula) field.getCompiledFormula()).compile(result);
					}
				} else if (template != null) {
					// No local layout rows: every template field is wrapped with a proxy carrying
					// this tracker, and the defaults are shared with the template.
					final TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
					proxy.setTracker(tracker);
					final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(template.getFields().size());
					for (TrackerLayoutLabelDto field : template.getFields()) {
						fields.add(new LinkedLayoutLabelDto(proxy, field));
					}
					result = new ReadOnlyLayoutDto(tracker, fields, template.getDefaultsPerStatusAndField());
				} else {
					// With neither local rows nor a template the layout is empty, and it is still
					// cached so the query is not repeated.
					result = new ReadOnlyLayoutDto(tracker, Collections.<TrackerLayoutLabelDto> emptyList(), null);
				}
				// Every built layout, empty ones included, is stored under the getBasicLayout key
				// of this tracker id.
				cacheModel.putObject(cacheKey, result);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<TrackerLayoutLabelDto> findDefaultLayoutByTracker(Integer trackerId) {
		// Raw query result for the tracker: not cached and not merged with any template.
		List<TrackerLayoutLabelDto> result = super.findListById("findTrackerDefaultLayout", trackerId);
		return result;
	}

	/**
	 * Replaces all layout data of toTrackerId with that of fromTrackerId in one transaction.
	 * Layout and choices each come from the passed parameter if given, else from the merged view
	 * of a derived source, else from server-side copy statements. Permissions are written only
	 * when passed. No cache is flushed afterwards.
	 */
	public void copyLayoutData(final Integer toTrackerId, final Integer fromTrackerId,
			final TrackerLayoutDto layoutParam, final Map<Integer, Map<Object, TrackerChoiceOptionDto>> choicesParam,
			final Collection<TrackerLayoutLabelDto> permissions) {
		doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
				log.info("Copy choice and status values from tracker-id: " + fromTrackerId + " to tracker-id: " + toTrackerId);

				// Every layout-related row of the target is deleted first, so the copy is a full
				// replacement and not a merge.
				sqlMap.delete("deleteTrackerStatusOptions", toTrackerId);
				sqlMap.delete("deleteTrackerChoiceOptions", toTrackerId);
				sqlMap.delete("deleteTrackerFieldDefaults", toTrackerId);
				sqlMap.delete("deleteTrackerLayoutPermissions", toTrackerId);
				sqlMap.delete("deleteTrackerLayoutConfigValues", toTrackerId);
				sqlMap.delete("deleteTrackerLayout", toTrackerId);

				final Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", toTrackerId);
				params.put("fromTrackerId", fromTrackerId);

				// replicate tracker layout & default values
				// - snapshot the source tracker's fields if it is derived
				TrackerLayoutDto layout = layoutParam;
				// A derived source is copied from its merged basic layout, so the target receives
				// its inherited fields as its own rows; a source without template is copied by
				// SQL.
				if (layout == null && trackerDao.getNextTemplateId(fromTrackerId) != null) {
					layout = getBasicLayout(fromTrackerId);
				}
				if (layout == null) {
					sqlMap.insert("insertTrackerItemLayoutsByTracker", params);
					sqlMap.insert("insertTrackerItemConfigsByTracker", params);
					sqlMap.insert("insertTrackerFieldDefaultsByTracker", params);
				} else {
					// - copy snapshot
					setFieldLayout(sqlMap, toTrackerId, layout.getFields(), true);
					List<TrackerLayoutLabelDto> defaults = new ArrayList<TrackerLayoutLabelDto>(40);
					if (layout.getFields() != null) {
						for (TrackerLayoutLabelDto fld : layout.getFields()) {
							if (StringUtils.isNotBlank(fld.getDefaultValue()) || Boolean.TRUE.equals(fld.getRequired())) {
								defaults.add(fld);
							}
						}
					}
					if (layout.getDefaultsPerStatusAndField() != null) {
						for (Map<Integer, TrackerLayoutLabelDto> fieldDefaults : layout.getDefaultsPerStatusAndField().values()) {
							defaults.addAll(fieldDefaults.values());
						}
					}
					// setDefaultValues deletes the target's defaults again, keeps the first entry
					// per field and status, and drops entries with neither a non-blank default nor
					// required = TRUE.
					setDefaultValues(sqlMap, toTrackerId, defaults);
				}

				// replicate the choice fields and choice values
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = choicesParam;
				// Same rule as for the layout: a derived source is copied from its merged, cached
				// choice map.
				if (choices == null && trackerDao.getNextTemplateId(fromTrackerId) != null) {
					choices = getTrackerChoiceOptions(new TrackerDto(fromTrackerId, null));
				}
				if (choices == null) {
					// snapshot the status choices
					sqlMap.insert("insertTrackerStatusChoiceOptionsFromTracker", params);

					// insert rest of the choices as snapshot
					sqlMap.insert("insertTrackerChoiceOptionsFromTracker", params);
				} else {
					// Save the currently selected choices
					final TrackerDto tracker = new TrackerDto(toTrackerId, null);
					final List<TrackerChoiceOptionDto> choiceValues = new ArrayList<TrackerChoiceOptionDto>(32);

					// Create field-config stub records
					assureFieldConfigStubs(sqlMap, toTrackerId, choices.keySet());

					for (Entry<Integer, Map<Object, TrackerChoiceOptionDto>> choiceField : choices.entrySet()) {
						if (!choiceField.getValue().isEmpty()) {
							for (Entry<Object, TrackerChoiceOptionDto> choiceValue : choiceField.getValue().entrySet()) {
								// Each option is indexed under its Integer id and under its
								// lower-case name; only the Integer keys are taken, so each option
								// is copied exactly once.
								if (choiceValue.getKey() instanceof Integer) {
									final TrackerChoiceOptionDto option = new TrackerChoiceOptionDto(choiceValue.getValue());
									option.setTracker(tracker);
									choiceValues.add(option);
								}
							}
							// field 7 is the status field
							if (choiceField.getKey().intValue() == 7) {
								batch(sqlMap, 1, choiceValues.size(), "createTrackerStatusChoiceOption", choiceValues);
							} else {
								batch(sqlMap, 1, choiceValues.size(), "createTrackerChoiceOption", choiceValues);
							}
							// The list is reused per field: it is cleared after each field's
							// batch, so every batch holds one field's options only.
							choiceValues.clear();
						}
					}
				}

				// Save the permissions
				if (permissions != null && !permissions.isEmpty()) {
					// Written last; setPermissions keeps only visible entries and replaces the
					// target's permission rows only when at least one entry is kept.
					setPermissions(sqlMap, toTrackerId, permissions);
				}

				return null;
			}
		});
	}

	/**
	 * Does nothing when any argument is null or both assoc type ids are equal. The domain id is
	 * stored under the key named by domainType, so the statements receive whichever domain the
	 * caller names.
	 */
	public void updateTrackerAssocType(String domainType, Integer domainId, Integer oldAssocTypeId, Integer newAssocTypeId, boolean createIfNotExists) {
		if (domainType == null || domainId == null || oldAssocTypeId == null || newAssocTypeId == null || newAssocTypeId.equals(oldAssocTypeId)) {
			return;
		}
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put(domainType, domainId);
		params.put("oldAssocTypeId", oldAssocTypeId);
		params.put("newAssocTypeId", newAssocTypeId);
		super.update("updateTrackerAssocType", params);
		// With createIfNotExists the reference field and its config row are also created, through
		// two separate create calls.
		if (createIfNotExists) {
			// create missing reference fields
			super.create("createTrackerReferenceField", params);
			super.create("createTrackerReferenceConfig", params);
		}
	}

	/**
	 * Replaces the options of one choice field: all its stored options are deleted, then only
	 * options that differ from the template tracker's options for the field are inserted. The
	 * passed collection must be modifiable, because unchanged and unnamed entries are removed from
	 * it. Example: template ids 1 to 4, passed options id 2 changed, id 3 unchanged and one
	 * without id give: 3 removed, maxId 4, the new option id 5.
	 */
	public void setTrackerFieldChoices(final TrackerLayoutLabelDto field, final Collection<TrackerChoiceOptionDto> choices) {
		if (field == null || field.getTrackerId() == null || field.getId() == null || !field.isChoiceField()) {
			return;
		}
		doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
				// field 7 is the status field
				if (field.getId().intValue() == 7) {
					sqlMap.delete("deleteTrackerStatusOptions", field.getTrackerId());
				} else {
					sqlMap.delete("deleteFieldChoiceOptions", field);
				}
				if (choices != null && !choices.isEmpty()) {
					int maxId = 0;
					// Without a template tracker getTrackerChoiceOptions(null) returns the empty
					// map, so template becomes empty, maxId starts at 0 and every named option is
					// kept.
					final TrackerDto parent = (TrackerDto) trackerDao.findById(trackerDao.getNextTemplateId(field.getTrackerId()));
					Map<Object, TrackerChoiceOptionDto> template = getTrackerChoiceOptions(parent).get(field.getId());
					if (template != null) {
						// each field option is navigable on id and name either
						for (Object key : template.keySet()) {
							if (key instanceof Integer) {
								maxId = Math.max(maxId, (Integer) key);
							}
						}
					} else {
						template = Collections.emptyMap();
					}
					// sanitize values to remove "null" entries from the list
					for (final Iterator<TrackerChoiceOptionDto> it = choices.iterator(); it.hasNext();) {
						final TrackerChoiceOptionDto choice = it.next();
						// Null and unnamed options are dropped; named options with an id are cut
						// to 255 characters and kept only when different() reports a change
						// against the template option with that id.
						if (choice == null || StringUtils.isEmpty(choice.getName())) {
							it.remove();
						} else if (choice.getId() != null) {
							choice.setName(PersistenceUtils.truncateString(choice.getName(), 255));
							// avoid update records that not changed
							if (different(choice, template.get(choice.getId()))) {
								maxId = Math.max(maxId, choice.getId());
							} else {
								it.remove();
							}
						}
					}
					if (!choices.isEmpty()) {
						for (final TrackerChoiceOptionDto choice : choices) {
							choice.setTracker(field.getTracker());
							choice.setLabelId(field.getId());
							if (choice.getId() == null) {
								// Options without id are numbered from maxId + 1 in iteration
								// order, so they can never reuse an id of the template or of a
								// changed option.
								choice.setId(++maxId);
								choice.setName(PersistenceUtils.truncateString(choice.getName(), 255));
							}
						}
						if (field.getId().intValue() == 7) {
							batch(sqlMap, 1, choices.size(), "createTrackerStatusChoiceOption", choices);
						} else {
							// A layout stub row for the field is ensured only when a template
							// tracker was found; stubs come from the tracker's basic layout.
							if (parent != null) {
								// Assure that a field config stab record exists for this choice field
								assureFieldConfigStubs(sqlMap, field.getTracker().getId(), PersistenceUtils.createSingleItemList(field.getId()));
							}
							// Insert/update the choice options
							batch(sqlMap, 1, choices.size(), "createTrackerChoiceOption", choices);
						}
					}
				}
				return null;
			};
		});
	}

	/**
	 * Upserts or deletes single options across trackers. Validation, name truncation and id
	 * assignment happen before the transaction; inside it each named option is updated or, when no
	 * row matched, inserted, and an option with no name but an id is deleted. Entries without
	 * tracker id or label id are ignored, and the passed DTOs are modified.
	 */
	public void setChoiceOptions(final Collection<TrackerChoiceOptionDto> trackerItemChoiceOptions) {
		if (trackerItemChoiceOptions == null || trackerItemChoiceOptions.isEmpty()) {
			return;
		}
		final List<TrackerChoiceOptionDto> checked = new ArrayList<TrackerChoiceOptionDto>(trackerItemChoiceOptions.size());
		final Map<Integer, Set<Integer>> trackerChoiceFields = new HashMap<Integer, Set<Integer>>(4);
		// Next free option id per tracker and field id, loaded once per tracker from
		// findNextChoiceIds over the tracker's template ids and then advanced locally.
		final Map<Integer, Map<Integer, Integer>> nextChoiceIdPerTrackerAndLabel = new HashMap<Integer, Map<Integer, Integer>>(4);
		for (final TrackerChoiceOptionDto opt : trackerItemChoiceOptions) {
			if (opt != null && opt.getTracker() != null && opt.getTracker().getId() != null && opt.getLabelId() != null) {
				opt.setName(PersistenceUtils.truncateString(opt.getName(), 255));
				if (opt.getName() != null) {
					// field 7 is the status field
					if (opt.getLabelId().intValue() != 7) {
						// Non-status fields are gathered per tracker in sorted sets, so stub
						// layout rows can be ensured for them inside the transaction.
						Set<Integer> choiceFields = trackerChoiceFields.get(opt.getTracker().getId());
						if (choiceFields == null) {
							trackerChoiceFields.put(opt.getTracker().getId(), choiceFields = new TreeSet<Integer>());
						}
						choiceFields.add(opt.getLabelId());
					}
					if (opt.getId() == null) {
						Map<Integer, Integer> nextChoiceIdPerLabel = nextChoiceIdPerTrackerAndLabel.get(opt.getTracker().getId());
						if (nextChoiceIdPerLabel == null) {
							nextChoiceIdPerTrackerAndLabel.put(opt.getTracker().getId(), nextChoiceIdPerLabel = new HashMap<Integer, Integer>(16));
							final List<TrackerChoiceOptionDto> nextChoiceIds = super.findListByIds("findNextChoiceIds",
									trackerDao.getTemplateTrackerIds(opt.getTracker().getId()));
							if (nextChoiceIds != null && !nextChoiceIds.isEmpty()) {
								for (TrackerChoiceOptionDto nextChoiceId : nextChoiceIds) {
									nextChoiceIdPerLabel.put(nextChoiceId.getLabelId(), nextChoiceId.getId());
								}
							}
						}
						// generate the next available choice id
						final Integer nextId = nextChoiceIdPerLabel.get(opt.getLabelId());
						// A field without a known next id starts at 1. Example: two new options
						// for field 20 whose next id is 5 get ids 5 and 6, and the map then holds
						// 7.
						if (nextId == null) {
							opt.setId(1);
							nextChoiceIdPerLabel.put(opt.getLabelId(), 2);
						} else {
							opt.setId(nextId);
							nextChoiceIdPerLabel.put(opt.getLabelId(), nextId.intValue() + 1);
						}
					}
					// Visibility becomes TRUE unless it is explicitly FALSE, so a null flag is
					// stored as visible.
					if (!Boolean.FALSE.equals(opt.isVisible())) {
						opt.setVisible(Boolean.TRUE);
					}
					checked.add(opt);
				} else if (opt.getId() != null) {
					// delete the option if it has no name but has an id
					checked.add(opt);
				}
			}
		}
		if (!checked.isEmpty()) {
			doInTransaction(new TransactionCallback() {
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
					// Create field-config stub records
					for (Entry<Integer, Set<Integer>> choiceFields : trackerChoiceFields.entrySet()) {
						assureFieldConfigStubs(sqlMap, choiceFields.getKey(), choiceFields.getValue());
					}
					// Create/update the choices
					for (TrackerChoiceOptionDto opt : checked) {
						final boolean statusOptions = opt.getLabelId().intValue() == 7;
						final String createId = statusOptions ? "createTrackerStatusChoiceOption" : "createTrackerChoiceOption";
						final String deleteId = statusOptions ? "deleteTrackerStatusChoiceOption" : "deleteTrackerChoiceOption";
						final String updateId = statusOptions ? "updateTrackerStatusChoiceOption" : "updateTrackerChoiceOption";
						if (opt.getName() != null) {
							// sqlMap.update returns the number of changed rows; zero means no row
							// exists yet, so the option is inserted instead.
							if (sqlMap.update(updateId, opt) == 0) {
								// Create the record
								sqlMap.insert(createId, opt);
							}
						} else {
							sqlMap.delete(deleteId, opt);
						}
					}
					return null;
				};
			});
		}
	}

	public void deleteChoiceOptionsByTracker(Integer trackerId) {
		super.delete("deleteTrackerChoiceOptions", trackerId);
	}

	/**
	 * Gives per field id a map that reaches each option both by Integer id and by lower-case name,
	 * ordered by offset then name, merged over the template tracker's options and cached per
	 * tracker. Returned maps are unmodifiable. Example: option 3 named "High" is found under 3 and
	 * under "high".
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto tracker) {
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();
		if (tracker != null && tracker.getId() != null) {
			final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			final CacheModel cacheModel = sqlMap.getCacheModel("TrackerChoiceOption.project-tracker-choice-options-cache");
			final CacheKey cacheKey = getCacheKey("getTrackerChoiceOptions", tracker.getId());
			if ((result = (Map<Integer, Map<Object, TrackerChoiceOptionDto>>) cacheModel.getObject(cacheKey)) == null) {
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> template = Collections.emptyMap();
				// Recursion up the template chain, so each template's merged map is built and
				// cached first.
				final Integer templateTrackerId = trackerDao.getNextTemplateId(tracker.getId());
				if (templateTrackerId != null) {
					template = getTrackerChoiceOptions(new TrackerDto(templateTrackerId, null));
				}
				final List<TrackerChoiceOptionDto> choices = super.findListById("findTrackerChoiceOptions", tracker.getId());
				if (choices != null && !choices.isEmpty()) {
					// A shallow copy of the template map: its per-field maps are unmodifiable, and
					// a field touched below first gets a fresh HashMap copy, so the cached
					// template map is never changed.
					result = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(template);
					for (TrackerChoiceOptionDto choice : choices) {
						Map<Object, TrackerChoiceOptionDto> fieldChoices = result.get(choice.getLabelId());
						if (fieldChoices == null) {
							result.put(choice.getLabelId(), fieldChoices = new HashMap<Object, TrackerChoiceOptionDto>());
						} else if (!(fieldChoices instanceof HashMap)) {
							result.put(choice.getLabelId(), fieldChoices = new HashMap<Object, TrackerChoiceOptionDto>(fieldChoices));
						}
						choice.setTracker(tracker);
						// Example: the template holds id 3 named "Low" and this tracker renames it
						// "Medium"; putting key 3 replaces the template option, so the stale "low"
						// key is removed before "medium" is added.
						TrackerChoiceOptionDto overwritten = fieldChoices.put(choice.getId(), choice = new ReadOnlyChoiceOptionDto(choice));
						if (overwritten != null && overwritten.getName() != null) {
							// remove not matching entry (we can have choice
							// value overwritten due by us converting integer
							// (ids) keyed hash-map to choiceId:choiceName
							// entries)
							fieldChoices.remove(overwritten.getName().toLowerCase());
						}
						// Example: the template holds id 5 named "Medium" and this tracker gives
						// id 3 the same name; putting "medium" replaces option 5, so its key 5 is
						// removed too.
						if (choice.getName() != null && (overwritten = fieldChoices.put(choice.getName().toLowerCase(), choice)) != null) {
							// remove not matching entry (we can have choice
							// value overwritten due by us converting integer
							// (ids) keyed hash-map to choiceId:choiceName
							// entries)
							fieldChoices.remove(overwritten.getId());
						}
					}

					// Sort choice values
					for (Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : result.entrySet()) {
						// Only maps changed above are HashMaps; maps left from the template are
						// already sorted and unmodifiable and are kept as they are.
						if (entry.getValue() instanceof HashMap) {
							final List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>(entry.getValue().size());
							// extract only the Integers keys
							for (Entry<Object, TrackerChoiceOptionDto> option : entry.getValue().entrySet()) {
								if (option.getKey() instanceof Integer) {
									options.add(option.getValue());
								}
							}
							Collections.sort(options, new Comparator<TrackerChoiceOptionDto>() {

								public int compare(TrackerChoiceOptionDto option1, TrackerChoiceOptionDto option2) {
									int diff = IdentifiableDto.compareInteger(option1.getOffset(), option2.getOffset());
									if (diff == 0) {
										diff = NamedDto.compareNames(option1, option2);
									}
									return diff;
								}

							});
							// Rebuilt as a LinkedHashMap that inserts id then lower-case name for
							// each option, so iteration follows the sorted order.
							Map<Object, TrackerChoiceOptionDto> orderedMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(entry.getValue().size());
							for (TrackerChoiceOptionDto option : options) {
								orderedMap.put(option.getId(), option);
								if (option.getName() != null) {
									orderedMap.put(option.getName().toLowerCase(), option);
								}
							}
							entry.setValue(Collections.unmodifiableMap(orderedMap));
						}
					}
					result = Collections.unmodifiableMap(result);
				} else {
					// With no local rows the template's cached map is reused; for a tracker
					// without template this is the immutable empty map.
					result = template;
				}
				// Stored even when empty, so the query is not repeated for trackers without
				// options.
				cacheModel.putObject(cacheKey, result);
			}
		}
		return result;
	}

	public List<TrackerChoiceOptionDto> findStatusOptionsByTracker(Integer trackerId) {
		// field 7 is the status field
		return findChoiceOptionsByTrackerAndLabel(trackerId, 7);
	}

	public List<TrackerChoiceOptionDto> findChoiceOptionsByTracker(Integer trackerId) {
		return findChoiceOptionsByTrackerAndLabel(trackerId, null);
	}

	/**
	 * Lists options from the cached map, taking only Integer keys so each option appears once; a
	 * null labelId collects the options of all fields, a null trackerId gives the empty list.
	 */
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(Integer trackerId, Integer labelId) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (trackerId != null) {
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> allChoices = getTrackerChoiceOptions(new TrackerDto(trackerId, null));
			if (allChoices != null && !allChoices.isEmpty()) {
				if (labelId != null) {
					final Map<Object, TrackerChoiceOptionDto> labelChoices = allChoices.get(labelId);
					if (labelChoices != null && !labelChoices.isEmpty()) {
						result = new ArrayList<TrackerChoiceOptionDto>(labelChoices.size() / 2);
						for (Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
							if (entry.getKey() instanceof Integer) {
								result.add(entry.getValue());
							}
						}
					}
				} else {
					result = new ArrayList<TrackerChoiceOptionDto>(allChoices.size() * 10);
					for (Map<Object, TrackerChoiceOptionDto> labelChoices : allChoices.values()) {
						if (labelChoices != null && !labelChoices.isEmpty()) {
							for (Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
								if (entry.getKey() instanceof Integer) {
									result.add(entry.getValue());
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
	 * getFieldMapping treats only choice fields that are not user references this way; a null
	 * field is not mappable.
	 */
	public static boolean isMapableChoiceField(TrackerLayoutLabelDto field) {
		return field != null && field.isChoiceField() && !field.isUserReferenceField();
	}

	/**
	 * Maps fields of an old layout to fields of the tracker's current basic layout. A mappable
	 * choice field maps to the field with its id when that is a foreign key or has the same label
	 * ignoring case, else to the first mappable choice field with that label, else to null. A
	 * user-defined field is entered only when getMatchingField finds none or finds one with
	 * another id.
	 */
	public Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getFieldMapping(Integer trackerId, TrackerLayoutDto oldLayout) {
		final TrackerLayoutDto newLayout = getBasicLayout(trackerId);
		Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = Collections.emptyMap();
		if (oldLayout != null && newLayout != null) {
			fieldMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>();
			for (TrackerLayoutLabelDto field : oldLayout.getFields()) {
				if (isMapableChoiceField(field)) {
					final TrackerLayoutLabelDto newField = newLayout.getField(field.getId());
					if (newField != null && (field.isForeignKey() ||
						NamedDto.compareStringIgnoreCase(field.getLabel(), newField.getLabel()) == 0)) {
						fieldMapping.put(field, newField);
					} else {
						// lookup the missing field by name
						fieldMapping.put(field, null);
						for (TrackerLayoutLabelDto check : newLayout.getFields()) {
							if (isMapableChoiceField(check) &&
								NamedDto.compareStringIgnoreCase(field.getLabel(), check.getLabel()) == 0) {
								fieldMapping.put(field, check);
								break;
							}
						}
					}
				} else if (field.isUserDefined()) {
					final TrackerLayoutLabelDto newField = newLayout.getMatchingField(field);
					if (newField == null || !newField.getId().equals(field.getId())) {
						// don't add if field was matched properly
						fieldMapping.put(field, newField);
					}
				}
			}
			// try to do a more deeper mapping
			for (Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping : fieldMapping.entrySet()) {
				final TrackerLayoutLabelDto field = mapping.getKey();
				if (mapping.getValue() == null && isMapableChoiceField(field) && !fieldMapping.containsValue(field)) {
					mapping.setValue(newLayout.getField(field.getId()));
				}
			}
		}
		return fieldMapping;
	}

	/**
	 * For each mapped pair of static choice fields, every old option is looked up in the new field
	 * by lower-case name, then by id. Result: new field id to a map of old option id to new option
	 * id, holding only options found under another id. Options not found are copied to the target,
	 * then created in a separate transaction through setChoiceOptions. Example: old 4 "Done" found
	 * as 9 gives 4 to 9; found as 4 gives no entry.
	 */
	public Map<Integer, Map<Integer, Integer>> getChoiceValueMapping(final TrackerDto tracker,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, final Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
		Map<Integer, Map<Integer, Integer>> valueMapping = Collections.emptyMap();
		if (tracker != null && fieldMapping != null && !fieldMapping.isEmpty() && oldChoices != null && !oldChoices.isEmpty()) {
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> newChoices = getTrackerChoiceOptions(tracker);
			final List<TrackerChoiceOptionDto> missingChoiceValues = new ArrayList<TrackerChoiceOptionDto>();
			// FIXME: use foreign-key connection on fields
			for (Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMapping.entrySet()) {
				final TrackerLayoutLabelDto oldField = fldMapping.getKey();
				final TrackerLayoutLabelDto newField = fldMapping.getValue();
				if (oldField != null && oldField.isChoiceField() && !oldField.isDynamicChoice() &&
					newField != null && newField.isChoiceField() && !newField.isDynamicChoice()) {
					final Map<Object, TrackerChoiceOptionDto> oldValues = oldChoices.get(oldField.getId());
					if (oldValues != null && !oldValues.isEmpty()) {
						final Map<Object, TrackerChoiceOptionDto> newValues = newChoices.get(newField.getId());
						final Map<Integer, Integer> optionMapping = new HashMap<Integer, Integer>(oldValues.size() / 2);
						for (Entry<Object, TrackerChoiceOptionDto> value : oldValues.entrySet()) {
							if (value.getKey() instanceof Integer) {
								// Navigate values by their names, then by their primary keys
								final TrackerChoiceOptionDto oldval = value.getValue();
								TrackerChoiceOptionDto newval = null;
								// When the new field has no options at all, newValues is null and
								// every old option is treated as missing.
								if (newValues != null && (newval = newValues.get(oldval.getName().toLowerCase())) == null) {
									newval = newValues.get(oldval.getId());
								}
								if (newval == null) {
									// Create the missing value on the target tracker
									newval = new TrackerChoiceOptionDto(oldval);
									newval.setTracker(tracker);
									newval.setLabelId(newField.getId());
									missingChoiceValues.add(newval);
								} else if (!newval.getId().equals(oldval.getId())) {
									optionMapping.put(oldval.getId(), newval.getId());
								}
							}
						}
						if (!optionMapping.isEmpty()) {
							if (valueMapping.isEmpty()) {
								valueMapping = new HashMap<Integer, Map<Integer, Integer>>(fieldMapping.size());
							}
							valueMapping.put(newField.getId(), optionMapping);
						}
					}
				}
			}
			// Create the missing options
			setChoiceOptions(missingChoiceValues);
		}
		return valueMapping;
	}

	/**
	 * Reduces permission rows of the tracker and its template ancestors to one row per field, role
	 * and status, and stamps every resulting row with trackerId. Null input gives the empty list;
	 * a node at level 1 or unknown keeps the rows as found.
	 */
	protected Collection<TrackerLayoutLabelDto> mergeFieldPermissions(Integer trackerId, final GroupHierarchy hierarchy,
			final Node node, List<TrackerLayoutLabelDto> permissions) {
		Collection<TrackerLayoutLabelDto> result = permissions;
		if (permissions != null && !permissions.isEmpty()) {
			if (node != null && node.getLevel() > 1) {
				// Collect the project ids up the hierarchy
				final ProjectIdCollector projIds = new ProjectIdCollector();
				node.traverseUp(projIds);
				RoleMapper roleMapper = null;
				// setup role-mapper, to preload roles for comparison
				if (projIds.size() > 1) {
					roleMapper = new RoleMapper(node.getProjectId());
					projIds.remove(node.getProjectId());
					roleMapper.preload(projIds);
				}
				// sort permissions by the distance from the current tracker
				sortFieldPermissionsByTrackerLevel(hierarchy, permissions);
				final Map<String, TrackerLayoutLabelDto> mergedPermissions = new HashMap<String, TrackerLayoutLabelDto>(permissions.size());
				for (TrackerLayoutLabelDto perm : permissions) {
					if (roleMapper != null) {
						final RoleDto mapped = roleMapper.getRole(perm.getRoleId());
						if (mapped == null) {
							continue;
						}
						perm.setRoleId(mapped.getId());
					}
					// Rows are sorted first, so a later row in that order replaces an earlier one
					// with the same key. Example: field 12, role 3, no status gives the key
					// "12.3.null".
					final String key = perm.getId() + "." + perm.getRoleId() + "." + perm.getStatusId();
					mergedPermissions.put(key, perm);
				}
				result = mergedPermissions.values();
			}
			// Inherited rows are stamped with this tracker as well, so they can be written back as
			// its own rows.
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			for (TrackerLayoutLabelDto permission : result) {
				permission.setTracker(tracker);
			}
		}
		return result != null ? result : Collections.<TrackerLayoutLabelDto>emptyList();
	}

	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(final Integer trackerId, final Integer statusId) {
		return findPermissionsByTracker(trackerId, statusId, null);
	}

	@SuppressWarnings("unchecked")
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(final Integer trackerId, final Integer statusId, Collection<RoleDto> roles) {
		Set<String> roleNames = null;
		Collection<TrackerLayoutLabelDto> result = null;
		// When grabNames yields null no role filter is sent; when it yields an empty set nothing
		// is queried and the result is empty.
		if (trackerId != null && ((roleNames = PersistenceUtils.grabNames(roles)) == null || !roleNames.isEmpty())) {
			// Calculate permissions inherited from the parent trackers
			final GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			final Node node = hierarchy.getNode(trackerId);
			final Map<String, Object> params = new HashMap<String, Object>(4);
			if (node != null) {
				// The query receives the ids collected from the node's path, so rows of template
				// ancestors are fetched as well; a tracker outside the hierarchy queries only its
				// own id.
				params.put("trackerId", new ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			params.put("statusId", statusId);
			if (roleNames != null) {
				params.put("roles", new ArrayList<String>(roleNames));
			}
			final List<TrackerLayoutLabelDto> found = super.findList("findTrackerLayoutPermissions", params);
			result = mergeFieldPermissions(trackerId, hierarchy, node, found);
		}
		return result != null ? result : Collections.<TrackerLayoutLabelDto>emptyList();
	}

	@SuppressWarnings("unchecked")
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(final Integer trackerId) {
		Collection<TrackerLayoutLabelDto> result = null;
		if (trackerId != null) {
			// Calculate permissions inherited from the parent trackers
			final GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			final Node node = hierarchy.getNode(trackerId);
			final Map<String, Object> params = new HashMap<String, Object>(2);
			if (node != null) {
				params.put("trackerId", new ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			final List<TrackerLayoutLabelDto> found = super.findList("findTrackerLayoutPermissions", params);
			result = mergeFieldPermissions(trackerId, hierarchy, node, found);
		}
		return result != null ? result : Collections.<TrackerLayoutLabelDto>emptyList();
	}

	/**
	 * Returns the parent tracker's merged permissions for a status, or the empty list when the
	 * tracker has no parent. When the parent sits in another project, role ids are translated to
	 * roles inherited at this tracker's position, and rows without such a role are removed.
	 */
	public Collection<TrackerLayoutLabelDto> getParentPermissions(Integer trackerId, Integer statusId) {
		final Node tracker = trackerDao.getTrackerInHierarchy(trackerId);
		if (tracker != null && tracker.getParentId() != null) {
			// find the permission entries of the parent tracker
			Collection<TrackerLayoutLabelDto> result = findPermissionsByTracker(tracker.getParentId(), statusId);
			if (result != null && !result.isEmpty()) {
				final Node parent = tracker.getParent();
				if (IdentifiableDto.compareInteger(tracker.getProjectId(), parent.getProjectId()) != 0) {
					// the parent-tracker is in another project, the parent's role references has to be replaced with the inherited roles on this position
					final RoleMapper roleMapper = new RoleMapper(tracker.getProjectId());
					roleMapper.preload(PersistenceUtils.createSingleItemList(parent.getProjectId()));
					for (Iterator<TrackerLayoutLabelDto> it = result.iterator(); it.hasNext();) {
						final TrackerLayoutLabelDto perm = it.next();
						final RoleDto role = roleMapper.getRole(perm.getRoleId());
						if (role != null) {
							// role is found on this position => replace the
							// parent role with the inherited role
							perm.setRoleId(role.getId());
						} else {
							// the parent tracker references a role that is not
							// inherited to the child tracker - the permission
							// record will be ignored
							it.remove();
						}
					}
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	/**
	 * Writes defaults and permissions from the same collection in one transaction.
	 * setDefaultValues first deletes all stored defaults of the tracker, so defaults not carried
	 * by these entries are lost.
	 */
	public void setPermissions(final Integer trackerId, final Collection<TrackerLayoutLabelDto> permissions) {
		if (trackerId != null && permissions != null && !permissions.isEmpty()) {
			doInTransaction(new TransactionCallback() {
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
					setDefaultValues(sqlMap, trackerId, permissions);
					setPermissions(sqlMap, trackerId, permissions);
					return null;
				}
			});
		}
	}

	/**
	 * Keeps the first entry per field, role and status, and only visible ones; each is stamped
	 * with the tracker and forced non-editable when its field is not editable at all. Existing
	 * rows are deleted only when at least one entry is kept, so an empty or all-invisible input
	 * leaves the stored permissions unchanged.
	 */
	protected void setPermissions(SqlMapClient sqlMap, final Integer trackerId, final Collection<TrackerLayoutLabelDto> permissions) throws SQLException {
		final TrackerDto tracker = new TrackerDto(trackerId, null);
		final Set<String> keySet = new HashSet<String>(permissions.size());
		final List<TrackerLayoutLabelDto> trackerPermissions = new ArrayList<TrackerLayoutLabelDto>(permissions.size());
		for (TrackerLayoutLabelDto perm : permissions) {
			if (perm != null && perm.getId() != null && perm.getRoleId() != null) {
				final String key = perm.getId() + "." + perm.getRoleId() + "." + perm.getStatusId();
				if (!keySet.contains(key)) {
					keySet.add(key);
					if (Boolean.TRUE.equals(perm.getVisible())) {
						if (perm instanceof ReadOnlyLayoutLabelDto) {
							perm = (TrackerLayoutLabelDto) perm.clone();
						}
						if (!IdentifiableDto.equals(perm.getTracker(), tracker)) {
							perm.setTracker(tracker);
						}
						if (!TrackerLayoutLabelDto.isEditableAtAll(perm.getId())) {
							perm.setEditable(Boolean.FALSE);
						}
						trackerPermissions.add(perm);
					}
				}
			}
		}
		if (!trackerPermissions.isEmpty()) {
			sqlMap.delete("deleteTrackerLayoutPermissions", trackerId);
			final String sqlId = "insertTrackerLayoutPermission";
			log.info(sqlId + " items: " + trackerPermissions.size());
			batch(sqlMap, 1, 100, sqlId, trackerPermissions);
		}
	}

	/**
	 * Create/update the permissions on a given status. When resetAllStates is true, then the passed in status is ignored and all the
	 * existing permissions of the tracker are deleted.
	 */
	protected void setStatusPermissions(SqlMapClient sqlMap, final Integer trackerId, Integer statusId, boolean resetAllStates, Collection<TrackerLayoutLabelDto> permissions) throws SQLException {
		// With resetAllStates all permission rows of the tracker are deleted and the new rows get
		// a null status; otherwise only the rows of statusId are replaced.
		if (resetAllStates) {
			statusId = null;
		}
		if (resetAllStates) {
			sqlMap.delete("deleteTrackerLayoutPermissions", trackerId);
		} else {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("statusId", statusId);
			sqlMap.delete("deleteTrackerStatusPermissions", params);
		}
		if (permissions != null && !permissions.isEmpty()) {
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			final Set<Integer> keySet = new HashSet<Integer>(80);
			final List<TrackerLayoutLabelDto> statusPermissions = new ArrayList<TrackerLayoutLabelDto>(permissions.size());
			for (TrackerLayoutLabelDto perm : permissions) {
				if (perm != null && perm.getId() != null && perm.getRoleId() != null) {
					// Example: field 5 and role 12 give the key 5000012; status is not part of the
					// key because every row here gets the same statusId.
					final Integer key = new Integer(perm.getId() * 1000000 + perm.getRoleId());
					if (!keySet.contains(key)) {
						keySet.add(key);
						if (perm instanceof ReadOnlyLayoutLabelDto) {
							perm = (TrackerLayoutLabelDto) perm.clone();
						}
						if (!IdentifiableDto.equals(perm.getTracker(), tracker)) {
							perm.setTracker(tracker);
						}
						perm.setStatusId(statusId);
						if (!TrackerLayoutLabelDto.isEditableAtAll(perm.getId())) {
							perm.setEditable(Boolean.FALSE);
						}
						statusPermissions.add(perm);
					}
				}
			}
			if (!statusPermissions.isEmpty()) {
				final String sqlId = "insertTrackerLayoutPermission";
				log.info(sqlId + " items: " + statusPermissions.size());
				batch(sqlMap, 1, 100, sqlId, statusPermissions);
				// After a full reset, resetTrackerLayoutPermissions runs with the tracker's
				// template ids; it runs only when at least one row was inserted.
				if (resetAllStates) {
					final Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("trackerId", trackerId);
					params.put("templateId", trackerDao.getTemplateTrackerIds(trackerId));
					sqlMap.update("resetTrackerLayoutPermissions", params);
				}
			}
		}
	}

	/**
	 * A null trackerId does nothing; null or empty defaults still clear all stored defaults of the
	 * tracker.
	 */
	public void setDefaultValues(final Integer trackerId, final Collection<TrackerLayoutLabelDto> defaults) {
		if (trackerId != null) {
			super.doInTransaction(new TransactionCallback() {
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
					setDefaultValues(sqlMap, trackerId, defaults);
					return null;
				};
			});
		}
	}

	/**
	 * All default rows of the tracker are deleted before inserting, so the collection is the
	 * complete new set.
	 */
	protected void setDefaultValues(SqlMapClient sqlMap, final Integer trackerId, final Collection<TrackerLayoutLabelDto> defaults) throws SQLException {
		sqlMap.delete("deleteTrackerFieldDefaults", trackerId);

		if (defaults != null && !defaults.isEmpty()) {
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			final Set<Integer> keySet = new HashSet<Integer>(40);
			final List<TrackerLayoutLabelDto> defaultValues = new ArrayList<TrackerLayoutLabelDto>(40);
			for (TrackerLayoutLabelDto dflt : defaults) {
				if (dflt != null && dflt.getId() != null) {
					// a missing status id is keyed as -32768
					final Integer key = new Integer(dflt.getId() * 1000000 + (dflt.getStatusId() != null ? dflt.getStatusId() : -32768));
					if (!keySet.contains(key)) {
						keySet.add(key);
						// Entries with neither a non-blank default nor required = TRUE are skipped
						// after their key is taken, so a later duplicate for the same field and
						// status is ignored too.
						if (!StringUtils.isNotBlank(dflt.getDefaultValue())) {
							if (!Boolean.TRUE.equals(dflt.getRequired())) {
								continue;
							}
						}
						// Read-only entries are cloned only when their tracker has to change;
						// otherwise the passed object itself goes to the batch.
						if (!IdentifiableDto.equals(dflt.getTracker(), tracker)) {
							if (dflt instanceof ReadOnlyLayoutLabelDto) {
								dflt = (TrackerLayoutLabelDto) dflt.clone();
							}
							dflt.setTracker(tracker);
						}
						defaultValues.add(dflt);
					}
				}
			}
			if (!defaultValues.isEmpty()) {
				final String sqlId = "insertTrackerFieldDefaults";
				log.info(sqlId + " values: " + defaultValues.size());
				batch(sqlMap, 1, 100, sqlId, defaultValues);
			}
		}
	}

	/**
	 * Replaces the defaults of one status, a null status when resetAllStates is set. The first
	 * entry per field id wins, and unlike setDefaultValues every entry is stored, even one with no
	 * default and not required.
	 */
	protected void setStatusDefaults(SqlMapClient sqlMap, final Integer trackerId, Integer statusId, final Collection<TrackerLayoutLabelDto> defaults) throws SQLException {
		// Remove prev. status defaults
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("trackerId", trackerId);
		params.put("statusId", statusId);
		sqlMap.delete("deleteTrackerStatusDefaults", params);

		if (defaults != null && !defaults.isEmpty()) {
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			final Set<Integer> keySet = new HashSet<Integer>(defaults.size());
			final List<TrackerLayoutLabelDto> statusDflts = new ArrayList<TrackerLayoutLabelDto>(defaults.size());
			for (TrackerLayoutLabelDto dflt : defaults) {
				if (dflt != null && dflt.getId() != null && !keySet.contains(dflt.getId())) {
					keySet.add(dflt.getId());
					if (dflt instanceof ReadOnlyLayoutLabelDto) {
						dflt = (TrackerLayoutLabelDto) dflt.clone();
					}
					if (!IdentifiableDto.equals(dflt.getTracker(), tracker)) {
						dflt.setTracker(tracker);
					}
					dflt.setStatusId(statusId);
					statusDflts.add(dflt);
				}
			}
			if (!statusDflts.isEmpty()) {
				final String sqlId = "insertTrackerFieldDefaults";
				log.info(sqlId + " values: " + statusDflts.size());
				batch(sqlMap, 1, 100, sqlId, statusDflts);
			}
		}
	}

	/**
	 * Inserts a minimal layout row (tracker, id, label) for each given field id the tracker does
	 * not store yet, taking the label from its basic layout. Ids unknown there are logged and
	 * skipped. The caller's collection is copied before ids are removed from it.
	 */
	protected void assureFieldConfigStubs(SqlMapClient sqlMap, final Integer trackerId, Collection<Integer> fieldIds) throws SQLException {
		if (trackerId != null && fieldIds != null && !fieldIds.isEmpty()) {
			// find the fields already stored for this tracker
			final List<TrackerLayoutLabelDto> existing = sqlMap.queryForList("findTrackerFieldIds", trackerId);
			if (existing != null && !existing.isEmpty()) {
				fieldIds = new ArrayList<Integer>(fieldIds);
				fieldIds.removeAll(PersistenceUtils.grabIds(existing));
			}
			if (!fieldIds.isEmpty()) {
				final List<TrackerLayoutLabelDto> missing = new ArrayList<TrackerLayoutLabelDto>(fieldIds.size());
				final TrackerDto tracker = new TrackerDto(trackerId, null);
				final TrackerLayoutDto layout = getBasicLayout(trackerId);
				for (Integer fieldId : fieldIds) {
					// the label is taken from the basic layout
					final TrackerLayoutLabelDto field = layout.getField(fieldId);
					if (field != null) {
						final TrackerLayoutLabelDto stub = new TrackerLayoutLabelDto();
						stub.setTracker(tracker);
						stub.setId(field.getId());
						stub.setLabel(field.getLabel());
						missing.add(stub);
					} else {
						log.warn("Field id=" + fieldId + " not defined for tracker id=" + trackerId);
					}
				}
				batch(sqlMap, 1, 100, "insertTrackerLayout", missing);
			}
		}
	}

	/**
	 * In one transaction: stub rows for every field id in defaults and permissions when the
	 * tracker is derived, then status defaults, then status permissions. A null collection leaves
	 * that part untouched, while an empty one clears it for the status.
	 */
	public void setStatusConfig(final Integer trackerId, final Integer statusId,
			final boolean resetAllStates, final Collection<TrackerLayoutLabelDto> defaults,
			final Collection<TrackerLayoutLabelDto> permissions) {
		if (trackerId != null && (defaults != null || permissions != null)) {
			doInTransaction(new TransactionCallback() {
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
					// initialize field configuration records, if the tracker is derived
					if (trackerDao.getNextTemplateId(trackerId) != null) {
						final Set<Integer> fieldIds = new TreeSet<Integer>();
						if (defaults != null) {
							fieldIds.addAll(PersistenceUtils.grabIds(defaults));
						}
						if (permissions != null) {
							fieldIds.addAll(PersistenceUtils.grabIds(permissions));
						}
						assureFieldConfigStubs(sqlMap, trackerId, fieldIds);
					}
					// store status defaults
					if (defaults != null) {
						setStatusDefaults(sqlMap, trackerId, resetAllStates ? null : statusId, defaults);
					}
					// store status permissions
					if (permissions != null) {
						setStatusPermissions(sqlMap, trackerId, statusId, resetAllStates, permissions);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Skipped when any id is null or both role ids are equal.
	 */
	public void copyTrackerFieldPermission(Integer projectId, Integer newRoleId, Integer oldRoleId) {
		if (projectId != null && newRoleId != null && oldRoleId != null && !newRoleId.equals(oldRoleId)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("newRoleId", newRoleId);
			params.put("oldRoleId", oldRoleId);
			super.create("copyTrackerLayoutPermissions", params);
		}
	}

	/**
	 * Finds trackers where the user holds, through some role, a permission on labelId for statusId
	 * matching the visible and editable filters (null matches any). In these rows the id is a
	 * tracker id, the offset a project id and the label a role name, as PermissionPropagator
	 * groups them. Rows spread down the template hierarchy to children without rows of their own,
	 * then are filtered by project and by roles the user holds there.
	 */
	public Set<Integer> findTrackerIdsWhereUserHasFieldPermission(UserDto user, Integer projectId, Integer labelId, Integer statusId, Boolean visible, Boolean editable) {
		Set<Integer> trackerIds = Collections.emptySet();
		if (user != null && user.getId() != null && labelId != null) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("labelId", labelId);
			params.put("statusId", statusId);
			final List<TrackerLayoutLabelDto> permissions = super.findList("findTrackerFieldPermissions", params);
			if (permissions != null && !permissions.isEmpty()) {
				final Predicate projectFilter;
				// A projectId of null or not above 0 means all projects; the propagator is then
				// set up with null and frozen before any propagation.
				if (projectId == null || projectId <= 0) {
					projectFilter = null;
				} else {
					projectFilter = new ProjectIdPredicate(PersistenceUtils.createSingleItemList(projectId));
				}
				final PermissionPropagator propagator = new PermissionPropagator(permissions, projectFilter, user.getId(), true);
				if (projectFilter == null) {
					propagator.setup(null);
					propagator.setFrozen(true);
				}
				final GroupHierarchy templateHierarchy = trackerDao.getTrackerTemplateHierarchy();
				for (TrackerLayoutLabelDto permission : permissions) {
					// Only rows of trackers with children in the template hierarchy are
					// propagated; the propagator's current permission is replaced before each
					// traversal.
					final Node node = templateHierarchy.getNode(permission.getId());
					if (node != null && node.hasChildren()) {
						propagator.setPermission(permission);
						node.traverseDown(propagator, false);
					}
				}
				for (final Iterator<Map.Entry<Integer, List<TrackerLayoutLabelDto>>> it = propagator.getResult().entrySet().iterator(); it.hasNext();) {
					final Entry<Integer, List<TrackerLayoutLabelDto>> entry = it.next();
					// Trackers outside the project are removed. Elsewhere, rows failing the
					// visible or editable filter, or whose role the user does not hold in the
					// row's project, are removed, and trackers left with no rows drop out. The
					// returned set is the key view of the propagator's map.
					if (projectFilter != null && !projectFilter.evaluate(propagator.getTracker(entry.getKey()))) {
						it.remove();
					} else {
						final List<TrackerLayoutLabelDto> perms = entry.getValue();
						for (final Iterator<TrackerLayoutLabelDto> pit = perms.iterator(); pit.hasNext();) {
							final TrackerLayoutLabelDto perm = pit.next();
							if ((visible == null || visible.equals(perm.getVisible())) &&
								(editable == null || editable.equals(perm.getEditable())) &&
									propagator.getRole(perm.getOffset(), perm.getLabel()) != null) {
								continue;
							}
							pit.remove();
						}
						if (perms.isEmpty()) {
							it.remove();
						}
					}
				}
				trackerIds = propagator.getResult().keySet();
			}
		}
		return trackerIds;
	}

	/**
	 * Compares a field with its template counterpart and rewrites the field for storage as a side
	 * effect: an attribute equal to the template is set to null so it stays inherited, and an
	 * overridden attribute that is null gets a marker ("null", NULL_RULE or NULL_ASSOC). Missing
	 * rows, cols and colspan count as 1, a missing value type as 0. Example: rows 1 against null
	 * are equal, so rows becomes null.
	 */
	protected boolean different(TrackerLayoutLabelDto field, TrackerLayoutLabelDto template) {
		boolean different = false;
		// When IdentifiableDto.equals reports the two as unequal, true is returned at once and the
		// field is not touched.
		if (!IdentifiableDto.equals(field, template)) {
			return true;
		}
		if (IdentifiableDto.compareInteger(field.getOffset(), template.getOffset()) != 0) {
			different = true;
		} else {
			field.setOffset(null);
		}
		// The label is compared but never nulled, so it is always stored as the field holds it.
		if (NamedDto.compareString(field.getLabel(), template.getLabel()) != 0) {
			different = true;
		}
		if (Boolean.TRUE.equals(field.getListable()) != Boolean.TRUE.equals(template.getListable())) {
			different = true;
		} else {
			field.setListable(null);
		}
		if (NamedDto.compareString(field.getTitle(), template.getTitle()) != 0) {
			different = true;
			if (field.getTitle() == null) {
				// NULL field values are stored as "null"
				field.setTitle("null");
			}
		} else {
			field.setTitle(null);
		}
		if (IdentifiableDto.compareInteger(field.getAggregationRuleId(), template.getAggregationRuleId()) != 0) {
			different = true;
			if (field.getAggregationRuleId() == null) {
				// null => No aggregation rule is stored as NULL_RULE
				field.setAggregationRuleId(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setAggregationRuleId(null);
		}
		if (IdentifiableDto.compareInteger(field.getDistributionRuleId(), template.getDistributionRuleId()) != 0) {
			different = true;
			if (field.getDistributionRuleId() == null) {
				// null => No distribution rule is stored as NULL_RULE
				field.setDistributionRuleId(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setDistributionRuleId(null);
		}
		if (IdentifiableDto.compareInteger(field.getAssocTypeId(), template.getAssocTypeId()) != 0) {
			different = true;
			if (field.getAssocTypeId() == null) {
				// null => No assoc-type id is stored as NULL_ASSOC
				field.setAssocTypeId(LinkedLayoutLabelDto.NULL_ASSOC);
			}
		} else {
			field.setAssocTypeId(null);
		}
		if (Boolean.TRUE.equals(field.getMultipleSelection()) != Boolean.TRUE.equals(template.getMultipleSelection())) {
			different = true;
		} else {
			field.setMultipleSelection(null);
		}
		if (DtoComparator.IgnoreCase.compare(field.getSelectionSize(), template.getSelectionSize(), false) != 0) {
			different = true;
		} else {
			field.setSelectionSize(null);
		}
		if ((field.getRows() != null ? field.getRows().intValue() : 1) != (template.getRows() != null ? template.getRows().intValue() : 1)) {
			different = true;
		} else {
			field.setRows(null);
		}
		if ((field.getCols() != null ? field.getCols().intValue() : 1) != (template.getCols() != null ? template.getCols().intValue() : 1)) {
			different = true;
		} else {
			field.setCols(null);
		}
		if ((field.getColspan() != null ? field.getColspan().intValue() : 1) != (template.getColspan() != null ? template.getColspan().intValue() : 1)) {
			different = true;
		} else {
			field.setColspan(null);
		}
		if (Boolean.TRUE.equals(field.getBreakRow()) != Boolean.TRUE.equals(template.getBreakRow())) {
			different = true;
		} else {
			field.setBreakRow(null);
		}
		if ((field.getValueType() != null ? field.getValueType().intValue() : 0) != (template.getValueType() != null ? template.getValueType().intValue() : 0)) {
			different = true;
		} else {
			field.setValueType(null);
		}
		if (NamedDto.compareString(field.getFormula(), template.getFormula()) != 0) {
			different = true;
			if (field.getFormula() == null) {
				// NULL field values are stored as "null"
				field.setFormula("null");
			}
		} else {
			field.setFormula(null);
		}
		if (NamedDto.compareString(field.getMaxValue(), template.getMaxValue()) != 0) {
			different = true;
			if (field.getMaxValue() == null) {
				// NULL field values are stored as "null"
				field.setMaxValue("null");
			}
		} else {
			field.setMaxValue(null);
		}
		if (NamedDto.compareString(field.getMinValue(), template.getMinValue()) != 0) {
			different = true;
			if (field.getMinValue() == null) {
				// NULL field values are stored as "null"
				field.setMinValue("null");
			}
		} else {
			field.setMinValue(null);
		}
		return different;
	}

	/**
	 * Options differ when id, name, offset or visible flag differ, with a null visible flag
	 * counting as not TRUE.
	 */
	protected boolean different(TrackerChoiceOptionDto option, TrackerChoiceOptionDto template) {
		return IdentifiableDto.compare(option, template) != 0 || NamedDto.compareNames(option, template) != 0 ||
			IdentifiableDto.compareInteger(option.getOffset(), template.getOffset()) != 0 ||
			Boolean.TRUE.equals(option.isVisible()) != Boolean.TRUE.equals(template.isVisible());
	}

	/**
	 * Sorts in place, and only when there is a hierarchy and at least two rows.
	 */
	protected void sortFieldPermissionsByTrackerLevel(GroupHierarchy hierarchy, List<TrackerLayoutLabelDto> fieldPermissions) {
		if (hierarchy != null && fieldPermissions != null && fieldPermissions.size() > 1) {
			Collections.sort(fieldPermissions, new TrackerFieldLevelComparator(hierarchy));
		}
	}

	/**
	 * Sorts ascending the field perm. list by the distance between the node and current tracker.
	 */
	public static class TrackerFieldLevelComparator extends NodeLevelComparator {

		public TrackerFieldLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}

		/**
		 * A permission row is ranked by its offset value, which is handed to
		 * NodeLevelComparator.getLevel in place of the DTO itself.
		 */
		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof TrackerLayoutLabelDto) {
				obj = ((TrackerLayoutLabelDto) obj).getOffset();
			}
			return super.getLevel(obj);
		}

	}

	/**
	 * Propagate the passed in field permissions down to all the child trackers
	 * that have no permission defined by themselves. The result is a hash map
	 * keyed by the tracker-id, and containing the TrackerLayoutLabelDto
	 * objects. The permission's offset will indicate the project-id, and the
	 * label will contain the role-name.
	 */
	public static class PermissionPropagator extends RoleMapperPool implements Predicate, Visitor {

		/**
		 * Optional project filter; when null, evaluate accepts every node.
		 */
		private Predicate filter;
		/**
		 * Row currently being propagated; setPermission must set it before each traverseDown, and
		 * visit returns 1 at once while it is null.
		 */
		private TrackerLayoutLabelDto permission;

		/**
		 * Tracker id to group for every tracker with rows, original or propagated; getTracker
		 * reads it for project filtering.
		 */
		private Map<Integer, GroupDto> trackers = Collections.emptyMap();
		/**
		 * Tracker id to rows: starts with the input rows, gains propagated rows during visits, and
		 * is returned live by getResult.
		 */
		private Map<Integer, List<TrackerLayoutLabelDto>> trackerPermissions = Collections.emptyMap();

		public PermissionPropagator(Collection<TrackerLayoutLabelDto> permissions,
				Predicate filter, Integer userId, boolean includeLinkedRoles) {
			super(userId, includeLinkedRoles);
			this.filter = filter;
			groupByTracker(permissions);
		}

		/**
		 * Group the input permissions objects by their tracker-id's.
		 *
		 * @param permissions
		 */
		protected void groupByTracker(final Collection<TrackerLayoutLabelDto> permissions) {
			if (permissions != null && !permissions.isEmpty()) {
				// Capacity hints only; the maps grow as needed.
				trackers = new HashMap<Integer, GroupDto>(permissions.size() / 4 + 1);
				trackerPermissions = new HashMap<Integer, List<TrackerLayoutLabelDto>>(trackers.size());
				for (TrackerLayoutLabelDto perm : permissions) {
					List<TrackerLayoutLabelDto> trackerPerm = trackerPermissions.get(perm.getId());
					if (trackerPerm == null) {
						// The first row of a tracker registers a GroupDto built from that row's id
						// and offset, using the tracker type.
						trackers.put(perm.getId(), new GroupDto(perm.getId(), EntityCache.TRACKER_TYPE, perm.getId(), perm.getOffset()));
						trackerPermissions.put(perm.getId(), trackerPerm = new ArrayList<TrackerLayoutLabelDto>());
					}
					trackerPerm.add(perm);
				}
			}
		}

		public void setPermission(TrackerLayoutLabelDto permission) {
			this.permission = permission;
		}

		public boolean evaluate(Object object) {
			return filter == null || filter.evaluate(object);
		}

		/**
		 * We visit each node down in the tree to find the first positions where the field permission could come in.
		 * The branch is not visited further where the tracker already has a permission for the role.
		 */
		public int visit(Node node) {
			// A node that already has a row with the same role label returns 2 before anything is
			// added, so its own rows are never duplicated by propagation.
			if (permission != null && trackerPermissions != null) {
				// Check the tracker has already permission on the field
				List<TrackerLayoutLabelDto> trackerPerms = trackerPermissions.get(node.getObjectId());
				if (trackerPerms != null) {
					for (TrackerLayoutLabelDto perm : trackerPerms) {
						if (NamedDto.compareString(permission.getLabel(), perm.getLabel()) == 0) {
							// stop this branch
							return 2;
						}
					}
				}
				// resolve role on the tracker's position
				if (evaluate(node)) {
					// Only nodes passing the filter get a row, and only when getRole resolves a
					// role of that name at the node's position; the new row carries the role name
					// as label, the node's project id as offset and the propagated flags.
					final RoleDto role = getRole(node, permission.getLabel());
					if (role != null) {
						final TrackerLayoutLabelDto trackerPerm = new TrackerLayoutLabelDto();
						trackerPerm.setLabel(role.getName());
						trackerPerm.setOffset(node.getProjectId());
						trackerPerm.setVisible(permission.getVisible());
						trackerPerm.setEditable(permission.getEditable());
						if (trackerPerms == null) {
							// A node without rows is registered in both maps; the Node itself is
							// stored as its GroupDto, since Node is a GroupDto subtype.
							trackers.put(node.getObjectId(), node);
							trackerPermissions.put(node.getObjectId(), trackerPerms = new ArrayList<TrackerLayoutLabelDto>(4));
						}
						trackerPerms.add(trackerPerm);
					}
				}
				// continue
				return 0;
			} else {
				// stop
				return 1;
			}
		}

		public Map<Integer, List<TrackerLayoutLabelDto>> getResult() {
			return trackerPermissions;
		}

		public GroupDto getTracker(Integer id) {
			return trackers.get(id);
		}

	}

	/**
	 * Returns the session's LayoutCache, creating and registering one on first use; a null session
	 * gives null.
	 */
	public static LayoutCache getCache(final EntityCache session) {
		LayoutCache cache = null;
		if (session != null && (cache = session.getResource(CACHE_RESOURCE_NAME, LayoutCache.class)) == null) {
			session.addResource(CACHE_RESOURCE_NAME, cache = new LayoutCache());
		}
		return cache;
	}

	/**
	 * A Tracker layout cache keyed by the tracker-id, and tracker status.
	 */
	@SuppressWarnings("serial")
	public static class LayoutCache extends HashMap<Integer, Map<Integer, Map<Boolean, TrackerLayoutDto>>> {

		/**
		 * A null tracker id or null layout removes the entry instead of storing it. Null status
		 * and null onlyVisible are valid keys in the inner HashMaps. Example: put(5, null, TRUE,
		 * L) stores L under 5, then null, then TRUE.
		 */
		public TrackerLayoutDto put(Integer trackerId, Integer statusId, Boolean onlyVisible, TrackerLayoutDto layout) {
			TrackerLayoutDto result = null;
			if (trackerId != null && layout != null) {
				Map<Boolean, TrackerLayoutDto> visibleLayouts = null;
				Map<Integer, Map<Boolean, TrackerLayoutDto>> statusLayouts = get(trackerId);
				if (statusLayouts == null) {
					put(trackerId, statusLayouts = new HashMap<Integer, Map<Boolean, TrackerLayoutDto>>(8));
				} else {
					visibleLayouts = statusLayouts.get(statusId);
				}
				if (visibleLayouts == null) {
					statusLayouts.put(statusId, visibleLayouts = new HashMap<Boolean, TrackerLayoutDto>(4));
				}
				result = visibleLayouts.put(onlyVisible, layout);
			} else {
				result = remove(trackerId, statusId, onlyVisible);
			}
			return result;
		}

		/**
		 * Walks the three map levels; a null tracker id or any missing level gives null.
		 */
		public TrackerLayoutDto get(final Integer trackerId, final Integer statusId, final Boolean onlyVisible) {
			TrackerLayoutDto layout = null;
			if (trackerId != null) {
				final Map<Integer, Map<Boolean, TrackerLayoutDto>> statusLayouts = get(trackerId);
				if (statusLayouts != null) {
					final Map<Boolean, TrackerLayoutDto> visibleLayouts = statusLayouts.get(statusId);
					if (visibleLayouts != null) {
						layout = visibleLayouts.get(onlyVisible);
					}
				}
			}
			return layout;
		}

		/**
		 * Removes only the innermost entry; emptied inner maps are left in place.
		 */
		public TrackerLayoutDto remove(final Integer trackerId, final Integer statusId, final Boolean onlyVisible) {
			TrackerLayoutDto layout = null;
			if (trackerId != null) {
				final Map<Integer, Map<Boolean, TrackerLayoutDto>> statusLayouts = get(trackerId);
				if (statusLayouts != null) {
					final Map<Boolean, TrackerLayoutDto> visibleLayouts = statusLayouts.get(statusId);
					if (visibleLayouts != null) {
						layout = visibleLayouts.remove(onlyVisible);
					}
				}
			}
			return layout;
		}

	}

	/**
	 * Formula created uncompiled by getBasicLayout and compiled once its layout exists; compile
	 * failures are logged rather than thrown, and the formula keeps the layout for later
	 * evaluation.
	 */
	public static class ValueExpressionFormula extends TrackerItemCompiledExpressionDto<Object> implements TrackerLayoutLabelDto.CompiledFormula {

		/**
		 * Layout the formula was compiled against; getValue passes it along with the item.
		 */
		private TrackerLayoutDto tracker;

		protected ValueExpressionFormula(String expression) {
			super(null, expression, Object.class);
		}

		/**
		 * The layout is stored before compiling, so it is set even when compiling fails and only a
		 * warning is logged.
		 */
		protected ValueExpressionFormula compile(TrackerLayoutDto layout) {
			this.tracker = layout;
			try {
				setExpression(layout, getExpression(), Object.class);
			} catch (Throwable ex) {
				TrackerLayoutDaoImpl.log.warn("Compiling formula ${" + getExpression() + "} for " + layout.getTracker() + " failed", ex);
			}
			return this;
		}

		/**
		 * Evaluates the formula for one item against the stored layout, which stays null until
		 * compile has been called.
		 */
		public Object getValue(TrackerItemDto item) {
			return this.getValue(tracker, item);
		}

		/**
		 * Returns the outer class's logger, so formula messages appear under this DAO's category.
		 */
		@Override
		public Logger getLogger() {
			return log;
		}

	}

}
