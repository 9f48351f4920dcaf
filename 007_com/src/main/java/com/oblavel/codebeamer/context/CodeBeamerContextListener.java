/*
 * Extends Spring's ContextLoaderListener to set global settings before the root web context is
 * built and to run the application initializer after it. customizeContext sets the default locale,
 * context path and webapp directory, then moves database connection details from two XML files
 * into the properties-based static configuration. Whether that configuration exists then decides
 * the Installation mode and the root context configuration. contextInitialized times the Spring
 * startup and runs CodebeamerApplicationInitializer only once installation has finished.
 */
package com.oblavel.codebeamer.context;

import com.oblavel.codebeamer.ApplicationServerInfo;
import com.oblavel.codebeamer.CommonSettingInitializer;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.Installation;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.config.installer.StaticInstallation;
import com.oblavel.codebeamer.manager.configuration.DatabaseConfigurationMigrator;
import com.oblavel.codebeamer.manager.configuration.FileBasedConfigurationManager;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ContextUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CodeBeamerContextListener extends ContextLoaderListener {
	private static Logger logger = Logger.getLogger(CodeBeamerContextListener.class);

	private CodebeamerApplicationInitializer codebeamerApplicationInitializer;

	@Override
	protected void customizeContext(final ServletContext servletContext, final ConfigurableWebApplicationContext applicationContext) {
		try {
			// Built only for the side effects of its constructor; the instance is discarded.
			new CommonSettingInitializer();

			// The optional internal module gets the context before it is refreshed; if its class
			// is absent nothing happens.
			getActivateInternalProfile().ifPresent(profile -> profile.setApplicationContext(applicationContext));

			// Set default Locale to English-US
			Locale.setDefault(Locale.US);

			ApplicationServerInfo applicationServerInfo = new ApplicationServerInfo(servletContext);
			// Copies the servlet context path into the global location URL.
			Config.getLocationURL().setContextPath(applicationServerInfo.getContextPath());

			CBPaths.getInstance().setCbWebappDir(new File(applicationServerInfo.getRealPath()));

			PropertyFileStaticConfigurationManager configurationManager = new PropertyFileStaticConfigurationManager();

			// Runs for general.xml and then my-general.xml, both into the same properties manager,
			// and before exists() is checked below, so that check sees the migrated result.
			moveDatabaseConnectionDetailsToProperties(configurationManager, "general.xml");
			moveDatabaseConnectionDetailsToProperties(configurationManager, "my-general.xml");

			if (configurationManager.exists()) {
				StaticConfiguration staticConfiguration = configurationManager.load();
				StaticInstallation installation = staticConfiguration.getInstallation();
				// Existing static configuration selects Installation(false); its absence below
				// selects Installation(true).
				Config.setInstallation(new Installation(false));

				// A blank home value keeps the install directory already known to CBPaths.
				if (StringUtils.isNotBlank(installation.getCodebeamerHome())) {
					CBPaths.getInstance().setCbInstallDir(installation.getCodebeamerHome());
				}

				if (StringUtils.isNotBlank(installation.getRemoteURL())) {
					System.setProperty("CB_REMOTE_API_URL", installation.getRemoteURL());
				}
			} else {
				Config.setInstallation(new Installation(true));
			}

			if (Config.isDevelopmentMode()) {
				logger.debug("Activating 'development' Spring profile");
				// Added before the context is refreshed, so beans limited to the development
				// profile are included.
				applicationContext.getEnvironment().addActiveProfile("development");
			}

			// Passes true when no static configuration file exists.
			ContextUtils.setRootContextConfiguration(applicationContext, !configurationManager.exists());
		} catch (CodebeamerException e) {
			// Wrapped so the container sees a runtime failure and the context does not start;
			// other runtime exceptions propagate as they are.
			throw new IllegalStateException("Context cannot be started", e);
		}
	}

	@Override
	public void contextInitialized(final ServletContextEvent event) {
		// The superclass call runs customizeContext and refreshes the context; both are timed.
		logExecutionTime(() -> super.contextInitialized(event));

		// The bean lookup needs the refreshed root context, so it runs only after the superclass
		// call.
		if (Config.isInstallationFinished()) {
			this.codebeamerApplicationInitializer = getCodebeamerApplicationInitializer(event);
			// Logged with the same message as the first timing, so startup writes two timing
			// lines.
			logExecutionTime(() -> codebeamerApplicationInitializer.initialize());
		}
	}

	@Override
	public void contextDestroyed(final ServletContextEvent event) {
		logger.info("Context - Destroyed");
		super.contextDestroyed(event);
	}

	private void moveDatabaseConnectionDetailsToProperties(final PropertyFileStaticConfigurationManager configurationManager, final String configFile) throws CodebeamerException {
		FileBasedConfigurationManager myGeneralConfigurationManager = new FileBasedConfigurationManager(configFile);
		new DatabaseConfigurationMigrator(configurationManager, myGeneralConfigurationManager).migrate();
	}

	private CodebeamerApplicationInitializer getCodebeamerApplicationInitializer(final ServletContextEvent event) {
		return getWebApplicationContext(event).getBean(CodebeamerApplicationInitializer.class);
	}

	private WebApplicationContext getWebApplicationContext(final ServletContextEvent event) {
		return WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
	}

	private void logExecutionTime(final Runnable task) {
		// If the task throws, the exception propagates and no time is logged.
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		task.run();

		stopWatch.stop();
		logger.info("Context initialization took: " + stopWatch.getTime() + " ms.");
	}

	private Optional<ApplicationContextAware> getActivateInternalProfile() {
		try {
			// A missing class, failed instantiation or wrong type all end in the catch below, are
			// logged at debug level, and yield an empty Optional.
			Class activateInternalProfileClass = Class.forName("com.oblavel.codebeamer.internal.ActivateInternalProfile");
			if (activateInternalProfileClass != null) {
				return Optional.of((ApplicationContextAware) activateInternalProfileClass.newInstance());
			}
		} catch (Throwable th) {
			logger.debug("Internal module is not activated", th);
		}
		return Optional.empty();
	}
}
