/*
 * Loads the application's XML settings file into one composite Apache Commons configuration, along
 * with an optional my-general.xml found beside it or on the classpath, and copies each setting
 * into static fields that the rest of the program reads through static getters and setters.
 * Startup goes through init, which reads only while the initialized flag is false, and then
 * through reRead, whose read* helpers each pull one area of the shared Configuration, such as
 * login, documents, background scheduling, version-control servers or extra classpath. Several
 * getters combine two flags, so that recoverablePasswords gates the password-related features.
 * save re-reads the files, writes the current static values back and stores each XML part whose
 * file name is not my-general.xml. Version data comes from a cached cb-build.properties on the
 * classpath.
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
import com.oblavel.codebeamer.config.OfficeEditConfig;
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.search.MimeTypeDocumentHandler;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.text.html.HtmlCleaner;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.OperatingSystemExtendedMXBean;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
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
 * Reads <code>general.xml</code> and gives access to the settings contained
 * in it.
 */
public class Config implements Serializable, ServletContextAware {
    private static final Logger log = Logger.getLogger(Config.class);
    private static final String SINGLE_SIGNON = "login.single-signon";

    /**
     * Default CYGWIN installation path.
     */
    public static final String DEFAULT_CYGWIN_PATH = "c:\\cygwin";
    public static final String DEFAULT_CYGWIN_DRIVE_MOUNT_POINT = "/cygdrive";

    /**
     * Maps a ScmRepositoryType name to its character encoding. It is filled by
     * populateScmEncodingsMap at the end of reRead, and getSCCCharaterEncoding falls back to
     * characterEncoding for any key it does not hold.
     */
    private final static Map<String, String> scmEncodings = new HashMap<String, String>();
	/**
	 * The shared license code instance. reRead uses it to read the license, save uses it to write
	 * the license back, and init uses it to log the expiry date and the days left.
	 */
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();
	public static final int SVNSERVE_DEFAULT_PORT = 3690;

    static {
        // Disable automatic splitting of list values
        AbstractConfiguration.setDefaultListDelimiter('\0');
    }

    /**
     * reRead sets this to true as soon as readConfiguration returns. While it is true, init skips
     * reading and only repeats its logging. A read that throws before that point leaves it false,
     * so a later init call tries again.
     */
    static boolean initialized = false;

    private static MailServerConfig mailServerConfig = new MailServerConfig();
    private static LocationURL locationURL = new LocationURL();
    /**
     * Inbox polling interval; 15 * 60 gives 900. readBackgroundProcesses can replace it, and
     * setInboxProcessingPeriod stores negative values as 0.
     */
    private static long inboxPoll = 15 * 60l; // default 15 minutes
    private static String characterEncoding = "UTF-8";
    /**
     * Chosen when the class loads: ISO-8859-1 on Windows and UTF-8 elsewhere. readCVS replaces it
     * whenever one of its three keys is present.
     */
    private static String cvsCharaterEncoding = Common.isWinPlatform() ? "ISO-8859-1" : "UTF-8";
    private static String svnCharaterEncoding = "UTF-8";
    private static boolean scmChangeSetCommitTextEditable = true;

    public static final String IMMEDIATE_REGISTRATION = "";
    public static final String EMAIL_REGISTRATION = "email";
    public static final String SYSADMIN_REGISTRATION = "sysadmin";
    private static String registration = IMMEDIATE_REGISTRATION;
    /**
     * The raw "license:type" text. setDefaultNewAccountType also derives defaultNewAccountLicense
     * and defaultNewUserLicenseType from it, so the three fields should be changed only through
     * that setter.
     */
    private static String defaultNewAccountType = null;
    private static String defaultNewAccountLicense = null;
    private static UserLicenseType defaultNewUserLicenseType = null;

    private static String[] defaultNewAccountRole = new String[] { "user" };
    /**
     * Resolved lazily by getAnonymousUser from anonymousUserName, which is cleared after the first
     * lookup attempt.
     */
    private static UserDto anonymousUser = null;
    private static String anonymousUserName = null;
    private static boolean gravatarEnabled = false;
    private static String synchronizationHost = null;

    private static String registrationNotificationAddress = null;
    private static String registrationNotificationSender = "notifications@vendor.example";
    /**
     * Maps a project id to the role ids that newly registered accounts receive there.
     * readRegistrationProjects adds to this map and does not clear it first.
     */
    private static Map<Integer, List<Integer> > registrationProjects = new HashMap<Integer, List<Integer>>();

    /**
     * Holds the composite last built by readConfiguration. save rebuilds the composite, so after a
     * save this points to the newly read one.
     */
    private static Configuration configuration = null;
    private static File configFile = null;
    private static List<String> classpath = new ArrayList<String>();

    private static boolean parserShowFilenames = false;

    /**
     * Stays -1 unless parseTomcatConfigFile finds a connector marked secure in the server.xml
     * file.
     */
    private static int SSLPort = -1;
    private static String CBHomePage = "https://vendor.example";
    private static String CBHomeVisitMailTo = "first-visit@vendor.example";
    private static boolean usePlugin = true;
    /**
     * reRead creates or clears this vector before readFile appends the parsed groups, so a
     * repeated read does not duplicate entries.
     */
    private static Vector<FileGroupDto> fileGroup = null;

    private static String displayDateTimeFormat = "MMM dd HH:mm yyyy";
    private static String displayDateFormat = "MMM dd yyyy";

    private static Date startBackgroundProcessingAt = null;
    private static long backgroundProcessingDelay = 0;
    /**
     * Background period; the trailing note gives 86400 as the seconds in a day. A value of 0 or
     * less makes readBackgroundProcesses skip computing the start time and delay.
     */
    private static long backgroundProcessingPeriod = 86400; // ==seconds in day
    private static SearchConfiguration searchConfig = new SearchConfiguration();

    private static String disallowedEmailAddressExpression = "";
    private static String passwordPolicyExpression;
    private static boolean showDeniedLoginCause = true;
    private static boolean recoverablePasswords = true;
    private static boolean sendLostPasswordPerMail = true;

    private static String ignoredDirs = "CVS;SCCS;RCS;.svn;.hg;.git";

    private static boolean cookiesAllowed = true;
    private static boolean forgetCookies = false;
    private static boolean displayPlainTextDocumentAsHtml = false;
    /** Configured document storage folder. */
    private static File documentStorageFile = null;
    private static boolean documentRelocatable;
    private static boolean storeDocumentsInDB = false;
    private static boolean logDocumentAccess = true;
    private static int documentAccessLogExpiration = 0;
    private static long documentAutoRestoreFromTrashMs = 0;
    private static int userSessionLogExpiration = 90;
    private static String loginPermission = null;
    private static String logoffURL = null;
    private static String accountLink = null;
    private static boolean displayLastAccountActivityDate = true;
    private static String singleSignOnRequestHeader = null;
    private static boolean captchaEnabled = false;
    private static boolean phoneMandatory = false;
    private static boolean companyMandatory = false;
    private static boolean postalAddressMandatory = false;

    private static String scmTaskIdExpression = "#(([1-9][0-9]{3,9})((,|\\s+)[1-9][0-9]{3,9})*)(?:\\z|[\\s.,;:)/\\-]+)"; // This matches for #1234 or #1234,1253

    private static boolean scmExtractTrackerItemIdsFromCommitText = true;

    private static boolean apacheHtaccess = true;

    private static boolean startSvnserve = false;
    private static boolean stopSvnserve = false;

    private static List<String> svnOptions = null;

    private static boolean exportSvnPasswords = false;
    private static String svnPasswordChmod = "0600";

    private static int svnServePort = SVNSERVE_DEFAULT_PORT;
    private static Map<String, String> svnServeEnvTable = null;
    private static boolean svnListWithCommitMessages = true;
    private static boolean svnCopyFullStructure = false;
    private static boolean svnAddBugTraqProperties = false;
    private static boolean useSvnAdminLoadDump = Boolean.getBoolean("Svn_Admin_LoadDump");
    private static String svnMRAccessUrl = null;

    private static String sourceCodeTextEncoding = "Cp1252";
    private static String authorizedKeysFile;

    private static String cryptographyKey = "00-00-00-00-00-00-00-00";

    private static String antJvmArgs = null;

    private static Installation installation;
    private static DatabaseConfig databaseConfig;
    private static OfficeEditConfig officeEditConfig;
    private static GitConfig gitConfig;
    private static HgConfig hgConfig;

