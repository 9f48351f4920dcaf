/*
 * Builds the data behind a system-monitoring dashboard: it reads metric records logged over the
 * last two days from several providers, turns each record into timestamped chart points, and
 * serializes the charts as JSON. getSystemMonitoringChartDtos first has initializeChartDataSources
 * create a named, empty list of series per chart. It then walks each provider's records, appending
 * points at fixed series positions, and finally compileResults localizes each chart title and
 * serializes its series. The positions used by the addNewDataPoint methods must match the order in
 * which initializeChartDataSources adds series to each chart. getSystemStartupTimestamps and
 * getCodebeamerEntityStatistics are separate, simpler read paths that share only the injected
 * providers.
 */
package com.oblavel.codebeamer.controller.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.support.monitoring.provider.command.CommandAggregatedInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.command.CommandAggregatedInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.ldap.LdapInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.ldap.LdapInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.QueryAggregatedInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.QueryAggregatedInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestAggregatedInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestAggregatedInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.CpuInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.DataInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.DataInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.DatabaseConnectionInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.DefaultSystemInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.DefaultSystemInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.DiskInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.EmailInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.FileDescriptorInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.GarbageCollectionInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.LicenseInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.MemoryInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.SystemStartupInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.SystemStartupInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.ThreadInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.system.UserInfoDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.chart.model.CustomPayloadDataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so it can be injected. Apart from the injected collaborators it
 * keeps no fields, and each call builds its own maps and series, so nothing is carried over from
 * one call to the next.
 */
@Component
public class SystemStateControllerSupport {

	/**
	 * Used only when Jackson serialization fails: as a warning in getSystemStartupTimestamps and
	 * as an error in compileResults.
	 */
	private static final Logger LOGGER = Logger.getLogger(SystemStateControllerSupport.class);

	/**
	 * Point-format template for tooltips. The placeholders take the point's color, the series
	 * name, the y value and the payload's tooltip text, so a point whose payload carries text
	 * shows it in bold after the value. It is set only on the series whose points can carry such a
	 * payload: maximum response time, maximum queries count and maximum command execution time.
	 */
	private static final String EXTENDED_TOOLTIP = "<span style=\"color:{point.color}\">\u25CF</span> {series.name}: <b>{point.y} {point.payload.tooltip}</b><br/>";
	/**
	 * Set as the tooltip formatter on both GC series, whose points carry a list of per-collector
	 * payloads rather than one payload with tooltip text.
	 */
	private static final String GC_TOOLTIP_FORMATTER = "gcTooltipFormatter";
	/**
	 * Wraps the localized tooltip text in parentheses, e.g. "Request ID: 7; /x" becomes "(Request
	 * ID: 7; /x)", which EXTENDED_TOOLTIP then shows after the value.
	 */
	private static final String PAYLOAD_FORMAT = "(%s)";
	/**
	 * Removed from command details wherever it occurs before the text is shortened for a tooltip.
	 * replaceAll reads it as a regex, and it contains no special characters.
	 */
	private static final String EXECUTING_PREFIX = "Executing: ";
	/**
	 * Tooltip suffix for the query execution time series, whose values are converted from
	 * milliseconds to seconds before plotting.
	 */
	private static final String SECONDS_UNIT = "s";

	/**
	 * Identifies each dashboard chart. The key is the message key that compileResults uses for the
	 * localized chart title, and the unit is used as a tooltip suffix; an empty unit marks a plain
	 * count. The output order of charts follows the insertion order in initializeChartDataSources,
	 * not the order of these constants.
	 */
	private enum Charts {

		THREAD_COUNT("sysadmin.dashboard.monitoring.chart.threads.title", ""),
		DATABASE_CONNECTIONS_COUNT("sysadmin.dashboard.monitoring.chart.database.title", ""),
		RESPONSE_TIME("sysadmin.dashboard.monitoring.chart.response.title", "ms"),
		EMAILS_COUNT("sysadmin.dashboard.monitoring.chart.emails.title", ""),
		QUERIES_COUNT("sysadmin.dashboard.monitoring.chart.queries.title", ""),
		SLOW_QUERIES_COUNT("sysadmin.dashboard.monitoring.chart.slow.queries.title", ""),
		LOGGED_IN_USERS("sysadmin.dashboard.monitoring.chart.users.title", ""),
		MEMORY("sysadmin.dashboard.monitoring.chart.memory.title", "MB"),
		FREE_SPACE("sysadmin.dashboard.monitoring.chart.disk.title", "GB"),
		SYSTEM_CPU_LOAD("sysadmin.dashboard.monitoring.chart.cpu.title", "%"),
		FILE_DESCRIPTORS("sysadmin.dashboard.monitoring.chart.file.descriptor.title", ""),
		LDAP_LOGIN("sysadmin.dashboard.monitoring.chart.ldap.login.title", "ms"),
		COMMAND_EXECUTIONS("sysadmin.dashboard.monitoring.chart.commmand.execution.title", "ms"),
		GC("sysadmin.dashboard.monitoring.chart.gc.title", "ms"),

		;

		private final String key;

		/**
		 * Besides being a tooltip suffix, the GC unit is appended to each collector's time
		 * payload, e.g. a time of 40 becomes "40ms".
		 */
		private final String unit;

		private Charts(String key, String unit) {
			this.key = key;
			this.unit = unit;
		}

		public String getKey() {
			return key;
		}

		public String getUnit() {
			return unit;
		}
	}

	/**
	 * Resolves a message key for the given locale, falling back to the supplied default text and
	 * filling positional arguments. It supplies the chart titles, series names and payload tooltip
	 * text.
	 */
	private final LocalizedTextRetriever localizedTextRetriever;

