package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;

/**
 * An access permission granted on a field (fieldId) of a tracker (id), optionally only in a status
 * (typeId): the value is the granted {@link AccessPermissionDto}.
 */
public class TrackerFieldAccessPermissionDto extends IdentifiableFieldValueDto {

	public TrackerFieldAccessPermissionDto() {
	}

	public TrackerFieldAccessPermissionDto(Integer trackerId, Integer fieldId, AccessPermissionDto granted) {
		// No status is given, so the typeId stays null.
		this(trackerId, fieldId, null, granted);
	}

	public TrackerFieldAccessPermissionDto(Integer trackerId, Integer fieldId, Integer statusId, AccessPermissionDto granted) {
		// The status is stored as the type id of the base value, which is why getStatusId reads
		// getTypeId.
		super(trackerId, fieldId, granted, statusId);
	}

	public Integer getStatusId() {
		return getTypeId();
	}

	public AccessPermissionDto getGranted() {
		// If setValue was given a value of another type, this cast throws ClassCastException.
		return (AccessPermissionDto) getValue();
	}

	public void setGranted(AccessPermissionDto granted) {
		setValue(granted);
	}
}
