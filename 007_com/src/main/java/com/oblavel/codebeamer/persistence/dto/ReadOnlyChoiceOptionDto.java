/*
 * Wraps a choice option in a TrackerChoiceOptionDto whose overridden setters, along with attribute
 * set and clear, throw UnsupportedOperationException with a message naming the call, so the option
 * can be shared for reading only. Clone returns a plain TrackerChoiceOptionDto that a caller can
 * edit.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;

public class ReadOnlyChoiceOptionDto extends TrackerChoiceOptionDto implements ReadOnlyDto {

	/**
	 * No additional info is involved here: only the source and its attribute map go to the parent
	 * constructor, with an empty map when choice is null.
	 */
	public ReadOnlyChoiceOptionDto(TrackerChoiceOptionDto choice) {
		super(choice, choice != null ? choice.getAttributes() : Collections.emptyMap());
	}

	@Override
	public TrackerChoiceOptionDto clone() {
		return new TrackerChoiceOptionDto(this);
	}
	
	/**
	 * The links to the admin info artifact, the tracker and the label id are blocked along with
	 * the option's own fields.
	 */
	@Override
	public void setAdminInfo(ArtifactDto adminInfo) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setAdminInfo()");
	}
	
	@Override
	public void setTracker(TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setTracker()");
	}
	
	@Override
	public void setLabelId(Integer labelId) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setLabelId()");
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setDescriptionFormat()");
	}

	/**
	 * Offset, style and the int flags cannot be changed either.
	 */
	@Override
	public void setOffset(Integer offset) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setOffset()");
	}

	@Override
	public void setStyle(String style) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setStyle()");
	}

	@Override
	public void setFlags(int flags) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setFlags()");
	}

	/**
	 * Attribute writes and removals both throw, while reads still go through getAttributes.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyChoiceOptionDto.clearAttribute()");
	}
}
