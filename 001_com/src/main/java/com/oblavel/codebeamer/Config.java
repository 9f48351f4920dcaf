/*
 * Holds the application's global settings in static fields and rebuilds them from an Apache
 * Commons Configuration tree. init stores the configuration manager, fixes the locale and the
 * server paths, then calls reload. reload reads each section (login, documents, SCM, background
 * jobs, dates, display) into fields, or hands the tree to per-feature config objects and
 * process-wide singletons. save reads the stored tree, writes the current field values and any
 * passed ISaveableToConfig parts into it, persists it through the manager and reloads from the
 * result, so memory and storage agree after every save. Setters change memory only until save
 * runs, and getConfiguration and save both need init to have run first.
 */
package com.oblavel.codebeamer;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.chatops.ChatOpsConfig;
import com.oblavel.codebeamer.chatops.ChatOpsPlatformConfig;
import com.oblavel.codebeamer.chatops.slack.config.SlackConfig;
import com.oblavel.codebeamer.config.AuditConfig;
import com.oblavel.codebeamer.config.BreadcrumbsConfig;
import com.oblavel.codebeamer.config.CharacterEncodingConfig;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.DevelopmentModeConfig;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.config.ExtraNotificationConfig;
import com.oblavel.codebeamer.config.GitConfig;
import com.oblavel.codebeamer.config.HgConfig;
import com.oblavel.codebeamer.config.IPFilterConfig;
import com.oblavel.codebeamer.config.ISaveableToConfig;
import com.oblavel.codebeamer.config.Installation;
import com.oblavel.codebeamer.config.LicenseCodeHandling;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.config.PagingConfig;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.config.SSOConfig;
import com.oblavel.codebeamer.config.ScmEncodingsConfig;
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.config.ServiceDeskConfig;
import com.oblavel.codebeamer.config.SystemPropertiesConfig;
import com.oblavel.codebeamer.config.WarnLowDiskSpace;
import com.oblavel.codebeamer.config.WebsiteDisplayConfig;
import com.oblavel.codebeamer.config.cluster.ClusterConfig;
import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.config.utils.ConfigWriter;
import com.oblavel.codebeamer.controller.support.monitoring.MonitoringConfig;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityConfig;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.manager.configuration.AbstractConfigurationManager;
import com.oblavel.codebeamer.manager.configuration.DaoBasedConfigurationManager;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.manager.testmanagement.TestManagementConfig;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.review.ReviewConfig;
import com.oblavel.codebeamer.scm.provider.external.SupportedExternalScmProvider;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalScmConfigDto;
import com.oblavel.codebeamer.search.MimeTypeDocumentHandler;
import com.oblavel.codebeamer.search.query.antlr.ReportConfig;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.security.uploadfilters.UploadFilterConfig;
import com.oblavel.codebeamer.security.util.InterceptingRequestFactory;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditConfig;
import com.oblavel.codebeamer.text.html.HtmlCleaner;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.OperatingSystemExtendedMXBean;
import com.oblavel.codebeamer.wiki.WikiStyleConfig;
import com.oblavel.codebeamer.wiki.config.EmoticonConfig;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.TableProperties;

public class Config implements Serializable {
	private static final Logger log = Logger.getLogger(Config.class);
	/**
	 * Captured once, when the class is first initialized rather than when init runs; getStartDate
	 * returns this same instance.
	 */
	private static Date startDate = new Date();

	/** usual cygwin path on windows */
	public static final String DEFAULT_CYGWIN_PATH = "c:\\cygwin";

	/** cygwin drive-mount point on linux */
	public static final String DEFAULT_CYGWIN_DRIVE_MOUNT_POINT = "/cygdrive";

	public static final String CB_ENCRYPTED = "CB-ENCRYPTED-";
	/**
	 * Shared license singleton: reload passes it to LicenseCodeHandling to read licenseStorage,
	 * and save writes licenseStorage back through it.
	 */
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	public static final int SVNSERVE_DEFAULT_PORT = 3690;

	/**
	 * Replaced only through setMailServerConfig; reload and save call readConfig and saveConfig on
	 * whichever instance is current rather than creating a new one.
	 */
	private static MailServerConfig mailServerConfig = new MailServerConfig();

	/** default polling granulatity for import mailbox in seconds */
	private static final long inboxPollDefault = 15L * 60L;
	/** polling granulatity for import mailbox in seconds */
	private static long inboxPoll = inboxPollDefault;
	/**
	 * readScc uses this field's current value as its own fallback, so a key missing from a later
	 * load keeps the previously loaded value instead of returning to true.
	 */
	private static boolean scmChangeSetCommitTextEditable = true;

	public static final String IMMEDIATE_REGISTRATION = StringUtils.EMPTY;
	public static final String EMAIL_REGISTRATION = "email";
	public static final String SYSADMIN_REGISTRATION = "sysadmin";
	private static final String registrationDefault = StringUtils.EMPTY;
	private static String registration = StringUtils.EMPTY;

	/**
	 * Check LicenseType.java for supported types.
	 * NULL is undefined.
	 */
	private static String defaultNewAccountType = null;

	/**
	 * NULL is undefined
	 */
	private static String defaultNewAccountLicense = null;

	/**
	 * NULL is undefined
	 */
	private static UserLicenseType defaultNewUserLicenseType = null;

	/**
	 * default user
	 */
	private static UserDto anonymousUser = null;

	/**
	 * User name of the anonymous user/account. May be merely a suggestion.
	 */
	private static String anonymousUserName = null;

	/**
	 * default roles to assign
	 */
	private static String[] defaultNewAccountRoleDefault = new String[] {
			"user"
	};

	/**
	 * default roles to assign
	 */
	private static String[] defaultNewAccountRole = defaultNewAccountRoleDefault;

	private static final boolean gravatarEnabledDefault = false;
	private static boolean gravatarEnabled = gravatarEnabledDefault;

	/**
	 * readLogin stores the IP address string the configured host resolves to, or keeps the host
	 * name when resolution fails.
	 */
	private static String synchronizationHost = null;

	private static final boolean showRecoveryDefault = false;
	private static boolean showRecovery = showRecoveryDefault;

	private static final boolean allowToEditEmailDefault = true;
	private static boolean allowToEditEmail = allowToEditEmailDefault;

	private static final boolean allowUserReactivationDefault = false;
	private static boolean allowUserReactivation = allowUserReactivationDefault;

	/**
	 * email address of the recipient in case of a new registration
	 */
	private static final String registrationNotificationAddressDefalut = null;
	private static String registrationNotificationAddress = registrationNotificationAddressDefalut;

	/**
	 * email address of the sender in case of a new registration
	 */
	private static final String registrationNotificationSenderDefault = null;
	private static String registrationNotificationSender = registrationNotificationSenderDefault;

	/**
	 * projects to include a newly registered user into
	 */
	private static Map<Integer, List<Integer>> registrationProjects = new HashMap<Integer, List<Integer>>();

	/**
	 * Set by init; until then getConfiguration throws IllegalStateException and save cannot read a
	 * configuration.
	 */
	private static AbstractConfigurationManager configurationManager = null;

	/**
	 * Replaced on every reload by the value SslPortResolver yields, with -1 passed to it as the
	 * fallback.
	 */
	private static int SSLPort = -1;

	private static final String CBHomePageDefault = "https://vendor-site.example";
	private static String CBHomePage = CBHomePageDefault;

	private static final String displayDateTimeFormatDefault = "MMM dd HH:mm yyyy";
	private static String displayDateTimeFormat = displayDateTimeFormatDefault;

	private static final String displayDateFormatDefault = "MMM dd yyyy";
	private static String displayDateFormat = displayDateFormatDefault;

	/** timestamp, when to start scheduled background tasks */
	private static Date startBackgroundProcessingAt = null;
	private static final long backgroundProcessingDelayDefault = 0L;
	private static long backgroundProcessingDelay = backgroundProcessingDelayDefault;
	/**
	 * 24 hours expressed in seconds, which is 86400.
	 */
	private static final long backgroundProcessingPeriodDefault = TimeUnit.HOURS.toSeconds(24);
	private static long backgroundProcessingPeriod = backgroundProcessingPeriodDefault;

	/**
	 * Single instance kept across reloads; reload calls read on it with the MIME type handler, and
	 * save calls save on it.
	 */
	private static SearchConfiguration searchConfig = new SearchConfiguration();

	/**
	 * disallowed emails expression, it is a regular expression
	 *
	 * syntax and example:
	 *
	 * <login>>
	 *	<disallowedEmails>.+\..+\.de|.+\..+\..+\..+\.de|.+\..+\.fr|.+\..+\..+\..+\.fr</disallowedEmails>
	 * </login>>
	 *
	 */
	private static String disallowedEmailAddressExpression = "";

	/**
	 * A regular expression used for checking the login name and/or password policies.
	 * If the password does not match this policy then it cannot be used.
	 */
	private static String passwordPolicyExpression = null;

	private static final boolean showDeniedLoginCauseDefault = true;
	private static boolean showDeniedLoginCause = showDeniedLoginCauseDefault;

	private static final boolean recoverablePasswordsDefault = true;
	private static boolean recoverablePasswords = recoverablePasswordsDefault;

	private static final boolean sendLostPasswordPerMailDefault = true;
	private static boolean sendLostPasswordPerMail = sendLostPasswordPerMailDefault;

	private static final boolean cookiesAllowedDefault = true;
	private static boolean cookiesAllowed = cookiesAllowedDefault;
	private static final boolean forgetCookiesDefault = false;
	private static boolean forgetCookies = forgetCookiesDefault;

	private static boolean displayPlainTextDocumentAsHtmlDefault = false;
	private static boolean displayPlainTextDocumentAsHtml = displayPlainTextDocumentAsHtmlDefault;

	private static File documentStorageFile = null;
	private static boolean documentRelocatable = false;
	private static final boolean storeDocumentsInDBDefault = false;
	private static boolean storeDocumentsInDB = storeDocumentsInDBDefault;
	private static final boolean logDocumentAccessDefault = true;
	private static boolean logDocumentAccess = logDocumentAccessDefault;
	private static final int documentAccessLogExpirationDefault = 180;
	private static int documentAccessLogExpiration = documentAccessLogExpirationDefault;
	/**
	 * In milliseconds; 0 means documents are never restored from trash automatically.
	 */
	private static long documentAutoRestoreFromTrashMs = 0L;
	private static final int userSessionLogExpirationDefault = 90;
	private static int userSessionLogExpiration = userSessionLogExpirationDefault;
	/**
	 * Null means unlimited; getDocumentMaxHistory turns a stored negative value into null.
	 */
	private static Integer documentMaxHistory = null;

	/** login step */
	private static String loginPermission = null;

	private static String logoffURL = null;
	private static final boolean showPresenceDefault = true;
	private static boolean showPresence = showPresenceDefault;
	private static final boolean systemAdminAllowedToTakeProjectOwnershipDefault = false;
	private static boolean systemAdminAllowedToTakeProjectOwnership = systemAdminAllowedToTakeProjectOwnershipDefault;

	private static String accountLink = null;
	private static final boolean displayLastAccountActivityDateDefault = true;
	private static boolean displayLastAccountActivityDate = displayLastAccountActivityDateDefault;

	private static final boolean captchaEnabledDefault = false;
	private static boolean captchaEnabled = captchaEnabledDefault;

	private static final boolean phoneMandatoryDefault = false;
	private static boolean phoneMandatory = phoneMandatoryDefault;

	private static final boolean companyMandatoryDefault = false;
	private static boolean companyMandatory = companyMandatoryDefault;

	private static final boolean industryMandatoryDefault = false;
	private static boolean industryMandatory = industryMandatoryDefault;

	private static final boolean countryMandatoryDefault = false;
	private static boolean countryMandatory = countryMandatoryDefault;

	private static final boolean postalAddressMandatoryDefault = false;
	private static boolean postalAddressMandatory = postalAddressMandatoryDefault;

	/**
	 * Matches a '#' followed by one or more ticket numbers of 4 to 10 digits with no leading zero,
	 * separated by commas or whitespace and ending at end of text or at whitespace or punctuation.
	 * For "#1234,5678 done" group 1 is "1234,5678", while "#123" does not match because it has
	 * only three digits.
	 */
	private static String scmTaskIdExpression = "#(([1-9][0-9]{3,9})((,|\\s+)[1-9][0-9]{3,9})*)(?:\\z|[\\s.,;:)/\\-]+)";
	private static boolean scmExtractTrackerItemIdsFromCommitText = true;

	private static boolean apacheHtaccess = true;

	private static final boolean startSvnserveDefault = false;
	private static boolean startSvnserve = startSvnserveDefault;
	private static final boolean stopSvnserveDefault = false;
	private static boolean stopSvnserve = stopSvnserveDefault;
	/**
	 * Rebuilt by getListWithDelimiterSplit on each reload, so after the first load it is a list,
	 * empty when no options are configured.
	 */
	private static List<String> svnOptions = null;
	private static final boolean exportSvnPasswordsDefault = false;
	private static boolean exportSvnPasswords = exportSvnPasswordsDefault;
	/**
	 * Octal file mode applied as given; the default 0600 gives read and write to the owner only.
	 */
	private static final String svnPasswordChmodDefault = "0600";
	private static String svnPasswordChmod = svnPasswordChmodDefault;

	private static final int svnServePortDefault = SVNSERVE_DEFAULT_PORT;
	private static int svnServePort = svnServePortDefault;
	/**
	 * Replaced on each reload by readSvnserveEnvironmentValues, and an empty map when no env
	 * entries exist.
	 */
	private static Map<String, String> svnServeEnvTable = null;

