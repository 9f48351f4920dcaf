/*
 * Starts the web application when the servlet container creates the context and stops it when the
 * context is destroyed. contextInitialized looks up DAOs and managers in the Spring context and
 * stores them in instance fields. It then runs one-shot migrations, which are triggered by flag
 * files or database state, schedules the inbox, indexing and build jobs on one shared Quartz
 * scheduler, and launches the svnserve, hg serve and git daemon processes. Static fields hold the
 * scheduler, the memory logger and the child processes, so the public static setup methods and
 * contextDestroyed all work on the same instances. contextDestroyed cancels the logger, shuts down
 * the scheduler and subsystems, and destroys a child process only when its configuration stop flag
 * is set.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.MemoryEventEmailNotification;
import com.oblavel.codebeamer.event.MemoryNotificationListener;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.inbox.BackgroundInboxTimerTask;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.scm.HgConfigurationWriter;
import com.oblavel.codebeamer.scm.HgWebConfigurationWriter;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ManagedSvnConfiguration;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.provider.git.GitScmProvider;
import com.oblavel.codebeamer.scm.provider.hg.HgExeScmProvider;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.servlet.build.BackgroundBuildTimerTask;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.MemoryLogger;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Context listener that initializes codeBeamer on server startup.
 */
public class Startup implements ServletContextListener {

	private static Logger log = Logger.getLogger(Startup.class);

	/**
	 * Created at most once by setupMemoryNotifications; contextDestroyed cancels it and clears it.
	 */
	private static MemoryLogger memoryLogger = null;
	/**
	 * Child processes set by the three start methods. A field stays null when its server is
	 * disabled, when something already listens on its port, or when the start fails.
	 */
	private static Process svnServeProcess = null;
	private static Process hgServeProcess = null;
	private static Process gitDaemonProcess = null;
	/**
	 * Shared Quartz scheduler, created lazily by getScheduler and used by every job setup method.
	 * It is null until first needed and again after contextDestroyed shuts it down successfully.
	 */
	private static Scheduler scheduler = null;
	/**
	 * Set once when the class is initialized and returned by getStartDate as the server start
	 * time.
	 */
	private static final Date startDate = new Date();
	private static final CBPaths cbPaths = CBPaths.getInstance();

	/**
	 * Spring beans looked up by name in contextInitialized. The instance methods below read them,
	 * so those methods only work after that lookup.
	 */
	private ArtifactDao artifactDao;
	private BuildDao buildDao;
	private BuildManager buildManager;
	private Crypter crypter;
	private DataAccessSupport dataAccessSupport;
	private LicenseCode licenseCode;
	private ProjectDao projectDao;
	private ProjectPreferencesDao projectPreferencesDao;
	private UserDao userDao;
	private UserManager userManager;
	private WikiPageManager wikiPageManager;
	private MiscellaneousDao miscellaneousDao;

