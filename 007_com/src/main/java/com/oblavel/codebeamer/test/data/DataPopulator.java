package com.oblavel.codebeamer.test.data;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.data.converter.EscapedStringConverter;
import com.oblavel.codebeamer.test.data.converter.NameToDtoConverter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DatePropertyConverter;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockServletContext;

/**
 * The bootstrap class for initializing the whole system with predefined data using
 * an XML file.
 *
 */
public class DataPopulator {
	/** The log for this class. */
	private static final Logger log = Logger.getLogger(DataPopulator.class);

	/** The project DAO to persist projects. */
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

	/** The user DAO to persist users. */
	private static final UserDao userDao = UserDaoImpl.getInstance();

	/** The singleton instance of this class. */
	private static final DataPopulator instance = new DataPopulator();

	/** The Spring application context. */
	private ApplicationContext applicationContext;

	/**
	 * Gets the singleton instance of this class
	 *
	 * @return the singleton instance
	 */
	public static DataPopulator getInstance() {
		return instance;
	}

	/**
	 * The main method of this class. It encapsulates the processing initial data resource
	 * loading and processing.
	 *
	 * @param args the command line arguments: optional -dropprojects and -dropusers flags and the path of the data file
	 *
	 * @throws Exception if an error occurs
	 */
	public static void main(String[] args) throws Exception {
		boolean dropProjects = false;
		boolean dropUsers = false;
		String path = null;

		// The first argument that is not a flag is taken as the data file path; any later ones are
		// ignored.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-dropprojects")) {
				dropProjects = true;
			} else if (args[i].equalsIgnoreCase("-dropusers")) {
				dropUsers = true;
			} else if (path == null) {
				path = args[i];
			}
		}

		// An anonymous subclass is created only to obtain the test application context.
		ApplicationContext ctx = new AbstractCodeBeamerTests() {}.getApplicationContext();

		getInstance().init(ctx);

		// Drops run before populating, so the data file is loaded into the emptied database.
		if (dropProjects) {
			getInstance().dropProjects();
		}

		if (dropUsers) {
			getInstance().dropUsers();
		}

		// With no path given, the bundled initial-data.xml resource on the classpath is used
		// instead.
		InputStream in = (path != null ? new FileInputStream(path) : DataPopulator.class.getResourceAsStream("/com/oblavel/codebeamer/test/data/initial-data.xml"));
		getInstance().populate(in, false);
		getInstance().close();
	}

	/**
	 * Configures Log4j in a way for simple testing.
	 */
	public static void configureTestLog4J() {
		String LOG4J_CONFIG_SYSTEM_PROP = "log4j.configuration";

		// If log4j.configuration is already set, logging is assumed to be configured and is left
		// untouched.
		if (System.getProperty(LOG4J_CONFIG_SYSTEM_PROP) != null) {
			// don't do anything the log4j is already configured!
			log.info("Don't do anything the log4j is already configured!");
				return;
			} else {
				// Setting the property first makes later calls take the early return, so
				// configuration happens at most once per JVM.
				System.setProperty(LOG4J_CONFIG_SYSTEM_PROP, "null");

				String LOG4J_PROPERTIES_RESOURCE = "log4j.properties";

				InputStream propsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(LOG4J_PROPERTIES_RESOURCE);

				Properties props = new Properties();
				boolean configuredFromProperties = false;
				if (propsStream != null) {
					try {
						props.load(propsStream);
						configuredFromProperties = true;
					} catch (IOException error) {
						error.printStackTrace();
					}
				}

				// Falls back to console logging at INFO when the properties file is missing or
				// fails to load.
				if (!configuredFromProperties) {
					props.put("log4j.rootLogger", "INFO, stdout");
					props.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
					props.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
					props.put("log4j.appender.stdout.layout.ConversionPattern", "%-4r %-5p %c %x - %m%n");
				}

				PropertyConfigurator.configure(props);

				// Logged at error level so the message shows whatever threshold the loaded
				// configuration sets.
				if (configuredFromProperties) {
					log.error("Log4j configured from " + LOG4J_PROPERTIES_RESOURCE + " on the classpath.");

				} else {
					log.error("Can not find " + LOG4J_PROPERTIES_RESOURCE + " on classpath, configured with defaults.");
				}
		}
	}

	/**
	 * Sets up the needed objects.
	 *
	 * @param ctx the Spring application context from codeBeamer
	 *
	 * @throws Exception if an error occurs
	 */
	public void init(ApplicationContext ctx) throws Exception {
		configureTestLog4J();

		applicationContext = ctx;

		MockServletContext servletCtx = new MockServletContext();

		Security.init(servletCtx);
		WikiBootstrap.getInstance().setServletContext(MockObjectFactory.createServletContext());
	}

	/**
	 * Closes everything.
	 *
	 * @throws Exception if an error occurs
	 */
	public void close() throws Exception {
		((ConfigurableApplicationContext) applicationContext).close();
	}

	/**
	 * Deletes all projects from the database and file system.
	 */
	public void dropProjects() {
		List projects = projectDao.findAll();
		Iterator it = projects.iterator();

		while  (it.hasNext()) {
			ProjectDto project = (ProjectDto) it.next();

			projectDao.delete(project.getId());
		}
		
		// Project documents live under the repository's docs directory; its children are removed
		// but the directory itself is kept.
		File docsDir = new File(CBPaths.getInstance().getRepositoryDir(), "docs");
		if (docsDir.exists()) {
			File docsDirChildren[] = docsDir.listFiles();
			// listFiles returns null on an I/O error, which ends the loop without deleting
			// anything.
			for (int i = 0; (docsDirChildren != null && i < docsDirChildren.length); i++) {
				Common.rmdir(docsDirChildren[i]);
			}
		}
	}

	/**
	 * Deletes all users from the database except for the user named "bond".
	 */
	public void dropUsers() {
		List users = userDao.findAll();
		Iterator it = users.iterator();

		while  (it.hasNext()) {
			UserDto user = (UserDto) it.next();

			// The user named "bond" is always kept.
			if (user.getName().equals("bond")) {
				continue;
			}

			userDao.delete(user);
		}
	}

	/**
	 * Populates the system with the initial data read from the XML input.
	 *
	 * @param in the input stream containing the initial data to create
	 * @param throwException whether to throw an exception in case of any errors
	 *  
	 * @throws Exception if an error occurs
	 */
	public void populate(InputStream in, boolean throwException) throws Exception {
		if (in == null) {
			throw new NullPointerException("InputStream is null");
		}

		Digester digester = new Digester();

		digester.setValidating(true);

		// apply converters
		ConvertUtils.register(new DatePropertyConverter(), Date.class);
		// Converters are registered globally in ConvertUtils, so they stay in effect for the rest
		// of the JVM, not just this digester.
		ConvertUtils.register(new EscapedStringConverter(), String.class);
		ConvertUtils.register(new NameToDtoConverter(), ArtifactDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ProjectDto.class);
		ConvertUtils.register(new NameToDtoConverter(), RoleDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerChoiceOptionDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerItemDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerTypeDto.class);
		ConvertUtils.register(new NameToDtoConverter(), UserDto.class);
		ConvertUtils.register(new NameToDtoConverter(), NamedDto.class);

		SetPropertiesAndPersistRule setPropertiesAndPersistRule = new SetPropertiesAndPersistRule();

		// The rule is created directly rather than by Spring, so its managers and DAOs must be
		// injected here before parsing.
		ControllerUtils.autoWire(setPropertiesAndPersistRule, applicationContext);

		setPropertiesAndPersistRule.setThrowException(throwException);

		// users
		digester.addObjectCreate("initialData/user", UserDto.class);
		// One rule instance is shared by all patterns; it decides what to persist from the type of
		// the object on the stack.
		digester.addRule("initialData/user", setPropertiesAndPersistRule);

		// projects
		digester.addObjectCreate("initialData/project", ProjectDto.class);
		digester.addRule("initialData/project", setPropertiesAndPersistRule);

		// project members
		digester.addObjectCreate("initialData/project/member", GroupUserRoleDto.class);
		digester.addRule("initialData/project/member", setPropertiesAndPersistRule);

		// Artifact
		digester.addObjectCreate("*/artifact", ArtifactDto.class);
		// The wildcard matches artifacts at any depth, so nested artifacts get their parent from
		// the element directly above.
		digester.addRule("*/artifact", setPropertiesAndPersistRule);

		// WikiPage
		digester.addObjectCreate("*/wikiPage", WikiPageDto.class);
		digester.addRule("*/wikiPage", setPropertiesAndPersistRule);

		// trackers
		digester.addObjectCreate("initialData/project/tracker", TrackerDto.class);
		digester.addRule("initialData/project/tracker", setPropertiesAndPersistRule);

		// tracker items
		digester.addObjectCreate("initialData/project/tracker/trackerItem", TrackerItemDto.class);
		digester.addRule("initialData/project/tracker/trackerItem", setPropertiesAndPersistRule);

		// comments
		digester.addObjectCreate("initialData/project/tracker/trackerItem/trackerItemComment", ArtifactDto.class);
		// Comments and attachments are both created as ArtifactDto; the rule tells them apart by a
		// TrackerItemDto parent.
		digester.addRule("initialData/project/tracker/trackerItem/trackerItemComment", setPropertiesAndPersistRule);

		// attachments
		digester.addObjectCreate("initialData/project/tracker/trackerItem/trackerItemAttachment", ArtifactDto.class);
		digester.addRule("initialData/project/tracker/trackerItem/trackerItemAttachment", setPropertiesAndPersistRule);

		try {
			// run the digester with events silenced
			EventMulticaster.getInstance().silent(new DigesterRun(digester, in));
		} catch (Exception ex) {
			log.error("Unable to digest data to populate", ex);

			if (throwException) {
				throw ex;
			} else {
				// Without throwException the error is only logged and printed, and populate
				// returns normally.
				ex.printStackTrace();
			}
		} finally {
			try {
				// The stream is always closed here, including after a failed parse; callers must
				// not reuse it.
				in.close();
			} catch (Exception ex) {
				log.error("Unable to close data to populate input stream", ex);
			}
		}
	}

	/**
	 * A small helper class to run the digester on the input data.
	 *
	 * 
	 */
	static class DigesterRun implements Callable<Void> {
		/** The digester to use when parsing the input stream. */
		private Digester digester;

		/** The input stream that contains the data to persist. */
		private InputStream input;

		/**
		 * Initializes the new instance.
		 *
		 * @param digester the digester to use when parsing the input
		 * @param input the input data to persist
		 */
		public DigesterRun(Digester digester, InputStream input) {
			this.digester = digester;
			this.input = input;
		}

		/**
		 * Parses the input with the digester, which extracts and persists the data.
		 *
		 * @return the return value is always <code>null</code>
		 * 
		 * @throws Exception if an error occurs during the task
		 */
		public Void call() throws Exception {
			Void retval = null;

			// Parsing drives the rules, which persist each object as its element begins.
			digester.parse(input);

			return retval;
		}
	}
}
