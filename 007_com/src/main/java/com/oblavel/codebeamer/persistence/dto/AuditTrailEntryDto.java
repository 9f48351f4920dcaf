package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Implements AuditTrailEntry.
 */
public class AuditTrailEntryDto implements BaseDto {

	public static enum AuditTrailEventType {
		UNKNOWN, TRACKER_ITEM_DELETE, TRACKER_ITEM_UPDATE_LOG, TRACKER_ITEM_CREATE_LOG, TRACKER_ITEM_REMOVE_LOG, TRACKER_ITEM_RESTORE_LOG, TRACKER_ITEM_TRASH_DELETE_LOG, ARTIFACT_UPDATE_LOG, ARTIFACT_CREATE_LOG, ARTIFACT_REMOVE_LOG, ARTIFACT_RESTORE_LOG, ARTIFACT_TRASH_DELETE_LOG, ARTIFACT_PERMISSION_CREATE_LOG, ARTIFACT_PERMISSION_DELETE_LOG, ARTIFACT_PERMISSION_UPDATE_LOG, USER_LOGIN_LOG, USER_LOGOUT_LOG, USER_SYSTEM_LOGOUT_LOG;

		public static AuditTrailEventType safeValueOf(String type) {
			// Unknown or null names give UNKNOWN instead of throwing, unlike valueOf; matching
			// ignores case.
			AuditTrailEventType result = UNKNOWN;
			
			for (AuditTrailEventType auditTrailEventType : values()) {
				if (auditTrailEventType.name().equalsIgnoreCase(type)) {
					result = auditTrailEventType;
					break;
				}
			}
			return result;
		}

		public static AuditTrailEventType safeValueOf(Integer id) {
			AuditTrailEventType result = UNKNOWN;

			if (id == null) {
				return result;
			}

			for (AuditTrailEventType auditTrailEventType : values()) {
				// Ids are enum ordinals, so reordering or inserting constants remaps stored ids;
				// an id out of range gives UNKNOWN.
				if (auditTrailEventType.ordinal() == id) {
					result = auditTrailEventType;
					break;
				}
			}
			return result;
		}
	}

	/** Id */
	private Integer id;

	/** The user who created the entry */
	private UserDto user;

	/** The id of the object associated. Optional */
	private Integer objectId;

	/** the type of object associated. Optional */
	private Integer objectType;

	/** Type of event */
	private AuditTrailEventType event = AuditTrailEventType.UNKNOWN;

	/** details of this message */
	private String details;

	private Date createdAt;

	/** The metadata entries of this audit trail entry */
	private List<AuditTrailMetadataEntryDto> metadatas;

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the user
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(UserDto user) {
		this.user = user;
	}

	/**
	 * @return the objectId
	 */
	public Integer getObjectId() {
		return objectId;
	}

	/**
	 * @param objectId the objectId to set
	 */
	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	/**
	 * @return the objectType
	 */
	public Integer getObjectType() {
		return objectType;
	}

	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(Integer objectType) {
		this.objectType = objectType;
	}

	/**
	 * @return the event
	 */
	public AuditTrailEventType getEvent() {
		return event;
	}

	/**
	 * @param event the event to set
	 */
	public void setEvent(AuditTrailEventType event) {
		this.event = event;
	}

	/**
	 * @return the details
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * @param details the details to set
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * @return the createdAt
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @param createdAt the createdAt to set
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public void setEventTypeName(String eventTypeName) {
		this.event = AuditTrailEventType.safeValueOf(eventTypeName);
	}

	public String getEventTypeName() {
		// Never null while event is non-null; setEvent(null) would make this throw.
		return this.event.name();
	}

	/**
	 * @return the metadatas
	 */
	public List<AuditTrailMetadataEntryDto> getMetadatas() {
		return metadatas;
	}

	/**
	 * @param metadatas the metadatas to set
	 */
	public void setMetadatas(List<AuditTrailMetadataEntryDto> metadatas) {
		this.metadatas = metadatas;
	}

	@Override
	public int hashCode() {
		// Id, user and creation time are left out, so equal entries may have different ids;
		// hashCode and equals must keep using the same fields.
		return new HashCodeBuilder().append(objectId).append(objectType).append(event).append(details).append(metadatas).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class must match, so a subclass instance is never equal to a plain entry.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final AuditTrailEntryDto other = (AuditTrailEntryDto) obj;

		return new EqualsBuilder().append(objectId, other.objectId).append(objectType, other.objectType).append(event, other.event).append(details, other.details).append(metadatas, other.metadatas).isEquals();
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
