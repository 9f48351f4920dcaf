/*
 * Wraps a ChoiceOptionDto so it can be passed around without being changed. The constructor passes
 * the source option and its attributes, or an empty attribute map for a null source, to the
 * ChoiceOptionDto constructor. Every setter and attribute mutator here then throws
 * UnsupportedOperationException. Callers that need to edit the option call clone, which returns a
 * plain ChoiceOptionDto built from this one.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

/**
 * An immutable wrapper for {@link ChoiceOptionDto}.
 * 
 */
public class ReadOnlyOptionDto extends ChoiceOptionDto implements ReadOnlyDto {

	public ReadOnlyOptionDto(ChoiceOptionDto copy) {
		// The attributes are read here with a null check, so a null source does not dereference
		// null at this point and gets EMPTY_MAP instead.
		super(copy, null, copy != null ? copy.getAttributes() : Collections.EMPTY_MAP);
	}

	/**
	 * Returns the ChoiceOptionDto type rather than this class, so the clone is not subject to the
	 * throwing overrides below.
	 */
	@Override
	public ChoiceOptionDto clone() {
		return new ChoiceOptionDto(this);
	}

	/**
	 * Every override from here to the end of the class throws UnsupportedOperationException
	 * without touching state, so any code that writes to an option must work on a clone.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setId()");
	}

	@Override
	public void setName(final String name) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setDescriptionFormat()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setTypeId()");
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setVersion()");
	}

	/**
	 * The deprecated head revision, head project and head parent setters are blocked too, so the
	 * deprecated paths give no way around the read-only wrapper.
	 */
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setHeadRevision()");
	}

	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setHeadProjectId()");
	}

	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setHeadParentId()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setCreatedAt()");
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setParent()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setProject()");
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setLastModifiedBy()");
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setStatus()");
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setComment()");
	}

	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setAdditionalInfo()");
	}

	/**
	 * The deleted level is fixed like every other field of the wrapped option.
	 */
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setDeleted()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setReadable()");
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setWritable()");
	}

	/**
	 * Although these attribute methods return Object, neither ever returns, so the attribute map
	 * handed over at construction can't be changed through them.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.clearAttribute()");
	}

	/**
	 * The option's tracker configuration can't be replaced either.
	 */
	@Override
	public void setConfiguration(TrackerChoiceOptionDto option) {
		throw new UnsupportedOperationException("ReadOnlyOptionDto.setConfiguration()");
	}
}
