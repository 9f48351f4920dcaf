/*
 * Holds a count of sent emails and the time it was recorded, mapped to and from JSON by Jackson
 * with unknown properties ignored.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailInfoDto implements BaseDto {

	private long sentEmails;
	private Date createdAt;

	/**
	 * Jackson needs this no-argument constructor to create the object before filling it through
	 * the setters.
	 */
	public EmailInfoDto() {
	}

	public EmailInfoDto(long sentEmails, Date createdAt) {
		this.sentEmails = sentEmails;
		this.createdAt = createdAt;
	}

	public long getSentEmails() {
		return sentEmails;
	}

	public void setSentEmails(long sentEmails) {
		this.sentEmails = sentEmails;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

}
