package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A reference between two tracker items (from and to) in a reference field, made by an association.
 */
public class BranchReferenceDto implements BaseDto {

	/**
	 * All four ids are boxed and null until set; nothing here checks them.
	 */
	private Integer assocId;
	private Integer fromId;
	private Integer toId;
	private Integer fieldId;

	public BranchReferenceDto() {
	}

	public Integer getAssocId() {
		return assocId;
	}

	public void setAssocId(Integer assocId) {
		this.assocId = assocId;
	}

	public Integer getFromId() {
		return fromId;
	}

	public void setFromId(Integer fromId) {
		this.fromId = fromId;
	}

	public Integer getToId() {
		return toId;
	}

	public void setToId(Integer toId) {
		this.toId = toId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
}