    private static List<String> jvmMemoryNotificationRecipients = new ArrayList<String>();
    /**
     * Usage ratio above which memory notifications are meant to fire. readJvmEventNotification
     * keeps it in the range 0.0 up to but not including 1.0, and resets values outside that range
     * to 0.0.
     */
    private static double jvmMemoryNotificationUsageThreshold = 0.85;
    /**
     * 15 * 60 * 1000 = 900,000 ms. It is replaced only when the configured gap in minutes is
     * positive.
     */
    private static long jvmMemoryNotificationGapMillisec = 15 * 60 * 1000; // 15 minutes by default

	private static int maxReportExportRows = 5000;
    private static int itemsPerPage = 25;
    private static int maxHistoryItems = 5;
    private static boolean verboseErrorPage = false;
    private static String languages;

    private static String geoIPRequestURL = null;
    private static Map<String, String> singleSignOnRequestHeaderPopertiesMap = new HashMap<String, String>();

    private static boolean sendNotificationMailsOnlyToProjectMembers = false;

    private static boolean experimentalAdvancedTrackerNotification = false;

    private static IPFilterConfig ipFilterConfig = new IPFilterConfig();

    private static String cygwinInstallPath = DEFAULT_CYGWIN_PATH;

    private static String cygwinDriveMountPoint = DEFAULT_CYGWIN_DRIVE_MOUNT_POINT;

    private static boolean showProjectBrowser = true;
    private static boolean showForum = false;

    /**
     * Passed as the validation flag to every XML load in readConfiguration.
     */
    private static final boolean ENABLE_CONFIG_VALIDATION = false;
    private static final String MY_GENERAL_XML = "my-general.xml";
    /**
     * When false, readConfiguration reads general.xml alone and adds no overlay.
     */
    protected static boolean use_my_general_xml = true;

    private static LicenseStorage licenseStorage = new LicenseStorage();

    private static String loopUrl;
    private static List<String> scmSynergyStartOptions = null;

    /**
     * Created once with the class. Each reRead calls its parse method again with the new
     * configuration instead of replacing it.
     */
    public static final ExtraNotificationConfig extraNotificationConfig = new ExtraNotificationConfig();

    /**
     * Immutable-by-convention holder for the build's version parts. getCBVersion fills version
     * with the display string, and buildDate is null when the build date could not be parsed.
     */
    public static class CBVersion {
    	public String versionMain;
    	public String versionMinor;
    	public Date buildDate;
    	public String version;

		public CBVersion(String versionMain, String versionMinor, Date buildDate, String version) {
			this.versionMain = versionMain;
			this.versionMinor = versionMinor;
			this.buildDate = buildDate;
			this.version = version;
		}

		/**
		 * Uses only the main and minor parts, so the build date and license type found in version
		 * are left out.
		 */
		public String getShortVersion() {
			return new DatabaseVersionDto(this.versionMain, this.versionMinor).toString();
		}
    }

    /*
     * provide application context to configuration util
     */
    @Override
    public void setServletContext(ServletContext servletContext) {

    	// Sets the JVM-wide default locale to US before reading, so locale-dependent formatting
    	// during startup, such as the license day count in init, is done in US style.
    	Locale.setDefault(Locale.US);
    	init(servletContext);
    }

    /**
     * All state is static, so this instance carries nothing; the constructor only triggers the
     * static init for the given file.
     */
    public Config(File generalXMLLocation) {

        init(generalXMLLocation);
    }

    /**
     * Leaves reading to a later setServletContext or static init call.
     */
    public Config() {
    }


    /**
     * Reads from a web application. It first lets LocationURL take the mail context path from the
     * servlet context, then registers the webapp root with CBPaths, and finally reads
     * WEB-INF/classes/general.xml below that root.
     */
    public static void init(ServletContext context) {

    	log.info("Initializing from ServletContext: " + context.getServerInfo());

        getLocationURL().setupMailContextPath(context);

        File webAppDir = new File(context.getRealPath("/"));

        CBPaths.getInstance().setCbWebappDir(webAppDir);

        String defaultConfigFile = context.getRealPath("/WEB-INF/classes/general.xml");

        init(new File(defaultConfigFile));
    }

    /**
     * Always logs the user, the version and the Java environment. It reads the file only on the
     * first successful call, and then logs disk space and memory figures.
     */
    public static void init(File _configFile) {
    	log.debug("Initializing using configFile <" + _configFile + ">");
        String userName = System.getProperty("user.name");
        log.info("Startup: " + new Date() + " user <" + userName + ">");
        log.info(getVersion(null));
        logJavaInfo();

        // the configuration is read only once
        if (!initialized) {
            try {
                // Stored before reRead because readConfiguration and save read the static
                // configFile, not a parameter.
                configFile = _configFile;

                // Configuration and conversion errors are only logged, so startup continues with
                // whatever fields were set before the failure. Any other Throwable reaches the
                // outer catch and is rethrown as CodebeamerRuntimeException.
                try {
                   reRead();
                }
                catch (ConfigurationException ex) {
                	log.error("ConfigurationException", ex);
                }
                catch (ConversionException ex) {
                	log.error("ConversionException", ex);
                }

                log.trace("This license expires at " + licenseCode.getExpiringDate() + " in " + NumberFormat.getInstance().format(licenseCode.getExpireDateInDays()) + " day(s)");
            }
            catch (Throwable ex) {
                String msg = "Fatal error when reading configuration on '" + _configFile + "'";
                log.fatal(msg, ex);
                throw new CodebeamerRuntimeException(msg, ex);
            }
        }

        // Purely informational, so any failure here, including a missing install directory, is
        // swallowed and does not stop startup.
        try {
            File installDir = new File(CBPaths.getInstance().getCbInstallDir());
            long usableSpace = installDir.getUsableSpace();
            String usableSpaceAsString = Common.byteCountToDisplaySize(usableSpace, Locale.US);

            String totalPhysicalMemorySize = "--";
            String freePhysicalMemorySize = "--";

            // Kept in its own try so that a failure to read physical memory still lets the disk
            // figure be logged, with "--" for both memory values.
            try {
                final OperatingSystemExtendedMXBean operatingSystemMXBean = new OperatingSystemExtendedMXBean();
                totalPhysicalMemorySize = Common.byteCountToDisplaySize(operatingSystemMXBean.getTotalPhysicalMemorySize(), Locale.US);
                freePhysicalMemorySize = Common.byteCountToDisplaySize(operatingSystemMXBean.getFreePhysicalMemorySize(), Locale.US);
            } catch (Throwable ex) {
                log.error(ex.toString(), ex);
            }

            log.info(usableSpaceAsString + " usable space under: " + installDir.getAbsolutePath() + ", physical memory: " + totalPhysicalMemorySize + ", free memory: " + freePhysicalMemorySize);
        } catch (Throwable ex) {
            // Expected
        }
    }

    /**
     * Logs the OS name and version, the JVM description and the temp directory at info level, and
     * the full class path only at debug level. A missing os.version is shown as "#".
     */
    private static void logJavaInfo() {
        /*
         * show detailed Java environment information
         */
        Properties props = System.getProperties();
        String os_name = props.getProperty("os.name");
        String os_version = props.getProperty("os.version");

        if (os_version == null) {
            os_version = "#";
        }

        String jvm  = Common.getJVMInfo();
        log.info("OS: " + os_name + " Version: " + os_version);
        log.info("JVM: " + jvm);
        log.info("java.io.tmpdir: <" + props.getProperty("java.io.tmpdir") + ">");
        log.debug("CLASSPATH: " + props.getProperty("java.class.path"));
    }

    /**
     * @param includeContextPath Whether to include the context path
     * @return {@link String} containing the base URL, with or without the context path
     */
    public static String getCodeBeamerBaseUrl(boolean includeContextPath) {
        // Delegates to the current LocationURL, which setLocationURL can replace.
        return getLocationURL().getCodeBeamerBaseUrl(includeContextPath);
    }

    public static LocationURL getLocationURL() {
        return locationURL;
    }

	public static void setLocationURL(LocationURL hostLocation) {
		Config.locationURL = hostLocation;
	}

	/**
	 * Multiplies the license storage value by 60, so 30 becomes 1800. The result depends on
	 * licenseStorage, which reRead replaces with the freshly read license.
	 */
	public static final int getFloatingSessionTimeout() {
		return Config.licenseStorage.getFloatingSessionTimeout() * 60;
	}

