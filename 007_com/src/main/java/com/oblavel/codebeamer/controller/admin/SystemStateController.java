/*
 * Serves the system administration pages and downloads. The dashboard shows JVM memory pools,
 * licence, host, container, database, LDAP, SMTP and hardware facts. The monitoring and statistics
 * pages are filled from SystemStateControllerSupport. There is also a JSON listing of the deployed
 * web application's files, a ZIP diagnostics report, and a download of one request's log lines.
 * getSystemInformation builds the localized property map used by both the dashboard model and the
 * system.properties entry of the ZIP. getFileInformationInDirectory serves the file listing, the
 * CSV inside the ZIP and the dashboard's log file table. Row labels come from the MessageSource in
 * the request locale, with English defaults.
 */
package com.oblavel.codebeamer.controller.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.MailConnectionSupport;
import com.oblavel.codebeamer.controller.admin.export.MonitoringExportDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.SlowQueryInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.SqlCommand;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.SlowRequestInfoProvider;
import com.oblavel.codebeamer.ldap.LdapManager;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.log.LogFileFilterManager;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.ibatis.CodeBeamerSqlSessionFactory;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FileDescriptorInfo;
import com.oblavel.codebeamer.utils.OperatingSystemExtendedMXBean;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.utils.SystemInfoUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * System state page controller.
 */
@Controller
public class SystemStateController {

	/**
	 * Unit label given to every memory GaugeModel; the values it accompanies are whole mebibytes
	 * from convertToMegaBytes.
	 */
	private static final String MB = "Mb";

