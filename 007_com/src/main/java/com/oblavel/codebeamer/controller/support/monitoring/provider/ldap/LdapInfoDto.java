/*
 * Carries one interval's LDAP login statistics: LdapInfoProvider builds it with the three-argument
 * constructor from counters it resets, stores it as JSON in a monitoring log, and findLogEntries
 * reads it back.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.ldap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapInfoDto implements BaseDto {

	/**
	 * Largest duration passed to addNewLdapLogin since the last reset, never below 0.
	 */
	private long maxLdapAuthDuration;
	private int ldapAuthenticationCount;
	private Date createdAt;

	/**
	 * Jackson needs this no-argument constructor to read stored JSON back.
	 */
	public LdapInfoDto() {
	}

	public LdapInfoDto(Date createdAt, long maxLdapAuthDuration, int ldapAuthenticationCount) {
		this.createdAt = createdAt;
		this.maxLdapAuthDuration = maxLdapAuthDuration;
		this.ldapAuthenticationCount = ldapAuthenticationCount;
	}

	public long getMaxLdapAuthDuration() {
		return maxLdapAuthDuration;
	}

	public void setMaxLdapAuthDuration(long maxLdapAuthDuration) {
		this.maxLdapAuthDuration = maxLdapAuthDuration;
	}

	public int getLdapAuthenticationCount() {
		return ldapAuthenticationCount;
	}

	public void setLdapAuthenticationCount(int ldapAuthenticationCount) {
		this.ldapAuthenticationCount = ldapAuthenticationCount;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
