package com.oblavel.codebeamer.persistence.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A {@link ReadOnlyLayoutDto} that derives the status-based field permissions itself in {@link #getStatusLayout(Integer)}.
 */
public class BasicLayoutDto extends ReadOnlyLayoutDto {

	/**
	 * Transient, so the per-status cache is not serialized and is rebuilt lazily after
	 * deserialization.
	 */
	private transient Map<Integer, ReadOnlyLayoutDto> statusLayouts;

	/**
	 * @param tracker
	 * @param fields
	 * @param defaultsPerStatusAndField per status (Id) and per field (Id)
	 */
	public BasicLayoutDto(
			TrackerDto tracker,
			List<TrackerLayoutLabelDto> fields,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		// The field map is built from the same list, so the map and the list describe the same
		// fields.
		this(tracker, fields, buildFieldMap(fields), defaultsPerStatusAndField);
	}

	public BasicLayoutDto(
			TrackerDto tracker,
			List<TrackerLayoutLabelDto> fields,
			Map<Integer, TrackerLayoutLabelDto> fldmap,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		super(
				tracker,
				Collections.unmodifiableList(fields),
				Collections.unmodifiableMap(fldmap),
					getUnmodifiable(defaultsPerStatusAndField));
	}

	/**
	 * @return the input type of each field (by field id), which is the same in every status
	 */
	public Map<Integer, Integer> getGlobalTypes() {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (TrackerLayoutLabelDto field : getFlatFieldList()) {
			result.put(field.getId(), Integer.valueOf(field.getInputType()));
		}
		return result;
	}

	/**
	 * @param statusId
	 * @return the layout for the requested status, cached
	 */
	public ReadOnlyLayoutDto getStatusLayout(Integer statusId) {
		// Each status layout is built once per instance and then reused; a null statusId is cached
		// under its own key.
		ReadOnlyLayoutDto layout = statusLayouts != null ? statusLayouts.get(statusId) : null;
		if (layout == null) {
			List<TrackerLayoutLabelDto> fields = getFields();
			// apply the status-related access control on the fields first..
			if (fields != null && fields.size() > 0) {
				List<TrackerLayoutLabelDto> statusSpecific = new ArrayList<>(fields.size());
				for (TrackerLayoutLabelDto field : fields) {
					// different treatment for table fields to process every column..
					if (field.isTable()) {
						List<TrackerLayoutLabelDto> columns = field.getTableColumns();
						if (columns != null && columns.size() > 0) {
							List<TrackerLayoutLabelDto> proxyColumns = new ArrayList<>(columns.size());
							for (TrackerLayoutLabelDto column : columns) {
								proxyColumns.add(getStatusField(statusId, column));
							}
							TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
							proxy.setTableColumns(Collections.unmodifiableList(proxyColumns));
							// A table field is wrapped so that its columns get the status-specific
							// permissions before the field itself is resolved.
							field = new LinkedLayoutLabelDto(proxy, field);
						}
					}
					statusSpecific.add(getStatusField(statusId, field));
				}
				fields = statusSpecific;
			}
			// A null or empty field list still yields a cached layout, with the fields unchanged.
			layout = new ReadOnlyLayoutDto(getTracker(), fields, null);
			if (statusLayouts == null) {
				statusLayouts = new HashMap<>(8);
			}
			statusLayouts.put(statusId, layout);
		}
		return layout;
	}

	/**
	 * @return a modifiable copy of the defaults per status and field, with modifiable copies of the field defaults
	 */
	public Map<Integer, Map<Integer, TrackerLayoutLabelDto>> cloneDefaultsPerStatusAndField() {
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result = new HashMap<>(8);
		if (getDefaultsPerStatusAndField() != null) {
			for (Integer statusId : getDefaultsPerStatusAndField().keySet()) {
				result.put(statusId, cloneDefaultsPerField(statusId));
			}
		}
		return result;
	}

	/**
	 * @param statusId null for the defaults without status
	 * @return a modifiable copy of the field defaults in the given status, per field id
	 */
	public Map<Integer, TrackerLayoutLabelDto> cloneDefaultsPerField(Integer statusId) {
		Map<Integer, TrackerLayoutLabelDto> defaults = getDefaultsPerField(statusId);
		Map<Integer, TrackerLayoutLabelDto> result = new HashMap<>(defaults.size());
		for (Map.Entry<Integer, TrackerLayoutLabelDto> dflt : defaults.entrySet()) {
			result.put(dflt.getKey(), dflt.getValue() != null ? dflt.getValue().clone() : null);
		}
		return result;
	}

	/**
	 * @param statusId null to return the default
	 * @param field
	 * @return the access permissions of the field in the given status
	 */
	protected Collection<? extends AccessPermissionDto> getAccessPermissions(Integer statusId, TrackerLayoutLabelDto field) {
		// With no status, or when the field's access is not marked as inherited, the field's own
		// permissions are used.
		if (statusId != null
				&& ((field.getAccessCtrl() != null && field.getAccessCtrl().intValue() == 1)
				|| (field.getAccessPermissions() != null
						&& field.getAccessPermissions().contains(TrackerLayoutLabelDto.DEFAULT_PERMS)))) {
			// inherit the permissions of the field's default (status-independent) definition
			TrackerLayoutLabelDto defaults = getDefaultsPerField(null).get(field.getId());
			if (defaults != null) {
				return defaults.getAccessPermissions();
			}
		}
		return field.getAccessPermissions();
	}

	/**
	 * @param statusId
	 * @param field
	 * @return a derived field proxy with the sameAsField chain followed and the status-specific access control
	 * applied
	 */
	protected TrackerLayoutLabelDto getStatusField(Integer statusId, TrackerLayoutLabelDto field) {
		TrackerLayoutLabelDto result = field;
		if (field != null && field.getId() != null) {
			Collection<? extends AccessPermissionDto> fieldStatusPerms = null;
			TrackerLayoutLabelDto statusSpecific = getDefaultsPerField(statusId).get(field.getId());
			if (statusSpecific != null) {
				result = new LinkedLayoutLabelDto(statusSpecific, field);
			}
			Integer sameAsId = field.getSameAccessAsField();
			if (sameAsId != null) {
				TrackerLayoutLabelDto sameAsField = null;
				// follow the "same access as" chain to its end, stopping on cycles
				Set<Integer> stack = new TreeSet<>();
				stack.add(field.getId());
				TrackerLayoutLabelDto template = getField(sameAsId);
				// Stops as soon as a field in the chain cannot be found.
				while (template != null && stack.add(sameAsId)) {
					sameAsId = template.getSameAccessAsField();
					if (sameAsId != null) {
						template = getField(sameAsId);
					} else {
						sameAsField = template;
						break;
					}
				}
				// resolve the permissions.. (if any)
				// however the "sameAccessAs" field's own status-based definition takes precedence.
				if (sameAsField != null) {
					if ((statusSpecific = getDefaultsPerField(statusId).get(sameAsField.getId())) != null) {
						sameAsField = new LinkedLayoutLabelDto(statusSpecific, sameAsField);
					}
					fieldStatusPerms = getAccessPermissions(statusId, sameAsField);
				}
				TrackerLayoutLabelDto permissionProxy = new TrackerLayoutLabelDto();
				permissionProxy.setAccessCtrl(
						(sameAsField != null && sameAsField.getAccessCtrl() != null) ? sameAsField.getAccessCtrl() : 2);
				permissionProxy.setAccessPermissions(fieldStatusPerms != null ? fieldStatusPerms : Collections.emptyList());
				result = new LinkedLayoutLabelDto(permissionProxy, result);
				return result;
			} else 	if ((fieldStatusPerms = getAccessPermissions(statusId, result)) != null
					&& fieldStatusPerms != result.getAccessPermissions()) {
				// only add a proxy if the status-specific permissions differ from the field's own
				TrackerLayoutLabelDto permissionProxy = new TrackerLayoutLabelDto();
				permissionProxy.setAccessPermissions(fieldStatusPerms);
				result = new LinkedLayoutLabelDto(permissionProxy, result);
			}
		}
		return result;
	}

}
