package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import java.util.Date;

/**
 * A scheduled (cron) job of a user on an object (objectId of type typeId in group groupId), with its job data, its status and its last run.
 */
public class ObjectQuartzScheduleDto extends NamedDto {

	/**
	 * The states of a scheduled job; the name is stored.
	 */
	public enum Status {
		/**
		 * Only names are stored, so renaming a constant makes existing stored values read back as
		 * null from getStatusEnum.
		 */
		WAITING, IN_PROGRESS, STOPPED, FAILED_TO_START
	}

	private Integer groupId;
	private Integer typeId;
	private Integer objectId;
	private Integer userId;
	private String cron;
	private String data;
	/**
	 * A plain string, so a stored name outside Status is kept as is, and getStatusEnum returns
	 * null for it.
	 */
	private String status;
	private Date lastRun;

	public ObjectQuartzScheduleDto() {
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}
	/**
	 * Overload of setStatus(String): stores the constant's name, and null clears the status.
	 */
	public void setStatus(Status status) {
		this.status = status != null ? status.name() : null;
	}

	/**
	 * @return the stored status, or null if there is none or it is unknown
	 */
	public Status getStatusEnum() {
		if (status != null) {
			for (Status value : Status.values()) {
				// The match is exact and case-sensitive, so "waiting" does not give WAITING.
				if (value.name().equals(status)) {
					return value;
				}
			}
		}
		return null;
	}
}
