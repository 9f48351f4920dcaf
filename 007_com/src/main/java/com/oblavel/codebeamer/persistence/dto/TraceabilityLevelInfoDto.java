package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * One reference found while walking the traceability of items: from which item to which, through which field and association, and whether it is an incoming reference.
 */
public class TraceabilityLevelInfoDto implements BaseDto {

	private Integer fromId;
	private Integer toId;
	private Integer fieldId;
	private Integer assocId;
	/**
	 * Null until set, like the ids.
	 */
	private Integer revision;
	/**
	 * False unless set, so a new instance describes a reference that is not incoming.
	 */
	private boolean incoming;

	public TraceabilityLevelInfoDto() {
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

	public Integer getAssocId() {
		return assocId;
	}

	public void setAssocId(Integer assocId) {
		this.assocId = assocId;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}
}