	/**
	 * Source of the per-sample records holding email, user, license, memory, GC, disk, CPU,
	 * thread, database connection and file descriptor values.
	 */
	private final DefaultSystemInfoProvider defaultSystemInfoProvider;

	/**
	 * Source of aggregated request records, which feed the thread, response time, query count and
	 * slow query charts.
	 */
	private final RequestAggregatedInfoProvider requestAggregatedInfoProvider;

	/**
	 * Source of aggregated query records, which fill the query count and slow query positions that
	 * request records leave free.
	 */
	private final QueryAggregatedInfoProvider queryAggregatedInfoProvider;

	/**
	 * Read only by getSystemStartupTimestamps.
	 */
	private final SystemStartupInfoProvider systemStartupInfoProvider;

	/**
	 * Feeds only the LDAP login chart.
	 */
	private final LdapInfoProvider ldapInfoProvider;

	/**
	 * Read only by getCodebeamerEntityStatistics.
	 */
	private final DataInfoProvider dataInfoProvider;

	/**
	 * Feeds only the command executions chart.
	 */
	private final CommandAggregatedInfoProvider commandAggregatedInfoProvider;

	/**
	 * Spring supplies every collaborator through this constructor. All of them are kept in final
	 * fields, and none is checked for null here.
	 */
	@Autowired
	public SystemStateControllerSupport(LocalizedTextRetriever localizedTextRetriever, DefaultSystemInfoProvider defaultSystemInfoProvider,
			RequestAggregatedInfoProvider requestAggregatedInfoProvider, QueryAggregatedInfoProvider queryAggregatedInfoProvider,
			SystemStartupInfoProvider systemStartupInfoProvider, LdapInfoProvider ldapInfoProvider, DataInfoProvider dataInfoProvider,
			CommandAggregatedInfoProvider commandAggregatedInfoProvider) {

		this.localizedTextRetriever = localizedTextRetriever;
		this.defaultSystemInfoProvider = defaultSystemInfoProvider;
		this.requestAggregatedInfoProvider = requestAggregatedInfoProvider;
		this.queryAggregatedInfoProvider = queryAggregatedInfoProvider;
		this.systemStartupInfoProvider = systemStartupInfoProvider;
		this.ldapInfoProvider = ldapInfoProvider;
		this.dataInfoProvider = dataInfoProvider;
		this.commandAggregatedInfoProvider = commandAggregatedInfoProvider;
	}

	/**
	 * Returns the startup times logged in the last two days as a JSON array of epoch milliseconds.
	 * Each time is rounded to the nearest minute, e.g. a startup at 10:04:31 is reported as
	 * 10:05:00. An empty log gives "[]", while a serialization failure gives the empty string.
	 */
	public String getSystemStartupTimestamps() {
		String result = "";

		List<Long> values = new ArrayList<>();
		Date toDate = new Date();
		Date fromDate = createFromDate(toDate);

		List<SystemStartupInfoDto> systemStartupInfoDtos = systemStartupInfoProvider.findLogEntries(fromDate, toDate);

		for (SystemStartupInfoDto systemStartupInfoDto : systemStartupInfoDtos) {
			values.add(DateUtils.round(systemStartupInfoDto.getStartupDate(), Calendar.MINUTE).getTime());
		}

		ObjectMapper mapper = new ObjectMapper();
		try {
			result = mapper.writeValueAsString(values);
		} catch (JsonProcessingException e) {
			// After a failure, result keeps its initial empty string, so callers receive "" rather
			// than an exception.
			LOGGER.warn(e);
		}

		return result;
	}

	/**
	 * Delegates directly to the data provider; nothing is cached or transformed here.
	 */
	public DataInfoDto getCodebeamerEntityStatistics() {
		return dataInfoProvider.getDataStatisticInformation();
	}

