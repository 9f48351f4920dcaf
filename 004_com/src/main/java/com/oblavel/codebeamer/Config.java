/*
 * Loads the application's settings from an XML file into static fields and serves them through
 * static getters, and writes edited values back to the file. init, through the servlet context or
 * a file, records the settings file and on its first run calls reRead. reRead builds a
 * commons-configuration CompositeConfiguration from general.xml plus an optional my-general.xml
 * overlay, then parses each section in a fixed order into fields and helper config objects.
 * Several getters combine a setting with a license feature check or with the recoverable-passwords
 * flag. save reloads the files, copies current values into them and saves each XML layer except
 * my-general.xml. Version and build date come from a cb-build.properties classpath resource.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.config.ConfigUtils;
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
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.search.MimeTypeDocumentHandler;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.ServletContextAware;

/**
 * Every field and almost every method is static, so an instance only serves as an entry point.
 * Spring can create it and call setServletContext, or code can pass a settings file to the
 * constructor; both routes end in the static init.
 */
public class Config implements Serializable, ServletContextAware {

	/**
	 * Value holder returned by getCBVersion. It carries the main and minor version strings as
	 * read, the parsed build date (null when unparsable) and the composed display string.
	 */
	public static class CBVersion {

		public String versionMain;
		public String versionMinor;

		public Date buildDate;

		public String version;

		public CBVersion(String versionMain, String versionMinor, Date buildDate, String version) {
			super();
			this.versionMain = versionMain;
			this.versionMinor = versionMinor;
			this.buildDate = buildDate;
			this.version = version;
		}

	}

	private static final Logger log = Logger.getLogger(Config.class);

	/**
	 * Key prefix for the single sign-on settings. readRequestHeadersSingleSignOnPropertiesMap
	 * reads the user-id header and the header-to-property map under it, and save writes the
	 * user-id header back.
	 */
	private static final String SINGLE_SIGNON = "login.single-signon";
	public static final String DEFAULT_CYGWIN_PATH = "c:\\cygwin";
	public static final String DEFAULT_CYGWIN_DRIVE_MOUNT_POINT = "/cygdrive";

	static {
		// Set the list delimiter to the value of an impossible character value.
		// It disables building an array for the values with the same key.
		AbstractConfiguration.setDefaultListDelimiter('\0');
	}

	/**
	 * Encoding per repository type, keyed by ScmRepositoryType names. It is filled only by
	 * populateScmEncodingsMap at the end of reRead. getSCCCharaterEncoding falls back to
	 * characterEncoding for any key not in it.
	 */
	private static final Map<String, String> scmEncodings = new HashMap<String, String>();

	/**
	 * Sets the JVM-wide default locale to US before init runs. Locale-dependent formatters created
	 * afterwards, such as NumberFormat in the startup log, then follow US conventions.
	 */
	public void setServletContext(ServletContext servletContext) {
		Locale.setDefault(Locale.US);
		init(servletContext);
	}

	/**
	 * Loads nothing. Settings exist only after setServletContext or one of the static init methods
	 * has run.
	 */
	public Config() {

	}

	/**
	 * Loads directly from the given file and skips the servlet-only steps: setting the mail
	 * context path and registering the webapp directory.
	 */
	public Config(File generalXMLLocation) {
		init(generalXMLLocation);
	}
	/**
	 * Single license instance. It is used for the expiry log line, the feature checks in
	 * getAnonymousUser and the document getters, and for reading and writing license data.
	 */
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	/**
	 * The order matters: the mail context path and the webapp directory are set before the file is
	 * read. The settings file is general.xml under WEB-INF/classes, resolved to a real path
	 * through the context.
	 */
	public static void init(ServletContext context) {

		log.info("Initializing from ServletContext: " + context.getServerInfo());

		getLocationURL().setupMailContextPath(context);

		File webAppDir = new File(context.getRealPath("/"));
		CBPaths.getInstance().setCbWebappDir(webAppDir);

		String defaultConfigFile = context.getRealPath("/WEB-INF/classes/general.xml");

		init(new File(defaultConfigFile));

	}

	public static final int SVNSERVE_DEFAULT_PORT = 3690;

	/**
	 * reRead sets this as soon as the settings files are loaded, before any section is parsed, so
	 * init reads the files only once. A later init call only logs and checks disk space.
	 */
	static boolean initialized = false;

	private static MailServerConfig mailServerConfig = new MailServerConfig();

	private static LocationURL locationURL = new LocationURL();

	/**
	 * The setter clamps negative values to 0. The default 900 is fifteen minutes if, as the
	 * trailing note says, the unit is seconds.
	 */
	private static long inboxPoll = 900; // in seconds

	/**
	 * Overall encoding. It is used for the HTML content type and as the fallback in
	 * getSCCCharaterEncoding.
	 */
	private static String characterEncoding = "UTF-8"; // default encoding is UTF-8
	private static String cvsCharaterEncoding = "ISO-8859-1";
	private static String svnCharaterEncoding = "UTF-8";

	private static boolean scmChangeSetCommitTextEditable = true;

	public static final String IMMEDIATE_REGISTRATION = "";
	public static final String EMAIL_REGISTRATION = "email";
	public static final String SYSADMIN_REGISTRATION = "sysadmin";
	private static String registration = IMMEDIATE_REGISTRATION;

	/**
	 * Combined "license:type" value. setDefaultNewAccountType splits it into the two fields below
	 * it.
	 */
	private static String defaultNewAccountType = null;
	private static String defaultNewAccountLicense = null;
	private static UserLicenseType defaultNewUserLicenseType = null;
	private static String[] defaultNewAccountRole = { "user" };

	/**
	 * Resolved lazily from anonymousUserName by definedAnonymousUser.
	 */
	private static UserDto anonymousUser = null;
	private static String anonymousUserName = null;

	private static boolean gravatarEnabled = false;

	private static String registrationNotificationAddress = null;
	private static String registrationNotificationSender = "noreply@mailer.example";

	/**
	 * Maps a project id to role ids, filled by readRegistrationProjects and returned live by
	 * getRegistrationProjects.
	 */
	private static Map<Integer, List<Integer>> registrationProjects = new HashMap<Integer, List<Integer>>();

	/**
	 * The composite built by the latest readConfiguration call. save calls readConfiguration too,
	 * so after a save this refers to the freshly reloaded files.
	 */
	private static Configuration configuration = null;

	/**
	 * Set by init before reRead. readConfiguration dereferences it, so it must be non-null by
	 * then.
	 */
	private static File configFile = null;
	/**
	 * Rebuilt on each readClasspath call. getExtraClasspath hands out this same list.
	 */
	private static List<String> classpath = new ArrayList<String>();
	private static boolean parserShowFilenames = false;

	/**
	 * Stays -1 until parseTomcatConfigFile finds a connector marked secure.
	 */
	private static int SSLPort = -1; // port of the secure connector in Tomcat's server.xml

	private static String CBHomePage = "https://www.product.example";
	private static String CBHomeVisitMailTo = "first-visit@mailer.example";

	private static boolean usePlugin = true;

	/**
	 * Created on the first reRead and cleared on later ones. getFileGroup returns this same
	 * Vector, so holders of it see each reload.
	 */
	private static Vector<FileGroupDto> fileGroup = null;

	private static String displayDateTimeFormat = "MMM dd HH:mm yyyy";
	private static String displayDateFormat = "MMM dd yyyy";

	private static Date startBackgroundProcessingAt = null;
	private static long backgroundProcessingDelay = 0;
	/**
	 * 24 * 60 * 60 = 86400, the number of seconds in a day. The setter clamps negatives to 0.
	 */
	private static long backgroundProcessingPeriod = 24 * 60 * 60;

	private static SearchConfiguration searchConfig = new SearchConfiguration();

	private static String disallowedEmailAddressExpression = "";

	private static String passwordPolicyExpression; // regular expression for
	// complex passwords

	private static boolean recoverablePasswords = true;
	private static boolean sendLostPasswordPerMail = true;

	private static String ignoredDirs = "CVS;SCCS;RCS;.svn;.hg;.git";

	private static boolean cookiesAllowed = true;
	private static boolean forgetCookies = false;

	private static boolean displayPlainTextDocumentAsHtml = false;

	private static File documentStorageFile = null;
	private static boolean documentRelocatable = false;
	private static boolean storeDocumentsInDB = false;
	private static boolean logDocumentAccess = true;
	private static int documentAccessLogExpiration = 0;

