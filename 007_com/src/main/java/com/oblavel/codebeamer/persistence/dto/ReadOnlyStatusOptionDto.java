package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;

/**
 * An immutable status option: every setter throws UnsupportedOperationException.
 */
public class ReadOnlyStatusOptionDto extends TrackerStatusOptionDto implements ReadOnlyDto {

	public ReadOnlyStatusOptionDto(TrackerChoiceOptionDto choice) {
		// A null choice gets an empty map instead of null attributes. Collections.emptyMap()
		// cannot be modified.
		super(choice, choice != null ? choice.getAttributes() : Collections.emptyMap());
	}

	/**
	 * Returns a modifiable copy.
	 */
	@Override
	public TrackerStatusOptionDto clone() {
		// The copy is a plain TrackerStatusOptionDto and can be changed. Here the second argument
		// is null, while the constructor above passes the attribute map.
		return new TrackerStatusOptionDto(this, null);
	}

	@Override
	public void setAdminInfo(ArtifactDto adminInfo) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setAdminInfo()");
	}

	@Override
	public void setTracker(TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setTracker()");
	}

	@Override
	public void setLabelId(Integer labelId) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setLabelId()");
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setName()");
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setDescriptionFormat()");
	}

	@Override
	public void setOffset(Integer offset) {
		// Offset, style, flags and CSS class are refused like the basic fields, so the option's
		// position and look stay fixed.
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setOffset()");
	}

	@Override
	public void setStyle(String style) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setStyle()");
	}

	@Override
	public void setFlags(int flags) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setFlags()");
	}

	@Override
	public void setCssClass(String cssClass) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setCssClass()");
	}

	@Override
	public Object setAttribute(String name, Object value) {
		// Setting and clearing attributes are both refused, so the attributes cannot change
		// through these methods.
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyStatusOptionDto.clearAttribute()");
	}
}
