/*
 * Samples JVM and application state for monitoring. collectScheduledData, run on its own schedule,
 * stores light snapshots of thread and database connection counts in threadDatabaseInfoHolder.
 * getMonitoringData drains those, takes a full snapshot, raises thread and connection counts to
 * the highest values seen since the last drain, and serializes the result into one
 * MonitoringLogDto. Garbage collection figures are reported as differences from the previous full
 * snapshot, using per-collector totals kept in garbageCollectionMap, so that map carries state
 * from one getMonitoringData call to the next.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.ScheduledDataCollector;
import com.oblavel.codebeamer.license.UserLicenseSessions;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DataSourceFactory;
import com.oblavel.codebeamer.security.acl.SessionData;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.FileDescriptorInfo;
import com.oblavel.codebeamer.utils.OperatingSystemExtendedMXBean;
import com.oblavel.codebeamer.utils.SystemInfoUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSystemInfoProvider extends AbstractMonitoringDataProvider<DefaultSystemInfoDto> implements ScheduledDataCollector {
	
	private static final Logger logger = Logger.getLogger(DefaultSystemInfoProvider.class);

	private MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	/**
	 * The collector beans are fetched once when the provider is created; each report reads their
	 * live counters through this list.
	 */
	private List<GarbageCollectorMXBean> garbageCollectorBeans = ManagementFactory.getGarbageCollectorMXBeans();

	/**
	 * Buffers snapshots added by collectScheduledData until getMonitoringData takes them all with
	 * removeAll.
	 */
	private ReadWriteLockDataHolder<DefaultSystemInfoDto> threadDatabaseInfoHolder = new ReadWriteLockDataHolder<>();

	protected OperatingSystemExtendedMXBean operatingSystemMXBean = new OperatingSystemExtendedMXBean();

	/**
	 * Keyed by collector name, holding the cumulative count and time seen at the previous call of
	 * collectGarbageCollectionInfo.
	 */
	private Map<String, LastGarbageCollection> garbageCollectionMap = new HashMap<>();

	@Autowired
    private UserManager userManager;

	@Override
	protected Class<DefaultSystemInfoDto> getFindResultClass() {
		return DefaultSystemInfoDto.class;
	}

	@Override
	public String getUniqueName() {
		return "defaultSystemInfo";
	}

	@Override
	public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
		List<MonitoringLogDto> result = new ArrayList<>();
		
		// Draining first means that snapshots added while this report is built stay in the holder
		// for the next report.
		List<DefaultSystemInfoDto> threadConnectionInfoList = threadDatabaseInfoHolder.removeAll();
		
		DefaultSystemInfoDto systemInfo = collectData(currentDate, threadConnectionInfoList);
		if (systemInfo != null) {
			try {
				// If JSON serialization fails, the error is logged and an empty list is returned,
				// so this period produces no entry and the drained snapshots are lost.
				result.add(createMonitorLogWith(currentDate, jsonMapper.writeValueAsString(systemInfo)));
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		return result;
	}

	/**
	 * Takes fresh readings for every part. Thread and connection counts are then merged with the
	 * buffered snapshots, so peaks between reports are not missed.
	 */
	private DefaultSystemInfoDto collectData(Date currentDate, List<DefaultSystemInfoDto> threadConnectionInfoList) {
		DefaultSystemInfoDto infoDto = new DefaultSystemInfoDto(currentDate);
		infoDto.setMemoryInfoDto(collectMemoryInfo(currentDate));
		infoDto.setUserInfoDto(collectUserInfo(currentDate));
		infoDto.setDiskInfo(collectDiskInfo(currentDate));
		infoDto.setEmailInfo(collectEmailInfo(currentDate));
		infoDto.setCpuInfo(collectCpuInfo(currentDate));
		infoDto.setFileDescriptorInfo(collectOpenFileInfo(currentDate));
		infoDto.setGarbageCollectionInfo(collectGarbageCollectionInfo(currentDate));

		ThreadInfoDto threadInfo = collectThreadInfo(currentDate);
		DatabaseConnectionInfoDto databaseInfo = collectDatabaseInfo(currentDate);
		
		// Each of the four values is maximised on its own, so the result can combine figures from
		// different snapshots; for example, a fresh count of 12 active threads with snapshots of
		// 15 and 9 reports 15. A snapshot whose thread or connection part is null is skipped for
		// that part only.
		for (DefaultSystemInfoDto currentInfo : threadConnectionInfoList) {
			if (currentInfo.getThreadInfoDto() != null) {
				if (currentInfo.getThreadInfoDto().getActiveThreadCount() > threadInfo.getActiveThreadCount()) {
					threadInfo.setActiveThreadCount(currentInfo.getThreadInfoDto().getActiveThreadCount());
				}
				if (currentInfo.getThreadInfoDto().getAvailableThreadCount() > threadInfo.getAvailableThreadCount()) {
					threadInfo.setAvailableThreadCount(currentInfo.getThreadInfoDto().getAvailableThreadCount());
				}
			}
			if (currentInfo.getDatabaseConnectionInfoDto() != null) {
				if (currentInfo.getDatabaseConnectionInfoDto().getActive() > databaseInfo.getActive()) {
					databaseInfo.setActive(currentInfo.getDatabaseConnectionInfoDto().getActive());
				}
				if (currentInfo.getDatabaseConnectionInfoDto().getIdle() > databaseInfo.getIdle()) {
					databaseInfo.setIdle(currentInfo.getDatabaseConnectionInfoDto().getIdle());
				}
			}
		}
		
		infoDto.setThreadInfoDto(threadInfo);
		infoDto.setDatabaseConnectionInfoDto(databaseInfo);
		
		return infoDto;
	}

	@Override
	public void collectScheduledData() {
		// Only thread and connection data are read here. All other parts stay null, and
		// collectData reads only these two parts from the buffered snapshots.
		Date now = new Date();
		DefaultSystemInfoDto infoDto = new DefaultSystemInfoDto(now);
		infoDto.setDatabaseConnectionInfoDto(collectDatabaseInfo(now));
		infoDto.setThreadInfoDto(collectThreadInfo(now));
		threadDatabaseInfoHolder.add(infoDto);
	}

	private EmailInfoDto collectEmailInfo(Date currentDate) {
		return new EmailInfoDto(MailTransporter.resetEmailCounter(), currentDate);
	}
	
    private UserInfoDto collectUserInfo(Date currentDate) {
		long loggedInUsers = 0;
		long anonymousUsers = 0;
        Map<String, SessionData> loggedInUsersMap = userManager.getLoggedInSessions();

		// Sessions are split by whether Config.isAnonymousUser reports the user as anonymous;
		// every other session counts as logged in.
		for (SessionData sessionData : loggedInUsersMap.values()) {
			if (Config.isAnonymousUser(sessionData.getUser())) {
				anonymousUsers++;
			} else {
				loggedInUsers++;
			}
		}

		List<LicenseInfoDto> userLicenseInfoDtos = new ArrayList<>();
		List<LicenseInfoDto> anonymusUserLicenseInfoDtos = new ArrayList<>();
		// For each product, counts license sessions again, this time by license type, separately
		// for anonymous and named users.
		Map<String, Map<UserLicenseType, UserLicenseSessions>> products = UserManager.getInstance().getUserLicenseSessions(true);
		for (Map.Entry<String, Map<UserLicenseType, UserLicenseSessions>> product : products.entrySet()) {
			// Products with no license type map are left out entirely rather than reported with
			// zeros.
			if (MapUtils.isNotEmpty(product.getValue())) {
				Map<String, Integer> usersByLicenseType = new HashMap<>(UserLicenseType.values().length);
				Map<String, Integer> anonymusUsersByLicenseType = new HashMap<>(UserLicenseType.values().length);
				// Every license type gets a key in both maps, with 0 when it has no sessions, so
				// each reported product lists the same set of keys. Keys read "<user> <license>
				// License" from the type's parts, and two types that give the same text would
				// overwrite each other.
				for (UserLicenseType type : UserLicenseType.values()) {
					if (product.getValue().get(type) != null && CollectionUtils.isNotEmpty(product.getValue().get(type).getSessions())) {
						int count = 0;
						int countAnonymous = 0;
						for (UserSessionDto dto : product.getValue().get(type).getSessions()) {
							if (Config.isAnonymousUser(dto.getUser())) {
								countAnonymous++;
							} else {
								count++;
							}
						}
						usersByLicenseType.put(type.getUser().toString() + " " + type.getLicense().toString() + " License", count);
						anonymusUsersByLicenseType.put(type.getUser().toString() + " " + type.getLicense().toString() + " License", countAnonymous);
					} else {
						usersByLicenseType.put(type.getUser().toString() + " " + type.getLicense().toString() + " License", 0);
						anonymusUsersByLicenseType.put(type.getUser().toString() + " " + type.getLicense().toString() + " License", 0);
					}
				}
				userLicenseInfoDtos.add(new LicenseInfoDto(product.getKey(), usersByLicenseType));
				anonymusUserLicenseInfoDtos.add(new LicenseInfoDto(product.getKey(), anonymusUsersByLicenseType));
			}
		}

		return new UserInfoDto(loggedInUsers, anonymousUsers, currentDate, userLicenseInfoDtos, anonymusUserLicenseInfoDtos);
    }

	private ThreadInfoDto collectThreadInfo(Date currentDate) {
		SystemInfoUtils.ThreadInfo threadInfo = SystemInfoUtils.getThreadInfo();
		return new ThreadInfoDto(threadInfo.getActiveThreadCount(), threadInfo.getAvailableThreadCount(), currentDate);
	}

	private MemoryInfoDto collectMemoryInfo(Date currentDate) {
		SystemInfoUtils.MemoryInfo memoryInfo = new SystemInfoUtils.MemoryInfo();
		return new MemoryInfoDto(memoryInfo.getMaxMb(), 
								 memoryInfo.getTotalMb(), 
								 memoryInfo.getFreeMb(), 
								 memoryInfo.getComittedVirtualMemorySize(), 
								 memoryInfo.getTotalPhysicalMemorySizeMb(), 
								 memoryInfo.getFreePhysicalMemorySizeMb(), 
								 currentDate);
	}

	private DatabaseConnectionInfoDto collectDatabaseInfo(Date currentDate) {
		DataSourceFactory.DatabaseConnectionInfo dbInfo = DataSourceFactory.DatabaseConnectionInfo.get(DataAccessSupport.getInstance());
		return new DatabaseConnectionInfoDto(dbInfo.getActive(), dbInfo.getIdle(), currentDate);
	}

	private DiskInfoDto collectDiskInfo(Date currentDate) {
		// getFreeSpace returns bytes, and the long division truncates to whole gibibytes before
		// rounding, so 5,905,580,032 bytes gives 5.
		return new DiskInfoDto(Math.round(CBPaths.getInstance().getRepositoryDir().getFreeSpace() / (1024L * 1024L * 1024L)), currentDate);
	}

	private CpuInfoDto collectCpuInfo(Date currentDate) {
		// These -1 defaults are reported when the MBean lookup throws; a missing attribute yields
		// NaN instead.
		Double systemLoad = new Double(-1);
		Double processLoad =  new Double(-1);
		try {
			ObjectName systemInfoMBean = ObjectName.getInstance("java.lang:type=OperatingSystem");
			systemLoad = getSystemMBeanValue(systemInfoMBean, "SystemCpuLoad");
			processLoad = getSystemMBeanValue(systemInfoMBean, "ProcessCpuLoad");
		} catch (Exception e) {
			// The failure is only logged at warn level, so the report still goes out with the
			// defaults.
			logger.warn(e.getMessage(), e);
		}

		// The processor count comes from the extended bean, while both loads come from the
		// platform MBean server.
		return new CpuInfoDto(operatingSystemMXBean.getAvailableProcessors(), systemLoad.doubleValue(), processLoad.doubleValue(), currentDate);
	}

	/**
	 * Reads one named attribute of the given MBean. getAttributes leaves out attributes it cannot
	 * read, so an empty list gives NaN, and a value that is not a Double throws
	 * ClassCastException, which collectCpuInfo catches.
	 */
	private Double getSystemMBeanValue(ObjectName beanParam, String objectName) throws InstanceNotFoundException, ReflectionException {
		AttributeList list = mbs.getAttributes(beanParam, new String[]{objectName});
		if (list.isEmpty()) {
			return Double.NaN;
		}
		Attribute att = (Attribute)list.get(0);
		return (Double)att.getValue();
	}

	/**
	 * Returns null when SystemInfoUtils cannot supply descriptor data, leaving that part of the
	 * report empty.
	 */
	private FileDescriptorInfoDto collectOpenFileInfo(Date date) {
		FileDescriptorInfoDto result = null;
		FileDescriptorInfo fileDescriptorInfo = SystemInfoUtils.computeFileDescriptorInfo();
		if (fileDescriptorInfo != null) {
			result = new FileDescriptorInfoDto();
			result.setOpenFileDescriptorCount(fileDescriptorInfo.getOpenFileDescriptorCount());
			result.setCreatedAt(date);
		}

		return result;
	}

	/**
	 * For each collector, reports the collections and collection time since the previous call,
	 * then saves the new totals, so every call moves the baseline. For example, a count of 40 last
	 * time and 47 now reports 7.
	 */
	public List<GarbageCollectionInfoDto> collectGarbageCollectionInfo(Date currentDate) {
		List<GarbageCollectionInfoDto> result = null;
		if (garbageCollectorBeans != null) {
			 result = new ArrayList<>();
			for (GarbageCollectorMXBean currentGarbageCollector : garbageCollectorBeans) {
				// GarbageCollectorMXBean returns -1 when a value is undefined; it is treated as 0,
				// so such a collector reports zero deltas.
				long collectionCount = currentGarbageCollector.getCollectionCount() == -1l ? 0 : currentGarbageCollector.getCollectionCount() ;
				long collectionTime = currentGarbageCollector.getCollectionTime() == -1l ? 0 : currentGarbageCollector.getCollectionTime(); 
				String collectorName = currentGarbageCollector.getName();
				LastGarbageCollection lastGarbageCollectionInfo = garbageCollectionMap.get(currentGarbageCollector.getName());
				// The first time a collector is seen, the baseline is zero, so the first report
				// carries its full lifetime totals.
				if (lastGarbageCollectionInfo == null) {
					lastGarbageCollectionInfo = new LastGarbageCollection();
				}
				GarbageCollectionInfoDto infoDto = new GarbageCollectionInfoDto(currentDate);
				infoDto.setCollectionCount(collectionCount - lastGarbageCollectionInfo.getCollectionCount());
				infoDto.setCollectionTime(collectionTime - lastGarbageCollectionInfo.getCollectionTime());
				infoDto.setName(collectorName);
				result.add(infoDto);
				
				lastGarbageCollectionInfo.setCollectionCount(collectionCount);
				lastGarbageCollectionInfo.setCollectionTime(collectionTime);
				lastGarbageCollectionInfo.setName(collectorName);
				// This is needed the first time a collector is seen; for a known collector it
				// re-stores the same object that is already in the map.
				garbageCollectionMap.put(lastGarbageCollectionInfo.getName(), lastGarbageCollectionInfo);
			}
		}
		return result;
	}

	/**
	 * Holds one collector's totals from the previous call.
	 */
	private class LastGarbageCollection {
		
		private long collectionCount; 

		private long collectionTime;

		private String name;

		public long getCollectionCount() {
			return collectionCount;
		}

		public void setCollectionCount(long collectionCount) {
			this.collectionCount = collectionCount;
		}

		public long getCollectionTime() {
			return collectionTime;
		}

		public void setCollectionTime(long collectionTime) {
			this.collectionTime = collectionTime;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