	/**
	 * Step order matters. Beans are fetched first because later steps use them. The repository
	 * directory is checked before the migrations and the relocation write into it. A scheduler
	 * failure is only logged so the remaining steps still run, but a RuntimeException from any
	 * other step ends initialization at that point.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext servletContext = event.getServletContext();

		log.info("Web path: " + servletContext.getRealPath("/"));

		// Requires Spring's root web context to exist already; without it getWebApplicationContext
		// returns null and the getBean calls fail.
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		artifactDao = (ArtifactDao) applicationContext.getBean("artifactDao");
		buildDao = (BuildDao) applicationContext.getBean("buildDao");
		buildManager = (BuildManager) applicationContext.getBean("buildManager");
		crypter = (Crypter) applicationContext.getBean("crypter");
		dataAccessSupport = (DataAccessSupport) applicationContext.getBean("dataAccessSupport");
		licenseCode = (LicenseCode) applicationContext.getBean("licenseCode");
		projectDao = (ProjectDao) applicationContext.getBean("projectDao");
		projectPreferencesDao = (ProjectPreferencesDao) applicationContext.getBean("projectPreferencesDao");
		userDao = (UserDao) applicationContext.getBean("userDao");
		userManager = (UserManager) applicationContext.getBean("userManager");
		wikiPageManager = (WikiPageManager) applicationContext.getBean("wikiPageManager");
		miscellaneousDao = (MiscellaneousDao) applicationContext.getBean("miscellaneousDao");
		// These two writers are needed only during startup, so they stay local instead of becoming
		// fields.
		ApacheAuthenticationWriter apacheAuthenticationWriter = (ApacheAuthenticationWriter) applicationContext.getBean("apacheAuthenticationWriter");
		SshAuthorizedKeyWriter sshAuthorizedKeyWriter = (SshAuthorizedKeyWriter) applicationContext.getBean("sshAuthorizedKeyWriter");

		// clean up temporary directories
		cleanTmp();

		// disable garbage collection in JXL
		System.setProperty("jxl.nogc", Boolean.TRUE.toString());

		// initialize JSPWiki
		startJSPWiki(servletContext);

		// Sets application scoped variables to be global in the applications
		setupJspApplicationVariables(servletContext);

		// put licenseCode into servletContext
		servletContext.setAttribute("licenseCode", licenseCode);

		// Exposes the license's physical host id to pages under the HOSTID attribute.
		servletContext.setAttribute("HOSTID", licenseCode.getPhysicalHostId());

		// Loads the resource bundle
		setupBundle(servletContext);

		// check if we can write to repository_dir
		File cbRepositoryDir = cbPaths.getRepositoryDir();
		// A failed mkdirs is not checked here. The canWrite test below still catches it, because
		// canWrite is false for a path that does not exist.
		if (!cbRepositoryDir.exists()) {
			cbRepositoryDir.mkdirs();
		}

		// Thrown out of contextInitialized, so none of the later setup steps run.
		if (!cbRepositoryDir.canWrite()) {
			throw new RuntimeException("Cannot write: " + cbRepositoryDir.getAbsolutePath());
		}

		// convert the wiki files from ISO-8859-1 to UTF-8, if config/convert_wiki file exists
		checkWikiFileEncoding(servletContext);

		// Constructs the wiki pages for project summaries, if config/merge_project_wiki_page.flg file exists
		File forceMergingProjectWikiPages = new File(servletContext.getRealPath("/config/merge_project_wiki_page.flg"));
		// The flag file is deleted before the migration runs, so a forced migration is attempted
		// on one startup only, even if it fails partway.
		boolean forcedMergingProjectWikiPagesFlag = forceMergingProjectWikiPages.exists();
		if (forcedMergingProjectWikiPagesFlag) {
			forceMergingProjectWikiPages.delete();
		}
		migrateProjectSummariesToWikiHomePages(forcedMergingProjectWikiPagesFlag);

		// convert legacy crypted user passwords
		convertCryptedUserPasswords();

		// update repository for all managed projects
		updateManagedRepositories();

		// create Apache password file for user password authentication, if not yet exists
		apacheAuthenticationWriter.createIfNotExists();

		// create an SSH authorization-keys file for users public-key authentication, if not yet exists
		sshAuthorizedKeyWriter.createIfNotExists();

		// Every setup call here shares the lazily created scheduler. Passing false means no extra
		// immediate run at startup. A SchedulerException in one call skips the calls after it, so
		// a failing indexer setup leaves build processing and build triggers unscheduled.
		try {
			// creates background inbox manager timer task and triggers timer
			setupBackgroundInboxProcessing(servletContext, false);

			// creates background search index refresh timer task and triggers timer
			setupBackgroundIndexingTimerTask(servletContext, false);
			// setup build timer processing
			setupBackgroundBuildProcessing(servletContext, false);
			// apply the migrated timer and post commit build triggers
			createBuildTriggers(servletContext);
		} catch (SchedulerException ex) {
			log.error("SchedulerException", ex);
		}

		// configure listeners to report memory usage
		setupMemoryNotifications();

		// initialize security
		Security.init(servletContext);

		// create tracker home pages for projects that have none
		initializeMissingTrackerHomePages(servletContext);

		// fix wiki references
		fixWikiLinks(servletContext);

		// Each start method checks its own enable flag and port, so the three are independent; a
		// failed start only leaves its process field null.
		startSvnserve();
		startHgserve();
		startGitDaemon();

		// update properties to fields
		PropertiesToFieldsCollector collector = (PropertiesToFieldsCollector) applicationContext.getBean("propertiesToFieldsCollector");
		// The bean may be absent, in which case the field update is skipped.
		if (collector != null) {
			collector.updatePropertiesToFields();
		}

		// fix SCM scripts
		try {
			// Runs after the servers have started; an IOException is logged and startup continues.
			ScmUtils.fixScmScripts(new File(cbPaths.getCbInstallDir()));
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}

		// start tracker item manager
		TrackerItemManager.startup();

		log.info("Context - Initialized");
	}

	/**
	 * Stops what contextInitialized started. The scheduler field is cleared only when shutdown
	 * succeeds; if it throws, the field keeps the old instance.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		log.info("Context - Destroyed");

		// Cancelling the TimerTask stops future memory log runs. Clearing the field lets
		// setupMemoryNotifications create a new logger if the context starts again.
		if (memoryLogger != null) {
			memoryLogger.cancel();
			memoryLogger = null;
		}

		if (scheduler != null) {
			try {
				scheduler.shutdown();
				scheduler = null;
			} catch (SchedulerException e) {
				log.error("SchedulerException", e);
			}
		}

		Security.close();
		TrackerItemManager.shutdown();
		ListenerUtils.shutdown();
		ManagedSvnConfiguration.shutdown();

		// A server that was already running at startup was never started here, so its field is
		// null and it is left alone. A process started here keeps running unless its stop flag is
		// set.
		if (svnServeProcess != null && Config.isStopSvnserve()) {
			log.info("Destroying svnserve...");
			svnServeProcess.destroy();
		}

		if (hgServeProcess != null && Config.isStopHgServe()) {
			log.info("Destroying hg serve...");
			hgServeProcess.destroy();
		}

		if (gitDaemonProcess != null && Config.getGitConfig().isDaemonStop()) {
			log.info("Destroying git daemon...");
			gitDaemonProcess.destroy();
		}

		// Runs after every subsystem above has been stopped.
		if (dataAccessSupport != null) {
			dataAccessSupport.shutdown(true);
		}
	}

	/**
	 * Publishes constants to JSP pages as application-scope attributes. They are set once per
	 * context start and nothing here changes them later.
	 */
	private void setupJspApplicationVariables(ServletContext context) {
		context.setAttribute("COLUMN_SEPARATOR", Config.getHtmlTableColumnSeparator());

		// application scope constants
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
	 * Lazily creates the default Quartz scheduler, installs the autowiring job factory and starts
	 * it; later calls return the same instance. The field is assigned before setJobFactory and
	 * start, so if either of those throws, the field keeps an unstarted scheduler and later calls
	 * return it without retrying. Failures are only logged.
	 */
	public static Scheduler getScheduler(ServletContext servletContext) {
		// create and start the scheduler if not yet done
		if (scheduler == null) {
			try {
				scheduler = StdSchedulerFactory.getDefaultScheduler();
				// Because the factory is installed before start, every job the scheduler creates
				// goes through it.
				scheduler.setJobFactory(new AutowiringSpringBeanJobFactory(servletContext));
				scheduler.start();
			} catch (SchedulerException ex) {
				log.error("SchedulerException", ex);
			}
		}
		return scheduler;
	}

	/**
	 * Makes Spring dependency injection and the servlet-context available to quartz jobs as well.
	 */
	static class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory {

		/**
		 * Context handed to every job this factory creates.
		 */
		private ServletContext servletContext;

		public AutowiringSpringBeanJobFactory(ServletContext servletContext) {
			this.servletContext = servletContext;
		}

		/**
		 * Spring's factory builds the job first. Beans are then autowired into it, and jobs
		 * implementing ServletContextAware also receive the servlet context, so Quartz jobs get
		 * the same wiring as other Spring-managed code.
		 */
		@Override
		protected Object createJobInstance(TriggerFiredBundle bundle) {
			Object job = super.createJobInstance(bundle);
			// autowire Spring dependencies
			ControllerUtils.autoWire(job, servletContext);
			// inject ServletContext
			if (job instanceof ServletContextAware) {
				((ServletContextAware) job).setServletContext(servletContext);
			}
			return job;
		}
	}

	/**
	 * Points each managed repository's stored URL at its directory under the current repository
	 * root. When the location changed, it rewrites the SVN hooks or the Mercurial config to use
	 * the new scmloop path and saves the preferences. Projects whose expected directory is missing
	 * are skipped, and a failure for one project is logged without stopping the others.
	 */
	private void updateManagedRepositories() {
		List<ProjectPreferencesDto> projectPreferences = projectPreferencesDao.findAllWithManagedRepository(true);

		File cbRepositoryDir = cbPaths.getRepositoryDir();

		int fileNameOffset = "file://".length() + (File.separatorChar == '\\' ? 1 : 0);
		// Prefix for the new URL. Windows absolute paths start with a drive letter and need the
		// extra slash; Unix paths already begin with one.
		String urlPrefix = "file://" + (File.separatorChar == '\\' ? "/" : "");

		for (ProjectPreferencesDto preferences : projectPreferences) {
			Number proj_id = preferences.getProject().getId();
			// The lower-cased sync option is used both as the sub-directory name under the
			// repository root and to look up the SCM type.
			String scmType = StringUtils.lowerCase(preferences.getProject().getSyncOptions());

			String oldRepositoryUrl = preferences.getRepository().getRepositoryURL();
			File oldRepositoryDir = new File(oldRepositoryUrl.substring(fileNameOffset));
			String repositoryName = StringUtils.substringAfterLast(oldRepositoryUrl, "/");
			File newRepositoryDir = new File(cbRepositoryDir, scmType + File.separator + repositoryName);

			// Only repositories already present under the new root are relocated; the URL of any
			// other is left unchanged.
			if (!newRepositoryDir.exists()) {
				log.debug("Repository " + newRepositoryDir.getAbsolutePath() + " doesn't exist");
				continue;
			}

			try {
				// Canonical paths resolve symbolic links and relative segments, so two spellings
				// of the same directory do not trigger a relocation.
				String newRepositoryPath = newRepositoryDir.getCanonicalPath();
				String oldRepositoryPath = oldRepositoryDir.getCanonicalPath();

				log.debug("Repository path new <" + newRepositoryPath + "> old <" + oldRepositoryPath + ">");

				if (!oldRepositoryPath.equals(newRepositoryPath)) {
					// The stored URL always uses forward slashes, also on Windows.
					newRepositoryPath = newRepositoryDir.getAbsolutePath().replace('\\', '/');
					log.info("Relocating repository location from <" + oldRepositoryUrl + "> to <" + newRepositoryPath + ">");

					String newURL = urlPrefix + newRepositoryPath;

					// SVN hooks contain the scmloop script path, so both the post-commit and
					// pre-commit hooks are rewritten; on Windows they are .bat files.
					if (SupportedScmType.findByName(scmType).equals(SupportedScmType.SVN)) {
						String hookFileNameExtension = (File.separatorChar == '\\') ? ".bat" : "";
						updateSvnHookFile(newRepositoryDir, cbRepositoryDir, "post-commit", hookFileNameExtension, proj_id);
						updateSvnHookFile(newRepositoryDir, cbRepositoryDir, "pre-commit", hookFileNameExtension, proj_id);
					}

					if (SupportedScmType.findByName(scmType).equals(SupportedScmType.HG)) {
						updateHgrcFile(newRepositoryDir, cbRepositoryDir, proj_id);
					}

					//update project preferences
					preferences.getRepository().setRepositoryURL(newURL);
					// Saved only after the hooks or config were rewritten. If that rewrite throws,
					// the old URL stays in the database and the relocation is tried again on the
					// next startup.
					projectPreferencesDao.update(preferences);
				}
			} catch (Throwable ex) {
				// Throwable is caught so that one broken repository cannot stop the others or
				// startup itself.
				log.error(ex.toString(), ex);
			}
		}
	}

	/**
	 * Wraps each project's existing wiki home page content in a tabbed page whose first tab holds
	 * the default project summary widgets. Unless forced, it runs only when the initial database
	 * major version is below 5. A missing version row or an unparsable major version means no
	 * migration.
	 */
	private void migrateProjectSummariesToWikiHomePages(boolean forcedMigration) {
		if (!forcedMigration) {
			DatabaseVersionDto databaseVersion = miscellaneousDao.findInitialDatabaseVersion();
			if (databaseVersion == null) {
				log.error("Version table is empty");
				return;
			}

			String majorVersionString = databaseVersion.getMajor();
			int majorVersion = -1;
			try {
				// Only the part before the first dot is parsed. For example, "4.3.0" gives 4 and
				// migrates, "5.0" gives 5 and skips. A value without a dot is parsed whole.
				majorVersion = Integer.parseInt(StringUtils.substringBefore(majorVersionString, "."));
			} catch (NumberFormatException ex) {
				log.error("Unable to decide whether project summary to wiki migration is necessary for major version <" + majorVersionString + ">");
			}

			// Constructs the wiki pages for project summaries, if the version before the upgrade is lower than v5.x.x.x
			if (majorVersion == -1 || majorVersion >= 5) {
				log.info("No project summary to wiki migration is necessary.");
				return;
			}
		}

		List<ProjectDto> projects = projectDao.findAll();
		for (ProjectDto project : projects) {
			// Skips on projects without project summary
			if (project.getWikiHomepageId() == null) {
				continue;
			}

			log.info("Migrating project summary to wiki for " + project);
			List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
			if (projectAdmins.isEmpty()) {
				log.error("Failed to migrate project summary of " + project + ", because it has no admin");
				continue;
			}

			// The first admin returned acts as the user for both the download and the update.
			UserDto user = projectAdmins.get(0);
			// No HTTP request exists at startup, so null is passed to the wiki manager and to
			// ActionData.
			HttpServletRequest request = null;
			WikiPageDto projectWikiHomepage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);

			try {
				// Retrieves existing wiki content of the project wiki home page.
				ActionData actionData = new ActionData(request);
				String oldWikiHomepageContent = wikiPageManager.download(user, projectWikiHomepage, actionData);

				// Predefined wiki content for the project homepage.
				final String newDefaultWikiHomepageContent = (new StringBuilder()).append("[{Table\n")
						.append("\n")
						.append("|(vertical-align:top;) [{ProjectInfo}] \\\\ [{CommitStatistics}] \\\\ [{SourceCodeSummary}]\r\n")
						.append("|(background:#FAFAFA; vertical-align:top;) [{Members}] \\\\ [{RecentNews}] \\\\ [{RecentDocuments}] \\\\ [{RecentTrackerItems}] \\\\ [{RecentBuilds}]\r\n")
						.append("}]")
						.toString();

				// Old content goes into the second tab. The final "%%" lines close that tab and
				// then the tabbed section opened above; the information block on the first line
				// closes itself.
				final String newWikiHomepageContent = (new StringBuilder())
						.append("%%information Please note that the upgrade process have __merged your existing project summary into this new wiki home page__. \\\\ Feel free to clean this up by editing this page. %%\n")
						.append("%%tabbedSection\n")
						.append("%%tab-ProjectSummary\n")
						.append(newDefaultWikiHomepageContent)
						.append("\n")
						.append("%%\n")
						.append("%%tab-Wiki\n")
						.append(oldWikiHomepageContent)
						.append("\n%%\n%%")
						.toString();

				// Encoded as UTF-8 bytes for the update stream.
				InputStream in = new ByteArrayInputStream(newWikiHomepageContent.getBytes("UTF-8"));

				// Updates existing wiki content
				actionData = new ActionData("Content of project summary migrated to the wiki homepage.\\\\(Upgrading to CodeBeamer 5.0+)", "W", in, request);
				wikiPageManager.update(user, projectWikiHomepage, actionData);
			} catch (Exception ex) {
				// Failures are per project: the loop goes on with the next one.
				log.error("Failed to upgrade project summary of " + project + " to its homepage " + projectWikiHomepage);
			}
		}
	}

