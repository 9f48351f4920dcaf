package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;

/**
 * A monitoring record: what a monitoring data provider (source) found on a server at a time, as JSON details.
 */
public class MonitoringLogDto implements BaseDto {

	/**
	 * The four-argument constructor leaves the id null; it is set only through setId.
	 */
	private Integer id;
	private String source;
	private String serverId;
	private Date createdAt;
	/**
	 * Kept as raw JSON text; nothing here parses or checks it.
	 */
	private String details;

	public MonitoringLogDto() {
	}

	public MonitoringLogDto(String source, String serverId, Date createdAt, String details) {
		this.source = source;
		this.serverId = serverId;
		this.createdAt = createdAt;
		this.details = details;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
