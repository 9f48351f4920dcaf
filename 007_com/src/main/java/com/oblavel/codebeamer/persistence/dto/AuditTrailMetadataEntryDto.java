package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The Class AuditTrailMetadataEntryDto.
 */
public class AuditTrailMetadataEntryDto implements BaseDto {

	/** The id. */
	private Integer id;

	/** The entry. */
	private AuditTrailEntryDto auditTrailEntry;

	/**
	 * The Enum AuditTrailMetadataKey.
	 */
	public enum AuditTrailMetadataKey {

		/** The PROJECT_ID. */
		PROJECT_ID,
		/** The TRACKER_ID. */
		TRACKER_ID,
		/** The REVISION. */
		REVISION,
		/** The ARTIFACT_TYPE_ID. */
		ARTIFACT_TYPE_ID,

		ARTIFACT_PARENT_ID,
		/** The UNKNOWN. */
		UNKNOWN;

		/**
		 * Looks up the key by its name, ignoring case; unknown names map to {@link #UNKNOWN}.
		 *
		 * @param type the key name
		 * @return the audit metadata key
		 */
		public static AuditTrailMetadataKey safeValueOf(String type) {
			// Starts as UNKNOWN, so a null, empty or unmatched name returns UNKNOWN instead of
			// throwing as valueOf would.
			AuditTrailMetadataKey result = UNKNOWN;
			for (AuditTrailMetadataKey auditTrailMetadataKey : values()) {
				// The case-insensitive match means "project_id" and "PROJECT_ID" both resolve to
				// PROJECT_ID.
				if (auditTrailMetadataKey.name().equalsIgnoreCase(type)) {
					result = auditTrailMetadataKey;
					break;
				}
			}

			return result;
		}
	}

	/** The key name. */
	private AuditTrailMetadataKey keyName = AuditTrailMetadataKey.UNKNOWN;

	/** The key value. */
	private String keyValue;

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Gets the entry.
	 *
	 * @return the entry
	 */
	public AuditTrailEntryDto getAuditTrailEntry() {
		return auditTrailEntry;
	}

	/**
	 * Sets the entry.
	 *
	 * @param auditTrailEntry the new entry
	 */
	public void setAuditTrailEntry(AuditTrailEntryDto auditTrailEntry) {
		this.auditTrailEntry = auditTrailEntry;
	}

	/**
	 * Gets the key value.
	 *
	 * @return the key value
	 */
	public String getKeyValue() {
		return keyValue;
	}

	/**
	 * Sets the key value.
	 *
	 * @param keyValue the new key value
	 */
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	/**
	 * Sets the key name.
	 *
	 * @param keyName the key name as a String; unknown names become {@link AuditTrailMetadataKey#UNKNOWN}
	 */
	public void setKeyName(String keyName) {
		// A string that names no constant is stored as UNKNOWN, so the original text is lost and
		// getkeyName returns "UNKNOWN".
		this.keyName = AuditTrailMetadataKey.safeValueOf(keyName);
	}

	/**
	 * Gets the key name.
	 *
	 * @return the key name
	 */
	public String getkeyName() {
		// Never null, because the field starts as UNKNOWN and the setter always stores a constant.
		return keyName.name();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the key name and value count; id and the owning entry are left out, so the same
		// pair under two entries hashes alike.
		return new HashCodeBuilder()
				.append(keyName)
				.append(keyValue)
				.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// The exact class is compared, so a subclass instance is never equal to this class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final AuditTrailMetadataEntryDto other = (AuditTrailMetadataEntryDto)obj;
		return new EqualsBuilder()
				.append(keyName, other.keyName)
				.append(keyValue, other.keyValue)
				.isEquals();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reflection prints every field, including the whole owning entry.
		return ToStringBuilder.reflectionToString(this);
	}

}
