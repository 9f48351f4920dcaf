/*
 * Turns an existing mail inbox configuration into an object whose state cannot be changed through
 * its setters. The constructor passes the source inbox, a read-only wrapper of its additional info
 * and its attribute map to the superclass. Every artifact setter, attribute mutator and
 * inbox-specific setter declared here throws UnsupportedOperationException naming the method.
 * clone() gives a plain InboxDto copy that these overrides no longer block.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

/**
 * Read-only implementation of {@link InboxDto}.
 *
 */
public class ReadOnlyInboxDto extends InboxDto implements ReadOnlyDto {

	/**
	 * Each conditional checks for a null inbox before calling its getters. For a null inbox the
	 * additional info is null and the attributes are an empty map. An inbox without additional
	 * info also passes null rather than an empty wrapper.
	 */
	public ReadOnlyInboxDto(InboxDto inbox) {
		super(inbox,
				(inbox != null) && (inbox.getAdditionalInfo() != null) ? new ReadOnlyAdditionalInfoDto(inbox.getAdditionalInfo()) : null,
				inbox != null ? inbox.getAttributes() : Collections.<String, Object> emptyMap());
	}

	/**
	 * Returns a plain InboxDto built from this one, not another read-only instance, so the
	 * throwing setters below do not apply to the copy.
	 */
	@Override
	public InboxDto clone() {
		return new InboxDto(this);
	}

	/**
	 * Every override from here to the end throws unconditionally, so the object keeps the state
	 * set by the constructor. Setters of InboxDto not overridden here keep their inherited
	 * behaviour.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setDescriptionFormat()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setTypeId()");
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setVersion()");
	}

	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setHeadRevision()");
	}

	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setHeadProjectId()");
	}

	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setHeadParentId()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setCreatedAt()");
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setParent()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setProject()");
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setLastModifiedBy()");
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setStatus()");
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setComment()");
	}

	/**
	 * Blocking this keeps the read-only additional-info wrapper installed by the constructor from
	 * being replaced.
	 */
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setAdditionalInfo()");
	}

	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setDeleted()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setReadable()");
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setWritable()");
	}

	/**
	 * Both attribute mutators throw before returning a value.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.clearAttribute()");
	}

	/**
	 * The inbox-specific setters start here: account, allowed e-mail lists, default user, server,
	 * protocol, SSL, password and flags. Their messages carry no "not allowed" suffix, unlike the
	 * escalation-rule wrapper.
	 */
	@Override
	public void setAccount(String account) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setAccount()");
	}

	@Override
	public void setAllowedEmails(String allowed_emails) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setAllowedEmails()");
	}

	@Override
	public void setDefaultUserId(Integer default_user_id) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setDefaultUserId()");
	}

	@Override
	public void setDeleteFromServer(boolean delete_from_server) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setDeleteFromServer()");
	}

	@Override
	public void setEmail(String email) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setEmail()");
	}

	@Override
	public void setEnabled(boolean enabled) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setEnabled()");
	}

	@Override
	public void setExtraAllowedEmails(String extra_allowed_emails) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setExtraAllowedEmails()");
	}

	/**
	 * Only writing is blocked; the password stays readable through the inherited getter.
	 */
	@Override
	public void setPasswd(String passwd) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setPasswd()");
	}

	@Override
	public void setProtocol(String protocol) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setProtocol()");
	}

	@Override
	public void setServer(String server) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setServer()");
	}

	@Override
	public void setUseSsl(boolean use_ssl) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setUseSsl()");
	}

	/**
	 * The default-inbox flag is fixed too, so code that picks a default inbox cannot change it
	 * through this object.
	 */
	@Override
	public void setDefaultInbox(boolean defaultInbox) {
		throw new UnsupportedOperationException("ReadOnlyInboxDto.setDefaultInbox()");
	}

}