	/**
	 * Builds every dashboard chart for the given locale from records logged between two days ago
	 * and now. Each provider is queried with the same window, and points are appended in the order
	 * the provider returns its records, so the x order within a series is the provider's order. It
	 * returns one DTO per chart, with titles and series names localized.
	 */
	public List<SystemMonitoringChartDto> getSystemMonitoringChartDtos(Locale locale) {
		Date toDate = new Date();
		Date fromDate = createFromDate(toDate);

		List<DefaultSystemInfoDto> defaultSystemInfoDtos = defaultSystemInfoProvider.findLogEntries(fromDate, toDate);

		// This map must exist before any point is added, because every add method indexes into
		// these lists by position and relies on the lists being present.
		Map<Charts, List<SeriesModel<CustomPayloadDataPoint>>> chartDatasources = initializeChartDataSources(locale);

		// allLicenseSeries keeps one series per license key across all records, so a key seen
		// again extends the same series. nonZeroLicenseSeries holds the subset of those same
		// series objects that ever saw a count above zero.
		final Map<String, SeriesModel<CustomPayloadDataPoint>> allLicenseSeries = new HashMap<>();
		final Map<String, SeriesModel<CustomPayloadDataPoint>> nonZeroLicenseSeries = new HashMap<>();

		for (DefaultSystemInfoDto defaultSystemInfoDto : defaultSystemInfoDtos) {
			addNewDataPointToEmailsCountSeries(defaultSystemInfoDto.getEmailInfo(), chartDatasources.get(Charts.EMAILS_COUNT));
			addNewDataPointToLoggedInUsersSeries(defaultSystemInfoDto.getUserInfoDto(), chartDatasources.get(Charts.LOGGED_IN_USERS));
			// The regular and anonymous calls share both maps. Their keys differ by the localized
			// user-type suffix, so they never extend each other's series.
			addNewDataPointToLoggedInUserRegularLicenseSeries(locale, defaultSystemInfoDto.getUserInfoDto(),
					allLicenseSeries, nonZeroLicenseSeries);
			addNewDataPointToLoggedInUserAnonymousLicenseSeries(locale, defaultSystemInfoDto.getUserInfoDto(),
					allLicenseSeries, nonZeroLicenseSeries);
			addNewDataPointToMemorySeries(defaultSystemInfoDto.getMemoryInfoDto(), chartDatasources.get(Charts.MEMORY));
			addNewDataPointToGcSeries(defaultSystemInfoDto.getGarbageCollectionInfo(), chartDatasources.get(Charts.GC));
			addNewDataPointToFreeSpaceSeries(defaultSystemInfoDto.getDiskInfo(), chartDatasources.get(Charts.FREE_SPACE));
			// The CPU point takes its time from the thread record of the same sample. A sample
			// without thread info, or without its creation time, therefore adds no CPU point even
			// when CPU values exist.
			addNewDataPointToSystemCpuLoadSeries(defaultSystemInfoDto.getCpuInfo(), chartDatasources.get(Charts.SYSTEM_CPU_LOAD), defaultSystemInfoDto.getThreadInfoDto() != null ? defaultSystemInfoDto.getThreadInfoDto().getCreatedAt() : null);
			addNewDataPointToThreadCountSeries(defaultSystemInfoDto.getThreadInfoDto(), chartDatasources.get(Charts.THREAD_COUNT));
			addNewDataPointToDatabaseConnectionSeries(defaultSystemInfoDto.getDatabaseConnectionInfoDto(), chartDatasources.get(Charts.DATABASE_CONNECTIONS_COUNT));
			// The file descriptor chart is created only on non-Windows hosts. This guard must
			// match the one in initializeChartDataSources, because otherwise chartDatasources.get
			// would return null here.
			if (!SystemUtils.IS_OS_WINDOWS) {
				addNewDataPointToFileDescriptorSeries(defaultSystemInfoDto.getFileDescriptorInfo(), chartDatasources.get(Charts.FILE_DESCRIPTORS));
			}
		}

		// These are appended after the loop so each license series is added once and already holds
		// all its points, including zero points recorded before its first non-zero count. Because
		// the source is a HashMap, the order of these extra series is unspecified.
		if (!nonZeroLicenseSeries.isEmpty()) {
			chartDatasources.get(Charts.LOGGED_IN_USERS).addAll(nonZeroLicenseSeries.values());
		}

		// Request records fill the thread chart's request positions 2 and 3, plus the query count
		// positions 0 and 3 and the slow query position 1, which the query records below leave
		// untouched.
		List<RequestAggregatedInfoDto> requestAggregatedInfoDtos = requestAggregatedInfoProvider.findLogEntries(fromDate, toDate);
		for (RequestAggregatedInfoDto requestAggregatedInfoDto : requestAggregatedInfoDtos) {
			addNewDataPointToThreadCountSeries(requestAggregatedInfoDto, chartDatasources.get(Charts.THREAD_COUNT));
			addNewDataPointToResponseTimeSeries(locale, requestAggregatedInfoDto, chartDatasources.get(Charts.RESPONSE_TIME));
			addNewDataPointToQueriesCountSeries(locale, requestAggregatedInfoDto, chartDatasources.get(Charts.QUERIES_COUNT));
			addNewDataPointToSlowQueriesSeries(requestAggregatedInfoDto, chartDatasources.get(Charts.SLOW_QUERIES_COUNT));
		}

		// Query records fill the remaining query count positions 1 and 2 and slow query position
		// 0.
		List<QueryAggregatedInfoDto> queryAggregatedInfoDtos = queryAggregatedInfoProvider.findLogEntries(fromDate, toDate);
		for (QueryAggregatedInfoDto queryAggregatedInfoDto : queryAggregatedInfoDtos) {
			addNewDataPointToQueriesCountSeries(queryAggregatedInfoDto, chartDatasources.get(Charts.QUERIES_COUNT));
			addNewDataPointToSlowQueriesSeries(queryAggregatedInfoDto, chartDatasources.get(Charts.SLOW_QUERIES_COUNT));
		}

		List<LdapInfoDto> ldapInfoDtos = ldapInfoProvider.findLogEntries(fromDate, toDate);
		for (LdapInfoDto ldapInfoDto : ldapInfoDtos) {
			addNewDataPointToLdapLoginSeries(ldapInfoDto, chartDatasources.get(Charts.LDAP_LOGIN));
		}

		List<CommandAggregatedInfoDto> commandAggregatedInfoDtos = commandAggregatedInfoProvider.findLogEntries(fromDate, toDate);
		for (CommandAggregatedInfoDto commandAggregatedInfoDto : commandAggregatedInfoDtos) {
			addNewDataPointToCommandExecutionsSeries(locale, commandAggregatedInfoDto, chartDatasources.get(Charts.COMMAND_EXECUTIONS));
		}

		// compileResults fills any still-empty series with a placeholder point before serializing.
		return compileResults(locale, chartDatasources);
	}

	/**
	 * Steps back two calendar days in the default time zone while keeping the time of day, e.g.
	 * 09:30 on the 3rd of a month becomes 09:30 on the 1st. From the 1st, Calendar rolls back into
	 * the previous month.
	 */
	private Date createFromDate(Date toDate) {
		Calendar fromDate  = new GregorianCalendar();
		fromDate.setTime(toDate);
		fromDate.add(Calendar.DATE, -2);
		return fromDate.getTime();
	}

