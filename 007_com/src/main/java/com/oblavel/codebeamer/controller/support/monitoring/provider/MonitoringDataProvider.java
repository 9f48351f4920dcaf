package com.oblavel.codebeamer.controller.support.monitoring.provider;

import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Date;
import java.util.List;

/**
 * An interface for every monitoring data provider.
 */
public interface MonitoringDataProvider {

	/**
	 * The unique name of the monitored target
	 *
	 * @return the unique name of the monitoring target
	 */
	String getUniqueName();

	/**
	 * Return the tracking data for the specific {@link MonitoringDataProvider}.
	 *
	 * @param currentDate the timestamp of monitoring data
	 * @return the (aggregated) monitoring data
	 */
	List<MonitoringLogDto> getMonitoringData(Date currentDate);

}
