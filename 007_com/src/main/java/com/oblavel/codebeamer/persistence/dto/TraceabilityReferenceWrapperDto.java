package com.oblavel.codebeamer.persistence.dto;

/**
 * A tracker item reached through a reference field (fieldId) while walking the traceability of
 * items.
 */
public class TraceabilityReferenceWrapperDto extends TrackerItemReferenceWrapperDto {

	private Integer fieldId;

	public TraceabilityReferenceWrapperDto(TrackerItemDto item, Integer fieldId) {
		// The item goes to the superclass; only the field id is kept here.
		super(item);
		this.fieldId = fieldId;
	}

	/**
	 * @return the id of the reference field the item was reached through
	 */
	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
}
