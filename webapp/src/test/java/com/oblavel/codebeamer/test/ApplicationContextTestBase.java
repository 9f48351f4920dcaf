package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.CommonSettingInitializer;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.Installation;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.installer.InstallerSupport;
import com.oblavel.codebeamer.installer.forms.DatabaseConnectionForm.DatabaseType;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.mock.web.MockServletContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Base of tests that run through the managers and DAOs as the application context joins them: before the
 * test class it makes a fresh MariaDB database ({@link TestDatabase}), an install directory whose
 * configuration.properties points at it (as the installer leaves it), and loads the real
 * /WEB-INF/applicationContext.xml over src/main/webapp, which creates the schema (mysql-database.sql);
 * afterwards it closes the context and drops the database. Subclasses get beans with {@link #getBean}.
 */
public abstract class ApplicationContextTestBase {

	protected static XmlWebApplicationContext context;

	private static TestDatabase database;

	@BeforeAll
	static void startApplicationContext() throws Exception {
		// The database is created first, because the context's refresh builds the schema in
		// whatever database the configuration names.
		database = new TestDatabase().create();
		context = start(database, Files.createTempDirectory("cb-home").toFile());
	}

	@AfterAll
	static void closeApplicationContext() throws Exception {
		// The database is dropped and the context cleared even when closing the context throws.
		try {
			if (context != null) {
				context.close();
			}
		} finally {
			context = null;
			database.drop();
		}
	}

	protected static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	protected static Object getBean(String name) {
		return context.getBean(name);
	}

	/**
	 * Loads the application context as CodeBeamerContextListener does once the installation is finished.
	 *
	 * @param database the database (existing, maybe empty) the configuration names
	 * @param home the install directory (codebeamer.home); its config/configuration.properties is written
	 */
	public static XmlWebApplicationContext start(TestDatabase database, File home) throws Exception {
		// The home and install directory are set before the configuration is saved, because the
		// save writes config/configuration.properties under the home.
		System.setProperty("codebeamer.home", home.getPath());
		CBPaths.getInstance().setCbInstallDir(home.getPath());
		new CommonSettingInitializer();
		Locale.setDefault(Locale.US);

		DatabaseConfig databaseConfig = new DatabaseConfig();
		databaseConfig.setConnectionURL(database.getUrl());
		databaseConfig.setDriver(InstallerSupport.driverClassNames.get(DatabaseType.mysql));
		databaseConfig.setUsername(TestDatabase.getUser());
		databaseConfig.setPassword(TestDatabase.getPassword());
		// The password is written to the configuration as given, in PLAIN storage.
		databaseConfig.setPasswordStorageType(DatabaseConfig.PasswordStorageType.PLAIN.name());
		new PropertyFileStaticConfigurationManager().save(new StaticConfiguration(databaseConfig));
		Config.setInstallation(new Installation(false));

		// This takes the folder holding the test classes, goes two levels up to the module folder,
		// and resolves src/main/webapp from there. It only holds for a layout like
		// webapp/target/test-classes.
		File webapp = new File(ApplicationContextTestBase.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParentFile().getParentFile().toPath().resolve("src/main/webapp").toFile();
		MockServletContext servletContext = new MockServletContext("file:" + webapp.getPath(), new FileSystemResourceLoader());
		// This is the same /cb that call and SignedInSession put in front of their paths.
		servletContext.setContextPath("/cb");
		CBPaths.getInstance().setCbWebappDir(webapp);

		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setServletContext(servletContext);
		context.setConfigLocation("/WEB-INF/applicationContext.xml");
		// The context is registered as the root web application context before refresh, so beans
		// that look it up through the servlet context find it.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		context.refresh();
		return context;
	}
}