	/**
	 * Starts svnserve as a daemon over the managed SVN repository root, unless it is disabled or
	 * something already accepts connections on the configured port.
	 */
	private void startSvnserve() {
		if (Config.isStartSvnserve() == false) {
			return;
		}

		// check if svnserve process is already running
		int svnServePort = Config.getSvnServePort();

		// A successful TCP connect to localhost on the port counts as "already running", whatever
		// program is listening. Any exception, such as connection refused, falls through to
		// starting a new process.
		try {
			String localhost = "localhost";
			@SuppressWarnings("resource")
			Socket sck = new Socket(localhost, svnServePort);
			sck.close();
			log.info("Svnserve is already running");
			return;
		} catch (Exception e) {
			// we were not able to connect to server, so we can start a new one
		}

		List<String> cmd = new ArrayList<>();

		File svnDir = new File(cbPaths.getCbInstallDir(), "libexec/svn/bin");
		Environment.add(0, svnDir);
		cmd.add(Environment.search("svnserve"));
		// --foreground together with --daemon keeps svnserve from detaching, so the returned
		// Process stays the server and can be destroyed on shutdown.
		cmd.add("--foreground");
		cmd.add("--daemon");
		cmd.add("--listen-port");
		cmd.add(Integer.toString(svnServePort));

		ManagedRespositoryConfiguration mcfg = ManagedRespositoryConfiguration.getInstance("svn");
		File reposDir = mcfg.getRepositoryDir();
		// A failed mkdirs is only logged; the start attempt still goes ahead.
		if (!reposDir.exists()) {
			boolean created = reposDir.mkdirs();
			if (created) {
				log.info("Created: " + reposDir.getAbsolutePath());
			} else {
				log.error("Couldn't create: " + reposDir.getAbsolutePath());
			}
		}

		cmd.add("--root");
		cmd.add(reposDir.getAbsolutePath());

		// Configured extra options come after --root; a null list adds nothing.
		List<String> options = Config.getSvnOptions();
		if (options != null) {
			cmd.addAll(options);
		}

		// Configured environment entries are merged over the server's own environment by
		// execProcess; a null working directory keeps the server's.
		svnServeProcess = execProcess(cmd, Config.getSvnServeEnvList(), null);
	}

