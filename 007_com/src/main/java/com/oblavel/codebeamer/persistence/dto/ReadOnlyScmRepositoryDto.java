/*
 * Builds a read-only copy of an SCM repository DTO and refuses later edits. The main constructor
 * hands the superclass three things: the source repository, a ReadOnlyAdditionalInfoDto wrapping
 * its additional info when there is any, and either its attribute map or an empty map, depending
 * on includingConfig. The one-argument constructor always includes the attributes. Each setter
 * overridden here, along with setAttribute, clearAttribute and setManagedFlags, throws
 * UnsupportedOperationException, and clone returns a plain ScmRepositoryDto for callers that need
 * to edit.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

/**
 * Immutable reference to an {@link ScmRepositoryDto}.
 */
public class ReadOnlyScmRepositoryDto extends ScmRepositoryDto implements ReadOnlyDto {

	/**
	 * Creates an immutable {@link ScmRepositoryDto}, based on the given {@link ScmRepositoryDto} to be wrapped.
	 *
	 * @param repository
	 * 		the {@link ScmRepositoryDto} to be wrapped.
	 * @param includingConfig
	 * 		whether the attributes of the repository are copied; otherwise they are left empty.
	 */
	public ReadOnlyScmRepositoryDto(final ScmRepositoryDto repository, final boolean includingConfig) {
		// Both expressions check for a null repository, so a null argument gives null additional
		// info and Collections.EMPTY_MAP attributes without failing here. With includingConfig
		// false, a repository whose attribute map holds three entries still yields an empty map,
		// while its additional info, if present, is still wrapped.
		super(
			repository,
			(repository != null && repository.getAdditionalInfo() != null) ? new ReadOnlyAdditionalInfoDto(repository.getAdditionalInfo()) : null,
			repository != null && includingConfig ? repository.getAttributes() : Collections.EMPTY_MAP);
	}
	
	/**
	 * Convenience form equivalent to passing includingConfig as true, so the attributes are passed
	 * along.
	 */
	public ReadOnlyScmRepositoryDto(final ScmRepositoryDto repository) {
		this(repository, true);
	}

	/**
	 * Returns a plain ScmRepositoryDto built from this one, so the copy has the base class's
	 * setters instead of the throwing overrides below.
	 */
	@Override
	public ScmRepositoryDto clone() {
		return new ScmRepositoryDto(this);
	}

	//
	// Deny modification, bad statement, shame on you.
	//

	@Override
	public void setId(final Integer id) {
		// Each override in this block ignores its argument and throws
		// UnsupportedOperationException with the text "ReadOnlyScmRepositoryDto." plus a method
		// name, so a stack trace shows the attempted write.
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setId()");
	}

	@Override
	public void setName(final String name) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setName()");
	}

	@Override
	public void setDescription(final String details) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(final String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setDescriptionFormat()");
	}

	@Override
	public void setTypeId(final Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setTypeId()");
	}

	@Override
	public void setVersion(final Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setVersion()");
	}

	/**
	 * The deprecated head and age setters are overridden as well; without these overrides, calls
	 * would reach the base class's versions on this instance.
	 */
	@Deprecated
	@Override
	public void setHeadRevision(final Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setHeadRevision()");
	}

	@Deprecated
	@Override
	public void setHeadProjectId(final Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setHeadProjectId()");
	}

	@Deprecated
	@Override
	public void setHeadParentId(final Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setHeadParentId()");
	}

	@Override
	public void setCreatedAt(final Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setCreatedAt()");
	}

	@Override
	public void setCreatedBy(final UserDto createdByUser) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setCreatedBy()");
	}

	@Override
	public void setKeyName(final String shortName) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setKeyName()");
	}

	@Override
	public void setParent(final ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setParent()");
	}

	@Deprecated
	@Override
	public void setOldAfterDays(final Integer oldAfterDays) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setOldAfterDays()");
	}

	@Override
	public void setProject(final ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setProject()");
	}

	@Override
	public void setTemplateId(final Integer templateId) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setTemplateId()");
	}

	@Override
	public void setIssueTypeId(final Integer issueTypeId) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setIssueTypeId()");
	}

	@Override
	public void setType(final TrackerTypeDto type) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setType()");
	}

	@Override
	public void setOwner(final UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(final Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(final UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setLastModifiedBy()");
	}

	@Override
	public void setStatus(final ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setStatus()");
	}

	@Override
	public void setFileSize(final Long size) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(final Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(final String comment) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setComment()");
	}

	/**
	 * Refused so that the ReadOnlyAdditionalInfoDto set up in the constructor cannot be replaced
	 * after construction.
	 */
	@Override
	public void setAdditionalInfo(final ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setAdditionalInfo()");
	}

	@Override
	public void setDeletedLevel(final int deleted) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setDeleted()");
	}

	@Override
	public void setUsingWorkflow(final boolean workflowActive) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setUsingWorkflow()");
	}

	/**
	 * Visibility and the readable, template and writable flags are refused too, so these
	 * permission-related values cannot be changed through this object.
	 */
	@Override
	public void setVisible(final Boolean visible) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setVisible()");
	}

	@Override
	public void setReadable(final boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setReadable()");
	}

	@Override
	public void setTemplate(final boolean template) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setTemplate()");
	}

	@Override
	public void setWritable(final boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setWritable()");
	}

	/**
	 * Both attribute mutators declare an Object return but never return. Together with the
	 * includingConfig choice, this means attribute content is decided at construction and cannot
	 * be written through this object afterwards.
	 */
	@Override
	public Object setAttribute(final String name, final Object value) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(final String name) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.clearAttribute()");
	}

	@Override
	public void setPublicRead(final boolean publicRead) {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setPublicRead()");
	}

	/**
	 * Takes no argument, yet it is refused like the value setters, so this call cannot alter any
	 * flags on this instance.
	 */
	@Override
	public void setManagedFlags() {
		throw new UnsupportedOperationException("ReadOnlyScmRepositoryDto.setManagedFlags()");
	}

}
