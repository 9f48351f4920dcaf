/*
 * Starts the web application when the servlet container initializes it and tears it down on
 * shutdown. contextInitialized copies shared service beans from the Spring web application context
 * into fields, writes a pid file, and publishes attributes for JSPs. It then runs one-time
 * migrations, gated either by flag files under /config or by the initial database version, starts
 * the svn, hg and git servers, and schedules periodic background jobs. contextDestroyed uses the
 * same fields to close the search index, delete the pid file, shut services down and stop the
 * servers when configuration asks for it. Several steps log their own failures so later steps
 * still run, while a pid write error or an unwritable repository directory aborts startup.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.MemoryEventEmailNotification;
import com.oblavel.codebeamer.event.MemoryNotificationListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.inbox.BackgroundInboxTimerTask;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactFileDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DemoDataInstaller;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.serve.GitServe;
import com.oblavel.codebeamer.scm.serve.HgServe;
import com.oblavel.codebeamer.scm.serve.SVNServe;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.servlet.admin.acl.UserSessionHistoryPurger;
import com.oblavel.codebeamer.servlet.build.BackgroundBuildTimerTask;
import com.oblavel.codebeamer.servlet.docs.DocumentAccessLogPurger;
import com.oblavel.codebeamer.struts.SpringMessageResources;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.PidFile;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.CacheManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.SchedulerException;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * As a ServletContextListener, the container calls contextInitialized at startup and
 * contextDestroyed at shutdown; the instance fields carry state from the first call to the second.
 */
public class Startup implements ServletContextListener {
	private static Logger log = Logger.getLogger(Startup.class);

	/**
	 * Assigned late in contextInitialized and still null if startup failed before that point,
	 * which is why contextDestroyed checks it before stopping the server.
	 */
	private SVNServe svnServe;

	private HgServe hgServe;

	private GitServe gitServe;

	/**
	 * Captured when the class is loaded, so it marks when this class was first used rather than
	 * when contextInitialized finished.
	 */
	private static final Date startDate = new Date();
	private ArtifactManager artifactManager;
	private DataAccessSupport dataAccessSupport;
	private LicenseCode licenseCode;
	private ProjectDao projectDao;
	private UserManager userManager;
	private ScmRepositoryManager scmRepositoryManager;
	private WikiPageManager wikiPageManager;
	private MiscellaneousDao miscellaneousDao;
	private CBPaths cbPaths;
	/**
	 * Created at the start of contextInitialized; contextDestroyed deletes the file only when this
	 * was set.
	 */
	private PidFile cbPidFile;

	/**
	 * 24 * 60 * 60 = 86,400, the number of seconds in a day; both purger jobs pass it as the
	 * period alongside a delay of 300 in the same unit.
	 */
	private static final long ONCE_A_DAY = 24 * 60 * 60L;


