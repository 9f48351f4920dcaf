/*
 * Gathers runtime diagnostics for the running server: heap and physical memory figures, open file
 * descriptors, OS name, free disk space on the install root, request thread usage read over JMX,
 * masked system properties and JVM arguments, a free-license check and a version string. Thread
 * figures come from JMX bean names that are looked up once through the lazily located MBean server
 * and then cached in static fields; getThreadInfo sums their numeric attributes and falls back to
 * its last good result. System properties and JVM arguments both pass through one shared
 * sensitivity test. Every member is static and needs no setup call.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jmx.support.JmxUtils;
import org.springframework.util.CollectionUtils;

public class SystemInfoUtils {

	private static final Logger logger = Logger.getLogger(SystemInfoUtils.class);

	/**
	 * Bytes per megabyte; every size here is divided by it with integer division, so fractions of
	 * a megabyte are dropped.
	 */
	private static final long mega = 1024 * 1024;

	private static final String CATALINA_CONNECTOR_THREADPOOLS_JMX_BEANS = "Catalina:type=ThreadPool,*";

	// do not use directly, used with getCatalinaConnectorThreadPools()
	private static Collection<ObjectName> catalinaConnectorThreadPools;

	private static final String CATALINA_EXECUTOR_JMX_BEANS = "Catalina:type=Executor,*";

	// do not use directly, used with getExecutorJMXBeans()
	private static Collection<ObjectName> executorJMXBeans;

	/**
	 * Filled on the first getMBeanServer call and reused afterwards; being protected, a subclass
	 * or same-package code can set it before that first call.
	 */
	protected static MBeanServer _mBeanServer;

	public static MBeanServer getMBeanServer() {
		if (_mBeanServer == null) {
			_mBeanServer = JmxUtils.locateMBeanServer();
		}

		return _mBeanServer;
	}

	public static MemoryInfo computeMemoryInfo() {
		return new MemoryInfo();
	}

	/**
	 * Returns null when the platform bean is not the Unix variant or when either count is
	 * negative.
	 */
	public static FileDescriptorInfo computeFileDescriptorInfo() {
		FileDescriptorInfo result = null;
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof UnixOperatingSystemMXBean) {
			UnixOperatingSystemMXBean unixOs = (UnixOperatingSystemMXBean)os;
			long openFileDescriptorCount = unixOs.getOpenFileDescriptorCount();
			long maxFileDescriptorCount = unixOs.getMaxFileDescriptorCount();
			if (openFileDescriptorCount >= 0 && maxFileDescriptorCount >= 0) {
				result = new FileDescriptorInfo(openFileDescriptorCount, maxFileDescriptorCount);
			}
		}
		return result;
	}

	public static String getOsName() {
		final Properties props = System.getProperties();
		String os_name = props.getProperty("os.name");
		String os_version = props.getProperty("os.version");
		// A missing os.version leaves just the name, e.g. "Linux 5.15" versus "Linux".
		if ( os_version != null ) os_name += " " + os_version;
		return os_name;
	}

	public static String getUsableSpace() {
		File installRoot = getInstallDrive();
		if (installRoot != null) {
			// For example, 5368709120 usable bytes / 1048576 gives "5120 Mb".
			return String.format("%d Mb", installRoot.getUsableSpace() / mega);
		}

		return null;
	}

	public static File getInstallDrive() {
		// returns the file system root the install directory lies on, e.g. "C:\"
		String home = CBPaths.getInstance().getCbInstallDir();

		File[] roots = File.listRoots();
		for (File root : roots) {
			// The first root whose path is a case-insensitive prefix of the install directory
			// wins; on Unix the single root "/" matches any absolute path, and a null install
			// directory matches nothing, giving null.
			if (StringUtils.startsWithIgnoreCase(home, root.getAbsolutePath())) {
				return root;
			}
		}

		return null;
	}

	/**
	 * Last successful reading, returned when no fresh one can be made; it starts at zero busy and
	 * zero total threads.
	 */
	private static ThreadInfo previousThreadInfo = new ThreadInfo(0, 0);

	public static ThreadInfo getThreadInfo() {
		int maxCycles = 10;
		ThreadInfo info = null;
		// The do-while runs the body once and then retries while the post-decremented counter is
		// still positive, so there are at most 11 attempts. The counters are declared inside the
		// loop, so a retry starts again from zero.
		do {
			int threadCount = 0;
			int threadsBusy = 0;

			try {
				// try to collect data with configured executors
				if (!CollectionUtils.isEmpty(getExecutorJMXBeans())) {
					for (ObjectName jmxBean : getExecutorJMXBeans()) {
						threadsBusy += getJMXNumberAttribute(jmxBean, "activeCount");
						threadCount += getJMXNumberAttribute(jmxBean, "poolSize");
					}
					info = new ThreadInfo(threadsBusy, threadCount);
				}

				if (info == null) {
					// try to collect data with thread pools of connectors
					if (!CollectionUtils.isEmpty(getCatalinaConnectorThreadPools())) {
						for (ObjectName jmxBean : getCatalinaConnectorThreadPools()) {
							threadsBusy += getJMXNumberAttribute(jmxBean, "connectionCount");
							threadCount += getJMXNumberAttribute(jmxBean, "currentThreadCount");
						}
						info = new ThreadInfo(threadsBusy, threadCount);
					}
				}

			} catch (ConcurrentModificationException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("Failed to get JMX information", ex);
				}
			}
		} while (maxCycles-- > 0 && info == null);

		if (info != null) {
			previousThreadInfo = info;
			return info;
		}

		logger.info("Can not reliably determine thread information, using previous value:" + previousThreadInfo);
		return previousThreadInfo;
	}

	/**
	 * Caches the ObjectNames of the connector thread pools.
	 */
	public static synchronized Collection<ObjectName> getCatalinaConnectorThreadPools() {
		// A null check rather than an emptiness check, so an empty result is cached too and the
		// query is never repeated.
		if (catalinaConnectorThreadPools == null) {
			catalinaConnectorThreadPools = findJMXBeans(CATALINA_CONNECTOR_THREADPOOLS_JMX_BEANS);
		}
		return catalinaConnectorThreadPools;
	}

	/**
	 * Caches the ObjectNames of the executor JMX Beans.
	 */
	public static synchronized Collection<ObjectName> getExecutorJMXBeans() {
		if (executorJMXBeans == null) {
			executorJMXBeans = findJMXBeans(CATALINA_EXECUTOR_JMX_BEANS);
		}
		return executorJMXBeans;
	}

	/**
	 * Returns a collection of all JMX object names matching the specified query string.
	 * @param selector an object name query, e.g. Catalina:type=Executor,*
	 */
	public static Collection<ObjectName> findJMXBeans(String selector) {
		MBeanServer mBeanServer = getMBeanServer();
		try {
			Collection<ObjectName> jmxBeans = new ArrayList<>();

			ObjectName objectName = new ObjectName(selector);
			// The null query expression means the pattern name alone selects the beans.
			for (Object tp : mBeanServer.queryMBeans(objectName, null)) {
				if (tp instanceof ObjectInstance) {
					jmxBeans.add(((ObjectInstance)tp).getObjectName());
				}
			}
			return jmxBeans;
		} catch (MalformedObjectNameException ex) {
			logger.error("Failed to find JMX bean " + selector, ex);
			// Returns an empty list instead of null, so the callers' caches are always set after
			// the first lookup.
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Retrieve an attribute and convert to long. Returns 0 on error.
	 */
	private static long getJMXNumberAttribute(ObjectName jmxBean, String attribute) {
		try {
			MBeanServer mBeanServer = getMBeanServer();
			// A missing attribute, a non-numeric value or a null value all end in the catch below
			// and count as 0 in the sums.
			Number value = (Number)mBeanServer.getAttribute(jmxBean, attribute);
			return value.longValue();
		} catch (Throwable th) {
			logger.warn("Failed to get value <" + attribute + "> from " + jmxBean, th);
		}
		return 0;
	}

	public static class ThreadInfo {

		private final int activeThreadCount;

		private final int availableThreadCount;

		public ThreadInfo(int activeCount, int availableCount) {
			this.activeThreadCount = activeCount;
			this.availableThreadCount = availableCount;
		}

		public int getActiveThreadCount() {
			return activeThreadCount;
		}

		public int getAvailableThreadCount() {
			return availableThreadCount;
		}
	}

	public static class MemoryInfo {
		private final long freeMb;
		private final long totalMb;
		private final long maxMb;
		private final long totalPhysicalMemorySizeMb;
		private final long freePhysicalMemorySizeMb;

		protected OperatingSystemExtendedMXBean operatingSystemMXBean = new OperatingSystemExtendedMXBean();
		private long committedVirtualMemorySize;

		public MemoryInfo() {
			final Runtime rt = Runtime.getRuntime();
			long maxMemory = -1;
			try {
				maxMemory = rt.maxMemory();
			} catch (Exception e) {
				//nothing to do
			}

			this.freeMb = rt.freeMemory() / mega;
			this.totalMb = rt.totalMemory() / mega;
			// When maxMemory could not be read it stays -1, and -1 / mega is 0 under integer
			// division, so maxMb becomes 0.
			this.maxMb = maxMemory / mega;

			committedVirtualMemorySize = operatingSystemMXBean.getCommittedVirtualMemorySize() / mega;
			totalPhysicalMemorySizeMb = operatingSystemMXBean.getTotalPhysicalMemorySize() / mega;
			freePhysicalMemorySizeMb = operatingSystemMXBean.getFreePhysicalMemorySize() / mega;
		}

		public final long getFreeMb() {
			return freeMb;
		}

		public final long getTotalMb() {
			return totalMb;
		}

		public final long getMaxMb() {
			return maxMb;
		}

		public final long getComittedVirtualMemorySize() {
			// Boxes the value and immediately unboxes it, which returns the same long.
			return Long.valueOf(this.committedVirtualMemorySize);
		}

		public long getTotalPhysicalMemorySizeMb() {
			return totalPhysicalMemorySizeMb;
		}

		public long getFreePhysicalMemorySizeMb() {
			return freePhysicalMemorySizeMb;
		}

		@Override
		public String toString() {
			// Physical memory sizes are not part of this text; the last value is the committed
			// virtual memory in megabytes.
			String memory = String.format("free: %d Mb, total: %d Mb, max: %d Mb, vm: %d Mb",
					getFreeMb(), getTotalMb(), getMaxMb(), committedVirtualMemorySize);
			return memory;
		}
	}

	public static String getMemoryInfoString() {
		MemoryInfo memoryInfo = computeMemoryInfo();
		final String memory = memoryInfo.toString();
		try {
			// Spaces become '+' and punctuation is percent-encoded, e.g. "free: 12 Mb" becomes
			// "free%3A+12+Mb".
			return URLEncoder.encode(memory, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("couldn't encode memory string", e);
			return null;
		}
	}

	/**
	 * True for the EVAL host id, or when the project limit is exactly 1 and the ALM product has
	 * exactly 25 named customer licenses; every other combination, including missing limits or no
	 * ALM license, is false.
	 */
	public static boolean isFreeLicense(LicenseCode license) {
		if ("EVAL".equals(license.getHostId())) {
			return true;
		} else if (license.getLimits() != null) {
			Number projectLimits = (Number)license.getLimits().get("projects");
			if (projectLimits != null && projectLimits.intValue() == 1) {
				ProductLicense almLicense = license.getProductLicense("ALM");
				if (almLicense != null) {
					int users = almLicense.getUserLicense(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE).getLicenses();
					if (users != 25) {
						return false;
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * System.getProperties() contains sensitive information, like passwords.
	 * This routine replaces the values of properties whose key contains "password" or "ssh" with '*'.
	 */
	public static Properties safePrintSystemProperties() {
		Properties props = new Properties();
		// Works on a copy, so the JVM's own system properties keep their real values.
		props.putAll(System.getProperties());

		for (Map.Entry<Object, Object> prop : props.entrySet()) {
			String key = String.valueOf(prop.getKey());
			if (isSensitiveProperty(key)) {
				// setValue on an entry of the copy replaces the value in the copy itself.
				prop.setValue("*");
			}
		}

		return props;
	}

	/**
	 * Returns the list of input arguments passed to the JVM, without the sensitive ones.
	 * @return the list of input arguments.
	 */
	public static List<String> getJVMInputArguments() {
		try {
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			// Copied into an ArrayList owned by this method so entries can be removed through its
			// iterator.
			List<String> list = new ArrayList<String>(runtime.getInputArguments());

			Iterator<String> iArgs = list.iterator();
			while(iArgs.hasNext()) {
				// The whole argument string is tested, so "-Ddb.password=x" is dropped as a whole.
				if (isSensitiveProperty(iArgs.next())) {
					iArgs.remove();
				}
			}
			return list;
		} catch (Exception ex) {
			// Any failure yields this fixed single-element list, never an empty one.
			return Arrays.asList("--Unknown--");
		}
	}

	private static boolean isSensitiveProperty(String key) {
		// password or ssh keys
		return key != null && (StringUtils.containsIgnoreCase(key, "password") || key.contains("ssh"));
	}

	public static String getCodebeamerVersion(LicenseCode licenseCode, boolean appendHeadUrl) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Config.getVersion(licenseCode));

		if (appendHeadUrl) {
			final Properties properties = BuildInformation.getProperties();
			final String headURL = properties.getProperty("headURL");
			buffer.append(" [");
			// A missing headURL property is appended as the text "null", giving "[null]".
			buffer.append(headURL);
			buffer.append("]");
		}

		return buffer.toString();
	}
}