	/**
	 * Rewrites a Subversion hook so its command line runs the scmloop script under the current
	 * repository root, keeping the original arguments. It also creates a properties file with the
	 * project id in the conf directory if none exists. The hook is read as a first line, a command
	 * line containing " -" and up to two option lines; anything after the fourth line, and blank
	 * option lines, are not written back.
	 */
	@SuppressWarnings("resource")
	protected void updateSvnHookFile(File reposDir, File cbRepositoryDir, String filename, String extension, Number projectId) throws IOException {
		File scmloopScript = new File(cbRepositoryDir, "scmloop" + File.separator + "scmloop");
		String scmloopScriptName = scmloopScript.getAbsolutePath().replace('\\', '/');

		File hooksDir = new File(reposDir, "hooks");

		filename = filename + extension;
		scmloopScriptName = scmloopScriptName + extension;
		File hookFile = new File(hooksDir, filename);

		log.info("Updating " + hookFile.getAbsolutePath());
		BufferedReader input = new BufferedReader(new FileReader(hookFile));
		// The first line is copied back unchanged.
		String firstLine = input.readLine();
		String command = input.readLine();
		String options1 = null;
		String options2 = null;
		try {
			// readLine returns null at end of file, so a hook with only two lines leaves both
			// options null, and they are skipped below.
			options1 = input.readLine();
			options2 = input.readLine();
		} catch (IOException ex) {
			/* no options read */
		}

		input.close();

		// Everything from the first " -" on is kept as the argument list. For example, exec
		// "/old/scmloop" -a "$1" "$2" keeps -a "$1" "$2".
		int off = command.indexOf(" -");
		String commandArguments = command.substring(off);

		BufferedWriter out = new BufferedWriter(new FileWriter(hookFile));
		out.write(firstLine);
		out.newLine();
		StringBuffer line = new StringBuffer();
		// On Unix, exec replaces the shell with the scmloop script; batch files call it directly.
		if (!".bat".equals(extension)) {
			line.append("exec ");
		}
		// The script path is quoted so directories with spaces still work.
		line.append('"');
		line.append(scmloopScriptName);
		line.append('"');
		line.append(commandArguments);
		out.write(line.toString());
		out.newLine();
		if (StringUtils.isNotBlank(options1)) {
			out.write(options1);
			out.newLine();
		}
		if (StringUtils.isNotBlank(options2)) {
			out.write(options2);
			out.newLine();
		}
		out.close();
		// Subversion runs only hooks that are executable.
		Common.chmodEnsureExecutable(hookFile);

		File cbProperties = new File(reposDir, "conf" + File.separatorChar + "codebeamer.properties");
		// Written only once and only for a positive project id, and an existing file is never
		// overwritten. When both hooks are updated, the second call finds the file that the first
		// call created.
		if (!cbProperties.exists() && projectId != null && projectId.intValue() > 0) {
			Properties props = new Properties();
			props.put("project_id", projectId.toString());

			FileOutputStream cbPropertiesStream = new FileOutputStream(cbProperties);
			try {
				props.store(cbPropertiesStream, null);
			} finally {
				cbPropertiesStream.close();
			}
		}
	}

