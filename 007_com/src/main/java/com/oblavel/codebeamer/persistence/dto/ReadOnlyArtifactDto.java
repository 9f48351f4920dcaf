/*
 * Wraps an artifact as a read-only object. The constructor hands the source to an ArtifactDto
 * constructor along with a read-only wrapper of its additional info and its attribute map, and
 * every overridden mutator throws UnsupportedOperationException. Values are read through the
 * inherited getters, and clone yields a plain ArtifactDto whose setters are not overridden here.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

public class ReadOnlyArtifactDto extends ArtifactDto implements ReadOnlyDto {
	public ReadOnlyArtifactDto(ArtifactDto artifact) {
		// Additional info is wrapped only when present, otherwise null is passed; for a null
		// artifact the attributes argument is Collections.EMPTY_MAP.
		super(artifact,
				artifact != null && artifact.getAdditionalInfo() != null ? new ReadOnlyAdditionalInfoDto(artifact.getAdditionalInfo()) : null,
				artifact != null ? artifact.getAttributes() : Collections.EMPTY_MAP);
	}

	@Override
	public ArtifactDto clone() {
		// Returns a new ArtifactDto, not a ReadOnlyArtifactDto, so setters called on the clone do
		// not hit these overrides.
		return new ArtifactDto(this);
	}

	@Override
	public void setId(Integer id) {
		// The identity setters for id, type id and version throw as well, so these values cannot
		// be changed through this object.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setId()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setTypeId()");
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setVersion()");
	}

	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		// The deprecated head revision, project and parent setters throw as well.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setHeadRevision()");
	}

	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setHeadProjectId()");
	}

	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setHeadParentId()");
	}

	@Override
	public void setProject(ProjectDto project) {
		// Links to the project and the parent artifact are also fixed through these setters.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setProject()");
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setParent()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		// Creation and modification timestamps and users throw on every set, whatever the value,
		// null included.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setCreatedAt()");
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setLastModifiedBy()");
	}

	@Override
	public void setName(String name) {
		// The name, description and description format are locked the same way.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setDescriptionFormat()");
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setStatus()");
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setComment()");
	}

	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setAdditionalInfo()");
	}

	@Override
	public Object setAttribute(String name, Object value) {
		// Both attribute mutators throw before any change, so attributes cannot be set or cleared
		// through this object.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.clearAttribute()");
	}

	@Override
	public void setDeletedLevel(int deleted) {
		// The exception message names setDeleted() rather than setDeletedLevel, so a stack trace
		// or log shows that name.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setDeleted()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setReadable()");
	}

	@Override
	public void setWritable(boolean writable) {
		// The readable and writable flags also throw, so the access flags copied at construction
		// cannot be changed here.
		throw new UnsupportedOperationException("ReadOnlyArtifactDto.setWritable()");
	}
}
