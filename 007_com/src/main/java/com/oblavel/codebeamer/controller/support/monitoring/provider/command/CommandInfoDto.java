package com.oblavel.codebeamer.controller.support.monitoring.provider.command;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.security.AccessLogFilter;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Data Transfer Object class to store information about an executed command.
 */
public class CommandInfoDto implements BaseDto {

	private static final Logger logger = Logger.getLogger(CommandInfoDto.class);

	private Date createdAt;
	private long executionTime;
	private String commandDetails;
	private Integer requestId;

	public CommandInfoDto() {
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public String getCommandDetails() {
		return commandDetails;
	}

	public void setCommandDetails(String commandDetails) {
		this.commandDetails = commandDetails;
	}

	public Integer getRequestId() { return requestId; }

	public void setRequestId(Integer requestId) { this.requestId = requestId; }

	/**
	 * It should be called at the beginning of a command.
	 */
	public CommandInfoDto start() {
		// Marks the start time that stop() measures against, so start() must run before stop().
		this.createdAt = new Date();
		// Captures the request id of the thread that starts the command.
		this.requestId = AccessLogFilter.getRequestId();
		return this;
	}

	/**
	 * It should be called at the end of a command.
	 * The {@link CommandInfoDto#start()}, should be called at the beginning of the command execution.
	 */
	public CommandInfoDto stop() {
		if (this.createdAt != null) {
			long now = System.currentTimeMillis();
			// Elapsed milliseconds since start(); for example, a start at 1000 and a stop at 1250
			// gives 250.
			this.executionTime = now - this.createdAt.getTime();
		} else {
			// Without start() the execution time stays 0, so this command can never become the
			// aggregated maximum.
			logger.warn("Please call start() before calling stop()!");
		}
		return this;
	}

}