	/**
	 * Rewrites the repository's Mercurial config, whose file name comes from the hg provider, with
	 * the project id and the path of the bundled hook extension. projectId must be non-null
	 * because intValue is called on it.
	 */
	protected void updateHgrcFile(File reposDir, File cbRepositoryDir, Number projectId) {
		String file = new HgExeScmProvider().getScmSpecificFilename();
		File config = new File(reposDir, file);
		HgConfigurationWriter writer = new HgConfigurationWriter(config, projectId.intValue());

		File scmLoopDir = new File(cbRepositoryDir, "scmloop/hg/hgext/codebeamer.py");
		writer.setCbExtensionPath(scmLoopDir);

		writer.write();
	}

	/**
	 * Starts git daemon over the managed git directory, unless it is disabled or something already
	 * accepts connections on the configured port.
	 */
	private void startGitDaemon() {
		if (!Config.getGitConfig().isDaemonStart()) {
			return;
		}

		// check if git daemon process is already running
		int gitDaemonPort = Config.getGitConfig().getDaemonPort();

		try {
			String localhost = "localhost";
			@SuppressWarnings("resource")
			Socket sck = new Socket(localhost, gitDaemonPort);
			sck.close();
			log.info("Git daemon is already running");
			return;
		} catch (Exception ex) {
			// we were not able to connect to server, so we can start a new one
		}

		File gitDir = new File(cbPaths.getCbInstallDir(), "libexec/git");
		List<String> cmd = GitScmProvider.createGitBaseCommand(gitDir);

		// --export-all serves every repository without a per-repository export marker. --syslog
		// sends log lines to syslog instead of stderr, which matters because execProcess treats
		// any early stderr output as a failed start.
		cmd.add("daemon");
		cmd.add("--port=" + Integer.toString(gitDaemonPort));
		cmd.add("--syslog");
		cmd.add("--export-all");

		ManagedRespositoryConfiguration mcfg = ManagedRespositoryConfiguration.getInstance("git");
		File reposDir = mcfg.getRepositoryDir();

		// serve the repositories relative to the managed git repository directory
		cmd.add("--base-path=" + reposDir.getAbsolutePath());

		// The directory is created after its path went into --base-path; a failed mkdirs is only
		// logged.
		if (!reposDir.exists()) {
			boolean created = reposDir.mkdirs();
			if (created) {
				log.info("Created: " + reposDir.getAbsolutePath());
			} else {
				log.error("Couldn't create: " + reposDir.getAbsolutePath());
			}
		}

		// The daemon runs inside the repository directory and inherits the server's environment
		// unchanged.
		File workingDir = reposDir;
		gitDaemonProcess = execProcess(cmd, null, workingDir);
	}

	/**
	 * Starts hg serve over all managed Mercurial repositories through a hgweb config file next to
	 * the repository directory, with error and access logs in the server's logs directory. It is
	 * skipped when disabled or when the port already accepts connections.
	 */
	private static void startHgserve() {
		if (Config.isStartHgServe() == false) {
			return;
		}

		// check if hg serve process is already running
		int hgServePort = Config.getHgServePort();

		try {
			String localhost = "localhost";
			@SuppressWarnings("resource")
			Socket sck = new Socket(localhost, hgServePort);
			sck.close();
			log.info("Hg serve is already running");
			return;
		} catch (Exception e) {
			// we were not able to connect to server, so we can start a new one
		}

		List<String> cmd = new ArrayList<>();

		File hgDir = new File(cbPaths.getCbInstallDir(), "libexec/hg");
		Environment.add(0, hgDir);
		cmd.add(Environment.search(HgExeScmProvider.EXECUTABLE));
		// -q keeps hg quiet. Any stderr output in the first half second would make execProcess
		// treat the start as failed.
		cmd.add("-q");
		cmd.add("--encoding");
		cmd.add(Config.getSCCCharaterEncoding("hg"));
		cmd.add("serve");
		cmd.add("--port");
		cmd.add(Integer.toString(hgServePort));

		ManagedRespositoryConfiguration mcfg = ManagedRespositoryConfiguration.getInstance("hg");
		File reposDir = mcfg.getRepositoryDir();
		if (!reposDir.exists()) {
			boolean created = reposDir.mkdirs();
			if (created) {
				log.info("Created: " + reposDir.getAbsolutePath());
			} else {
				log.error("Couldn't create: " + reposDir.getAbsolutePath());
			}
		}

		// create Mercurial server configuration file
		File hgWebConfFile = new File(reposDir.getParentFile(), Config.getHgWebConf());
		// Writes the file only if it is missing, so an existing config is kept as is.
		createHgWebConf(reposDir);

		File logsDir = new File(cbPaths.getTomcatDir(), "logs");

		cmd.add("-E");
		// Log paths are passed with forward slashes, also on Windows.
		cmd.add(new File(logsDir, "hgerrors.txt").getAbsolutePath().replace('\\', '/'));
		cmd.add("-A");
		cmd.add(new File(logsDir, "hgaccess.txt").getAbsolutePath().replace('\\', '/'));
		cmd.add("--webdir-conf");
		// Only the file name is passed. It resolves because the working directory set below is the
		// directory that holds the file.
		cmd.add(hgWebConfFile.getName());

		File workingDir = reposDir.getParentFile();
		hgServeProcess = execProcess(cmd, null, workingDir);
	}

