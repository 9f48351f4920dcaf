package com.oblavel.codebeamer.controller.support.monitoring.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.monitoring.MonitoringSupport;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract class for every MonitoringDataProvider instance.
 *
 * @param <FindResult> The type of Dto class to monitor.
 */
public abstract class AbstractMonitoringDataProvider<FindResult> implements MonitoringDataProvider {

	private static final Logger logger = Logger.getLogger(AbstractMonitoringDataProvider.class);

	protected static final ObjectMapper jsonMapper = new ObjectMapper();

	@Autowired
	private MonitoringSupport monitoringSupport;

	@PostConstruct
	void init() {
	}

	protected MonitoringLogDto createMonitorLogWith(Date currentDate) {
		return createMonitorLogWith(currentDate, null);
	}

	protected MonitoringLogDto createMonitorLogWith(Date currentDate, String details) {
		// Each log is tagged with this provider's unique name and the cluster server id, which
		// findLogEntries later filters on by name.
		return new MonitoringLogDto(getUniqueName(), Config.getClusterConfig().getServerId(), currentDate, details);
	}

	/**
	 * Holds data in a thread-safe manner.
	 * {@link ReadWriteLockDataHolder::dataHolder} hold a list of items
	 * {@link ReadWriteLockDataHolder::add} add data to the list in a thread safe manner
	 * {@link ReadWriteLockDataHolder::removeAll} remove all data from the list atomic operation
	 *
	 * @param <T> type of a data item
	 */
	public static class ReadWriteLockDataHolder<T> {

		/**
		 * Kept synchronized because add() only takes the shared read lock, so several threads can
		 * append at the same time.
		 */
		private List<T> dataHolder = Collections.synchronizedList(new ArrayList<T>(1000)); //INFO: avoid Concurrent Modification Exception
		private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		private final Lock readLock = lock.readLock();
		private final Lock writeLock = lock.writeLock();

		public void add(T data) {
			// The read lock lets adders run in parallel but blocks them while removeAll() swaps
			// the list.
			readLock.lock();
			try {
				dataHolder.add(data);
			} finally {
				readLock.unlock();
			}
		}

		public List<T> removeAll() {
			writeLock.lock();
			List<T> result;
			try {
				// The current list is handed over whole and a fresh one replaces it, so each item
				// is returned by exactly one removeAll() call.
				result = dataHolder;
				dataHolder = Collections.synchronizedList(new ArrayList<T>(1000));
			} finally {
				writeLock.unlock();
			}
			return result;
		}

	}

	/**
	 * Returns an empty list when no logs are found; entries whose details fail to parse are logged
	 * and skipped, not thrown.
	 */
	public List<FindResult> findLogEntries(Date fromDate, Date toDate) {
		List<FindResult> result = Collections.emptyList();
		List<MonitoringLogDto> logs = monitoringSupport.findMonitoringLogs(getUniqueName(), fromDate, toDate);
		if (logs != null) {
			result = new ArrayList<FindResult>(logs.size());
			for (MonitoringLogDto log : logs) {
				FindResult value;
				try {
					// Details hold the JSON written by the subclass, so the find-result class must
					// match what getMonitoringData serialized.
					value = jsonMapper.readValue(log.getDetails(), getFindResultClass());
					if (value != null) {
						result.add(value);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	protected abstract Class<FindResult> getFindResultClass();

}
