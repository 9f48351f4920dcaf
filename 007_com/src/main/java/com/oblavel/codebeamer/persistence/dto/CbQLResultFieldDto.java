package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A result column of a cbQL query: a layout field id, and for a user defined field (id 1000 and
 * above) the tracker that defines it.
 */
public class CbQLResultFieldDto implements BaseDto {

	private Integer layoutFieldId;
	private Integer customFieldTracker;

	public CbQLResultFieldDto() {
	}

	public CbQLResultFieldDto(Integer layoutFieldId) {
		// Without a tracker the field is taken as not user defined.
		this(layoutFieldId, null);
	}

	public CbQLResultFieldDto(Integer layoutFieldId, Integer customFieldTracker) {
		this.layoutFieldId = layoutFieldId;
		this.customFieldTracker = customFieldTracker;
	}

	public Integer getLayoutFieldId() {
		return layoutFieldId;
	}

	public void setLayoutFieldId(Integer layoutFieldId) {
		this.layoutFieldId = layoutFieldId;
	}

	public Integer getCustomFieldTracker() {
		return customFieldTracker;
	}

	public void setCustomFieldTracker(Integer customFieldTracker) {
		this.customFieldTracker = customFieldTracker;
	}

	@Override
	public String toString() {
		// E.g. field 1000 of tracker 25 gives "1000@25", else just "1000". A null field id prints
		// "null".
		return customFieldTracker != null ? layoutFieldId + "@" + customFieldTracker : String.valueOf(layoutFieldId);
	}
}
