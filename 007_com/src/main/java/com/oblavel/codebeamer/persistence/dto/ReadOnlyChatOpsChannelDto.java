/*
 * Wraps a chat-ops channel in a ChatOpsChannelDto subtype that reads like the source but throws
 * UnsupportedOperationException from each setter it overrides, including attribute set and clear
 * and the external channel id. The constructor passes the source, a read-only wrapper of its
 * additional info and its attribute map to the ChatOpsChannelDto constructor. Clone returns an
 * ordinary ChatOpsChannelDto for callers that need to edit. Each exception message names the class
 * and method, so a failed write can be traced.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

public class ReadOnlyChatOpsChannelDto extends ChatOpsChannelDto implements ReadOnlyDto {

	/**
	 * With a null channel, null additional info and an empty map are passed and nothing is
	 * dereferenced. Otherwise an existing additional info is wrapped in ReadOnlyAdditionalInfoDto,
	 * so it cannot be edited through this object either.
	 */
	public ReadOnlyChatOpsChannelDto(ChatOpsChannelDto channel) {
		super(channel, (channel != null && channel.getAdditionalInfo() != null) ? new ReadOnlyAdditionalInfoDto(channel.getAdditionalInfo()) : null,
				channel != null ? channel.getAttributes() : Collections.emptyMap());
	}

	/**
	 * Produces the mutable base type, not another read-only wrapper, so the copy accepts setter
	 * calls.
	 */
	@Override
	public ChatOpsChannelDto clone() {
		return new ChatOpsChannelDto(this);
	}

	/**
	 * Id, name, description and its format, type id and version reject writes.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setDescriptionFormat()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setTypeId()");
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setVersion()");
	}

	/**
	 * The deprecated head setters keep their annotation, so callers still get warnings, and they
	 * throw like the rest.
	 */
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setHeadRevision()");
	}

	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setHeadProjectId()");
	}

	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setHeadParentId()");
	}

	/**
	 * Creation time, parent, project and owner cannot be changed through the wrapper.
	 */
	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setCreatedAt()");
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setParent()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setProject()");
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setOwner()");
	}

	/**
	 * Modification stamps, status, file size, generic reference id and comment are blocked as
	 * well.
	 */
	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setLastModifiedBy()");
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setStatus()");
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setComment()");
	}

	/**
	 * Refusing replacement keeps the read-only additional info wrapper set up by the constructor
	 * in place.
	 */
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setAdditionalInfo()");
	}

	/**
	 * The deleted level and the readable and writable flags are fixed too.
	 */
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setDeleted()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setReadable()");
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setWritable()");
	}

	/**
	 * The attribute map is closed to both adding and removing entries, and it can still be read
	 * through getAttributes.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.clearAttribute()");
	}

	/**
	 * The channel's own external id is also rejected, so it can only be changed on a clone.
	 */
	@Override
	public void setExternalChannelId(String externalChannelId) {
		throw new UnsupportedOperationException("ReadOnlyChatOpsChannelDto.setExternalChannelId()");
	}
}