	/**
	 * Fills the thread chart's request count (position 2) and REST request count (position 3).
	 * Positions 0 and 1 belong to the ThreadInfoDto overload, so both sources share one chart
	 * without overwriting each other.
	 */
	private void addNewDataPointToThreadCountSeries(RequestAggregatedInfoDto requestAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (requestAggregatedInfoDto != null && requestAggregatedInfoDto.getCreatedAt() != null) {
			// Rounding to the nearest second lines up points from different sources for the same
			// sample on one x value, e.g. 12:00:05.600 becomes 12:00:06.
			long timestamp = DateUtils.round(requestAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(2).addData(createCustomPayloadDataPoint(timestamp, requestAggregatedInfoDto.getRequestCount().intValue()));
			series.get(3).addData(createCustomPayloadDataPoint(timestamp, requestAggregatedInfoDto.getRestRequestCount()));
		}
	}

	/**
	 * Active threads go to position 0 and available threads to position 1 of the thread chart. A
	 * record without a creation time is skipped, because it would have no x value.
	 */
	private void addNewDataPointToThreadCountSeries(ThreadInfoDto threadInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (threadInfoDto != null && threadInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(threadInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(0).addData(createCustomPayloadDataPoint(timestamp, threadInfoDto.getActiveThreadCount()));
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, threadInfoDto.getAvailableThreadCount()));
		}
	}

