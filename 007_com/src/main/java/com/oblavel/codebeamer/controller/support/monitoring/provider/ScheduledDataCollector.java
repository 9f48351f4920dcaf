package com.oblavel.codebeamer.controller.support.monitoring.provider;

/**
 * Interface which every provider should implement in order to collect/prepare data before
 * {@link MonitoringDataProvider#getMonitoringData(Date)} is called.
 */
public interface ScheduledDataCollector {

	/**
	 * Collect/aggregate data for the specific {@link MonitoringDataProvider} which implements {@link ScheduledDataCollector}.
	 */
	void collectScheduledData();

}
