package com.oblavel.codebeamer.controller.branching;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Objects;

/**
 * An item referring to a branch item through a field, and whether the current user may update
 * that field (so the reference can be rewritten).
 */
public class BranchReferenceInfo {

	private final TrackerItemDto item;
	private final TrackerLayoutLabelDto field;
	private final boolean canUpdateField;

	public BranchReferenceInfo(TrackerItemDto item, TrackerLayoutLabelDto field, boolean canUpdateField) {
		this.item = item;
		this.field = field;
		this.canUpdateField = canUpdateField;
	}

	public TrackerItemDto getItem() {
		return item;
	}

	public TrackerLayoutLabelDto getField() {
		return field;
	}

	public boolean isCanUpdateField() {
		return canUpdateField;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		BranchReferenceInfo other = (BranchReferenceInfo) obj;
		// Equal only when item, field and the flag all match; two entries for the same item and
		// field with different rights stay distinct.
		return canUpdateField == other.canUpdateField && Objects.equals(item, other.item) && Objects.equals(field, other.field);
	}

	@Override
	public int hashCode() {
		// Hashes the same three values that equals compares, so equal objects keep equal hashes in
		// sets and maps.
		return Objects.hash(item, field, Boolean.valueOf(canUpdateField));
	}
}
