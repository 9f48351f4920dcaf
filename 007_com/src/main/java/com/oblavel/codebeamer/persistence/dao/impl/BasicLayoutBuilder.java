package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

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

import org.apache.commons.lang.StringUtils;

/**
 *
 * This class support "two-phase" building, a special-cased support for loading two linked BasicLayoutDto objects, in a
 * semi-generic manner. One object should be the "template", which can be null, and the other the object being
 * instantiated.
 *
 */
public class BasicLayoutBuilder implements AbstractDao.TwoPhaseCacheEntryBuilder<BasicLayoutDto> {
	public static final BasicLayoutDto EMPTY_LAYOUT = new BasicLayoutDto(new ReadOnlyTrackerDto(null), Collections.<TrackerLayoutLabelDto> emptyList(), null);

	private TrackerDto tracker;
	private BasicLayoutDto template;
	private TrackerFieldDaoImpl trackerFieldDao;

	// helper data
	private List<TrackerLayoutLabelDto> toCompile;

	public BasicLayoutBuilder(TrackerDto tracker, BasicLayoutDto template, TrackerFieldDaoImpl trackerFieldDao) {
		this.tracker = tracker;
		// EMPTY_LAYOUT is matched by identity and treated as no template, so a cached empty layout
		// never becomes a template and its placeholder tracker never leaks into the new layout.
		this.template = (template == EMPTY_LAYOUT) ? null : template;
		this.trackerFieldDao = trackerFieldDao;
	}

	protected List<TrackerLayoutLabelDto> getDeclaredFields() {
		return trackerFieldDao.getTrackerFieldConfigurations(null, tracker.getId());
	}

	protected Map<Integer, List<ReferenceFilterDto>> getReferenceFiltersPerField() {
		return trackerFieldDao.getReferenceFiltersPerField(tracker.getId());
	}

	protected List<TrackerLayoutLabelDto> getFieldDefaults() {
		return trackerFieldDao.getTrackerFieldDefaults(tracker.getId());
	}

	protected List<TrackerFieldAccessPermissionDto> getFieldPermissions() {
		return trackerFieldDao.getTrackerFieldAccessPermissions(tracker.getId(), false);
	}