	private static final Logger logger = Logger.getLogger(SystemStateController.class);
	/**
	 * Shared static mapper that turns the monitoring export into the single JSON document of the
	 * ZIP report.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	private static final String JSP_NAME = "/sysadmin/systemState.jsp";

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private LdapManager ldapManager;

	@Autowired
	private SystemStateControllerSupport systemStateControllerSupport;

	@Autowired
	protected MailConnectionSupport mailConnectionSupport;

	@Autowired
	protected MessageSource messageSource;

	@Autowired
	protected SlowQueryInfoProvider slowQueryInfoProvider;

	@Autowired
	protected SlowRequestInfoProvider slowRequestInfoProvider;

	@Autowired
	protected UserManager userManager;

	@RequestMapping(value = "/sysadmin/systemDashboard.spr", method = RequestMethod.GET)
	public String getSystemDashboard(final HttpServletRequest request, final Model model) {
		// Everything on the dashboard is recomputed on each request, including a live SMTP
		// connection test and a scan of the log directory.
		populateModel(request, model);
		return JSP_NAME;
	}

	@RequestMapping(value = "/sysadmin/systemMonitoring.spr", method = RequestMethod.GET)
	public String getSystemMonitoringPage(final HttpServletRequest request, final Model model) {
		// Adds the same two monitoring attributes as populateModel, but without system properties,
		// log files or memory gauges.
		model.addAttribute("systemStartupTimestamps", systemStateControllerSupport.getSystemStartupTimestamps());
		model.addAttribute("systemMonitoringChartDtos", systemStateControllerSupport.getSystemMonitoringChartDtos(request.getLocale()));
		return "/admin/systemMonitoring.jsp";
	}


	@RequestMapping(value = "/sysadmin/fileInfos.spr", method = RequestMethod.GET)
	@ResponseBody
	public List<FileInfoModel> loadFileInformations(final HttpServletRequest request) {
		// Walks the deployed web application's root recursively, computing an MD5 per file and
		// keeping raw byte sizes; the list is serialized as the response body.
		String realPath = request.getServletContext().getRealPath("/");
		return getFileInformationInDirectory(request, new File(realPath), true, false);
	}

	@RequestMapping(value = "/sysadmin/codebeamerStatistics.spr", method = RequestMethod.GET)
	public String getCodebeamerStatistics(final HttpServletRequest request, final Model model) {
		model.addAttribute("codebeamerEntityStatistics", systemStateControllerSupport.getCodebeamerEntityStatistics());
		return "/admin/codebeamerStatistics.jsp";
	}

	private List<FileInfoModel> getFileInformationInDirectory(final HttpServletRequest request, File directory, boolean needCheckSum, boolean formatSize) {
		// A null extension filter with recursion returns every regular file at any depth;
		// directories themselves are not included.
		Collection<File> files = FileUtils.listFiles(directory, null, true);
		logger.info("Application files count: <" + files.size() + ">");

		List<FileInfoModel> fileInfos = new ArrayList<FileInfoModel>();
		StreamDigester digester = new StreamDigester();
		for (File file : files) {
			FileInfoModel fileInfo = new FileInfoModel();
			fileInfo.setName(StringUtils.remove(file.getAbsolutePath(), directory.getAbsolutePath()));
			// Integer division drops the milliseconds, e.g. 1700000000123 becomes 1700000000000.
			long lastModified = file.lastModified() / 1000 * 1000; // millisec is not required for comparison -> seconds
			fileInfo.setLastModified(new Date(lastModified));
			// Only one of the two sizes is filled; the other stays 0 or null. The CSV export reads
			// getSize, so it depends on this being called with formatSize false.
			if (formatSize) {
				fileInfo.setSizeFormatted(Common.byteCountToDisplaySize(file.length(), request.getLocale()));
			} else {
				fileInfo.setSize(file.length());
			}
			if (needCheckSum) {
				// A checksum failure is logged and the file is still listed, with a null md5,
				// which the CSV prints as the text null.
				try {
					fileInfo.setMd5(digester.createCheckSum(file));
				} catch (IOException e) {
					logger.warn("Failed to generate MD5 hash for file: <" + file.getAbsolutePath() + ">", e);
				}
			}
			fileInfos.add(fileInfo);
		}
		// Sorts by lower-cased relative name, so the order does not depend on the order of the
		// filesystem walk.
		Collections.sort(fileInfos, new Comparator<FileInfoModel>() {
			@Override
			public int compare(final FileInfoModel o1, final FileInfoModel o2) {
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		});
		return fileInfos;
	}

	/**
	 * For system reports.
	 */
	@RequestMapping(value = "/sysadmin/download/cb-info.spr", method = RequestMethod.GET)
	public void downloadInformationFile(final HttpServletRequest request, final HttpServletResponse response) {
		// The pattern yyyyMMdd stamps the archive name; the plain SimpleDateFormat uses the
		// default locale pattern for the CSV timestamps.
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		DateFormat dateTimeFormat = new SimpleDateFormat();
		// The archive streams straight into the response. Its entries come in this order: each log
		// file under logs/, then file-list.csv, system.properties and monitoring.txt.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "inline; filename=\"cb-info-" + format.format(new Date()) + ".zip\"");
		ZipOutputStream zipOutputStream = null;
		try {
			zipOutputStream = new ZipOutputStream(response.getOutputStream(), Charset.forName("UTF-8"));
			File logDir = CBPaths.getInstance().getLogDir();
			// Subdirectories of the log directory are skipped. An error on one file is logged and
			// the loop moves to the next file, which can leave that entry partly written.
			for (File logFile : logDir.listFiles()) {
				try {
					if (logFile.isFile()) {
						zipOutputStream.putNextEntry(new ZipEntry("logs/" + logFile.getName()));
						FileUtils.copyFile(logFile, zipOutputStream);
				    }
                } catch (Throwable th) {
                	logger.warn("Can not export log file " + logFile.getAbsolutePath(), th);
                }
			}

			// Opening a new entry closes the previous one. Each CSV row holds the relative name,
			// last modified time, byte size and MD5.
			zipOutputStream.putNextEntry(new ZipEntry("file-list.csv"));
			// Calls the listing endpoint directly, so every web application file is hashed again
			// for this report.
			List<FileInfoModel> fileInformations = loadFileInformations(request);
			for (FileInfoModel fileInfoModel : fileInformations) {
				String aline = String.format("\"%s\",\"%s\",%d,\"%s\"%n", fileInfoModel.getName(), dateTimeFormat.format(fileInfoModel.getLastModified()), fileInfoModel.getSize(), fileInfoModel.getMd5());
				IOUtils.write(aline, zipOutputStream, "UTF-8");
			}

			zipOutputStream.putNextEntry(new ZipEntry("system.properties"));
			// The version line comes first, then one line per dashboard row, keyed by its
			// localized label in insertion order.
			IOUtils.write(String.format("%s=%s%n", "versionName", SystemInfoUtils.getCodebeamerVersion(licenseCode, true)), zipOutputStream, "UTF-8");
			Map<String, String> systemInformation = getSystemInformation(request);
			for (String propertyKey : systemInformation.keySet()) {
				String aline = String.format("%s=%s%n", propertyKey, systemInformation.get(propertyKey));
				IOUtils.write(aline, zipOutputStream, "UTF-8");
			}

			IOUtils.write(String.format("%s=%s%n", "jvmArguments", SystemInfoUtils.getJVMInputArguments()), zipOutputStream, "UTF-8");
			// JVM arguments and the system properties from safePrintSystemProperties go into the
			// same system.properties entry.
			Properties safeProperties = SystemInfoUtils.safePrintSystemProperties();
			for (Object propertyKey : safeProperties.keySet()) {
				String aline = String.format("%s=%s%n", propertyKey, safeProperties.get(propertyKey));
				IOUtils.write(aline, zipOutputStream, "UTF-8");
			}
			
			zipOutputStream.putNextEntry(new ZipEntry("monitoring.txt"));
			// Both providers are queried with null arguments, and their two lists are wrapped in
			// one DTO serialized as a single JSON text.
			List<SqlCommand> slowQueries = slowQueryInfoProvider.findLogEntries(null, null);
			List<RequestInfoDto> slowRequests = slowRequestInfoProvider.findLogEntries(null, null);
			MonitoringExportDto monitoringExport = new MonitoringExportDto();
			monitoringExport.setSlowQueries(slowQueries);
			monitoringExport.setSlowRequests(slowRequests);
			String monitoringJson = jsonMapper.writeValueAsString(monitoringExport);
			IOUtils.write(monitoringJson, zipOutputStream, "UTF-8");

			// Exceptions anywhere above are only logged. Because bytes may already have been sent,
			// the client can receive a truncated archive. closeQuietly in finally finishes and
			// closes the stream in every case.
			zipOutputStream.closeEntry();
			zipOutputStream.flush();
		} catch (Exception e) {
			logger.warn("Failed to export system informations!", e);
		} finally {
			IOUtils.closeQuietly(zipOutputStream);
		}
	}

