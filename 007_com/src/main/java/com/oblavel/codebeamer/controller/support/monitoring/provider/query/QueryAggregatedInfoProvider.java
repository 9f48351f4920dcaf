/*
 * Collects each flushed query that the query log helper hands to it, and turns them into a single
 * aggregate record when monitoring data is requested. Queries pile up in a lock-guarded holder
 * between calls, and each getMonitoringData call takes them out with removeAll before counting
 * them.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.query;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class QueryAggregatedInfoProvider extends AbstractMonitoringDataProvider<QueryAggregatedInfoDto> implements ProcessQueryInfo {

	private static final Logger logger = Logger.getLogger(QueryAggregatedInfoProvider.class);
	private ReadWriteLockDataHolder<SqlCommand> queryHolder = new ReadWriteLockDataHolder<>();
	
	@Override
	protected Class<QueryAggregatedInfoDto> getFindResultClass() {
		return QueryAggregatedInfoDto.class;
	}

	@Override
	public String getUniqueName() {
		return "queryAggregatedInfo";
	}

	@Override
	public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
		List<MonitoringLogDto> result = Collections.emptyList();
		try {
			List<SqlCommand> queries = queryHolder.removeAll();
			if (queries != null) {
				QueryAggregatedInfoDto aggregatedInfo = null;
				for (SqlCommand query : queries) {
					// The first query sets the maximum, and later ones replace it only when
					// strictly slower, so on a tie the earlier query stays. For times 40, 90, 90
					// the recorded maximum is the first 90 ms query.
					if (aggregatedInfo == null) {
						aggregatedInfo = new QueryAggregatedInfoDto();
						aggregatedInfo.setCreatedAt(currentDate);
						aggregatedInfo.setMaxQuery(query.getSqlCommand());
						aggregatedInfo.setMaxQueryTime(query.getMyBatisExecutionTime());
					} else if (aggregatedInfo.getMaxQueryTime() < query.getMyBatisExecutionTime()) {
						aggregatedInfo.setMaxQuery(query.getSqlCommand());
						aggregatedInfo.setMaxQueryTime(query.getMyBatisExecutionTime());
					}
					// Every query is counted, slow or not; slowness was already flagged when the
					// helper flushed it.
					aggregatedInfo.setQueryCount(aggregatedInfo.getQueryCount() + 1);
					if (query.isSlowQuery()) {
						aggregatedInfo.setSlowQueryCount(aggregatedInfo.getSlowQueryCount() + 1);
					}
				}
				result = Collections.singletonList(createMonitorLogWith(new Date(), jsonMapper.writeValueAsString(aggregatedInfo)));
			}
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public void addQuery(SqlCommand sqlCommand) {
		queryHolder.add(sqlCommand);
	}
}