	private static final boolean svnListWithCommitMessagesDefault = true;
	private static boolean svnListWithCommitMessages = svnListWithCommitMessagesDefault;

	private static final boolean svnCopyFullStructureDefault = false;
	private static boolean svnCopyFullStructure = svnCopyFullStructureDefault;

	private static final boolean svnAddBugTraqPropertiesDefault = false;
	private static boolean svnAddBugTraqProperties = svnAddBugTraqPropertiesDefault;

	/**
	 * Evaluated once at class load: Boolean.getBoolean is true only when the JVM system property
	 * Svn_Admin_LoadDump equals "true", ignoring case.
	 */
	private static final boolean useSvnAdminLoadDumpDefault = Boolean.getBoolean("Svn_Admin_LoadDump");
	private static boolean useSvnAdminLoadDump = useSvnAdminLoadDumpDefault;

	private static final String svnMRAccessUrlDefault = null;
	private static String svnMRAccessUrl = svnMRAccessUrlDefault;

	private static final String sourceCodeTextEncodingDefault = "Cp1252";
	private static String sourceCodeTextEncoding = sourceCodeTextEncodingDefault;
	private static final boolean loadDiffsDefault = false;
	private static boolean loadDiffs = loadDiffsDefault;

	private static String authorizedKeysFile;

	private static final String cryptographyKeyDefault = "C1-9B-F8-79-EA-45-63-F1";
	private static String cryptographyKey = cryptographyKeyDefault;

	/** ant java options */
	private static String antJvmArgs = null;

	/**
	 * configuration element of the installation proccess
	 * default: null
	 */
	private static Installation installation;
	/**
	 * Rebuilt by reload, which calls activateProperties on it at once; save writes it back only
	 * when it is not null.
	 */
	private static SystemPropertiesConfig systemPropertiesConfig;
	private static ServiceDeskConfig serviceDeskConfig;

	/**
	 * Starts as an unconfigured instance and is replaced by one built from the tree on each
	 * reload.
	 */
	private static OfficeEditConfig officeEditConfig = new OfficeEditConfig();

	private static WebsiteDisplayConfig websiteDisplayConfig;
	private static BreadcrumbsConfig breadcrumbsConfig;
	private static PagingConfig pagingConfig;

	/** email addresses to send notifications to when the jvm memory is low, optional (so empty is possible) */
	private static List<String> jvmMemoryNotificationRecipients = new ArrayList<String>();

	/** jvm memory usage percentage above which a notification is to be sent, 0.0 means disabled */
	private static final double jvmMemoryNotificationUsageThresholdDefault = 0.85;
	/**
	 * readJvmEventNotification forces it to 0.0 whenever the configured value lies outside the
	 * range from 0.0 up to but not including 1.0.
	 */
	private static double jvmMemoryNotificationUsageThreshold = jvmMemoryNotificationUsageThresholdDefault;

	/** minimum time gap in seconds to wait between jvm notifications */
	private static long jvmMemoryNotificationGapsec = 15L * 60L;//15 minutes

	private static final int maxReportExportRowsDefault = 5000;
	private static int maxReportExportRows = maxReportExportRowsDefault;

	private static final int itemsPerPageDefault = 25;
	/**
	 * Always between 10 and 100 once set through setItemsPerPage.
	 */
	private static int itemsPerPage = itemsPerPageDefault;

	private static final int maxHistoryItemsDefault = 5;
	/**
	 * Always between 5 and 50 once set through setMaxHistoryItems.
	 */
	private static int maxHistoryItems = maxHistoryItemsDefault;

	private static final boolean verboseErrorPageDefault = false;
	private static boolean verboseErrorPage = verboseErrorPageDefault;
	private static String languages;
	/**
	 * A comma list of export types or a group name, interpreted by setDisplayTagRuntimeProperties;
	 * empty selects the default group.
	 */
	private static String exportTypes = "";

	private static final int maxAllowedWordExportItemCountDefault = 3000;

	private static int maxAllowedWordExportItemCount = maxAllowedWordExportItemCountDefault;

	private static MonitoringConfig monitoringConfig;

	private static final boolean acceptSelfSignedCertificatesDefault = true;
	private static boolean acceptSelfSignedCertificates = acceptSelfSignedCertificatesDefault;

	//time in days after the invite-by-email-url will be expired
	private static final int DEFAULT_INVITE_BY_EMAIL_TIMEOUT_IN_DAYS = 1;
	private static int inviteByEmailTimeoutInDays = DEFAULT_INVITE_BY_EMAIL_TIMEOUT_IN_DAYS;

	private static final String geoIPRequestURLDefault = null;
	private static String geoIPRequestURL = geoIPRequestURLDefault;

	/**
	 * If this parameter is true, notifications are sent only to members of a project
	 * regardless whether their roles can read the changed object in the project.
	 * Otherwise (default) all project members who can read the changed object get
	 * notified. System admins always get notified.
	 */
	private static boolean sendNotificationMailsOnlyToProjectMembers = false;

	private static final boolean experimentalAdvancedTrackerNotificationDefault = false;

	/** enable advanced tracker notification 2.0 */
	private static boolean experimentalAdvancedTrackerNotification = experimentalAdvancedTrackerNotificationDefault;

	/**
	 * Single instance kept across reloads; reload calls read on it and save calls save.
	 */
	private static IPFilterConfig ipFilterConfig = new IPFilterConfig();

	private static String cygwinInstallPath = DEFAULT_CYGWIN_PATH;
	private static String cygwinDriveMountPoint = DEFAULT_CYGWIN_DRIVE_MOUNT_POINT;

	private static boolean showProjectBrowser = true;

	private static final float projectImportConfirmDialogFileSizeLimitDefault = 5F;
	private static float projectImportConfirmDialogFileSizeLimit = projectImportConfirmDialogFileSizeLimitDefault;

	private static final int CARDBOARD_DEFAULT_MAX_COLUMNS = 10;
	private static int cardboardMaximumColumns = CARDBOARD_DEFAULT_MAX_COLUMNS;

	/**
	 * The sshpass command prefix: the executable path followed by option tokens. readSshPath
	 * clears and rebuilds it, and it stays empty when no executable sshpass is found.
	 */
	private static List<String> sshpassCommand = new ArrayList<String>();

	/** which algorithm to use when encoding the passwords for apache exports (.htaccess, and subversion password file)*/
	private static String apachePasswordEncryption = "md5";

	private static boolean ieStrictMode = true;

	private static TestManagementConfig testManagementConfig;

	private static TraceabilityConfig traceabilityConfig;

	/**
	 * Single instance kept across reloads; reload calls onConfigLoad on it.
	 */
	private static UploadFilterConfig uploadFilterConfig = new UploadFilterConfig();

	private static ReviewConfig reviewConfig;

	private static SlackConfig slackConfig;

	private static EmoticonConfig emoticonConfig;

	private static ChatOpsPlatformConfig chatOpsPlatformConfig;

	private static ReportConfig reportConfig;

	/**
	 * Loaded in place on each reload, unlike most feature configs, which are replaced by new
	 * objects.
	 */
	private static WikiStyleConfig wikiStyleConfig = new WikiStyleConfig();

	private static final boolean executeAsEnabledDefault = false;
	private static boolean executeAsEnabled = executeAsEnabledDefault;

	private static ClusterConfig clusterConfig;

	private static final boolean possibleToDeleteOnlyItemsDefault = false;

    private static boolean possibleToDeleteOnlyItems = possibleToDeleteOnlyItemsDefault;

	private static final String itemKeyAndIdTemplateDefault = null;

	private static String itemKeyAndIdTemplate = itemKeyAndIdTemplateDefault;

    /**
	 * Initializes {@link Config} from the current configuration.
	 * @param lConfigurationManager to be used for reading/writing configuration
	 * @param applicationServerInfo
	 */
	public static void init(AbstractConfigurationManager lConfigurationManager, final ApplicationServerInfo applicationServerInfo) {
		final String userName = System.getProperty("user.name");
		log.info("Startup: " + new Date() + " user <" + userName + ">");

		configurationManager = lConfigurationManager;
		//load basic config first.

		try {
			// Makes US the default locale before anything is parsed, so default-locale formatting,
			// such as the NumberFormat used below for the license days, is the same on every host.
			Locale.setDefault(Locale.US);
			// Context path and webapp directory go into the shared LocationURL and CBPaths before
			// reload, so both already carry the server's paths while the configuration is applied.
			getLocationURL().setContextPath(applicationServerInfo.getContextPath());
			CBPaths.getInstance().setCbWebappDir(new File(applicationServerInfo.getRealPath()));

			// Uses the manager's override-aware read; save starts from readConfiguration instead.
			final Configuration config = lConfigurationManager.readConfigurationWithOverride();
			reload(config);
		} catch (ConfigurationException ex) {
			log.error("ConfigurationException", ex);
			// Both failure kinds are logged and rethrown unchecked, so a configuration that cannot
			// be read or converted stops init instead of being ignored.
			throw new CodebeamerRuntimeException("ConfigurationException", ex);
		} catch (ConversionException ex) {
			log.error("ConversionException", ex);
			throw new CodebeamerRuntimeException("ConversionException", ex);
		}

		// The license expiry is logged at trace level after reload has replaced licenseStorage.
		log.trace("This license expires at " + licenseCode.getExpiringDate() + " in "
				+ NumberFormat.getInstance().format(licenseCode.getExpireDateInDays()) + " day(s)");

		logVersionAndJava();
		logMemoryAndDisk();
	}

	public static void logVersionAndJava() {
		// A null license makes getCBVersion append no license type to the version string.
		log.info(getVersion(null));
		logJavaInfo();
	}

	/**
	 * Logs usable disk space under the install directory together with physical memory; any
	 * failure is swallowed, so this logging can never break startup.
	 */
	public static void logMemoryAndDisk() {
		try {
			final File installDir = new File(CBPaths.getInstance().getCbInstallDir());
			final long usableSpace = installDir.getUsableSpace();
			final String usableSpaceAsString = Common.byteCountToDisplaySize(usableSpace, Locale.US);

			// Placeholders that stay in the log line when the MXBean cannot report memory.
			String totalPhysicalMemorySize = "--";
			String freePhysicalMemorySize = "--";

			try {
				final OperatingSystemExtendedMXBean operatingSystemMXBean = new OperatingSystemExtendedMXBean();
				totalPhysicalMemorySize = Common.byteCountToDisplaySize(operatingSystemMXBean.getTotalPhysicalMemorySize(), Locale.US);
				freePhysicalMemorySize = Common.byteCountToDisplaySize(operatingSystemMXBean.getFreePhysicalMemorySize(), Locale.US);
			} catch (Throwable ex) {
				// Only the memory figures fail here; the disk space line below is still logged.
				log.error(ex.toString(), ex);
			}

			log.info(usableSpaceAsString + " usable space under: " + installDir.getAbsolutePath() + ", " + "physical memory: "
					+ totalPhysicalMemorySize + ", " + "free memory: " + freePhysicalMemorySize);
		} catch (Throwable ex) {
			// ignore possible checked error
		}
	}