	/**
	 * Active connections go to position 0 and idle connections to position 1, matching the series
	 * order built for this chart.
	 */
	private void addNewDataPointToDatabaseConnectionSeries(DatabaseConnectionInfoDto databaseConnectionInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (databaseConnectionInfoDto != null && databaseConnectionInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(databaseConnectionInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(0).addData(createCustomPayloadDataPoint(timestamp, databaseConnectionInfoDto.getActive()));
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, databaseConnectionInfoDto.getIdle()));
		}
	}

	/**
	 * The email chart has a single series, so every sent-email count lands at position 0.
	 */
	private void addNewDataPointToEmailsCountSeries(EmailInfoDto emailInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (emailInfoDto != null && emailInfoDto.getCreatedAt() != null) {
			series.get(0).addData(createCustomPayloadDataPoint(DateUtils.round(emailInfoDto.getCreatedAt(), Calendar.SECOND).getTime(), emailInfoDto.getSentEmails()));
		}
	}

	/**
	 * Logged-in users go to position 0 and anonymous users to position 1. Per-license series are
	 * appended to this same chart later, after position 1.
	 */
	private void addNewDataPointToLoggedInUsersSeries(UserInfoDto userInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (userInfoDto != null && userInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(userInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(0).addData(createCustomPayloadDataPoint(timestamp, userInfoDto.getLoggedInUsers()));
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, userInfoDto.getAnonymousUsers()));
		}
	}

	/**
	 * Runs only when the user record has at least one regular license entry. The localized suffix,
	 * which defaults to "(Regular User)", keeps these series apart from anonymous ones that have
	 * the same product and license type.
	 */
	private void addNewDataPointToLoggedInUserRegularLicenseSeries(Locale locale, UserInfoDto userInfoDto, Map<String, SeriesModel<CustomPayloadDataPoint>> allLicenseSeries, Map<String, SeriesModel<CustomPayloadDataPoint>> nonZeroLicenseSeries) {
		if (userInfoDto != null && CollectionUtils.isNotEmpty(userInfoDto.getUserLicenses())) {
			addNewDataPointToLoggedInUserLicenseSeries(userInfoDto, localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.users.user.type.regular", "(Regular User)"), userInfoDto.getUserLicenses(), allLicenseSeries, nonZeroLicenseSeries);
		}
	}

	/**
	 * Same as the regular case, but for anonymous license entries and with a suffix that defaults
	 * to "(Anonymous User)".
	 */
	private void addNewDataPointToLoggedInUserAnonymousLicenseSeries(Locale locale, UserInfoDto userInfoDto, Map<String, SeriesModel<CustomPayloadDataPoint>> allLicenseSeries, Map<String, SeriesModel<CustomPayloadDataPoint>> nonZeroLicenseSeries) {
		if (userInfoDto != null && CollectionUtils.isNotEmpty(userInfoDto.getAnonymousUserLicenses())) {
			addNewDataPointToLoggedInUserLicenseSeries(userInfoDto, localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.users.user.type.anonymous", "(Anonymous User)"), userInfoDto.getAnonymousUserLicenses(), allLicenseSeries, nonZeroLicenseSeries);
		}
	}

	/**
	 * Adds one point per product and license type, creating the series the first time its key
	 * appears. For example, product "P", license type "L" and suffix "(Regular User)" give the key
	 * and series name "P L (Regular User)". A series joins nonZeroLicenseSeries at its first count
	 * above zero and stays there even if later counts drop to zero.
	 */
	private void addNewDataPointToLoggedInUserLicenseSeries(UserInfoDto userInfoDto, String userType, List<LicenseInfoDto> userLicenses, Map<String, SeriesModel<CustomPayloadDataPoint>> allLicenseSeries, Map<String, SeriesModel<CustomPayloadDataPoint>> nonZeroLicenseSeries) {
		if (userInfoDto != null && userInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(userInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			for (LicenseInfoDto licenseInfoDto : userLicenses) {
				Map<String, Integer> usersByLicenseType = licenseInfoDto.getUsersByLicenseType();
				for (String licenseType : usersByLicenseType.keySet()) {
					String key = licenseInfoDto.getProductType() + " " + licenseType + " " + userType;
					SeriesModel<CustomPayloadDataPoint> licenseSeries = allLicenseSeries.get(key);
					if (licenseSeries == null) {
						licenseSeries = new SeriesModel<>();
						licenseSeries.setName(key);
						allLicenseSeries.put(key, licenseSeries);
					}

					// Every count is added, zeros included, so a series shown on the chart keeps a
					// continuous line. A key whose count is zero in every record never reaches the
					// chart.
					Integer licenseCount = usersByLicenseType.get(licenseType);
					licenseSeries.addData(createCustomPayloadDataPoint(timestamp, licenseCount));
					// only series that ever had a logged in user are shown on the chart
					if (licenseCount.intValue() > 0 && !nonZeroLicenseSeries.containsKey(key)) {
						nonZeroLicenseSeries.put(key, licenseSeries);
					}
				}
			}
		}
	}

	/**
	 * The six positions match the memory series order in initializeChartDataSources: total
	 * physical, committed virtual, maximum, total, free physical and free. All of them use the MB
	 * suffix.
	 */
	private void addNewDataPointToMemorySeries(MemoryInfoDto memoryInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (memoryInfoDto != null && memoryInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(memoryInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(0).addData(createCustomPayloadDataPoint(timestamp, memoryInfoDto.getTotalPhysicalMemorySizeMb()));
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, memoryInfoDto.getComittedVirtualMemorySize()));
			series.get(2).addData(createCustomPayloadDataPoint(timestamp, memoryInfoDto.getMaxMb()));
			series.get(3).addData(createCustomPayloadDataPoint(timestamp, memoryInfoDto.getTotalMb()));
			series.get(4).addData(createCustomPayloadDataPoint(timestamp, memoryInfoDto.getFreePhysicalMemorySizeMb()));
			series.get(5).addData(createCustomPayloadDataPoint(timestamp, memoryInfoDto.getFreeMb()));
		}
	}

	/**
	 * The disk chart has one series, shown with the GB suffix.
	 */
	private void addNewDataPointToFreeSpaceSeries(DiskInfoDto diskInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (diskInfoDto != null && diskInfoDto.getCreatedAt() != null) {
			series.get(0).addData(createCustomPayloadDataPoint(DateUtils.round(diskInfoDto.getCreatedAt(), Calendar.SECOND).getTime(), diskInfoDto.getFreeDiskSpace()));
		}
	}

	/**
	 * Loads are fractions scaled to percent and rounded, e.g. 0.237 becomes round(23.7) = 24. Any
	 * negative value is plotted as 0. System load goes to position 0 and process load to position
	 * 1, both timed by the createdAt argument rather than by the CPU record.
	 */
	private void addNewDataPointToSystemCpuLoadSeries(CpuInfoDto cpuInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series, Date createdAt) {
		if (cpuInfoDto != null && createdAt != null) {
			if (cpuInfoDto.getLoad() < 0) {
				series.get(0).addData(createCustomPayloadDataPoint(DateUtils.round(createdAt, Calendar.SECOND).getTime(), 0));
			} else {
				series.get(0).addData(createCustomPayloadDataPoint(DateUtils.round(createdAt, Calendar.SECOND).getTime(), Math.round(cpuInfoDto.getLoad() * 100)));
			}
			if (cpuInfoDto.getProcessLoad() < 0) {
				series.get(1).addData(createCustomPayloadDataPoint(DateUtils.round(createdAt, Calendar.SECOND).getTime(), 0));
			} else {
				series.get(1).addData(createCustomPayloadDataPoint(DateUtils.round(createdAt, Calendar.SECOND).getTime(), Math.round(cpuInfoDto.getProcessLoad() * 100)));
			}
		}
	}

	/**
	 * Position 0 gets the maximum request time. It carries a payload only when both the request id
	 * and a non-blank URL are known. Position 1 gets the average response time and never carries a
	 * payload.
	 */
	private void addNewDataPointToResponseTimeSeries(Locale locale, RequestAggregatedInfoDto requestAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (requestAggregatedInfoDto != null && requestAggregatedInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(requestAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			CustomPayloadDataPoint customPayloadDataPoint = createCustomPayloadDataPoint(timestamp, requestAggregatedInfoDto.getMaxRequestTime());

			if (requestAggregatedInfoDto.getMaxRequestId() != null && StringUtils.isNoneBlank(requestAggregatedInfoDto.getMaxUrl())){
				// The localized text defaults to "Request ID: {0}; {1}" with the id and URL, and
				// it is wrapped by PAYLOAD_FORMAT for EXTENDED_TOOLTIP. The request id is also
				// passed on as a string.
				SystemMonitoringChartPayload systemMonitoringChartPayload = new SystemMonitoringChartPayload(
						String.format(PAYLOAD_FORMAT, localizedTextRetriever.getText(locale,
								"sysadmin.dashboard.monitoring.chart.response.maximum.time.tooltip",
								"Request ID: {0}; {1}", requestAggregatedInfoDto.getMaxRequestId(), requestAggregatedInfoDto.getMaxUrl()
						)),
						requestAggregatedInfoDto.getMaxRequestId().toString()
				);
				customPayloadDataPoint.setPayload(systemMonitoringChartPayload);
			}

			series.get(0).addData(customPayloadDataPoint);
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, requestAggregatedInfoDto.getAverageResponseTime()));
		}
	}

	/**
	 * Fills positions 1 (maximum execution time) and 2 (query count) of the query chart. Positions
	 * 0 and 3 are filled from request records.
	 */
	private void addNewDataPointToQueriesCountSeries(QueryAggregatedInfoDto queryAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (queryAggregatedInfoDto != null && queryAggregatedInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(queryAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime();

			// Converts milliseconds to seconds and rounds to two decimals, e.g. 1234 ms gives
			// 1.234, then round(123.4) / 100 = 1.23 s. The double value selects the double
			// overload, which keeps the fraction.
			double executionTimeInSeconds = queryAggregatedInfoDto.getMaxQueryTime() / 1000.0000;
			double executionTimeInSecondsRounded = (double)Math.round(executionTimeInSeconds * 100) / 100.0000;
			CustomPayloadDataPoint customPayloadDataPoint = createCustomPayloadDataPoint(timestamp, executionTimeInSecondsRounded);

			series.get(1).addData(customPayloadDataPoint);
			series.get(2).addData(createCustomPayloadDataPoint(timestamp, queryAggregatedInfoDto.getQueryCount()));
		}
	}

	/**
	 * Position 0 gets the maximum query count, with a payload naming the request when both its id
	 * and URL are non-null. Position 3 gets the average query count.
	 */
	private void addNewDataPointToQueriesCountSeries(Locale locale, RequestAggregatedInfoDto requestAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (requestAggregatedInfoDto != null && requestAggregatedInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(requestAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime();

			CustomPayloadDataPoint customPayloadDataPoint = createCustomPayloadDataPoint(timestamp, requestAggregatedInfoDto.getMaxQueryCount());

			if (requestAggregatedInfoDto.getMaxQueryCountRequestId() != null && requestAggregatedInfoDto.getMaxQueryCountRequestUrl() != null){
				SystemMonitoringChartPayload systemMonitoringChartPayload = new SystemMonitoringChartPayload(
						String.format(PAYLOAD_FORMAT, localizedTextRetriever.getText(locale,
								"sysadmin.dashboard.monitoring.chart.queries.max.count.tooltip",
								"Request ID: {0}; {1}", requestAggregatedInfoDto.getMaxQueryCountRequestId(), requestAggregatedInfoDto.getMaxQueryCountRequestUrl()
						)),
						requestAggregatedInfoDto.getMaxQueryCountRequestId().toString()
				);
				customPayloadDataPoint.setPayload(systemMonitoringChartPayload);
			}

			series.get(0).addData(customPayloadDataPoint);
			series.get(3).addData(createCustomPayloadDataPoint(timestamp, requestAggregatedInfoDto.getAverageQueryCount()));
		}
	}

	/**
	 * Slow query counts from query records go to position 0 of the slow query chart.
	 */
	private void addNewDataPointToSlowQueriesSeries(QueryAggregatedInfoDto queryAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (queryAggregatedInfoDto != null && queryAggregatedInfoDto.getCreatedAt() != null) {
			series.get(0).addData(createCustomPayloadDataPoint(DateUtils.round(queryAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime(), queryAggregatedInfoDto.getSlowQueryCount()));
		}
	}

	/**
	 * Slow request counts from request records go to position 1 of the slow query chart.
	 */
	private void addNewDataPointToSlowQueriesSeries(RequestAggregatedInfoDto requestAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (requestAggregatedInfoDto != null && requestAggregatedInfoDto.getCreatedAt() != null) {
			series.get(1).addData(createCustomPayloadDataPoint(DateUtils.round(requestAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime(), requestAggregatedInfoDto.getSlowRequestCount()));
		}
	}

	/**
	 * Called only on non-Windows hosts, the only case in which this chart exists.
	 */
	private void addNewDataPointToFileDescriptorSeries(FileDescriptorInfoDto fileDescriptorInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (fileDescriptorInfoDto != null && fileDescriptorInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(fileDescriptorInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(0).addData(createCustomPayloadDataPoint(timestamp, fileDescriptorInfoDto.getOpenFileDescriptorCount()));
		}
	}

	/**
	 * Position 0 gets the longest LDAP authentication time (ms suffix) and position 1 the number
	 * of authentications.
	 */
	private void addNewDataPointToLdapLoginSeries(LdapInfoDto ldapInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (ldapInfoDto != null && ldapInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(ldapInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			series.get(0).addData(createCustomPayloadDataPoint(timestamp, ldapInfoDto.getMaxLdapAuthDuration()));
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, ldapInfoDto.getLdapAuthenticationCount()));
		}
	}

	/**
	 * Position 0 gets the maximum execution time, and position 1 gets the executed command count.
	 * The maximum point gets a full tooltip when a request id is known and the details are
	 * non-blank, a command-only tooltip when only the details are non-blank, and no payload
	 * otherwise.
	 */
	private void addNewDataPointToCommandExecutionsSeries(Locale locale, CommandAggregatedInfoDto commandAggregatedInfoDto, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (commandAggregatedInfoDto != null && commandAggregatedInfoDto.getCreatedAt() != null) {
			long timestamp = DateUtils.round(commandAggregatedInfoDto.getCreatedAt(), Calendar.SECOND).getTime();
			CustomPayloadDataPoint customPayloadDataPoint = createCustomPayloadDataPoint(timestamp, commandAggregatedInfoDto.getMaxExecutionTime());

			if (commandAggregatedInfoDto.getMaxCommandRequestId() != null && StringUtils.isNoneBlank(commandAggregatedInfoDto.getMaxCommandDetails())){
				// abbreviate keeps text of up to 50 characters and cuts longer text to 47
				// characters plus "...", which keeps the tooltip short.
				String command = commandAggregatedInfoDto.getMaxCommandDetails().replaceAll(EXECUTING_PREFIX, StringUtils.EMPTY);
				SystemMonitoringChartPayload systemMonitoringChartPayload = new SystemMonitoringChartPayload(
						String.format(PAYLOAD_FORMAT, localizedTextRetriever.getText(locale,
								"sysadmin.dashboard.monitoring.chart.commmand.execution.max.time.full.tooltip",
								"Request ID: {0}; {1}",
								commandAggregatedInfoDto.getMaxCommandRequestId(), StringUtils.abbreviate(command, 50))),
						commandAggregatedInfoDto.getMaxCommandRequestId().toString()
				);
				customPayloadDataPoint.setPayload(systemMonitoringChartPayload);
			} else if (StringUtils.isNoneBlank(commandAggregatedInfoDto.getMaxCommandDetails())) {
				String command = commandAggregatedInfoDto.getMaxCommandDetails().replaceAll(EXECUTING_PREFIX, StringUtils.EMPTY);
				SystemMonitoringChartPayload systemMonitoringChartPayload = new SystemMonitoringChartPayload(
						String.format(PAYLOAD_FORMAT, localizedTextRetriever.getText(locale,
								"sysadmin.dashboard.monitoring.chart.commmand.execution.max.time.cmd.tooltip",
								"{1}",
								null, StringUtils.abbreviate(command, 50))));
				customPayloadDataPoint.setPayload(systemMonitoringChartPayload);
			}

			series.get(0).addData(customPayloadDataPoint);
			series.get(1).addData(createCustomPayloadDataPoint(timestamp, commandAggregatedInfoDto.getExecutedCommandCount()));
		}
	}


	/**
	 * Each sample carries one record per collector, and the first record's creation time stamps
	 * both points. Position 0 gets the summed collection count and position 1 the summed
	 * collection time, each with a per-collector payload list. For example, counts 3 and 5 with
	 * times 20 and 40 give y values 8 and 60, with payload values "3", "5" and "20ms", "40ms".
	 */
	private void addNewDataPointToGcSeries(List<GarbageCollectionInfoDto> garbageCollectionInfoDtos, List<SeriesModel<CustomPayloadDataPoint>> series) {
		if (CollectionUtils.isNotEmpty(garbageCollectionInfoDtos)) {
			long timestamp = DateUtils.round(garbageCollectionInfoDtos.get(0).getCreatedAt(), Calendar.SECOND).getTime();

			long collectionCount = garbageCollectionInfoDtos.stream().mapToLong(e -> e.getCollectionCount()).sum();
			CustomPayloadDataPoint customPayloadDataPoint = createCustomPayloadDataPoint(timestamp, collectionCount);
			List<SystemMonitoringChartGcPayload> payload = garbageCollectionInfoDtos.stream()
					.map(e -> new SystemMonitoringChartGcPayload(e.getName(), Long.toString(e.getCollectionCount()))).collect(Collectors.toList());
			customPayloadDataPoint.setPayload(payload);
			series.get(0).addData(customPayloadDataPoint);

			long collectionTime = garbageCollectionInfoDtos.stream().mapToLong(e -> e.getCollectionTime()).sum();
			customPayloadDataPoint = createCustomPayloadDataPoint(timestamp, collectionTime);
			payload = garbageCollectionInfoDtos.stream()
					.map(e -> new SystemMonitoringChartGcPayload(e.getName(), Long.toString(e.getCollectionTime()) + Charts.GC.getUnit())).collect(Collectors.toList());
			customPayloadDataPoint.setPayload(payload);
			series.get(1).addData(customPayloadDataPoint);
		}
	}

	/**
	 * Sets only x. Every overload below starts here and then sets y. The compiler picks the
	 * overload from the value's static type: Math.round(double) yields long, and the literal 0
	 * yields int.
	 */
	private CustomPayloadDataPoint createCustomPayloadDataPoint(long timestamp) {
		CustomPayloadDataPoint result = new CustomPayloadDataPoint();
		result.setX(timestamp);
		return result;
	}

	/**
	 * Widens the int to long, so integer counts are stored the same way as long ones.
	 */
	private CustomPayloadDataPoint createCustomPayloadDataPoint(long timestamp, int value) {
		CustomPayloadDataPoint result = createCustomPayloadDataPoint(timestamp);
		result.setY((long) value);
		return result;
	}

	private CustomPayloadDataPoint createCustomPayloadDataPoint(long timestamp, long value) {
		CustomPayloadDataPoint result = createCustomPayloadDataPoint(timestamp);
		result.setY(value);
		return result;
	}

	private CustomPayloadDataPoint createCustomPayloadDataPoint(long timestamp, double value) {
		CustomPayloadDataPoint result = createCustomPayloadDataPoint(timestamp);
		result.setY(value);
		return result;
	}

	/**
	 * Passes the boxed Integer on as it is, as used for license counts read from a map.
	 */
	private CustomPayloadDataPoint createCustomPayloadDataPoint(long timestamp, Integer value) {
		CustomPayloadDataPoint result = createCustomPayloadDataPoint(timestamp);
		result.setY(value);
		return result;
	}

	/**
	 * Creates, for each chart, its named and still-empty series in the exact order that the add
	 * methods index into. Reordering or inserting a series here shifts every position used for
	 * that chart. The LinkedHashMap keeps insertion order, which becomes the chart order in the
	 * output.
	 */
	private Map<Charts, List<SeriesModel<CustomPayloadDataPoint>>> initializeChartDataSources(Locale locale) {
		Map<Charts, List<SeriesModel<CustomPayloadDataPoint>>> result = new LinkedHashMap<>();

		// Positions 0 and 1 are filled from thread records, and positions 2 and 3 from request
		// records.
		List<SeriesModel<CustomPayloadDataPoint>> tmpList = new ArrayList<>(4);
		SeriesModel tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.threads.active.threads", "Active Thread Count"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.threads.available.threads", "Available Thread Count"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.threads.request.count", "Request Count"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.threads.rest.request.count", "REST Request Count"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.THREAD_COUNT, tmpList);

		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.database.active.connections", "Database Active Connections"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.database.idle.connections", "Database Idle Connections"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.DATABASE_CONNECTIONS_COUNT, tmpList);

		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.response.maximum.time", "Maximum Response Time"));
		// Only the maximum series gets EXTENDED_TOOLTIP, because only its points can carry payload
		// text. Both series use the ms suffix.
		TooltipModel tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setPointFormat(EXTENDED_TOOLTIP);
		tmpTooltipModel.setValueSuffix(Charts.RESPONSE_TIME.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.response.average.time", "Average Response Time"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.RESPONSE_TIME.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		result.put(Charts.RESPONSE_TIME, tmpList);

		tmpList = new ArrayList<>(1);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.emails.count", "Emails Count"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.EMAILS_COUNT, tmpList);

		// Positions: 0 maximum queries count (EXTENDED_TOOLTIP, payloads from requests), 1 maximum
		// execution time in seconds, 2 query count, 3 average queries count.
		tmpList = new ArrayList<>(4);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.queries.max.count", "Maximum Queries Count"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setPointFormat(EXTENDED_TOOLTIP);
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.queries.duration", "Maximum Execution Time"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(SECONDS_UNIT);
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.queries.count", "Queries Count"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.queries.average.count", "Average Queries Count"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.QUERIES_COUNT, tmpList);

		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.slow.queries.count", "Slow Queries Count"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.slow.requests.count", "Slow Requests Count"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.SLOW_QUERIES_COUNT, tmpList);

		// Six series, all with the MB suffix, in the order used by addNewDataPointToMemorySeries.
		tmpList = new ArrayList<>(6);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.memory.physical.max", "Total Physical Memory Size"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.MEMORY.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.memory.virtual", "Committed Virtual Memory Size"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.MEMORY.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.memory.maximum", "Maximum Memory Size"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.MEMORY.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.memory.total", "Total Memory Size"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.MEMORY.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.memory.physical.free", "Free Physical Memory"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.MEMORY.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.memory.free", "Free Physical Memory Size"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.MEMORY.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		result.put(Charts.MEMORY, tmpList);

		// Both GC series name GC_TOOLTIP_FORMATTER, since their payloads are lists. Only the time
		// series adds the ms suffix.
		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.gc.collection.count", "Collection Count"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setFormatter(GC_TOOLTIP_FORMATTER);
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.gc.collection.time", "Collection Time"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setFormatter(GC_TOOLTIP_FORMATTER);
		tmpTooltipModel.setValueSuffix(Charts.GC.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		result.put(Charts.GC, tmpList);

		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.cpu.load", "System CPU Load"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.SYSTEM_CPU_LOAD.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.process.load", "Process Load"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.SYSTEM_CPU_LOAD.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		result.put(Charts.SYSTEM_CPU_LOAD, tmpList);

		// The maximum series uses EXTENDED_TOOLTIP with the ms suffix to show the command payload.
		// The count series has neither.
		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale,
				"sysadmin.dashboard.monitoring.chart.commmand.execution.max.time", "Maximum Execution Time"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.COMMAND_EXECUTIONS.getUnit());
		tmpTooltipModel.setPointFormat(EXTENDED_TOOLTIP);
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale,
				"sysadmin.dashboard.monitoring.chart.commmand.execution.command.count", "Command Count"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.COMMAND_EXECUTIONS, tmpList);

		// Starts with only logged-in and anonymous users. License series with non-zero counts are
		// appended to this list after the records are processed.
		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.users.users.count", "Logged in Users"));
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.response.anonymous.count", "Anonymous Users"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.LOGGED_IN_USERS, tmpList);

		tmpList = new ArrayList<>(1);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.disk.free", "Free Space"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.FREE_SPACE.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		result.put(Charts.FREE_SPACE, tmpList);

		// This must mirror the guard in getSystemMonitoringChartDtos: on Windows the chart is
		// never created, so it never appears in the output.
		if (!SystemUtils.IS_OS_WINDOWS) {
			tmpList = new ArrayList<>(1);
			tmpSeriesModel = new SeriesModel<>();
			tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.file.descriptor.open.count", "Open File Descriptors"));
			tmpList.add(tmpSeriesModel);
			result.put(Charts.FILE_DESCRIPTORS, tmpList);
		}

		// Only the duration series gets the ms suffix; the count series is a plain number.
		tmpList = new ArrayList<>(2);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.ldap.max.auth", "Max Authentication Duration"));
		tmpTooltipModel = new TooltipModel();
		tmpTooltipModel.setValueSuffix(Charts.LDAP_LOGIN.getUnit());
		tmpSeriesModel.setTooltip(tmpTooltipModel);
		tmpList.add(tmpSeriesModel);
		tmpSeriesModel = new SeriesModel<>();
		tmpSeriesModel.setName(localizedTextRetriever.getText(locale, "sysadmin.dashboard.monitoring.chart.ldap.auth.count", "Authentication Count"));
		tmpList.add(tmpSeriesModel);
		result.put(Charts.LDAP_LOGIN, tmpList);

		return result;
	}

	/**
	 * Turns each chart into a DTO holding its localized title, which is empty when the key has no
	 * text, and its series list as JSON. escapeJson then backslash-escapes quotes and control
	 * characters in that JSON. A chart whose series list is empty is skipped, and a chart that
	 * fails to serialize is logged and left out, so one bad chart does not fail the whole call.
	 */
	private List<SystemMonitoringChartDto> compileResults(Locale locale, Map<Charts, List<SeriesModel<CustomPayloadDataPoint>>> chartDatasources) {
		List<SystemMonitoringChartDto> results = new ArrayList<>(chartDatasources.size());
		ObjectMapper mapper = new ObjectMapper();
		for (Map.Entry<Charts, List<SeriesModel<CustomPayloadDataPoint>>> entry : chartDatasources.entrySet()) {
			if (CollectionUtils.isNotEmpty(entry.getValue())) {
				// empty series get a single zero point so the chart can still be rendered
				for (SeriesModel<CustomPayloadDataPoint> series : entry.getValue()) {
					if (CollectionUtils.isEmpty(series.getData())) {
						// The placeholder uses the current time, so it falls at the end of the
						// two-day window.
						series.addData(createCustomPayloadDataPoint(System.currentTimeMillis(), 0));
					}
				}

				try {
					results.add(new SystemMonitoringChartDto(localizedTextRetriever.getText(locale, entry.getKey().getKey(), StringUtils.EMPTY), StringEscapeUtils.escapeJson(mapper.writeValueAsString(entry.getValue()))));
				} catch (JsonProcessingException e) {
					LOGGER.error(e);
				}
			}
		}
		return results;
	}
}
