package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.MonitoringDao;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The collected monitoring data (table monitoring_log): one row per source, server and time.
 */
public class MonitoringDaoImpl extends AbstractDao implements MonitoringDao {

	@Override
	public void saveMonitoringLogs(List<MonitoringLogDto> monitoringLogs) {
		// A null or empty list returns at once, so no batch is started with nothing to insert.
		if (monitoringLogs != null && !monitoringLogs.isEmpty()) {
			batch(INSERT, "createMonitoringLog", monitoringLogs);
		}
	}

	/**
	 * @return the logs of the source from (inclusive) to (exclusive) the given times, oldest first
	 */
	@Override
	public List<MonitoringLogDto> findMonitoringLogs(String source, Date from, Date to) {
		// A capacity of 4 holds the three parameters without resizing, since the 0.75 load factor
		// allows 3 entries.
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("source", source);
		params.put("from", from);
		params.put("to", to);
		return findList("findMonitoringLogs", params);
	}

	/** Removes the logs older than the date. */
	@Override
	public void removeOldData(Date date) {
		delete("deleteMonitoringLogsBefore", date);
	}
}