	/**
	 * Launches the command and returns its Process. It returns null if the start throws an
	 * IOException or if the process wrote to stderr within about half a second. envTable entries
	 * override the server's environment; a null or empty table lets the child inherit it
	 * unchanged. A null workingDir uses the server's working directory.
	 */
	protected static Process execProcess(List<String> cmd, Map<String, String> envTable, File workingDir) {
		String[] cmdargv = cmd.toArray(new String[0]);
		Process process = null;

		try {
			log.info("Starting \"" + StringUtils.join(cmdargv, "\",\"") + "\"");

			String[] envp = null;
			if (envTable != null && !envTable.isEmpty()) {
				// Copied into a new map so putAll does not modify the map Environment returned.
				Map<String, String> procEnv = new HashMap<>(Environment.getProcEnvironment());
				procEnv.putAll(envTable);
				List<String> newEnvironment = new ArrayList<>(procEnv.size());
				for (String key : procEnv.keySet()) {
					String value = procEnv.get(key);
					// Runtime.exec expects each environment entry as a name=value string.
					String keyAndValue = key + '=' + value;
					newEnvironment.add(keyAndValue);
				}
				envp = newEnvironment.toArray(new String[0]);

				if (log.isDebugEnabled()) {
					log.debug("With environment \"" + StringUtils.join(envp, "\",\"") + "\"");
				}
			}

			process = Runtime.getRuntime().exec(cmdargv, envp, workingDir);
			if (process != null) {
				// give the process a small amount of time so it can report a startup error
				try {
					// Fixed 500 ms wait. A server that fails later, or writes to stderr only after
					// this, is still returned as started.
					Thread.sleep(500);
				} catch (Exception ex) {
					// Consume exception
				}

				InputStream stderr = process.getErrorStream();
				if (stderr != null) {
					try {
						// available counts only bytes already buffered, and only those are read.
						// Any such output, even a warning, makes the start count as failed: the
						// process is destroyed and null is returned.
						if (stderr.available() > 0) {
							byte[] errmsg = new byte[stderr.available()];
							int bc = stderr.read(errmsg);
							if (bc > 0) {
								// Decoded with the platform default charset.
								String msg = new String(errmsg, 0, bc);
								log.error("Read error message: " + msg);
								try {
									process.destroy();
								} catch (Exception ex) {
									// Consume exception
								}
								process = null;
							}
						}
					} finally {
						try {
							// stderr is closed on every path once it has been checked.
							stderr.close();
						} catch (IOException ex) {
							// Consume exception
						}
					}
				}
			}
		} catch (IOException ex) {
			// For example, a missing executable ends here: a warning is logged and null is
			// returned.
			log.warn("Couldn't start process; " + ex);
		}

		return process;
	}

	/**
	 * Writes a default hgweb config next to the repository directory only when none exists yet.
	 */
	private static void createHgWebConf(File repository) {
		File hgWebConfFile = new File(repository.getParentFile(), Config.getHgWebConf());
		if (!hgWebConfFile.exists()) {
			HgConfigurationWriter writer = new HgWebConfigurationWriter(hgWebConfFile);
			writer.write();
		}
	}

	/**
	 * Re-encoding runs only while the config/convert_wiki flag file exists; the conversion deletes
	 * it afterwards.
	 */
	private void checkWikiFileEncoding(ServletContext context) {
		File convertWikiFile = new File(context.getRealPath("/config/convert_wiki"));
		boolean convertWikiFileContents = convertWikiFile.exists();
		log.info("convertWikiFileContents: " + convertWikiFileContents);
		if (convertWikiFileContents) {
			convertWikiFileContentsEncoding(convertWikiFile);
		}
	}

	/**
	 * Checks out the stored revision of each wiki artifact matching the criteria and rewrites the
	 * file in place from ISO-8859-1 to UTF-8. Failures are logged per document, and the flag file
	 * is deleted even if some documents failed.
	 */
	private void convertWikiFileContentsEncoding(File coversionFile) {
		Criteria criteria = new Criteria();
		criteria.add(Restrictions.like("artifact.name", ".wki", 4));
		criteria.add(Restrictions.eq("artifact.deleted", Integer.valueOf(0)));
		criteria.add(Restrictions.eq("artifact.type_id", Integer.valueOf(1)));

		DocumentScc documentScc = DocumentManager.getDocumentScc();
		List<ArtifactDto> wikiDocuments = artifactDao.findByCriteria(criteria);
		log.info("Converting " + NumberFormat.getInstance().format(wikiDocuments.size()) + " wiki documents");
		for (ArtifactDto document : wikiDocuments) {
			log.info("Convering wiki artifact " + document.getName() + " (id: " + document.getId() + ")");
			try {
				File file = documentScc.checkout(null, document, document.getAdditionalInfo().getRevision());
				// ISO-8859-1 maps every byte to a character, so reading never fails; a file that
				// is already UTF-8 would still be converted again.
				String content = FileUtils.readFileToString(file, "ISO8859-1");
				FileUtils.writeStringToFile(file, content, "UTF-8");
			} catch (Exception ex) {
				log.error(ex.toString(), ex);
			}
		}

		coversionFile.delete();
	}