	private static int userSessionLogExpiration = 90;

	private static String loginPermission = null;
	private static String logoffURL = null;

	private static String accountLink = null ;
	private static boolean displayLastAccountActivityDate = true;
	private static String singleSignOnRequestHeader = null;

	private static boolean phoneMandatory = false;
	private static boolean companyMandatory = false;
	private static boolean postalAddressMandatory = false;

	/**
	 * Group 1 captures one or more ids after a '#'. Each id has 4 to 10 digits with no leading
	 * zero, and ids are joined by a comma or by whitespace. A terminator or the end of input must
	 * follow. For "#1234,5678 done", group 1 is "1234,5678". For "#1234, 5678", group 1 is "1234"
	 * and ", " is the terminator. "#123" does not match.
	 */
	private static String scmTaskIdExpression = "#(([1-9][0-9]{3,9})((,|\\s+)[1-9][0-9]{3,9})*)(?:\\z|[\\s.,;:)/\\-]+)";
	private static boolean scmExtractTrackerItemIdsFromCommitText = true;
	private static boolean apacheHtaccess = true;

	private static boolean startSvnserve = false;
	private static boolean stopSvnserve = false;
	private static List<String> svnOptions = null;
	private static boolean exportSvnPasswords = false;
	private static String svnPasswordChmod = "0600";
	private static int svnServePort = SVNSERVE_DEFAULT_PORT;
	/**
	 * Built by readSvnserveEnvironmentValues from numbered env elements.
	 */
	private static Map<String, String> svnServeEnvTable = null;
	private static boolean svnListWithCommitMessages = true;
	private static boolean svnCopyFullStructure = false;
	private static String svnMRAccessUrl = null;

	// codepane text encoding
	private static String sourceCodeTextEncoding = "Cp1252";

	private static String authorizedKeysFile;

	private static String cryptographyKey = "00-00-00-00-00-00-00-00"; // default, overridden by cryptography[@key]

	private static String antJvmArgs = null;

	/**
	 * Rebuilt from the composite on each reRead.
	 */
	private static Installation installation;
	private static DatabaseConfig databaseConfig;

	private static GitConfig gitConfig;
	private static HgConfig hgConfig;

	private static List<String> jvmMemoryNotificationRecipients = new ArrayList<String>();
	/**
	 * A fraction of memory. readJvmEventNotification resets any value outside [0, 1) to 0.0.
	 */
	private static double jvmMemoryNotificationUsageThreshold = 0.85;
	private static long jvmMemoryNotificationGapMillisec = 15 * 60 * 1000;	// mails send every 15 mins by default

	/**
	 * The setter stores this unclamped, unlike itemsPerPage and maxHistoryItems.
	 */
	private static int maxReportExportRows = 5000;
	/**
	 * setItemsPerPage keeps this within 10..100; setMaxHistoryItems keeps maxHistoryItems within
	 * 5..50.
	 */
	private static int itemsPerPage = 25;
	private static int maxHistoryItems = 5;
	private static boolean verboseErrorPage = false;
	private static String languages = null;
	private static String geoIPRequestURL = null;

	/**
	 * Maps a request header name to a user property. Entries are added on each read and are never
	 * removed here.
	 */
	private static Map<String, String> singleSignOnRequestHeaderPopertiesMap = new HashMap<String, String>();

	private static boolean sendNotificationMailsOnlyToProjectMembers = false;

	private static boolean experimentalAdvancedTrackerNotification = false;

	private static IPFilterConfig ipFilterConfig = new IPFilterConfig();

	private static String cygwinInstallPath = DEFAULT_CYGWIN_PATH;
	private static String cygwinDriveMountPoint = DEFAULT_CYGWIN_DRIVE_MOUNT_POINT;

	private static final boolean ENABLE_CONFIG_VALIDATION = false;

	/**
	 * Overlay file looked up first beside configFile and then on the classpath. save never writes
	 * a layer with this file name.
	 */
	private static final String MY_GENERAL_XML = "my-general.xml";

	/**
	 * When false, readConfiguration loads only the main file.
	 */
	protected static boolean use_my_general_xml = true;

	/**
	 * Replaced on each reRead by the license read from the configuration, and written back by
	 * save.
	 */
	private static LicenseStorage licenseStorage = new LicenseStorage();


	private static File sccLocation;

	/**
	 * getLoopUrl falls back to the base URL while this is null.
	 */
	private static String loopUrl;

	private static List<String> scmSynergyStartOptions;

	/**
	 * One shared instance. It is parsed again in place on every reRead rather than replaced.
	 */
	public static final ExtraNotificationConfig extraNotificationConfig = new ExtraNotificationConfig();

	/**
	 * Filled on the first getProperties call and then reused, even when the resource was missing
	 * and the Properties object is empty.
	 */
	private static Properties cachedCbBuildProperties = null;

