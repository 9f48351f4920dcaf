package com.oblavel.codebeamer.persistence.dto.cluster;

import com.oblavel.codebeamer.manager.cluster.ServerMode;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * A DTO which holds information about a server.
 */
public class ServerInformationDto implements BaseDto {

	/** Unique ID of the server instance. */
	private String serverId;
	
	/** Mode of operation of the server. */
	private ServerMode serverMode;
	
	/** Date when app server checked in the last time or <code>null</code> if app server has never been checked in. */
	private Date lastCheck;

	/** Default constructor. */
	public ServerInformationDto() {
	}

	/**
	 * Constructor to create a server info DTO whose last check is the current time.
	 * @param serverId given {@code serverId}
	 * @param serverMode given inital {@code serverMode}
	 */
	public ServerInformationDto(String serverId, ServerMode serverMode) {
		// The last check is stamped with the time of construction.
		this(serverId, serverMode, new Date());
	}
	
	/**
	 * Constructor.
	 * @param serverId given {@code serverId}
	 * @param serverMode given inital {@code serverMode}
	 * @param lastCheck given {@code lastCheck}
	 */
	public ServerInformationDto(String serverId, ServerMode serverMode, Date lastCheck) {
		this.serverId = serverId;
		this.serverMode = serverMode;
		this.lastCheck = lastCheck;
	}

	/**
	 * @return the serverId
	 */
	public String getServerId() {
		return serverId;
	}

	/**
	 * @param serverId the serverId to set
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * @return the lastCheck
	 */
	public Date getLastCheck() {
		return lastCheck;
	}

	/**
	 * @param lastCheck the lastCheck to set
	 */
	public void setLastCheck(Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	/**
	 * @return the serverMode
	 */
	public ServerMode getServerMode() {
		return serverMode;
	}

	/**
	 * @param serverMode the serverMode to set
	 */
	public void setServerMode(ServerMode serverMode) {
		this.serverMode = serverMode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// lastCheck is part of the hash and equality, so two snapshots of the same server taken at
		// different times are unequal.
		result = prime * result + ((lastCheck == null) ? 0 : lastCheck.hashCode());
		result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
		result = prime * result + ((serverMode == null) ? 0 : serverMode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a
		// ServerInformationDto.
		if (getClass() != obj.getClass())
			return false;
		ServerInformationDto other = (ServerInformationDto) obj;
		if (lastCheck == null) {
			if (other.lastCheck != null)
				return false;
		} else if (!lastCheck.equals(other.lastCheck))
			return false;
		if (serverId == null) {
			if (other.serverId != null)
				return false;
		} else if (!serverId.equals(other.serverId))
			return false;
		// Identity comparison on serverMode gives value equality only if ServerMode is an enum.
		if (serverMode != other.serverMode)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ServerInformationDto [serverId=" + serverId + ", serverMode=" + serverMode + ", lastCheck=" + lastCheck + "]";
	}

}