	/**
	 * For each user whose legacy field holds a value the crypter does not report as encrypted,
	 * decrypts it with EnDecrypt and saves it as the password on a cloned DTO. Users with a null
	 * legacy value are skipped.
	 */
	private void convertCryptedUserPasswords() {
		for (UserDto user : userDao.findAll()) {
			String cryptedPassword = user.getUnused1();
			if (cryptedPassword != null && !crypter.isEncrypted(cryptedPassword)) {
				String password = EnDecrypt.decrypt(cryptedPassword);
				user = (UserDto) user.clone();
				user.setPassword(password);
				userDao.update(user);
			}
		}
	}

	/**
	 * Creates a tracker home page for each project without one, acting as the first project admin;
	 * projects without admins are logged and skipped. A MockHttpServletRequest built on the
	 * servlet context is passed because no real request exists at startup.
	 */
	private void initializeMissingTrackerHomePages(ServletContext servletContext) {
		List<ProjectDto> projects = projectDao.findAll();
		for (ProjectDto project : projects) {
			if (project.getTrackerHomepageId() != null) {
				continue;
			}

			log.info("Initializing tracker home page for: " + project);
			List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
			if (projectAdmins.isEmpty()) {
				log.error("Failed to initialize tracker home page of " + project + ", because it has no admin");
				continue;
			}
			UserDto user = projectAdmins.get(0);
			HttpServletRequest request = new MockHttpServletRequest(servletContext);
			WikiPageDto trackerHomePage = wikiPageManager.findOrCreateTrackerHomePage(user, project, request);
			log.info("Successfully created home page: " + trackerHomePage);
		}
	}

	/**
	 * Cleans the temporary directory and removes the wiki directory of the repository.
	 */
	private void cleanTmp() {
		File tmpDir = new File(cbPaths.getTomcatDir(), "tmp");
		if (tmpDir.isDirectory()) {
			try {
				// Only the directory contents are removed. Errors while cleaning are ignored, so
				// startup continues even if some files stay.
				FileUtils.cleanDirectory(tmpDir);
			} catch (IOException ex) {
				// Consume exception
			}
		}

		tmpDir = new File(cbPaths.getRepositoryDir(), "wiki");
		// deleteQuietly ignores a missing directory and any error.
		FileUtils.deleteQuietly(tmpDir);
	}

	private void setupBundle(ServletContext context) {
		// getBundle with Bundle's class name can resolve to the Bundle class itself, and the cast
		// requires that. load fills the bundle once at startup.
		Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
		bundle.load();
	}

	private void startJSPWiki(ServletContext context) {
		// Hands the servlet context to the wiki bootstrap singleton; contextInitialized calls this
		// before its other wiki steps.
		WikiBootstrap.getInstance().setServletContext(context);
	}

	private void fixWikiLinks(ServletContext context) {
		File fixWikiLinksFile = new File(context.getRealPath("/config/fix_wiki_links"));
		// One-shot: the flag file is deleted only after fixPageNameReferences returns. If that
		// call throws, the flag stays, the fix is retried on the next startup, and the exception
		// also ends contextInitialized.
		if (fixWikiLinksFile.exists()) {
			wikiPageManager.fixPageNameReferences();
			fixWikiLinksFile.delete();
		}
	}