	public void contextInitialized(final ServletContextEvent event) {
		final ServletContext servletContext = event.getServletContext();
		// This returns null when no root Spring context is registered for this servlet context,
		// and every bean lookup below would then fail, so that context must be loaded before this
		// listener runs.
		final WebApplicationContext applicationContext =  WebApplicationContextUtils.getWebApplicationContext(servletContext);
		SpringMessageResources.setMessageSource(applicationContext.getBean("messageSource", MessageSource.class));
		this.artifactManager = applicationContext.getBean("artifactManager", ArtifactManager.class);
		this.dataAccessSupport = applicationContext.getBean("dataAccessSupport", DataAccessSupport.class);
		this.licenseCode = applicationContext.getBean("licenseCode", LicenseCode.class);
		this.projectDao = applicationContext.getBean("projectDao", ProjectDao.class);
		this.userManager = applicationContext.getBean("userManager", UserManager.class);
		this.wikiPageManager = applicationContext.getBean("wikiPageManager", WikiPageManager.class);
		this.miscellaneousDao = applicationContext.getBean("miscellaneousDao", MiscellaneousDao.class);
		this.cbPaths = applicationContext.getBean("cbPaths", CBPaths.class);
		this.scmRepositoryManager = applicationContext.getBean("scmRepositoryManager", ScmRepositoryManager.class);

		// The pid file is cb.pid in the repository directory; setPidFiles writes it a few steps
		// below.
		this.cbPidFile = new PidFile(new File(this.cbPaths.getRepositoryDir(), "cb.pid"));

		// Also called in contextDestroyed, so startup begins from the same closed state that
		// shutdown leaves behind.
		SessionListener.close();

		ApacheAuthenticationWriter apacheAuthenticationWriter = applicationContext.getBean("apacheAuthenticationWriter", ApacheAuthenticationWriter.class);
		SshAuthorizedKeyWriter sshAuthorizedKeyWriter = applicationContext.getBean("sshAuthorizedKeyWriter", SshAuthorizedKeyWriter.class);

		// A failed pid write is logged as fatal and rethrown unchecked, which aborts context
		// initialization.
		try {
			setPidFiles();
		} catch (IOException ex) {
			log.fatal(ex.toString(), ex);

			throw new RuntimeException(ex);
		}

		// Sets the JVM-wide system property jxl.nogc to "true" before the remaining startup steps
		// run.
		System.setProperty("jxl.nogc", Boolean.TRUE.toString());

		startJSPWiki(servletContext);

		setupJspApplicationVariables(servletContext);

		servletContext.setAttribute("licenseCode", this.licenseCode);
		servletContext.setAttribute("HOSTID", this.licenseCode.getPhysicalHostId());

		Properties build = BuildInformation.getProperties();
		// Main and minor parts are concatenated with no separator, so any separator must be part
		// of version.minor itself; a missing property shows up as the text null.
		servletContext.setAttribute("CB_VERSION", build.getProperty("version.main") + build.getProperty("version.minor"));


		setupBundle(servletContext);

		// mkdirs' result is not checked, but canWrite returns false for a directory that still
		// does not exist, so that case also stops startup with the path in the message.
		File cbRepositoryDir = this.cbPaths.getRepositoryDir();
		if (!cbRepositoryDir.exists()) {
			cbRepositoryDir.mkdirs();
		}
		if (!cbRepositoryDir.canWrite()) {
			throw new RuntimeException("Cannot write: " + cbRepositoryDir.getAbsolutePath());
		}

		checkWikiFileEncoding(servletContext);

		// The flag file is read and deleted at once, so a forced merge runs on this startup only;
		// the boolean carries the decision into migrateProjectSummariesToWikiHomePages.
		File forceMergingProjectWikiPages = new File(servletContext.getRealPath("/config/merge_project_wiki_page.flg"));
		boolean forcedMergingProjectWikiPagesFlag = forceMergingProjectWikiPages.exists();
		if (forcedMergingProjectWikiPagesFlag) {
			forceMergingProjectWikiPages.delete();
		}

		// The cast requires the calendarDao bean to be a CalendarDaoImpl; any other type throws
		// ClassCastException and aborts startup.
		createSystemCalendar((CalendarDaoImpl) applicationContext.getBean("calendarDao"));

		migrateProjectSummariesToWikiHomePages(forcedMergingProjectWikiPagesFlag);


		this.scmRepositoryManager.generateAllHookScripts();

		// With recoverable passwords the Apache authentication file is created only if missing;
		// otherwise UserDaoImpl.clearAllUnused runs and the file is removed, and deleteQuietly
		// does not complain when it is already absent.
		if (Config.isRecoverablePasswords()) {
			apacheAuthenticationWriter.createIfNotExists();
		} else {
			UserDaoImpl.getInstance().clearAllUnused();
			FileUtils.deleteQuietly(apacheAuthenticationWriter.getFile());
		}

		Security.init(servletContext);

		initializeMissingTrackerHomePages(servletContext);

		// fixing wiki page name references, if requested by the flag file
		fixWikiLinks(servletContext);

		loadDocumentsIntoDatabase();

		// Each server is autowired from the application context before start is called, so its
		// dependencies are in place; the three are started one after another on this thread.
		this.svnServe = new SVNServe();
		ControllerUtils.autoWire(this.svnServe, applicationContext);
		this.svnServe.start();

		this.hgServe = new HgServe();
		ControllerUtils.autoWire(this.hgServe, applicationContext);
		this.hgServe.start();

		this.gitServe = new GitServe();
		ControllerUtils.autoWire(this.gitServe, applicationContext);
		this.gitServe.start();

		PropertiesToFieldsCollector collector = (PropertiesToFieldsCollector)applicationContext.getBean("propertiesToFieldsCollector");

		if (collector != null) {
			collector.updatePropertiesToFields();
		}

		ScmUtils.fixScmScripts(this.cbPaths.getManagedScmRepositoryTopDir());

		sshAuthorizedKeyWriter.write();

		// startup timer/background jobs
		try {
			// Each scheduling step has its own try block, so a failure scheduling one job is
			// logged and the remaining jobs are still scheduled; runNow is false for all three.
			setupBackgroundInboxProcessing(servletContext, false);
		} catch (Exception ex) {
			log.error("Exception during Inbox job scheduling", ex);
		}
		try {
			setupBackgroundIndexingTimerTask(servletContext, false);
		} catch (Exception ex) {
			log.error("Exception during Index job scheduling", ex);
		}
		try {
			setupBackgroundBuildProcessing(servletContext, false);
		} catch (Exception ex) {
			log.error("Exception during Daily-build job scheduling", ex);
		}
		// These three setup methods catch and log their own failures internally.
		setupMemoryNotifications(applicationContext.getBean("cacheManager", CacheManager.class));
		setupUserSessionHistoryPurger(servletContext);
		setupDocumentAccessLogPurger(servletContext);

		TrackerItemManager.getInstance().startup();

		servletContext.setAttribute("DB_PROVIDER_NAME", this.dataAccessSupport.getDatabaseProvider().getName());

		// Creates the configured Lucene Similarity up front; Lucene has no JVM-wide default any more, so the
		// factory sets it on each searcher it opens.
		IndexSearcherFactory.getSimilarity();

		// Runs after the other steps; it needs either the demo installation date or the oldest
		// project creation date.
		setEvaluationEnd();

		log.info("Context - Initialized");
	}

