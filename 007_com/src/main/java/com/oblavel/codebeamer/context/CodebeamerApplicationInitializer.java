/*
 * Runs the application's startup and shutdown work against the servlet context and the injected
 * services. initialize records the start time, boots the wiki engine, publishes license, version,
 * OS, database and support-link values as servlet context attributes, and prepares the repository
 * directory. It then runs one-shot migrations and repairs, starts the source-control servers,
 * verifies database components and upgrades data. Finally it registers background jobs, either
 * directly or through a periodic cluster status task. destroy closes search, security and session
 * handling. Both methods are synchronized on the instance, so a shutdown cannot interleave with a
 * startup still in progress.
 */
package com.oblavel.codebeamer.context;

import com.ibm.rational.rpe.common.utils.AppUtils;
import com.oblavel.codebeamer.ApplicationServerInfo;
import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.context.cluster.ClusterStatusCheckTask;
import com.oblavel.codebeamer.context.cluster.ServerStatus;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.monitoring.MonitoringSupport;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.event.MemoryEventEmailNotification;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.cluster.ServerModeChangeNotifyer;
import com.oblavel.codebeamer.manager.cluster.ServerModeDeciderManager;
import com.oblavel.codebeamer.manager.configuration.DaoBasedConfigurationManager;
import com.oblavel.codebeamer.manager.migration.LogoMigrator;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.upgrade.DataUpgradeProcessor;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.serve.GitServe;
import com.oblavel.codebeamer.scm.serve.HgServe;
import com.oblavel.codebeamer.scm.serve.SVNServe;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.struts.SpringMessageResources;
import com.oblavel.codebeamer.utils.SystemInfoUtils;
import com.oblavel.codebeamer.utils.ThreadUtil;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.CacheManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class CodebeamerApplicationInitializer {
	private static Logger logger = Logger.getLogger(CodebeamerApplicationInitializer.class);

	@Autowired
	private DataAccessSupport dataAccessSupport;
	@Autowired
	private LicenseCode licenseCode;
	@Autowired
	private ProjectDao projectDao;
	@Autowired
	private UserManager userManager;
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private MiscellaneousDao miscellaneousDao;

	@Autowired
	private CBPaths cbPaths;
	
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private ApacheAuthenticationWriter apacheAuthenticationWriter;
	
	@Autowired
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;
	
	@Autowired
	private CalendarDaoImpl calendarDao;
	
	@Autowired
	private PropertiesToFieldsCollector collector;
	
	@Autowired
	private CacheManager cacheManager;
	
	@Autowired
	private DataUpgradeProcessor dataUpgradeProcessor;
	
	@Autowired
	private ReportScheduler reportScheduler;
	
	@Autowired
	private ServletContext servletContext;

	@Autowired
	private SVNServe svnServe;

	@Autowired
	private HgServe hgServe;

	@Autowired
	private GitServe gitServe;

	@Autowired
	private MonitoringSupport monitoringSupport;

	@Autowired
	private ServerModeDeciderManager serverModeDeciderService;

	@Autowired
	@Qualifier("clusterStatusCheckScheduler")
	private ThreadPoolTaskScheduler clusterStatusCheckScheduler;

	@Autowired
	private BackgroundProcessManager backgroundProcessManager;

	@Autowired
	private ServerModeChangeNotifyer serverModeChangeNotifyer;

	@Autowired
	private DaoBasedConfigurationManager configurationManager;

	@Autowired
	private ServerStatus serverStatus;

	@Autowired
	private EmailNotifications emailNotifications;

	@Autowired
	private ScheduledJobManager scheduledJobManager;

	/**
	 * Assigned as the first step of initialize, so it marks when startup began rather than when it
	 * finished; it stays null until initialize has run.
	 */
	private Date startupDate;

	/**
	 * Failures split into two kinds: an unwritable repository directory, missing database
	 * components or a failed data upgrade throw a RuntimeException that aborts startup, while
	 * calendar, work-dir, tracker page, memory notification and document loading problems are only
	 * logged and startup continues.
	 */
	public synchronized void initialize() {
		startupDate = new Date();
		
		SpringMessageResources.setMessageSource(messageSource);	// make common messages usable from action code
		
		SessionListener.close();

		checkServletContextWorkDir();

		// A JVM-wide system property, so it applies to every reader of it in this process, not
		// only to code started from here.
		System.setProperty("jxl.nogc", Boolean.TRUE.toString());

		startJSPWiki(servletContext);
		setupJspApplicationVariables(servletContext);

		String version = BuildInformation.getMainVersion() + BuildInformation.getMinorVersion();

		servletContext.setAttribute("licenseCode", licenseCode);

		servletContext.setAttribute("freeLicense", SystemInfoUtils.isFreeLicense(licenseCode));

		servletContext.setAttribute("HOSTID", licenseCode.getPhysicalHostId());

		servletContext.setAttribute("CB_VERSION", version);
		servletContext.setAttribute("OPERATING_SYSTEM", SystemInfoUtils.getOsName());

		File cbRepositoryDir = cbPaths.getRepositoryDir();

		// The result of mkdirs is not checked here; a directory that could not be created also
		// fails the canWrite test below, so both cases end in the same startup-aborting exception.
		if (!cbRepositoryDir.exists()) {
			cbRepositoryDir.mkdirs();
		}

		if (!cbRepositoryDir.canWrite()) {
			throw new RuntimeException("Cannot write: " + cbRepositoryDir.getAbsolutePath());
		}

		// One-shot marker file: its existence is captured before it is deleted, so a forced
		// project summary merge happens only on the first start after the file is placed.
		File forceMergingProjectWikiPages = new File(servletContext.getRealPath("/config/merge_project_wiki_page.flg"));
		boolean forcedMergingProjectWikiPagesFlag = forceMergingProjectWikiPages.exists();
		if (forcedMergingProjectWikiPagesFlag) {
			forceMergingProjectWikiPages.delete();
		}
		createSystemCalendar();

		migrateProjectSummariesToWikiHomePages(forcedMergingProjectWikiPagesFlag);

		startScms();

		// With recoverable passwords the Apache authentication file is regenerated; otherwise
		// unused stored data is cleared and the file is removed, since nothing reads it.
		if (Config.isRecoverablePasswords()) {
			apacheAuthenticationWriter.write();
		} else {
			UserDaoImpl.getInstance().clearAllUnused();

			// authorization file is not needed/used, so just deleting it
			FileUtils.deleteQuietly(apacheAuthenticationWriter.getFile());
		}

		// needs to be after the JSPWiki init
		Security.init(servletContext);

		initializeMissingTrackerHomePages();

		// needs to be after the JSPWiki init
		fixWikiLinks(servletContext);

		loadDocumentsIntoDatabase();

		// Refreshes the property-to-field mapping only when a collector instance has been
		// injected.
		if (collector != null) {
			collector.updatePropertiesToFields();
		}

		// fix the managed scm scripts
		ScmUtils.fixScmScripts(cbPaths.getManagedScmRepositoryTopDir());

		sshAuthorizedKeyWriter.write();

		setupMemoryNotifications(cacheManager);

		// Check if there is any missing additional database component.
		DatabaseProvider dbProvider = dataAccessSupport.getDatabaseProvider();

		// Exposes the database provider name to views under a fixed attribute name.
		servletContext.setAttribute("DB_PROVIDER_NAME", dbProvider.getName());
		try {
		    // Each value is URL-encoded as UTF-8 and the pairs are joined with '&', giving a query
		    // string such as
		    // releaseId=...&operatingSystem=...&databaseType=...&hostId=...&interceptAttribute=remoteIssueTargetUrl;
		    // the last pair is a literal and is not encoded.
		    String supportUrlParams = new StringJoiner("&")
		        .add("releaseId="        + URLEncoder.encode(version, "UTF-8"))
		        .add("operatingSystem="  + URLEncoder.encode(SystemInfoUtils.getOsName(), "UTF-8"))
		        .add("databaseType="     + URLEncoder.encode(dbProvider.getName() + " " + dbProvider.getDbServerInfo().getProductVersion(), "UTF-8"))
		        .add("hostId="           + URLEncoder.encode(licenseCode.getPhysicalHostId(), "UTF-8"))
		        .add("interceptAttribute=remoteIssueTargetUrl")
		        .toString();
			servletContext.setAttribute("SUPPORT_URL_PARAMS", supportUrlParams);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; if it did, SUPPORT_URL_PARAMS would simply not be set and startup would go
			// on.
			logger.warn("couldn't encode support url params", e);
		}
		try {
			// Each returned entry is treated as a message key and resolved in the default locale
			// before being logged as fatal; any entry aborts startup.
			List<String> errors = dbProvider.checkMissingAdditionalDatabaseComponents(true);

			if (!errors.isEmpty()) {
				for (String error : errors) {
					String errorString = messageSource.getMessage(error, new Object[] {}, Locale.getDefault());
					logger.fatal(errorString);
				}

				throw new RuntimeException("There are some missing database components.");
			}else {
				logger.info("There isn't any missing additional database component.");
			}

		}catch(Exception e){
			// The RuntimeException thrown for missing components is also caught here and wrapped
			// again, so callers see it as the cause of another RuntimeException.
			logger.fatal(e.getMessage(), e);
			throw new RuntimeException(e);
		}

		try{
			// Runs after the component check, so data is only upgraded on a database that has
			// every required component; any failure aborts startup.
			dataUpgradeProcessor.doUpgrade(servletContext);
		}catch(Exception e){
			logger.fatal(e.getMessage(), e);
			throw new RuntimeException(e);
		}

		if (RpeConfig.isEnabled()) {
			AppUtils.setProductHome(RpeConfig.getRpeHomePath());
		}

		monitoringSupport.init();

		if (Config.getClusterConfig().isClusterEnabled()) {
			// Master and backup checks are independent: a master registers processes, starts
			// scheduled jobs and loads report jobs, a backup registers processes but stops their
			// scheduler, and a server that is neither starts nothing here apart from the status
			// task below.
			if (serverStatus.isMasterServer()) {
				backgroundProcessManager.registerAll();
				scheduledJobManager.startup();
				reportScheduler.loadJobAtStartup();
			}

			if (serverStatus.isBackupServer()) {
				try {
					backgroundProcessManager.registerAll();
					backgroundProcessManager.stopScheduler();
				} catch (SchedulerException e) {
					// A scheduler failure on a backup server is only logged, without the
					// exception, and startup continues.
					logger.warn("Backround proccesses cannot be registered");
				}
			}

			// The interval is in seconds and drives both the first delay and the period: for 30,
			// the task first runs 30 seconds from now and then every 30000 ms. It must be
			// positive, because a fixed-rate schedule rejects a zero or negative period.
			int checkServerStatusInterval = Config.getClusterConfig().getCheckServerStatusInterval();
			long period = TimeUnit.SECONDS.toMillis(checkServerStatusInterval);
			Date startTime = DateTime.now().plusSeconds(checkServerStatusInterval).toDate();

			ClusterStatusCheckTask task = new ClusterStatusCheckTask(serverStatus,
																	 configurationManager,
																	 new ApplicationServerInfo(servletContext),
																	 serverModeDeciderService,
																	 backgroundProcessManager,
																	 scheduledJobManager,
																	 reportScheduler,
																	 cacheManager,
																	 serverModeChangeNotifyer,
																	 emailNotifications);
			clusterStatusCheckScheduler.scheduleAtFixedRate(task, startTime, period);
		} else {
			// Without clustering this server does the same work a cluster master does, and no
			// status task is scheduled.
			backgroundProcessManager.registerAll();
			scheduledJobManager.startup();
			reportScheduler.loadJobAtStartup();
		}

		// Runs as the last startup step, after the data upgrade and job registration have
		// completed.
		new LogoMigrator().migrate(Config.getBundle(), servletContext);

		logger.info("Context - Initialized");
	}

	/**
	 * IndexSearcherFactory.close failures are logged and the later steps still run, while a
	 * Throwable from Security or SessionListener skips the remaining steps; in every case the
	 * destroyed message is still logged and nothing is rethrown.
	 */
	public synchronized void destroy() {
		try {
			try {
				IndexSearcherFactory.close();
			} catch (IOException ex) {
				logger.error(ex.toString(), ex);
			}
			Security.close();
			SessionListener.close();
			// BooleanUtils.toBoolean accepts values such as "true", "on" or "yes" regardless of
			// case, and treats a missing property as false.
			if (BooleanUtils.toBoolean(System.getProperty("DIE_ON_SHUTDOWN"))) {
				startKillerThread(2);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		logger.info("Context - Destroyed");
	}

	private void startScms() {
		// Hook scripts are generated before any of the three servers is started.
		scmRepositoryManager.generateAllHookScripts();
		svnServe.start();
		hgServe.start();
		gitServe.start();
	}

	private void startKillerThread(int afterSeconds) {
		logger.warn("Will killing CB, because DIE_ON_SHUTDOWN system property is true");
		// Sleeps for the given number of seconds (2 from destroy), then ends the JVM with exit
		// status 1 even if other non-daemon threads are still running.
		Thread killer = new Thread(() -> {
			logger.warn("Killing CB...");
			ThreadUtil.sleepSeconds(afterSeconds);
			System.exit(1);
		});
		// As a daemon thread, the killer does not by itself keep the JVM alive if it would
		// otherwise exit before the delay ends.
		killer.setDaemon(true);
		killer.start();
	}

	/**
	 * Publishes fixed group and role values as application-scope attributes so JSP pages can refer
	 * to them by name.
	 */
	private void setupJspApplicationVariables(ServletContext context) {
		context.setAttribute("GROUP_USER_ACCOUNT", 1);
		context.setAttribute("GROUP_PROJECT", 2);
		context.setAttribute("GROUP_TRACKER", 3);
		context.setAttribute("GROUP_FORUM", 4);
		context.setAttribute("GROUP_OBJECT", 5);
		context.setAttribute("GROUP_BUILD", 6);
		context.setAttribute("GROUP_SOURCE", 7);
		context.setAttribute("GROUP_ARTIFACT_COMMENT", 8);
		context.setAttribute("GROUP_TRACKER_ITEM", 9);
		context.setAttribute("GROUP_TRACKER_ITEM_COMMENT", 10);
		context.setAttribute("GROUP_FORUM_POST", 11);

		context.setAttribute("ROLE_PROJECT_ADMIN", "Project Admin");
		context.setAttribute("ROLE_SYSADMIN", "sysadmin");
	}

	/**
	 * The system calendar is the one returned for a null project. When it is missing, it is
	 * created with the default weekday pattern. When it exists but has no entries (null or empty),
	 * the pattern is filled in. Any Throwable is logged and startup continues.
	 */
	private void createSystemCalendar() {
		try {
			// create a default System calendar if none exists
			UserDto systemAdmin = new UserDto(1, "bond");
			List<CalendarEntryDto> calendarEntryList = null;

			CalendarDto systemCalendarDto = calendarDao.getProjectCalendar(null);
			if (systemCalendarDto == null) {
				// create
				systemCalendarDto = new CalendarDto();
				systemCalendarDto.setName("System Calendar");
				systemCalendarDto.setOwner(systemAdmin);

				calendarDao.create(systemCalendarDto, CalendarEntryDto.getDefaultWeekdayPattern());
			}
			else {
				// the calendar is already there, but it doesn't have any entries
				calendarEntryList = calendarDao.getCalendarEntries(systemCalendarDto);
				if (calendarEntryList == null || calendarEntryList.isEmpty()) {
					calendarDao.setCalendarEntries(systemCalendarDto, CalendarEntryDto.getDefaultWeekdayPattern());
				}
			}
		} catch (Throwable ex) {
			logger.error("createSystemCalendar() failed", ex);
		}
	}

	/**
	 * Unless forced, migration runs only when the initial database major version parses and is
	 * below 5: "4.3" gives 4 and migrates, "5.1" gives 5 and skips, "x.y" fails to parse, stays -1
	 * and skips. A null major version also skips, because parseInt(null) throws
	 * NumberFormatException.
	 */
	private void migrateProjectSummariesToWikiHomePages(boolean forcedMergingProjectWikiPagesFlag) {
		if (!forcedMergingProjectWikiPagesFlag) {
			DatabaseVersionDto databaseVersion = miscellaneousDao.findInitialDatabaseVersion();
			if (databaseVersion == null) {
				logger.error("Version table is empty");
				return;
			}

			// If the initial major version cannot be parsed or it is 5 or greater, no migration is done.
			// Otherwise we can merge the project summary content into the wiki page.
			String majorVersionString = databaseVersion.getMajor();
			int majorVersion = -1;
			try {
				majorVersion = Integer.parseInt(StringUtils.substringBefore(majorVersionString, "."));
			} catch (NumberFormatException ex) {
				logger.error("Unable to decide whether project summary to wiki migration is necessary for major version <" + majorVersionString + ">");
			}
			if (majorVersion == -1 || majorVersion >= 5) {
				logger.info("No project summary to wiki migration is necessary.");
				return;
			}
		}

		// convert project summaries to wiki home pages
		for (ProjectDto project : projectDao.findAll()) {
			// Only projects that already have a wiki home page id are migrated.
			if (project.getWikiHomepageId() == null) {
				continue;
			}

			logger.info("Migrating project summary to wiki for " + project);
			List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
			if (projectAdmins.isEmpty()) {
				logger.error("Failed to migrate project summary of " + project + ", because it has no admin");
				continue;
			}
			// The first project admin found acts as the user for reading and updating the page.
			UserDto user = projectAdmins.get(0);
			HttpServletRequest request = null;
			WikiPageDto projectWikiHomepage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);
			try {
				String oldWikiHomepageContent = wikiPageManager.download(user, projectWikiHomepage, ArtifactManager.SILENTLY);
				String newDefaultWikiHomepageContent = "[{Table"
					+ "\n\n"
					+ "|(vertical-align:top;) [{ProjectInfo}] \\\\ [{CommitStatistics}] \\\\ [{SourceCodeSummary}]"
					+ "\r\n"
					+ "|(background:#FAFAFA; vertical-align:top;) [{Members}] \\\\ [{RecentNews}] \\\\ [{RecentDocuments}] \\\\ [{RecentTrackerItems}] \\\\ [{RecentBuilds}]"
					+"\n}]";
				// Builds a tabbed page: the first tab holds the new default layout of plugins and
				// the second holds the previous home page content unchanged.
				String newWikiHomepageContent = "%%information Please note that the upgrade process have __merged your existing project summary into this new wiki home page__. \\\\ Feel free to clean this up by editing this page. %%"
						+ "\n%%tabbedSection"
						+ "\n%%tab-ProjectSummary"
						+ "\n" + newDefaultWikiHomepageContent + "\n%%"
						+ "\n%%tab-Wiki"
						+ "\n" + oldWikiHomepageContent + "\n%%"
						+ "\n%%";

				projectWikiHomepage = (WikiPageDto)projectWikiHomepage.clone();
				projectWikiHomepage.setComment("Content of project summary migrated to wiki homepage during upgrade to CB-5.0+");
				projectWikiHomepage.setLastModifiedBy(user);
				wikiPageManager.update(user, projectWikiHomepage, newWikiHomepageContent, null);
			}catch (Exception ex) {
				// Failures are logged without the exception, and the loop moves on to the next
				// project.
				logger.error("Failed to upgrade project summary of " + project + " to its homepage " + projectWikiHomepage);
			}
		}
	}

	private void loadDocumentsIntoDatabase() {
		if (Config.isDocumentStoredIntoDB()) {
			try {
				// The load runs on its own thread, so initialize does not wait for it; the
				// surrounding catch only covers creating and starting that thread.
				Runnable loadDocumentsIntoDatabaseRunnable = ()->{ ArtifactDaoImpl.getInstance().loadDocumentsIntoDatabase(); };
				new Thread(loadDocumentsIntoDatabaseRunnable, "DocumentDatabaseWriter").start();
			} catch (Throwable ex) {
				logger.error("loadDocumentsIntoDatabase() failed", ex);
			}
		}
	}


	private void checkServletContextWorkDir() {
		try {
			// Servlet containers expose the context temporary directory under this standard
			// attribute; if it is absent, the resulting exception is caught and logged, and an
			// unwritable directory is only logged too.
			File contextWorkDir = (File) servletContext.getAttribute("javax.servlet.context.tempdir");

			if (ConfigUtils.checkDirectoryIsWritable(contextWorkDir.getAbsolutePath())) {
				logger.info("The servlet context work directory is writable: " + contextWorkDir);
			} else {
				logger.error("The servlet context work directory is not writable: " + contextWorkDir);
			}
		} catch (Exception ex) {
			logger.error("Exception during check servlet context's work dir!", ex);
		}
	}

	/**
	 * Initialize missing tracker home pages for all projects.
	 *
	 */
	private void initializeMissingTrackerHomePages() {
		List<ProjectDto> projects = projectDao.findAll();
		for (ProjectDto project : projects) {
			// Each project has its own try block, so one failure is logged and the remaining
			// projects are still processed.
			try {
				if (project.getTrackerHomepageId() != null) {
					continue;
				}

				logger.info("Initializing tracker home page for: " + project);
				List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
				if (projectAdmins.isEmpty()) {
					logger.error("Failed to initialize tracker home page of " + project + ", because it has no admin");
					continue;
				}
				UserDto user = projectAdmins.get(0);

				// A fresh mock request bound to the servlet context is prepared for each project,
				// because page creation here runs outside any real HTTP request.
				MockHttpServletRequest request = new CBMockHttpServletRequest(servletContext);
				ControllerUtils.setupMockHttpServletRequest(request);

				WikiPageDto trackerHomePage = wikiPageManager.findOrCreateTrackerHomePage(user, project, request);
				logger.info("Successfully created home page: " + trackerHomePage);
			} catch (Throwable ex) {
				logger.error("Failed to initialize tracker home page of " + project, ex);
			}
		}
	}

	private void startJSPWiki(ServletContext context) {
		WikiBootstrap bs = WikiBootstrap.getInstance();
		bs.setServletContext(context);
		// Called for its side effect of creating the wiki engine; the returned engine is not used.
		bs.getWikiEngine();
	}

	private void fixWikiLinks(ServletContext context){
		// One-shot marker file: page name references are fixed once and the file is then deleted,
		// so the repair does not repeat on later starts.
		File fixWikiLinksFile = new File(context.getRealPath("/config/fix_wiki_links"));
		if (fixWikiLinksFile.exists()) {
			wikiPageManager.fixPageNameReferences();
			fixWikiLinksFile.delete();
		}

	}


	private static void setupMemoryNotifications(CacheManager cacheManager) {
		try {
			// The memory usage threshold comes from configuration; any failure to add the listener
			// is logged and startup continues.
			new MemoryEventEmailNotification(cacheManager).addListener(Config.getJvmMemoryNotificationUsageThreshold(), null);
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * @return the date when the initialization of Codebeamer started
	 */
	public Date getStartupDate() {
		return startupDate;
	}
}
