/*
 * Presents any ArtifactDto as a CbQLDto whose overridden setters all throw
 * UnsupportedOperationException, so a query artifact's data can be read but not altered through
 * this object. The constructor hands the source, a read-only wrapper of its additional info and
 * its attribute map to the CbQLDto constructor. Besides the plain field setters, the typed
 * attribute setters and the query setter are also blocked. The exceptions here carry no message.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;

/**
 * Read-only wrapper for {@link CbQLDto}
 */
public class ReadOnlyCbQLDto extends CbQLDto implements ReadOnlyDto {

	/**
	 * Accepts any ArtifactDto, not only a CbQLDto. A null source gives null additional info and an
	 * empty attribute map, and an existing additional info is wrapped in ReadOnlyAdditionalInfoDto
	 * before it is passed on.
	 */
	public ReadOnlyCbQLDto(ArtifactDto artifactDto) {
		super(artifactDto, (artifactDto != null && artifactDto.getAdditionalInfo() != null) ? new ReadOnlyAdditionalInfoDto(artifactDto.getAdditionalInfo()) : null,
				artifactDto != null ? artifactDto.getAttributes() : Collections.emptyMap());
	}

	/**
	 * With no message, the thrown exception points to the blocked call only through its stack
	 * trace.
	 */
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Untyped attribute writes are rejected here, and the typed setters further down close the
	 * other routes into the attribute map.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDeletedLevel(int deletedLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException();
	}

	/**
	 * MIME type, notification and scope name are fixed along with the common artifact fields.
	 */
	@Override
	public void setMimeType(String mimeType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNotification(Integer notification) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setScopeName(String scopeName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The checked NumberFormatException and ParseException stay in the signature to match the
	 * overridden method, but nothing is parsed: the method throws before it reads value or type.
	 */
	@Override
	public Object setAttributeAs(String name, Object value, int type) throws NumberFormatException, ParseException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The setters for Boolean, Date, Double, Long, Integer and String values each throw before
	 * touching the attribute map.
	 */
	@Override
	public Boolean setBoolean(String name, Boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date setDate(String name, Date value) throws ParseException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Double setDouble(String name, Double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Long setLong(String name, Long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer setInteger(String name, Integer value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String setString(String name, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The query text itself cannot be replaced through this object.
	 */
	@Override
	public void setQuery(String query) {
		throw new UnsupportedOperationException();
	}
}