	/**
	 * An existing file is only reported with the pid it holds and then overwritten, so a file left
	 * behind by an earlier run does not block startup.
	 */
	protected void setPidFiles() throws IOException {
		if (this.cbPidFile.exists()) {
			log.warn(this.cbPidFile.getAbsolutePath() + " contains pid: " + this.cbPidFile.read() + ", overwriting");
		}

		this.cbPidFile.write();
	}

	public void contextDestroyed(final ServletContextEvent event) {
		log.info("Context - Destroyed");
		// Closing the search index comes first; an IOException is logged and the rest of shutdown
		// still runs.
		try {
			IndexSearcherFactory.close();
		} catch (IOException ex) {
			log.error(ex.toString(), ex);
		}

		if (this.cbPidFile != null) {
			this.cbPidFile.delete();
		}

		// getProperty returns null when the property is unset, and equalsIgnoreCase(null) is
		// false, so the killer thread only starts for values such as "true" or "TRUE".
		if ("true".equalsIgnoreCase(System.getProperty("DIE_ON_SHUTDOWN"))) {
			log.warn("Will killing CB, because DIE_ON_SHUTDOWN system property is true");

			// Waits 20,000 ms, that is 20 seconds, then exits with status 1; an interrupted sleep
			// is ignored and the exit still follows.
			Thread killer = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(20000L);
					} catch (Throwable t) {
						// ignore
					}

					log.warn("Killing CB...");
					System.exit(1);
				}
			};
			// As a daemon thread it does not keep the JVM alive by itself, so if the JVM ends
			// within the 20 seconds the forced exit never happens.
			killer.setDaemon(true);
			killer.start();
		}

		ScheduleStarter.shutdownScheduler();
		Security.close();
		SessionListener.close();
		TrackerItemManager.getInstance().shutdown();
		EmailNotifications.getInstance().shutdown();
		if (this.scmRepositoryManager != null) {
			this.scmRepositoryManager.shutdown();
		}

		// Each server is stopped only when it was created and its configuration flag asks for a
		// stop; otherwise it is left running.
		if (this.svnServe != null && Config.isStopSvnserve()) {
			log.info("Destroying svnserve...");
			this.svnServe.stop();
		}

		if (this.hgServe != null && Config.isStopHgServe()) {
			log.info("Destroying hg serve...");
			this.hgServe.stop();
		}

		if (this.gitServe != null && Config.getGitConfig().isDaemonStop()) {
			log.info("Destroying git daemon...");
			this.gitServe.stop();
		}
	}

	/**
	 * Publishes the numeric group codes and role names as application-scope attributes so JSPs can
	 * refer to them by name.
	 */
	private void setupJspApplicationVariables(final ServletContext context) {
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
	 * Ensures the system calendar exists and has entries: it is created with the default weekday
	 * pattern when missing, and its entries are reset to that pattern when the list is null or
	 * empty.
	 */
	private void createSystemCalendar(CalendarDaoImpl calendarDao) {
		try {
			// The owner is a UserDto with id 1 built in memory, not loaded from the database.
			UserDto systemAdmin = new UserDto(1, "bond");

			List<CalendarEntryDto> entries = null;

			// A null project selects the calendar with no project, which this method treats as the
			// system calendar.
			CalendarDto systemCalendarDto = calendarDao.getProjectCalendar(null);

			if (systemCalendarDto == null) {
				systemCalendarDto = new CalendarDto();
				systemCalendarDto.setName("System Calendar");
				systemCalendarDto.setOwner(systemAdmin);

				calendarDao.create(systemCalendarDto, CalendarEntryDto.getDefaultWeekdayPattern());
			} else if ((entries = calendarDao.getCalendarEntries(systemCalendarDto)) == null || entries.isEmpty()) {
				// ooops, the system calendar somehow lost or broke its default data
				calendarDao.setCalendarEntries(systemCalendarDto, CalendarEntryDto.getDefaultWeekdayPattern());
			}
		} catch (Throwable ex) {
			// Any Throwable is logged and swallowed, so a calendar problem never stops startup.
			log.error("createSystemCalendar() failed", ex);
		}
	}

	/**
	 * Merges each project's old wiki home page content into a new tabbed layout, either because
	 * the flag file forces it or because the initial database version is below 5.
	 */
	private void migrateProjectSummariesToWikiHomePages(boolean forcedMergingProjectWikiPagesFlag) {
		// unless forced by the flag file, migrate only if the initial db version is older than 5
		if (!forcedMergingProjectWikiPagesFlag) {
			/**
			 * In case of upgrade DB version will be less than the CB version, but in case of fresh DB the version will
			 * immediately the current CB version wich is >= 5.0. So need to check the first DB version.
			 */
			DatabaseVersionDto databaseVersion = this.miscellaneousDao.findInitialDatabaseVersion();

			// An empty version table means the initial version is unknown, so the migration is
			// skipped.
			if (databaseVersion == null) {
				log.error("Version table is empty");

				return;
			}

			String majorVersionString = databaseVersion.getMajor();

			int majorVersion = -1;

			try {
				// The major part is the text before the first dot, or the whole string when there
				// is none. For example "4.2" gives 4 and migrates, "5.0" gives 5 and skips, and a
				// non-numeric value leaves -1 and also skips.
				majorVersion = Integer.parseInt(StringUtils.substringBefore(majorVersionString, "."));
			} catch (NumberFormatException ex) {
				log.error("Unable to decide whether project summary to wiki migration is necessary for major version <" + majorVersionString + ">");
			}

			if (majorVersion == -1 || majorVersion >= 5) {
				log.info("No project summary to wiki migration is necessary.");

				return;
			}
		}

		for (ProjectDto project : this.projectDao.findAll()) {
			// Projects with no wiki home page id are skipped entirely.
			if (project.getWikiHomepageId() == null) {
				continue;
			}

			log.info("Migrating project summary to wiki for " + project);

			List<UserDto> projectAdmins = this.userManager.findProjectAdminsByProjectId(project.getId());
			if (projectAdmins.isEmpty()) {
				log.error("Failed to migrate project summary of " + project + ", because it has no admin");
				continue;
			}

			// The first project admin returned acts as the editor for the download and the update.
			UserDto user = projectAdmins.get(0);

			// No HTTP request exists during startup, so null is passed to
			// findOrCreateProjectHomePage.
			HttpServletRequest request = null;

			WikiPageDto projectWikiHomepage = this.wikiPageManager.findOrCreateProjectHomePage(user, project, request);

			try {
				String oldWikiHomepageContent = this.wikiPageManager.download(user, projectWikiHomepage, ArtifactManager.SILENTLY);

				String newDefaultWikiHomepageContent =
						"[{Table\n\n" +
						"|(vertical-align:top;) [{ProjectInfo}] \\\\ [{CommitStatistics}] \\\\ [{SourceCodeSummary}]\r\n" +
						"|(background:#FAFAFA; vertical-align:top;) [{Members}] \\\\ [{RecentNews}] \\\\ [{RecentDocuments}] \\\\ [{RecentTrackerItems}] \\\\ [{RecentBuilds}]\r\n" +
						"}]";

				// The new default layout goes into the ProjectSummary tab and the old content into
				// the Wiki tab, under an information note.
				String newWikiHomepageContent =
				        "%%information Please note that the upgrade process have __merged your existing project summary into this new wiki home page__. \\\\ Feel free to clean this up by editing this page. %%\n" +
						"%%tabbedSection\n" +
						"%%tab-ProjectSummary\n" +
						newDefaultWikiHomepageContent + "\n" +
						"%%\n%%tab-Wiki\n" +
						oldWikiHomepageContent +
						"\n%%\n%%";

				// The comment and last-modified user are set on the clone, and the clone is what
				// update receives.
				projectWikiHomepage = (WikiPageDto) projectWikiHomepage.clone();
				projectWikiHomepage.setComment("Content of project summary migrated to wiki homepage during upgrade to CB-5.0+");
				projectWikiHomepage.setLastModifiedBy(user);

				this.wikiPageManager.update(user, projectWikiHomepage, newWikiHomepageContent, null);
			} catch (Exception ex) {
				// A failure affects only this project; the loop continues with the next one.
				log.error("Failed to upgrade project summary of " + project + " to its homepage " + projectWikiHomepage);
			}
		}
	}

	private void loadDocumentsIntoDatabase() {
		// Runs only when documents are stored in the database, on its own named thread so startup
		// does not wait. The catch covers creating and starting the thread, not errors raised
		// inside run.
		if (Config.isDocumentStoredIntoDB()) {
			try {
				Thread loader = new Thread("DocumentDatabaseWriter") {
					@Override
					public void run() {
						ArtifactDaoImpl.getInstance().loadDocumentsIntoDatabase();
					}
				};

				loader.start();
			} catch (Throwable ex) {
				log.error("loadDocumentsIntoDatabase() failed", ex);
			}
		}
	}

	private void checkWikiFileEncoding(final ServletContext servletContext) {
		// The presence of the convert_wiki flag file alone triggers the conversion; its contents
		// are never read.
		final File convertWikiFile = new File(servletContext.getRealPath("/config/convert_wiki"));
		final boolean convertWikiFileContents = convertWikiFile.exists();
		log.info("convertWikiFileContents: " + convertWikiFileContents);

		if (convertWikiFileContents) {
			convertWikiFileContentsEncoding(convertWikiFile);
		}
	}

	private void convertWikiFileContentsEncoding(final File coversionFile) {
		final Criteria criteria = new Criteria();
		// Limits the search to artifacts with a .wki name, a deleted flag of 0 and a type_id of 1.
		criteria.add(Restrictions.like("REV.name", ".wki", 4));
		criteria.add(Restrictions.eq("OBJ.deleted", 0));
		criteria.add(Restrictions.eq("OBJ.type_id", 1));

		final List<ArtifactDto> wikiDocuments = this.artifactManager.getArtifactDao().findByCriteria(criteria);

		log.info("Converting " + NumberFormat.getInstance().format(wikiDocuments.size()) + " wiki documents");

		ArtifactFileDaoImpl fileDao = ArtifactFileDaoImpl.getInstance();
		for (final ArtifactDto document : wikiDocuments) {
			log.info("Convering wiki artifact " + document.getName() + " (id: " + document.getId() + ")");
			try {
				// Every revision is checked out and its bytes reread as ISO8859-1, where each byte
				// maps to one character, then written back as UTF-8. Running this a second time
				// would encode the file again, which is why the flag file is deleted afterwards.
				for (final Integer revision : fileDao.listRevisions(document)) {
					File file = fileDao.checkout(document, revision);
					final String content = FileUtils.readFileToString(file, "ISO8859-1");
					FileUtils.writeStringToFile(file, content, "UTF-8");
				}
			} catch (Exception ex) {
				log.error(ex.toString(), ex);
			}
		}
		// Deleted after the loop even when some documents failed and were only logged.
		coversionFile.delete();
	}

	/**
	 * Creates a tracker home page for each project that lacks one, acting as the first project
	 * admin; a project without admins is skipped.
	 */
	private void initializeMissingTrackerHomePages(ServletContext servletContext) {
		final List<ProjectDto> projects = this.projectDao.findAll();

		for (ProjectDto project : projects) {
			// Each project has its own try block, so one failure is logged and the loop moves on.
			try {
				if (project.getTrackerHomepageId() != null) {
					continue;
				}

				log.info("Initializing tracker home page for: " + project);

				List<UserDto> projectAdmins = this.userManager.findProjectAdminsByProjectId(project.getId());
				if (projectAdmins.isEmpty()) {
					log.error("Failed to initialize tracker home page of " + project + ", because it has no admin");
					continue;
				}

				UserDto user = projectAdmins.get(0);

				// A mock request bound to the servlet context stands in for the HTTP request that
				// findOrCreateTrackerHomePage takes, since none exists at startup.
				HttpServletRequest request = new MockHttpServletRequest(servletContext);

				WikiPageDto trackerHomePage = this.wikiPageManager.findOrCreateTrackerHomePage(user, project, request);
				log.info("Successfully created home page: " + trackerHomePage);
			} catch (Throwable ex) {
				log.error("Failed to initialize tracker home page of " + project, ex);
			}
		}
	}

	private void setupBundle(final ServletContext context) {
		// The cast requires ResourceBundle lookup under Bundle's class name to return a Bundle
		// instance; otherwise ClassCastException aborts startup.
		final Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
		bundle.load(Config.getConfiguration());
	}

	private void startJSPWiki(final ServletContext context) {
		// Hands the servlet context to WikiBootstrap; contextInitialized calls this before any of
		// its wiki page work.
		WikiBootstrap.getInstance().setServletContext(context);
	}

	private void fixWikiLinks(ServletContext servletContext) {
		File fixWikiLinksFile = new File(servletContext.getRealPath("/config/fix_wiki_links"));
		if (fixWikiLinksFile.exists()) {
			// Runs only when the fix_wiki_links flag file exists.
			this.wikiPageManager.fixPageNameReferences();

			//remove the flag marker file, so migration won't run on every startup again
			fixWikiLinksFile.delete();
		}
	}

	/**
	 * Setup the e-mail notification listener for memory usage
	 *
	 */
	private static void setupMemoryNotifications(CacheManager cacheManager) {
		try {
			MemoryNotificationListener listener = new MemoryEventEmailNotification(cacheManager);
			// The threshold comes from configuration and null is passed as the second argument;
			// any failure is logged and not rethrown.
			listener.addListener(Config.getJvmMemoryNotificationUsageThreshold(), null);
		} catch (Throwable ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	private void setupDocumentAccessLogPurger(ServletContext context) {
		// Scheduled only when the configured expiration is positive; zero or a negative value
		// disables the daily purge.
		if (Config.getDocumentAccessLogExpiration() > 0) {
			ScheduleStarter scheduleStarter = new ScheduleStarter(context);

			try {
				long period = ONCE_A_DAY;
				long delay = 300L;
				scheduleStarter.setupPeriodicalJob(DocumentAccessLogPurger.class, delay, period, false);
			} catch (Throwable ex) {
				log.error("setupDocumentAccessLogPurger() failed", ex);
			}
		}
	}

	private void setupUserSessionHistoryPurger(ServletContext context) {
		// Same rule as the document access log purger: the job is scheduled only when the
		// expiration is positive.
		if (Config.getUserSessionHistoryExpiration() > 0) {
			ScheduleStarter scheduleStarter = new ScheduleStarter(context);

			try {
				long period = ONCE_A_DAY;
				long delay = 300L;
				scheduleStarter.setupPeriodicalJob(UserSessionHistoryPurger.class, delay, period, false);
			} catch (Throwable ex) {
				log.error("setupUserSessionHistoryPurger() failed", ex);
			}
		}
	}

	private void setupBackgroundIndexingTimerTask(ServletContext context, boolean runNow) throws SchedulerException {
		ScheduleStarter scheduleStarter = new ScheduleStarter(context);

		// Delay and period come from the search configuration and are passed straight to
		// ScheduleStarter.
		SearchConfiguration searchConfig = Config.getSearchConfig();
		final long period = searchConfig.getSearchBackgroundProcessingPeriod();
		final long delay = searchConfig.getSearchBackgroundProcessingDelay();

		scheduleStarter.setupPeriodicalJob(Indexer.class, delay, period, runNow);
	}

	/**
	 * Public and static, so other callers can schedule the inbox job and pass runNow themselves;
	 * this overload passes a period but no delay.
	 */
	public static void setupBackgroundInboxProcessing(ServletContext context, boolean runNow) throws SchedulerException {
		ScheduleStarter scheduleStarter = new ScheduleStarter(context);

		final long period = Config.getInboxProcessingPeriod();

		scheduleStarter.setupPeriodicalJob(BackgroundInboxTimerTask.class, period, runNow);
	}

	public static void setupBackgroundBuildProcessing(ServletContext context, boolean runNow) throws SchedulerException {
		ScheduleStarter scheduleStarter = new ScheduleStarter(context);

		final Date start_at = Config.getStartBackgroundProcessingAt();
		final long delay = Config.getBackgroundProcessingDelay();
		final long period = Config.getBackgroundProcessingPeriod();

		// Passes the configured start date as well as the delay and period to ScheduleStarter.
		scheduleStarter.setupPeriodicalJob(BackgroundBuildTimerTask.class, start_at, delay, period, runNow);
	}

	private void setEvaluationEnd() {
		// The demo installation date takes precedence, then the oldest project creation date; when
		// both are null nothing is set.
		Date date = DemoDataInstaller.getDemoInstallationDate();

		if (date == null) {
			// try to get the date of oldest project
			date = this.projectDao.findOldestCreatedAt();
		}

		if (date != null) {
			try {
				// The date is passed to LicenseCodeImpl's declared static method ee through
				// reflection after making it accessible; any failure, including a missing method,
				// is only logged as a warning.
				Method setter = LicenseCodeImpl.class.getDeclaredMethod("ee", Date.class);
				if (setter != null) {
					setter.setAccessible(true);
					setter.invoke(null, date);
				}
			} catch (Throwable ex) {
				log.warn("setEvaluationEnd() failed", ex);
			}
		}
	}

	/**
	 * @return the time this class was loaded
	 */
	public static Date getStartDate() {
		return startDate;
	}

}