	@Override
	public BasicLayoutDto build() {
		BasicLayoutDto result = EMPTY_LAYOUT;

		/*
		 * load all declared tracker fields
		 */
		List<TrackerLayoutLabelDto> declaredFields = getDeclaredFields();
		if (declaredFields != null && declaredFields.size() > 0) {
			/*
			 * separate table columns ...
			 */
			Map<Integer, List<TrackerLayoutLabelDto>> columns = new HashMap<Integer, List<TrackerLayoutLabelDto>>(8);
			for (Iterator<TrackerLayoutLabelDto> iterator = declaredFields.iterator(); iterator.hasNext();) {
				TrackerLayoutLabelDto field = iterator.next();
				if (field.isTableColumn()) {
					// A column id maps to its owning table's field id through the table index. The
					// columns are grouped under that id, so mergeFields can attach them when it
					// reaches the table field.
					Integer tableId = TrackerLayoutLabelDto.getTableId(TrackerLayoutLabelDto.getTableIndex(field.getId()));
					List<TrackerLayoutLabelDto> list = columns.get(tableId);
					if (list == null) {
						columns.put(tableId, list = new ArrayList<TrackerLayoutLabelDto>());
					}
					list.add(field);
					// Columns are removed from the declared list, so mergeFields sees them only as
					// children of their table and not as top-level fields.
					iterator.remove();
				}
			}
			/*
			 * ... and in case of a template, make sure the table field of each separated column group is declared
			 */
			if (template != null && columns.size() > 0) {
				// With a template, a table field can exist only in the template. An id-only
				// placeholder is added so its separated columns still reach mergeFields; this
				// relies on equality by id and tracker.
				for (Integer tableId : columns.keySet()) {
					TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
					field.setTracker(tracker);
					field.setId(tableId);
					if (!declaredFields.contains(field)) {
						declaredFields.add(field);
					}
				}
			}

			/*
			 * combine declared fields and layout definition, if available and filter for table fields
			 */
			List<TrackerLayoutLabelDto> fields = (template != null ? new ArrayList<TrackerLayoutLabelDto>(template.getFields())
					: new ArrayList<TrackerLayoutLabelDto>(declaredFields.size()));

			/*
			 * merge all fields found ...
			 */
			toCompile = new ArrayList<TrackerLayoutLabelDto>(Math.min(8, declaredFields.size()));
			// The recursive merges add formula fields to toCompile. It must exist before this call
			// and is kept for finish().
			mergeFields(fields, declaredFields, columns, getReferenceFiltersPerField());

			/*
			 * ... and wrap the template, if available
			 */
			if (template != null) {
				TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
				proxy.setTracker(tracker);

				for (ListIterator<TrackerLayoutLabelDto> iterator = fields.listIterator(); iterator.hasNext();) {
					TrackerLayoutLabelDto field = iterator.next();

					// wrap anything from template layout
					if (!IdentifiableDto.equals(tracker, field.getTracker())) {
						List<TrackerLayoutLabelDto> tableColumns = field.getTableColumns();
						if (tableColumns != null && tableColumns.size() > 0) {
							List<TrackerLayoutLabelDto> proxyColumns = new ArrayList<TrackerLayoutLabelDto>(tableColumns.size());
							for (TrackerLayoutLabelDto tableColumn : tableColumns) {
								proxyColumns.add(new LinkedLayoutLabelDto(proxy, tableColumn));
							}
							proxy.setTableColumns(Collections.unmodifiableList(proxyColumns));
						}
						// The proxy carries this field's wrapped columns while the
						// LinkedLayoutLabelDto is built. It is then reset to null, so the next
						// template field does not inherit them.
						iterator.set(new LinkedLayoutLabelDto(proxy, field));
						// Because of this reset, one proxy instance can serve every field in the
						// loop.
						proxy.setTableColumns(null);
					}
				}
			}

			// sort again, to take template into account
			Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());

			// build layout configuration
			result = new BasicLayoutDto(tracker, fields, buildFieldStatusConfig());
		}
		/*
		 * any template layout available?
		 */
		else if (template != null) {
			TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
			proxy.setTracker(tracker);

			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(template.getFields()
					.size());

			// wrap anything from template layout
			for (TrackerLayoutLabelDto field : template.getFields()) {
				List<TrackerLayoutLabelDto> tableColumns = field.getTableColumns();
				if (tableColumns != null && tableColumns.size() > 0) {
					List<TrackerLayoutLabelDto> proxyColumns = new ArrayList<TrackerLayoutLabelDto>(tableColumns.size());
					for (TrackerLayoutLabelDto tableColumn : tableColumns) {
						proxyColumns.add(new LinkedLayoutLabelDto(proxy, tableColumn));
					}
					proxy.setTableColumns(Collections.unmodifiableList(proxyColumns));
				}
				fields.add(new LinkedLayoutLabelDto(proxy, field));
				// The proxy is reset after each wrap, like the other wrapping loop, so columns
				// never carry over to the next template field.
				proxy.setTableColumns(null);
			}

			// build layout configuration
			result = new BasicLayoutDto(tracker, fields, buildFieldStatusConfig());
		}
		else {
			// there's nothing to do here ...
			result = new BasicLayoutDto(tracker, Collections.<TrackerLayoutLabelDto> emptyList(), null);
		}

