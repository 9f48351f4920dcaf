/*
 * Tracks the SQL statement being built on each thread and hands it to monitoring listeners when it
 * finishes. A caller starts a command with initCommand, fills in text, parameters, timing and
 * batch flag through the setters, then calls flushStatement. That stamps the statement id and
 * duration, marks the command slow if needed, and passes it to every ProcessQueryInfo bean. If
 * initRequestThreadLocal was called on the thread, flushed commands are also kept in a per-thread
 * request list until clearRequestThreadLocal.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.query;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class QueryLogHelper {
	
	private static final Logger logger = Logger.getLogger(QueryLogHelper.class);
	
	/**
	 * Command under construction for this thread. The setters below do nothing when it is absent,
	 * that is, before initCommand or after a flush.
	 */
	private static final ThreadLocal<SqlCommand> COMMAND_THREAD_LOCAL = new ThreadLocal<>();
	/**
	 * Commands flushed during the current request; it stays null unless initRequestThreadLocal has
	 * set it.
	 */
	private static final ThreadLocal<List<SqlCommand>> REQUEST_COMMAND_THREAD_LOCAL = new ThreadLocal<>();
	
	@Autowired
	private ApplicationContext applicationContext;
	
	public void addQueryParameter(Integer position, Object value) {
		if (COMMAND_THREAD_LOCAL.get() != null) {
			COMMAND_THREAD_LOCAL.get().getParameters().put(position, value);
		}
	}
	
	public void setSqlCommand(String command) {
		if (COMMAND_THREAD_LOCAL.get() != null) {
			COMMAND_THREAD_LOCAL.get().setSqlCommand(command);
		}
	}
	
	public void setExecutionTime(long executionTimeInMillis) {
		if (COMMAND_THREAD_LOCAL.get() != null) {
			COMMAND_THREAD_LOCAL.get().setExecutionTime(executionTimeInMillis);
		}
	}
	
	public void setBatch(boolean isBatch) {
		if (COMMAND_THREAD_LOCAL.get() != null) {
			COMMAND_THREAD_LOCAL.get().setBatch(isBatch);
		}
	}
	
	public void flushStatement(String statement, long duration) {
		try {
			SqlCommand currentSqlDetails = COMMAND_THREAD_LOCAL.get();
			// Cleared before the listeners run, so a failure in them cannot leave a stale command
			// for the thread's next statement.
			COMMAND_THREAD_LOCAL.remove();
			if (currentSqlDetails != null) {
				currentSqlDetails.setCommandId(statement);
				currentSqlDetails.setMyBatisExecutionTime(duration);
				currentSqlDetails.setCreatedAt(new Date());
				// Strictly greater: a duration equal to the threshold is not slow.
				if (duration > AbstractDao.slowQueryInMs) {
					currentSqlDetails.setSlowQuery(true);
				}
				List<ProcessQueryInfo> processQueryInfos = getProcessQueryInfos();
				for (ProcessQueryInfo currentBean : processQueryInfos) {
					currentBean.addQuery(currentSqlDetails);
				}
				List<SqlCommand> queriesInRequest = REQUEST_COMMAND_THREAD_LOCAL.get();
				if (queriesInRequest != null) {
					queriesInRequest.add(currentSqlDetails);
					REQUEST_COMMAND_THREAD_LOCAL.set(queriesInRequest);
				}
			} else {
				logger.debug("It shouldn't be null.");
			}
		} catch (java.lang.IllegalStateException e) { // spring has been closed
			String message = e.getMessage();
			if (message != null && message.toLowerCase().startsWith("beanfactory not initialized or already closed - call 'refresh")) {
				logger.debug(e.getMessage(), e);
			} else {
				logger.warn(e.getMessage(), e);
			}
		} catch (Throwable t) {
			logger.warn(t.getMessage(), t);
		}
	}
	
	public static void clearRequestThreadLocal() {
		REQUEST_COMMAND_THREAD_LOCAL.remove();
	}
	
	public static void initRequestThreadLocal() {
		REQUEST_COMMAND_THREAD_LOCAL.remove();
		REQUEST_COMMAND_THREAD_LOCAL.set(new LinkedList<SqlCommand>());
	}
	
	public List<SqlCommand> getRequestQueries() {
		List<SqlCommand> queries = REQUEST_COMMAND_THREAD_LOCAL.get();
		if (queries == null) {
			queries = Collections.emptyList();
		} else {
			// Returns a copy, so callers cannot change the list the thread keeps collecting into.
			queries = new ArrayList<>(queries);
		}
		return queries;
	}
	
	public List<SqlCommand> getSlowRequestQueries() {
		List<SqlCommand> queries = getRequestQueries();
		List<SqlCommand> result = new LinkedList<>();
		for (SqlCommand query : queries) {
			if (query.isSlowQuery()) {
				result.add(query);
			}
		}
		return result;
	}

	public void initCommand(boolean batchSession) {
		SqlCommand currentCommand = COMMAND_THREAD_LOCAL.get();
		// a batch session keeps collecting into the current batch command
		if (currentCommand == null || !batchSession || BooleanUtils.compare(currentCommand.getBatch(), batchSession) != 0) {
			COMMAND_THREAD_LOCAL.set(new SqlCommand(batchSession));
		}
	}

	private List<ProcessQueryInfo> getProcessQueryInfos() {
		List<ProcessQueryInfo> beans;
		try {
			Map<String, ProcessQueryInfo> beansOfType = applicationContext.getBeansOfType(ProcessQueryInfo.class);
			beans = Lists.newArrayList(beansOfType.values());
		} catch (Exception e) {
			logger.warn("ProcessQueryInfo bean cannot be found");
			beans = Collections.emptyList();
		}
		return beans;
	}
}
