/*
 * Carries the details of one executed SQL statement: text, positional parameters, two timings,
 * statement id, creation time, and batch and slow flags. The query log helper builds one per
 * thread and fills it piecemeal before flushing it to the monitoring providers, which serialize it
 * to JSON.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SqlCommand {

	/**
	 * Keyed by parameter position; addQueryParameter overwrites a value when a position repeats.
	 */
	private Map<Integer, Object> parameters = new HashMap<>();
	
	private String sqlCommand;

	private long executionTime;
	
	/**
	 * The duration given to flushStatement. Unlike executionTime, it decides slowness and the
	 * aggregate's maximum.
	 */
	private long myBatisExecutionTime;
	
	private String commandId;
	
	private boolean slowQuery = false;
	
	private Date createdAt;
	
	private boolean batch;
	
	/**
	 * A no-argument constructor lets JSON stored by the slow query provider be read back into this
	 * type.
	 */
	public SqlCommand() {
		// default constructor
	}
	
	public SqlCommand(boolean batch) {
		this.batch = batch;
	}
	
	public Map<Integer, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<Integer, Object> parameters) {
		this.parameters = parameters;
	}

	public String getSqlCommand() {
		return sqlCommand;
	}

	public void setSqlCommand(String sqlCommand) {
		this.sqlCommand = sqlCommand;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public long getMyBatisExecutionTime() {
		return myBatisExecutionTime;
	}

	public void setMyBatisExecutionTime(long myBatisExecutionTime) {
		this.myBatisExecutionTime = myBatisExecutionTime;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public boolean isSlowQuery() {
		return slowQuery;
	}

	public void setSlowQuery(boolean slowQuery) {
		this.slowQuery = slowQuery;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public void setBatch(boolean batch) {
		this.batch = batch;
	}

	public boolean getBatch() {
		return batch;
	}
}