	@RequestMapping(value = "/sysadmin/download/requestlog.spr", method = RequestMethod.GET)
	@ResponseBody
	public void donwloadRequestLogEntries(@RequestParam final Long requestId, @RequestParam final Long timestamp, final HttpServletResponse response) {
		response.setContentType("text/*");
		response.setHeader("Content-Disposition", "attachment; filename=\"request-" + requestId.toString() + ".txt\"");
		try {
			// Converts the timestamp in the server's default zone, so the log file is chosen by
			// the server's calendar day.
			LocalDateTime logDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
			LogFileFilterManager logFileFilterManager = new LogFileFilterManager(30);
			// Requests from today are searched with the default LogFileFilterManager. Earlier days
			// use the rotated file named cb.txt. followed by the yyyy-MM-dd day.
			if (!LocalDateTime.now().toLocalDate().equals(logDate.toLocalDate())) {
				String postFix = logDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
				logFileFilterManager = new LogFileFilterManager("cb.txt." + postFix, 30);
			}
			logFileFilterManager.filterByRequestId(requestId, response.getOutputStream());
		} catch (Exception e) {
			// Failures are only logged, so the downloaded text file may be empty or cut short.
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Builds the whole dashboard model: system information and properties first, then the
	 * monitoring data, then the memory gauges.
	 */
	private void populateModel(final HttpServletRequest request, final Model model) {
		populateSystemProperties(request, model);
		model.addAttribute("systemStartupTimestamps", systemStateControllerSupport.getSystemStartupTimestamps());
		model.addAttribute("systemMonitoringChartDtos", systemStateControllerSupport.getSystemMonitoringChartDtos(request.getLocale()));
		model.addAttribute("javamemoryModels", getJavaMemorystatistics());
	}

	private List<GaugeModel> getJavaMemorystatistics() {
		List<GaugeModel> javamemoryModels = new ArrayList<GaugeModel>();
		// Adds one gauge per memory pool, in the order the JVM reports them.
		for (MemoryPoolMXBean poolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
			long usedMegabytes = convertToMegaBytes(poolMXBean.getUsage().getUsed());
			// MemoryUsage reports -1 for an undefined maximum; -1 / 1048576 truncates to 0, so
			// such a pool shows a maximum of 0.
			long maxMegabytes = convertToMegaBytes(poolMXBean.getUsage().getMax());
			javamemoryModels.add(new GaugeModel(poolMXBean.getName(), MB, usedMegabytes, maxMegabytes));
		}
		return javamemoryModels;
	}

	private long convertToMegaBytes(long bytes) {
		// Integer division truncates toward zero, e.g. 1572864 bytes gives 1 and 1048575 bytes
		// gives 0.
		return bytes / (1024 * 1024);
	}

	private Map<String, String> getSystemInformation(final HttpServletRequest request) {
		// LinkedHashMap keeps rows in insertion order. Keys are translated labels, so two labels
		// that resolve to the same text overwrite each other.
		Map<String, String> propertiesMap = new LinkedHashMap<String, String>();
		// Formats the licence expiry and server start times with the default locale rather than
		// the request locale.
		FastDateFormat dateFormat = FastDateFormat.getInstance("MMM-dd-yyyy");
		ServletContext servletContext = request.getServletContext();
		Date expdate = licenseCode.getExpiringDate();

		String label;
		// The expiry row appears only when the licence has an expiring date.
		if (null != expdate) {
			label = getMessage("sysadmin.dashboard.properties.license.valid", "This license is valid until", request);
			propertiesMap.put(label, dateFormat.format(expdate));
		}

		label = getMessage("sysadmin.dashboard.properties.host.id", "Host ID", request); //$NON-NLS-1$
		propertiesMap.put(label, licenseCode.getPhysicalHostId());

		//get the host information
		label = getMessage("user.hostName.label", "Host Name", request); //$NON-NLS-1$
		propertiesMap.put(label, Common.getCanonicalHostName(request.getServerName()));

		//get The operating system
		label = getMessage("sysadmin.dashboard.properties.operating.system", "Server Operating System", request); //$NON-NLS-1$
		propertiesMap.put(label, SystemInfoUtils.getOsName());

		//get JVM Information.
		label = getMessage("sysadmin.dashboard.properties.jvm", "JVM", request); //$NON-NLS-1$
		propertiesMap.put(label, Common.getJVMInfo());

		//get the startup information of the server.
		label = getMessage("sysadmin.dashboard.properties.started", "Started at", request); //$NON-NLS-1$
		propertiesMap.put(label, dateFormat.format(Config.getStartDate()));

		//Container implementation related information.
		label = getMessage("sysadmin.dashboard.properties.app.server", "Application Server", request); //$NON-NLS-1$
		propertiesMap.put(label, servletContext.getServerInfo());

		label = getMessage("sysadmin.dashboard.properties.servlet.engine", "Servlet Engine", request); //$NON-NLS-1$
		propertiesMap.put(label, servletContext.getMajorVersion() + "." + servletContext.getMinorVersion()); //$NON-NLS-1$

		// The JSP engine row is added only when both the default factory and its engine info are
		// present.
		if (JspFactory.getDefaultFactory() != null && JspFactory.getDefaultFactory().getEngineInfo() != null) {
			label = getMessage("sysadmin.dashboard.properties.jsp.engine", "JSP Engine", request); //$NON-NLS-1$
			propertiesMap.put(label, JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion());
		}

		label = getMessage("sysadmin.dashboard.properties.database", "Database", request); //$NON-NLS-1$
		DatabaseProvider databaseProvider = DatabaseProviderFactory.getProvider();
		propertiesMap.put(label, databaseProvider.getName() + " " + databaseProvider.getDbServerInfo().getProductVersion());
		
		// Oracle-only row. When the adaptive flag is set, the text defaults to disabled; otherwise
		// it defaults to an HTML fragment, so the page must render it unescaped.
		if (DatabaseProviderFactory.isOracleProvider()) {
			label = getMessage("sysadmin.dashboard.properties.adaptiveFeature", "Oracle Adaptive Feature", request); //$NON-NLS-1$
			String adaptiveMessageCode = CodeBeamerSqlSessionFactory.supportAdaptiveFeature 
					? "sysadmin.dashboard.properties.adaptiveFeature.disabled" 
					: "sysadmin.dashboard.properties.adaptiveFeature.unknown";
			String adaptiveMessageDefault = CodeBeamerSqlSessionFactory.supportAdaptiveFeature
					? " disabled" 
					: "<b>Not Supported!</b>";
			propertiesMap.put(label, getMessage(adaptiveMessageCode, adaptiveMessageDefault, request)); //$NON-NLS-1$
		}

		label = getMessage("sysadmin.dashboard.properties.ldap", "AD/Ldap", request); //$NON-NLS-1$

		String enabled = getMessage("inbox.enabled.label", "Enabled", request);
		String disabled = getMessage("user.disabled", "Disabled", request);

		// The value shows the localized Enabled or Disabled text, according to whether LDAP
		// authentication is on.
		propertiesMap.put(label, ldapManager.isLdapAuthenticationEnabled() ? enabled : disabled);

		//find out if the SMTP server is configured
		label = getMessage("sysadmin.dashboard.properties.smtp", "SMTP", request); //$NON-NLS-1$
		// SMTP counts as configured only when a live connection test to the configured host and
		// port succeeds. Any exception, including missing configuration, yields Not Configured.
		try {
			String host = Config.getMailServerConfig().getHost();
			int port = Config.getMailServerConfig().getSmtp_port();

			mailConnectionSupport.testConnection(host, port);

			propertiesMap.put(label, getMessage("sysadmin.dashboard.properties.configured", "Configured", request) + " (" + host + ")");
		} catch (Exception ex) {
			propertiesMap.put(label, getMessage("sysadmin.dashboard.properties.not.configured", "Not Configured", request)); //$NON-NLS-1$
		}

		//get the information about the Hardware system
		/** Returns the number of processors available to the Java virtual machine. **/
		label = getMessage("sysadmin.dashboard.properties.core", "Number of CPU Cores", request); //$NON-NLS-1$
		try {
			propertiesMap.put(label, String.valueOf(Runtime.getRuntime().availableProcessors()));
		}
		catch (Exception ex) {
			propertiesMap.put(label, getMessage("sysadmin.dashboard.properties.not.configured", "Not Configured", request)); //$NON-NLS-1$
		}
		// The file descriptor limit is skipped on Windows, and also when computeFileDescriptorInfo
		// returns null.
		if (!SystemUtils.IS_OS_WINDOWS) {
            FileDescriptorInfo fileDescriptorInfo = SystemInfoUtils.computeFileDescriptorInfo();
            if (fileDescriptorInfo != null) {
                label = getMessage("sysadmin.dashboard.properties.file.descriptor", "Maximum Number Of File Descriptors", request);
                propertiesMap.put(label, String.valueOf(fileDescriptorInfo.getMaxFileDescriptorCount()));
            }
		}

		//This information has to be represented in MB's.
		try {
			// Any Throwable while reading physical memory is logged and the row is left out. The
			// formatter groups thousands, e.g. 16384 gives 16,384MB.
			OperatingSystemExtendedMXBean operatingSystemMXBean = new OperatingSystemExtendedMXBean();
			long totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
			
			label = getMessage("sysadmin.dashboard.system.memory", "System Memory", request);
			DecimalFormat formatter = new DecimalFormat("###,###MB");			
			propertiesMap.put(label, formatter.format(convertToMegaBytes(totalPhysicalMemorySize)));
		} catch (Throwable ex) {
			logger.error(ex.toString(), ex);
		}

		return propertiesMap;
	}
	
	/**
	 * Resolves a code in the request locale and falls back to defaultText when the code is
	 * missing. The varargs become message arguments; no call in this class passes any.
	 */
	private String getMessage(String code, String defaultText, final HttpServletRequest request, final Object... arguments) {
		return messageSource.getMessage(code, arguments, defaultText, request.getLocale());
	}

	/**
	 * Fills the dashboard's system section. The version and property values are the same ones
	 * written to system.properties in the ZIP report.
	 */
	private void populateSystemProperties(final HttpServletRequest request, final Model model) {
		model.addAttribute("systemInformation", getSystemInformation(request));
		model.addAttribute("versionName", SystemInfoUtils.getCodebeamerVersion(licenseCode, true));
		model.addAttribute("jvmArguments", SystemInfoUtils.getJVMInputArguments());
		model.addAttribute("systemProperties", SystemInfoUtils.safePrintSystemProperties());
		// Log files are listed without checksums and with locale-formatted sizes, so their raw
		// size stays 0.
		model.addAttribute("logFiles", getFileInformationInDirectory(request, CBPaths.getInstance().getLogDir(), false, true));
	}

	/**
	 * Bean for one file row, used in the JSON listing, the CSV export and the dashboard log table;
	 * which of size and sizeFormatted is set depends on the caller.
	 */
	public static final class FileInfoModel implements Serializable {

		private String name;
		private String md5;
		private Date lastModified;
		private long size;
		private String sizeFormatted;

		public String getName() {
			return name;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public String getMd5() {
			return md5;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		public Date getLastModified() {
			return lastModified;
		}

		public void setLastModified(Date lastModified) {
			this.lastModified = lastModified;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getSizeFormatted() {
			return sizeFormatted;
		}

		public void setSizeFormatted(String sizeFormatted) {
			this.sizeFormatted = sizeFormatted;
		}

		@Override
		public String toString() {
			// Shows the formatted size, which is null for rows built with raw sizes.
			return name + "(" + getSizeFormatted() + ")";
		}
	}

	/**
	 * Bean for one memory gauge; the value field is exposed as used through getUsed and setUsed.
	 */
	public static final class GaugeModel implements Serializable {

		private String label;
		private String unit;
		private long value;
		private long max;

		/**
		 * The order is label, unit, used, max; getJavaMemorystatistics passes the pool name, MB
		 * and two truncated mebibyte counts.
		 */
		public GaugeModel(final String name, final String unit, final long used, final long max) {
			this.unit = unit;
			this.label = name;
			this.value = used;
			this.max = max;
		}

		public long getUsed() {
			return value;
		}

		public void setUsed(final long used) {
			this.value = used;
		}

		public long getMax() {
			return max;
		}

		public void setMax(final long max) {
			this.max = max;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(final String label) {
			this.label = label;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(final String unit) {
			this.unit = unit;
		}
	}
}