		return result;
	}

	/**
	 * finish runs after build, once the layout exists, because formulas compile against the whole
	 * built layout. toCompile is cleared, so a second call does nothing.
	 */
	@Override
	public void finish(BasicLayoutDto layout) {
		/*
		 * compile any "inherited" or read-only formulas against the built layout.
		 */
		if (toCompile != null && toCompile.size() > 0) {
			for (TrackerLayoutLabelDto field : toCompile) {
				((TrackerLayoutDaoImpl.ValueExpressionFormula) field.getCompiledFormula()).compile(layout);
			}

			toCompile.clear();
			toCompile = null;
		}
	}

	/**
	 * Apply the fields list and order from {@code fields}, and respect the name, reference-filter and table-column
	 * definitions from {@code template}.
	 */
	private void mergeFields(List<TrackerLayoutLabelDto> result, List<TrackerLayoutLabelDto> fields, Map<Integer, List<TrackerLayoutLabelDto>> columns,
			Map<Integer, List<ReferenceFilterDto>> referenceFiltersPerField) {
		for (TrackerLayoutLabelDto field : fields) {
			ArtifactDto definition = field.getAdminInfo();

			// With a per-field filter map, filters are looked up by the admin definition id, and a
			// field without a definition gets none. Without the map, the field's own filters are
			// used.
			Collection<? extends ReferenceFilterDto> referenceFilters = (referenceFiltersPerField == null ? field.getReferenceFilters()
					: (definition != null ? referenceFiltersPerField.get(definition.getId()) : null));
			// remove, not get, so each column group is used at most once. Recursive calls pass
			// null because columns have no nested tables.
			List<TrackerLayoutLabelDto> tableColumns = (columns != null ? columns.remove(field.getId()) : null);

			// The DAO's instance is cloned before its tracker, filters and columns are replaced.
			field = field.clone();
			field.setTracker(tracker);
			field.setReferenceFilters(null);
			field.setTableColumns(null);
			/*
			 * store all calculated and formula fields, for compilation.
			 */
			if (StringUtils.isNotBlank(field.getFormula()) && !"null".equals(field.getFormula())) {
				// prepare any inherited formula, for later compilation per field
				field.setCompiledFormula(new TrackerLayoutDaoImpl.ValueExpressionFormula(field.getFormula()));
				toCompile.add(field);
			}

			// replace any previous entry of the same field
			result.remove(field);

			// any local customization available?
			TrackerLayoutLabelDto template_fld = (template != null ? template.getField(field.getId()) : null);
			if (template_fld != null) {
				List<TrackerLayoutLabelDto> templateColumns = template_fld.getTableColumns();
				/*
				 * specialized reference filters for user-reference fields isn't supported in te moment
				 */
				if (field.isUserReferenceField()) {
					field.setReferenceFilters(Collections.<ReferenceFilterDto> emptySet());
				}
				else {
					field.setReferenceFilters(trackerFieldDao.mergeReferenceFilters(tracker.getId(), field.getId(), referenceFilters,
							template_fld.getReferenceFilters()));
				}

				/*
				 * re-use only for table label definitions
				 */
				if (field.isTable() && tableColumns != null && tableColumns.size() > 0) {
					/*
					 * create the field ordering from template, or generate a new order
					 */
					List<TrackerLayoutLabelDto> mergedColumns = (templateColumns != null && templateColumns.size() > 0 ? new ArrayList<TrackerLayoutLabelDto>(
							templateColumns) : new ArrayList<TrackerLayoutLabelDto>(tableColumns.size()));

					// A recursive call with a null columns map merges the table's own columns
					// against the template's column order.
					mergeFields(mergedColumns, tableColumns, null, referenceFiltersPerField);
					if (mergedColumns.size() > 1) {
						Collections.sort(mergedColumns, new TrackerLayoutLabelDto.OffsetComparator());
					}

					// wrap anything from template layout
					TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
					proxy.setTracker(tracker);
					for (ListIterator<TrackerLayoutLabelDto> iterator = mergedColumns.listIterator(); iterator.hasNext();) {
						TrackerLayoutLabelDto mergedColumn = iterator.next();
						// Columns from the template keep the template tracker, so only those are
						// wrapped. Merged columns already carry this tracker.
						if (!IdentifiableDto.equals(tracker, mergedColumn.getTracker())) {
							iterator.set(new LinkedLayoutLabelDto(proxy, mergedColumn));
						}
					}

					field.setTableColumns(Collections.unmodifiableList(mergedColumns));
				}
				/*
				 * no local customization, but template field has table columns specification?
				 */
				else if (templateColumns != null && templateColumns.size() > 0) {
					// wrap anything from template layout
					TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
					proxy.setTracker(tracker);
					List<TrackerLayoutLabelDto> mergedColumns = new ArrayList<TrackerLayoutLabelDto>(templateColumns.size());
					for (TrackerLayoutLabelDto templateColumn : templateColumns) {
						mergedColumns.add(new LinkedLayoutLabelDto(proxy, templateColumn));
					}
					field.setTableColumns(Collections.unmodifiableList(mergedColumns));
				}

				// wrap anything from template layout
				result.add(new LinkedLayoutLabelDto(field, template_fld));
			}
			/*
			 * no local customization at all?
			 */
			else if (StringUtils.isNotBlank(field.getLabel())) {
				field.setReferenceFilters(trackerFieldDao.prepareReferenceFilters(tracker.getId(), referenceFilters));

				// prepare table columns
				if (field.isTable() && tableColumns != null && tableColumns.size() > 0) {
					List<TrackerLayoutLabelDto> preparedColumns = new ArrayList<TrackerLayoutLabelDto>(tableColumns.size());
					mergeFields(preparedColumns, tableColumns, null, referenceFiltersPerField);
					if (preparedColumns.size() > 1) {
						Collections.sort(preparedColumns, new TrackerLayoutLabelDto.OffsetComparator());
					}
					field.setTableColumns(Collections.unmodifiableList(preparedColumns));
				}

				result.add(new ReadOnlyLayoutLabelDto(field));
			}
		}
	}

	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> getFieldStatusConfig() {
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(8);

		// load all field-level database defaults
		List<TrackerLayoutLabelDto> fieldDflts = getFieldDefaults();
		if (fieldDflts != null && fieldDflts.size() > 0) {
			for (TrackerLayoutLabelDto dflt : fieldDflts) {
				if (dflt != null && dflt.getId() != null) {
					// Defaults are grouped by status id first, then field id. A null status id
					// stands for the no-workflow case.
					Map<Integer, TrackerLayoutLabelDto> status = result.get(dflt.getStatusId());
					if (status == null) {
						result.put(dflt.getStatusId(), status = new HashMap<Integer, TrackerLayoutLabelDto>());
					}
					status.put(dflt.getId(), dflt);
				}
			}
		}

		// load all access permissions
		List<TrackerFieldAccessPermissionDto> fieldPerms = getFieldPermissions();
		if (fieldPerms != null && fieldPerms.size() > 0) {
			for (TrackerFieldAccessPermissionDto fieldPerm : fieldPerms) {
				if (fieldPerm != null && fieldPerm.getFieldId() != null && fieldPerm.getGranted() != null) {
					// getTypeId() actually returns the status-id in case of access-permission values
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
					// The raw cast lets the set be mutated in place. A null or empty set is
					// replaced by a new HashSet, so permissions for one status and field pile up
					// in a single set.
					Set<ReadOnlyAccessPermissionDto> perms = (Set) field.getAccessPermissions();
					if (perms == null || perms.isEmpty()) {
						field.setAccessPermissions(perms = new HashSet<ReadOnlyAccessPermissionDto>());
					}
					perms.add(new ReadOnlyAccessPermissionDto(fieldPerm.getGranted()));
				}
			}
		}

		return result;
	}

	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> buildFieldStatusConfig() {
		// build layout instances to store database defaults
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result = getFieldStatusConfig();

		if (template != null && template.getDefaultsPerStatusAndField() != null && template.getDefaultsPerStatusAndField().size() > 0) {
			if (result.size() > 0) {
				Map<Integer, Map<Integer, TrackerLayoutLabelDto>> merged = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(8);
				// use 2-stage copy operation to avoid side-effects on the cached original maps!
				for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : template.getDefaultsPerStatusAndField().entrySet()) {
					// Each status map of the template is copied before merging, so the puts below
					// change only the copy and never the template's own cached maps.
					merged.put(status.getKey(), new HashMap<Integer, TrackerLayoutLabelDto>(status.getValue()));
				}
				for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : result.entrySet()) {
					Map<Integer, TrackerLayoutLabelDto> fields = merged.get(status.getKey());
					if (fields == null) {
						merged.put(status.getKey(), fields = new HashMap<Integer, TrackerLayoutLabelDto>());
					}
					for (Map.Entry<Integer, TrackerLayoutLabelDto> entry : status.getValue().entrySet()) {
						TrackerLayoutLabelDto field = entry.getValue();
						Set<AccessPermissionDto> perms = (Set) field.getAccessPermissions();

						/*
						 *	If workflow is not defined (per tracker), the status-id is null (and this is the most common case)
						 *	both in the template and the newly calculated status map
						 */
						TrackerLayoutLabelDto templateFld = fields.get(entry.getKey());
						if (templateFld != null) {
							// An empty own permission set is turned into null, so that
							// prepareAccessPerms keeps it as null and not as an empty set.
							if (perms != null && perms.size() > 0) {
								Collection<? extends AccessPermissionDto> templatePerms = templateFld.getAccessPermissions();
								if (templatePerms != null && templatePerms.size() > 0) {
									if (templatePerms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
										// we only have to calculate the default if at least one of the layouts has a workflow,
										// and the other side isn't overriding the default. Since both the actual and template layouts use
										// not workflow-related permissions here either both of them should have the workflows or neither of them.
										if (status.getKey() != null && !perms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
											// The null status key holds the defaults that apply
											// without a workflow. Those are the template's default
											// permissions for this field.
											TrackerLayoutLabelDto defaultFieldPerms = template.getDefaultsPerField(null).get(entry.getKey());
											if (defaultFieldPerms != null && (templatePerms = defaultFieldPerms.getAccessPermissions()) != null
													&& templatePerms.size() > 0 && !templatePerms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
												perms.addAll(templatePerms);
											}
										}
									}
									else {
										// If the template is overriding the default perms then the actual layout has no effect here.
										perms.addAll(templatePerms);
									}
								}
							}
							else {
								// make sure to not insert an empty set into the target field!
								perms = null;
							}

							field.setAccessPermissions(prepareAccessPerms(perms));
							field = new LinkedLayoutLabelDto(field, templateFld);
						}
						else {
							field.setAccessPermissions(prepareAccessPerms(perms));
							field = new ReadOnlyLayoutLabelDto(field);
						}

						fields.put(entry.getKey(), field);
					}
				}
				result = merged;
			}
			else {
				// When this tracker has no own defaults or permissions, the template's map is
				// returned as it is, not copied. Callers must not change it.
				result = template.getDefaultsPerStatusAndField();
			}
		}
		else if (result.size() > 0) {
			for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : result.entrySet()) {
				for (Map.Entry<Integer, TrackerLayoutLabelDto> entry : status.getValue().entrySet()) {
					TrackerLayoutLabelDto field = entry.getValue();
					field.setAccessPermissions(prepareAccessPerms((Set) field.getAccessPermissions()));
					entry.setValue(new ReadOnlyLayoutLabelDto(field));
				}
			}
		}

		return result;
	}

	private Set<? extends AccessPermissionDto> prepareAccessPerms(Set<? extends AccessPermissionDto> perms) {
		if (perms != null && perms.size() > 0) {
			for (Iterator<? extends AccessPermissionDto> iterator = perms.iterator(); iterator.hasNext();) {
				AccessPermissionDto perm = iterator.next();
				// Null entries and entries with access 0 grant nothing and are removed in place,
				// which changes the caller's set.
				if (perm == null || perm.getAccess() == 0) {
					iterator.remove();
				}
			}

			// DEFAULT_PERMS takes over every other entry. For example, {DEFAULT_PERMS, a read
			// grant} turns into just {DEFAULT_PERMS}.
			if (perms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
				return Collections.singleton(TrackerLayoutLabelDto.DEFAULT_PERMS);
			}
			if (perms.size() > 0) {
				return Collections.unmodifiableSet(perms);
			}
		}
		// Null stays null, but a non-empty set that is emptied by the filtering above turns into
		// an empty set.
		return (perms == null) ? null : Collections.<AccessPermissionDto> emptySet();
	}

}