    /**
     * Reads conf/server.xml below the Tomcat directory known to CBPaths. It does nothing when that
     * directory is null or unreadable, and it only logs parse and conversion errors.
     */
    private static void parseTomcatConfigFile() {
        File tomcatHome = CBPaths.getInstance().getTomcatDir();

        if (tomcatHome != null && tomcatHome.canRead()) {
            try {
                File cnf = new File(tomcatHome, "conf" + File.separatorChar + "server.xml");
                parseTomcatConfigFile(cnf);
            }
            catch (ConfigurationException ex) {
                log.error("ConfigurationException", ex);
            }
            catch (ConversionException ex) {
                log.error("ConversionException", ex);
            }
        }
    }

    /**
     * Counts the connectors through their port attributes, then stops at the first one whose
     * secure attribute is true. For example, with two connectors where only the second has
     * secure="true", SSLPort becomes the second connector's port. When none is secure, SSLPort
     * keeps its previous value.
     */
    private static void parseTomcatConfigFile(File file) throws ConfigurationException {
        XMLConfiguration config = ConfigUtils.loadXMLConfiguration(file, false);
        String prefix = "Service.Connector";
        String key = prefix + "[" + "@port]";
        List connector = config.getList(key);

        for (int i = 0; i < connector.size(); i++) {
            key = prefix + "(" + i + ")[@secure]";
            boolean isSec = config.getBoolean(key, false);

            if (isSec) {
                key = prefix + "(" + i + ")[@port]";
                SSLPort = config.getInt(key);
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
     * Reads general.xml and, if available, my-general.xml into a composite configuration.
     */
    private static Configuration readConfiguration() throws ConfigurationException {
        // The main file must exist as a regular file; otherwise the failure is logged as fatal and
        // a ConfigurationException stops reRead or save.
        if (!configFile.isFile()) {
            String msg = configFile.getAbsolutePath() + " doesn't exist";
            log.fatal(msg);
            throw new ConfigurationException(msg);
        }

        XMLConfiguration config = ConfigUtils.loadXMLConfiguration(configFile, ENABLE_CONFIG_VALIDATION);
        // general.xml is passed to the CompositeConfiguration constructor as its in-memory
        // configuration, so the setProperty and clearProperty calls in save change that part,
        // which save later writes to disk.
        CompositeConfiguration cc = new CompositeConfiguration(config);
        // Assigned before the overlay is added. Because it is the same object, getConfiguration
        // also sees the my-general.xml part once it is added.
        configuration = cc;

        if (use_my_general_xml) {
        	// my-general.xml is looked for in the same directory as the main file first. The
        	// classpath copy is tried only when that file cannot be read, and nothing is added
        	// when neither exists.
        	File myFile = new File(configFile.getParent(), MY_GENERAL_XML);
        	if (myFile.canRead()) {
        		log.info("Using also <" + myFile.getAbsolutePath() + ">");
        		XMLConfiguration myconfig = ConfigUtils.loadXMLConfiguration(myFile, ENABLE_CONFIG_VALIDATION);
        		cc.addConfiguration(myconfig);
        	} else {
        		InputStream is = Config.class.getClassLoader().getResourceAsStream(MY_GENERAL_XML);
        		if (is != null) {
        			log.info("Loading " + MY_GENERAL_XML + " from classpath.");
        			XMLConfiguration myconfig = ConfigUtils.loadXMLConfiguration(is, ENABLE_CONFIG_VALIDATION);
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
     * Read up the general.xml again and apply the settings to the Config object.
     */
    protected static void reRead() throws ConfigurationException {

    	// readFile appends to fileGroup, so the vector is emptied first to keep a repeated read
    	// from duplicating groups.
    	if (fileGroup == null) {
            fileGroup = new Vector<FileGroupDto>();
        } else {
            fileGroup.clear();
        }

        // When reading fails, the exception leaves every static field as it was, and initialized
        // stays false.
        Configuration config = readConfiguration();
        initialized = true;

        // The installation and Tomcat details come first, then the projects directory is
        // registered with CBPaths.
        installation = new Installation(config);
        parseTomcatConfigFile();

        CBPaths.getInstance().setProjectsDir(config.getString("projectsDir"));

        databaseConfig = new DatabaseConfig(config);
        officeEditConfig = new OfficeEditConfig(config);

        // The license is read against the release id built from cb-build.properties, and the
        // result replaces licenseStorage, on which getFloatingSessionTimeout and
        // isStoreLastActivityTime depend.
        licenseStorage = new LicenseCodeHandling(licenseCode).readLicense(getReleaseId(), config);

        readLogin(config);
        extraNotificationConfig.parse(config);

        // read up and store the registration projects
        readRegistrationProjects(config);

        getSearchConfig().read(config, MimeTypeDocumentHandler.getInstance());

        // A key that is present but blank is trimmed to null rather than falling back to the
        // default, so getSourceCodeTextEncondig can return null.
        sourceCodeTextEncoding = StringUtils.trimToNull(config.getString("scc[@text-encoding]", sourceCodeTextEncoding));
        // readSvnData computes the default repository access URL from svnServePort, so it must
        // read the port before calling setSvnMRAccessUrl; the git and hg configs are built here as
        // well, ahead of populateScmEncodingsMap.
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
        // Both setters clamp their values (history to 5..50, page size to 10..100), so
        // out-of-range settings are corrected here instead of being stored as read.
        setMaxReportExportRows(config.getInt("reports[@export]", maxReportExportRows));

        setMaxHistoryItems(config.getInt("interactive[@recentHistoryItems]", maxHistoryItems));
        setItemsPerPage(config.getInt("interactive[@itemsPerPage]", itemsPerPage));
        setVerboseErrorPage(config.getBoolean("interactive[@verboseErrorPage]", verboseErrorPage));
        // No default is given, so a missing key sets languages to null, which save turns into
        // removing the attribute.
        setLanguages(config.getString("interactive[@languages]"));
        setNotificationMailsOnlyToProjectMembers(config.getBoolean("mail[@onlyToProjectMembers]", false));
        setShowProjectBrowser(config.getBoolean("interactive[@showProjectBrowser]", true));
        setShowForum(config.getBoolean("showForum[@enabled]", showForum));

        experimentalAdvancedTrackerNotification = config.getBoolean("mail[@experimental-advanced-tracker-notification]", experimentalAdvancedTrackerNotification);

        EntityMetadataRegistry.getInstance().readConfiguration(config);

        ipFilterConfig.read(config);

        // Must run after readCVS, readSvnData and the creation of gitConfig and hgConfig, because
        // it copies their encodings. HtmlCleaner then gets the wiki configuration last.
        populateScmEncodingsMap();
        HtmlCleaner.setWikiConfig(getWikiConfig());
    }

    /**
     * Puts exactly four entries, keyed by the enum names of svn, cvs, git and hg. The previous
     * value is overwritten on each reRead.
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
        cvsCharaterEncoding = StringUtils.trim(config.getString("cvs[@character-encoding]", cvsCharaterEncoding));
        cvsCharaterEncoding = StringUtils.trim(config.getString("scc.cvs[@character-encoding]", cvsCharaterEncoding));
        log.info("CVS character-encoding: <" + cvsCharaterEncoding + ">");
    }

    /**
     * Reads the commit-text, task-id and .htaccess flags, the start options for scc.synergy, the
     * authorized keys file, the Cygwin paths, the managed repository location and the loop URL.
     */
    private static void readScc(Configuration config) {
        scmChangeSetCommitTextEditable = config.getBoolean("scc[@scm-change-set-text-editable]", scmChangeSetCommitTextEditable);
        scmTaskIdExpression = config.getString("scc[@task_expression]", scmTaskIdExpression);
        scmExtractTrackerItemIdsFromCommitText = config.getBoolean("scc[@extract_tracker_item_ids_from_commit]", scmExtractTrackerItemIdsFromCommitText);
        apacheHtaccess = config.getBoolean("scc[@htaccess]", apacheHtaccess);
        log.info("sccTaskIdExpression: <" + scmTaskIdExpression + "> htaccess: " + apacheHtaccess);

        final String startOption = "scc.synergy.start[@option]";
        // These three options are passed as the default to ConfigUtils.getList, which decides
        // whether a configured list replaces them.
        scmSynergyStartOptions = new ArrayList<String>();
        scmSynergyStartOptions.add("-nogui");
        scmSynergyStartOptions.add("-m");
        scmSynergyStartOptions.add("-q");
        scmSynergyStartOptions = ConfigUtils.getList(config, startOption, scmSynergyStartOptions);

        authorizedKeysFile = config.getString("scc[@authorizedKeysFile]");

        // The current values are used as defaults, so absent keys keep the built-in Cygwin path
        // and mount point.
        cygwinInstallPath = config.getString("scc[@cygwinInstallPath]", getCygwinInstallPath());
        cygwinDriveMountPoint = config.getString("scc[@cygwinDriveMountPoint]", getCygwinDriveMountPoint());

        // Only a configured location changes the managed repository directory held by CBPaths;
        // otherwise CBPaths keeps its own value.
        String loc = config.getString("scc[@location]");
        if (loc != null) {
            CBPaths.getInstance().setManagedScmRepositoryTopDir(new File(loc));
        }

        // Stays null when absent; getLoopUrl then falls back to the base URL with context path.
        loopUrl = config.getString("scc[@loopUrl]");
    }

    /**
     * @return whether to generate .htaccess files
     */
    public static boolean isApacheHtaccess() {
        // Reports true only when both recoverablePasswords and the htaccess flag are true, so
        // turning off recoverable passwords also turns off .htaccess generation.
        return recoverablePasswords && apacheHtaccess;
    }

    public static Collection<String> getScmSynergyStartOptions() {
        return scmSynergyStartOptions;
    }

    public static boolean isScmChangeSetCommitTextEditable() {
        return scmChangeSetCommitTextEditable;
    }

    private static void readEncoding(Configuration config) {
        // The value becomes the fallback for getSCCCharaterEncoding and the charset appended by
        // getContentType.
        characterEncoding = config.getString("character-encoding[@value]", characterEncoding);
    }

    /**
     *
     * @return the pre-defined JVM recipients
     */
    public static List<String> getJvmMemoryNotificationRecipients() {
        return jvmMemoryNotificationRecipients;
    }

    /**
     * @param recipients - the JVM recipients
     */
    public static void setJvmMemoryNotificationRecipients(List<String> recipients) {
        jvmMemoryNotificationRecipients = recipients;
    }

    /**
     * min 0.0, max < 1.0
     * @return the jvmMemoryUsageThreshold
     */
    public static double getJvmMemoryNotificationUsageThreshold() {
        return jvmMemoryNotificationUsageThreshold;
    }

    /**
     * @param usageThreshold the jvmMemoryUsageThreshold to set
     */
    public static void setJvmMemoryNotificationUsageThreshold(double usageThreshold) {
        jvmMemoryNotificationUsageThreshold = usageThreshold;
    }

    /**
     * @return the jvmMemoryNotificationGapMillisec
     */
    public static long getJvmMemoryNotificationGapMillisec() {
        return jvmMemoryNotificationGapMillisec;
    }

    /**
     * Reads the JVM memory notification settings.
     */
    private static void readJvmEventNotification(Configuration config) {
        // Reads the recipients through getListWithDelimiterSplit, so a single value of "a@x, b@x"
        // gives two recipients. When the recipients key is absent, the list is replaced with an
        // empty one.
        String jvmPrefix = "jvm";
        jvmMemoryNotificationRecipients = getListWithDelimiterSplit(config, jvmPrefix + "[@recipients]");
        jvmMemoryNotificationUsageThreshold = config.getDouble(jvmPrefix + "[@memory-notification-usage-threshold]", jvmMemoryNotificationUsageThreshold);
        // Example: 1.2 or -0.1 resets the threshold to 0.0, while 0.9 is kept.
        if (jvmMemoryNotificationUsageThreshold < 0.0 || jvmMemoryNotificationUsageThreshold >= 1.0 ) {
            jvmMemoryNotificationUsageThreshold = 0.0;
        }

        // A gap of 20 minutes gives 20 * 60 * 1000 = 1,200,000 ms. A missing key yields -1, and 0
        // is also ignored, so the previous gap stays.
        int jvmemoryNotificationGapMinutes = config.getInt(jvmPrefix + "[@memory-notification-gap]", -1);
        if (jvmemoryNotificationGapMinutes > 0) {
            jvmMemoryNotificationGapMillisec = jvmemoryNotificationGapMinutes * 60 * 1000;
        }
    }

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
                }
                else {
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
                }
                else {
                    log.warn(file + " does not exist");
                }
            }
        }
    }

    private static void readAnt(Configuration config) {
        List<String> list = getListWithDelimiterSplit(config, "ant[@addPath]");
        for (String ap : list) {
            ap = StringUtils.trimToNull(ap);
            if (ap != null) {
                File dir = new File(ap);
                if (dir.isDirectory()) {
                	log.info("Add <" + dir.getAbsolutePath() + " to ant's env");
                    ExePaths.add(new File(ap));
                }
                else {
                    log.warn(dir.getAbsolutePath() + " isn't a directory");
                }
            }
        }
        antJvmArgs = config.getString("ant[@jvmArgs]");
    }

    private static void readFile(Configuration config) {
        // The list of type attributes is used only to count the file.group elements, each of which
        // is then read as a subset by index.
        List<?> list = config.getList("file.group[@type]");
        if (list != null && list.size() > 0) {
            Map<String, FileGroupDto> groupsPerType = new LinkedHashMap<String, FileGroupDto>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Configuration subset = config.subset("file.group(" + i + ")");
                String tp = subset.getString("[@type]");
                String desc = subset.getString("[@description]");
                String ext = subset.getString("[@extensions]");
                // Example: "java,jsp" becomes "java;jsp". A group whose extensions are blank is
                // skipped, and the warning numbers the groups from 1.
                ext = StringUtils.trimToEmpty(StringUtils.replace(ext, ",", ";")); // translate ',' so the DB will contain ';'

                if (StringUtils.isBlank(ext)) {
                    log.warn("Empty \"extensions\" entry: " + (i + 1));
                }
                else {
                    String psr = subset.getString("[@parser]");
                    String switches = subset.getString("[@switches]");
                    FileGroupDto fg = new FileGroupDto(StringUtils.trim(tp),
                            StringUtils.trim(desc),
                            ext,
                            StringUtils.trim(psr),
                            switches);
                    log.debug("file.group: type=<" + tp + "> exts=<" + ext + ">");
                    // Keyed by type in a LinkedHashMap, so a later group with the same type
                    // replaces the earlier one while keeping the first one's position in the
                    // result.
                    groupsPerType.put(fg.getType(), fg);
                }
            }
            fileGroup.addAll(groupsPerType.values());
        }
    }

    /**
     * Reads the document display, storage, database, relocation and access-log settings, plus the
     * auto-restore period for the trash.
     */
    private static void readDocument(Configuration config) {
        displayPlainTextDocumentAsHtml = config.getBoolean("document[@display-plain-text-as-html]", displayPlainTextDocumentAsHtml);
        String documentStoragePath = StringUtils.trimToNull(config.getString("document[@storage-path]", null));
        // A configured path is kept only when it names an existing directory. Otherwise
        // documentStorageFile becomes null and a warning is logged.
        if (documentStoragePath != null) {
            documentStorageFile = new File(documentStoragePath);
            if (!documentStorageFile.isDirectory()) {
                documentStorageFile = null;
                log.warn("document[@storage-path] " + documentStoragePath + " does not exist");
            }
            else {
                documentStoragePath = documentStorageFile.getAbsolutePath();
            }
        }
        storeDocumentsInDB = config.getBoolean("document[@store-into-db]", storeDocumentsInDB);
        documentRelocatable = config.getBoolean("document[@relocatable]", documentRelocatable);
        logDocumentAccess = config.getBoolean("document[@access-log]", logDocumentAccess);
        documentAccessLogExpiration = config.getInt("document[@log-expiration]", documentAccessLogExpiration);

        // Parsed with an English DurationFormat. A null result leaves the previous value, and any
        // exception is logged as a warning without stopping the read.
        String trashRestorePeriod = config.getString("document[@auto_restore_from_trash]");
        try {
            Number period = new DurationFormat(Locale.ENGLISH).parse(trashRestorePeriod);
            if (period != null) {
                documentAutoRestoreFromTrashMs = period.longValue();
            }

        }
        catch (Throwable ex) {
            log.warn("Could not parse <document .. auto_restore_from_trash=\"" + trashRestorePeriod + "\" .. ", ex);
        }

        log.info("display-plain-text-as-html: " + displayPlainTextDocumentAsHtml + ", storage-path: " + (documentStorageFile == null ? "#" : documentStoragePath) + ", relocatable: " + documentRelocatable);
    }

    private static void readParsers(Configuration config) {
        parserShowFilenames = config.getBoolean("parsers[@showFilenames]", parserShowFilenames);

        String ign = "parsers[@ignoredDirs]";
        // The value is a semicolon-separated list of directory names, as in the default
        // "CVS;SCCS;RCS;.svn;.hg;.git".
        ignoredDirs = StringUtils.trim(config.getString(ign, ignoredDirs));
        log.info("ignoreDirs: <" + ignoredDirs + ">");
    }

    /**
     * determine formats for date and time when
     * rendered in UI.
     */
    private static void readDateFormat(Configuration config) {
        // Defaults are the current patterns, so absent keys keep "MMM dd HH:mm yyyy" and "MMM dd
        // yyyy".
        displayDateTimeFormat = StringUtils.trim(config.getString("date[@datetime]", displayDateTimeFormat));
        displayDateFormat = StringUtils.trim(config.getString("date[@date]", displayDateFormat));
        log.info("DateTimeFormat: <" + displayDateTimeFormat + "> DateFormat: <" + displayDateFormat + ">");

        // A configured time zone becomes the JVM-wide default. TimeZone.getTimeZone returns GMT
        // for an unknown id, so a misspelled id sets GMT.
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
     * determine parameters for background processing
     */
    private static void readBackgroundProcesses(Configuration config) {
        // inboxPoll is read first and regardless of the background period.
        inboxPoll = config.getLong("background[@inboxPolling]", inboxPoll);

        String key = "background[@";
        backgroundProcessingPeriod = config.getLong(key + "period]", backgroundProcessingPeriod);

        // The delay, hour and minute are read only when the period is positive. hour and minute
        // default to 1 and 5, and they are not stored themselves but only used to build the start
        // time.
        if (backgroundProcessingPeriod > 0) {
            backgroundProcessingDelay = config.getLong(key + "delay]", backgroundProcessingDelay);
            int hour = config.getInt(key + "hour]", 1);
            int minute = config.getInt(key + "minute]", 5);

            Calendar now = Calendar.getInstance();
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
            start.set(Calendar.SECOND, 0);

            // If today's time has already passed, the run moves to tomorrow. For example, at 14:00
            // with the defaults the start becomes tomorrow at 01:05, while at 00:30 it stays today
            // at 01:05.
            if (start.before(now)) {
                start.add(Calendar.DAY_OF_YEAR, 1);
            }

            startBackgroundProcessingAt = start.getTime();
            log.info("Start Background building at: " + startBackgroundProcessingAt + " period: " + backgroundProcessingPeriod);
        }
    }

    /**
     * Reads the login settings in one pass: the anonymous user name, registration and new-account
     * defaults, disallowed e-mails, notification addresses, the cookie and password flags, the
     * permission, the logoff and account links, the mandatory profile fields, the password policy,
     * the session log expiry and the synchronization host.
     */
    private static void readLogin(Configuration config) {
        // Only the name is stored here; getAnonymousUser looks up the account the first time it is
        // needed.
        anonymousUserName = StringUtils.trimToNull(config.getString("login[@anonymous]", null));
    	gravatarEnabled = config.getBoolean("login[@gravatars]", gravatarEnabled);
        registration = config.getString("login[@registration]", registration);
        log.info("registration: " + registration);
        setDefaultNewAccountType(config.getString("login[@newAccountType]", null));
        String defaultRoles = StringUtils.trimToNull(config.getString("login[@newAccountRole]", null));
        // Split at commas without trimming each part, so "user, admin" gives "user" and " admin".
        // An absent or blank attribute sets null instead of the built-in "user" role.
        defaultNewAccountRole = defaultRoles != null ? defaultRoles.split("\\,") : null;

        log.info("defaultNewAccountRole: <" + defaultRoles + ">");
        // The login.disallowedEmails element text is preferred, and the attribute form is
        // consulted only when the element is missing or blank. When both are blank, the previous
        // expression stays.
        String dis_mail_ext = StringUtils.trimToNull(config.getString("login.disallowedEmails", null));
        if (dis_mail_ext == null) {
            dis_mail_ext = StringUtils.trimToNull(config.getString("login[@disallowedEmailAddressExpression]", null));
        }

        if (dis_mail_ext != null) {
            disallowedEmailAddressExpression = dis_mail_ext;
            log.info("disallowedEmails: <" + disallowedEmailAddressExpression + ">");
        }

        registrationNotificationSender = StringUtils.trim(config.getString("login[@notificationSender]", registrationNotificationSender));
        log.info("notificationSender: <" + registrationNotificationSender + ">");

        registrationNotificationAddress = StringUtils.trimToNull(config.getString("login[@notificationAddress]", registrationNotificationAddress));
        if (registrationNotificationAddress != null) {
            log.info("notificationAddress: <" + registrationNotificationAddress + ">");
    }

        cookiesAllowed = config.getBoolean("login[@cookiesAllowed]", cookiesAllowed);
        showDeniedLoginCause = config.getBoolean("login[@showDenyCause]", showDeniedLoginCause);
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

        accountLink = StringUtils.trimToNull(config.getString("login[@accountLink]"));
        // The value "account" is treated the same as no link.
        if ("account".equals(accountLink)) {
            accountLink = null;
        }

        // Unlike most flags, this one defaults to false on every read instead of to its previous
        // value.
        captchaEnabled = config.getBoolean("login[@captchaEnabled]", false);
        displayLastAccountActivityDate = config.getBoolean("login[@displayLastActivityDate]", displayLastAccountActivityDate);

        phoneMandatory = config.getBoolean("login[@phoneMandatory]", phoneMandatory);
        companyMandatory = config.getBoolean("login[@companyMandatory]", companyMandatory);
        postalAddressMandatory = config.getBoolean("login[@postalAddressMandatory]", postalAddressMandatory);

        passwordPolicyExpression = StringUtils.trimToNull(config.getString("login[@passwordPolicy]"));

        userSessionLogExpiration = config.getInt("login[@log-expiration]", userSessionLogExpiration);

        // host of the synchronization login, resolved to its IP address
        synchronizationHost = StringUtils.trimToNull(config.getString("login[@synchronizationHost]"));
        // The host name is replaced by its textual IP address. When resolution fails, the name is
        // kept as configured and a warning is logged.
        if (synchronizationHost != null) {
            try {
                InetAddress address = InetAddress.getByName(synchronizationHost);
                if (address != null) {
                   synchronizationHost = address.getHostAddress();
                }
            } catch (Throwable ex) {
                log.warn("Could not resolve IP-address for synchronizationHost: <" + synchronizationHost + ">", ex);
            }
        }
    }

    public static boolean isAnonymousUser(UserDto user) {
      // Calls getAnonymousUser, so the first check may trigger the database lookup.
      return IdentifiableDto.equals(user, getAnonymousUser());
    }

    /**
     * Looks the account up by name once. The name is cleared afterwards whether or not an account
     * was found, so a failed lookup is logged once and returns null from then on.
     */
    public static UserDto getAnonymousUser() {
      if (anonymousUser == null && StringUtils.isNotBlank(anonymousUserName)) {
            anonymousUser = UserDaoImpl.getInstance().findByName(anonymousUserName);
            if (anonymousUser == null) {
                log.error("Didn't find account <" + anonymousUserName + ">");
            }

            anonymousUserName = null;
        }

        return anonymousUser;
    }

    /**
     * @param user the anonymous user to set
     */
    public static void setAnonymousUser(UserDto user) {
        // Keeps the name in step with the user, so save writes the new user's name to
        // login[@anonymous].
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

    /**
     * sets the point in time when background processing is
     * done. A copy of the date is stored.
     * @see #setBackgroundProcessingPeriod(long)
     */
    public static void setStartBackgroundProcessingAt(Date dt) {
        // Stores a clone so that later changes to the caller's Date do not move the schedule; the
        // getter returns a clone for the same reason.
        startBackgroundProcessingAt = (dt == null ? null : (Date) dt.clone());
    }

    /**
     * @return a copy of the start time of background processing, or null
     * @see #setBackgroundProcessingPeriod(long)
     */
    public static Date getStartBackgroundProcessingAt() {
        return (startBackgroundProcessingAt == null ? null : (Date) startBackgroundProcessingAt.clone());
    }

    public static long getBackgroundProcessingDelay() {
        return backgroundProcessingDelay;
    }

    /**
     * specifies the length of the background interval. Negative numbers
     * are stored as 0.
     * @see #setStartBackgroundProcessingAt(Date)
     */
    public static void setBackgroundProcessingPeriod(long v) {
        // Example: -5 is stored as 0, and 3600 is stored unchanged.
        backgroundProcessingPeriod = (v < 0 ? 0 : v);
    }

    public static long getBackgroundProcessingPeriod() {
        return backgroundProcessingPeriod;
    }

    public static void setInboxProcessingPeriod(long v) {
        inboxPoll = (v < 0 ? 0 : v);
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

    public static String getContentType() {
        return getContentType("text/html");
    }

    public static String getContentType(String type) {
        // Example: with the default encoding, getContentType("text/plain") gives "text/plain;
        // charset=UTF-8".
        return type + "; charset=" + getCharaterEncoding();
    }

    public static String getSourceCodeTextEncondig() {
        return sourceCodeTextEncoding;
    }

    /**
     * Looks the encoding up by repository type name in scmEncodings. An unknown name or a null one
     * falls back to characterEncoding; for example, "cvs" on Windows gives ISO-8859-1 unless
     * configured otherwise.
     */
    public static String getSCCCharaterEncoding(String scc) {
        String enc = scmEncodings.get(scc);
        if (enc == null) {
            enc = characterEncoding;
        }

        if (log.isDebugEnabled()) {
            log.debug("Encoding for scm <" + (scc == null ? "#" : scc) + "> <" + enc + ">");
        }

        return enc;
    }

    public static String getCharaterEncoding() {
        return characterEncoding;
    }

    /**
     * enables to change the character encoding; blank values are ignored.
     *
     * @param enc the default character encoding
     */
    public static void setCharaterEncoding(String enc) {
        // Blank values are ignored, so the encoding is never set to an empty string.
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

    public static Map<Integer, List<Integer> > getRegistrationProjects() {
        return registrationProjects;
    }

    /**
     * Each login.project element contributes its id and a comma-separated role_id. For example,
     * id="5" role_id="1, 2" maps 5 to [1, 2], and a second element with id 5 appends its roles to
     * the same list. Blank role tokens are skipped.
     */
    private static void readRegistrationProjects(Configuration config) {
        String projId = "[@id]";
        List<String> list = ConfigUtils.getList(config, "login.project" + projId);

        int len = list.size();
        for (int i = 0; i < len; i++) {
            Configuration subset = config.subset("login.project(" + i + ")");
            int proj_id = subset.getInt(projId);
            String project_roles = subset.getString("[@role_id]");
            String[] roleIds = project_roles.split("\\,");

            log.debug("Default proj_id: " + proj_id + " with role_id: " + project_roles);

            Integer pr_id = new Integer(proj_id);
            List<Integer> roles = registrationProjects.get(pr_id);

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
        // The flat attribute is tried first, without a default, so it throws
        // NoSuchElementException when absent. Only then is the nested svnserve element read, with
        // any error there ignored and the previous value kept.
        try {
            startSvnserve = config.getBoolean("scc.svn[@svnserve_start]");
        }
        catch (NoSuchElementException ex) {
            try {
                startSvnserve = config.getBoolean("scc.svn.svnserve[@start]", startSvnserve);
            }
            catch (Exception cex) {
                // ignore
            }
        }
        try {
            stopSvnserve = config.getBoolean("scc.svn[@svnserve_stop]");
        }
        catch (NoSuchElementException ex) {
            try {
                stopSvnserve = config.getBoolean("scc.svn.svnserve[@stop]", stopSvnserve);
            }
            catch (Exception cex) {
                // ignore
            }
        }

        // The port must be read before setSvnMRAccessUrl runs below, because the default URL
        // includes it whenever it differs from 3690.
        svnServePort = config.getInt("scc.svn.svnserve[@port]", svnServePort);
        svnOptions = getListWithDelimiterSplit(config, "scc.svn.svnserve[@options]");
        log.info("export_passwords: " + exportSvnPasswords + " startSvnserve: " + startSvnserve + " stopSvnserve: " + stopSvnserve + " port: " + svnServePort);

        svnServeEnvTable = readSvnserveEnvironmentValues(config, "scc.svn.svnserve.env");

        svnListWithCommitMessages = config.getBoolean("scc.svn[@list_with_commit_text]", svnListWithCommitMessages);
        svnCopyFullStructure = config.getBoolean("scc.svn[@copy_full_template_strucure]", svnCopyFullStructure);
        svnAddBugTraqProperties = config.getBoolean("scc.svn[@add_bugtraq]", svnAddBugTraqProperties);
        useSvnAdminLoadDump = config.getBoolean("scc.svn[@use_admin_load_dump]", useSvnAdminLoadDump);

        setSvnMRAccessUrl(StringUtils.trimToEmpty(config.getString("scc.svn[@mr-access-url]", svnMRAccessUrl)));
        log.info("svnListWithCommitMessages " + svnListWithCommitMessages);
    }

    /**
     * Reads the indexed key/value pairs from 0 upward until the first entry lacking either a key
     * or a value. For example, with entries 0 and 1 complete and entry 2 missing its value, only
     * the first two are kept and anything after entry 2 is ignored.
     */
    private static Map<String, String> readSvnserveEnvironmentValues(Configuration config, String prefix) {
        Map<String, String> envTable = new HashMap<String, String>();
        try {
            int i = 0;
            while (true) {
                String key = config.getString(prefix + "(" + i + ")[@key]");
                String value = config.getString(prefix + "(" + i + ")[@value]");
                if (key != null && value != null) {
                    log.info("Svnserve environment <" + key + '=' + value + ">");
                    envTable.put(key, value);
                    i++;
                }
                else {
                    break;
                }
            }
        }
        catch (NoSuchElementException ex) {
            // no keys found
        }

        return envTable;
    }

    public static String getRegistration() {
        return registration;
    }

    public static void setRegistration(String string) {
        // Stores trimmed text, with null becoming an empty string.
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
     * Saves without extra parts; only the settings that this class writes itself are updated.
     */
    public static void save() throws IOException {
        save(null);
    }

    /**
     * Builds a fresh composite from disk, so keys this method does not touch keep their file
     * values. The given parts write their own settings first, then the current static values are
     * written, and finally each XML part is stored. Configuration errors are logged rather than
     * thrown, so a failed save returns normally.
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

            // Only a non-blank access URL is written; otherwise the file keeps what it had.
            if (StringUtils.isNotBlank(getSvnMRAccessUrl())) {
                config.setProperty("scc.svn[@mr-access-url]", getSvnMRAccessUrl());
            }

            // A blank languages value removes the attribute, so the next read gets null.
            if (StringUtils.isBlank(languages)) {
                config.clearProperty("interactive[@languages]");
            }
            else {
                config.setProperty("interactive[@languages]", languages);
            }

            config.setProperty("interactive[@recentHistoryItems]", String.valueOf(maxHistoryItems));
            config.setProperty("interactive[@itemsPerPage]", String.valueOf(itemsPerPage));

            config.setProperty("login[@registration]", registration);
            config.setProperty("login[@cookiesAllowed]", Boolean.toString(isCookiesAllowed()));
            config.setProperty("login[@anonymous]", getAnonymousUser() != null ? getAnonymousUser().getName() : null);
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

            // Nothing changes when the stored element text already equals the current expression.
            // Otherwise the attribute form is removed, and the element is set or removed depending
            // on whether the expression is blank.
            Object dis_email = config.getProperty("login.disallowedEmails");
            if (!getDisallowedEmailAddressExpression().equals(dis_email)) {
                config.clearProperty("login[@disallowedEmailAddressExpression]");
                if (StringUtils.isNotBlank(getDisallowedEmailAddressExpression())) {
                    config.setProperty("login.disallowedEmails", getDisallowedEmailAddressExpression());
                }
                else {
                    config.clearProperty("login.disallowedEmails");
                }
            }
            config.setProperty("login[@log-expiration]", String.valueOf(getUserSessionHistoryExpiration()));

            new LicenseCodeHandling(licenseCode).writeLicense(config, licenseStorage);

            config.setProperty("background[@inboxPolling]", Long.toString(getInboxProcessingPeriod()));

            // Only the hour and minute of the start time are written, taken in the default time
            // zone, because readBackgroundProcesses rebuilds the date from those two fields.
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

            // The cast holds because readConfiguration returns a CompositeConfiguration.
            CompositeConfiguration cc = (CompositeConfiguration) config;
            final int len = cc.getNumberOfConfigurations();
            for (int i = 0; i < len; i++) {
                Configuration cfg = cc.getConfiguration(i);
                if (cfg instanceof XMLConfiguration) {
                    XMLConfiguration xcfg = (XMLConfiguration) cfg;
                    // Parts whose file name equals my-general.xml are skipped. The others are
                    // written as UTF-8 and then passed with their encoding to Common.fixCRLF.
                    if (!MY_GENERAL_XML.equals(xcfg.getFileName())) {
                        xcfg.setEncoding("UTF-8");
                        xcfg.save();
                        Common.fixCRLF(xcfg.getFile(), xcfg.getEncoding());
                    }
                }
            }
        }
        catch (ConfigurationException ex) {
            log.error("ConfigurationException", ex);
        }
    }

    /**
     * @return the exportSvnPasswords
     */
    public static boolean isExportSvnPasswords() {
        // Reports true only when recoverable passwords are also allowed.
        return recoverablePasswords && exportSvnPasswords;
    }

    public static boolean isExtractScmTrackerItemIdsFromCommitText() {
        return scmExtractTrackerItemIdsFromCommitText;
    }

    public static String getScmTaskIdExpression() {
        return scmTaskIdExpression;
    }

    /**
     * Sets the default new account type in the form "<license>:<UserLicenseType>".
     * The license part and the UserLicenseType part are stored separately.
     */
    public static void setDefaultNewAccountType(String accountType) {
        // The text is split at the first ":" after trimming. For example, "abc:X" gives the
        // license "abc" and the type UserLicenseType.valueOf("X"). A name that is not an enum
        // constant, or text without a colon, leaves the type null. Without a colon the whole text
        // becomes the license, and null or blank input clears all three fields.
        defaultNewAccountType = defaultNewAccountLicense = null;
        defaultNewUserLicenseType = null;
        if ((defaultNewAccountType = StringUtils.trimToNull(accountType)) != null) {
            try {
                defaultNewUserLicenseType = UserLicenseType.valueOf(StringUtils.substringAfter(defaultNewAccountType, ":"));
            } catch (Throwable ex) {
                // Expected
            }
            defaultNewAccountLicense = StringUtils.trimToNull(StringUtils.substringBefore(defaultNewAccountType, ":"));
        }
    }

    /**
     * @see #setDefaultNewAccountType(String)
     */
    public static String getDefaultNewAccountType() {
        return defaultNewAccountType;
    }

    /**
     * Returns the license part of the default new account type, or null.
     */
    public static String getDefaultNewAccountLicense() {
        return defaultNewAccountLicense;
    }

    /**
     * Returns the default new account UserLicenseType, or null.
     */
    public static UserLicenseType getDefaultNewUserLicenseType() {
        return defaultNewUserLicenseType;
    }

    /**
     * Returns the default roles assigned to a new user.
     * Defaults to "user"
     */

    public static String[] getDefaultNewAccountRole() {
        return defaultNewAccountRole;
    }

    /**
     * Defines the default role names assigned to a new user.
     * @param role an array of default role names
     */
    public static void setDefaultNewAccountRoles(String[] role) {
        // The array is stored as given, so the caller should not change it afterwards.
        defaultNewAccountRole = role;
    }

    /** The properties read up from /cb-build.properties */
    private static Properties cachedCbBuildProperties = null;

    /**
     * Loads the properties once. An empty Properties, returned when the file is missing, is also
     * cached, so a missing file is not looked up again.
     */
    public static Properties getProperties() {
        if (cachedCbBuildProperties == null) {
            String url = "/cb-build.properties";
            cachedCbBuildProperties = loadPropertiesFileFromClasspath(url);
        }

        return cachedCbBuildProperties;
    }

    /**
     * Resolves the path through Common.class, so a leading "/" means the classpath root. A missing
     * resource or a read error yields an empty or partly filled Properties and a log entry instead
     * of an exception.
     */
    public static Properties loadPropertiesFileFromClasspath(String url) {
        Properties properties = new Properties();
        try {
            InputStream in = Common.class.getResourceAsStream(url);
            if (in == null) {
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
     * Return the document storage folder specified in general.xml.
     */
    public static File getDocumentStorageFile() {
        return documentStorageFile;
    }

    /**
     * returns whether plain text documents should be displayed as HTML.
     */
    public static boolean isDisplayPlainTextDocumentAsHtml() {
        return displayPlainTextDocumentAsHtml;
    }

    public static boolean isDocumentRelocatable() {
        // Reports false whenever documents are stored in the database, whatever the relocatable
        // setting says.
        return !storeDocumentsInDB && documentRelocatable;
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

    /**
     * How long document access entries should be kept.
     */
    public static int getDocumentAccessLogExpiration() {
        return documentAccessLogExpiration;
    }

    public static long getDocumentAutoRestoreFromTrashMs() {
        return documentAutoRestoreFromTrashMs;
    }

    /**
     * @return the old period in milliseconds.
     */
    public static long setDocumentAutoRestoreFromTrashMs(long periodInMillis) {
        // Returns the value being replaced, so a caller can restore it later.
        long oldPeriodInMillis = documentAutoRestoreFromTrashMs;
        documentAutoRestoreFromTrashMs = periodInMillis;
        return oldPeriodInMillis;
    }

    /**
     * @return whether the reason for denied login attempts are explained.
     */
    public static boolean isCauseOfDeniedLoginShown() {
        return showDeniedLoginCause;
    }

    public static void setCauseOfDeniedLoginShown(boolean showCause) {
        showDeniedLoginCause = showCause;
    }

    /**
     * If false, no .htaccess password files, svn password files or
     * lost passwords by e-mail are provided.
     *
     * `recoverablePasswords` is true by default
     * @return whether recoverable passwords are allowed.
     */
    public static boolean isRecoverablePasswords() {
        return recoverablePasswords;
    }

    public static void setRecoverablePasswords(boolean recoverable) {
        recoverablePasswords = recoverable;
    }

    /**
     * @return whether forgotten passwords can be sent via e-mail
     */
    public static boolean isSendLostPasswordPerMailAllowed() {
        // Both recoverablePasswords and the mail flag must be true.
        return recoverablePasswords && sendLostPasswordPerMail;
    }

    public static void setSendLostPasswordPerMailAllowed(boolean allowed) {
        sendLostPasswordPerMail = allowed;
    }

    /**
     * @return whether cookies are allowed
     */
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
        // Starting svnserve also requires recoverable passwords, whereas isStopSvnserve reports
        // its flag alone.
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

    /**
     * environment variables for svnserve, by key
     */
    public static Map<String, String> getSvnServeEnvList() {
        return svnServeEnvTable;
    }

    /**
     * @return whether to copy the full structure for trunk, branches and tags
     *         (default: false)
     */
    public static boolean isSvnCopyFullStructure() {
        return svnCopyFullStructure;
    }

    /**
     * @param svnCopyFullStructure - whether to copy the full structure for trunk,
     *             branches and tags (default: false)
     */
    public static void setSvnCopyFullStructure(boolean svnCopyFullStructure) {
        Config.svnCopyFullStructure = svnCopyFullStructure;
    }

    /**
     * @return whether to add the bugtraq properties (default: false)
     */
    public static boolean isSvnAddBugTraqProperties() {
        return svnAddBugTraqProperties;
    }

    /**
     * @return whether to use svnadmin load for import and dump for export
     */
    public static boolean isUseSvnAdminLoadDump() {
        return useSvnAdminLoadDump;
    }

    /**
     * @return URL used to access SVN repositories
     */
    public static String getSvnMRAccessUrl() {
        return svnMRAccessUrl;
    }

    public static void setSvnMRAccessUrl(String accessUrl) {
        if (StringUtils.isBlank(accessUrl)) {
            StringBuilder url = new StringBuilder("svn://");
            url.append(getLocationURL().getHostName());
            if (SVNSERVE_DEFAULT_PORT != Config.getSvnServePort()) {
                url.append(":");
                url.append(getSvnServePort());
            }
            url.append("/");
            accessUrl = url.toString();
        }
        svnMRAccessUrl = accessUrl;
    }

    /**
     * The hg serve settings are delegated to hgConfig, which is null until reRead has built it.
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

    public static void setDisplayLastAccountActivityDate(boolean displayLastAccountActivityDate) {
        Config.displayLastAccountActivityDate = displayLastAccountActivityDate;
    }

    /**
     * Stores the trimmed auto-login header and then copies each single-sign-on map entry that has
     * both a header and a property into the shared map. The map is not cleared, so entries from
     * earlier reads remain unless overwritten by the same header.
     */
    private static void readRequestHeadersSingleSignOnPropertiesMap(Configuration config) {
        String autoLoginRequestHeader = config.getString(SINGLE_SIGNON + "[@user-id-header]");
        setAccountAutoLoginRequestHeader(autoLoginRequestHeader);
        if (getAccountAutoLoginRequestHeader() != null) {
            log.info("Account auto-login by request header <" + getAccountAutoLoginRequestHeader() + ">");
        }

        List list = config.getList(SINGLE_SIGNON + ".map.header");
        for (int i = 0; i < list.size(); ++i) {
            String header = StringUtils.trimToNull(config.getString(SINGLE_SIGNON + ".map(" + i + ").header", null));
            String property = StringUtils.trimToNull(config.getString(SINGLE_SIGNON + ".map(" + i + ").property", null));
            if (header != null && property != null) {
                singleSignOnRequestHeaderPopertiesMap.put(header, property);
            }
        }
    }

    public static Map<String, String> getSingleSignOnRequestHeaderPopertiesMap() {
        return singleSignOnRequestHeaderPopertiesMap;
    }

    /**
     * Returns the http request header name used for automatic login of users
     */
    public static String getAccountAutoLoginRequestHeader() {
        return singleSignOnRequestHeader;
    }

    /**
     * Sets the http request header name used for automatic login of users
     *
     * @param header request header name
     */
    public static void setAccountAutoLoginRequestHeader(String header) {
        singleSignOnRequestHeader = StringUtils.trimToNull(header);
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
     * Returns the base URL for the remote API
     * @return {@link String} containing the base URL with context path followed by `/remote-api`
     */
    public static String getRemoteApiUrl() {
        // The JVM system property CB_REMOTE_API_URL overrides the URL when it is not blank.
        // Otherwise the base URL with context path is followed by "/remote-api".
        String url = StringUtils.trimToNull(System.getProperty("CB_REMOTE_API_URL"));
        if (url == null) {
            url = getCodeBeamerBaseUrl(true) + "/remote-api";
        }

        log.debug("API-URL: <" + url + ">");
        return url;
    }

    /**
     * Copies each entry into the JVM system properties. The keys and values are cast to String, so
     * other types raise ClassCastException partway through the copy.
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

    public static DatabaseConfig getDatabaseConfig() {
        // A missing database config is logged as fatal but still returned as null, so callers
        // before reRead receive null.
        if (databaseConfig == null) {
            log.fatal("databaseConfig has not been initialized");
        }
        return databaseConfig;
    }

    public static OfficeEditConfig getOfficeEditConfig() {
        if (officeEditConfig == null) {
            log.fatal("webdavConfig has not been initialized");
        }
        return officeEditConfig;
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
     * Reads the list of values of a key. If there are several values, they are returned as they are,
     * otherwise the single value is split at commas.
     *
     * @param config
     * @param key
     * @return empty list if found none
     */
    public static List<String> getListWithDelimiterSplit(Configuration config, String key) {
        // Needed because the static block disables the library's own list splitting. When the key
        // has several values they are returned as they are; otherwise the single value is split at
        // commas, trimmed, and empty pieces are dropped. For example, "a, b,,c" gives [a, b, c],
        // and a missing key gives an empty list.
        List<String> list = ConfigUtils.getList(config, key);
        if (list.size() > 1) {
            return list;
        }

        // split the single value at commas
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

    public static CBVersion getCBVersion(LicenseCode license) {
        Properties properties = getProperties();
        // Missing properties become empty strings, so the version text is built from blanks rather
        // than nulls when cb-build.properties is absent.
        String versionMain = StringUtils.trimToEmpty(properties.getProperty("version.main"));
        String versionMinor = StringUtils.trimToEmpty(properties.getProperty("version.minor"));
        String buildDateStr = StringUtils.trimToEmpty(properties.getProperty("build.date"));

        Date buildDate = null;
        try {
            // Uses the "yyyy/MM/dd HH:mm" pattern. A blank or malformed value leaves buildDate
            // null and is logged only at debug level.
            buildDate = BUILD_DATE_FORMAT.parse(buildDateStr);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid build date:" + buildDateStr, ex);
            }
        }

        // A minor part starting with "." is appended directly, while any other minor part gets a
        // space in front. For example, main "M" with minor ".N" gives "M.N", and with minor "beta"
        // it gives "M beta". The build date text and, when present, the license type follow.
        StringBuilder version = new StringBuilder((versionMain == null ? "" : versionMain));
        if (versionMinor != null && versionMinor.length() != 0) {
            if (!versionMinor.startsWith(".")) {
                version.append(' ');
            }
            version.append(versionMinor);
        }

        version.append(" (build date: ");
        version.append(buildDateStr);
        version.append(')');

        if (license != null && license.getType() != null) {
            version.append(' ');
            version.append(license.getType());
        }

        return new CBVersion(versionMain, versionMinor, buildDate, version.toString());
    }

    public static String getVersion(LicenseCode license) {
        return getCBVersion(license).version;
    }

    public static ReleaseId getReleaseId() {
    	Properties properties = getProperties();
        // Unlike getCBVersion, a blank minor part is passed as null here.
        DatabaseVersionDto version = new DatabaseVersionDto(
            StringUtils.trimToEmpty(properties.getProperty("version.main")),
            StringUtils.trimToNull(properties.getProperty("version.minor")));
        return new ReleaseId(version.toString());
    }

    public static Date getBuildDate() {
        // Rebuilds the whole version info from the cached properties and keeps only the parsed
        // date, which may be null.
        return getCBVersion(null).buildDate;
    }

    /** Format of the build.date attribute of cb-build.properties */
    private static final SimpleDateFormat BUILD_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Holds the fields of the developmentMode option in general.xml.
     */
    private static DevelopmentModeConfig developmentModeConfig = null;

    /**
     * @return the developmentModeConfig, created on first access
     */
    public static DevelopmentModeConfig getDevelopmentModeConfig() {
        // Created on first access and reused afterwards.
        if (developmentModeConfig == null) {
            developmentModeConfig = new DevelopmentModeConfig();
        }
        return developmentModeConfig;
    }

    public static boolean isDevelopmentMode() {
        return getDevelopmentModeConfig().isDevelopmentMode();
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
        // Clamped to 5..50: 3 becomes 5, 80 becomes 50, and 20 stays 20.
        maxHistoryItems = Math.max(5, Math.min(50, recentHistoryItems));
    }

    public static int getItemsPerPage() {
        return itemsPerPage;
    }

    public static void setItemsPerPage(int itemsPerPage) {
        // Clamped to 10..100: 5 becomes 10, 250 becomes 100, and 25 stays 25.
        Config.itemsPerPage = Math.max(10, Math.min(100, itemsPerPage));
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
        // Stored as given, including null or blank; save removes the attribute in either case.
        Config.languages = languages;
    }

    public static void setMailServerConfig(MailServerConfig mailServerConfig) {
        Config.mailServerConfig = mailServerConfig;
    }

    /**
     * mailServerConfig
     * @return the mailServerConfig
     */
    public static MailServerConfig getMailServerConfig() {
        return mailServerConfig;
    }

    public static boolean isNotificationMailsOnlyToProjectMembers() {
        return sendNotificationMailsOnlyToProjectMembers;
    }

    public static void setNotificationMailsOnlyToProjectMembers(boolean flag) {
        sendNotificationMailsOnlyToProjectMembers = flag;
    }

    /**
     * @return whether the experimental advanced tracker notification is enabled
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

    /**
     * @return the authorizedKeysFile
     */
    public static String getAuthorizedKeysFile() {
        return authorizedKeysFile;
    }

    /**
     * @return the cygwinInstallPath
     */
    public static String getCygwinInstallPath() {
    	return cygwinInstallPath;
    }

    public static String getCygwinDriveMountPoint() {
        return cygwinDriveMountPoint;
    }

    /**
     * @return the configured loopUrl, or the base URL with context path if none is configured
     */
    public static String getLoopUrl() {
        // Falls back to the base URL with context path when scc[@loopUrl] was not configured.
        if (loopUrl == null) {
            return Config.getLocationURL().getCodeBeamerBaseUrl(true);
        } else {
            return loopUrl;
        }
    }

    public static String getSynchronizationHost() {
        return synchronizationHost;
    }

    /**
     *
     * Returns wiki configuration, should be used by every component, which needs it
     *
     * @return
     */
    public static WikiConfig getWikiConfig() {
        // Returns the shared WikiConfig instance; reRead also hands it to HtmlCleaner.
        return WikiConfig.getInstance();
    }

    /**
     * @param showProjectBrowser
     *            the interactiveShowProjectBrowser to set
     */
    public static final void setShowProjectBrowser(boolean showProjectBrowser) {
        Config.showProjectBrowser = showProjectBrowser;
    }

    /**
     * @return the interactiveShowProjectBrowser
     */
    public static final boolean isShowProjectBrowser() {
        return showProjectBrowser;
    }

    public static final boolean isShowForum() {
        return showForum;
    }

    public static final void setShowForum(boolean showForum) {
        Config.showForum = showForum;
    }
}
