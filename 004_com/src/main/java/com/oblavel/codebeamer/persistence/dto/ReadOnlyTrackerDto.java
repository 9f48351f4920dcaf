/*
 * Presents a copied TrackerDto as a read-only object. The constructor hands the source to the
 * TrackerDto copy constructor. Each setter overridden here throws UnsupportedOperationException,
 * and the getters are inherited unchanged. clone() is the way back to an editable object: it
 * returns a plain TrackerDto built from this one.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Date;

public class ReadOnlyTrackerDto extends TrackerDto implements ReadOnlyDto {

	/**
	 * Takes its whole state from the TrackerDto copy constructor at creation, since the overridden
	 * setters reject any later assignment.
	 */
	public ReadOnlyTrackerDto(TrackerDto tracker) {
		super(tracker);
	}

	@Override
	public Object clone() {
		// The result is a TrackerDto, not a ReadOnlyTrackerDto, so its setters do not throw.
		// Callers that need to edit a tracker must clone first.
		return new TrackerDto(this);
	}

	@Override
	public void setId(Integer id) {
		// Every setter below follows the same rule: it throws and leaves the object unchanged.
		// This holds whether the setter is called by an outside caller or by inherited code.
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setDescriptionFormat()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setCreatedAt()");
	}

	@Override
	public void setCreatedBy(UserDto createdByUser) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setCreatedBy()");
	}

	@Override
	public void setKeyName(String shortName) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setKeyName()");
	}

	@Override
	public void setOldAfterDays(Integer oldAfterDays) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setOldAfterDays()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setProject()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setReadable()");
	}

	@Override
	public void setTemplateId(Integer templateId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setTemplateId()");
	}

	@Override
	public void setType(TrackerTypeDto type) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setType()");
	}

	@Override
	public void setUsingWorkflow(boolean workflowActive) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setUsingWorkflow()");
	}

	@Override
	public void setVisible(Boolean visible) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setVisible()");
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setWritable()");
	}

}
