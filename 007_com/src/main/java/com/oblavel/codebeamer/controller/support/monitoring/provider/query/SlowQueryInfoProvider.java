/*
 * Keeps only the queries flagged slow by the query log helper. When monitoring data is requested,
 * it emits one monitoring log entry per slow query, serialized as JSON. Queries wait in a
 * lock-guarded holder and are taken out with removeAll on each call.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.query;

import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SlowQueryInfoProvider extends AbstractMonitoringDataProvider<SqlCommand> implements ProcessQueryInfo  {

	private static final Logger logger = Logger.getLogger(SlowQueryInfoProvider.class);
	
	private ReadWriteLockDataHolder<SqlCommand> commandHolder = new ReadWriteLockDataHolder<>();
	
	
	@Override
	protected Class<SqlCommand> getFindResultClass() {
		return SqlCommand.class;
	}

	@Override
	public String getUniqueName() {
		return "slowQueryInfoProvider";
	}

	@Override
	public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
		List<SqlCommand> slowQueries = commandHolder.removeAll();
		List<MonitoringLogDto> result = new ArrayList<>();
		if (slowQueries != null) {
			for (SqlCommand slowQuery : slowQueries) {
				// Serialization is tried per query, so one failure skips only that entry.
				try {
					result.add(createMonitorLogWith(currentDate, jsonMapper.writeValueAsString(slowQuery)));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	@Override
	public void addQuery(SqlCommand sqlCommand) {
		// Slowness is decided upstream in flushStatement; here it only filters.
		if (sqlCommand.isSlowQuery()) {
			commandHolder.add(sqlCommand);
		}
	}

}
