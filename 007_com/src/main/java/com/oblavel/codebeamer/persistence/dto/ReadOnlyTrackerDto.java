/*
 * Builds a read-only copy of a tracker DTO and refuses later edits. The constructor passes the
 * superclass three things: the source tracker, its additional info wrapped in
 * ReadOnlyAdditionalInfoDto when present, and its attributes, or Collections.EMPTY_MAP when the
 * tracker is null. Each setter overridden here, and both attribute mutators, throws
 * UnsupportedOperationException naming this class and the method. clone returns a plain TrackerDto
 * built from this one for callers that need an editable copy.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

/**
 * Immutable reference to an {@link TrackerDto}.
 */
public class ReadOnlyTrackerDto extends TrackerDto implements ReadOnlyDto {

	/**
	 * Creates an immutable {@link TrackerDto}, based on the given {@link TrackerDto} to be wrapped.
	 *
	 * @param tracker
	 * 		the {@link TrackerDto} to be wrapped.
	 */
	public ReadOnlyTrackerDto(final TrackerDto tracker) {
		// Unlike ReadOnlyScmRepositoryDto, there is no switch to leave attributes out: a non-null
		// tracker always has its attributes passed along. A null tracker yields null additional
		// info and an empty attribute map in these expressions. A tracker whose getAdditionalInfo
		// returns null passes null instead of a wrapper.
		super(tracker, tracker != null && tracker.getAdditionalInfo() != null ? new ReadOnlyAdditionalInfoDto(tracker.getAdditionalInfo()) : null, tracker != null ? tracker.getAttributes() : Collections.EMPTY_MAP);
	}

	/**
	 * The copy is a TrackerDto, not a ReadOnlyTrackerDto, so its setters are the base class's and
	 * not the throwing ones below.
	 */
	@Override
	public TrackerDto clone() {
		return new TrackerDto(this);
	}

	//
	// Deny modification, bad statement, shame on you.
	//

	@Override
	public void setId(final Integer id) {
		// Each override in this block ignores its argument and throws
		// UnsupportedOperationException with the text "ReadOnlyTrackerDto." plus a method name, so
		// the stack trace shows which write was attempted.
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setId()");
	}

	@Override
	public void setName(final String name) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setName()");
	}

	@Override
	public void setDescription(final String details) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(final String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setDescriptionFormat()");
	}

	@Override
	public void setTypeId(final Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setTypeId()");
	}

	@Override
	public void setVersion(final Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setVersion()");
	}

	/**
	 * The deprecated head and age setters are still overridden, since an inherited setter that has
	 * no override here would run the base class's version.
	 */
	@Deprecated
	@Override
	public void setHeadRevision(final Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setHeadRevision()");
	}

	@Deprecated
	@Override
	public void setHeadProjectId(final Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setHeadProjectId()");
	}

	@Deprecated
	@Override
	public void setHeadParentId(final Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setHeadParentId()");
	}

	@Override
	public void setCreatedAt(final Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setCreatedAt()");
	}

	@Override
	public void setCreatedBy(final UserDto createdByUser) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setCreatedBy()");
	}

	@Override
	public void setKeyName(final String shortName) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setKeyName()");
	}

	@Override
	public void setParent(final ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setParent()");
	}

	@Deprecated
	@Override
	public void setOldAfterDays(final Integer oldAfterDays) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setOldAfterDays()");
	}

	@Override
	public void setProject(final ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setProject()");
	}

	@Override
	public void setTemplateId(final Integer templateId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setTemplateId()");
	}

	@Override
	public void setIssueTypeId(final Integer issueTypeId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setIssueTypeId()");
	}

	/**
	 * The tracker type and its owner are fixed after construction, along with the project,
	 * template and issue type set above.
	 */
	@Override
	public void setType(final TrackerTypeDto type) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setType()");
	}

	@Override
	public void setOwner(final UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(final Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(final UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setLastModifiedBy()");
	}

	@Override
	public void setStatus(final ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setStatus()");
	}

	@Override
	public void setFileSize(final Long size) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(final Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(final String comment) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setComment()");
	}

	/**
	 * Refused so that the ReadOnlyAdditionalInfoDto wrapper created in the constructor cannot be
	 * swapped out later.
	 */
	@Override
	public void setAdditionalInfo(final ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setAdditionalInfo()");
	}

	@Override
	public void setDeletedLevel(final int deleted) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setDeleted()");
	}

	@Override
	public void setUsingWorkflow(final boolean workflowActive) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setUsingWorkflow()");
	}

	/**
	 * Visibility and the readable, template and writable flags cannot be changed through this
	 * object.
	 */
	@Override
	public void setVisible(final Boolean visible) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setVisible()");
	}

	@Override
	public void setReadable(final boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setReadable()");
	}

	@Override
	public void setTemplate(final boolean template) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setTemplate()");
	}

	@Override
	public void setWritable(final boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setWritable()");
	}

	/**
	 * Both attribute mutators declare an Object return but never return. Attributes therefore stay
	 * as they were passed to the superclass constructor, as far as this object is concerned.
	 */
	@Override
	public Object setAttribute(final String name, final Object value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(final String name) {
		throw new UnsupportedOperationException("ReadOnlyTrackerDto.clearAttribute()");
	}

}