	/**
	 * retrieves JVM and OS info, warns about directory access permissions
	 */
	private static void logJavaInfo() {
		Properties props = System.getProperties();

		String os_name = props.getProperty("os.name");
		String os_version = props.getProperty("os.version");
		// os.version may be missing from the system properties, and '#' marks that in the log.
		if (os_version == null) {
			os_version = "#";
		}

		String jvm = Common.getJVMInfo();

		log.info("Available processors: " + Runtime.getRuntime().availableProcessors());

		log.info("OS: " + os_name + " Version: " + os_version);
		log.info("JVM: " + jvm);

		{
			String tmpDirPath = props.getProperty("java.io.tmpdir");

			log.info("java.io.tmpdir: <" + tmpDirPath + ">");

			File tmpDir = new File(tmpDirPath);

			// A missing temp directory is created; a SecurityException is only logged, and the
			// writability check below then reports the problem as an error.
			if (!tmpDir.exists()) {
				log.info("Temp directory does not exist, creating it...");

				try {
					tmpDir.mkdirs();
				} catch (SecurityException sece) {
					log.warn("Could not create temp directory: " + tmpDirPath, sece);
				}
			}

			if (!ConfigUtils.checkDirectoryIsWritable(tmpDirPath)) {
				log.error("File cannot be created in temp directory: " + tmpDirPath);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("CLASSPATH: " + props.getProperty("java.class.path"));
		}
	}

	public static String getCodeBeamerBaseUrl(boolean includeContextPath) {
		return getLocationURL().getCodeBeamerBaseUrl(includeContextPath);
	}

	/**
	 * @return the default instance, see: {@link LocationURL#getDefaultLocationURL()}
	 */
	public static LocationURL getLocationURL() {
		return LocationURL.getDefaultLocationURL();
	}

	/**
	 * Compares the configured host name, ignoring case, with the same literal used for
	 * CBHomePageDefault; a null host name gives false.
	 */
	public static boolean isCodebeamerCom() {
		String hostname = getLocationURL().getHostName();
		return "vendor-site.example".equalsIgnoreCase(hostname);
	}

	public static void setLocationURL(LocationURL hostLocation) {
		LocationURL.setDefaultLocationURL(hostLocation);
	}

	/**
	 * @return floating session timeout in seconds
	 */
	public static final int getFloatingSessionTimeout() {
		// The license stores the timeout in minutes, so 30 becomes 1800 seconds.
		return licenseStorage.getFloatingSessionTimeout() * 60;
	}

	public static int getSSLPort() {
		return SSLPort;
	}

	/**
	 * Rereads the configuration from the manager on every call instead of returning a cached tree,
	 * and turns load errors into IllegalStateException.
	 */
	public static Configuration getConfiguration() {
		if (configurationManager == null) {
			throw new IllegalStateException("configurationManager is not set yet");
		}
		try {
			return configurationManager.readConfigurationWithOverride();
		} catch (ConfigurationException e) {
			throw new IllegalStateException("Configuration cannot be loaded", e);
		}
	}

	/**
	 * Version of the last stored configuration; null when the configuration is not kept in the
	 * database or none is stored yet.
	 */
	public static Integer getLatestVersion() {
		if (configurationManager instanceof DaoBasedConfigurationManager) {
			return ((DaoBasedConfigurationManager) configurationManager).getConfiguration().map(ApplicationConfiguration::getVersion).orElse(null);
		}
		return null;
	}

	public static ClusterConfig getClusterConfig() {
		return clusterConfig;
	}

	/**
	 * Replaced on every reload by the license read from the configuration;
	 * getFloatingSessionTimeout and isStoreLastActivityTime read it, and save writes it back.
	 */
	private static LicenseStorage licenseStorage = new LicenseStorage();
	private static String loopUrl;

	public static TestManagementConfig getTestManagementConfig() {
		return testManagementConfig;
	}

	public static TraceabilityConfig getTraceabilityConfig() {
		return traceabilityConfig;
	}

	public static ReportConfig getReportConfig() {
		return reportConfig;
	}

	/**
	 * Applies a configuration tree to every setting; each section reader carries its own
	 * fallbacks, and the order of the steps below matters where one reader uses another's result.
	 */
	public static void reload(final Configuration config) {
		// Website display, system properties, service desk, cluster, office edit, breadcrumbs,
		// installation, paging, license and the feature configs are new objects after each call,
		// so references taken earlier keep old values. Search, wiki style, IP filter, upload
		// filter, mail server, audit and notification configs are updated in place.
		websiteDisplayConfig = new WebsiteDisplayConfig(config);
		systemPropertiesConfig = new SystemPropertiesConfig(config);
		// Activated right after construction, so the JVM system properties it holds are set before
		// the remaining readers of this reload run.
		systemPropertiesConfig.activateProperties();
		serviceDeskConfig = new ServiceDeskConfig(config);
		// The -1 is the fallback handed to the resolver, and getSSLPort returns whatever it
		// yields.
		SSLPort = new SslPortResolver().resolveSslPort(new Integer(-1));
		// Read without a default, so a missing projectsDir passes null to CBPaths.
		CBPaths.getInstance().setProjectsDir(config.getString("projectsDir"));
		cryptographyKey = config.getString("cryptography[@key]", cryptographyKeyDefault);
		clusterConfig = new ClusterConfig(config);
		officeEditConfig = new OfficeEditConfig(config);
		breadcrumbsConfig = new BreadcrumbsConfig(config);
		installation = new Installation(config);
		pagingConfig = new PagingConfig(config);
		// Combines the release id from BuildInformation with the tree and replaces licenseStorage.
		licenseStorage = new LicenseCodeHandling(licenseCode).readLicense(BuildInformation.getReleaseId(), config);
		testManagementConfig = new TestManagementConfig(config);
		traceabilityConfig = new TraceabilityConfig(config);
		reportConfig = new ReportConfig(config);
		reviewConfig = new ReviewConfig(config);
		slackConfig = new SlackConfig(config);
		emoticonConfig = new EmoticonConfig(config);
		// The list holds only slackConfig, so slackConfig has to be built earlier in this method.
		chatOpsPlatformConfig = new ChatOpsPlatformConfig(Lists.newArrayList(new ChatOpsConfig[] {slackConfig})); // Add more entries, when new ChatOps platforms are implemented
		wikiStyleConfig.load(config);

        // Login settings come first; readLogin also sets the default account type and the default
        // roles.
        readLogin(config);
		extraNotificationConfig.parse(config);
		auditConfig.parse(config);
        rpeConfig.parse(config);
        // Adds the project and role pairs from login.project entries into registrationProjects.
        readRegistrationProjects(config);
		getSearchConfig().read(config, MimeTypeDocumentHandler.getInstance());

		// A blank encoding is stored as null.
		sourceCodeTextEncoding = StringUtils.trimToNull(config.getString("scc[@text-encoding]", sourceCodeTextEncodingDefault));
		loadDiffs = config.getBoolean("scc[@loadDiffs]", loadDiffsDefault);

		// Runs before getLocationURL().readConfig further down, so a merge-request URL derived
		// here uses the host name LocationURL held before this reload applied its own section.
		readSvnData(config);
		// Git, Hg and external SCM configs are rebuilt and installed as the defaults that
		// getGitConfig, getHgConfig and getExternalScmConfigDto return.
		GitConfig.setDefaultConfig(new GitConfig(config));
		HgConfig.setDefaultConfig(new HgConfig(config));
		ExternalScmConfigDto.setDefaultConfig(new ExternalScmConfigDto(config, ""));
		readBackgroundProcesses(config);
		// Besides the display formats, this may change the JVM-wide default TimeZone.
		readDateFormat(config);
		readCVS(config);

		CBHomePage = config.getString("cb[@home]", CBHomePageDefault);
		CharacterEncodingConfig.getInstance().read(config);
		// readScc and readSshPath take their values from the same full tree, under keys prefixed
		// with scc.
		readScc(config);
		readSshPath(config);

		// Mail server and location settings are read into their existing instances.
		getMailServerConfig().readConfig(config);
		getLocationURL().readConfig(config);

		readDocument(config);
		readAnt(config);
		readJvmEventNotification(config);

		geoIPRequestURL = StringUtils.trimToNull(config.getString("geoIP[@requestUrl]", geoIPRequestURLDefault));

		getSSOConfig().read(config);
        RuleEngine.getInstance().readConfiguration(config);

        InterceptingRequestFactory.readInterceptorChains(config);

		// The setters below apply their own limits, and items per page and recent history items
		// are clamped.
		setMaxReportExportRows(config.getInt("reports[@export]", maxReportExportRowsDefault));
		setMaxHistoryItems(config.getInt("interactive[@recentHistoryItems]", maxHistoryItemsDefault));
		setItemsPerPage(config.getInt("interactive[@itemsPerPage]", itemsPerPageDefault));
		setVerboseErrorPage(config.getBoolean("interactive[@verboseErrorPage]", verboseErrorPageDefault));
		setLanguages(config.getString("interactive[@languages]"));
		// exportTypes has to be set here, before setDisplayTagRuntimeProperties further down reads
		// it.
		setExportTypes(config.getString("interactive[@exportTypes]"));
		setMaxAllowedWordExportItemCount(config.getInt("interactive[@maxAllowedWordExportItemCount]", maxAllowedWordExportItemCountDefault));
		setItemKeyAndIdTemplate(config.getString("interactive[@itemKeyAndIdTemplate]", itemKeyAndIdTemplateDefault));

		monitoringConfig = new MonitoringConfig(config);

		setAcceptSelfSignedCertificates(config.getBoolean("self-signed-certificates[@accept]", acceptSelfSignedCertificatesDefault));
		setInviteByEmailTimeoutInDays(config.getInt("login[@inviteByEmailTimeoutInDays]",DEFAULT_INVITE_BY_EMAIL_TIMEOUT_IN_DAYS));

		final String certInfoMessage = isAcceptSelfSignedCertificates() ? "Accept self-signed certificates."
				: "Do not accept self-signed certificates.";
		log.info(certInfoMessage);
		setNotificationMailsOnlyToProjectMembers(config.getBoolean("mail[@onlyToProjectMembers]", false));
		setShowProjectBrowser(config.getBoolean("interactive[@showProjectBrowser]", true));
		setProjectImportConfirmDialogFileSizeLimit(config.getFloat("projectImport[@showConfirmDialogFileSizeLimit]", projectImportConfirmDialogFileSizeLimitDefault));
		setCardboardMaximumColumns(config.getInt("interactive[@cardboardMaximumColumns]", CARDBOARD_DEFAULT_MAX_COLUMNS));
		// Turns the export types read above into displaytag table properties.
		setDisplayTagRuntimeProperties();

		setIeStrictMode(config.getBoolean("ie-strict-mode[@enabled]", true));
		experimentalAdvancedTrackerNotification = config.getBoolean("mail[@experimental-advanced-tracker-notification]", experimentalAdvancedTrackerNotificationDefault);

		EntityMetadataRegistry.getInstance().readConfiguration(config);

		ipFilterConfig.read(config);

		ScmEncodingsConfig.populateScmEncodingsMap();

		// The shared WikiConfig is initialized with this tree, and the object init returns is
		// handed to HtmlCleaner.
		HtmlCleaner.setWikiConfig(getWikiConfig().init(config));

		setExecuteAsEnabled(config.getBoolean("interactive[@executeAsEnabled]", executeAsEnabledDefault));

		uploadFilterConfig.onConfigLoad(config);
		setPossibleToDeleteOnlyItems(config.getBoolean("trash[@possibleToDeleteOnlyItems]", possibleToDeleteOnlyItemsDefault));
		WarnLowDiskSpace.getInstance().readConfig(config);

		getBundle().load(config);

		// In development mode the whole applied tree is written to the log; failing to render it
		// only produces a warning.
		if (isDevelopmentMode()) {
			try {
				log.info(ConfigWriter.writeConfiguration(config));
			} catch (ConfigurationException e) {
				log.warn("Configuration cannot be printed");
			}
		}
	}

	public static DatabaseConfig getDatabaseConfig() {
		return null;
	}

	/**
	 * The per-provider entries come from readScc, which stores one for every
	 * SupportedExternalScmProvider, so these lookups return null only before the first reload or
	 * when the entry itself holds null.
	 */
	public static String getExternalRepositorySecret(SupportedExternalScmProvider supportedExternalScmProvider) {
		ExternalScmConfigDto conf = externalSccConfig.get(supportedExternalScmProvider);
		return conf != null ? conf.getSecretToken() : null;
	}

	public static String getExternalRepositoryBaseUrl(SupportedExternalScmProvider supportedExternalScmProvider) {
		ExternalScmConfigDto conf = externalSccConfig.get(supportedExternalScmProvider);
		return conf != null ? conf.getBaseUrl() : null;
	}

	public static String getExternalRepositoryUsername(SupportedExternalScmProvider supportedExternalScmProvider) {
		ExternalScmConfigDto conf = externalSccConfig.get(supportedExternalScmProvider);
		return conf != null ? conf.getUsername() : null;
	}

	public static String getExternalRepositoryPassword(SupportedExternalScmProvider supportedExternalScmProvider) {
		ExternalScmConfigDto conf = externalSccConfig.get(supportedExternalScmProvider);
		return conf != null ? conf.getPassword() : null;
	}

	public static boolean isPossibleToDeleteOnlyItems() {
		return possibleToDeleteOnlyItems;
	}

	public static void setPossibleToDeleteOnlyItems(boolean possibleToDeleteOnlyItems) {
		Config.possibleToDeleteOnlyItems = possibleToDeleteOnlyItems;
	}

	public static EmoticonConfig getEmoticonConfig() {
		return emoticonConfig;
	}

	private enum ExportTypeGroup {
		ALL("all"),
		NONE("none"),
		DEFAULT("default");

		private String group;

		ExportTypeGroup(String group) {
			this.group = group;
		}

		public String getGroup() {
			return group;
		}

		/**
		 * Matches the group name ignoring case; null, empty or unknown text yields DEFAULT, so
		 * "ALL" gives ALL and "excel" gives DEFAULT.
		 */
		public static ExportTypeGroup getInstance(String group) {
			ExportTypeGroup instance = DEFAULT;

			if (StringUtils.isEmpty(group)) {
				return instance;
			}

			for (ExportTypeGroup current : values()) {
				if (current.getGroup().equalsIgnoreCase(group)) {
					instance = current;
					break;
				}
			}

			return instance;
		}
	}

	/**
	 * Export formats with their displaytag property keys and default states; EXCEL is the only one
	 * enabled by default.
	 */
	private enum ExportType {
		EXCEL("excel", "export.excel", true),
		CSV("csv", "export.csv", false),
		XML("xml", "export.xml", false),
		PDF("pdf", "export.pdf", false);

		private String type;
		private String key;
		private boolean defaultValue;

		ExportType(String type, String key, boolean defaultValue) {
			this.type = type;
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public String getType() {
			return type;
		}

		public String getKey() {
			return key;
		}

		public boolean isDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Sets the displaytag runtime properties.
	 */
	private static void setDisplayTagRuntimeProperties() {
		// Decides for every export type whether displaytag offers it, based on the configured
		// export type text.
		String currentExportTypes = getExportTypes();

		Properties properties = new Properties();

		/*
		 * Values can be a comma separated list of export types (excel, csv, xml, pdf),
		 * a single export type, or a group: all|none|default
		 * Default settings: excel="true", all others "false"
		 */
		if (!StringUtils.isEmpty(currentExportTypes) && currentExportTypes.indexOf(",") != -1) {
			// With a comma, every type whose name occurs anywhere in the text is switched on and
			// the others off: "excel,pdf" sets export.excel and export.pdf to true and export.csv
			// and export.xml to false.
			for (ExportType exportType : ExportType.values()) {
				if (currentExportTypes.indexOf(exportType.getType()) != -1) {
					properties.setProperty(exportType.getKey(), "true");
				} else {
					properties.setProperty(exportType.getKey(), "false");
				}
			}
		} else {
			boolean oneExportType = false;
			// Without a comma, the first type in EXCEL, CSV, XML, PDF order whose name occurs in
			// the text is enabled alone, so "csv" turns on export.csv only.
			if(StringUtils.isNotEmpty(currentExportTypes) && currentExportTypes.indexOf(",") == -1){
				for (ExportType exportType : ExportType.values()) {
					if (currentExportTypes.indexOf(exportType.getType()) != -1) {
						properties.setProperty(exportType.getKey(), "true");
						oneExportType = true;
						for (ExportType excludedExportType : ExportType.values()) {
							if(exportType != excludedExportType){
								properties.setProperty(excludedExportType.getKey(), "false");
							}
						}
						break;
					}
				}
			}

			// Text naming no type falls back to a group: "all" turns all four on, "none" turns all
			// off, and empty or unknown text restores the defaults, leaving only excel on.
			if(!oneExportType){
				ExportTypeGroup group = ExportTypeGroup.getInstance(currentExportTypes);
				for (ExportType exportType : ExportType.values()) {
					switch (group) {
					case ALL:
						properties.setProperty(exportType.getKey(), "true");
						break;

					case NONE:
						properties.setProperty(exportType.getKey(), "false");
						break;

					default:
						properties.setProperty(exportType.getKey(), String.valueOf(exportType.isDefaultValue()));
						break;
					}
				}
			}
		}

		// Hands the computed flags to displaytag as its user properties for all tables.
		TableProperties.setUserProperties(properties);
	}

	public static String getGeoIPRequestURL() {
		return geoIPRequestURL;
	}

	private static void readCVS(final Configuration config) {
		ScmEncodingsConfig.readCVS(config);
	}

	/**
	 * One entry per SupportedExternalScmProvider, replaced on each readScc and read by the
	 * getExternalRepository methods.
	 */
	private static Map<SupportedExternalScmProvider, ExternalScmConfigDto> externalSccConfig = new HashMap<SupportedExternalScmProvider, ExternalScmConfigDto>();
	/**
	 * Built by readScc, starting from the options -nogui, -m and -q.
	 */
	private static List<String> scmSynergyStartOptions;

	/**
	 * Reads the SCM integration settings; the scalar values use their current values as fallbacks,
	 * so a key removed from the configuration keeps the value from the previous load.
	 */
	private static void readScc(final Configuration scc) {
		scmChangeSetCommitTextEditable = scc.getBoolean("scc[@scm-change-set-text-editable]", scmChangeSetCommitTextEditable);
		scmTaskIdExpression = scc.getString("scc[@task_expression]", scmTaskIdExpression);
		scmExtractTrackerItemIdsFromCommitText = scc.getBoolean("scc[@extract_tracker_item_ids_from_commit]",
				scmExtractTrackerItemIdsFromCommitText);
		apacheHtaccess = scc.getBoolean("scc[@htaccess]", apacheHtaccess);
		apachePasswordEncryption = scc.getString("scc[@htaccessEncrypt]", apachePasswordEncryption);

		if (log.isInfoEnabled()) {
			log.info("sccTaskIdExpression: <" + scmTaskIdExpression + "> htaccess: " + apacheHtaccess);
		}

		scmSynergyStartOptions = new ArrayList<String>();
		scmSynergyStartOptions.add("-nogui");
		scmSynergyStartOptions.add("-m");

		/** quiet */
		scmSynergyStartOptions.add("-q");

		// The built-in options are passed to ConfigUtils.getList along with the option key, and
		// the field takes whatever list that call returns.
		scmSynergyStartOptions = ConfigUtils.getList(scc, "scc.synergy.start[@option]", scmSynergyStartOptions);

		// No fallback here: a missing scc[@authorizedKeysFile] sets the field to null.
		authorizedKeysFile = scc.getString("scc[@authorizedKeysFile]");
		cygwinInstallPath = scc.getString("scc[@cygwinInstallPath]", getCygwinInstallPath());
		cygwinDriveMountPoint = scc.getString("scc[@cygwinDriveMountPoint]", getCygwinDriveMountPoint());

		// The managed repository top directory changes only when scc[@location] is present.
		String loc = scc.getString("scc[@location]");
		if (loc != null) {
			CBPaths.getInstance().setManagedScmRepositoryTopDir(new File(loc));
		}

		// Null when absent, in which case getLoopUrl uses the base URL.
		loopUrl = scc.getString("scc[@loopUrl]");

		// External SCM configurations
		for (SupportedExternalScmProvider supportedExternalScmProvider : SupportedExternalScmProvider.values()) {
			externalSccConfig.put(supportedExternalScmProvider, new ExternalScmConfigDto(scc.subset("scc"),
					supportedExternalScmProvider.getDiscriminator()));
		}
	}

	private static void readSshPath(Configuration scc) {
		// rebuilt on every reload, otherwise entries would be appended repeatedly
		sshpassCommand.clear();

		// Defaults to the bare command name sshpass; a blank configured value leaves
		// sshpassCommand empty.
		String sshC = StringUtils.trimToNull(scc.getString("scc[@sshpass-path]", "sshpass"));
		if (sshC != null) {
			File sshpass = new File(sshC);

			// A path that is not executable as given, such as the bare name, is searched through
			// ExePaths; when that finds nothing the original File stays and fails the check below.
			if (!sshpass.canExecute()) {
				sshC = ExePaths.search(sshC);

				if (sshC != null) {
					sshpass = new File(sshC);
				}
			}

			if (log.isInfoEnabled()) {
				log.info("Shhpass: " + sshpass.getAbsolutePath() + " executable: " + sshpass.canExecute());
			}

			// Only an executable sshpass is added to the command; otherwise the list stays empty.
			if (sshpass.canExecute()) {
				sshpassCommand.add(sshpass.getAbsolutePath());

				// Options default to -e and are split on commas and trimmed, so "-e, -v" yields
				// the command [path, -e, -v].
				String sshpathOption = StringUtils.trimToNull(scc.getString("scc[@sshpass-option]", "-e"));
				if (sshpathOption != null) {
					java.util.StringTokenizer st = new java.util.StringTokenizer(sshpathOption, ",");
					for (; st.hasMoreTokens();) {
						String token = StringUtils.trimToNull(st.nextToken());
						if (token != null) {
							sshpassCommand.add(token);
						}
					}
				}

				if (log.isInfoEnabled()) {
					log.info("Sshpath: " + '"' + StringUtils.join(sshpassCommand, "\" \"") + '"');
				}
			}
		}
	}

	public static boolean isApacheHtaccess() {
		return apacheHtaccess;
	}

	public static Collection<String> getScmSynergyStartOptions() {
		return scmSynergyStartOptions;
	}

	public static boolean isScmChangeSetCommitTextEditable() {
		return scmChangeSetCommitTextEditable;
	}

	/**
	 * @return email addresses to send notifications to when the jvm memory is low
	 */
	public static List<String> getJvmMemoryNotificationRecipients() {
		// Returns the live list that readJvmEventNotification replaced on the last reload.
		return jvmMemoryNotificationRecipients;
	}

	/**
	 * @param recipients email addresses to send notifications to when the jvm memory is low
	 */
	public static void setJvmMemoryNotificationRecipients(List<String> recipients) {
		jvmMemoryNotificationRecipients = recipients;
	}

	/**
	 * @return jvm memory usage percentage above which a notification is to be sent, 0.0 means disabled
	 */
	public static double getJvmMemoryNotificationUsageThreshold() {
		return jvmMemoryNotificationUsageThreshold;
	}

	/**
	 * @param usageThreshold jvm memory usage percentage above which a notification is to be sent, 0.0 means disabled
	 */
	public static void setJvmMemoryNotificationUsageThreshold(double usageThreshold) {
		jvmMemoryNotificationUsageThreshold = usageThreshold;
	}

	/**
	 * @return minimum time gap between jvm notifications
	 */
	public static long getJvmMemoryNotificationGapMillisec() {
		// Stored in seconds, so the 15 minute default gives 900000 ms.
		return jvmMemoryNotificationGapsec * 1000L;
	}

	/**
	 * The cast requires that the resource bundle named after the Bundle class is itself a Bundle
	 * instance.
	 */
	public static Bundle getBundle() {
		return (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
	}

	private static void readJvmEventNotification(Configuration config) {
		String jvmPrefix = "jvm";

		// Recipients may be repeated values or one comma-separated string, and an absent key
		// yields an empty list.
		jvmMemoryNotificationRecipients = getListWithDelimiterSplit(config, "jvm[@recipients]");

		jvmMemoryNotificationUsageThreshold = config.getDouble("jvm[@memory-notification-usage-threshold]",
				jvmMemoryNotificationUsageThresholdDefault);
		// Values outside the range from 0.0 up to but not including 1.0 disable the notification:
		// 1.2 or -0.1 become 0.0, while 0.85 is kept.
		if (jvmMemoryNotificationUsageThreshold < 0.0 || jvmMemoryNotificationUsageThreshold >= 1.0) {
			jvmMemoryNotificationUsageThreshold = 0.0;
		}

		int jvmemoryNotificationGapMinutes = config.getInt("jvm[@memory-notification-gap]", -1);
		// The gap is configured in minutes and only positive values replace it: 10 becomes 600
		// seconds, while 0 or an absent key keeps the previous gap.
		if (jvmemoryNotificationGapMinutes > 0) {
			jvmMemoryNotificationGapsec = jvmemoryNotificationGapMinutes * 60;
		}
	}

	private static void readAnt(Configuration config) {
		// Each listed directory that exists is added to ExePaths; entries that are not directories
		// are only warned about.
		for (String ap : getListWithDelimiterSplit(config, "ant[@addPath]")) {
			ap = StringUtils.trimToNull(ap);
			if (ap != null) {
				File dir = new File(ap);
				if (dir.isDirectory()) {
					log.info("Add <" + dir.getAbsolutePath() + " to ant's env");
					ExePaths.add(new File(ap));
				} else {
					log.warn(dir.getAbsolutePath() + " isn't a directory");
				}
			}
		}
		// Null when ant[@jvmArgs] is absent.
		antJvmArgs = config.getString("ant[@jvmArgs]");
	}

	private static void readDocument(Configuration config) {
		displayPlainTextDocumentAsHtml = config.getBoolean("document[@display-plain-text-as-html]",
				displayPlainTextDocumentAsHtmlDefault);

		// A storage path that is not an existing directory is dropped, leaving documentStorageFile
		// null.
		String documentStoragePath = StringUtils.trimToNull(config.getString("document[@storage-path]", null));
		if (documentStoragePath != null) {
			documentStorageFile = new File(documentStoragePath);

			if (!documentStorageFile.isDirectory()) {
				documentStorageFile = null;
				log.warn("document[@storage-path] " + documentStoragePath + " does not exist");
			} else {
				documentStoragePath = documentStorageFile.getAbsolutePath();
			}
		}

		storeDocumentsInDB = config.getBoolean("document[@store-into-db]", storeDocumentsInDBDefault);

		logDocumentAccess = config.getBoolean("document[@access-log]", logDocumentAccessDefault);
		documentAccessLogExpiration = config.getInt("document[@log-expiration]", documentAccessLogExpirationDefault);

		// Parsed with English duration words; when parsing throws or yields null, the previous
		// value stays and a parse error is only logged.
		String trashRestorePeriod = config.getString("document[@auto_restore_from_trash]");
		try {
			Number period = new DurationFormat(Locale.ENGLISH).parse(trashRestorePeriod);
			if (period != null) {
				documentAutoRestoreFromTrashMs = period.longValue();
			}
		} catch (Throwable e) {
			log.warn("Could not parse <document .. auto_restore_from_trash=\"" + trashRestorePeriod + "\" .. ", e);
		}

		// Null when absent; negative values count as unlimited, as getDocumentMaxHistory shows.
		documentMaxHistory = config.getInteger("document[@maxHistory]", null);

		if (log.isInfoEnabled()) {
			log.info("display-plain-text-as-html: " + displayPlainTextDocumentAsHtml + ", storage-path: "
					+ (documentStorageFile == null ? "#" : documentStoragePath) + ", relocatable: "
					+ documentRelocatable);
		}
	}

	/**
	 * Reads the internally used date/time format for scheduling, for all logs etc.
	 * @param config
	 */
	private static void readDateFormat(final Configuration config) {
		displayDateTimeFormat = StringUtils.trim(config.getString("date[@datetime]", displayDateTimeFormatDefault));

		displayDateFormat = StringUtils.trim(config.getString("date[@date]", displayDateFormatDefault));

		if (log.isInfoEnabled()) {
			log.info("DateTimeFormat: <" + displayDateTimeFormat + "> DateFormat: <" + displayDateFormat + '>');
		}

		// An optional timezone id changes the default TimeZone for the whole JVM.
		// TimeZone.getTimeZone returns GMT for an id it does not know, so a misspelled id makes
		// GMT the default.
		String value = StringUtils.trimToNull(config.getString("date[@timezone]"));
		if (value != null) {
			TimeZone tz = TimeZone.getTimeZone(value);
			if (tz != null) {
				log.info("Default TimeZone " + tz.getID() + ": " + tz.getDisplayName());
				TimeZone.setDefault(tz);
			}
		}
	}

	/**
	 * reads time when the background process starts and resets value of attribute backgroundProcessingDelay
	 * @param config
	 */
	private static void readBackgroundProcesses(final Configuration config) {
		// Both values are in seconds; inbox polling defaults to 900 and the period to 86400.
		inboxPoll = config.getLong("background[@inboxPolling]", inboxPollDefault);
		backgroundProcessingPeriod = config.getLong("background[@period]", backgroundProcessingPeriodDefault);

		// A period of 0 or less skips the schedule, so the delay and the start time keep their
		// earlier values.
		if (backgroundProcessingPeriod > 0) {
			backgroundProcessingDelay = config.getLong("background[@delay]", backgroundProcessingDelayDefault);

			// The start defaults to 01:05. At 14:00 today's 01:05 has passed, so the start moves
			// to 01:05 tomorrow; at 00:30 it stays today.
			int hour = config.getInt("background[@hour]", 1);
			int minute = config.getInt("background[@minute]", 5);

			Calendar now = Calendar.getInstance();
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, hour);
			start.set(Calendar.MINUTE, minute);
			start.set(Calendar.SECOND, 0);
			if (start.before(now)) {
				// next run is tomorrow
				start.add(Calendar.DAY_OF_YEAR, 1);
			}

			startBackgroundProcessingAt = start.getTime();
			log.info("Start Background building at: " + startBackgroundProcessingAt + " period: "
					+ backgroundProcessingPeriod);
		}
	}

	/**
	 * Reads the < login > section and global login settings
	 * @param config
	 */
	private static void readLogin(Configuration config) {
		// Only the name is stored here; getAnonymousUser resolves the account lazily on first use.
		anonymousUserName = StringUtils.trimToNull(config.getString("login[@anonymous]", null));
		gravatarEnabled = config.getBoolean("login[@gravatars]", gravatarEnabledDefault);
		// An absent key gives the empty mode, the same as IMMEDIATE_REGISTRATION.
		registration = config.getString("login[@registration]", registrationDefault);
		log.info("registration: " + registration);

		// setDefaultNewAccountType splits this value into a license and a user license type.
		setDefaultNewAccountType(config.getString("login[@newAccountType]", null));
		// Null when login[@newAccountRole] is configured blank, and the single role user when the
		// key is absent.
		defaultNewAccountRole = getDefaultRoles(config);
		log.info("defaultNewAccountRole: <" + defaultNewAccountRole + '>');

		// The login.disallowedEmails element wins over the attribute form; when neither is set,
		// the expression from the previous load is kept.
		String dis_mail_ext = StringUtils.trimToNull(config.getString("login.disallowedEmails", null));
		if (dis_mail_ext == null) {
			dis_mail_ext = StringUtils.trimToNull(config.getString("login[@disallowedEmailAddressExpression]", null));
		}

		if (dis_mail_ext != null) {
			disallowedEmailAddressExpression = dis_mail_ext;
			log.info("disallowedEmails: <" + disallowedEmailAddressExpression + '>');
		}

		registrationNotificationSender = StringUtils.trim(config.getString("login[@notificationSender]",
				registrationNotificationSenderDefault));
		log.info("notificationSender: <" + registrationNotificationSender + '>');

		registrationNotificationAddress = StringUtils.trimToNull(config.getString("login[@notificationAddress]",
				registrationNotificationAddressDefalut));
		if (registrationNotificationAddress != null) {
			log.info("notificationAddress: <" + registrationNotificationAddress + '>');
		}

		cookiesAllowed = config.getBoolean("login[@cookiesAllowed]", cookiesAllowedDefault);
		showDeniedLoginCause = config.getBoolean("login[@showDenyCause]", showDeniedLoginCauseDefault);
		recoverablePasswords = config.getBoolean("login[@recoverablePasswords]", recoverablePasswordsDefault);
		sendLostPasswordPerMail = config.getBoolean("login[@sendLostPasswordPerMail]", sendLostPasswordPerMailDefault);
		forgetCookies = config.getBoolean("login[@forgetCookies]", forgetCookiesDefault);
		showPresence = config.getBoolean("login[@showPresence]", showPresenceDefault);
		systemAdminAllowedToTakeProjectOwnership = config.getBoolean("login[@systemAdminProjectTakeover]", systemAdminAllowedToTakeProjectOwnershipDefault);

		if (log.isInfoEnabled()) {
			log.info("cookiesAllowed: " + isCookiesAllowed() + " forgetCookies: " + isForgetCookies());
		}

		loginPermission = StringUtils.trimToNull(config.getString("login[@permission]"));

		if (loginPermission != null) {
			log.info("permission: <" + loginPermission + '>');
		}

		logoffURL = StringUtils.trimToNull(config.getString("login[@logoffURL]"));

		if (logoffURL != null) {
			log.info("logoffURL: <" + logoffURL + '>');
		}

		// The value account is treated like an absent link and stored as null.
		accountLink = StringUtils.trimToNull(config.getString("login[@accountLink]"));
		if ("account".equals(accountLink)) {
			accountLink = null;
		}

		captchaEnabled = config.getBoolean("login[@captchaEnabled]", captchaEnabledDefault);
		displayLastAccountActivityDate = config.getBoolean("login[@displayLastActivityDate]", displayLastAccountActivityDateDefault);

		phoneMandatory = config.getBoolean("login[@phoneMandatory]", phoneMandatoryDefault);
		companyMandatory = config.getBoolean("login[@companyMandatory]", companyMandatoryDefault);
		industryMandatory = config.getBoolean("login[@industryMandatory]", industryMandatoryDefault);
		countryMandatory = config.getBoolean("login[@countryMandatory]", countryMandatoryDefault);
		postalAddressMandatory = config.getBoolean("login[@postalAddressMandatory]", postalAddressMandatoryDefault);
		passwordPolicyExpression = StringUtils.trimToNull(config.getString("login[@passwordPolicy]"));

		userSessionLogExpiration = config.getInt("login[@log-expiration]", userSessionLogExpirationDefault);
		synchronizationHost = StringUtils.trimToNull(config.getString("login[@synchronizationHost]"));
		if (synchronizationHost != null) {
			try {
				InetAddress address = InetAddress.getByName(synchronizationHost);
				if (address != null) {
					synchronizationHost = address.getHostAddress();
				}
			} catch (Throwable ex) {
				log.warn("Could not resolve IP-address for synchronizationHost: <" + synchronizationHost + '>', ex);
			}
		}

		showRecovery = config.getBoolean("login[@showRecovery]", showRecoveryDefault);
		allowToEditEmail = config.getBoolean("login[@allowToEditEmail]", allowToEditEmailDefault);
		allowUserReactivation = config.getBoolean("login[@allowUserReactivation]", allowUserReactivationDefault);
	}

	/**
	 * Returns true if the specified user is also the anonymous user
	 * @param user
	 * @return true, if anonymous
	 */
	public static boolean isAnonymousUser(UserDto user) {
		// Compares against the lazily resolved anonymous account, so the first call may query the
		// user DAO.
		return IdentifiableDto.equals(user, getAnonymousUser());
	}

	/**
	 *
	 * @return the anonymous user or NULL.
	 */
	public static UserDto getAnonymousUser() {
		// The account is looked up by name only while nothing is cached. The name is cleared after
		// the attempt, so a failed lookup is not repeated until setAnonymousUser or a reload sets
		// a name again.
		if (anonymousUser == null && StringUtils.isNotBlank(anonymousUserName)) {
			try {
				anonymousUser = UserDaoImpl.getInstance().findByName(anonymousUserName);
			} catch (Exception ex) {
				log.warn("Failed to find anonymus account <" + anonymousUserName + '>', ex);
			}
			if (anonymousUser == null) {
				log.error("Didn't find account <" + anonymousUserName + '>');
			}
			anonymousUserName = null;
		}
		return anonymousUser;
	}

	public static void setAnonymousUser(final UserDto user) {
		anonymousUser = user;
		anonymousUserName = user != null ? user.getName() : null;
	}

	public static boolean isGravatarEnabled() {
		return gravatarEnabled;
	}

	public static String getLogoffURL() {
		return logoffURL;
	}

	public static String getLoginPermission() {
		return loginPermission;
	}

	public static boolean isUserPresenceVisible() {
		return showPresence;
	}

	public static boolean isSystemAdminAllowedToTakeProjectOwnership() {
		return systemAdminAllowedToTakeProjectOwnership;
	}

	public static void setShowPresence(boolean showPresence) {
		Config.showPresence = showPresence;
	}

	/**
	 * If variable is set, all executions of scheduled tasks start exactly at this Date
	 * @param dt the start time of the scheduled events
	 */
	public static void setStartBackgroundProcessingAt(Date dt) {
		// Copies on both set and get, so callers cannot change the stored start time through the
		// Date they hold.
		startBackgroundProcessingAt = dt == null ? null : (Date) dt.clone();
	}

	/**
	 * @return the same start time for all scheduled background task
	 */
	public static Date getStartBackgroundProcessingAt() {
		return startBackgroundProcessingAt == null ? null : (Date) startBackgroundProcessingAt.clone();
	}

	/**
	 * @return delay of first backround activity in seconds
	 */
	public static long getBackgroundProcessingDelay() {
		return backgroundProcessingDelay;
	}

	/**
	 * set background processing period to a new value
	 *
	 * @param v new value of background processing period in seconds
	 */
	public static void setBackgroundProcessingPeriod(long v) {
		// Negative periods are stored as 0; setInboxProcessingPeriod does the same for inbox
		// polling.
		backgroundProcessingPeriod = v < 0 ? 0 : v;
	}

	/**
	 * @return interval in seconds for background activities
	 */
	public static long getBackgroundProcessingPeriod() {
		return backgroundProcessingPeriod;
	}

	/**
	 * set inbox polling period to a new value
	 *
	 * @param v new value of inbox polling period in seconds
	 */
	public static void setInboxProcessingPeriod(long v) {
		inboxPoll = v < 0 ? 0 : v;
	}

	/**
	 * @return interval in seconds for inbox polling
	 */
	public static long getInboxProcessingPeriod() {
		return inboxPoll;
	}

	/**
	 * WARN, format cannot be changed by locale!
	 * @return date time format
	 */
	public static String getDateTimeFormat() {
		return displayDateTimeFormat;
	}

	/**
	 * WARN, format cannot be changed by locale!
	 * @return date format
	 */
	public static String getDateFormat() {
		return displayDateFormat;
	}

	public static String getCBHome() {
		return CBHomePage;
	}

	public static String getContentType() {
		return getContentType("text/html");
	}

	public static String getContentType(String type) {
		// With UTF-8 as the character encoding, getContentType() gives "text/html; charset=UTF-8".
		return type + "; charset=" + getCharaterEncoding();
	}

	public static String getSourceCodeTextEncondig() {
		return sourceCodeTextEncoding;
	}

	public static boolean isLoadDiffs() {
		return loadDiffs;
	}

	/**
	 * Retrieves character encoding for an SCC
	 * @param scc system
	 * @return scc charset
	 */
	@Deprecated
	public static String getSCCCharaterEncoding(String scc) {
		return ScmEncodingsConfig.getSCCCharaterEncoding(scc);
	}

	public static String getCharaterEncoding() {
		return CharacterEncodingConfig.getInstance().getCharacterEncoding();
	}

	public static void setCharaterEncoding(String enc) {
		CharacterEncodingConfig.getInstance().setCharaterEncoding(enc);
	}

	public static void setRegistrationNotificationSender(String string) {
		// The sender keeps an empty string after trimming, while the address setter turns blank
		// into null; saveLoginConfig writes each one only when it is not null.
		registrationNotificationSender = StringUtils.trim(string);
	}

	public static String getRegistrationNotificationSender() {
		return registrationNotificationSender;
	}

	public static void setRegistrationNotificationAddress(String string) {
		registrationNotificationAddress = StringUtils.trimToNull(string);
	}

	public static String getRegistrationNotificationAddress() {
		return registrationNotificationAddress;
	}

	public static WikiStyleConfig getWikiStyleConfig() {
		return wikiStyleConfig;
	}

	/**
	 * Shared instance that reload parses into on each call.
	 */
	public static final ExtraNotificationConfig extraNotificationConfig = new ExtraNotificationConfig();

	private static final AuditConfig auditConfig = new AuditConfig();

	public static final RpeConfig rpeConfig = new RpeConfig();

	/**
	 * Returns the live map, which readRegistrationProjects fills.
	 */
	public static Map<Integer, List<Integer>> getRegistrationProjects() {
		return registrationProjects;
	}

	/**
	 * Reads the values of the default/new registered user(ex.: LDAP user) to the according projects and assigned to them roles
	 *
	 * In the configuration like:
	 * <project id="7219" role_id="3,4"/>
	 * <project id="1" role_id="4"/>
	 * <project id="21" role_id="3,4,7"/>
	 *
	 * @param config
	 */
	private static void readRegistrationProjects(final Configuration config) {
		// Counts the login.project entries by their id attribute, then reads each entry by index
		// through a subset.
		String projId = "[@id]";
		List<String> list = ConfigUtils.getList(config, "login.project" + projId);
		int len = list.size();
		for (int i = 0; i < len; ++i) {
			Configuration subset = config.subset("login.project(" + i + ")");
			int proj_id = subset.getInt(projId);
			String project_roles = subset.getString("[@role_id]");
			// role_id is a comma list, so role_id="3,4,7" on project 21 maps 21 to [3, 4, 7];
			// blank items between commas are skipped.
			String[] roleIds = project_roles.split("\\,"); // Add the Role IDs one by one
			log.debug("Default proj_id: " + proj_id + " with role_id: " + project_roles);
			Integer pr_id = Integer.valueOf(proj_id);
			// A project id repeated in the configuration adds its roles to the same list.
			List<Integer> roles = registrationProjects.get(pr_id);
			if (roles == null) {
				roles = new ArrayList<Integer>();
				registrationProjects.put(pr_id, roles);
			}
			for (int j=0;j<roleIds.length;++j) {
				String roleId = roleIds[j];
				roleId = StringUtils.trimToNull(roleId);
				if (roleId != null) {
					roles.add(new Integer(roleId));
				}
			}
		}
	}

	private static String[] getDefaultRoles(final Configuration config) {
		String defaultRoles = StringUtils.trimToNull(config.getString("login[@newAccountRole]",getDefaultNewAccountRoleDefault()));

		if (StringUtils.isNotBlank(defaultRoles)) {
			return defaultRoles.split("\\,");
		}
		return null;
	}

	/**
	 * Joins the built-in default roles with commas, giving "user".
	 */
	private static String getDefaultNewAccountRoleDefault() {
		return Joiner.on(",").join(defaultNewAccountRoleDefault);
	}

	private static void readSvnData(final Configuration svn) {
		ScmEncodingsConfig.readSvnEncoding(svn);

		exportSvnPasswords = svn.getBoolean("scc.svn[@export_passwords]", exportSvnPasswordsDefault);
		svnPasswordChmod = svn.getString("scc.svn[@password_chmod]", svnPasswordChmodDefault);

		try {
			// Without a default, getBoolean throws NoSuchElementException for a missing key, which
			// triggers the fallback to the nested svnserve[@start] form; save writes both forms.
			startSvnserve = svn.getBoolean("scc.svn[@svnserve_start]");
		} catch (NoSuchElementException ex) {
			try {
				startSvnserve = svn.getBoolean("scc.svn.svnserve[@start]", startSvnserveDefault);
			} catch (Exception ignore) {
				//ignore, no value for startSvnserve
			}
		}

		try {
			stopSvnserve = svn.getBoolean("scc.svn[@svnserve_stop]");
		} catch (NoSuchElementException ex) {
			try {
				stopSvnserve = svn.getBoolean("scc.svn.svnserve[@stop]", stopSvnserveDefault);
			} catch (Exception ignore) {
				//ignore, no value for stopSvnserve
			}
		}

		svnServePort = svn.getInt("scc.svn.svnserve[@port]", svnServePortDefault);
		// Options may be given as repeated values or as one comma list.
		svnOptions = getListWithDelimiterSplit(svn, "scc.svn.svnserve[@options]");

		if (log.isInfoEnabled()) {
			log.info("export_passwords: " + exportSvnPasswords + " startSvnserve: " + startSvnserve
					+ " stopSvnserve: " + stopSvnserve + " port: " + svnServePort);
		}

		svnServeEnvTable = readSvnserveEnvironmentValues(svn, "scc.svn.svnserve.env");

		svnListWithCommitMessages = svn.getBoolean("scc.svn[@list_with_commit_text]", svnListWithCommitMessagesDefault);
		svnCopyFullStructure = svn.getBoolean("scc.svn[@copy_full_template_strucure]", svnCopyFullStructureDefault);
		svnAddBugTraqProperties = svn.getBoolean("scc.svn[@add_bugtraq]", svnAddBugTraqPropertiesDefault);
		useSvnAdminLoadDump =  svn.getBoolean("scc.svn[@use_admin_load_dump]",useSvnAdminLoadDumpDefault);
		// trimToEmpty turns a missing URL into an empty string, which makes setSvnMRAccessUrl
		// derive one; svnServePort is already read above because that derivation uses it.
		setSvnMRAccessUrl(StringUtils.trimToEmpty(svn.getString("scc.svn[@mr-access-url]", svnMRAccessUrlDefault)));
		log.info("svnListWithCommitMessages " + svnListWithCommitMessages);
	}

	/**
	 * Reads information for setting environment variables to run svnserve
	 * @param svn
	 * @param prefix
	 * @return readed settings
	 */
	private static Map<String, String> readSvnserveEnvironmentValues(final Configuration svn, final String prefix) {
		Map<String, String> envTable = new HashMap<String, String>();

		try {
			// Walks the indexed env entries env(0), env(1) and so on, and stops at the first index
			// missing a key or value. With two entries the loop adds both and exits at index 2; a
			// NoSuchElementException from the configuration ends the walk the same way.
			for (int i = 0; ; i++) {
				// If there is a matching key, exception won't be thrown
				String key = svn.getString(prefix + "(" + i + ")[@key]");
				String value = svn.getString(prefix + "(" + i + ")[@value]");
				if (key == null || value == null) {
					break;
				}

				log.info("Svnserve environment <" + key + '=' + value + '>');

				envTable.put(key, value);
			}
		} catch (NoSuchElementException ignore) {
			//ignore
		}

		return envTable;
	}

	public static String getRegistration() {
		return registration;
	}

	public static void setRegistration(String string) {
		// A null mode becomes the empty registration mode.
		registration = StringUtils.trimToEmpty(string);
	}

	public static void setDisallowedEmailAddressExpression(String string) {
		// trimToEmpty keeps the expression non-null, which saveLoginConfig relies on when it calls
		// equals on it.
		disallowedEmailAddressExpression = StringUtils.trimToEmpty(string);
	}

	public static String getDisallowedEmailAddressExpression() {
		return disallowedEmailAddressExpression;
	}

	public static void setPasswordPolicyExpression(String regexp) {
		passwordPolicyExpression = StringUtils.trimToNull(regexp);
	}

	public static String getPasswordPolicyExpression() {
		return passwordPolicyExpression;
	}

	public static void save(UserDto user) throws ConfigurationException {
		// Saves the fixed sections only, with no extra parts.
		save(null, user);
	}

	/**
	 * Single instance kept across reloads; reload reads into it and save writes from it.
	 */
	private static SSOConfig SSOConfig = new SSOConfig();
	/**
	 * Created lazily by getDevelopmentModeConfig.
	 */
	private static DevelopmentModeConfig developmentModeConfig;

	public static SSOConfig getSSOConfig() {
		return SSOConfig;
	}

	/**
	 * Writes every setting back into the stored configuration, persists it for the given user and
	 * reapplies the result.
	 */
	public static void save(ISaveableToConfig[] saveparts, UserDto user) throws ConfigurationException {
		try {
			// Starts from readConfiguration rather than the override-aware read that init and
			// getConfiguration use.
			final Configuration config = configurationManager.readConfiguration();

			// Extra parts write first, so the fixed sections below win for any key that both
			// touch.
			if (saveparts != null) {
				for (int i = 0; i < saveparts.length; i++) {
					final ISaveableToConfig savepart = saveparts[i];
					savepart.save(config);
				}
			}

			getMailServerConfig().saveConfig(config);
			getLocationURL().saveConfig(config);
			getHgConfig().saveConfig(config);
			getGitConfig().saveConfig(config);
			getExternalScmConfigDto().saveConfig(config);

			if (StringUtils.isNotBlank(getSvnMRAccessUrl())) {
				config.setProperty("scc.svn[@mr-access-url]", getSvnMRAccessUrl());
			}

			// isStartSvnserve is false unless passwords are recoverable, and that is the value
			// stored; both key forms are written so either read path in readSvnData finds it.
			final Boolean startSVN = isStartSvnserve();
			config.setProperty("scc.svn.svnserve[@start]", startSVN);
			config.setProperty("scc.svn[@svnserve_start]", startSVN); // this is for backwards compatibility

			getMonitoringConfig().saveConfig(config);

			// Clear-then-set: the key is stored only when the value differs from its default, so
			// default values leave no entry; the same pattern follows for executeAsEnabled and
			// maxAllowedWordExportItemCount.
			config.clearProperty("self-signed-certificates[@accept]");
			if (acceptSelfSignedCertificates != acceptSelfSignedCertificatesDefault) {
				config.setProperty("self-signed-certificates[@accept]", acceptSelfSignedCertificates);
			}

			if (StringUtils.isBlank(languages)) {
				config.clearProperty("interactive[@languages]");
			} else {
				config.setProperty("interactive[@languages]", languages);
			}

			if (StringUtils.isBlank(exportTypes)) {
				config.clearProperty("interactive[@exportTypes]");
			} else {
				config.setProperty("interactive[@exportTypes]", exportTypes);
			}

			config.setProperty("interactive[@recentHistoryItems]", String.valueOf(maxHistoryItems));
			config.setProperty("interactive[@itemsPerPage]", String.valueOf(itemsPerPage));

			config.clearProperty("interactive[@executeAsEnabled]");
			if (executeAsEnabledDefault != isExecuteAsEnabled()) {
				config.setProperty("interactive[@executeAsEnabled]", Boolean.toString(isExecuteAsEnabled()));
			}

			config.clearProperty("interactive[@maxAllowedWordExportItemCount]");
			if (maxAllowedWordExportItemCountDefault != maxAllowedWordExportItemCount) {
				config.setProperty("interactive[@maxAllowedWordExportItemCount]",
						String.valueOf(maxAllowedWordExportItemCount));
			}
			config.setProperty("login[@inviteByEmailTimeoutInDays]", inviteByEmailTimeoutInDays);
			config.setProperty("login[@registration]", registration);
			config.setProperty("login[@cookiesAllowed]", Boolean.toString(isCookiesAllowed()));

			config.setProperty("login[@anonymous]", anonymousUser != null ? anonymousUser.getName() : null);
			config.setProperty("login[@newAccountType]", getDefaultNewAccountType());
			// Roles are stored as a comma list, the form getDefaultRoles splits again on reload.
			config.setProperty("login[@newAccountRole]", StringUtils.join(getDefaultNewAccountRole(), ","));
			config.setProperty("login[@displayLastActivityDate]", Boolean.toString(isDisplayLastAccountActivityDate()));
			config.setProperty("ie-strict-mode[@enabled]", Boolean.toString(isIeStrictMode()));

			saveLoginConfig(config);

			getSSOConfig().save(config);

			// License storage is written back through the license code handler.
			new LicenseCodeHandling(licenseCode).writeLicense(config, licenseStorage);

			config.setProperty("background[@inboxPolling]", Long.toString(getInboxProcessingPeriod()));
			// Only the hour and minute of the start time are stored; readBackgroundProcesses
			// recomputes the next date from them.
			final Date dt = getStartBackgroundProcessingAt();
			if (dt != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(dt);
				config.setProperty("background[@hour]", Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
				config.setProperty("background[@minute]", Integer.toString(cal.get(Calendar.MINUTE)));
			}
			// Negative delays or periods are not written.
			if (getBackgroundProcessingDelay() >= 0) {
				config.setProperty("background[@delay]", Long.toString(getBackgroundProcessingDelay()));
			}
			if (getBackgroundProcessingPeriod() >= 0) {
				config.setProperty("background[@period]", Long.toString(getBackgroundProcessingPeriod()));
			}

			getSearchConfig().save(config);

			if (ipFilterConfig != null) {
				ipFilterConfig.save(config);
			}

			getServiceDeskConfig().saveConfig(config);

			if (systemPropertiesConfig != null) {
				systemPropertiesConfig.saveConfig(config);
			}

			if (rpeConfig != null) {
				rpeConfig.saveConfig(config);
			}
			// installation is used without a null check, so save needs a configuration loaded by
			// reload first.
			installation.saveConfig(config);
			auditConfig.save(config);

			getSlackConfig().saveConfig(config);

			// The manager returns the stored tree, which is then reapplied, so every field matches
			// what was persisted.
			final Configuration configuration = configurationManager.saveConfiguration(config, user);
			reload(configuration);
		} catch (ConfigurationException ex) {
			log.error("Configuration cannot be saved", ex);

			// Configuration errors pass through unchanged; any other exception is wrapped in a
			// ConfigurationException.
			throw ex;
		} catch (Exception ex) {
			log.error("Configuration cannot be saved", ex);

			throw new ConfigurationException(ex);
		}
	}

	public static boolean isExportSvnPasswords() {
		//svnPassword must be recoverable for svn export-passwords
		return recoverablePasswords && exportSvnPasswords;
	}

	public static void setExportSvnPasswords(boolean enable) {
		exportSvnPasswords = enable;
	}

	public static boolean isExtractScmTrackerItemIdsFromCommitText() {
		return scmExtractTrackerItemIdsFromCommitText;
	}

	public static String getScmTaskIdExpression() {
		return scmTaskIdExpression;
	}

	public static List<String> getSshpassCommand() {
		return sshpassCommand;
	}

	/**
	 * A string "License:UserLicenseType", the part before ':' is the license, the part after is the user license type
	 * @param type
	 */
	public static void setDefaultNewAccountType(final String type) {
		// Both derived values are reset first, so an empty type leaves them null.
		defaultNewAccountLicense = null;
		defaultNewUserLicenseType = null;
		defaultNewAccountType = StringUtils.trimToNull(type);
		if (defaultNewAccountType != null) {
			try {
				// Text after ':' must name a UserLicenseType constant, otherwise the type stays
				// null; the part before ':' becomes the license. Without ':' the whole string
				// becomes the license and the type stays null.
				defaultNewUserLicenseType = UserLicenseType.valueOf(StringUtils.substringAfter(defaultNewAccountType, ":"));
			} catch (Throwable ignored) {
			}
			defaultNewAccountLicense = StringUtils.trimToNull(StringUtils.substringBefore(defaultNewAccountType, ":"));
		}
	}

	/**
	 * Check LicenseType.java for supported types.
	 *
	 * @return NULL if not defined
	 */
	public static String getDefaultNewAccountType() {
		return defaultNewAccountType;
	}

	public static String getDefaultNewAccountLicense() {
		return defaultNewAccountLicense;
	}

	/**
	 *
	 * @return default user license type or NULL
	 */
	public static UserLicenseType getDefaultNewUserLicenseType() {
		return defaultNewUserLicenseType;
	}

	public static String[] getDefaultNewAccountRole() {
		return defaultNewAccountRole;
	}

	public static void setDefaultNewAccountRoles(final String[] role) {
		defaultNewAccountRole = role;
	}

	public static File getDocumentStorageFile() {
		return documentStorageFile;
	}

	public static boolean isDisplayPlainTextDocumentAsHtml() {
		return displayPlainTextDocumentAsHtml;
	}

	public static boolean isDocumentRelocatable() {
		// Relocation is never reported while documents are stored in the database.
		return !storeDocumentsInDB && documentRelocatable;
	}

	public static boolean isDocumentStoredIntoDB() {
		return storeDocumentsInDB;
	}

	@Deprecated
	public static void setDocumentStoredIntoDB(boolean storeInDB) {
		storeDocumentsInDB = storeInDB;
	}

	public static boolean isDocumentAccessLogEnabled() {
		return logDocumentAccess;
	}

	public static int getDocumentAccessLogExpiration() {
		return documentAccessLogExpiration;
	}

	public static Integer getDocumentMaxHistory() {
		// A stored negative value is normalized to null on read, so -1 becomes null, meaning
		// unlimited.
		if (documentMaxHistory != null && documentMaxHistory.intValue() < 0) {
			// negative means unlimited
			documentMaxHistory = null;
		}
		return documentMaxHistory;
	}

	public static void setDocumentMaxHistory(Integer documentMaxHistory) {
		Config.documentMaxHistory = documentMaxHistory;
	}

	/**
	 * Returns the period of the for <document .. auto_restore_from_trash=" ..."/>
	 * default = 0 ms (do not auto-restore)
	 *
	 * @return the automatic restore from trash timeout in ms
	 */
	public static long getDocumentAutoRestoreFromTrashMs() {
		return documentAutoRestoreFromTrashMs;
	}

	/**
	 * @param periodInMillis sets the automatic restore from trash in ms
	 * @return the original automatic restore from trash timeout in ms
	 *
	 */
	public static long setDocumentAutoRestoreFromTrashMs(long periodInMillis) {
		// Returns the previous value so a caller can put it back later.
		long oldPeriodInMillis = documentAutoRestoreFromTrashMs;
		documentAutoRestoreFromTrashMs = periodInMillis;
		return oldPeriodInMillis;
	}

	public static boolean isCauseOfDeniedLoginShown() {
		return showDeniedLoginCause;
	}

	/**
	 * @param showCause whether to show the cause of a denied login
	 */
	public static void setCauseOfDeniedLoginShown(boolean showCause) {
		showDeniedLoginCause = showCause;
	}

	public static boolean isRecoverablePasswords() {
		return recoverablePasswords;
	}

	public static void setRecoverablePasswords(boolean recoverable) {
		recoverablePasswords = recoverable;
	}

	/**
	 * Tells whether send lost password per mail allowed.
	 * WARN only for local accounts.
	 * @see #allowLdapPasswordRecover
	 * @return true to allow "send lost password per mail" action
	 */
	public static boolean isSendLostPasswordPerMailAllowed(LdapRealmConfigurator ldapConfig) {
		// All three must hold: recoverable passwords, mailing allowed, and showRecovery when the
		// given LDAP realm is enabled.
		return recoverablePasswords && sendLostPasswordPerMail && allowLdapPasswordRecover(ldapConfig);
	}

	/**
	 * **WARN** use this method only, when at least one enabled realm is known to be a LDAP realm
	 * @param ldapConfig potentially an LDAP realm
	 * @return true to allow LDAP password recover
	 */
	public static boolean allowLdapPasswordRecover(LdapRealmConfigurator ldapConfig) {
		//local account, or AD/LDAP with Option <login showRecovery="true" />
		if (ldapConfig.getRealm().isEnabled()) {
			//configuration for AD / LDAP / (enabled - not only configured)
			return showRecovery;
		}
		//local account
		return true;
	}

	public static void setSendLostPasswordPerMailAllowed(boolean allowed) {
		sendLostPasswordPerMail = allowed;
	}

	public static boolean isCookiesAllowed() {
		return cookiesAllowed;
	}

	public static void setCookiesAllowed(boolean v) {
		cookiesAllowed = v;
	}

	public static boolean isForgetCookies() {
		return forgetCookies;
	}

	public static List<String> getSvnOptions() {
		return svnOptions;
	}

	/**
	 * @return true if svnserve is to be started, requires recoverable passwords
	 */
	public static boolean isStartSvnserve() {
		// svnserve can start only with recoverable passwords; setStartSvnserve alone does not make
		// this true.
		return recoverablePasswords && startSvnserve;
	}

	public static void setStartSvnserve(boolean v) {
		startSvnserve = v;
	}

	public static boolean isStopSvnserve() {
		return stopSvnserve;
	}

	public static void setStopSvnserve(boolean v) {
		stopSvnserve = v;
	}

	public static String getSvnPasswordChmod() {
		return svnPasswordChmod;
	}

	public static void setSvnPasswordChmod(String v) {
		svnPasswordChmod = v;
	}

	public static int getSvnServePort() {
		return svnServePort;
	}

	public static Map<String, String> getSvnServeEnvList() {
		return svnServeEnvTable;
	}

	public static boolean isSvnCopyFullStructure() {
		return svnCopyFullStructure;
	}

	public static void setSvnCopyFullStructure(final boolean svnCopyFullStructure) {
		Config.svnCopyFullStructure = svnCopyFullStructure;
	}

	public static boolean isSvnAddBugTraqProperties() {
		return svnAddBugTraqProperties;
	}

	public static boolean isUseSvnAdminLoadDump() {
		return useSvnAdminLoadDump;
	}

	/**
	 * @return SVN top url for Merge Requests
	 */
	public static String getSvnMRAccessUrl() {
		return svnMRAccessUrl;
	}

	/**
	 * @param accessUrl new accessUrl value
	 */
	public static void setSvnMRAccessUrl(String accessUrl) {
		if (StringUtils.isBlank(accessUrl)) {
			StringBuilder url = new StringBuilder();
			if (Common.isDockerEnv()) {
				url.append("http://");
				url.append(getLocationURL().getHostName());
				url.append(":8888/svn");
			} else {
				url.append("svn://");
				url.append(getLocationURL().getHostName());

				if (SVNSERVE_DEFAULT_PORT != getSvnServePort()) {
					url.append(":");
					url.append(getSvnServePort());
				}
			}
			url.append("/");
			accessUrl = url.toString();
		}
		Config.svnMRAccessUrl = accessUrl;
	}

	public static boolean isStartHgServe() {
		// The Hg settings live in the default HgConfig, which reload replaces each time.
		return getHgConfig().isServeStart();
	}

	public static void setStartHgServe(boolean startHgServe) {
		getHgConfig().setServeStart(startHgServe);
	}

	public static boolean isStopHgServe() {
		return getHgConfig().isServeStop();
	}

	public static void setStopHgServe(boolean stopHgServe) {
		getHgConfig().setServeStop(stopHgServe);
	}

	public static int getHgServePort() {
		return getHgConfig().getServePort();
	}

	public static String getHgWebConf() {
		return getHgConfig().getWebConf();
	}

	public static boolean isSvnListWithCommitMessages() {
		return svnListWithCommitMessages;
	}

	/**
	 * @return if last activity date account(s) displayed in administration
	 */
	public static boolean isDisplayLastAccountActivityDate() {
		return displayLastAccountActivityDate;
	}

	public static void setDisplayLastAccountActivityDate(boolean display) {
		displayLastAccountActivityDate = display;
	}

	/**
	 * @return the properties for the request header
	 */
	public static Map<String, String> getSingleSignOnRequestHeaderPopertiesMap() {
		return getSSOConfig().getSingleSignOnRequestHeaderPopertiesMap();
	}

	/**
	 * @return the header to extract the remote user from
	 */
	public static String getAccountAutoLoginRequestHeader() {
		return getSSOConfig().getAccountAutoLoginRequestHeader();
	}

	/**
	 * @return true if the the request header implementation is activated
	 */
	public static boolean isAccountAutoLoginRequestHeaderEnabled() {
		return getSSOConfig().isAccountAutoLoginRequestHeaderEnabled();
	}

	/**
	 * @param header true if the the request header implementation should be activated
	 */
	public static void setAccountAutoLoginRequestHeaderEnabled(Boolean header) {
		getSSOConfig().setAccountAutoLoginRequestHeaderEnabled(header);
	}

	/**
	 * @param header the request header in case of trusted Account auto login
	 */
	public static void setAccountAutoLoginRequestHeader(String header) {
		getSSOConfig().setAccountAutoLoginRequestHeader(header);
	}

	public static boolean isCaptchaEnabled() {
		return captchaEnabled;
	}

	public static String getAccountLink() {
		return accountLink;
	}

	public static void setAccountLink(String accountLink) {
		Config.accountLink = StringUtils.trimToNull(accountLink);
	}

	/**
	 * @return true if a phone number is mandatory on new registrations
	 */
	public static boolean isPhoneMandatory() {
		return phoneMandatory;
	}

	/**
	 * @return true if a company name is mandatory on new registrations
	 */
	public static boolean isCompanyMandatory() {
		return companyMandatory;
	}

	/**
	 * @return true if a industry is mandatory on new registrations
	 */
	public static boolean isIndustryMandatory() {
		return industryMandatory;
	}

	/**
	 * @return true if a country is mandatory on new registrations
	 */
	public static boolean isCountryMandatory() {
		return countryMandatory;
	}

	/**
	 * @return true if a postalAddress is mandatory on new registrations
	 */
	public static boolean isPostalAddressMandatory() {
		return postalAddressMandatory;
	}

	/**
	 * @return true if the last activity time of users is to be stored
	 */
	public static boolean isStoreLastActivityTime() {
		// Read from the license storage, not from the configuration tree.
		return licenseStorage.isStoreLastActivityTime();
	}

	public static String getCryptographyKey() {
		return cryptographyKey;
	}

	/**
	 * @return the API end point for external access
	 */
	public static String getRemoteApiUrl() {
		// The CB_REMOTE_API_URL system property wins; otherwise the base URL with context path is
		// used with /remote-api appended.
		String url = StringUtils.trimToNull(System.getProperty("CB_REMOTE_API_URL"));
		if (url == null) {
			url = getCodeBeamerBaseUrl(true) + "/remote-api";
		}
		if (log.isDebugEnabled()) {
			log.debug("API-URL: <" + url + '>');
		}
		return url;
	}

	public static void addSystemProperties(final Properties props) {
		if (log.isDebugEnabled()) {
			log.debug("Adding System properties:" + props);
		}

		// Keys and values are cast to String, so a Properties object holding other types fails
		// with ClassCastException.
		final Iterator iter = props.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			System.setProperty((String) entry.getKey(), (String) entry.getValue());
		}
	}

	/**
	 *
	 * @return the configuration element for the installation process
	 */
	public static Installation getInstallation() {
		return installation;
	}

	/**
	 *
	 * @param newInstallation overrides the file specified installation
	 */
	public static void setInstallation(Installation newInstallation) {
		installation = newInstallation;
	}

	public static OfficeEditConfig getOfficeEditConfig() {
		// Before the first reload these getters log a warning and return null instead of failing;
		// the breadcrumbs, paging and website display getters below do the same.
		if (officeEditConfig == null) {
			log.warn("OfficeEditConfig has not been initialized");
		}
		return officeEditConfig;
	}

	public static WebsiteDisplayConfig getWebsiteDisplayConfig() {
		if (websiteDisplayConfig == null) {
			log.warn("websiteDisplayConfig has not been initialized");
		}
		return websiteDisplayConfig;
	}

	/**
	 * @param newWebsiteDisplayConfig
	 */
	public static void setWebsiteDisplayConfig(WebsiteDisplayConfig newWebsiteDisplayConfig) {
		websiteDisplayConfig = newWebsiteDisplayConfig;
	}

	public static BreadcrumbsConfig getBreadcrumbsConfig() {
		if (breadcrumbsConfig == null) {
			log.warn("breadcrumbsConfig has not been initialized");
		}
		return breadcrumbsConfig;
	}

	public static PagingConfig getPagingConfig() {
		if (pagingConfig == null) {
			log.warn("wpaging config has not been initialized");
		}
		return pagingConfig;
	}

	public static GitConfig getGitConfig() {
		return GitConfig.getDefaultConfig();
	}

	public static ExternalScmConfigDto getExternalScmConfigDto() {
		return ExternalScmConfigDto.getDefaultConfig();
	}

	public static HgConfig getHgConfig() {
		return HgConfig.getDefaultConfig();
	}

	public static String getAntJvmArgs() {
		return antJvmArgs;
	}

	/**
	 * Accepts both forms of a list setting: repeated values are returned as read, and a single
	 * value is split on commas, trimmed and stripped of empty items, so "a, b,,c" gives [a, b, c]
	 * and a missing key an empty list.
	 */
	public static List<String> getListWithDelimiterSplit(Configuration config, String key) {
		List<String> list = ConfigUtils.getList(config, key);
		if (list.size() > 1) {
			//string is already splitted
			return list;
		}
		//read string value of key and split here
		list = new ArrayList<String>();
		String str = config.getString(key);
		if (str != null) {
			StringTokenizer st = new StringTokenizer(str, ",", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.length() != 0) {
					list.add(token);
				}
			}
		}
		return list;
	}

	/**
	 * Snapshot of build information whose public fields are set once by the constructor.
	 */
	public static class CBVersion
	{
		public CBVersion(String versionMain, String versionMinor, Date buildDate, String version) {
			this.versionMain = versionMain;
			this.versionMinor = versionMinor;
			this.buildDate = buildDate;
			this.version = version;
		}
		/** internal numbers for database */
		public String versionMain, versionMinor;

		/** build date */
		public Date buildDate;

		/** readable version details */
		public String version;

		/** return Main+Minor version as String */
		public String getShortVersion(){
			// Main and minor version formatted by DatabaseVersionDto.
			return new DatabaseVersionDto(versionMain, versionMinor).toString();
		}
	}

	public static CBVersion getCBVersion(LicenseCode license) {
		String versionMain = BuildInformation.getMainVersion();
		String versionMinor = BuildInformation.getMinorVersion();
		Date buildDate = BuildInformation.getBuildDate();

		// A minor part starting with '.' is appended directly and any other gets a space, so main
		// 2 with minor .1 gives "2.1" and with minor SP1 gives "2 SP1". The build date follows,
		// then the license type when a license with a type is given.
		final StringBuilder version = new StringBuilder(versionMain == null ? "" : versionMain);

		if (versionMinor != null && versionMinor.length() != 0) {
			if (!versionMinor.startsWith(".")) {
				version.append(' ');
			}
			version.append(versionMinor);
		}

		version.append(" (build date: ").append(BuildInformation.getBuildDateAsString()).append(')');

		if (license != null && license.getType() != null) {
			version.append(' ').append(license.getType());
		}

		return new CBVersion(versionMain, versionMinor, buildDate, version.toString());
	}

	public static String getVersion(LicenseCode license) {
		// Rebuilds the version from BuildInformation on every call.
		return getCBVersion(license).version;
	}

	public static Date getBuildDate() {
		return getCBVersion(null).buildDate;
	}

	public static DevelopmentModeConfig getDevelopmentModeConfig() {
		// Created lazily on first use, without locking.
		if (developmentModeConfig == null) {
			developmentModeConfig = new DevelopmentModeConfig();
		}
		return developmentModeConfig;
	}

	public static boolean isRunningTests() {
		// Scans the current thread's stack for JUnit or TestNG frames, so the result is true only
		// when called from inside a test run.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		List<StackTraceElement> list = Arrays.asList(stackTrace);
		for (StackTraceElement element : list) {
			String name = element.getClassName();
			if (name.startsWith("org.junit.") || name.startsWith("org.testng.")
					|| name.startsWith("junit.framework.")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true always, also for Jenkins builds, false is not detectable
	 */
	public static boolean isProductionMode() {
		// Development mode gives false. Otherwise production starts true and stays true both when
		// the class loads and when loading throws, so the result is the negation of
		// isDevelopmentMode.
		if (isDevelopmentMode()) {
			return false;
		}
		boolean production = true;
		try {
			Class<?> clazz = Class.forName("com.oblavel.codebeamer.testng.TestNGAnnotationTransformer");
			production = clazz != null;
		} catch (Throwable e) {
			// class cannot be loaded, not in development mode, so we assume that it is real production system
		}
		return production;
	}

	public static boolean isDevelopmentMode() {
		return getDevelopmentModeConfig().isDevelopmentMode();
	}

	/**
	 * Per-user load-test flags, each dropped 5 hours after it was written.
	 */
	private static Cache<UserDto, Boolean> loadTestUsers = CacheBuilder.newBuilder().expireAfterWrite(5,
			TimeUnit.HOURS).build();

	public static boolean isLoadTestMode(UserDto user) {
		if (user == null) {
			return false;
		}
		Boolean mode = loadTestUsers.getIfPresent(user);
		// A null user, an absent entry or an expired entry all count as not in load-test mode.
		return mode != null && Boolean.TRUE.equals(mode);
	}

	public static void setLoadTestMode(UserDto user, boolean mode) {
		if (user != null) {
			log.warn("Setting load-test mode for <" + user + ">, mode:" + mode);
			// Turning the mode off removes the entry instead of storing false.
			if (mode) {
				loadTestUsers.put(user, Boolean.TRUE);
			} else {
				loadTestUsers.invalidate(user);
			}
		}
	}

	public static void setMaxReportExportRows(int maxRows) {
		maxReportExportRows = maxRows;
	}

	public static int getMaxReportExportRows() {
		return maxReportExportRows;
	}

	public static int getMaxHistoryItems() {
		return maxHistoryItems;
	}

	public static void setMaxHistoryItems(int recentHistoryItems) {
		// Clamped to 5 through 50, so 80 becomes 50 and 2 becomes 5.
		maxHistoryItems = Math.max(Math.min(recentHistoryItems, 50), 5);
	}

	public static int getItemsPerPage() {
		return itemsPerPage;
	}

	public static void setItemsPerPage(int itemsPerPage) {
		// Clamped to 10 through 100, so 250 becomes 100 and 3 becomes 10.
		Config.itemsPerPage = Math.max(Math.min(itemsPerPage, 100), 10);
	}

	public static boolean isVerboseErrorPage() {
		return verboseErrorPage;
	}

	public static void setVerboseErrorPage(boolean verbose) {
		verboseErrorPage = verbose;
	}

	public static String getLanguages() {
		return languages;
	}

	public static void setLanguages(String languages) {
		Config.languages = languages;
	}

	public static String getExportTypes() {
		return exportTypes;
	}

	public static MonitoringConfig getMonitoringConfig() {
		return monitoringConfig;
	}

	public static void setMonitoringConfig(MonitoringConfig monitoringConfig) {
		Config.monitoringConfig = monitoringConfig;
	}

	public static boolean isAcceptSelfSignedCertificates() {
		return acceptSelfSignedCertificates;
	}

	public static void setAcceptSelfSignedCertificates(boolean acceptSelfSignedCertificates) {
		Config.acceptSelfSignedCertificates = acceptSelfSignedCertificates;
	}

	public static int getInviteByEmailTimeoutInDays() {
		return inviteByEmailTimeoutInDays;
	}

	public static void setInviteByEmailTimeoutInDays(int inviteByEmailTimeoutInDays) {
		Config.inviteByEmailTimeoutInDays = inviteByEmailTimeoutInDays;
	}

	public static void setExportTypes(String exportTypes) {
		Config.exportTypes = exportTypes;
	}

	public static void setMaxAllowedWordExportItemCount(int maxAllowedWordExportItemCount) {
		Config.maxAllowedWordExportItemCount = maxAllowedWordExportItemCount;
	}

	public static int getMaxAllowedWordExportItemCount() {
		return maxAllowedWordExportItemCount;
	}

	public static void setMailServerConfig(MailServerConfig mailServerConfig) {
		Config.mailServerConfig = mailServerConfig;
	}

	public static MailServerConfig getMailServerConfig() {
		return Config.mailServerConfig;
	}

	/**
	 * @return whether the notification mails should be sent only to project members
	 */
	public static boolean isNotificationMailsOnlyToProjectMembers() {
		return sendNotificationMailsOnlyToProjectMembers;
	}

	/**
	 * Sets whether notification mails should be sent only to project members.
	 *
	 * @param flag the flag value to set
	 */
	public static void setNotificationMailsOnlyToProjectMembers(boolean flag) {
		sendNotificationMailsOnlyToProjectMembers = flag;
	}

	/**
	 * @return whether to use the experimental advanced tracker mail notifications (2.0)
	 */
	public static boolean isExperimentalAdvancedTrackerNotificationSupport() {
		return experimentalAdvancedTrackerNotification;
	}

	public static SearchConfiguration getSearchConfig() {
		return searchConfig;
	}

	public static int getUserSessionHistoryExpiration() {
		return userSessionLogExpiration;
	}

	public static IPFilterConfig getIpFilterConfig() {
		return ipFilterConfig;
	}

	public static String getAuthorizedKeysFile() {
		return authorizedKeysFile;
	}

	public static String getCygwinInstallPath() {
		return cygwinInstallPath;
	}

	public static String getCygwinDriveMountPoint() {
		return cygwinDriveMountPoint;
	}

	public static String getLoopUrl() {
		// Without a configured loop URL, the base URL with context path is used.
		if (loopUrl == null) {
			return getLocationURL().getCodeBeamerBaseUrl(true);
		}
		return loopUrl;
	}

	public static String getSynchronizationHost() {
		return synchronizationHost;
	}

	public static boolean getShowRecovery() {
		return showRecovery;
	}

	public static boolean isAllowToEditEmail() {
		return allowToEditEmail;
	}

	public static boolean isAllowUserReactivation() {
		return allowUserReactivation;
	}

	public static WikiConfig getWikiConfig() {
		return WikiConfig.getInstance();
	}

	/**
	 * @return true: show project browser, false: do not show
	 */
	public static final boolean isShowProjectBrowser() {
		return showProjectBrowser;
	}

	/**
	 * @param showProjectBrowser set to true: show project browser, false: do not show
	 */
	public static final void setShowProjectBrowser(boolean showProjectBrowser) {
		Config.showProjectBrowser = showProjectBrowser;
	}

	/**
	 * @return true: installation still not finished
	 */
	public static boolean isInstallationRunning() {
		// Having no installation object, as before the first reload, counts as still running.
		Installation ins = getInstallation();

		//default: not installed on first start!
		return ins == null || ins.isRunning();
	}

	/**
	 * @return true if the installation is finished
	 * @see {@link #isInstallationRunning()}
	 */
	public static boolean isInstallationFinished() {
		return !isInstallationRunning();
	}

	public static void setRunning(boolean isInstallationRunning) {
		// Needs a loaded installation, since getInstallation returns null before reload.
		getInstallation().setRunning(isInstallationRunning);
	}

	/**
	 * @return max file size in Mbytes until project import asks for confirmation
	 */
	public static final float getProjectImportConfirmDialogFileSizeLimit() {
		return projectImportConfirmDialogFileSizeLimit;
	}

	/**
	 * @param fileSizeLimit max file size in Mbytes until project import asks for confirmation
	 */
	public static final void setProjectImportConfirmDialogFileSizeLimit(float fileSizeLimit) {
		Config.projectImportConfirmDialogFileSizeLimit = fileSizeLimit;
	}

	/**
	 * @return maximum columns displayed in cardboard
	 */
	public static final int getCardboardMaximumColumns() {
		return cardboardMaximumColumns;
	}

	/**
	 * @param cardboardMaximumColumns to display in cardboard
	 */
	public static final void setCardboardMaximumColumns(int cardboardMaximumColumns) {
		Config.cardboardMaximumColumns = cardboardMaximumColumns;
	}

	public static final void setIeStrictMode(boolean enabled) {
		// Disabling is warned about on every call, which includes each reload with strict mode
		// off.
		if (enabled != true) {
			log.warn("Internet Explorer strict mode is disabled!");
		}
		Config.ieStrictMode = enabled;
	}

	public static final boolean isIeStrictMode() {
		return ieStrictMode;
	}

	/** Returns the service desk configurations */
	public static final ServiceDeskConfig getServiceDeskConfig() {
		return serviceDeskConfig;
	}

	public static String getApachePasswordEncryption() {
		return apachePasswordEncryption;
	}

	public static void setApachePasswordEncryption(String apachePasswordEncryption) {
		Config.apachePasswordEncryption = apachePasswordEncryption;
	}

	public static UploadFilterConfig getUploadFilterConfig() {
		return uploadFilterConfig;
	}

	public static ReviewConfig getReviewConfig() {
		return reviewConfig;
	}

	public static SlackConfig getSlackConfig() {
		return slackConfig;
	}

	public static void setExecuteAsEnabled(boolean executeAsEnabled) {
		Config.executeAsEnabled = executeAsEnabled;
	}

	public static boolean isExecuteAsEnabled() {
		return executeAsEnabled;
	}

	public static ChatOpsPlatformConfig getChatOpsPlatformConfig() {
		return chatOpsPlatformConfig;
	}

	public static String getItemKeyAndIdTemplate() {
		return itemKeyAndIdTemplate;
	}

	public static void setItemKeyAndIdTemplate(String itemKeyAndIdTemplate) {
		Config.itemKeyAndIdTemplate = itemKeyAndIdTemplate;
	}

	public static AuditConfig getAuditConfig() {
		return auditConfig;
	}

	/**
	 * Writes the login keys that need more than a plain property set.
	 */
	private static void saveLoginConfig(final Configuration config) {
		if (Config.getRegistrationNotificationSender() != null) {
			config.setProperty("login[@notificationSender]", Config.getRegistrationNotificationSender());
		}

		if (Config.getRegistrationNotificationAddress() != null) {
			config.setProperty("login[@notificationAddress]", Config.getRegistrationNotificationAddress());
		}

		// The disallowed-email keys change only when the current expression differs from the
		// stored element. Then the obsolete attribute form is removed and the element is set, or
		// cleared when the expression is blank.
		Object dis_email = config.getProperty("login.disallowedEmails");
		if (!Config.getDisallowedEmailAddressExpression().equals(dis_email)) {
			config.clearProperty("login[@disallowedEmailAddressExpression]"); // obsolete
			if (StringUtils.isNotBlank(Config.getDisallowedEmailAddressExpression())) {
				config.setProperty("login.disallowedEmails", Config.getDisallowedEmailAddressExpression());
			} else {
				config.clearProperty("login.disallowedEmails");
			}
		}

		// Clear-then-set: the session log expiration is stored only when it differs from the
		// default of 90.
		config.clearProperty("login[@log-expiration]");

		if (Config.userSessionLogExpirationDefault != Config.getUserSessionHistoryExpiration()) {
			config.setProperty("login[@log-expiration]", String.valueOf(Config.getUserSessionHistoryExpiration()));
		}
	}

	public static Date getStartDate() {
		return startDate;
	}
}
