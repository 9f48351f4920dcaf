package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Date;
import java.util.List;

/**
 * DAO interface to access and manipulate the monitoring data
 */
public interface MonitoringDao {

	/**
	 * Stores the monitoring logs in the database
	 * @param monitoringLogs
	 */
	public void saveMonitoringLogs(List<MonitoringLogDto> monitoringLogs);

	/**
	 * Finds the monitoring logs for the source and in the given time range
	 *
	 * @param source
	 * @param from
	 * @param to
	 * @return
	 */
	public List<MonitoringLogDto> findMonitoringLogs(String source, Date from, Date to);

	/**
	 * Removes the monitoring data earlier than the date
	 *
	 * @param date
	 */
	public void removeOldData(Date date);
}
