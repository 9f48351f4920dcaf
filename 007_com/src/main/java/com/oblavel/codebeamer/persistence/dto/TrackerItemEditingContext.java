/*
 * Bundles the item being edited with its workflow transition, tracker layout and field access
 * permissions, and joins those permissions to layout fields. The constructor stores all four
 * references as given and there are no setters. getPropertyPermissions looks each permission's
 * field up in the layout and keys its access value by the field's REST name. The two
 * getPermissionsOn lookups search either the permission list by field id or the layout fields by a
 * predicate.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class TrackerItemEditingContext implements BaseDto {

	private TrackerItemDto item;
	private WorkflowTransitionDto transition;
	private TrackerLayoutDto layout;
	private List<AccessPermissionDto> fieldPermissions;

	public TrackerItemEditingContext(TrackerItemDto item, WorkflowTransitionDto transition, TrackerLayoutDto layout, List<AccessPermissionDto> fieldPermissions) {
		super();
		this.item = item;
		this.transition = transition;
		this.layout = layout;
		this.fieldPermissions = fieldPermissions;
	}

	public TrackerItemDto getItem() {
		return item;
	}

	public WorkflowTransitionDto getTransition() {
		return transition;
	}

	public TrackerLayoutDto getLayout() {
		return layout;
	}

	public List<AccessPermissionDto> getFieldPermissions() {
		return fieldPermissions;
	}

	/**
	 * Permissions whose field id is not in the layout, or whose field has no REST name, are
	 * dropped. A later permission that maps to the same name overwrites the earlier value but
	 * keeps the earlier position. With no permissions, an immutable empty map is returned;
	 * otherwise the layout must be non-null.
	 */
	public Map<String, Integer> getPropertyPermissions() {
		Map<String, Integer> result = Collections.emptyMap();
		if (this.fieldPermissions != null && this.fieldPermissions.size() > 0) {
			result = new LinkedHashMap<String, Integer>(this.fieldPermissions.size());
			for (AccessPermissionDto fieldPermission : this.fieldPermissions) {
				TrackerLayoutLabelDto field = layout.getField(fieldPermission.getFieldId());
				if (field != null) {
					String fieldName = TrackerItemFieldHandler.getRestFieldName(field);
					if (fieldName != null) {
						result.put(fieldName, fieldPermission.getAccess());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Linear scan that returns the first permission with this field id, or null. The argument and
	 * the permission list must both be non-null.
	 */
	public AccessPermissionDto getPermissionsOn(Integer fieldId) {
		for (AccessPermissionDto fieldPermission : this.fieldPermissions) {
			if (fieldId.equals(fieldPermission.getFieldId())) {
				return fieldPermission;
			}
		}
		return null;
	}

	/**
	 * Returns the first layout field, in layout order, that the selector accepts, paired with its
	 * permission, or with null if it has none. When no field matches, both halves of the pair are
	 * null.
	 */
	public Pair<TrackerLayoutLabelDto, AccessPermissionDto> getPermissionsOn(Predicate<TrackerLayoutLabelDto> fieldSelector) {
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (fieldSelector.apply(field)) {
				return Pair.of(field, getPermissionsOn(field.getId()));
			}
		}
		return Pair.of(null, null);
	}
}