	/**
	 * The period is in seconds: 300 logs memory every 300000 ms, starting at once. Zero or a
	 * negative value disables the logger. Timer(true) runs on a daemon thread, so it does not keep
	 * the JVM alive.
	 */
	private static void setupMemoryNotifications() {
		// register thread which periodically logs memory usage
		long memoryLogPeriod = Config.getMemoryLogPeriod();
		// The null check prevents a second timer when this method runs again.
		if (memoryLogger == null && memoryLogPeriod > 0) {
			memoryLogger = new MemoryLogger();
			Timer timer = new Timer(true);
			timer.schedule(memoryLogger, 0L, memoryLogPeriod * 1000L);
		}

		// add now memory usage listener if supported
		try {
			// Throwable is caught so a JVM without memory notification support only logs an error.
			MemoryNotificationListener listener = new MemoryEventEmailNotification();
			MemoryNotificationListener.addListener(listener, Config.getJvmMemoryNotificationUsageThreshold(), null);
		} catch (Throwable ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the search indexing schedule: the old trigger is removed first, then a repeating
	 * trigger is added that starts after the configured delay. Calling it again with new settings
	 * replaces the previous schedule, and runNow adds one immediate extra run.
	 */
	public static void setupBackgroundIndexingTimerTask(ServletContext context, boolean runNow) throws SchedulerException {
		// stop search index update timer thread if it already exists
		if (scheduler != null) {
			// Unscheduling the last trigger of a non-durable job also removes the job in Quartz,
			// so scheduleJob below can add it again under the same name.
			boolean unscheduled = scheduler.unscheduleJob(Indexer.TRIGGER_NAME, Scheduler.DEFAULT_GROUP);
			log.info("BackgroundIndexingTimerTask unscheduled: " + unscheduled);
		}

		// registers period of search index update timer thread
		long period = Config.getSearchBackgroundProcessingPeriod() * 1000L;
		// With a period of zero or less, indexing stays unscheduled after the old trigger was
		// already removed.
		if (period <= 0) {
			return;
		}

		// registers delay of search index update timer thread
		long delay = Config.getSearchBackgroundProcessingDelay() * 1000L;

		// create the scheduler if not yet done
		getScheduler(context);

		// pass the scheduler to the indexer
		Indexer.setDefaultScheduler(scheduler);

		// scheduler the task
		Trigger trigger = new SimpleTrigger(Indexer.TRIGGER_NAME, Scheduler.DEFAULT_GROUP, new Date(System.currentTimeMillis() + delay), null, -1, period);
		// A null end time and a repeat count of -1 make the trigger repeat forever. With a 60 s
		// delay and a 600 s period, the first run is one minute after setup, then every ten
		// minutes.
		JobDetail jobDetail = new JobDetail(Indexer.JOB_NAME, Scheduler.DEFAULT_GROUP, Indexer.class);
		// Jobs can reach the servlet context through the data map as well as through the job
		// factory.
		jobDetail.getJobDataMap().put("servletContext", context);
		scheduler.scheduleJob(jobDetail, trigger);

		log.info("Execute backgroundIndexerTimerTask at: " + trigger.getNextFireTime());

		// run trigger now, if desired
		if (runNow) {
			// A volatile one-off trigger runs the job now and leaves the periodic trigger
			// unchanged.
			scheduler.triggerJobWithVolatileTrigger(Indexer.JOB_NAME, Scheduler.DEFAULT_GROUP);
		}
	}

	/**
	 * Follows the same pattern as the indexing setup, but the first run comes one full period
	 * after now instead of after a separate delay. For example, a 120 s period first fires two
	 * minutes after setup and then every two minutes.
	 */
	public static void setupBackgroundInboxProcessing(ServletContext context, boolean runNow) throws SchedulerException {
		// stop timer task if it already exists
		if (scheduler != null) {
			boolean unscheduled = scheduler.unscheduleJob(BackgroundInboxTimerTask.TRIGGER_NAME, Scheduler.DEFAULT_GROUP);
			log.info("BackgroundInboxProcessing unscheduled: " + unscheduled);
		}

		// registers period of timer thread
		long period = Config.getInboxProcessingPeriod() * 1000L;
		// With a period of zero or less, inbox processing stays unscheduled after the old trigger
		// was already removed.
		if (period <= 0) {
			return;
		}

		// create the scheduler if not yet done
		getScheduler(context);

		// scheduler the task
		Trigger trigger = new SimpleTrigger(BackgroundInboxTimerTask.TRIGGER_NAME, Scheduler.DEFAULT_GROUP, new Date(System.currentTimeMillis() + period), null, -1, period);
		JobDetail jobDetail = new JobDetail(BackgroundInboxTimerTask.JOB_NAME, Scheduler.DEFAULT_GROUP, BackgroundInboxTimerTask.class);
		jobDetail.getJobDataMap().put("servletContext", context);
		scheduler.scheduleJob(jobDetail, trigger);

		log.info("Execute backgroundInboxTimerTask at: " + trigger.getNextFireTime());

		// run trigger now, if desired
		if (runNow) {
			scheduler.triggerJobWithVolatileTrigger(BackgroundInboxTimerTask.JOB_NAME, Scheduler.DEFAULT_GROUP);
		}
	}

	/**
	 * Schedules the global build job at the configured start time plus delay, repeating each
	 * period. Nothing is scheduled when no start time is configured or the period is not positive,
	 * and any earlier trigger is removed in both cases.
	 */
	public static void setupBackgroundBuildProcessing(ServletContext context, boolean runNow) throws SchedulerException {
		// stop timer task if it already exists
		if (scheduler != null) {
			boolean unscheduled = scheduler.unscheduleJob(BackgroundBuildTimerTask.getGlobalBuildTriggerName(), Scheduler.DEFAULT_GROUP);
			log.info("BackgroundBuildProcessing unscheduled: " + unscheduled);
		}

		// registers start time of timer thread
		Date start_at = Config.getStartBackgroundProcessingAt();

		// registers delay of timer thread
		long delay = Config.getBackgroundProcessingDelay() * 1000L;

		// registers period of timer thread
		long period = Config.getBackgroundProcessingPeriod() * 1000L;
		if (start_at == null || period <= 0) {
			return;
		}

		// create the scheduler if not yet done
		getScheduler(context);

		// scheduler the task
		start_at = new Date(start_at.getTime() + delay);
		// The delay is added to the start time. For example, a start of 02:00 with a 30 s delay
		// gives a first run at 02:00:30, then one run every period.
		Trigger trigger = new SimpleTrigger(BackgroundBuildTimerTask.getGlobalBuildTriggerName(), Scheduler.DEFAULT_GROUP, start_at, null, -1, period);
		JobDetail jobDetail = new JobDetail(BackgroundBuildTimerTask.getGlobalBuildJobName(), Scheduler.DEFAULT_GROUP, BackgroundBuildTimerTask.class);
		jobDetail.getJobDataMap().put("servletContext", context);
		scheduler.scheduleJob(jobDetail, trigger);

		log.info("Execute backgroundBuildTimerTask at: " + trigger.getNextFireTime());

		// run trigger now, if desired
		if (runNow) {
			scheduler.triggerJobWithVolatileTrigger(BackgroundBuildTimerTask.getGlobalBuildJobName(), Scheduler.DEFAULT_GROUP);
		}
	}

	/**
	 * Recreates the schedule of every build stored as periodical or post-commit. The scheduler is
	 * created only when at least one such build exists.
	 */
	private void createBuildTriggers(ServletContext context) throws SchedulerException {
		List<BuildDto> builds = buildDao.findAllPeriodicalOrPostCommit();
		if (!builds.isEmpty()) {
			getScheduler(context);
			for (BuildDto build : builds) {
				buildManager.setupSchedule(build, false, context);
			}
		}
	}

	/**
	 * Returns null when no scheduler exists yet or no inbox trigger is scheduled, for example when
	 * the inbox period is zero.
	 */
	public static Date getNextScheduledInboxExecutionTime() throws SchedulerException {
		Trigger trigger = null;
		if (scheduler != null) {
			trigger = scheduler.getTrigger(BackgroundInboxTimerTask.TRIGGER_NAME, Scheduler.DEFAULT_GROUP);
		}
		return trigger == null ? null : trigger.getNextFireTime();
	}

	/**
	 * Returns null when no scheduler exists yet or no global build trigger is scheduled, for
	 * example when no start time is configured.
	 */
	public static Date getNextScheduledBuildExecutionTime() throws SchedulerException {
		Trigger trigger = null;
		if (scheduler != null) {
			trigger = scheduler.getTrigger(BackgroundBuildTimerTask.getGlobalBuildTriggerName(), Scheduler.DEFAULT_GROUP);
		}
		return trigger == null ? null : trigger.getNextFireTime();
	}

	/**
	 * The same Date instance is returned on every call.
	 */
	public static Date getStartDate() {
		return startDate;
	}

}
