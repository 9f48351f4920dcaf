package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.LinkedReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO of the tracker layouts, field configurations, choice options and field permissions.
 */
public class TrackerLayoutDaoImpl extends AbstractDao implements TrackerLayoutDao {
	private static final Logger log = Logger.getLogger(TrackerLayoutDaoImpl.class);

	public static final BasicLayoutDto EMPTY_LAYOUT = new BasicLayoutDto(new ReadOnlyTrackerDto(null), Collections.<TrackerLayoutLabelDto> emptyList(), null);

	public static final Set<ReadOnlyAccessPermissionDto> READ_PERMISSION = Collections
			.singleton(new ReadOnlyAccessPermissionDto(null, null, 1));

	public static final Set<ReadOnlyAccessPermissionDto> EDIT_PERMISSION = Collections
			.singleton(new ReadOnlyAccessPermissionDto(null, null, 3));

	private TrackerDao trackerDao;

	private static TrackerLayoutDao instance = new TrackerLayoutDaoImpl();

	public static TrackerLayoutDao getInstance() {
		return instance;
	}

	@Override
	public TrackerDao getTrackerDao() {
		return trackerDao;
	}

	@Override
	public void setTrackerDao(final TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	@Override
	public void create(final TrackerLayoutDto layout) {
		setFieldLayout(layout, true);
	}

	@Override
	public void update(final TrackerLayoutDto layout) {
		setFieldLayout(layout, false);
	}

	/**
	 * Sets the tracker layout.
	 * 
	 * @param layout
	 * @param replace
	 * @throws IllegalArgumentException - if a formula does not compile
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	private void setFieldLayout(final TrackerLayoutDto layout, final boolean replace) throws IllegalArgumentException {
		// Nothing is written unless the layout names a tracker id and has at least one field; a
		// null or empty layout is silently ignored.
		if ((layout != null) && (layout.getTracker() != null && layout.getTracker().getId() != null) && (layout.getFields() != null && !layout.getFields().isEmpty())) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (StringUtils.isNotBlank(field.getFormula())) {
					// don't write the layout if a formula does not compile!
					try {
						// Read-only fields are cloned first, because setting the compiled formula
						// would otherwise change a shared, cached instance.
						if (field instanceof ReadOnlyDto) {
							field = (TrackerLayoutLabelDto) field.clone();
						}
						// The anonymous subclass evaluates against the layout being saved, so the
						// formula can refer to fields that are not stored yet.
						field.setCompiledFormula(new ValueExpressionFormula(layout, field.getFormula(), field.getValueClass()) {
							@Override
							public Object getValue(TrackerItemDto item) {
								return TrackerItemFilterEL.execute(tracker, item, getCompiled());
							}
						});
						// Running the formula once against a test item turns compile errors and
						// evaluation errors into an IllegalArgumentException before any SQL runs.
						field.getValue(TrackerItemFilterEL.createTestItem(layout));
					} catch (Throwable ex) {
						throw new IllegalArgumentException("Compiling " + layout.getTracker().toString() + " field " + field + " = '" + field.getFormula() + "' failed\n"
								+ ex.getMessage(), ex);
					}
				}
			}
			// The layout rows and the reference filters are written in one transaction, so a
			// failure leaves neither of them half-updated.
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// The next template's layout is loaded inside the transaction; fields equal to
					// it are stored as inherited, not as copies.
					TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(layout.getTracker().getId()));
					setFieldLayout(sqlMap, layout.getTracker().getId(), layout.getFields(), replace, template);
					setReferenceFilters(sqlMap, layout.getTracker().getId(), layout.getFields(), template);
					return null;
				}
			});
			// The caches are cleared only after the transaction returns, so readers never cache a
			// layout that was rolled back.
			clearLayoutCaches(layout.getTracker().getId());
		}
	}

	/**
	 * Sets the tracker layout, which fields to show at which tracker and in which offset.
	 * 
	 * @param sqlMap
	 * @param trackerId
	 * @param fields
	 * @param replace
	 * @param template
	 * @throws SQLException
	 */
	private void setFieldLayout(final SqlMapClient sqlMap,
			final Integer trackerId,
			final Collection<TrackerLayoutLabelDto> fields,
			final boolean replace,
			final TrackerLayoutDto template) throws SQLException {
		// This id-only tracker is set on every stored field, so each row belongs to the target
		// tracker whatever the caller passed.
		final TrackerDto tracker = new TrackerDto(trackerId, null);
		final List<TrackerLayoutLabelDto> trackerFields = new ArrayList<TrackerLayoutLabelDto>(80);
		final List<TrackerLayoutLabelDto> fieldConfigs = new ArrayList<TrackerLayoutLabelDto>(24);
		final Set<Integer> fieldIds = new HashSet<Integer>(80);
		for (TrackerLayoutLabelDto field : fields) {
			// A null field, a field without an id, or a second field with the same id is skipped;
			// the first occurrence of an id wins.
			if (field != null && field.getId() != null && fieldIds.add(field.getId())) {
				if (field instanceof ReadOnlyLayoutLabelDto) {
					// Read-only labels are cloned, because the truncation below and the nulling in
					// different() must not change a cached layout.
					field = (TrackerLayoutLabelDto) field.clone();
				}

				// The label and the title are cut to 100 and 50 characters before the blank check,
				// so a label made only of spaces still fails.
				field.setLabel(PersistenceUtils.truncateString(field.getLabel(), 100));
				field.setTitle(PersistenceUtils.truncateString(field.getTitle(), 50));
				if (StringUtils.isBlank(field.getLabel())) {
					throw new IllegalArgumentException("Label for field id=" + field.getId() + " of tracker id=" + trackerId + " must not be empty");
				}
				// With a template, a field equal to the template's field is not stored at all.
				// different() also clears the equal properties on the field, so only the overrides
				// stay set.
				if (template == null || different(field, template.getField(field.getId()))) {
					if (!IdentifiableDto.equals(field.getTracker(), tracker)) { // just in case: set it
						field.setTracker(tracker);
					}
					trackerFields.add(field);
					// A config row is needed for every field of a templated tracker, and otherwise
					// only when some non-default setting is present: a rule, a value type above 0,
					// a formula, a default, min or max, rows, cols or colspan above 1, a row break
					// or multiple selection.
					if ((template != null) || (field.getAggregationRuleId() != null) || (field.getDistributionRuleId() != null) || ((field.getValueType() != null) && (field
							.getValueType()
							.intValue() > 0)) || StringUtils.isNotBlank(field.getFormula()) || StringUtils.isNotBlank(field
							.getDefaultValue()) || StringUtils.isNotBlank(field.getMinValue()) || StringUtils.isNotBlank(field.getMaxValue())
							|| (field.getRows() != null && field.getRows().intValue() > 1) || (field.getCols() != null && field.getCols().intValue() > 1) || (field
									.getColspan() != null && field.getColspan().intValue() > 1) || Boolean.TRUE.equals(field.getBreakRow())
							|| Boolean.TRUE.equals(field.getMultipleSelection())) {
						fieldConfigs.add(field);
					}
				}
			}
		}
		// Replace mode deletes every layout row of the tracker and inserts the filtered fields
		// again; the other mode computes a diff against the stored ids.
		if (replace) {
			sqlMap.delete("deleteTrackerLayout", trackerId);
			batch(sqlMap, 1, 100, "insertTrackerLayout", trackerFields);
		} else {
			// The existing rows come back as id-only stubs; retainAll and removeAll below rely on
			// field equality matching those stubs by id.
			List<TrackerLayoutLabelDto> existing = getExistingFields(sqlMap, tracker);

			// update the intersection
			List<TrackerLayoutLabelDto> toUpdate = new ArrayList<TrackerLayoutLabelDto>(trackerFields);
			List<TrackerLayoutLabelDto> toDelete = new ArrayList<TrackerLayoutLabelDto>(existing);
			toUpdate.retainAll(existing);
			// Fields that are both in the request and in the database are updated in place.
			batch(sqlMap, 2, 100, "updateTrackerLayout", toUpdate);

			// delete removed
			toDelete.removeAll(trackerFields);
			if (toDelete.size() > 0) {
				List<TrackerLayoutLabelDto> toClear = Collections.emptyList();
				// Removed fields that the template also defines cannot simply disappear, because
				// the tracker would then inherit them; they are moved to toClear and cleared
				// instead of deleted.
				if (template != null) {
					toClear = new ArrayList<TrackerLayoutLabelDto>(toDelete.size());
					for (Iterator<TrackerLayoutLabelDto> cit = toDelete.iterator(); cit.hasNext();) {
						TrackerLayoutLabelDto field = cit.next();
						TrackerLayoutLabelDto tplfld = template.getField(field.getId());
						if (tplfld != null) {
							toClear.add(field);
							cit.remove();
						}
					}
				}
				// Here toDelete only holds fields the template does not define, so their rows are
				// really removed.
				batch(sqlMap, 3, 100, "removeTrackerLayoutField", toDelete);
				batch(sqlMap, 3, 100, "removeUnusedLayoutField", toClear);
				batch(sqlMap, 2, 100, "clearTrackerLayoutField", toClear);
				// Only removed choice fields still have option rows, so the non-choice fields are
				// dropped from the list before the option delete.
				if (toDelete.size() > 0) { // remove the choicevalues of the deleted fields
					for (Iterator<TrackerLayoutLabelDto> cit = toDelete.iterator(); cit.hasNext();) {
						TrackerLayoutLabelDto field = cit.next();
						if (!field.isChoiceField()) {
							cit.remove();
						}
					}
					batch(sqlMap, 3, 100, "deleteFieldChoiceOptions", toDelete);
				}
			}

			// insert new fields
			trackerFields.removeAll(existing);
			batch(sqlMap, 1, 100, "insertTrackerLayout", trackerFields);
		}
		// The config values are always rewritten in full, in both modes, from the fieldConfigs
		// collected above.
		sqlMap.delete("deleteTrackerLayoutConfigValues", trackerId);
		batch(sqlMap, 1, 100, "insertTrackerLayoutConfigValue", fieldConfigs);
	}

	/**
	 * Returns a list of TrackerLayoutLabelDto objects containing the existing field ids.
	 * 
	 * @param sqlMap
	 * @param tracker
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private List<TrackerLayoutLabelDto> getExistingFields(final SqlMapClient sqlMap, final TrackerDto tracker) throws SQLException {
		// An empty result means the tracker has no layout rows yet; the callers then treat every
		// requested field as new.
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		List<Integer> fieldIds = (List<Integer>) sqlMap.queryForList("findTrackerFieldIds", tracker.getId());
		if (fieldIds != null && fieldIds.size() > 0) {
			fields = new ArrayList<TrackerLayoutLabelDto>(fieldIds.size()); // just collect the label ids
			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
				field.setId(fieldId);
				field.setTracker(tracker);
				fields.add(field);
			}
		}
		return fields;
	}

	@Override
	public void delete(final Integer trackerId) {
		if (trackerId != null) {
			delete(Collections.singleton(trackerId));
		}
	}

	@Override
	public void delete(final Collection<Integer> trackerIds) {
		// A null or empty id collection does nothing and clears no cache.
		if (trackerIds != null && trackerIds.size() > 0) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// delete all related entities
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerChoiceOptions", trackerIds);
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerLayoutPermissions", trackerIds);
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerFieldDefaults", trackerIds);
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerFieldsReferenceFilters", trackerIds);
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerLayoutConfigValues", trackerIds);
					// The layout rows are deleted after the option, permission, default, filter
					// and config rows, which refer to them by field.
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerLayout", trackerIds);
					batch(sqlMap, 3, trackerIds.size(), "deleteTrackerStatusOptions", trackerIds);
					return null;
				}
			});
			clearLayoutCaches(trackerIds);
		}
	}

	@Override
	public TrackerLayoutDto getTrackerLayout(final UserDto user, final Integer trackerId) {
		return getStatusLayout(user, trackerId, null);
	}

	@Override
	@Deprecated
	public TrackerLayoutDto getTrackerLayout(final UserDto user, final Integer trackerId, final Boolean onlyVisible) {
		// The onlyVisible flag is ignored; this behaves exactly like the two-argument variant.
		return getStatusLayout(user, trackerId, null);
	}

	@Override
	public TrackerLayoutDto getStatusLayout(final UserDto user, final Integer trackerId, final Integer status) {
		final BasicLayoutDto basic = getBasicLayout(trackerId);

		// A null basic layout maps to EMPTY_LAYOUT, so callers always get a non-null layout.
		final ReadOnlyLayoutDto result = ((basic != null) ? basic.getStatusLayout(status) : EMPTY_LAYOUT);

		return result;
	}

	@Override
	public void clearCache() {
		// Flushing the two named iBATIS cache models drops the basic layouts, the
		// referencing-field maps and the choice options of every tracker at once.
		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();

		for (final String cacheName : Arrays.asList("TrackerLayout.basic-tracker-layout-cache", "TrackerChoiceOption.project-tracker-choice-options-cache")) {
			final CacheModel cacheModel = sqlMap.getCacheModel(cacheName);
			if (cacheModel != null) {
				cacheModel.flush();
			}
		}

		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			// The cleaner built without tracker ids clears each TrackerLayoutCache in the session
			// completely.
			session.removeResources(new TrackerLayoutCacheCleaner());
		}
	}

	/**
	 * Returns the layout of the selected tracker.
	 * 
	 * @param trackerId
	 * @return
	 */
	@Override
	@SuppressWarnings("unchecked")
	public BasicLayoutDto getBasicLayout(final Integer trackerId) {
		// A null tracker id returns the shared EMPTY_LAYOUT and neither reads nor fills the cache.
		BasicLayoutDto result = EMPTY_LAYOUT;
		if (trackerId != null) {
			final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			final CacheModel cacheModel = sqlMap.getCacheModel("TrackerLayout.basic-tracker-layout-cache");
			final CacheKey cacheKey = getCacheKey("getBasicLayout", trackerId);
			// The cached layouts are shared between callers, which is why every field in them is
			// wrapped read-only or linked.
			result = (BasicLayoutDto) cacheModel.getObject(cacheKey);
			if (result == null) {
				final TrackerDto tracker = new TrackerDto(trackerId, null);
				// This recursion walks up the template chain; every ancestor's layout is built and
				// cached before this tracker's.
				final BasicLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(trackerId));
				// The template is compared by identity with EMPTY_LAYOUT, so a tracker without a
				// template gets a null template here.
				final BasicLayoutDto dfltTemplate = (template == EMPTY_LAYOUT ? null : template);
				List<TrackerLayoutLabelDto> found = findListById("findTrackerLayout", trackerId);
				if (found != null && found.size() > 0) {
					final List<TrackerLayoutLabelDto> toCompile = new ArrayList<TrackerLayoutLabelDto>(Math.min(8, found.size()));
					// With a template, the list starts as a copy of all template fields; the
					// tracker's own rows then replace or extend them.
					final List<TrackerLayoutLabelDto> fields = (dfltTemplate != null ? new ArrayList<TrackerLayoutLabelDto>(dfltTemplate.getFields()) : new ArrayList<TrackerLayoutLabelDto>(
							found.size()));
					for (TrackerLayoutLabelDto field : found) {
						final Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
						field.setTracker(tracker);
						// The raw reference filters are detached here and set again below, either
						// merged with the template's filters or prepared on their own.
						field.setReferenceFilters(null);
						// The literal string "null" is the marker that overrides a template
						// formula with none, so it is never compiled.
						if (StringUtils.isNotBlank(field.getFormula()) && !"null".equals(field.getFormula())) {
							field.setCompiledFormula(new ValueExpressionFormula(field.getFormula()));
							toCompile.add(field);
						}
						// Any template field with the same id is removed first, so each field id
						// appears only once in the result.
						fields.remove(field);
						if (dfltTemplate != null) {
							TrackerLayoutLabelDto template_fld = dfltTemplate.getField(field.getId());
							if (template_fld != null) { // override the template's field with the tracker's version
								field.setReferenceFilters(importReferenceFilters(trackerId, field.getId(), referenceFilters, template_fld.getReferenceFilters()));
								// The linked label shows the tracker's overrides and falls back to
								// the template's values for the properties left null.
								fields.add(new LinkedLayoutLabelDto(field, template_fld));
								continue;
							}
						}
						field.setReferenceFilters(prepareReferenceFilters(trackerId, referenceFilters));
						fields.add(new ReadOnlyLayoutLabelDto(field));
					}
					// Inherited fields still point to the template's tracker; they are linked to a
					// proxy carrying this tracker id, and the list is sorted by offset because the
					// template and own fields were appended in separate runs.
					if (dfltTemplate != null) {
						final TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
						proxy.setTracker(tracker);
						for (final ListIterator<TrackerLayoutLabelDto> it = fields.listIterator(); it.hasNext();) { // chain the inherited fields to the proxy
							final TrackerLayoutLabelDto field = it.next();
							if (!IdentifiableDto.equals(tracker, field.getTracker())) {
								it.set(new LinkedLayoutLabelDto(proxy, field));
							}
						}
						Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());
					}
					// The formulas are compiled only after the result exists, so they can refer to
					// any field of the complete layout, the inherited ones included.
					result = new BasicLayoutDto(tracker, fields, buildFieldStatusConfig(trackerId, dfltTemplate));

					for (final TrackerLayoutLabelDto field : toCompile) {
						((ValueExpressionFormula) field.getCompiledFormula()).compile(result);
					}
				} else if (dfltTemplate != null) { // all the fields will be copied from the template (still unmodifiable layout)
					// A tracker without own rows inherits every field through a proxy carrying its
					// own id.
					final TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
					proxy.setTracker(tracker);
					final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(dfltTemplate.getFields().size());
					for (TrackerLayoutLabelDto field : dfltTemplate.getFields()) {
						fields.add(new LinkedLayoutLabelDto(proxy, field));
					}
					result = new BasicLayoutDto(tracker, fields, buildFieldStatusConfig(trackerId, dfltTemplate));
				} else { // tracker layout/config is not set, and no template
					// A tracker with neither rows nor a template still caches an empty layout, so
					// the query is not repeated.
					result = new BasicLayoutDto(tracker, Collections.<TrackerLayoutLabelDto> emptyList(), null);
				}
				// Every branch caches its result, the empty ones included.
				cacheModel.putObject(cacheKey, result);
			}
		}
		return result;
	}

	/**
	 * Returns an appropriate key for comparing TrackerFieldReferenceFilterDto's with.
	 * 
	 * @param trackerId
	 * @param fieldId
	 * @param refFilter
	 * @return
	 */
	private IdentifiableFieldValueDto getRefFilterKey(final Integer trackerId, final Integer fieldId, final ReferenceFilterDto refFilter) {
		// non-static filters are unique by tracker-id, fieldLabel-id, and ref id and reference type
		return new IdentifiableFieldValueDto(trackerId, fieldId, refFilter.getReference(), refFilter.getTypeId());
	}

	/**
	 * Strips the reference filters.
	 * 
	 * @param trackerId
	 * @param referenceFilters - should be a property of a field
	 * @return
	 */
	private Collection<? extends ReferenceFilterDto> prepareReferenceFilters(final Integer trackerId, final Collection<? extends ReferenceFilterDto> referenceFilters) {
		// An empty or null input returns an immutable empty list, never null.
		List<ReadOnlyReferenceFilterDto> result = Collections.emptyList();
		if (referenceFilters != null && referenceFilters.size() > 0) {
			result = new ArrayList<ReadOnlyReferenceFilterDto>(referenceFilters.size());
			for (ReferenceFilterDto referenceFilter : referenceFilters) {
				// The tracker id is written onto the caller's filter objects, so this changes the
				// collection passed in.
				referenceFilter.setId(trackerId); // set the original tracker-id
				// One static filter empties the whole result, including the filters added before
				// it in the iteration.
				if (referenceFilter.isStatic()) { // one static filter in the list, there will be no dynamic users
					result.clear();
					break;
				}
				// Deleted filters only matter as overrides against a template; without a template
				// they are dropped.
				if (!referenceFilter.isDeleted()) { // propagate undeleted filters
					result.add(new ReadOnlyReferenceFilterDto(referenceFilter));
				}
			}
			if (result.isEmpty()) {
				result = Collections.emptyList(); // save memory
			} else {
				result = Collections.unmodifiableList(result);
			}
		}
		return result;
	}

	/**
	 * Merge the tracker's reference filters with the template's ones.
	 * 
	 * @param referenceFilters
	 * @param templateFilters
	 * @return
	 */
	private Collection<? extends ReferenceFilterDto> importReferenceFilters(final Integer trackerId, final Integer fieldId,
			final Collection<? extends ReferenceFilterDto> referenceFilters,
			final Collection<? extends ReferenceFilterDto> templateFilters) {
		// The result stays null when the tracker has no filters of its own; the linked label then
		// takes the template's filters.
		Collection<? extends ReferenceFilterDto> result = null;

		if (referenceFilters != null && referenceFilters.size() > 0) {
			if (templateFilters != null && templateFilters.size() > 0) {
				// initialize with template filters
				final Map<IdentifiableFieldValueDto, ReferenceFilterDto> mergedFilters = new HashMap<IdentifiableFieldValueDto, ReferenceFilterDto>();
				for (final ReferenceFilterDto templateFilter : templateFilters) {
					mergedFilters.put(getRefFilterKey(trackerId, fieldId, templateFilter), templateFilter);
				}

				for (ReferenceFilterDto referenceFilter : referenceFilters) {
					final IdentifiableFieldValueDto key = getRefFilterKey(trackerId, fieldId, referenceFilter);
					// The tracker id is set after the key is built, so the key uses the tracker id
					// given to this method.
					referenceFilter.setId(trackerId); // set the original trackerId on the filter
					// A static filter clears everything, including the tracker's filters merged
					// before it, and ends the merge.
					if (referenceFilter.isStatic()) { // a static ref. filter is an override - the list will be static
						mergedFilters.clear(); // erase all filters inherited from the template
						break;
					}
					if (referenceFilter.isDeleted()) { // a deleted ref. filter is an override
						mergedFilters.remove(key); // remove it from the list
						continue;
					}

					// -- merge the filters of the TrackerFieldReferenceFilterDtos
					ReferenceFilterDto templateFilter = mergedFilters.remove(key); // the filters inherit the template only if they are not deleted
					if (templateFilter != null) {
						referenceFilter = new LinkedReferenceFilterDto(referenceFilter, templateFilter);
					} else {
						referenceFilter = new ReadOnlyReferenceFilterDto(referenceFilter);
					}
					mergedFilters.put(key, referenceFilter);
				}
				if (mergedFilters.isEmpty()) {
					result = Collections.emptyList();
				} else {
					// The merged filters come out in HashMap order, not in the order of either
					// input.
					result = Collections.unmodifiableList(new ArrayList<ReferenceFilterDto>(mergedFilters.values()));
				}
			} else {
				result = prepareReferenceFilters(trackerId, referenceFilters);
			}
		}
		return result;
	}

	/**
	 * Updates the reference filters of the tracker fields within 1 transaction.
	 * 
	 * @param trackerId
	 * @param fields
	 */
	@Override
	public void setReferenceFilters(final Integer trackerId, final Collection<TrackerLayoutLabelDto> fields) {
		// Nothing is done and no cache is cleared for a null tracker id or for a null or empty
		// field list.
		if (trackerId != null) {
			if (fields != null && fields.size() > 0) {
				doInTransaction(new TransactionCallback<Void>() {
					@Override
					public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
						final TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(trackerId));
						setReferenceFilters(sqlMap, trackerId, fields, template);
						return null;
					}
				});
				clearLayoutCaches(trackerId);
			}
		}
	}

	/**
	 * Updates the reference filters of the tracker fields. Assumes valid transaction.
	 * 
	 * @param sqlMap - 
	 * @param trackerId - updated tracker
	 * @param fields - updated original fields
	 * @param template - current template layout to compare
	 * @throws SQLException
	 */
	private void setReferenceFilters(final SqlMapClient sqlMap,
			final Integer trackerId,
			final Collection<TrackerLayoutLabelDto> fields,
			final TrackerLayoutDto template) throws SQLException {

		// An empty field list means no filters at all, so every filter row of the tracker is
		// deleted at the end.
		if (fields != null && fields.size() > 0) {
			// -- delete the existing reference filters of the reference fields of the request
			//    the remaining unmodified filters do not have to be copied over to the tracker, because they are inherited
			batch(sqlMap, 3, 100, "deleteTrackerFieldReferenceFilters", fields);

			final Set<Integer> fldIds = new HashSet<Integer>(fields.size()); // the updated/created user fields
			final Set<IdentifiableFieldValueDto> refKeys = new HashSet<IdentifiableFieldValueDto>(fields.size()); // the updated/created filters
			final Map<IdentifiableFieldValueDto, ReferenceFilterDto> referenceFilterMap = new HashMap<IdentifiableFieldValueDto, ReferenceFilterDto>(); // for merging
			final List<TrackerFieldReferenceFilterDto> checked = new ArrayList<TrackerFieldReferenceFilterDto>(fields.size()); // for flush
			for (final TrackerLayoutLabelDto field : fields) {
				// Only fields that allow reference configuration are handled, each id once; fldIds
				// ends up with just the fields that still need an override row.
				if (field != null && field.getId() != null && field.isReferenceFieldConfigurationAllowed() && fldIds.add(field.getId())) {
					final TrackerLayoutLabelDto templateField = (template != null ? template.getField(field.getId()) : null);

					// clear the referenceFilter cache
					referenceFilterMap.clear();

					// collect the existing ref. filters of a field, i.e. the template's, all deleted
					final Collection<? extends ReferenceFilterDto> templateFilters = (templateField != null ? templateField.getReferenceFilters() : null);
					if (templateFilters != null && templateFilters.size() > 0) {
						for (final ReferenceFilterDto templateFilter : templateFilters) {
							// Each template filter starts as a deleted override: a clone with flag
							// 1 and no filter. It is stored only if the request does not name it
							// again.
							final ReferenceFilterDto override = templateFilter.clone();
							override.setFlags(1);
							override.setFilter(null);
							referenceFilterMap.put(getRefFilterKey(trackerId, field.getId(), templateFilter), override);
						}
					}

					// update the stored filters with the new collection
					final Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
					if (referenceFilters != null && referenceFilters.size() > 0) {
						for (ReferenceFilterDto referenceFilter : referenceFilters) {
							if (referenceFilter != null) {
								if (referenceFilter.isStatic()) {
									// A static filter drops every dynamic override collected for
									// this field.
									referenceFilterMap.clear(); // clear out the override filters, it will be one static filter
									// With template filters, a placeholder filter with type 0 and
									// flag 2 is stored, so the template's dynamic filters are not
									// inherited. Without a template nothing is needed.
									if (templateFilters != null && templateFilters.size() > 0) {
										// a non-existing "null" filter as override of the ones present in the template
										referenceFilter = new ReferenceFilterDto();
										referenceFilter.setTypeId(0);
										referenceFilter.setFlags(2);
										referenceFilterMap.put(getRefFilterKey(trackerId, field.getId(), referenceFilter), referenceFilter);
									}
									break; // with one static filter there will be no dynamic users
								}

								// -- skip invalid dynamic filters
								final Integer typeId = referenceFilter.getTypeId();
								// A filter without a type id gets no key and is skipped.
								if (typeId != null) {

									// store the current check key for the deletion of unused reference filters
									final IdentifiableFieldValueDto key = getRefFilterKey(trackerId, field.getId(), referenceFilter);
									// The key set spans all fields, but the key contains the field
									// id, so only a repeated filter within one field is skipped.
									if (refKeys.add(key)) {
										final ReferenceFilterDto templateFilter = referenceFilterMap.remove(key);
										// The clone with flags 0 is then stripped by different()
										// of the properties equal to the template's filter.
										referenceFilter = referenceFilter.clone(); // create a temporary object with no flags set
										referenceFilter.setFlags(0);
										// A filter equal to the template's leaves its key absent,
										// so it is inherited and no row is written.
										if (templateFilter == null || different(referenceFilter, templateFilter)) {
											referenceFilterMap.put(key, referenceFilter);
										}
									}
								}
							}
						}
					}

					// -- copy the remaining real differences only
					if (referenceFilterMap.size() > 0) {
						for (ReferenceFilterDto referenceFilter : referenceFilterMap.values()) {
							checked.add(new TrackerFieldReferenceFilterDto(trackerId, field.getId(), referenceFilter));
						}
					} else { // no override needed
						// A field whose filters all equal the template's needs no config stub.
						fldIds.remove(field.getId());
					}
				}
			}
			if (checked.size() > 0) { // insert the non-deleted reference filters, which are different from the template's
				if (template != null) { // the tracker's reference filters differ from the template's ones
					// Under a template, the filter rows need a layout row for their field, so
					// stubs are created for the fields missing one.
					assureFieldConfigStubs(sqlMap, trackerId, fldIds);
				}

				// store the reference filter for the real diff
				batch(sqlMap, 1, checked.size(), "insertTrackerFieldReferenceFilter", checked);
			}
		} else {
			sqlMap.delete("deleteTrackerFieldsReferenceFilters", trackerId);
		}
	}

	/**
	 * Loads the status-dependent configuration; not inherited from the template.
	 * 
	 * @param trackerId
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> getFieldStatusConfig(final Integer trackerId) {
		// The result maps status id to field id to a partial label that carries only defaults or
		// permissions; the null status key holds the settings valid for any status.
		final Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(8);

		// add the default values
		List<TrackerLayoutLabelDto> fieldDflts = findListById("findTrackerFieldDefaults", trackerId);
		if (fieldDflts != null && fieldDflts.size() > 0) {
			for (TrackerLayoutLabelDto dflt : fieldDflts) {
				if (dflt != null && dflt.getId() != null) {
					// The default rows come first; the permission loop below then reuses the same
					// label objects.
					Map<Integer, TrackerLayoutLabelDto> status = result.get(dflt.getStatusId());
					if (status == null) {
						result.put(dflt.getStatusId(), status = new HashMap<Integer, TrackerLayoutLabelDto>());
					}
					status.put(dflt.getId(), dflt);
				}
			}
		}

		// add the field permissions
		final List<TrackerFieldAccessPermissionDto> fieldPerms = findListById("findTrackerFieldPermissions", trackerId);
		if (fieldPerms != null && fieldPerms.size() > 0) {
			for (final TrackerFieldAccessPermissionDto fieldPerm : fieldPerms) {
				if (fieldPerm != null && fieldPerm.getFieldId() != null && fieldPerm.getGranted() != null) {
					// For permission rows the type id is used as the status key.
					Map<Integer, TrackerLayoutLabelDto> status = result.get(fieldPerm.getTypeId());
					if (status == null) {
						result.put(fieldPerm.getTypeId(), status = new HashMap<Integer, TrackerLayoutLabelDto>());
					}
					TrackerLayoutLabelDto field = status.get(fieldPerm.getFieldId());
					if (field == null) {
						field = new TrackerLayoutLabelDto();
						field.setId(fieldPerm.getFieldId());
						field.setStatusId(fieldPerm.getTypeId());
						status.put(fieldPerm.getFieldId(), field);
					}
					Set<ReadOnlyAccessPermissionDto> perms = (Set) field.getAccessPermissions();
					// An empty permission set is replaced as well, because it may be an immutable
					// empty set.
					if (perms == null || perms.isEmpty()) {
						field.setAccessPermissions(perms = new HashSet<ReadOnlyAccessPermissionDto>());
					}
					perms.add(new ReadOnlyAccessPermissionDto(fieldPerm.getGranted()));
				}
			}
		}

		return result;
	}

	/**
	 * Builds the complete field status configuration for the tracker, modified by the template's one.
	 * 
	 * @param trackerId
	 * @param template
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> buildFieldStatusConfig(final Integer trackerId, final TrackerLayoutDto template) {
		// The tracker's own status config is loaded first and then layered over the template's.
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result = getFieldStatusConfig(trackerId);
		if (template != null && template.getDefaultsPerStatusAndField() != null && template.getDefaultsPerStatusAndField().size() > 0) { // modify the tracker's config
			final GroupHierarchy.Node trackerNode = trackerDao.getTrackerInHierarchy(trackerId);
			final GroupHierarchy.Node templateNode = trackerDao.getTrackerInHierarchy(template.getTracker().getId());
			RoleMapper roleMapper = null;
			// The role ids of a template in another project do not match this project's roles, so
			// a mapper translates them.
			if (IdentifiableDto.compareInteger(trackerNode.getProjectId(), templateNode.getProjectId()) != 0) { // map different role IDs
				roleMapper = new RoleMapper(trackerNode.getProjectId());
				roleMapper.preload(PersistenceUtils.createSingleItemList(templateNode.getProjectId()));
			}
			// Without role mapping and without own config, the template's map is returned as it
			// is, so it is shared with the template.
			if (roleMapper != null || result.size() > 0) { // OK, modify the template
				final Map<Integer, Map<Integer, TrackerLayoutLabelDto>> merged = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(8);

				// fill with the modified template's defaults
				for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : template.getDefaultsPerStatusAndField().entrySet()) {
					// Each status map is copied before mapping, so the cached template layout is
					// not changed.
					merged.put(status.getKey(), mapTemplatePermissions(new HashMap<Integer, TrackerLayoutLabelDto>(status.getValue()), roleMapper)); // don't modify the original set
				}

				for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : result.entrySet()) { // update with our data
					Map<Integer, TrackerLayoutLabelDto> fields = merged.get(status.getKey());
					if (fields == null) {
						merged.put(status.getKey(), fields = new HashMap<Integer, TrackerLayoutLabelDto>());
					}
					for (Map.Entry<Integer, TrackerLayoutLabelDto> entry : status.getValue().entrySet()) {
						TrackerLayoutLabelDto field = entry.getValue();
						Set<AccessPermissionDto> perms = (Set) field.getAccessPermissions();
						TrackerLayoutLabelDto templateFld = fields.get(entry.getKey());
						if (templateFld != null) { // inheritable config
							if (perms != null && perms.size() > 0) {
								Collection<? extends AccessPermissionDto> templatePerms = templateFld.getAccessPermissions();
								if (templatePerms != null && templatePerms.size() > 0) {
									// Own and template permissions are unioned into the tracker's
									// own set before it is frozen.
									perms.addAll(templatePerms);
								}
								perms = Collections.unmodifiableSet(perms);
							} else {
								// No own permission leaves the permissions null, so the linked
								// label falls back to the template's.
								perms = null;
							}
							field.setAccessPermissions(perms);
							field = new LinkedLayoutLabelDto(field, templateFld);
						} else { // tracker-only status-field config
							if (perms != null && perms.size() > 0) {
								perms = Collections.unmodifiableSet(perms);
							} else {
								// Tracker-only entries get an empty set rather than null, because
								// there is no template to fall back to.
								perms = Collections.emptySet();
							}
							field.setAccessPermissions(perms);
							field = new ReadOnlyLayoutLabelDto(field);
						}
						fields.put(entry.getKey(), field);
					}
				}
				result = merged;
			} else { // nothing to modify: use the template's config
				result = template.getDefaultsPerStatusAndField();
			}
		} else if (result.size() > 0) { // unmodifiable config
			// Without a template, each entry is frozen and wrapped read-only in place.
			for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : result.entrySet()) {
				for (Map.Entry<Integer, TrackerLayoutLabelDto> entry : status.getValue().entrySet()) {
					TrackerLayoutLabelDto field = entry.getValue();
					Set<AccessPermissionDto> perms = (Set) field.getAccessPermissions();
					if (perms != null && perms.size() > 0) {
						perms = Collections.unmodifiableSet(perms);
					} else {
						perms = Collections.emptySet();
					}
					field.setAccessPermissions(perms);
					entry.setValue(new ReadOnlyLayoutLabelDto(field));
				}
			}
		}
		return result;
	}

	/**
	 * Maps the template's status config's permissions. The user may have no rights on a field at all.
	 * 
	 * @param fields - the template's statuses (copied)
	 * @param roleMapper - role mapper
	 */
	protected Map<Integer, TrackerLayoutLabelDto> mapTemplatePermissions(Map<Integer, TrackerLayoutLabelDto> fields, RoleMapper roleMapper) {
		// Nothing is mapped without a role mapper; the template's map is returned as given.
		if (fields != null && roleMapper != null) {
			for (Map.Entry<Integer, TrackerLayoutLabelDto> entry : fields.entrySet()) {
				TrackerLayoutLabelDto field = entry.getValue();
				Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
				if (perms != null && perms.size() > 0) {
					Set<AccessPermissionDto> mappedPerms = new HashSet<AccessPermissionDto>(perms.size());
					boolean mapped = false;
					for (AccessPermissionDto perm : perms) {
						// Permissions without a role id are kept unchanged; only role permissions
						// go through the mapper.
						if (perm.getRoleId() != null) {
							RoleDto role = roleMapper.getRole(perm.getRoleId());
							// A role with no counterpart in the target project is dropped, so the
							// field may end up with no permission for it.
							if (role != null) {
								mappedPerms.add(new ReadOnlyAccessPermissionDto(role.getId(), null, perm.getAccess()));
							}
							mapped = true;
						} else {
							mappedPerms.add(perm);
						}
					}
					if (mapped) { // but don't modify the template's permissions
						if (mappedPerms.isEmpty()) {
							mappedPerms = Collections.emptySet();
						} else {
							mappedPerms = Collections.unmodifiableSet(mappedPerms);
						}
						// The overlay label carries only the mapped permissions; every other
						// property still comes from the template field.
						final TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto(); // override only the role-specific permissions
						overlay.setAccessPermissions(mappedPerms);
						entry.setValue(new LinkedLayoutLabelDto(overlay, field));
					}
				}
			}
		}
		return fields;
	}

	/**
	 * Returns the fields referring to given tracker.
	 * 
	 * @param trackerId - the referred tracker or template id
	 * @param fieldId - the referring field's id or null
	 * @return the referring fields and trackers
	 */
	@Override
	public List<TrackerFieldReferenceFilterDto> findReferringTrackerFields(final Integer trackerId, final Integer fieldId) {
		// An unknown tracker id returns an empty list without a query.
		List<TrackerFieldReferenceFilterDto> result = Collections.emptyList();
		final TrackerDto tracker = trackerDao.findById(trackerId);
		if (tracker != null) {
			final Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("trackerId", tracker.getId());
			params.put("projectId", tracker.getProject().getId());
			// The tracker type is passed both as an id string and as a name.
			params.put("trackerTypeId", tracker.getType().getId().toString());
			params.put("trackerTypeName", tracker.getType().getName());
			params.put("fieldId", fieldId);
			result = findList("findReferringTrackerFields", params);
		}
		return result;
	}

	/**
	 * Returns the fields referencing (link-able) for the given tracker.
	 * 
	 * @param trackerId - the referring tracker's id
	 * @return { labelName => { reference-Field-Id => [referringTrackerId1, ...] } }
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Map<Integer, List<Integer>>> findReferencingFields(final Integer trackerId) {
		// A null tracker id returns an immutable empty map.
		Map<String, Map<Integer, List<Integer>>> result = Collections.emptyMap();
		if (trackerId != null) {
			final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			final CacheModel cacheModel = sqlMap.getCacheModel("TrackerLayout.basic-tracker-layout-cache");
			final CacheKey cacheKey = getCacheKey("referencingFields", trackerId);
			// The result is cached in the layout cache under its own key, so clearing that cache
			// also drops it.
			if ((result = (Map<String, Map<Integer, List<Integer>>>) cacheModel.getObject(cacheKey)) == null) {
				final List<TrackerFieldReferenceFilterDto> refFields = findReferringTrackerFields(trackerId, null);
				if (refFields != null && refFields.size() > 0) {
					final ReferenceDto<TrackerDto> tracker = ReferenceDto.of(trackerDao.findById(trackerId));
					final ReferenceDto<ProjectDto> project = ReferenceDto.of(tracker.getDto().getProject());
					final GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
					// A TreeMap keeps the field labels sorted in the result.
					result = new TreeMap<String, Map<Integer, List<Integer>>>();

					for (final TrackerFieldReferenceFilterDto refField : refFields) {
						final ReferenceFieldPropagator propagator = new ReferenceFieldPropagator(project, tracker, refField.getFieldId(), result);
						final GroupHierarchy.Node node = hierarchy.getNode(refField.getId());
						// A referring field defined in a template also applies to every tracker
						// below it, so the hierarchy is walked downwards from there.
						if (node != null) { // iterate through all objects what may refer to trackerId
							node.traverseDown(propagator, true);
						} else { // not in the hierarchy: check the tracker itself
							propagator.check(refField.getId());
						}
					}

					// set the immutable result
					for (final Map.Entry<String, Map<Integer, List<Integer>>> entry : result.entrySet()) {
						Map<Integer, List<Integer>> trackerFields = entry.getValue();
						if (trackerFields != null && !trackerFields.isEmpty()) {
							for (final Map.Entry<Integer, List<Integer>> field : trackerFields.entrySet()) {
								List<Integer> trackerIds = field.getValue();
								if (trackerIds != null && !trackerIds.isEmpty()) {
									trackerIds = Collections.unmodifiableList(trackerIds);
								} else {
									trackerIds = Collections.emptyList();
								}
								field.setValue(trackerIds);
							}
							trackerFields = Collections.unmodifiableMap(trackerFields);
						} else {
							trackerFields = Collections.emptyMap();
						}
						entry.setValue(trackerFields);
					}
					result = Collections.unmodifiableMap(result);
				} else {
					// An empty map is also cached, so trackers nobody refers to are not queried
					// again.
					result = Collections.emptyMap();
				}
				cacheModel.putObject(cacheKey, result);
			}
		}
		return result;
	}

	/**
	 * Loads the necessary connection fields for given trackers at once.
	 * 
	 * @param trackers - trackers or tracker-id
	 * @return { label => { reference-field-id => [referring-tracker-id, ...] } }
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Map<Integer, List<Integer>>> findReferencingFields(final Collection<?> trackers) {
		Map<String, Map<Integer, List<Integer>>> result = Collections.emptyMap();
		// The collection may hold trackers or plain ids; grabIds turns both into ids.
		final List<Integer> trackerIds = PersistenceUtils.grabIds(new Collection[] { trackers });
		if (trackerIds != null && trackerIds.size() > 0) {
			// With one tracker the cached map is returned directly; only several trackers need
			// merging.
			if (trackerIds.size() > 1) { // list or group the referencing fields
				final Map<String, Map<Integer, Set<Integer>>> mergedRefFields = new HashMap<String, Map<Integer, Set<Integer>>>();
				for (final Integer trackerId : trackerIds) { // collect the referencing fields for each tracker
					final Map<String, Map<Integer, List<Integer>>> refFieldsPerTracker = findReferencingFields(trackerId);
					if (refFieldsPerTracker != null && refFieldsPerTracker.size() > 0) {
						for (final Map.Entry<String, Map<Integer, List<Integer>>> refFieldPerTracker : refFieldsPerTracker.entrySet()) { // merge {reference-field-id => trackerId[]}
							Map<Integer, Set<Integer>> trackersPerFieldId = mergedRefFields.get(refFieldPerTracker.getKey());
							if (trackersPerFieldId == null) {
								mergedRefFields.put(refFieldPerTracker.getKey(), trackersPerFieldId = new HashMap<Integer, Set<Integer>>());
							}
							if (refFieldPerTracker.getValue() != null) {
								for (final Map.Entry<Integer, List<Integer>> trackerGroup : refFieldPerTracker.getValue().entrySet()) {
									Set<Integer> mergedTrackers = trackersPerFieldId.get(trackerGroup.getKey());
									if (mergedTrackers == null) {
										// TreeSets remove duplicate tracker ids across the input
										// trackers and keep them ascending.
										trackersPerFieldId.put(trackerGroup.getKey(), mergedTrackers = new TreeSet<Integer>());
									}
									mergedTrackers.addAll(trackerGroup.getValue());
								}
							}
						}
					}
				}
				if (mergedRefFields.size() > 0) {
					// Unlike the single-tracker result, this merged map is a new mutable HashMap
					// and is not cached.
					result = new HashMap<String, Map<Integer, List<Integer>>>(mergedRefFields.size());
					for (final Map.Entry<String, Map<Integer, Set<Integer>>> mergedRefField : mergedRefFields.entrySet()) {
						final Map<Integer, List<Integer>> trackerGroups = new HashMap<Integer, List<Integer>>(mergedRefField.getValue().size());
						for (final Map.Entry<Integer, Set<Integer>> trackerGroup : mergedRefField.getValue().entrySet()) {
							trackerGroups.put(trackerGroup.getKey(), new ArrayList<Integer>(trackerGroup.getValue()));
						}
						result.put(mergedRefField.getKey(), trackerGroups);
					}
				}
			} else { // get the referencing fields of just 1 tracker
				result = findReferencingFields(trackerIds.get(0));
			}
		}
		return result;
	}

	/**
	 * Returns the possible issue fields which may refer to the given item.
	 * 
	 * @param user
	 * @param trackerId - its id is needed for creating the cache key
	 * @param references - a subset of the selected list {label-name}
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public TrackerLayoutDto getReferringIssuesLayout(final UserDto user, final Integer trackerId, final Set<String> references) {
		TrackerLayoutDto result = EMPTY_LAYOUT;
		// An empty reference set returns EMPTY_LAYOUT, while null means all references.
		if (trackerId != null && (references == null || references.size() > 0)) { // select the referencing fields
			final Map<String, Map<Integer, List<Integer>>> referenceFields = findReferencingFields(trackerId);
			if (referenceFields != null && referenceFields.size() > 0) { // collect the union of the possible trackers
				final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
				final CacheModel cacheModel = sqlMap.getCacheModel("TrackerLayout.basic-tracker-layout-cache");
				final CacheKey cacheKey = getCacheKey("referringIssuesLayout", trackerId);
				// The user id is part of the key, with 0 for no user, so different users get
				// separately cached layouts.
				cacheKey.update((user != null ? user.getId() : Integer.valueOf(0))); // the requesting user may vary the result
				// The key also covers the chosen reference names, with an empty set standing for
				// null.
				cacheKey.update((references != null ? references : Collections.<String> emptySet()));
				if ((result = (TrackerLayoutDto) cacheModel.getObject(cacheKey)) == null) {
					final Set<Integer> trackerIds = new TreeSet<Integer>();
					for (final Map.Entry<String, Map<Integer, List<Integer>>> referenceField : referenceFields.entrySet()) {
						if (references == null || references.contains(referenceField.getKey())) {
							for (List<Integer> trackerIdsPerField : referenceField.getValue().values()) {
								trackerIds.addAll(trackerIdsPerField);
							}
						}
					}
					// The result is the union layout of every tracker that may refer through the
					// selected labels.
					result = getMultiLayout(user, trackerIds);
					cacheModel.putObject(cacheKey, result);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a union of tracker layouts.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TrackerLayoutDto getMultiLayout(final UserDto user, final Collection<?> trackers) {
		TrackerLayoutDto result = EMPTY_LAYOUT;
		final List<Integer> trackerIds = PersistenceUtils.grabIds(new Collection[] { trackers });
		if (trackerIds != null && trackerIds.size() > 0) {
			final Map<Integer, Map<Integer, TrackerLayoutLabelDto>> fieldMap = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(64); // field_id => {tracker_id => TrackerLayoutLabelDto}
			final Map<String, Integer> customMap = new HashMap<String, Integer>(); // field_name => field_id for tracker-specific fields
			// These ids are put in with a null tracker map, so they appear in the result even when
			// no tracker has them.
			final int[] locationFields = { 72, 73, 78 };
			for (final int fieldId : locationFields) { // the location pseudo fields
				fieldMap.put(fieldId, null);
			}

			// preload the trackers
			final EntityCache cache = EntityCache.getInstance(user);
			// Loading all trackers at once avoids one lookup per tracker below.
			cache.load(EntityCache.TRACKER_TYPE, trackerIds);

			for (Integer trackerId : trackerIds) {
				final TrackerLayoutDto layout = getStatusLayout(user, trackerId, null);
				for (final TrackerLayoutLabelDto field : layout.getFields()) {
					Integer fieldId = field.getId();
					// Fields in the pseudo field set are left out of the per-tracker mapping.
					if (!TrackerLayoutLabelDto.pseudoFields.contains(fieldId)) {
						// Mappable fields are merged by label: the first tracker to use a label
						// decides the id, so equally named fields of other trackers share it.
						if (!TrackerLayoutLabelDto.notMapableFields.contains(fieldId) && (fieldId = customMap.get(field.getLabel())) == null) {
							customMap.put(field.getLabel(), fieldId = field.getId()); // the first field with this name gives the id
						}

						Map<Integer, TrackerLayoutLabelDto> trackerFields = fieldMap.get(fieldId);
						if (trackerFields == null) {
							// A LinkedHashMap keeps the trackers in the order they were given.
							fieldMap.put(fieldId, trackerFields = new LinkedHashMap<Integer, TrackerLayoutLabelDto>(trackerIds.size()));
						}
						trackerFields.put(trackerId, field);
					}
				}
			}

			final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(fieldMap.size());
			for (final Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> entry : fieldMap.entrySet()) {
				TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(entry.getKey());
				// Only the three seeded ids get fixed offsets and read permission here; their
				// value stays null unless a tracker also had them.
				switch (field.getId()) { // add general properties for the pseudo-fields
					case 72:
						field.setOffset(0);
						field.setAccessPermissions(READ_PERMISSION);
						field.setListable(Boolean.TRUE);
						break;
					case 73:
						field.setOffset(0);
						field.setAccessPermissions(READ_PERMISSION);
						field.setListable(Boolean.TRUE);
						break;
					case 78:
						field.setLabel("Reference");
						field.setOffset(500);
						field.setAccessPermissions(READ_PERMISSION);
						field.setListable(Boolean.TRUE);
						break;
					default:
						break;
				}
				if (entry.getValue() != null) {
					// Fields seen on at least one tracker are wrapped with their per-tracker
					// versions.
					field = new MultiTrackerFieldDto(field, entry.getValue());
				}
				fields.add(field);
			}
			// The fields come out of a HashMap, so the sort by offset sets the final order.
			Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());
			result = new ReadOnlyLayoutDto(null, fields, null);
		}
		return result;
	}

	/**
	 * Copies (well, clones) the layout of the fromTracker to the toTracker.
	 * 
	 * @param fromTrackerId
	 * @param toTrackerId
	 */
	@Override
	public void copyLayoutData(final Integer toTrackerId,
			final Integer fromTrackerId,
			final TrackerLayoutDto layoutParam,
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> choicesParam,
			final Collection<TrackerLayoutLabelDto> permissions) {
		log.info("Copy choice and status values from tracker-id: " + fromTrackerId + " to tracker-id: " + toTrackerId);
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// delete existing data
				final TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(toTrackerId));
				// Every layout-related row of the target is removed first, so the copy starts from
				// nothing.
				sqlMap.delete("deleteTrackerStatusOptions", toTrackerId);
				sqlMap.delete("deleteTrackerChoiceOptions", toTrackerId);
				sqlMap.delete("deleteTrackerFieldDefaults", toTrackerId);
				sqlMap.delete("deleteTrackerLayoutPermissions", toTrackerId);
				sqlMap.delete("deleteTrackerFieldsReferenceFilters", toTrackerId);
				sqlMap.delete("deleteTrackerLayoutConfigValues", toTrackerId);
				sqlMap.delete("deleteTrackerLayout", toTrackerId);

				// copy the layout
				final Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", toTrackerId);
				params.put("fromTrackerId", fromTrackerId);
				TrackerLayoutDto layout = layoutParam;
				// A source tracker that has a template is copied through its resolved layout,
				// because its own rows hold only differences and would lose the inherited part.
				if (layout == null && trackerDao.getNextTemplateId(fromTrackerId) != null) {
					layout = getBasicLayout(fromTrackerId);
				}
				// With no layout given and no source template, the rows are copied in SQL.
				if (layout == null) { // use copyXXX statements
					sqlMap.insert("copyTrackerLayout", params);
					sqlMap.insert("copyTrackerLayoutConfigValues", params);
					sqlMap.insert("copyTrackerFieldReferenceFilters", params);
					sqlMap.insert("copyTrackerFieldDefaults", params);
				} else { // use the layout DTO
					setFieldLayout(sqlMap, toTrackerId, layout.getFields(), true, template);
					setReferenceFilters(sqlMap, toTrackerId, layout.getFields(), template);

					// copy the defaults
					final List<TrackerLayoutLabelDto> defaults = new ArrayList<TrackerLayoutLabelDto>(40);
					if (layout.getFields() != null) {
						for (TrackerLayoutLabelDto fld : layout.getFields()) {
							// A field is passed on as a default when it has a default value, the
							// required flag, a filter or any flags; the status defaults are
							// appended after them.
							if (StringUtils.isNotBlank(fld.getDefaultValue()) || Boolean.TRUE.equals(fld.getRequired()) || StringUtils.isNotBlank(fld.getFilter())
									|| fld.getFlags() != null) {
								defaults.add(fld);
							}
						}
					}
					if (layout.getDefaultsPerStatusAndField() != null) {
						for (Map<Integer, TrackerLayoutLabelDto> fieldDefaults : layout.getDefaultsPerStatusAndField().values()) {
							defaults.addAll(fieldDefaults.values());
						}
					}
					setDefaultValues(sqlMap, toTrackerId, defaults);
				}

				// The permissions are written after the layout, so the field stubs they may need
				// already exist.
				if (permissions != null && permissions.size() > 0) {
					setPermissions(sqlMap, toTrackerId, permissions);
				}

				// copy choice values
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = choicesParam;
				// The choices follow the same rule as the layout: an inherited source is copied
				// from its resolved option map.
				if (choices == null && trackerDao.getNextTemplateId(fromTrackerId) != null) {
					choices = getTrackerChoiceOptions(new TrackerDto(fromTrackerId, null));
				}
				if (choices == null) {
					sqlMap.insert("insertTrackerStatusChoiceOptionsFromTracker", params);
					sqlMap.insert("insertTrackerChoiceOptionsFromTracker", params);
				} else {
					final TrackerDto tracker = new TrackerDto(toTrackerId, null);
					final List<TrackerChoiceOptionDto> choiceValues = new ArrayList<TrackerChoiceOptionDto>(32);
					// The choice rows need a layout row for their field, so stubs are created
					// first for every field id in the map.
					assureFieldConfigStubs(sqlMap, toTrackerId, choices.keySet());
					for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> choiceField : choices.entrySet()) {
						if (!choiceField.getValue().isEmpty()) {
							for (Map.Entry<Object, TrackerChoiceOptionDto> choiceValue : choiceField.getValue().entrySet()) {
								// The option maps also hold lower-case name keys for the same
								// options; only the Integer keys are copied, so each option goes
								// in once.
								if (choiceValue.getKey() instanceof Integer && choiceValue.getValue() != null) {
									TrackerChoiceOptionDto option = choiceValue.getValue().clone();
									option.setTracker(tracker);
									choiceValues.add(option);
								}
							}
							// Label id 7 goes to the status option statements; all other fields go
							// to the choice option statements.
							if (choiceField.getKey().intValue() == 7) { // create the status options
								batch(sqlMap, 1, choiceValues.size(), "createTrackerStatusChoiceOption", choiceValues);
							} else {
								batch(sqlMap, 1, choiceValues.size(), "createTrackerChoiceOption", choiceValues);
							}
							// The list is reused per field and is cleared after each field's
							// batch.
							choiceValues.clear();
						}
					}
				}
				return null;
			}
		});
		clearLayoutCaches(toTrackerId);
	}

	/**
	 * Set the choice values for the field.
	 * 
	 * @param field - the layout TrackerLayoutLabelDto of the tracker field
	 * @param choices - the possible choices to set, unmodified
	 */
	@Override
	public void setTrackerFieldChoices(final TrackerLayoutLabelDto field, final Collection<? extends TrackerChoiceOptionDto> choices) {
		// Only choice fields with a tracker id and a field id are handled; anything else does
		// nothing and clears no cache.
		if (field != null && field.getTrackerId() != null && field.getId() != null && field.isChoiceField()) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					boolean statusOptions = (field.getId().intValue() == 7);
					// For label id 7 all status options of the tracker are deleted; for other
					// fields only that field's options are deleted.
					if (statusOptions) { // delete all options, they will be re-added
						sqlMap.delete("deleteTrackerStatusOptions", field.getTrackerId());
					} else {
						sqlMap.delete("deleteFieldChoiceOptions", field);
					}
					if (choices != null && choices.size() > 0) {
						int maxId = 0;
						// The template options found here are what the new options are compared
						// against; each is stored only if it differs.
						final TrackerDto parent = trackerDao.findById(trackerDao.getNextTemplateId(field.getTrackerId()));

						// find the existing choice values
						Map<Object, TrackerChoiceOptionDto> template = getTrackerChoiceOptions(parent).get(field.getId());
						if (template != null) {
							for (Object key : template.keySet()) {
								if (key instanceof Integer) {
									// New option ids start above the highest template option id,
									// so they cannot take an inherited id.
									maxId = Math.max(maxId, (Integer) key);
								}
							}
						} else {
							template = Collections.emptyMap();
						}

						// check the modifications of the options
						final List<TrackerChoiceOptionDto> checked = new ArrayList<TrackerChoiceOptionDto>(choices.size());
						for (TrackerChoiceOptionDto choice : choices) {
							if (choice != null && StringUtils.isNotBlank(choice.getName())) {
								if (statusOptions && !(choice instanceof TrackerStatusOptionDto)) {
									choice = new TrackerStatusOptionDto(choice, null);
								} else {
									// Each option is cloned, so the truncation and the id
									// assignment below do not change the caller's objects.
									choice = choice.clone(); // a copy, safe to modify
								}
								choice.setName(PersistenceUtils.truncateString(choice.getName(), 255));
								// An option equal to the template's is not stored and so stays
								// inherited.
								if (different(choice, template.get(choice.getId()))) {
									if (choice.getId() != null) {
										// A caller-supplied id also raises maxId, so the generated
										// ids come after it.
										maxId = Math.max(maxId, choice.getId());
									}
									checked.add(choice);
								}
							}
						}
						if (checked.size() > 0) {
							// insert the created and the status options (which all options have been deleted)
							for (TrackerChoiceOptionDto choice : checked) {
								choice.setTracker(field.getTracker());
								choice.setLabelId(field.getId()); // set the real id (maybe undefined)
								if (choice.getId() == null) {
									// For example, with maxId 5 two new options get ids 6 and 7.
									maxId++; // a new choice value
									choice.setId(maxId);
								}
							}
							if (statusOptions) {
								batch(sqlMap, 1, checked.size(), "createTrackerStatusChoiceOption", checked);
							} else {
								// A config stub is made only when the tracker has a template.
								if (parent != null) { // set field config only of a tracker
									assureFieldConfigStubs(sqlMap, field.getTracker().getId(), PersistenceUtils.createSingleItemList(field.getId()));
								}
								batch(sqlMap, 1, checked.size(), "createTrackerChoiceOption", checked);
							}
						}
					}
					return null;
				}
			});
			clearLayoutCaches(field.getTrackerId());
		}
	}

	/**
	 * Updates the the choice option names and status styles.
	 */
	@Override
	public void setChoiceOptions(final Collection<? extends TrackerChoiceOptionDto> trackerItemChoiceOptions) {
		if (trackerItemChoiceOptions != null && !trackerItemChoiceOptions.isEmpty()) {
			final List<TrackerChoiceOptionDto> checked = new ArrayList<TrackerChoiceOptionDto>(trackerItemChoiceOptions.size());
			final Map<Integer, Set<Integer>> trackerChoiceFields = new HashMap<Integer, Set<Integer>>(4); // tracker_id => [choice_field_id,...]
			// Each tracker loads its next choice ids once, lazily, on its first new option.
			final Map<Integer, Map<Integer, Integer>> nextChoiceIdPerTrackerAndLabel = new HashMap<Integer, Map<Integer, Integer>>(4); // tracker_id => {field_id => ++max_choice_id,...}

			for (TrackerChoiceOptionDto opt : trackerItemChoiceOptions) {
				if (opt != null && opt.getTracker() != null && opt.getTracker().getId() != null && opt.getLabelId() != null) {
					// A name that ends up null marks the option for deletion further down.
					opt.setName(PersistenceUtils.truncateString(opt.getName(), 255));
					if (opt.getName() != null) {
						// Non-status fields are collected for config stubs; an option for label id
						// 7 is only wrapped as a status option when it is not one already.
						if (opt.getLabelId().intValue() != 7) {
							Set<Integer> choiceFields = trackerChoiceFields.get(opt.getTracker().getId());
							if (choiceFields == null) {
								trackerChoiceFields.put(opt.getTracker().getId(), choiceFields = new TreeSet<Integer>());
							}
							choiceFields.add(opt.getLabelId());
						} else if (!(opt instanceof TrackerStatusOptionDto)) {
							opt = new TrackerStatusOptionDto(opt, null);
						}

						if (opt.getId() == null) { // assign a next value /per label/ for the new options
							Map<Integer, Integer> nextChoiceIdPerLabel = nextChoiceIdPerTrackerAndLabel.get(opt.getTracker().getId());
							if (nextChoiceIdPerLabel == null) {
								nextChoiceIdPerTrackerAndLabel.put(opt.getTracker().getId(), nextChoiceIdPerLabel = new HashMap<Integer, Integer>(16));
								// The next ids are searched over the tracker and its templates, so
								// a new id does not clash with an inherited option.
								List<TrackerChoiceOptionDto> nextChoiceIds = findListByIds("findNextChoiceIds", trackerDao.getTemplateTrackerIds(opt.getTracker().getId()));
								if (nextChoiceIds != null && !nextChoiceIds.isEmpty()) {
									for (TrackerChoiceOptionDto nextChoiceId : nextChoiceIds) {
										nextChoiceIdPerLabel.put(nextChoiceId.getLabelId(), nextChoiceId.getId());
									}
								}
							}
							Integer nextId = nextChoiceIdPerLabel.get(opt.getLabelId());
							// A field without a stored id starts at 1 and its next option gets 2.
							if (nextId == null) {
								opt.setId(1);
								nextChoiceIdPerLabel.put(opt.getLabelId(), 2);
							} else {
								opt.setId(nextId);
								nextChoiceIdPerLabel.put(opt.getLabelId(), nextId + 1);
							}
						}
						checked.add(opt);
					} else {
						// An option without a name and without an id has no row to delete, so it
						// is dropped.
						if (opt.getId() != null) { // an existing option without name will be deleted
							checked.add(opt);
						}
					}
				}
			}
			if (!checked.isEmpty()) {
				doInTransaction(new TransactionCallback() {
					@Override
					public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
						// ID and NAME are already prepared
						for (final Map.Entry<Integer, Set<Integer>> choiceFields : trackerChoiceFields.entrySet()) {
							assureFieldConfigStubs(sqlMap, choiceFields.getKey(), choiceFields.getValue());
						}
						for (TrackerChoiceOptionDto opt : checked) {
							boolean statusOptions = (opt.getLabelId().intValue() == 7);
							String createId = (statusOptions ? "createTrackerStatusChoiceOption" : "createTrackerChoiceOption");
							String deleteId = (statusOptions ? "deleteTrackerStatusChoiceOption" : "deleteTrackerChoiceOption");
							String updateId = (statusOptions ? "updateTrackerStatusChoiceOption" : "updateTrackerChoiceOption");
							if (opt.getName() != null) {
								// An update that touches no row means the option is new and is
								// inserted; a duplicate is never created.
								if (sqlMap.update(updateId, opt) == 0) { // not existing yet: insert it
									sqlMap.insert(createId, opt);
								}
							} else {
								sqlMap.delete(deleteId, opt);
							}
						}
						return null;
					}
				});
				// Every tracker with a changed option is cleared, the status options included.
				final Set<Integer> changedTrackerIds = new HashSet<Integer>();
				for (TrackerChoiceOptionDto opt : checked) {
					changedTrackerIds.add(opt.getTracker().getId());
				}
				clearLayoutCaches(changedTrackerIds);
			}
		}
	}

	/**
	 * Deletes all choice values of the tracker.
	 */
	@Override
	public void deleteChoiceOptionsByTracker(final Integer trackerId) {
		super.delete("deleteTrackerChoiceOptions", trackerId);
		clearLayoutCaches(trackerId);
	}

	/**
	 * Returns all the choice options of a tracker's defined choice fields.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(final TrackerDto tracker) {
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();
		if (tracker != null && tracker.getId() != null) {
			final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			final CacheModel cacheModel = sqlMap.getCacheModel("TrackerChoiceOption.project-tracker-choice-options-cache");
			final CacheKey cacheKey = getCacheKey("getTrackerChoiceOptions", tracker.getId());
			// Each map holds every option twice, under its Integer id and under its lower-case
			// name; the readers filter on Integer keys to list them once.
			result = (Map<Integer, Map<Object, TrackerChoiceOptionDto>>) cacheModel.getObject(cacheKey);
			if (result == null) {
				// load the super-templates' choice options as well...
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> template = Collections.emptyMap();

				final Integer templateTrackerId = trackerDao.getNextTemplateId(tracker.getId()); // get the template
				if (templateTrackerId != null) {
					// The template's map is resolved recursively and cached before this tracker's
					// options are layered over it.
					template = getTrackerChoiceOptions(new TrackerDto(templateTrackerId, null));
				}

				// load the existing values
				final List<TrackerChoiceOptionDto> choices = findListById("findTrackerChoiceOptions", tracker.getId());
				if (choices == null || choices.isEmpty()) { // values are inherited from the template
					// A tracker without own options shares the template's cached map instance.
					result = template;
				} else {
					result = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(template); // clone template's, we will override them by the non-deleted ones
					for (TrackerChoiceOptionDto choice : choices) {
						// existing, non-deleted option; set up the map of field_id[choice_id[value]]
						Map<Object, TrackerChoiceOptionDto> fieldChoices = result.get(choice.getLabelId());
						if (fieldChoices == null) { // the template has no such field
							result.put(choice.getLabelId(), fieldChoices = new HashMap<Object, TrackerChoiceOptionDto>());
						} else if (!(fieldChoices instanceof HashMap)) { // shallow copy, safe to modify
							result.put(choice.getLabelId(), fieldChoices = new HashMap<Object, TrackerChoiceOptionDto>(fieldChoices));
						}
						// add the specific choice value
						choice.setTracker(tracker);
						if (choice instanceof TrackerStatusOptionDto) {
							choice = new ReadOnlyStatusOptionDto((TrackerStatusOptionDto) choice);
						} else {
							choice = new ReadOnlyChoiceOptionDto(choice);
						}
						TrackerChoiceOptionDto overwritten = fieldChoices.put(choice.getId(), choice);
						if (overwritten != null && overwritten.getName() != null) {
							// When an own option replaces one with the same id, the old option's
							// name key is removed so it no longer resolves.
							fieldChoices.remove(overwritten.getName().toLowerCase());
						}
						if (choice.getName() != null) {
							if ((overwritten = fieldChoices.put(choice.getName().toLowerCase(), choice)) != null) {
								// The opposite case: an option that takes a name already in use
								// removes the older option's id entry.
								fieldChoices.remove(overwritten.getId());
							}
						}
					}

					// Only the maps copied above are HashMaps; the template maps that were not
					// touched are already ordered and frozen.
					for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : result.entrySet()) { // order the options by offset and name, and make them read-only
						if (entry.getValue() instanceof HashMap) {
							final List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>(entry.getValue().size());
							for (Map.Entry<Object, TrackerChoiceOptionDto> option : entry.getValue().entrySet()) {
								if (option.getKey() instanceof Integer) { // the name keys take the other half of the entries
									options.add(option.getValue());
								}
							}
							// Options are ordered by offset and then by name.
							Collections.sort(options, new Comparator<TrackerChoiceOptionDto>() {
								@Override
								public int compare(TrackerChoiceOptionDto option1, TrackerChoiceOptionDto option2) {
									int diff = IdentifiableDto.compareInteger(option1.getOffset(), option2.getOffset());
									if (diff == 0) {
										diff = NamedDto.compareNames(option1, option2);
									}
									return diff;
								}
							});
							final Map<Object, TrackerChoiceOptionDto> orderedMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(entry.getValue().size());
							for (final TrackerChoiceOptionDto option : options) {
								orderedMap.put(option.getId(), option);
								if (option.getName() != null) {
									orderedMap.put(option.getName().toLowerCase(), option);
								}
							}
							entry.setValue(Collections.unmodifiableMap(orderedMap));
						}
					}

					// set the immutable result
					result = Collections.unmodifiableMap(result);
				}
				cacheModel.putObject(cacheKey, result);
			}
		}

		return result;
	}

	/**
	 * Returns the possible status values of the tracker.
	 */
	@Override
	public List<TrackerChoiceOptionDto> findStatusOptionsByTracker(final Integer trackerId) {
		return findChoiceOptionsByTrackerAndLabel(trackerId, 7);
	}

	/**
	 * Gets all the choice options defined at the current tracker and its ancestors.
	 */
	@Override
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTracker(final Integer trackerId) {
		return findChoiceOptionsByTrackerAndLabel(trackerId, null);
	}

	/**
	 * Returns the tracker specific choice values of the tracker, of the given field or of all fields.
	 */
	@Override
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(final Integer trackerId, final Integer labelId) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (trackerId != null) {
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> allChoices = getTrackerChoiceOptions(new TrackerDto(trackerId, null));
			if (allChoices != null && !allChoices.isEmpty()) {
				if (labelId != null) {
					final Map<Object, TrackerChoiceOptionDto> labelChoices = allChoices.get(labelId);
					if (labelChoices != null && !labelChoices.isEmpty()) {
						// Half the size is used because each option has two keys.
						result = new ArrayList<TrackerChoiceOptionDto>(labelChoices.size() / 2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
							if (entry.getKey() instanceof Integer) {
								result.add(entry.getValue());
							}
						}
					}
				} else {
					result = new ArrayList<TrackerChoiceOptionDto>(allChoices.size() * 10);
					for (final Map<Object, TrackerChoiceOptionDto> labelChoices : allChoices.values()) {
						if (labelChoices != null && !labelChoices.isEmpty()) {
							for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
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
	 * Returns {@code true}, if the field is static enough.
	 * 
	 * @param field
	 * @return
	 */
	public static boolean isMapableChoiceField(final TrackerLayoutLabelDto field) {
		// User reference fields are excluded, even though they count as choice fields.
		return (field != null && field.isChoiceField() && !field.isUserReferenceField());
	}

	/**
	 * Prepares the field names and labels for mapping, ex. "Requirement Type1" => <anotherfieldid1>" or <existingfieldid> or "Requirement Type" =>
	 * <anotherexistingfieldid>
	 */
	@Override
	public Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getFieldMapping(final Integer trackerId, final TrackerLayoutDto oldLayout) {
		final TrackerLayoutDto newLayout = getBasicLayout(trackerId);
		Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = Collections.emptyMap();
		// A null old layout returns an empty mapping.
		if (oldLayout != null && newLayout != null) {
			fieldMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>();
			for (final TrackerLayoutLabelDto field : oldLayout.getFields()) {
				if (isMapableChoiceField(field)) {
					TrackerLayoutLabelDto newField = newLayout.getField(field.getId());
					// A foreign-key field maps by id alone; other fields need an equal label,
					// ignoring case, at the same id.
					if (newField != null && (field.isForeignKey() || NamedDto.compareStringIgnoreCase(field.getLabel(), newField.getLabel()) == 0)) { // built in field or the labels go along well
						fieldMapping.put(field, newField);
					} else { // check for similar field in new layout
						// The null entry records that the field needs mapping even if no label
						// matches.
						fieldMapping.put(field, null);
						for (final TrackerLayoutLabelDto check : newLayout.getFields()) {
							if (isMapableChoiceField(check) && NamedDto.compareStringIgnoreCase(field.getLabel(), check.getLabel()) == 0) {
								fieldMapping.put(field, check);
								break;
							}
						}
					}
				} else if (field.isUserDefined()) { // not choice
					final TrackerLayoutLabelDto newField = newLayout.getMatchingField(field);
					if (newField == null || !newField.getId().equals(field.getId())) { // the user defined field has got a different id
						// A user-defined field is listed only when it has no match or its match
						// has another id.
						fieldMapping.put(field, newField);
					}
				}
			}
			for (final Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping : fieldMapping.entrySet()) { // cross-link the new labels
				final TrackerLayoutLabelDto field = mapping.getKey();
				// A field left without a match, and not itself the target of another mapping,
				// falls back to the field with the same id.
				if (mapping.getValue() == null && !fieldMapping.containsValue(field)) {
					mapping.setValue(newLayout.getField(field.getId())); // may be a disabled field
				}
			}
		}
		return fieldMapping;
	}

	/**
	 * Returns the mapping of the choice values from oldChoices to the tracker's ones via fieldMapping.
	 * The old choice values missing at the tracker are created.
	 * 
	 * @param tracker - the tracker to map to
	 * @param fieldMapping - {old tracker field => tracker field}
	 * @param oldChoices - {old field id => {choice id or lower case name => TrackerChoiceOptionDto}}
	 * @return {tracker field id => {old choice id => new choice id}}
	 */
	@Override
	public Map<Integer, Map<Integer, Integer>> getChoiceValueMapping(final TrackerDto tracker,
			final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
		Map<Integer, Map<Integer, Integer>> valueMapping = Collections.emptyMap();
		if (tracker != null && fieldMapping != null && !fieldMapping.isEmpty() && oldChoices != null && !oldChoices.isEmpty()) {
			// map choice values, create all indexed values from the old tracker for the selected tracker
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> newChoices = getTrackerChoiceOptions(tracker);
			final List<TrackerChoiceOptionDto> missingChoiceValues = new ArrayList<TrackerChoiceOptionDto>();
			for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMapping.entrySet()) {
				final TrackerLayoutLabelDto oldField = fldMapping.getKey(); // old tracker field
				final TrackerLayoutLabelDto newField = fldMapping.getValue(); // selected tracker field
				// Only static choice fields on both sides are mapped; dynamic choices are skipped.
				if ((oldField != null && oldField.isChoiceField() && !oldField.isDynamicChoice()) && (newField != null && newField.isChoiceField() && !newField.isDynamicChoice())) { // from static field to static field
					final Map<Object, TrackerChoiceOptionDto> oldValues = oldChoices.get(oldField.getId());
					if (oldValues != null && !oldValues.isEmpty()) {
						final Map<Object, TrackerChoiceOptionDto> newValues = newChoices.get(newField.getId());
						final Map<Integer, Integer> optionMapping = new HashMap<Integer, Integer>(oldValues.size() / 2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> value : oldValues.entrySet()) {
							if (value.getKey() instanceof Integer) { // match the values
								final TrackerChoiceOptionDto oldval = value.getValue();
								TrackerChoiceOptionDto newval = null;
								// An option is first searched by lower-case name and only then by
								// id; with no options on the new field, the option is created.
								if (newValues != null && (newval = newValues.get(oldval.getName().toLowerCase())) == null) {
									newval = newValues.get(oldval.getId()); // 1) search by name, if not existing, 2) search by id
								}
								if (newval == null) { // create it for mapping
									// A missing option keeps its old id, so it needs no entry in
									// the id mapping.
									newval = new TrackerChoiceOptionDto(oldval);
									newval.setTracker(tracker);
									newval.setLabelId(newField.getId());
									missingChoiceValues.add(newval);
								} else if (!newval.getId().equals(oldval.getId())) { // the choice values have different ids
									optionMapping.put(oldval.getId(), newval.getId());
								}
							}
						}
						if (!optionMapping.isEmpty()) {
							// The empty result starts as an immutable map, so a real map is made
							// on the first field needing one.
							if (valueMapping.isEmpty()) { // use the real size
								valueMapping = new HashMap<Integer, Map<Integer, Integer>>(fieldMapping.size());
							}
							valueMapping.put(newField.getId(), optionMapping);
						}
					}
				}
			}
			// The missing options are written in a separate transaction through setChoiceOptions.
			setChoiceOptions(missingChoiceValues); // create the missing options
		}
		return valueMapping;
	}

	/**
	 * Merges the inherited tracker field permissions.
	 * It is important to filter by role, because the users have to propagate.
	 * 
	 * @param trackerId
	 * @param hierarchy
	 * @param node
	 * @param permissions
	 * @return
	 */
	protected Collection<TrackerFieldAccessPermissionDto> mergeFieldPermissions(final Integer trackerId,
			final GroupHierarchy hierarchy,
			final GroupHierarchy.Node node,
			final List<TrackerFieldAccessPermissionDto> permissions) {
		Collection<TrackerFieldAccessPermissionDto> result = permissions;
		// Merging starts only below the top two hierarchy levels; otherwise the permissions come
		// back unmerged.
		if (permissions != null && permissions.size() > 0 && node != null && node.getLevel() > 1) { // one level under root level, the template
			final GroupHierarchy.ProjectIdCollector projIds = new GroupHierarchy.ProjectIdCollector();
			node.traverseUp(projIds); // collect the available projects to prepare mapping
			RoleMapper roleMapper = null;
			if (projIds.size() > 1) { // prepare role mapping to template and ancestor groups
				roleMapper = new RoleMapper(node.getProjectId());
				// The tracker's own project is dropped, because its roles need no mapping.
				projIds.remove(node.getProjectId());
				roleMapper.preload(projIds);
			}

			// The permissions are sorted by hierarchy level first, because for equal keys the
			// later put wins.
			sortFieldPermissionsByTrackerLevel(hierarchy, permissions);

			final Map<IdentifiableFieldValueDto, TrackerFieldAccessPermissionDto> mergedPermissions = new HashMap<IdentifiableFieldValueDto, TrackerFieldAccessPermissionDto>(
					permissions.size());
			for (final TrackerFieldAccessPermissionDto perm : permissions) {
				final IdentifiableFieldValueDto key = getKey(perm);
				if (key != null) {
					final AccessPermissionDto granted = perm.getGranted();
					if (granted.getRoleId() != null && roleMapper != null) { // map and group by name
						final RoleDto role = roleMapper.getRole(granted.getRoleId());
						// A role with no counterpart in the tracker's project drops that
						// permission.
						if (role == null) { // no underlying role
							continue;
						}
						// The key and the granted permission are rewritten to the mapped role id,
						// so permissions from different projects fall on the same key.
						key.setIntValue(role.getId());
						granted.setRoleId(role.getId());
					}
					mergedPermissions.put(key, perm);
				}
			}
			result = mergedPermissions.values();
		}
		return (result != null ? result : Collections.<TrackerFieldAccessPermissionDto> emptyList());
	}

	/**
	 * Returns the tracker field permissions defined at the tracker or its ancestors in the template hierarchy.
	 */
	@Override
	public Collection<TrackerFieldAccessPermissionDto> getFieldPermissions(final Integer trackerId) {
		Collection<TrackerFieldAccessPermissionDto> result = null;
		if (trackerId != null) {
			final GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			final GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			final Map<String, Object> params = new HashMap<String, Object>(2);
			if (node != null) {
				// For a node in the hierarchy, permissions are read along the whole path, so
				// inherited rows are included.
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}

			final List<TrackerFieldAccessPermissionDto> found = findList("findTrackerLayoutPermissions", params);
			result = mergeFieldPermissions(trackerId, hierarchy, node, found);
		}
		return (result != null ? result : Collections.<TrackerFieldAccessPermissionDto> emptyList());
	}

	/**
	 * Returns the explicit tracker field permissions defined for given status, also inherited from group-hierarchy.
	 */
	@Override
	public Collection<TrackerFieldAccessPermissionDto> getFieldPermissions(final Integer trackerId, final Integer statusId, final Collection<RoleDto> roles) {
		Set<String> roleNames = null;
		Collection<TrackerFieldAccessPermissionDto> result = null;
		// An empty role collection returns nothing, while null roles means no role filter.
		if (trackerId != null && ((roleNames = PersistenceUtils.grabNames(roles)) == null || !roleNames.isEmpty())) {
			final GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			final GroupHierarchy.Node node = hierarchy.getNode(trackerId);
			final Map<String, Object> params = new HashMap<String, Object>(4);
			if (node != null) {
				params.put("trackerId", new GroupHierarchy.ObjectIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			params.put("statusId", statusId);
			if (roleNames != null) {
				params.put("roles", new ArrayList<String>(roleNames));
			}
			final List<TrackerFieldAccessPermissionDto> found = findList("findTrackerLayoutPermissions", params);
			result = mergeFieldPermissions(trackerId, hierarchy, node, found);
		}
		return (result != null ? result : Collections.<TrackerFieldAccessPermissionDto> emptyList());
	}

	/**
	 * Returns the access permissions to the fields of the tracker grouped by layout label.
	 * 
	 * @param trackerId - the input tracker
	 * @return field id + status id => accumulated access permissions
	 * @see #getFieldPermissions(Integer)
	 */
	@Override
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(final Integer trackerId) {
		return groupTrackerAccessPermissionsByField(new TrackerDto(trackerId, null), getFieldPermissions(trackerId));
	}

	/**
	 * Returns the access permissions per status of all the fields of a tracker.
	 * 
	 * @param trackerId
	 * @param statusId
	 * @return the status-dependent tracker fields
	 * @see #getFieldPermissions(Integer, Integer, Collection)
	 */
	@Override
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(final Integer trackerId, final Integer statusId) {
		return findPermissionsByTracker(trackerId, statusId, null);
	}

	/**
	 * Returns the access permissions per status of all the fields of a tracker.
	 * 
	 * @param trackerId - the input tracker
	 * @param statusId - get the fields' view and editablity settings at the given status
	 * @param roles - get the fields' permissions of these roles
	 * @return the status-dependent tracker fields
	 */
	@Override
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(final Integer trackerId, final Integer statusId, final Collection<RoleDto> roles) {
		return groupTrackerAccessPermissionsByField(new TrackerDto(trackerId, null), getFieldPermissions(trackerId, statusId, roles));
	}

	/**
	 * Returns the inherited field permission of the tracker's template.
	 */
	@Override
	public Collection<TrackerFieldAccessPermissionDto> getParentPermissions(final Integer trackerId) {
		final GroupHierarchy.Node tracker = trackerDao.getTrackerInHierarchy(trackerId);
		// A tracker without a parent has nothing to inherit.
		if (tracker != null && tracker.getParentId() != null) {
			return mapParentFieldAccessPermissions(
					tracker,
					getFieldPermissions(tracker.getParentId())
					);
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the inherited field permission of the tracker's template at the given status.
	 */
	@Override
	public Collection<TrackerFieldAccessPermissionDto> getParentPermissions(final Integer trackerId, final Integer statusId) {
		final GroupHierarchy.Node tracker = trackerDao.getTrackerInHierarchy(trackerId);
		if (tracker != null && tracker.getParentId() != null) {
			return mapParentFieldAccessPermissions(
					tracker,
					getFieldPermissions(tracker.getParentId(), statusId, null)
					);
		}
		return Collections.emptyList();
	}

	/**
	 * Maps the role permissions of a tracker's fields. The permissions without a mapped role are removed.
	 * 
	 * @param perms
	 * @param roleMapper
	 * @return
	 */
	@Override
	public Collection<TrackerFieldAccessPermissionDto> mapFieldAccessPermissions(Collection<TrackerFieldAccessPermissionDto> perms, RoleMapper roleMapper) {
		// This changes the given collection in place: it removes entries and rewrites role ids.
		if (perms != null && perms.size() > 0 && roleMapper != null) {
			final Iterator<TrackerFieldAccessPermissionDto> it = perms.iterator();
			while (it.hasNext()) {
				TrackerFieldAccessPermissionDto perm = it.next();
				if (perm != null && perm.getGranted() != null) {
					if (perm.getGranted().getRoleId() != null) {
						final RoleDto role = roleMapper.getRole(perm.getGranted().getRoleId());
						if (role != null) {
							perm.getGranted().setRoleId(role.getId());
						} else {
							it.remove();
						}
					}
				} else {
					it.remove();
				}
			}
		}
		return perms;
	}

	/**
	 * Maps the role permission defined at the parent of the tracker.
	 * The permissions are mapped if the project-id differs.
	 * 
	 * @param tracker - the tracker and its parent node in the tree model
	 * @param perms
	 * @return
	 */
	protected Collection<TrackerFieldAccessPermissionDto> mapParentFieldAccessPermissions(final GroupHierarchy.Node tracker,
			final Collection<TrackerFieldAccessPermissionDto> perms) {
		if (perms != null && perms.size() > 0) {
			final GroupHierarchy.Node parent = tracker.getParent();
			// Mapping is needed only when the parent lives in another project.
			if (IdentifiableDto.compareInteger(tracker.getProjectId(), parent.getProjectId()) != 0) { // map different role IDs
				final RoleMapper roleMapper = new RoleMapper(tracker.getProjectId());
				roleMapper.preload(PersistenceUtils.createSingleItemList(parent.getProjectId()));
				mapFieldAccessPermissions(perms, roleMapper);
			}
		}
		return perms;
	}

	/**
	 * Groups the grantable permissions by status and field.
	 * 
	 * @param perms
	 * @return status-id => field-id => { Permission => Granted }
	 */
	@Override
	public Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> groupFieldAccessPermissions(
			final Collection<TrackerFieldAccessPermissionDto> perms) {
		Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> result = Collections.emptyMap();
		if (perms != null && perms.size() > 0) {
			result = new HashMap<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>>();
			for (final TrackerFieldAccessPermissionDto perm : perms) {
				if (perm != null && perm.getFieldId() != null && perm.getGranted() != null) {
					Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status = result.get(perm.getTypeId());
					if (status == null) {
						result.put(perm.getTypeId(), status = new HashMap<Integer, Map<AccessPermissionDto, AccessPermissionDto>>());
					}
					Map<AccessPermissionDto, AccessPermissionDto> field = status.get(perm.getFieldId());
					if (field == null) {
						status.put(perm.getFieldId(), field = new HashMap<AccessPermissionDto, AccessPermissionDto>());
					}
					// The granted permission is its own key, so lookups with an equal permission
					// return the stored one.
					field.put(perm.getGranted(), perm.getGranted());
				}
			}
		}
		return result;
	}

	/**
	 * Groups the permissions selected from tracker_field_permission by field id and status.
	 * 
	 * @param perms
	 * @return field id + status id => accumulated access permissions
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Collection<TrackerLayoutLabelDto> groupTrackerAccessPermissionsByField(final TrackerDto tracker,
			final Collection<TrackerFieldAccessPermissionDto> perms) {
		Collection<TrackerLayoutLabelDto> fields = Collections.emptyList();
		if (perms != null && perms.size() > 0) {
			final Map<IdentifiableFieldValueDto, TrackerLayoutLabelDto> grouped = new HashMap<IdentifiableFieldValueDto, TrackerLayoutLabelDto>(perms.size() / 2); // label-id + status => granted perm-s.
			for (TrackerFieldAccessPermissionDto perm : perms) {
				if (perm != null && perm.getFieldId() != null && perm.getGranted() != null) {
					// Entries are grouped per tracker, field and status; all permissions of one
					// group end up in one label's set.
					IdentifiableFieldValueDto key = new IdentifiableFieldValueDto(perm.getId(), perm.getFieldId(), null, perm.getTypeId());
					TrackerLayoutLabelDto field = grouped.get(key);
					if (field == null) {
						field = new TrackerLayoutLabelDto();
						field.setId(perm.getFieldId());
						field.setTracker(tracker);
						field.setStatusId(perm.getTypeId());
						grouped.put(key, field);
					}
					Set<AccessPermissionDto> acl = (Set) field.getAccessPermissions();
					if (acl == null || acl.isEmpty()) {
						field.setAccessPermissions(acl = new HashSet<AccessPermissionDto>());
					}
					acl.add(perm.getGranted());
				}
			}
			fields = grouped.values();
		}
		return fields;
	}

	/**
	 * Grabs the ids of the fields used in the permission collection.
	 */
	public Set<Integer> grabFieldIds(final Collection<TrackerFieldAccessPermissionDto> perms) {
		Set<Integer> result = Collections.emptySet();
		if (perms != null && perms.size() > 0) {
			result = new HashSet<Integer>();
			for (TrackerFieldAccessPermissionDto perm : perms) {
				if (perm != null && perm.getFieldId() != null) {
					result.add(perm.getFieldId());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the template permission.
	 * 
	 * @param templatePerms - the tracker field permissions of the template
	 * @param statusId
	 * @param fieldId
	 * @param perm - the inherited permission
	 * @return the inherited access-permission of the template, or null, if not found
	 */
	protected AccessPermissionDto getTemplatePermission(
			final Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> templatePerms,
			final Integer statusId,
			final Integer fieldId,
			final AccessPermissionDto perm) {
		AccessPermissionDto template = null;
		if (templatePerms != null) {
			final Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status = templatePerms.get(statusId);
			if (status != null) {
				final Map<AccessPermissionDto, AccessPermissionDto> field = status.get(fieldId);
				if (field != null) {
					template = field.get(perm);
				}
			}
		}
		return template;
	}

	/**
	 * Returns and identification key of the inherited permission.
	 * 
	 * @param permission
	 * @return
	 */
	protected IdentifiableFieldValueDto getKey(final TrackerFieldAccessPermissionDto permission) {
		return getKey(permission.getFieldId(), permission.getTypeId(), permission.getGranted());
	}

	/**
	 * Returns and identification key.
	 * 
	 * @param fieldId
	 * @param statusId
	 * @param permission
	 * @return
	 */
	protected IdentifiableFieldValueDto getKey(final Integer fieldId, final Integer statusId, final AccessPermissionDto permission) {
		IdentifiableFieldValueDto key = null;
		// A field permission is keyed by its permission field id, otherwise by its role id;
		// without either, there is no key and the permission is skipped.
		if (fieldId != null && permission != null) {
			if (permission.getFieldId() != null) {
				key = new IdentifiableFieldValueDto(fieldId, permission.getFieldId(), null, statusId);
			} else if (permission.getRoleId() != null) {
				key = new IdentifiableFieldValueDto(fieldId, null, permission.getRoleId(), statusId);
			}
		}
		return key;
	}

	/**
	 * Revokes the edit permission on fields, which are not editable at all.
	 * 
	 * @param trackerId
	 * @param fieldId - test the editability of the field
	 * @param statusId
	 * @param permission
	 * @return
	 * 
	 * @see TrackerLayoutLabelDto#isEditableAtAll(Integer)
	 */
	protected TrackerFieldAccessPermissionDto check(final Integer trackerId, final Integer fieldId, final Integer statusId, AccessPermissionDto permission) {
		TrackerFieldAccessPermissionDto result = new TrackerFieldAccessPermissionDto(trackerId, fieldId, statusId, permission);
		// Fields that cannot be edited at all keep read access only; the permission is cloned
		// first so the caller's object is left as it is.
		if (permission.hasAccess(2) && !TrackerLayoutLabelDto.isEditableAtAll(fieldId)) { // we want to grant read permission only
			permission = permission.clone();
			permission.revoke(2);
			result.setGranted(permission);
		}
		return result;
	}

	/**
	 * Update the access permissions for a given tracker to the collection of fields.
	 */
	@Override
	public void setPermissions(final Integer trackerId, final Collection<TrackerLayoutLabelDto> fields) {
		if (trackerId != null) {
			if (fields != null && fields.size() > 0) {
				doInTransaction(new TransactionCallback() {
					@Override
					public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
						setDefaultValues(sqlMap, trackerId, fields);
						setPermissions(sqlMap, trackerId, fields);
						return null;
					}
				});
				clearLayoutCaches(trackerId);
			}
		}
	}

	protected void setPermissions(final SqlMapClient sqlMap, final Integer trackerId, final Collection<TrackerLayoutLabelDto> fields) throws SQLException {
		// All the tracker's permission rows are deleted first, so the stored set is exactly what
		// this call writes.
		sqlMap.delete("deleteTrackerLayoutPermissions", trackerId);
		if (fields != null && fields.size() > 0) { // insert/update the permissions
			final Set<IdentifiableFieldValueDto> keySet = new HashSet<IdentifiableFieldValueDto>(fields.size() * 4);
			final List<TrackerFieldAccessPermissionDto> trackerPermissions = new ArrayList<TrackerFieldAccessPermissionDto>(fields.size() * 4);
			// The parent's permissions are grouped once here and decide which entries are only
			// inherited.
			final Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> templatePermissions = groupFieldAccessPermissions(getParentPermissions(trackerId));
			for (final TrackerLayoutLabelDto field : fields) {
				if (field != null && field.getId() != null) {
					final Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
					if (perms != null && perms.size() > 0) {
						for (final AccessPermissionDto perm : perms) {
							final IdentifiableFieldValueDto key = getKey(field.getId(), field.getStatusId(), perm);
							AccessPermissionDto template;
							// The key set keeps one entry per field, status and role or field;
							// later duplicates are ignored.
							if (key != null && keySet.add(key)) {
								final TrackerFieldAccessPermissionDto entry = check(trackerId, field.getId(), field.getStatusId(), perm);
								if ((template = getTemplatePermission(templatePermissions, field.getStatusId(), field.getId(), perm)) != null) { // inherited permission
									// An inherited permission is stored only when its access after
									// the edit check differs from the template's.
									if (entry.getGranted().getAccess() != template.getAccess()) { // different from template, then store it
										trackerPermissions.add(entry);
									}
								} else if (perm.getAccess() > 0) { // any access granted, store permissions
									trackerPermissions.add(entry);
								}
							}
						}
					}
				}
			}

			if (trackerPermissions.size() > 0) {
				// Under a template the permission rows need layout stubs for their fields.
				if (trackerDao.getNextTemplateId(trackerId) != null) { // the tracker's field permissions differ from the template's ones
					assureFieldConfigStubs(sqlMap, trackerId, grabFieldIds(trackerPermissions));
				}

				batch(sqlMap, 1, 100, "insertTrackerLayoutPermission", trackerPermissions);
			}
		}
	}

	/**
	 * Update the access permissions for a given status to the collection of fields.
	 */
	@Override
	public void setPermissions(final Integer trackerId, final Integer statusId, final Collection<TrackerLayoutLabelDto> fields) {
		if (trackerId != null) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					final Integer templateId = trackerDao.getNextTemplateId(trackerId);
					setStatusPermissions(sqlMap, trackerId, templateId, statusId, false, fields); // update the field permissions of the status
					return null;
				}
			});
			clearLayoutCaches(trackerId);
		}
	}

	/**
	 * Deletes and saves the status permissions of the tracker fields.
	 * 
	 * @param sqlMap
	 * @param trackerId
	 * @param templateId - the super tracker if exists
	 * @param statusId - the current status
	 * @param resetAllStates - set the permissions at all states
	 * @param fields
	 * @throws SQLException
	 */
	protected void setStatusPermissions(final SqlMapClient sqlMap, final Integer trackerId, final Integer templateId, Integer statusId,
			final boolean resetAllStates, final Collection<TrackerLayoutLabelDto> fields) throws SQLException {

		// -- delete/insert the modified permissions of the status/fields of the request
		if (resetAllStates) {
			sqlMap.delete("deleteTrackerLayoutPermissions", trackerId);
			// In reset mode every permission row is deleted and the status becomes null; the
			// status list below then covers all statuses.
			statusId = null;
		} else {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("statusId", statusId);
			sqlMap.delete("deleteTrackerStatusPermissions", params);
		}
		if (fields != null && fields.size() > 0) { // insert/update the permissions
			List<Integer> statusList = Collections.singletonList(statusId); // the fields for given status only (this is the default)
			final Set<IdentifiableFieldValueDto> keySet = new HashSet<IdentifiableFieldValueDto>(80);
			List<TrackerFieldAccessPermissionDto> statusPermissions = new ArrayList<TrackerFieldAccessPermissionDto>(fields.size() * 8);
			Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> templatePermissions = Collections.emptyMap();
			if (templateId != null) { // if we are working in a tracker
				if (resetAllStates) { // all the states
					// The list starts with null, the status-independent entry, and then holds each
					// status id of the tracker.
					statusList = PersistenceUtils.grabIds(new Collection[] { findStatusOptionsByTracker(trackerId) });
					statusList.add(0, null);

					// load the inherited role permissions
					templatePermissions = groupFieldAccessPermissions(getParentPermissions(trackerId));
				} else { // load the inherited role permissions
					templatePermissions = groupFieldAccessPermissions(getParentPermissions(trackerId, statusId));
				}
			}
			for (final TrackerLayoutLabelDto field : fields) {
				if (field != null && field.getId() != null) {
					final Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
					if (perms != null && perms.size() > 0) {
						for (final AccessPermissionDto perm : perms) {
							for (final Integer status : statusList) {
								final IdentifiableFieldValueDto key = getKey(field.getId(), status, perm);
								AccessPermissionDto template;
								// Each permission is repeated for every status in the list, so in
								// reset mode one request fills all statuses.
								if (key != null && keySet.add(key)) {
									final TrackerFieldAccessPermissionDto entry = check(trackerId, field.getId(), status, perm);
									if ((template = getTemplatePermission(templatePermissions, status, field.getId(), perm)) != null) { // inherited permission
										if (entry.getGranted().getAccess() != template.getAccess()) { // different from template, then store it
											statusPermissions.add(entry);
										}
									} else if (perm.getAccess() > 0) { // any access granted, store permissions
										statusPermissions.add(entry);
									}
								}
							}
						}
					}
				}
			}
			if (statusPermissions.size() > 0) {
				if (templateId != null) {
					assureFieldConfigStubs(sqlMap, trackerId, grabFieldIds(statusPermissions));
				}
				batch(sqlMap, 1, 100, "insertTrackerLayoutPermission", statusPermissions);
				// Only a tracker without a template runs this statement, with its template ids,
				// after its own permissions are inserted.
				if (resetAllStates && templateId == null) {
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("trackerId", trackerId);
					params.put("templateId", trackerDao.getTemplateTrackerIds(trackerId));
					sqlMap.update("resetTrackerLayoutPermissions", params);
				}
			}
		}
	}

	/**
	 * Sets the default values of the fields.
	 */
	@Override
	public void setDefaultValues(final Integer trackerId, final Collection<TrackerLayoutLabelDto> defaults) {
		if (trackerId != null) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					setDefaultValues(sqlMap, trackerId, defaults);
					return null;
				}
			});
			clearLayoutCaches(trackerId);
		}
	}

	protected void setDefaultValues(final SqlMapClient sqlMap, final Integer trackerId, final Collection<TrackerLayoutLabelDto> defaults) throws SQLException {
		// store only the defaults, which differ from the template's ones
		sqlMap.delete("deleteTrackerFieldDefaults", trackerId);
		if (defaults != null && defaults.size() > 0) { // insert the defaults which is only the change to the template (if any)
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			final Set<Integer> keySet = new HashSet<Integer>(40);
			final List<TrackerLayoutLabelDto> defaultValues = new ArrayList<TrackerLayoutLabelDto>(40);
			final Integer templateId = trackerDao.getNextTemplateId(trackerId);
			final BasicLayoutDto templateLayout = getBasicLayout(templateId);
			for (TrackerLayoutLabelDto dflt : defaults) {
				if (dflt != null && dflt.getId() != null) {
					// The key packs field and status into one int: field 5 with status 3 gives
					// 5000003, and with a null status 5000000 - 32768 = 4967232. It is unique only
					// while the status ids stay below 1000000.
					final Integer key = new Integer(dflt.getId().intValue() * 1000000
							+ (dflt.getStatusId() != null ? dflt.getStatusId().intValue() : Short.MIN_VALUE));
					if (keySet.add(key)) {
						// The template layout is used even without a template; getBasicLayout then
						// returns EMPTY_LAYOUT.
						TrackerLayoutLabelDto template = (TrackerLayoutLabelDto) templateLayout.getDefaultsPerField(dflt.getStatusId()).get(dflt.getId()); // get the template's default field value
						// The clone keeps the caller's object intact, because differentDefaults
						// clears the properties that equal the template's.
						dflt = (TrackerLayoutLabelDto) dflt.clone(); // we are going to modify it
						if (differentDefaults(dflt, template)) { // different from the template, which may include the null values
							dflt.setTracker(tracker);
							defaultValues.add(dflt);
						}
					}
				}
			}
			if (defaultValues.size() > 0) {
				// Only trackers with a template need stubs for their override rows.
				if (templateId != null) {
					assureFieldConfigStubs(sqlMap, trackerId, PersistenceUtils.grabIds(new Collection[] { defaultValues }));
				}

				batch(sqlMap, 1, 100, "insertTrackerFieldDefaults", defaultValues);
			}
		}
	}

	/**
	 * Updates the status default values of the tracker items.
	 * 
	 * @param trackerId - (parent) tracker id
	 * @param statusId - status
	 * @param defaults - defaults to set
	 */
	@Override
	public void setDefaultValues(final Integer trackerId, final Integer statusId, final Collection<TrackerLayoutLabelDto> defaults) {
		if (trackerId != null) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(trackerId);
					setStatusDefaults(sqlMap, trackerId, templateId, statusId, defaults); // update the field defaults of the status
					return null;
				}
			});
			clearLayoutCaches(trackerId);
		}
	}

	/**
	 * Deletes and saves the tracker default value rows of a status. Except those, which are equal to the template's ones.
	 * 
	 * @param sqlMap
	 * @param statusId - the status, or null
	 * @param defaults - defaults to set
	 * @throws SQLException
	 */
	protected void setStatusDefaults(final SqlMapClient sqlMap,
			final Integer trackerId,
			final Integer templateId,
			final Integer statusId,
			final Collection<TrackerLayoutLabelDto> defaults) throws SQLException {
		// delete/insert the modified defaults of the status/fields of the request
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("trackerId", trackerId);
		params.put("statusId", statusId);
		// Only the rows of this status are replaced; the other statuses keep their defaults.
		sqlMap.delete("deleteTrackerStatusDefaults", params);
		if (defaults != null && defaults.size() > 0) { // insert/update the defaults
			final TrackerDto tracker = new TrackerDto(trackerId, null);
			final Set<Integer> keySet = new HashSet<Integer>(defaults.size());

			final List<TrackerLayoutLabelDto> statusDflts = new ArrayList<TrackerLayoutLabelDto>(defaults.size());
			final BasicLayoutDto templateLayout = getBasicLayout(templateId);
			for (TrackerLayoutLabelDto dflt : defaults) {
				// Within one status, the field id alone identifies a default.
				if (dflt != null && dflt.getId() != null && keySet.add(dflt.getId())) { // check only by field-id; the status is the same everywhere
					final TrackerLayoutLabelDto template = (TrackerLayoutLabelDto) templateLayout.getDefaultsPerField(statusId).get(dflt.getId()); // find the template's default at the current status
					dflt = (TrackerLayoutLabelDto) dflt.clone(); // we are going to modify it
					if (differentDefaults(dflt, template)) {
						dflt.setTracker(tracker);
						// The status is forced onto every row, whatever the incoming label says.
						dflt.setStatusId(statusId);
						statusDflts.add(dflt);
					}
				}
			}
			if (statusDflts.size() > 0) {
				if (templateId != null) { // make config/override
					assureFieldConfigStubs(sqlMap, trackerId, PersistenceUtils.grabIds(new Collection[] { statusDflts }));
				}
				batch(sqlMap, 1, 100, "insertTrackerFieldDefaults", statusDflts);
			}
		}
	}

	/**
	 * Create configuration stubs of the fields, which have no layout record at the tracker yet.
	 * 
	 * @param sqlMap
	 * @param fieldIds - only the fields defined in the tracker or its templates get a stub
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected void assureFieldConfigStubs(final SqlMapClient sqlMap, final Integer trackerId, Collection<Integer> fieldIds) throws SQLException {
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			List<Integer> existing = sqlMap.queryForList("findTrackerFieldIds", trackerId);
			if (existing != null && existing.size() > 0) {
				// The input is copied before removing the existing ids, so the caller's collection
				// is not changed.
				fieldIds = new ArrayList<Integer>(fieldIds);
				fieldIds.removeAll(existing);
			}
			if (fieldIds.size() > 0) {
				final TrackerDto tracker = new TrackerDto(trackerId, null);
				final List<TrackerLayoutLabelDto> missing = new ArrayList<TrackerLayoutLabelDto>(fieldIds.size());
				// Ids not defined on the tracker or its templates get no stub and only a warning.
				List<Integer> defined = (List<Integer>) sqlMap.queryForList("findDefinedTrackerFieldIds", trackerDao.getTemplateTrackerIds(trackerId));
				for (final Integer fieldId : fieldIds) {
					if (defined.contains(fieldId)) {
						final TrackerLayoutLabelDto stub = new TrackerLayoutLabelDto();
						stub.setTracker(tracker);
						stub.setId(fieldId);
						missing.add(stub);
					} else {
						log.warn("Field id=" + fieldId + " not defined for tracker id=" + trackerId); // don't fail for buggy config
					}
				}
				batch(sqlMap, 1, 100, "insertTrackerLayout", missing);
			}
		}
	}

	/**
	 * Atomically updates the status configuration.
	 */
	@Override
	public void setStatusConfig(final Integer trackerId, final Integer statusId, final boolean resetAllStates, final Collection<TrackerLayoutLabelDto> fields) {
		if (trackerId != null && fields != null) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(trackerId);
					// Reset mode passes a null status to the defaults, so that call replaces the
					// status-independent defaults.
					setStatusDefaults(sqlMap, trackerId, templateId, (resetAllStates ? null : statusId), fields); // insert the default values
					// The permissions get the real status and the reset flag; the method nulls the
					// status itself when resetting.
					setStatusPermissions(sqlMap, trackerId, templateId, statusId, resetAllStates, fields); // insert the permissions
					return null;
				}
			});
			clearLayoutCaches(trackerId);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void copyTrackerFieldPermission(final Integer projectId, final Integer newRoleId, final Integer oldRoleId) {
		// Nothing is copied when any id is null or both role ids are equal.
		if (projectId != null && newRoleId != null && oldRoleId != null && !newRoleId.equals(oldRoleId)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("newRoleId", newRoleId);
			params.put("oldRoleId", oldRoleId);
			create("copyTrackerLayoutPermissions", params);
			create("copyRoleTransitionPermissions", params);
			// Every tracker of the project gets its caches cleared, because the role can apply to
			// all of them.
			clearLayoutCaches(PersistenceUtils.grabIds(new Collection[] { trackerDao.findByProjectId(projectId) }));
		}
	}

	/**
	 * Collects the ids of the trackers where a user has the particular field permission.
	 * 
	 * @param user
	 * @param projectId - [OPTIONAL] only the trackers of this project
	 * @param labelId
	 * @param statusId
	 * @param visible - [NULL] ignore
	 * @param editable - [NULL] ignore
	 * @return the IDs of the trackers, where the user have the role with the permission
	 */
	@Override
	public Set<Integer> findTrackerIdsWhereUserHasFieldPermission(final UserDto user, final Integer projectId, final Integer labelId, final Integer statusId,
			final Boolean visible, final Boolean editable) {
		Set<Integer> trackerIds = Collections.emptySet();
		if (user != null && user.getId() != null && labelId != null) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("labelId", labelId);
			params.put("statusId", statusId);
			final List<TrackerLayoutLabelDto> permissions = findList("findTrackerFieldRolePermissions", params); // (labelName, roleName, flags)

			if (permissions != null && permissions.size() > 0) {
				Predicate projectFilter = null;
				// A project id of 0 or below means no project filter.
				if (projectId != null && projectId.intValue() > 0) {
					projectFilter = new GroupHierarchy.ProjectIdPredicate(PersistenceUtils.createSingleItemList(projectId));
				}

				final PermissionPropagator propagator = new PermissionPropagator(permissions, projectFilter, user.getId(), true);
				// Without a project filter, every node is accepted and the propagator is frozen
				// before propagation.
				if (projectFilter == null) {
					propagator.setup(null);
					propagator.setFrozen(true);
				}
				final GroupHierarchy templateHierarchy = trackerDao.getTrackerTemplateHierarchy();
				for (final TrackerLayoutLabelDto permission : permissions) { // accumulate the trackers with templates for this permission
					GroupHierarchy.Node node = templateHierarchy.getNode(permission.getId());
					// Only permissions on nodes with children are pushed down the template
					// hierarchy.
					if (node != null && node.hasChildren()) {
						propagator.setPermission(permission);
						// propagate the group permissions down
						node.traverseDown(propagator, false);
					}
				}
				// filter the result by project, visibility, editability and role
				final AccessPermissionDto check = new AccessPermissionDto();
				for (final Iterator<Map.Entry<Integer, List<TrackerLayoutLabelDto>>> it = propagator.getResult().entrySet().iterator(); it.hasNext();) {
					final Map.Entry<Integer, List<TrackerLayoutLabelDto>> entry = it.next();
					if (projectFilter != null && !projectFilter.evaluate(propagator.getTracker(entry.getKey()))) {
						it.remove();
					} else { // delete the entries by permission set
						final List<TrackerLayoutLabelDto> perms = entry.getValue();
						for (final Iterator<TrackerLayoutLabelDto> pit = perms.iterator(); pit.hasNext();) {
							final TrackerLayoutLabelDto perm = pit.next();
							// The row flags are loaded into a reusable permission object, so
							// hasAccess can test them.
							check.setAccess((perm.getFlags() != null ? perm.getFlags().intValue() : 0));
							if ((visible != null && visible.booleanValue() != check.hasAccess(1))
									|| (editable != null && editable.booleanValue() != check.hasAccess(2))
									|| propagator.getRole(perm.getOffset(), perm.getLabel()) == null) {
								pit.remove();
							}
						}
						if (perms.isEmpty()) { // no more permissions to check
							it.remove();
						}
					}
				}
				// The result is the key set of the propagator's map, not a copy.
				trackerIds = propagator.getResult().keySet();
			}
		}
		return trackerIds;
	}

	/**
	 * Returns true, if the given base layout fields are different, and sets the equal properties to null on the first argument.
	 */
	protected boolean different(final TrackerLayoutLabelDto field, final TrackerLayoutLabelDto template) {
		boolean different = false;

		// A field with no template counterpart is always different and keeps every property.
		if (!IdentifiableDto.equals(field, template)) {
			return true;
		}

		if (IdentifiableDto.compareInteger(field.getOffset(), template.getOffset()) != 0) {
			different = true;
		} else {
			// Properties equal to the template's are set to null on the field, so the stored row
			// inherits them.
			field.setOffset(null); // we don't want to override template's inherited fields
		}
		if (NamedDto.compareString(field.getLabel(), template.getLabel()) != 0) {
			different = true;
		} else {
			field.setLabel(null); // we don't want to override template's inherited fields
		}
		if ((Boolean.TRUE.equals(field.getListable()) != Boolean.TRUE.equals(template.getListable()))) {
			different = true;
		} else {
			field.setListable(null); // we don't want to override template's inherited fields
		}
		if (NamedDto.compareString(field.getTitle(), template.getTitle()) != 0) {
			different = true;
			// Where the template has a value and the field does not, the literal "null" is stored
			// as an explicit override, because a real null would inherit.
			if (field.getTitle() == null) { // inherited tracker layout can have nulls
				field.setTitle("null");
			}
		} else {
			field.setTitle(null); // we don't want to override template's inherited fields
		}
		if (IdentifiableDto.compareInteger(field.getAggregationRuleId(), template.getAggregationRuleId()) != 0) {
			different = true;
			if (field.getAggregationRuleId() == null) { // inherited tracker layout can have nulls
				// Rules use NULL_RULE as the explicit empty override, for the same reason as the
				// "null" strings.
				field.setAggregationRuleId(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setAggregationRuleId(null); // we don't want to override template's inherited fields
		}
		if (IdentifiableDto.compareInteger(field.getDistributionRuleId(), template.getDistributionRuleId()) != 0) {
			different = true;
			if (field.getDistributionRuleId() == null) { // inherited tracker layout can have nulls
				field.setDistributionRuleId(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setDistributionRuleId(null); // we don't want to override template's inherited fields
		}
		if ((Boolean.TRUE.equals(field.getMultipleSelection()) != (Boolean.TRUE.equals(template.getMultipleSelection())))) {
			different = true;
		} else {
			field.setMultipleSelection(null); // we don't want to override template's inherited fields
		}
		if ((DtoComparator.IgnoreCase.compare(field.getSelectionSize(), template.getSelectionSize(), false)) != 0) {
			different = true;
		} else {
			field.setSelectionSize(null); // we don't want to override template's inherited fields
		}
		// Null rows, cols and colspan count as 1, and a null value type as 0.
		if ((field.getRows() != null ? field.getRows().intValue() : 1) != (template.getRows() != null ? template.getRows().intValue() : 1)) {
			different = true;
		} else {
			field.setRows(null); // we don't want to override template's inherited fields
		}
		if ((field.getCols() != null ? field.getCols().intValue() : 1) != (template.getCols() != null ? template.getCols().intValue() : 1)) {
			different = true;
		} else {
			field.setCols(null); // we don't want to override template's inherited fields
		}
		if ((field.getColspan() != null ? field.getColspan().intValue() : 1) != (template.getColspan() != null ? template.getColspan().intValue() : 1)) {
			different = true;
		} else {
			field.setColspan(null); // we don't want to override template's inherited fields
		}
		if ((Boolean.TRUE.equals(field.getBreakRow()) != Boolean.TRUE.equals(template.getBreakRow()))) {
			different = true;
		} else {
			field.setBreakRow(null); // we don't want to override template's inherited fields
		}
		if ((field.getValueType() != null ? field.getValueType().intValue() : 0) != (template.getValueType() != null ? template.getValueType().intValue() : 0)) {
			different = true;
		} else {
			field.setValueType(null); // we don't want to override template's inherited fields
		}
		if (NamedDto.compareString(field.getFormula(), template.getFormula()) != 0) {
			different = true;
			if (field.getFormula() == null) {
				field.setFormula("null");
			}
		} else {
			field.setFormula(null); // we don't want to override template's inherited fields
		}
		if (NamedDto.compareString(field.getMaxValue(), template.getMaxValue()) != 0) {
			different = true;
			if (field.getMaxValue() == null) {
				field.setMaxValue("null");
			}
		} else {
			field.setMaxValue(null); // we don't want to override template's inherited fields
		}
		if (NamedDto.compareString(field.getMinValue(), template.getMinValue()) != 0) {
			different = true;
			if (field.getMinValue() == null) {
				field.setMinValue("null");
			}
		} else {
			field.setMinValue(null); // we don't want to override template's inherited fields
		}
		return different;
	}

	/**
	 * Returns true, if the two objects are different and sets all equal properties to null on the first argument.
	 * The names and filters will be compared.
	 */
	protected boolean different(final ReferenceFilterDto referenceFilter, final ReferenceFilterDto templateFilter) {
		boolean different = false;

		// compare names
		if (NamedDto.compareString(referenceFilter.getName(), templateFilter.getName()) != 0) {
			different = true;
		} else {
			referenceFilter.setName(null); // we don't want to override template's inherited fields
		}

		// compare filter references
		if (IdentifiableDto.equals(referenceFilter.getFilter(), templateFilter.getFilter())) {
			// The filter is compared by identity; an equal one is cleared, so it is inherited.
			referenceFilter.setFilter(null);
		} else {
			different = true;
			// a missing filter must override the template's one, that's why the flag is set
			if (referenceFilter.getFilter() == null || referenceFilter.getFilter().getId() == null) {
				// Flag bit 4 is set on a missing filter, so the override is stored even though no
				// filter is set.
				referenceFilter.setFlags(referenceFilter.getFlags() | 4); // override without filter
			}
		}
		return different;
	}

	/**
	 * Returns true, if the two objects are different and sets all equal properties to null on the first argument.
	 */
	protected boolean differentDefaults(final TrackerLayoutLabelDto field, final TrackerLayoutLabelDto template) {
		boolean different = false;

		// compare filter references
		if (NamedDto.compareString(field.getFilter(), (template != null ? template.getFilter() : null)) != 0) {
			if (template != null && StringUtils.isBlank(field.getFilter())) {
				field.setFilter("null"); // has to be overridden
			}
			different = true;
		} else {
			field.setFilter(null); // we don't want to override template's inherited fields
		}

		// Null flags count as 0 on both sides.
		if ((field.getFlags() != null ? field.getFlags().intValue() : 0) != (template != null && template.getFlags() != null ? template.getFlags().intValue() : 0)) {
			if (template != null && field.getFlags() == null) { // has to be overridden
				field.setFlags(0);
			}
			different = true;
		} else {
			field.setFlags(null); // we don't want to override template's inherited fields
		}

		// compare the default values
		if (NamedDto.compareString(field.getDefaultValue(), (template != null ? template.getDefaultValue() : null)) != 0) {
			if (template != null && StringUtils.isBlank(field.getDefaultValue())) {
				field.setDefaultValue("null"); // has to be overridden
			}
			different = true;
		} else {
			field.setDefaultValue(null); // we don't want to override template's inherited fields
		}

		// compare the required flags
		if (Boolean.TRUE.equals(field.getRequired()) != (Boolean.TRUE.equals(template != null ? template.getRequired() : Boolean.FALSE))) {
			if (template != null && field.getRequired() == null) { // has to be overridden
				field.setRequired(Boolean.FALSE);
			}
			different = true;
		} else {
			field.setRequired(null); // we don't want to override template's inherited fields
		}
		return different;
	}

	/**
	 * Returns {@code true}, if the modification of the previous choice option is needed.
	 */
	protected boolean different(final TrackerChoiceOptionDto option, final TrackerChoiceOptionDto template) {
		// This overload only compares and does not change either option; the style is compared
		// only for status options.
		return (IdentifiableDto.compare(option, template) != 0
				|| NamedDto.compareNames(option, template) != 0
				|| IdentifiableDto.compareInteger(option.getOffset(), template.getOffset()) != 0
				|| option.getFlags() != template.getFlags()
				|| (option instanceof TrackerStatusOptionDto && NamedDto.compareStringIgnoreCase(((TrackerStatusOptionDto) option).getStyle(),
				(template instanceof TrackerStatusOptionDto ? ((TrackerStatusOptionDto) template).getStyle() : null)) != 0));
	}

	/**
	 * Sorts the field permissions according to their location in the group hierarchy.
	 * 
	 * @param hierarchy
	 * @param fieldPermissions
	 */
	protected void sortFieldPermissionsByTrackerLevel(final GroupHierarchy hierarchy, final List<TrackerFieldAccessPermissionDto> fieldPermissions) {
		if (hierarchy != null && fieldPermissions != null && fieldPermissions.size() > 1) {
			// This sort changes the given list in place.
			Collections.sort(fieldPermissions, new TrackerFieldLevelComparator(hierarchy));
		}
	}

	/**
	 * Clears the layout caches of the given tracker and its descendants.
	 * 
	 * @param trackerId
	 */
	protected void clearLayoutCaches(final Integer trackerId) {
		if (trackerId != null) {
			clearLayoutCaches(Collections.singleton(trackerId));
		}
	}

	/**
	 * Clears the layout caches of the given trackers and their descendants in the template hierarchy.
	 * 
	 * @param trackerIds
	 */
	protected void clearLayoutCaches(final Collection<Integer> trackerIds) {
		final SessionCache session = SessionCache.getInstance();
		// Nothing is cleared without a session cache, even though the database has already
		// changed.
		if (trackerIds != null && trackerIds.size() > 0 && session != null) {
			final GroupHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			final GroupHierarchy.ObjectIdCollector collector = new GroupHierarchy.ObjectIdCollector();
			for (final Integer trackerId : trackerIds) { // get all the descendants of the selected trackers
				GroupHierarchy.Node node = hierarchy.getNode(trackerId);
				if (node != null) {
					// The descendants inherit from this tracker, so their cached layouts are
					// cleared too.
					node.traverseDown(collector, true);
				} else {
					collector.add(trackerId);
				}
			}
			session.removeResources(new TrackerLayoutCacheCleaner(collector));
		}
	}

	/**
	 * Compares objects according to their level in the tracker template hierarchy.
	 */
	public static class TrackerFieldLevelComparator extends GroupHierarchy.NodeLevelComparator {
		/**
		 * @param hierarchy - the provider used to get the nodes
		 */
		public TrackerFieldLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof TrackerLayoutLabelDto) {
				// A label's offset is used as the object whose level is compared.
				obj = ((TrackerLayoutLabelDto) obj).getOffset();
			}
			return super.getLevel(obj);
		}
	}

	public static class PermissionPropagator extends RoleMapperPool implements Predicate, GroupHierarchy.Visitor {
		private Predicate filter;
		private TrackerLayoutLabelDto permission;
		private Map<Integer, GroupDto> trackers = Collections.emptyMap();
		/**
		 * These empty maps are replaced only when there are permissions, so an empty input leaves
		 * them immutable.
		 */
		private Map<Integer, List<TrackerLayoutLabelDto>> trackerPermissions = Collections.emptyMap();

		public PermissionPropagator(Collection<TrackerLayoutLabelDto> permissions, Predicate filter, Integer userId, boolean includeLinkedRoles) {
			super(userId, includeLinkedRoles);
			this.filter = filter;
			groupByTracker(permissions);
		}

		protected void groupByTracker(Collection<TrackerLayoutLabelDto> permissions) {
			if (permissions != null && !permissions.isEmpty()) {
				trackers = new HashMap<Integer, GroupDto>(permissions.size() / 4 + 1);
				trackerPermissions = new HashMap<Integer, List<TrackerLayoutLabelDto>>(trackers.size());
				for (TrackerLayoutLabelDto perm : permissions) {
					List<TrackerLayoutLabelDto> trackerPerm = trackerPermissions.get(perm.getId());
					if (trackerPerm == null) {
						// Each tracker is registered once; the label offset is passed as the
						// group's project id.
						trackers.put(perm.getId(), new GroupDto<TrackerDto>(perm.getId(), EntityCache.TRACKER_TYPE, perm.getId(), perm.getOffset()));
						trackerPermissions.put(perm.getId(), trackerPerm = new ArrayList<TrackerLayoutLabelDto>());
					}
					trackerPerm.add(perm);
				}
			}
		}

		public void setPermission(TrackerLayoutLabelDto permission) {
			this.permission = permission;
		}

		@Override
		public boolean evaluate(Object object) {
			return (filter == null || filter.evaluate(object));
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			if (permission != null && trackerPermissions != null) {
				List<TrackerLayoutLabelDto> trackerPerms = trackerPermissions.get(node.getObjectId());
				// A node with its own permission for the same label returns 2 and does not take
				// the parent's one.
				if (trackerPerms != null) { // hide the inherited permissions: don't copy; it won't propagate down either
					for (TrackerLayoutLabelDto perm : trackerPerms) {
						if (NamedDto.compareString(permission.getLabel(), perm.getLabel()) == 0) {
							return 2;
						}
					}
				}
				if (evaluate(node)) {
					RoleDto role = getRole(node, permission.getLabel());
					if (role != null) {
						TrackerLayoutLabelDto trackerPerm = new TrackerLayoutLabelDto();
						trackerPerm.setLabel(role.getName());
						// As the existing note says, the project id is kept in the offset; getRole
						// is later called with it.
						trackerPerm.setOffset(node.getProjectId()); // the project id is kept in the offset
						trackerPerm.setFlags(permission.getFlags());
						if (trackerPerms == null) {
							trackers.put(node.getObjectId(), node);
							trackerPermissions.put(node.getObjectId(), trackerPerms = new ArrayList<TrackerLayoutLabelDto>(4));
						}
						trackerPerms.add(trackerPerm); // contains the restrictions flags
					}
				}
				// With a permission set the visit returns 0; without one it returns 1.
				return 0;
			}
			return 1;
		}

		public Map<Integer, List<TrackerLayoutLabelDto>> getResult() {
			return trackerPermissions;
		}

		public GroupDto getTracker(Integer id) {
			return trackers.get(id);
		}
	}

	/**
	 * Collects the reference fields.
	 */
	public class ReferenceFieldPropagator implements GroupHierarchy.Visitor {
		private ReferenceDto<ProjectDto> project;
		private ReferenceDto<TrackerDto> tracker;
		private Integer fieldId;
		private Map<String, Map<Integer, List<Integer>>> result;

		public ReferenceFieldPropagator(ReferenceDto<ProjectDto> project, ReferenceDto<TrackerDto> tracker, Integer fieldId,
				Map<String, Map<Integer, List<Integer>>> result) {
			this.project = project;
			this.tracker = tracker;
			this.fieldId = fieldId;
			this.result = result;
		}

		public int check(Integer trackerId) {
			TrackerLayoutDto layout = getBasicLayout(trackerId);
			TrackerLayoutLabelDto field = (layout != null ? layout.getField(fieldId) : null);
			// A field with no label or no filters is never collected.
			if (field != null && field.getLabel() != null && field.getReferenceFilters() != null) {
				for (ReferenceFilterDto filter : field.getReferenceFilters()) {
					if (matches(filter)) {
						Map<Integer, List<Integer>> trackerFields = result.get(field.getLabel());
						if (trackerFields == null) {
							result.put(field.getLabel(), trackerFields = new TreeMap<Integer, List<Integer>>());
						}
						List<Integer> trackerIds = trackerFields.get(field.getId());
						if (trackerIds == null) {
							trackerFields.put(field.getId(), trackerIds = new ArrayList<Integer>());
						} else if (trackerIds.contains(trackerId)) { // detect cycled template inheritance
							return 2;
						}
						trackerIds.add(trackerId);
						return 0;
					}
				}
			}
			// A tracker with no matching filter also returns 2.
			return 2;
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			return check(node.getObjectId());
		}

		protected boolean matches(ReferenceFilterDto filter) {
			// A filter matches when its type is the tracker item type and it names this tracker,
			// or it names this tracker's project with no type list or a list holding this
			// tracker's type id or type name.
			return (filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && // the filter is valid and type matches
					(tracker.equals(filter.getReference()) || // we are referenced directly, or
							(project.equals(filter.getReference()) && // via our project
									(StringUtils.isBlank(filter.getName()) || // without tracker type restriction, or
											CompatibilityFunctions.findInSet(tracker.getDto().getType().getId().toString(), filter.getName()) > 0 || // the type-id matches
											CompatibilityFunctions.findInSet(tracker.getDto().getType().getName(), filter.getName()) > 0)))); // the type-name matches
		}
	}

	/**
	 * Custom compileable value expression formula.
	 */
	public static class ValueExpressionFormula extends TrackerItemCompiledExpressionDto<Object>
			implements TrackerLayoutLabelDto.CompiledFormula {
		protected TrackerLayoutDto tracker;

		/**
		 * Creates a value expression formula for the tracker's field.
		 * 
		 * @param tracker
		 * @param expression
		 * @param expectedType - the class of the field value
		 */
		protected ValueExpressionFormula(final TrackerLayoutDto tracker, String expression, final Class<? extends Object> expectedType) {
			super(tracker, expression, expectedType);
			this.tracker = tracker;
		}

		/**
		 * Creates a stub formula, to be compiled later.
		 * 
		 * @param expression
		 */
		protected ValueExpressionFormula(final String expression) {
			// The stub has no layout and expects Object; compile() must run before it is used.
			super(null, expression, Object.class);
		}

		/**
		 * Compiles the expression against a tracker layout.
		 * 
		 * @param layout
		 */
		protected ValueExpressionFormula compile(final TrackerLayoutDto layout) {
			this.tracker = layout;
			// A compile failure here is only logged, so a stored broken formula does not stop the
			// layout from loading.
			try {
				setExpression(layout, getExpression(), Object.class);
			} catch (Throwable ex) {
				log.warn("Compiling formula ${" + getExpression() + "} for " + layout.getTracker() + " failed", ex);
			}
			return this;
		}

		@Override
		public Object getValue(TrackerItemDto item) {
			return getValue(tracker, item);
		}

		@Override
		public Logger getLogger() {
			return log;
		}
	}

	/**
	 * Resets the tracker layout cache.
	 */
	public static class TrackerLayoutCacheCleaner implements Predicate {
		private Collection<Integer> trackerIds;

		public TrackerLayoutCacheCleaner() {
		}

		public TrackerLayoutCacheCleaner(final Collection<Integer> trackerIds) {
			this.trackerIds = trackerIds;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean evaluate(Object resource) {
			final Map.Entry<String, Object> entry = (Map.Entry<String, Object>) resource;
			if (entry != null && entry.getValue() instanceof TrackerLayoutCache) {
				TrackerLayoutCache cache = (TrackerLayoutCache) entry.getValue();
				if (trackerIds != null) {
					cache.delete(trackerIds);
				} else {
					cache.clearCache();
				}
			}
			// Returning true in every case means every resource is handed to removeResources for
			// removal.
			return true;
		}
	}
}
