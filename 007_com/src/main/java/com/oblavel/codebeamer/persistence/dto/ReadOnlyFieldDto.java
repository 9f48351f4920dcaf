/*
 * Presents a tracker field as an unmodifiable object. The constructor passes the source field and
 * its attribute map to the superclass, together with null for the additional info. Each setter and
 * attribute mutator declared here throws UnsupportedOperationException naming this class and the
 * method. clone() produces a plain TrackerFieldDto that these overrides no longer block.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

/**
 * Read-only implementation of {@link TrackerFieldDto}.
 *
 */
public class ReadOnlyFieldDto extends TrackerFieldDto implements ReadOnlyDto {

	/**
	 * Unlike the escalation-rule and inbox wrappers in this package, this passes null in place of
	 * a read-only wrapper of the field's additional info. A null field gets an empty attribute
	 * map, so no NullPointerException is raised on getAttributes.
	 */
	public ReadOnlyFieldDto(TrackerFieldDto field) {
		super(field, null, field != null ? field.getAttributes() : Collections.<String, Object> emptyMap());
	}

	/**
	 * The copy is a plain TrackerFieldDto built from this object, so the throwing setters of this
	 * class do not carry over to it.
	 */
	@Override
	public TrackerFieldDto clone() {
		return new TrackerFieldDto(this);
	}

	/**
	 * From here down, every override rejects the write with UnsupportedOperationException
	 * regardless of the argument, null included. Setters of the base type not overridden in this
	 * class keep their inherited behaviour.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setDescriptionFormat()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setTypeId()");
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setVersion()");
	}

	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setHeadRevision()");
	}

	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setHeadProjectId()");
	}

	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setHeadParentId()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setCreatedAt()");
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setParent()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setProject()");
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setLastModifiedBy()");
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setStatus()");
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setComment()");
	}

	/**
	 * Refusing this keeps the additional info fixed as whatever the superclass constructor set
	 * from the null passed in.
	 */
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setAdditionalInfo()");
	}

	/**
	 * Setting and clearing attributes both throw, so the attribute map handed over by the
	 * constructor cannot be changed through this object.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.clearAttribute()");
	}

	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setDeleted()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setReadable()");
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setWritable()");
	}

	/**
	 * Blocks replacing the layout configuration, the one field-specific setter this wrapper
	 * covers.
	 */
	@Override
	public void setConfiguration(TrackerLayoutLabelDto field) {
		throw new UnsupportedOperationException("ReadOnlyFieldDto.setConfiguration()");
	}
}
