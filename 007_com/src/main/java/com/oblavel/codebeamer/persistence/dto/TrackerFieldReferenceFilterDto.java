package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * A reference field (fieldId) of a tracker (id) that can refer to the items of another tracker.
 */
public class TrackerFieldReferenceFilterDto extends IdentifiableDto {

	/**
	 * The tracker is the inherited id; this holds only the reference field.
	 */
	private Integer fieldId;

	public TrackerFieldReferenceFilterDto() {
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
}