	/**
	 * Parses build.date as four-digit year, month and day separated by slashes, then 24-hour hours
	 * and minutes.
	 */
	private static final SimpleDateFormat BUILD_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	/*
	 * Initialize Configuration.
	 *
	 */
	public static void init(File _configFile) {

		// The version is logged before the file is read. getVersion reads only the classpath build
		// properties, so it does not depend on configFile.
		log.debug("Initializing using configFile <" + _configFile + ">");

		String userName = System.getProperty("user.name");
		log.info("Startup: " + new Date() + " user <" + userName + ">");
		log.info(getVersion(null));

		logJavaInfo();

		if (!initialized) {
			// The two configuration exceptions are only logged, so init returns normally with
			// whatever reRead parsed before the failure. Any other Throwable is logged as fatal
			// and rethrown as CodebeamerRuntimeException.
			try { // no throws chain needed

				configFile = _configFile;

				try {
					reRead();
				} catch (ConfigurationException ex) {
					log.error("ConfigurationException", ex);
				} catch (ConversionException ex) {
					log.error("ConversionException", ex);
				}

				log.trace("This license expires at "	+ licenseCode.getExpiringDate() + " in "
								+ NumberFormat.getInstance().format(licenseCode.getExpireDateInDays()) + " day(s)");
			} catch (Throwable ex) {
				String msg = "Fatal error when reading configuration on '" + _configFile + "'";
				log.fatal(msg, ex);
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}
		// Runs on every init call, even after the first. Any failure while finding the install dir
		// or measuring space is swallowed.
		try {

			File installDir = new File(CBPaths.getInstance().getCbInstallDir());
			long usableSpace = Common.getUsableDiskSpaceInKB(installDir);
			// Converts kilobytes to megabytes by integer division. For example, 2097152 KB is
			// logged as "2,048 MB" with the US grouping separator.
			log.info(NumberFormat.getIntegerInstance().format(usableSpace/1024) + " MB usable space under " + installDir.getAbsolutePath());
		} catch (Throwable ex) {
			// ignore
		}
	}

	/**
	 * Logs OS, JVM and temp directory. A missing os.version is shown as "#".
	 */
	private static void logJavaInfo() {
		Properties props = System.getProperties();

		String os_name = props.getProperty("os.name");
		String os_version = props.getProperty("os.version");
		if (os_version == null) {
			os_version = "#";
		}

		String jvm = Common.getJVMInfo();

		log.info("OS: " + os_name + " Version: " + os_version);
		log.info("JVM: " + jvm);

		log.info("java.io.tmpdir: <" + props.getProperty("java.io.tmpdir") + ">");

		log.debug("CLASSPATH: " + props.getProperty("java.class.path"));
	}

	/**
	 * Same LocationURL call as getCodeBeamerBaseUrl, but with false instead of true.
	 */
	public static String getCodeBeamerHostUrl() {
		return getLocationURL().getCodeBeamerBaseUrl(false);
	}

	public static String getCodeBeamerBaseUrl() {
		return getLocationURL().getCodeBeamerBaseUrl(true);
	}

	public static LocationURL getLocationURL() {
		return locationURL;
	}

	public static void setLocationURL(LocationURL hostLocation) {
		locationURL = hostLocation;
	}

	/**
	 * Multiplies the license value by 60, so a stored 30 yields 1800.
	 */
	public static final int getFloatingSessionTimeout() {
		return licenseStorage.getFloatingSessionTimeout() * 60;
	}

	/**
	 * Skipped when the directory is unknown or unreadable. Parse errors are logged and never
	 * thrown, so a bad server.xml only leaves SSLPort unchanged.
	 */
	private static void parseTomcatConfigFile() {
		File tomcatHome = CBPaths.getInstance().getTomcatDir();
		if ((tomcatHome != null) && tomcatHome.canRead()) {
			try {
				File cnf = new File(tomcatHome, "conf" + File.separatorChar + "server.xml");
				parseTomcatConfigFile(cnf);
			} catch (ConfigurationException ex) {
				log.error("ConfigurationException", ex);
			} catch (ConversionException ex) {
				log.error("ConversionException", ex);
			}
		}
	}

	/**
	 * Counts connectors by their port attributes and takes the port of the first one, in document
	 * order, whose secure attribute is true. With connectors on ports 8080 (not secure) and 8443
	 * (secure="true"), SSLPort becomes 8443.
	 */
	private static void parseTomcatConfigFile(File file) throws ConfigurationException {
		XMLConfiguration config = ConfigUtils.loadXMLConfiguration(file, false);

		String prefix = "Service.Connector";

		@SuppressWarnings("unchecked")
		List<Object> connector = config.getList(prefix + "[@port]");

		for (int i = 0; i < connector.size(); i++) {
			boolean isSec = config.getBoolean(prefix + "(" + i + ")[@secure]", false);
			if (isSec) {
				SSLPort = config.getInt(prefix + "(" + i + ")[@port]");
				log.info("SSL port is: " + SSLPort);
				break;
			}
		}

	}

	public static boolean isPlugin() {
		return usePlugin;
	}

	public static int getSSLPort() {
		return SSLPort;
	}

	public static Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * general.xml is the composite's in-memory layer, so setProperty calls made during save land
	 * in it. A layer added later, here my-general.xml, is consulted first on reads and so
	 * overrides general.xml. The static field is assigned before the overlay is added, but it
	 * refers to the same composite, so the overlay is visible through it.
	 */
	private static Configuration readConfiguration() throws ConfigurationException {

		if (!configFile.isFile()) {
			String msg = configFile.getAbsolutePath() + " doesn't exist";
			log.fatal(msg);
			throw new ConfigurationException(msg);
		}
		XMLConfiguration config = ConfigUtils.loadXMLConfiguration(configFile, false);
		CompositeConfiguration cc = new CompositeConfiguration(config);

		configuration = cc;

		if (use_my_general_xml) {
			File myFile = new File(configFile.getParent(), MY_GENERAL_XML);
			if (myFile.canRead()) {
				log.info("Using also <" + myFile.getAbsolutePath() + ">");
				XMLConfiguration myconfig = ConfigUtils.loadXMLConfiguration(myFile, false);
				cc.addConfiguration(myconfig);
			} else {
				// Falls back to the classpath only when no readable my-general.xml sits beside the
				// main file. If neither exists, only the main file is used.
				InputStream is = Config.class.getClassLoader().getResourceAsStream(MY_GENERAL_XML);
				if (is != null) {
					log.info("Loading " + MY_GENERAL_XML + " from classpath.");
					XMLConfiguration myconfig = ConfigUtils.loadXMLConfiguration(is, false);
					cc.addConfiguration(myconfig);
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(ConfigurationUtils.toString(cc));
		}

		return cc;

	}

	/**
	 * fileGroup is emptied first because readFile appends to it.
	 */
	protected static void reRead() throws ConfigurationException {

		if (fileGroup == null) {
			fileGroup = new Vector<FileGroupDto>();
		} else {
			fileGroup.clear();
		}

		Configuration config = readConfiguration();

		initialized = true;

		// From here on, each section reads from the same composite. The order below matters
		// wherever a step uses an earlier result.
		installation = new Installation(config);

		parseTomcatConfigFile();

		CBPaths.getInstance().setProjectsDir(config.getString("projectsDir"));

		databaseConfig = new DatabaseConfig(config);

		// Needs the version string, which getVersion builds from the build properties.
		licenseStorage = new LicenseCodeHandling(licenseCode).readLicense(new ReleaseId(getVersion(null)), config);

		readLogin(config);

		extraNotificationConfig.parse(config);

		readRegistrationProjects(config);

		getSearchConfig().read(config, MimeTypeDocumentHandler.getInstance());

		// trimToNull turns a present but blank value into null, not into the previous default.
		sourceCodeTextEncoding = StringUtils.trimToNull(config.getString("scc[@text-encoding]",
				sourceCodeTextEncoding));

		readSvnData(config);

		gitConfig = new GitConfig(config);

		hgConfig = new HgConfig(config);

		readBackgroundProcesses(config);

		readDateFormat(config);

		readParsers(config);

		readCVS(config);

		CBHomePage = config.getString("cb[@home]", CBHomePage);
		CBHomeVisitMailTo = config.getString("cb[@mailto]", CBHomeVisitMailTo);

		readEncoding(config);

		readScc(config);

		getMailServerConfig().readConfig(config);

		getLocationURL().readConfig(config);

		readDocument(config);

		readFile(config);

		readAnt(config);

		readClasspath(config);

		readJvmEventNotification(config);

		cryptographyKey = config.getString("cryptography[@key]", cryptographyKey);

		geoIPRequestURL = StringUtils.trimToNull(config.getString("geoIP[@requestUrl]", geoIPRequestURL));

		readRequestHeadersSingleSignOnPropertiesMap(config);

		RuleEngine.getInstance().readConfiguration(config);

		// These setters apply their clamps. For example, an itemsPerPage of 200 is stored as 100
		// and recentHistoryItems of 2 as 5.
		setMaxReportExportRows(config.getInt("reports[@export]", maxReportExportRows));

		setMaxHistoryItems(config.getInt("interactive[@recentHistoryItems]", maxHistoryItems));
		setItemsPerPage(config.getInt("interactive[@itemsPerPage]", itemsPerPage));
		setVerboseErrorPage(config.getBoolean("interactive[@verboseErrorPage]", verboseErrorPage));
		// No default is given, so an absent key resets languages to null.
		setLanguages(config.getString("interactive[@languages]"));

		// The default is the literal false, not the current value, so each reRead turns the flag
		// off unless the key sets it.
		setNotificationMailsOnlyToProjectMembers(config.getBoolean("mail[@onlyToProjectMembers]", false));
		experimentalAdvancedTrackerNotification = config.getBoolean("mail[@experimental-advanced-tracker-notification]", experimentalAdvancedTrackerNotification);

		EntityMetadataRegistry.getInstance().readConfiguration(config);

		ipFilterConfig.read(config);

		// Must run last because it reads the svn and cvs encodings and the git and hg configs set
		// above. Run earlier on the first read, gitConfig would still be null.
		populateScmEncodingsMap();
	}

	/**
	 * Puts four entries, one per repository type name. Each later call overwrites the same keys.
	 */
	private static void populateScmEncodingsMap() {
		scmEncodings.put(ScmRepositoryType.svn.name(), svnCharaterEncoding);
		scmEncodings.put(ScmRepositoryType.cvs.name(), cvsCharaterEncoding);
		scmEncodings.put(ScmRepositoryType.git.name(), gitConfig.getEncoding());
		scmEncodings.put(ScmRepositoryType.hg.name(), hgConfig.getEncoding());
	}

	public static String getGeoIPRequestURL() {
		return geoIPRequestURL;
	}

	private static void readCVS(Configuration config) {

		cvsCharaterEncoding = StringUtils.trim(config.getString("character-encoding[@cvs]", cvsCharaterEncoding));
		cvsCharaterEncoding = StringUtils.trim(config.getString("cvs[@character-encoding]", cvsCharaterEncoding)); // compatible
		// mode
		cvsCharaterEncoding = StringUtils.trim(config.getString("scc.cvs[@character-encoding]", cvsCharaterEncoding));

		log.info("CVS character-encoding: <" + cvsCharaterEncoding + ">");
	}

	private static void readScc(Configuration config) {
		scmChangeSetCommitTextEditable = config.getBoolean("scc[@scm-change-set-text-editable]",
				scmChangeSetCommitTextEditable);

		scmTaskIdExpression = config.getString("scc[@task_expression]", scmTaskIdExpression);
		scmExtractTrackerItemIdsFromCommitText = config.getBoolean("scc[@extract_tracker_item_ids_from_commit]",
				scmExtractTrackerItemIdsFromCommitText);
		apacheHtaccess = config.getBoolean("scc[@htaccess]", apacheHtaccess);

		log.info("sccTaskIdExpression: <" + scmTaskIdExpression + "> htaccess: " + apacheHtaccess);

		// The three built-in options apply only when no scc.synergy.start option elements exist.
		// Otherwise the configured list replaces them entirely.
		scmSynergyStartOptions = new ArrayList<String>();
		scmSynergyStartOptions.add("-nogui");
		scmSynergyStartOptions.add("-m");
		scmSynergyStartOptions.add("-q");
		scmSynergyStartOptions = config.getList("scc.synergy.start[@option]", scmSynergyStartOptions);

		authorizedKeysFile = config.getString("scc[@authorizedKeysFile]");

		cygwinInstallPath = config.getString("scc[@cygwinInstallPath]", getCygwinInstallPath());
		cygwinDriveMountPoint = config.getString("scc[@cygwinDriveMountPoint]", getCygwinDriveMountPoint());

		// When set, the directory tree is created if missing, so later code can write into it.
		String loc = config.getString("scc[@location]");
		if (loc != null) {
			sccLocation = new File(loc);
			sccLocation.mkdirs();
		}

		loopUrl = config.getString("scc[@loopUrl]");

	}

	/**
	 * True only when recoverable passwords are on as well. isExportSvnPasswords, isStartSvnserve
	 * and isSendLostPasswordPerMailAllowed apply the same gate.
	 */
	public static boolean isApacheHtaccess() {
		return recoverablePasswords && apacheHtaccess;
	}

	public static Collection<String> getScmSynergyStartOptions() {
		return scmSynergyStartOptions;
	}

	public static boolean isScmChangeSetCommitTextEditable() {
		return scmChangeSetCommitTextEditable;
	}

	/**
	 * The current value is the default, so an absent key keeps the earlier encoding.
	 */
	private static void readEncoding(Configuration config) {
		characterEncoding = config.getString("character-encoding[@value]", characterEncoding);
	}

	public static List<String> getJvmMemoryNotificationRecipients() {
		return jvmMemoryNotificationRecipients;
	}

	public static void setJvmMemoryNotificationRecipients(List<String> recipients) {
		jvmMemoryNotificationRecipients = recipients;
	}

	public static double getJvmMemoryNotificationUsageThreshold() {
		return jvmMemoryNotificationUsageThreshold;
	}

	public static void setJvmMemoryNotificationUsageThreshold(double usageThreshold) {
		jvmMemoryNotificationUsageThreshold = usageThreshold;
	}

	public static long getJvmMemoryNotificationGapMillisec() {
		return jvmMemoryNotificationGapMillisec;
	}

	/**
	 * The threshold accepts 0 up to but excluding 1: 0.9 is kept, while 1.2 or -0.1 becomes 0.0. A
	 * gap of 10 minutes becomes 600000 ms, and a gap of 0 or an absent key keeps the previous
	 * value.
	 */
	private static void readJvmEventNotification(Configuration config) {
		final String jvmPrefix = "jvm";

		jvmMemoryNotificationRecipients = getListWithDelimiterSplit(config, jvmPrefix + "[@recipients]");
		jvmMemoryNotificationUsageThreshold = config.getDouble(jvmPrefix + "[@memory-notification-usage-threshold]", jvmMemoryNotificationUsageThreshold);
		if (jvmMemoryNotificationUsageThreshold < 0 || jvmMemoryNotificationUsageThreshold >= 1) {
			jvmMemoryNotificationUsageThreshold = 0.0;
		}

		int jvmemoryNotificationGapMinutes = config.getInt(jvmPrefix + "[@memory-notification-gap]", -1);
		if (jvmemoryNotificationGapMinutes > 0) {
			jvmMemoryNotificationGapMillisec = jvmemoryNotificationGapMinutes * 60 * 1000;
		}
	}

	/**
	 * For each listed directory that exists, adds every entry directly inside it whose name ends
	 * in ".jar", in any letter case, without descending into subdirectories. Then adds each listed
	 * file that exists, as an absolute path. Missing entries are only logged, and duplicates are
	 * kept.
	 */
	private static void readClasspath(Configuration config) {

		classpath.clear();

		List<String> list = getListWithDelimiterSplit(config, "classpath[@dir]");

		for (String dir : list) {
			dir = StringUtils.trimToNull(dir);
			if (dir != null) {
				File d = new File(dir);

				if (d.exists()) {
					String[] lst = d.list();

					for (int j = 0; j < lst.length; j++) {
						String fn = d.getAbsolutePath() + File.separatorChar + lst[j];

						if (fn.toLowerCase().endsWith(".jar")) {
							log.debug("Add to parser's classpath: <" + fn + ">");
							classpath.add(fn);
						}

					}
				} else {
					log.debug("Directory <" + dir + "> does not exist.");
				}
			}
		}

		list = getListWithDelimiterSplit(config, "classpath[@file]");

		for (String file : list) {
			file = StringUtils.trimToNull(file);
			if (file != null) {
				File f = new File(file);
				if (f.exists()) {
					log.debug("Add to parser's classpath: <" + file + ">");
					classpath.add(f.getAbsolutePath());
				} else {
					log.warn(file + " does not exist");
				}
			}
		}

	}

	/**
	 * Each listed path that is a directory is passed to ExePaths. Other paths only produce a
	 * warning. antJvmArgs becomes null when its key is absent.
	 */
	private static void readAnt(Configuration config) {

		List<String> list = getListWithDelimiterSplit(config, "ant[@addPath]");

		for (String ap : list) {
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

		antJvmArgs = config.getString("ant[@jvmArgs]");

	}

	/**
	 * Builds one FileGroupDto per file.group element, indexed by the count of type attributes.
	 * Groups whose extensions are blank are skipped with a 1-based warning number.
	 */
	private static void readFile(Configuration config) {

		String tp, dsc, exts, psr, switches;

		@SuppressWarnings("unchecked")
		List<Object> list = config.getList("file.group[@type]");

		if ((list != null) && (list.size() > 0)) {
			Map<String, FileGroupDto> groupsPerType = new LinkedHashMap<String, FileGroupDto>(list.size());
			for (int i = 0; i < list.size(); i++) {
				Configuration subset = config.subset("file.group(" + i + ")");

				tp = subset.getString("[@type]");
				dsc = subset.getString("[@description]");

				exts = subset.getString("[@extensions]");

				// Commas become semicolons, so "java, jav" becomes "java; jav". A missing
				// attribute becomes blank and is skipped below.
				exts = StringUtils.trimToEmpty(StringUtils.replace(exts, ",", ";"));

				if (StringUtils.isBlank(exts)) {
					log.warn("Empty \"extensions\" entry: " + (i + 1));
				} else {
					psr = subset.getString("[@parser]");
					switches = subset.getString("[@switches]");

					FileGroupDto fg = new FileGroupDto(StringUtils.trim(tp), StringUtils.trim(dsc), exts,
							StringUtils.trim(psr), switches);

					log.debug("file.group: type=<" + tp + "> exts=<" + exts + ">");

					// Keyed by type, so a later group with the same type replaces the earlier one
					// but keeps its position in the LinkedHashMap.
					groupsPerType.put(fg.getType(), fg);
				}
			}

			fileGroup.addAll(groupsPerType.values());
		}
	}

	/**
	 * A storage path that is not an existing directory leaves documentStorageFile null. The
	 * absolute form of the path is used only in the log line.
	 */
	private static void readDocument(Configuration config) {

		displayPlainTextDocumentAsHtml = config.getBoolean("document[@display-plain-text-as-html]",
				displayPlainTextDocumentAsHtml);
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

		storeDocumentsInDB = config.getBoolean("document[@store-into-db]", storeDocumentsInDB);

		documentRelocatable = config.getBoolean("document[@relocatable]", documentRelocatable);

		logDocumentAccess = config.getBoolean("document[@access-log]", logDocumentAccess);
		documentAccessLogExpiration = config.getInt("document[@log-expiration]", documentAccessLogExpiration);

		log.info("display-plain-text-as-html: " + displayPlainTextDocumentAsHtml + ", storage-path: "
				+ ((documentStorageFile == null) ? "#" : documentStoragePath) + ", relocatable: " + documentRelocatable);

	}

	private static void readParsers(Configuration config) {

		parserShowFilenames = config.getBoolean("parsers[@showFilenames]", parserShowFilenames);

		ignoredDirs = StringUtils.trim(config.getString("parsers[@ignoredDirs]", ignoredDirs));

		log.info("ignoreDirs: <" + ignoredDirs + ">");
	}

	private static void readDateFormat(Configuration config) {

		displayDateTimeFormat = StringUtils.trim(config.getString("date[@datetime]", displayDateTimeFormat));
		displayDateFormat = StringUtils.trim(config.getString("date[@date]", displayDateFormat));

		log.info("DateTimeFormat: <" + displayDateTimeFormat + "> DateFormat: <" + displayDateFormat + ">");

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
	 * The delay and the start time are read only when the period is positive. The start is today
	 * at hour:minute:00, or tomorrow if that moment has passed. With the defaults 1 and 5 and a
	 * current time of 14:00, the start is 01:05 the next day.
	 */
	private static void readBackgroundProcesses(Configuration config) {

		inboxPoll = config.getLong("background[@inboxPolling]", inboxPoll);

		backgroundProcessingPeriod = config.getLong("background[@period]", backgroundProcessingPeriod);

		if (backgroundProcessingPeriod > 0) {

			backgroundProcessingDelay = config.getLong("background[@delay]", backgroundProcessingDelay);

			int hour = config.getInt("background[@hour]", 1);
			int minute = config.getInt("background[@minute]", 5);

			Calendar now = Calendar.getInstance();
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, hour);
			start.set(Calendar.MINUTE, minute);
			start.set(Calendar.SECOND, 0);

			// test if the time is before now, then we set the date tomorrow
			if (start.before(now)) {
				start.add(Calendar.DAY_OF_YEAR, 1);
			}

			startBackgroundProcessingAt = start.getTime();

			log.info("Start Background building at: " + startBackgroundProcessingAt + " period: "
					+ backgroundProcessingPeriod);
		}
	}

	@SuppressWarnings("unchecked")
	private static void readLogin(Configuration config) {
		anonymousUserName = StringUtils.trimToNull(config.getString("login[@anonymous]", null));

		gravatarEnabled = config.getBoolean("login[@gravatars]", gravatarEnabled);

		registration = config.getString("login[@registration]", registration);

		log.info("registration: " + registration);

		setDefaultNewAccountType(config.getString("login[@newAccountType]", null));

		String defaultRoles = StringUtils.trimToNull(config.getString("login[@newAccountRole]", null));

		// Split on commas only: "user,dev" gives two roles, and an absent or blank key gives null.
		defaultNewAccountRole = (defaultRoles != null) ? defaultRoles.split("\\,") : null;

		log.info("defaultNewAccountRole: <" + defaultRoles + ">");

		// The login.disallowedEmails element wins over the
		// login[@disallowedEmailAddressExpression] attribute. If neither is present, the previous
		// expression stays.
		String dis_mail_ext = StringUtils.trimToNull(config.getString("login.disallowedEmails", null));

		if (dis_mail_ext == null) {
			// for compatibility
			dis_mail_ext = StringUtils.trimToNull(config.getString("login[@disallowedEmailAddressExpression]", null));
		}

		if (dis_mail_ext != null) {
			disallowedEmailAddressExpression = dis_mail_ext;
			log.info("disallowedEmails: <" + disallowedEmailAddressExpression + ">");
		}

		registrationNotificationSender = StringUtils.trim(config.getString("login[@notificationSender]",
				registrationNotificationSender));

		log.info("notificationSender: <" + registrationNotificationSender + ">");

		registrationNotificationAddress = StringUtils.trimToNull(config.getString("login[@notificationAddress]",
				registrationNotificationAddress));

		if (registrationNotificationAddress != null) {
			log.info("notificationAddress: <" + registrationNotificationAddress + ">");
		}

		cookiesAllowed = config.getBoolean("login[@cookiesAllowed]", cookiesAllowed);

		recoverablePasswords = config.getBoolean("login[@recoverablePasswords]", recoverablePasswords);

		sendLostPasswordPerMail = config.getBoolean("login[@sendLostPasswordPerMail]", sendLostPasswordPerMail);

		forgetCookies = config.getBoolean("login[@forgetCookies]", forgetCookies);

		log.info("cookiesAllowed: " + isCookiesAllowed() + " forgetCookies: " + isForgetCookies());

		loginPermission = StringUtils.trimToNull(config.getString("login[@permission]"));
		if (loginPermission != null) {
			log.info("permission: <" + loginPermission + ">");
		}

		logoffURL = StringUtils.trimToNull(config.getString("login[@logoffURL]"));
		if (logoffURL != null) {
			log.info("logoffURL: <" + logoffURL + ">");
		}

		// The value "account" is stored as null, the same as having no link configured.
		accountLink = StringUtils.trimToNull(config.getString("login[@accountLink]"));
		if ("account".equals(accountLink)) {
			accountLink = null;
		}

		displayLastAccountActivityDate = config.getBoolean("login[@displayLastActivityDate]",
				displayLastAccountActivityDate);

		phoneMandatory = config.getBoolean("login[@phoneMandatory]", phoneMandatory);
		companyMandatory = config.getBoolean("login[@companyMandatory]", companyMandatory);
		postalAddressMandatory = config.getBoolean("login[@postalAddressMandatory]", postalAddressMandatory);

		passwordPolicyExpression = StringUtils.trimToNull(config.getString("login[@passwordPolicy]"));

		userSessionLogExpiration = config.getInt("login[@log-expiration]", userSessionLogExpiration);
	}


	/**
	 * Returns null whenever the anonymousLogin license feature is off, even if an anonymous
	 * account is configured.
	 */
	public static UserDto getAnonymousUser() {

		return licenseCode.isEnabled("anonymousLogin") ? definedAnonymousUser() : null;
	}

	/**
	 * Looks the name up at most once: the name is cleared after the attempt. A failed lookup is
	 * therefore logged once, and later calls return null until setAnonymousUser or a reRead
	 * supplies a name.
	 */
	public static UserDto definedAnonymousUser() {

		if ((anonymousUser == null) && StringUtils.isNotBlank(anonymousUserName)) {

			anonymousUser = Acl.findUser(anonymousUserName);

			if (anonymousUser == null) {
				log.error("Didn't find account <" + anonymousUserName + ">");
			}

			anonymousUserName = null;
		}

		return anonymousUser;

	}

	/**
	 * Keeps the name in step with the user, so a later lookup has nothing to resolve.
	 */
	public static void setAnonymousUser(UserDto user) {

		anonymousUser = user;
		anonymousUserName = (user != null) ? user.getName() : null;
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

	/**
	 * Stores and returns clones, so callers cannot change the stored Date through a shared
	 * reference.
	 */
	public static void setStartBackgroundProcessingAt(Date dt) {
		startBackgroundProcessingAt = (dt == null) ? null : (Date) dt.clone();
	}

	public static Date getStartBackgroundProcessingAt() {
		return (startBackgroundProcessingAt == null) ? null : (Date) startBackgroundProcessingAt.clone();
	}

	public static long getBackgroundProcessingDelay() {
		return backgroundProcessingDelay;
	}

	public static void setBackgroundProcessingPeriod(long v) {
		backgroundProcessingPeriod = v < 0 ? 0 : v;
	}

	public static long getBackgroundProcessingPeriod() {
		return backgroundProcessingPeriod;
	}

	public static void setInboxProcessingPeriod(long v) {
		inboxPoll = (v < 0) ? 0 : v;
	}

	public static long getInboxProcessingPeriod() {
		return inboxPoll;
	}

	public static String getDateTimeFormat() {
		return displayDateTimeFormat;
	}

	public static String getDateFormat() {
		return displayDateFormat;
	}

	public static String getIgnoredDirs() {
		return ignoredDirs;
	}

	/**
	 * Returns the live Vector that reRead clears and refills.
	 */
	public static Vector<FileGroupDto> getFileGroup() {
		return fileGroup;
	}

	public static String getCBHomeVisitMailTo() {
		return CBHomeVisitMailTo;
	}

	public static String getCBHome() {
		return CBHomePage;
	}

	public static boolean isParserShowFilenames() {
		return parserShowFilenames;
	}

	public static List<String> getExtraClasspath() {
		return classpath;
	}

	/**
	 * For example, "text/html; charset=UTF-8" with the default encoding.
	 */
	public static String getContentType() {
		return "text/html; charset=" + getCharaterEncoding();
	}

	/**
	 * Get character encoding for Source Control codepane
	 */
	public static String getSourceCodeTextEncondig() {
		return sourceCodeTextEncoding;
	}

	/**
	 * Looks the type name up in scmEncodings. A null or unknown name falls back to the overall
	 * characterEncoding.
	 */
	public static String getSCCCharaterEncoding(String scc) {
		String enc = scmEncodings.get(scc);
		if (enc == null) {
			enc = characterEncoding;
		}
		if (log.isDebugEnabled()) {
			log.debug("Encoding for scm <" + ((scc == null) ? "#" : scc) + "> <" + enc + ">");
		}
		return enc;
	}

	public static String getCharaterEncoding() {
		return characterEncoding;
	}

	/**
	 * Blank input is ignored, so the encoding can never become empty through this setter.
	 */
	public static void setCharaterEncoding(String enc) {
		if (StringUtils.isNotBlank(enc)) {
			characterEncoding = StringUtils.trim(enc);
		}
	}

	public static void setRegistrationNotificationSender(String string) {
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

	public static Map<Integer, List<Integer>> getRegistrationProjects() {
		return registrationProjects;
	}

	/**
	 * Each login.project element contributes its comma-separated role_id values to the list for
	 * its id. Two elements with id 5 and roles "1,2" and "3" give 5 -> [1, 2, 3]. A non-numeric
	 * role id makes new Integer throw NumberFormatException, which leaves reRead.
	 */
	@SuppressWarnings("unchecked")
	private static void readRegistrationProjects(Configuration config) {
		String projId = "[@id]";
		List<String> list = config.getList("login.project" + projId);

		int len = list.size();
		for (int i = 0; i < len; i++) {
			Configuration subset = config.subset("login.project(" + i + ")");

			int proj_id = subset.getInt(projId);
			String project_roles = subset.getString("[@role_id]");
			String[] roleIds = project_roles.split("\\,");

			log.debug("Default proj_id: " + proj_id + " with role_id: " + project_roles);
			Integer pr_id = new Integer(proj_id);
			List<Integer> roles = (List<Integer>) registrationProjects.get(pr_id);
			if (roles == null) {
				roles = new ArrayList<Integer>();
				registrationProjects.put(pr_id, roles);
			}

			for (int j = 0; j < roleIds.length; j++) {
				String roleId = roleIds[j];
				roleId = StringUtils.trimToNull(roleId);

				if (roleId != null) {
					roles.add(new Integer(roleId));
				}
			}
		}
	}

	private static void readSvnData(Configuration config) {

		svnCharaterEncoding = StringUtils.trim(config.getString("character-encoding[@svn]", svnCharaterEncoding));
		svnCharaterEncoding = StringUtils.trim(config.getString("scc.svn[@character-encoding]", svnCharaterEncoding));

		log.info("SVN character-encoding: <" + svnCharaterEncoding + ">");

		exportSvnPasswords = config.getBoolean("scc.svn[@export_passwords]", exportSvnPasswords);

		svnPasswordChmod = config.getString("scc.svn[@password_chmod]", svnPasswordChmod);

		// getBoolean without a default throws NoSuchElementException when the attribute is absent.
		// Only then is the nested svnserve[@start] form tried, and errors from that fallback are
		// ignored.
		try {
			startSvnserve = config.getBoolean("scc.svn[@svnserve_start]");
		} catch (NoSuchElementException ex) {
			try {
				startSvnserve = config.getBoolean("scc.svn.svnserve[@start]", startSvnserve);
			} catch (Exception cex) {
				// ignore
			}
		}

		try {
			stopSvnserve = config.getBoolean("scc.svn[@svnserve_stop]");
		} catch (NoSuchElementException ex) {
			try {
				stopSvnserve = config.getBoolean("scc.svn.svnserve[@stop]", stopSvnserve);
			} catch (Exception cex) {
				// ignore
			}
		}

		svnServePort = config.getInt("scc.svn.svnserve[@port]", svnServePort);

		svnOptions = getListWithDelimiterSplit(config, "scc.svn.svnserve[@options]");

		log.info("export_passwords: " + exportSvnPasswords + " startSvnserve: " + startSvnserve + " stopSvnserve: "
				+ stopSvnserve + " port: " + svnServePort);

		svnServeEnvTable = readSvnserveEnvironmentValues(config, "scc.svn.svnserve.env");

		svnListWithCommitMessages = config.getBoolean("scc.svn[@list_with_commit_text]", svnListWithCommitMessages);

		svnCopyFullStructure = config.getBoolean("scc.svn[@copy_full_template_strucure]", svnCopyFullStructure);

		svnMRAccessUrl = config.getString("scc.svn[@mr-access-url]", svnMRAccessUrl);

		log.info("svnListWithCommitMessages " + svnListWithCommitMessages);

	}

	/**
	 * Reads env(0), env(1) and so on until an element lacks a key or a value. Two complete
	 * elements followed by nothing give a two-entry map. An empty map results when none exist.
	 */
	private static Map<String, String> readSvnserveEnvironmentValues(Configuration config, String prefix) {
		Map<String, String> envTable = new HashMap<String, String>();
		int i = 0;
		try {
			while (true) {
				String key = config.getString(prefix + "(" + i + ")[@key]");
				String value = config.getString(prefix + "(" + i + ")[@value]");
				if ((key == null) || (value == null)) {
					break;
				}
				log.info("Svnserve environment <" + key + '=' + value + ">");
				envTable.put(key, value);
				++i;
			}
		} catch (NoSuchElementException ex) {
			// ignore
		}
		return envTable;
	}

	public static String getRegistration() {
		return registration;
	}

	public static void setRegistration(String string) {
		registration = StringUtils.trimToEmpty(string);
	}

	public static void setDisallowedEmailAddressExpression(String string) {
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

	/**
	 * Saves the built-in settings only, with no extra parts.
	 */
	public static void save() throws IOException {
		save(null);
	}

	/**
	 * Reloads the files first, so the written content is the on-disk content plus the values
	 * applied here. Each saveable part writes before the built-in sections. ConfigurationException
	 * is logged, not thrown.
	 */
	public static void save(ISaveableToConfig[] saveparts) throws IOException {
		try {
			Configuration config = readConfiguration();

			if (saveparts != null) {
				for (int i = 0; i < saveparts.length; i++) {
					ISaveableToConfig savepart = saveparts[i];
					savepart.save(config);
				}
			}

			getMailServerConfig().saveConfig(config);

			getLocationURL().saveConfig(config);

			getHgConfig().saveConfig(config);

			getGitConfig().saveConfig(config);

			if (StringUtils.isNotBlank(getSvnMRAccessUrl())) {
				config.setProperty("scc.svn[@mr-access-url]", getSvnMRAccessUrl());
			}

			if (StringUtils.isBlank(languages)) {
				config.clearProperty("interactive[@languages]");
			} else {
				config.setProperty("interactive[@languages]", languages);
			}

			config.setProperty("interactive[@recentHistoryItems]", String.valueOf(maxHistoryItems));
			config.setProperty("interactive[@itemsPerPage]", String.valueOf(itemsPerPage));

			config.setProperty("login[@registration]", registration);

			config.setProperty("login[@cookiesAllowed]", Boolean.toString(isCookiesAllowed()));

			// With no anonymous user resolved, the key is set to null.
			config.setProperty("login[@anonymous]", (definedAnonymousUser() != null) ? definedAnonymousUser().getName() : null);

			config.setProperty("login[@newAccountType]", getDefaultNewAccountType());

			config.setProperty("login[@newAccountRole]", StringUtils.join(getDefaultNewAccountRole(), ","));

			config.setProperty("login[@displayLastActivityDate]", Boolean.toString(isDisplayLastAccountActivityDate()));

			config.setProperty(SINGLE_SIGNON + "[@user-id-header]", getAccountAutoLoginRequestHeader());

			if (getRegistrationNotificationSender() != null) {
				config.setProperty("login[@notificationSender]", getRegistrationNotificationSender());
			}

			if (getRegistrationNotificationAddress() != null) {
				config.setProperty("login[@notificationAddress]", getRegistrationNotificationAddress());
			}

			// Writes only when the expression differs from the stored element. The legacy
			// attribute is then removed, and the element is set or cleared depending on whether
			// the expression is blank.
			Object dis_email = config.getProperty("login.disallowedEmails");

			if (!getDisallowedEmailAddressExpression().equals(dis_email)) {

				config.clearProperty("login[@disallowedEmailAddressExpression]");

				if (StringUtils.isNotBlank(getDisallowedEmailAddressExpression())) {
					config.setProperty("login.disallowedEmails", getDisallowedEmailAddressExpression());
				} else {
					config.clearProperty("login.disallowedEmails");
				}
			}

			config.setProperty("login[@log-expiration]", String.valueOf(getUserSessionHistoryExpiration()));

			// save the license
			new LicenseCodeHandling(licenseCode).writeLicense(config, licenseStorage);

			config.setProperty("background[@inboxPolling]", Long.toString(getInboxProcessingPeriod()));

			// Only the hour and minute of the start time are kept, matching what
			// readBackgroundProcesses reads back.
			Date dt = getStartBackgroundProcessingAt();
			if (dt != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(dt);

				config.setProperty("background[@hour]", Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
				config.setProperty("background[@minute]", Integer.toString(cal.get(Calendar.MINUTE)));
			}

			if (getBackgroundProcessingDelay() >= 0) {
				config.setProperty("background[@delay]", Long.toString(getBackgroundProcessingDelay()));
			}

			if (getBackgroundProcessingPeriod() >= 0) {
				config.setProperty("background[@period]", Long.toString(getBackgroundProcessingPeriod()));
			}

			if (getSearchConfig().getSearchBackgroundProcessingDelay() >= 0) {
				config.setProperty("search[@delay]", Long.toString(getSearchConfig().getSearchBackgroundProcessingDelay()));
			}

			if (getSearchConfig().getSearchBackgroundProcessingPeriod() >= 0) {
				config.setProperty("search[@period]", Long.toString(getSearchConfig().getSearchBackgroundProcessingPeriod()));
			}

			if (ipFilterConfig != null) {
				ipFilterConfig.save(config);
			}

			// The cast holds because readConfiguration always returns a CompositeConfiguration.
			CompositeConfiguration cc = (CompositeConfiguration) config;
			int len = cc.getNumberOfConfigurations();

			for (int i = 0; i < len; i++) {
				Configuration cfg = cc.getConfiguration(i);
				if (cfg instanceof XMLConfiguration) {
					XMLConfiguration xcfg = (XMLConfiguration) cfg;
					// Skips the overlay file and writes every other XML layer as UTF-8, then lets
					// Common.fixCRLF adjust the line endings of the written file.
					if (!MY_GENERAL_XML.equals(xcfg.getFileName())) {	// don't write my general XML
						xcfg.setEncoding("UTF-8");
						xcfg.save();
						Common.fixCRLF(xcfg.getFile(), xcfg.getEncoding());
					}
				}
			}
		} catch (ConfigurationException ex) {
			log.error("ConfigurationException", ex);
		}
	}

	public static boolean isExportSvnPasswords() {
		return recoverablePasswords && exportSvnPasswords;
	}

	public static boolean isExtractScmTrackerItemIdsFromCommitText() {
		return scmExtractTrackerItemIdsFromCommitText;
	}

	public static File getManagedScmRepositoryTopDir() {
		return sccLocation;
	}

	public static String getScmTaskIdExpression() {
		return scmTaskIdExpression;
	}

	/**
	 * Splits at the first colon: the text before it becomes the license and the text after it the
	 * UserLicenseType constant name. Without a colon, or with an unknown name, the type stays null
	 * and the whole trimmed value is the license. Blank input clears all three fields.
	 */
	public static void setDefaultNewAccountType(String type) {
		defaultNewAccountLicense = null;
		defaultNewUserLicenseType = null;

		if ((defaultNewAccountType = StringUtils.trimToNull(type)) != null) {
			try {
				defaultNewUserLicenseType = UserLicenseType.valueOf(StringUtils.substringAfter(defaultNewAccountType, ":"));
			} catch (Throwable ex) {
				// ignore
			}
			defaultNewAccountLicense = StringUtils.trimToNull(StringUtils.substringBefore(defaultNewAccountType, ":"));
		}
	}

	public static String getDefaultNewAccountType() {
		return defaultNewAccountType;
	}

	public static String getDefaultNewAccountLicense() {
		return defaultNewAccountLicense;
	}

	public static UserLicenseType getDefaultNewUserLicenseType() {
		return defaultNewUserLicenseType;
	}

	public static String[] getDefaultNewAccountRole() {
		return defaultNewAccountRole;
	}

	public static void setDefaultNewAccountRoles(String[] role) {
		defaultNewAccountRole = role;
	}

	/**
	 * Loads the properties once and then returns the cached object, even when it came back empty.
	 */
	public static Properties getProperties() {
		if (cachedCbBuildProperties == null) {
			String url = "/cb-build.properties";
			cachedCbBuildProperties =  loadPropertiesFileFromClasspath(url);
		}
		return cachedCbBuildProperties;
	}

	/**
	 * The path is resolved against Common's class, so a leading '/' means the classpath root.
	 * Missing resources and read errors are logged, and the possibly empty Properties is still
	 * returned.
	 */
	public static Properties loadPropertiesFileFromClasspath(String url) {
		Properties properties = new Properties();
		try {
			InputStream in = Common.class.getResourceAsStream(url);
			if (in == null){
				log.warn("Couldn't load <" + url + "> as stream");
			} else {
				properties.load(in);
				in.close();
			}
		} catch (IOException ex) {
			log.error("Couldn't read <" + url + ">");
		} catch (Throwable ex) {
			log.error(ex.toString(), ex);
		}
		return properties;
	}

	/**
	 * Returns null whenever the documentRelocation license feature is off.
	 */
	public static File getDocumentStorageFile() {
		return licenseCode.isEnabled("documentRelocation") ? documentStorageFile : null;
	}

	public static boolean isDisplayPlainTextDocumentAsHtml() {
		return displayPlainTextDocumentAsHtml;
	}

	/**
	 * All three must hold: documents are not stored in the database, relocation is configured, and
	 * the license feature is on.
	 */
	public static boolean isDocumentRelocatable() {
		return (!storeDocumentsInDB) && documentRelocatable && licenseCode.isEnabled("documentRelocation");
	}

	public static boolean isDocumentStoredIntoDB() {
		return storeDocumentsInDB;
	}

	public static void setDocumentStoredIntoDB(boolean storeInDB) {
		storeDocumentsInDB = storeInDB;
	}

	public static boolean isDocumentAccessLogEnabled() {
		return logDocumentAccess;
	}

	public static int getDocumentAccessLogExpiration() {
		return documentAccessLogExpiration;
	}

	public static boolean isRecoverablePasswords() {
		return recoverablePasswords;
	}

	public static void setRecoverablePasswords(boolean recoverable) {
		recoverablePasswords = recoverable;
	}

	public static boolean isSendLostPasswordPerMailAllowed() {
		return recoverablePasswords && sendLostPasswordPerMail;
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

	public static boolean isStartSvnserve() {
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
		svnPasswordChmod =  v;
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

	public static void setSvnCopyFullStructure(boolean svnCopyFullStructure) {
		Config.svnCopyFullStructure = svnCopyFullStructure;
	}

	public static String getSvnMRAccessUrl() {
		return svnMRAccessUrl;
	}

	public static void setSvnMRAccessUrl(String svnMRAccessUrl) {
		Config.svnMRAccessUrl = svnMRAccessUrl;
	}

	/**
	 * This and the following hg accessors delegate to the HgConfig built by reRead, so they need
	 * init to have run.
	 */
	public static boolean isStartHgServe() {
		return hgConfig.isServeStart();
	}

	public static void setStartHgServe(boolean startHgServe) {
		hgConfig.setServeStart(startHgServe);
	}

	public static boolean isStopHgServe() {
		return hgConfig.isServeStop();
	}

	public static void setStopHgServe(boolean stopHgServe) {
		hgConfig.setServeStop(stopHgServe);
	}

	public static int getHgServePort() {
		return hgConfig.getServePort();
	}

	public static String getHgWebConf() {
		return hgConfig.getWebConf();
	}

	public static boolean isSvnListWithCommitMessages() {
		return svnListWithCommitMessages;
	}

	public static boolean isDisplayLastAccountActivityDate() {
		return displayLastAccountActivityDate;
	}

	public static void setDisplayLastAccountActivityDate(boolean display) {
		displayLastAccountActivityDate = display;
	}

	/**
	 * Entries with a blank header or property are skipped. A header repeated later overwrites the
	 * earlier property in the map.
	 */
	@SuppressWarnings("unchecked")
	private static void readRequestHeadersSingleSignOnPropertiesMap(Configuration config) {
		String autoLoginRequestHeader = config.getString(SINGLE_SIGNON + "[@user-id-header]");
		setAccountAutoLoginRequestHeader(autoLoginRequestHeader);
		if (getAccountAutoLoginRequestHeader() != null) {
			log.info("Account auto-login by request header <" + getAccountAutoLoginRequestHeader() + ">");
		}

		List<String> list = config.getList(SINGLE_SIGNON + ".map.header");
		for (int i = 0; i < list.size(); i++) {
			String header = StringUtils.trimToNull(config.getString(SINGLE_SIGNON + ".map(" + i + ").header", null));
			String property = StringUtils.trimToNull(config.getString(SINGLE_SIGNON + ".map(" + i + ").property",
					null));

			if (header != null && property != null) {
				singleSignOnRequestHeaderPopertiesMap.put(header, property);
			}
		}
	}

	public static Map<String, String> getSingleSignOnRequestHeaderPopertiesMap() {
		return singleSignOnRequestHeaderPopertiesMap;
	}

	public static String getAccountAutoLoginRequestHeader() {
		return singleSignOnRequestHeader;
	}

	public static void setAccountAutoLoginRequestHeader(String header) {
		singleSignOnRequestHeader = StringUtils.trimToNull(header);
	}

	public static String getAccountLink() {
		return accountLink;
	}

	public static void setAccountLink(String accountLink) {
		Config.accountLink = StringUtils.trimToNull(accountLink);
	}

	public static boolean isPhoneMandatory() {
		return phoneMandatory;
	}

	public static boolean isCompanyMandatory() {
		return companyMandatory;
	}

	public static boolean isPostalAddressMandatory() {
		return postalAddressMandatory;
	}

	public static boolean isStoreLastActivityTime() {
		return licenseStorage.isStoreLastActivityTime();
	}

	public static String getCryptographyKey() {
		return cryptographyKey;
	}

	/**
	 * The CB_REMOTE_API_URL system property wins when non-blank. Otherwise the base URL gets
	 * "/remote-api" appended.
	 */
	public static String getRemoteApiUrl() {
		String url = StringUtils.trimToNull(System.getProperty("CB_REMOTE_API_URL"));
		if (url == null) {
			url = getCodeBeamerBaseUrl() + "/remote-api";
		}
		log.debug("API-URL: <" + url + ">");
		return url;
	}

	/**
	 * Copies each entry into the JVM system properties, overwriting existing keys.
	 */
	public static void addSystemProperties(Properties props) {
		if (log.isDebugEnabled()) {
			log.debug("Adding System properties:" + props);
		}
		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			System.setProperty((String) entry.getKey(), (String) entry.getValue());
		}
	}

	public static Installation getInstallation() {
		return installation;
	}

	/**
	 * Logs a fatal message when reRead has not run, but still returns null to the caller.
	 */
	public static DatabaseConfig getDatabaseConfig() {
		if (databaseConfig == null) {
			log.fatal("databaseConfig has not been initialized");
		}
		return databaseConfig;
	}

	public static GitConfig getGitConfig() {
		return gitConfig;
	}

	public static HgConfig getHgConfig() {
		return hgConfig;
	}

	public static String getAntJvmArgs() {
		return antJvmArgs;
	}

	/**
	 * The static block turns off delimiter parsing, so a comma list arrives as one string. When
	 * several elements exist they are returned unsplit. Otherwise the single value is split on
	 * commas, and empty tokens are dropped: " a, b,,c" gives [a, b, c], and an absent key gives an
	 * empty list.
	 */
	public static List<String> getListWithDelimiterSplit(Configuration config, String key) {

		List<String> list = (List<String>) config.getList(key);

		if (list.size() > 1) {
			return list;
		}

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
	 * Joins main and minor: a minor starting with '.' is appended directly, any other minor after
	 * a space. A main "M" and minor ".n" give "M.n (build date: D)". When the license has a type,
	 * it is appended after a space. An unparsable build date leaves buildDate null but keeps the
	 * raw text in the string.
	 */
	public static CBVersion getCBVersion(LicenseCode license) {
		final Properties properties = Config.getProperties();

		final String versionMain = StringUtils.trimToEmpty(properties.getProperty("version.main"));
		final String versionMinor = StringUtils.trimToEmpty(properties.getProperty("version.minor"));
		final String buildDateStr = StringUtils.trimToEmpty(properties.getProperty("build.date"));

		Date buildDate = null;

		try {
			buildDate = BUILD_DATE_FORMAT.parse(buildDateStr);
		} catch (Exception ex) {

			if (log.isDebugEnabled()) {
				log.debug("Invalid build date:" + buildDateStr, ex);
			}
		}

		StringBuilder version = new StringBuilder(versionMain == null ? "" : versionMain);

		if (versionMinor != null && versionMinor.length() != 0) {
			if (!versionMinor.startsWith(".")) {
				version.append(' ');
			}

			version.append(versionMinor);
		}

		version.append(" (build date: ");
		version.append(buildDateStr);
		version.append(')');

		if ( license != null && license.getType() != null) {
			version.append(' ');
			version.append(license.getType());
		}

		return new CBVersion(versionMain, versionMinor, buildDate, version.toString());
	}



	/**
	 * Each call composes the version again and parses the date again from the cached properties.
	 */
	public static String getVersion(LicenseCode license) {
		return getCBVersion(license).version;
	}

	public static Date getBuildDate() {
		return getCBVersion(null).buildDate;
	}

	private static DevelopmentModeConfig developmentModeConfig;

	/**
	 * Created lazily on first use and then shared.
	 */
	public static DevelopmentModeConfig getDevelopmentModeConfig() {
		if (developmentModeConfig == null) {
			developmentModeConfig = new DevelopmentModeConfig();
		}

		return developmentModeConfig;
	}

	/**
	 * Also true whenever debug logging is enabled for this class's logger.
	 */
	public static boolean isDevelopmentMode() {
		return getDevelopmentModeConfig().isDevelopmentMode() || /* to enable debug */log.isDebugEnabled();
	}

	public static void setMaxReportExportRows(int maxRows) {
		Config.maxReportExportRows = maxRows;
	}

	public static int getMaxReportExportRows() {
		return Config.maxReportExportRows;
	}

	public static int getMaxHistoryItems() {
		return maxHistoryItems;
	}

	/**
	 * Clamps to 5..50: 3 becomes 5 and 80 becomes 50.
	 */
	public static void setMaxHistoryItems(int recentHistoryItems) {
		maxHistoryItems = Math.max(5, Math.min(50, recentHistoryItems));
	}

	public static int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * Clamps to 10..100: 5 becomes 10 and 250 becomes 100.
	 */
	public static void setItemsPerPage(int itemsPerPage) {
		Config.itemsPerPage = Math.max(10, Math.min(100, itemsPerPage));
	}

	public static boolean isVerboseErrorPage() {
		return verboseErrorPage;
	}

	public static void setVerboseErrorPage(boolean verbose) {
		Config.verboseErrorPage = verbose;
	}

	public static String getLanguages() {
		return languages;
	}

	public static void setLanguages(String languages) {
		Config.languages = languages;
	}

	public static void setMailServerConfig(MailServerConfig mailServerConfig) {
		Config.mailServerConfig = mailServerConfig;
	}

	public static MailServerConfig getMailServerConfig() {
		return mailServerConfig;
	}

	public static boolean isNotificationMailsOnlyToProjectMembers() {
		return Config.sendNotificationMailsOnlyToProjectMembers;
	}

	public static void setNotificationMailsOnlyToProjectMembers(boolean flag) {
		Config.sendNotificationMailsOnlyToProjectMembers = flag;
	}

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

	/**
	 * Returns the same value as getCodeBeamerBaseUrl.
	 */
	public static String getCbBaseUrl() {
		return getLocationURL().getCodeBeamerBaseUrl(true);
	}

	public static String getLoopUrl() {
		if (loopUrl == null) {
			return getCbBaseUrl();
		}
		return loopUrl;
	}

}
