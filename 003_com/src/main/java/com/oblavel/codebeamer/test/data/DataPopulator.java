/*
 * Loads seed data from an XML document into persistence, optionally after deleting existing
 * projects and users. main reads its flags, then calls init, the optional drops, populate and
 * close in that order. init sets up logging, optionally the Spring context, security and the wiki
 * servlet context. populate registers global BeanUtils converters and maps XML element paths to
 * DTO classes with Digester, and one shared rule sets each object's properties and persists it.
 * The parse runs as a Callable handed to EventMulticaster.silent, and the input stream is closed
 * in every outcome.
 */
package com.oblavel.codebeamer.test.data;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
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
import org.springframework.mock.web.MockServletContext;

/**
 * Populate test environment with initial data.
 */
public class DataPopulator {

	private static final Logger log = Logger.getLogger(DataPopulator.class);
	/**
	 * DAO singletons are fetched once, when the class loads.
	 */
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final UserDao userDao = UserDaoImpl.getInstance();
	private static final DataPopulator instance = new DataPopulator();

	public static DataPopulator getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		boolean dropProjects = false;
		boolean dropUsers = false;
		String path = null;
		// Flags are case-insensitive and may appear anywhere. The first other argument is taken as
		// the data path, and later ones are ignored. For example, "seed.xml -DropUsers more.xml"
		// sets dropUsers and uses "seed.xml".
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-dropprojects")) {
				dropProjects = true;
			} else if (args[i].equalsIgnoreCase("-dropusers")) {
				dropUsers = true;
			} else if (path == null) {
				path = args[i];
			}
		}

		getInstance().init(true);
		if (dropProjects) {
			getInstance().dropProjects();
		}
		if (dropUsers) {
			getInstance().dropUsers();
		}
		// Falls back to the bundled classpath resource. If that resource is missing, the stream is
		// null and populate throws.
		InputStream in = path != null ? new FileInputStream(path) : DataPopulator.class.getResourceAsStream("/com/oblavel/codebeamer/test/data/initial-data.xml");
		// Passing false makes parse errors get logged instead of rethrown, so main still reaches
		// close.
		getInstance().populate(in, false);
		getInstance().close();
	}

	public static void configureTestLog4J() {
		final String LOG4J_PROPERTIES_RESOURCE = "log4j.properties";

		// first let's see if there is a log4j.properties in the classpath
		InputStream propsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(LOG4J_PROPERTIES_RESOURCE);
		Properties props = new Properties();
		boolean configuredFromProperties = false;
		// A failed load can leave props partly filled. Because the flag stays false, the defaults
		// are then put on top of whatever was loaded.
		if (propsStream != null) {
			try {
				props.load(propsStream);
				configuredFromProperties = true;
			} catch (IOException e) {
				// oops, failed to open - then we resort to a default one
				e.printStackTrace(); // in case of this report it
			}
		}

		if (!configuredFromProperties) {
			// not found, resort to simple setup
			props.put("log4j.rootLogger", "INFO, stdout");
			props.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
			props.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
			props.put("log4j.appender.stdout.layout.ConversionPattern", "%-4r %-5p %c %x - %m%n");
		}

		PropertyConfigurator.configure(props);

		if (configuredFromProperties) {
			// Both outcomes are logged at error level, so the message still shows when the root
			// level is set as high as ERROR.
			log.error("Log4j configured from " + LOG4J_PROPERTIES_RESOURCE + " on the classpath.");
	  	} else {
	  		log.error("Can not find " + LOG4J_PROPERTIES_RESOURCE + " on classpath, configured with defaults.");
	  	}
	}

	public void init(boolean initAppCtx) throws Exception {
		configureTestLog4J();
		if (initAppCtx) {
			// initialize application context
			new AbstractCodeBeamerTests() {
			}.getApplicationContext();
		}
		MockServletContext servletCtx = new MockServletContext();
		// Security gets a bare mock context. The wiki gets one from MockObjectFactory, which has
		// the webapp base path and any shared Spring bindings.
		Security.init(servletCtx);
		WikiBootstrap.getInstance().setServletContext(MockObjectFactory.createServletContext());
	}

	public void close() throws Exception {
	}

	/**
	 * Drop existing projects and their associated repositories.
	 */
	public void dropProjects() {
		List projects = projectDao.findAll();
		for (Iterator it = projects.iterator(); it.hasNext();) {
			ProjectDto project = (ProjectDto) it.next();
			projectDao.delete(project.getId());
		}
		// Children of the docs dir are removed, but the docs dir itself is kept.
		File docsDir = new File(CBPaths.getInstance().getRepositoryDir(), "docs");
		if (docsDir.exists()) {
			File[] docsDirChildren = docsDir.listFiles();
			// listFiles returns null on an I/O error, and the loop guards against that.
			for (int i = 0; docsDirChildren != null && i < docsDirChildren.length; i++) {
				Common.rmdir(docsDirChildren[i]);
			}
		}
	}

	/**
	 * Drop existing users.
	 */
	public void dropUsers() {
		List users = userDao.findAll();
		for (Iterator it = users.iterator(); it.hasNext();) {
			UserDto user = (UserDto) it.next();
			// do not delete bond
			if (user.getName().equals("bond")) {
				continue;
			}
			userDao.delete(user);
		}
	}

	/**
	 * Populate test environment with initial data.
	 * @param in the input stream reading initial data from
	 * @param throwException whether a parsing failure is rethrown
	 */
	public void populate(InputStream in, boolean throwException) throws Exception {
		if (in == null) {
			// The check runs before any converter is registered, so a null input changes no global
			// state.
			throw new NullPointerException("InputStream is null");
		}

		Digester digester = new Digester();
		// Validating makes the parser check the document against its declared DTD.
		digester.setValidating(true);

		// register converters
		ConvertUtils.register(new DatePropertyConverter(), Date.class);
		ConvertUtils.register(new EscapedStringConverter(), String.class);
		ConvertUtils.register(new NameToDtoConverter(), ArtifactDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ArtifactCommentDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ForumDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ForumTypeDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ProjectDto.class);
		ConvertUtils.register(new NameToDtoConverter(), RoleDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerChoiceOptionDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerItemDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerTypeDto.class);
		ConvertUtils.register(new NameToDtoConverter(), UserDto.class);
		ConvertUtils.register(new NameToDtoConverter(), NamedDto.class);

		// special rule for setting object's properties and persisting it (transient object will be set to persistent)
		SetPropertiesAndPersistRule setPropertiesAndPersistRule = new SetPropertiesAndPersistRule();
		setPropertiesAndPersistRule.setThrowException(throwException);

		// UserDto
		digester.addObjectCreate("initialData/user", UserDto.class);
		digester.addRule("initialData/user", setPropertiesAndPersistRule);

		// ProjectDto
		digester.addObjectCreate("initialData/project", ProjectDto.class);
		digester.addRule("initialData/project", setPropertiesAndPersistRule);

		// GroupUserRoleDto (project member)
		digester.addObjectCreate("initialData/project/member", GroupUserRoleDto.class);
		digester.addRule("initialData/project/member", setPropertiesAndPersistRule);

		// ArtifactDto
		digester.addObjectCreate("*/artifact", ArtifactDto.class);
		digester.addRule("*/artifact", setPropertiesAndPersistRule);

		// ArtifactCommentDto
		digester.addObjectCreate("*/artifact/artifactComment", ArtifactCommentDto.class);
		digester.addRule("*/artifact/artifactComment", setPropertiesAndPersistRule);

		// WikiPageDto
		digester.addObjectCreate("*/wikiPage", WikiPageDto.class);
		digester.addRule("*/wikiPage", setPropertiesAndPersistRule);

		// WikiPageCommentDto
		digester.addObjectCreate("*/wikiPage/wikiPageComment", WikiPageCommentDto.class);
		digester.addRule("*/wikiPage/wikiPageComment", setPropertiesAndPersistRule);

		// TrackerDto
		digester.addObjectCreate("initialData/project/tracker", TrackerDto.class);
		digester.addRule("initialData/project/tracker", setPropertiesAndPersistRule);

		// TrackerItemDto
		digester.addObjectCreate("initialData/project/tracker/trackerItem", TrackerItemDto.class);
		digester.addRule("initialData/project/tracker/trackerItem", setPropertiesAndPersistRule);

		// TrackerItemCommentDto
		digester.addObjectCreate("initialData/project/tracker/trackerItem/trackerItemComment", TrackerItemCommentDto.class);
		digester.addRule("initialData/project/tracker/trackerItem/trackerItemComment", setPropertiesAndPersistRule);

		// TrackerItemAttachmentDto
		digester.addObjectCreate("initialData/project/tracker/trackerItem/trackerItemAttachment", TrackerItemAttachmentDto.class);
		digester.addRule("initialData/project/tracker/trackerItem/trackerItemAttachment", setPropertiesAndPersistRule);

		// ForumDto
		digester.addObjectCreate("initialData/project/forum", ForumDto.class);
		digester.addRule("initialData/project/forum", setPropertiesAndPersistRule);

		// ForumPostDto
		digester.addObjectCreate("initialData/project/forum/forumPost", ForumPostDto.class);
		digester.addRule("initialData/project/forum/forumPost", setPropertiesAndPersistRule);

		// parse it
		try {
			// Any exception from the parse reaches the catch below.
			EventMulticaster.getInstance().silent(new DigesterRun(digester, in));
		} catch (Exception ex) {
			log.error("Unable to digest data to populate", ex);
			// Without throwException the error is logged and printed, and populate returns
			// normally. Either way the finally block closes the stream.
			if (throwException) {
				throw ex;
			} else {
				ex.printStackTrace();
			}
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
				log.error("Unable to close data to populate input stream", ex);
			}
		}
	}

	/**
	 * Wraps one Digester parse as a Callable<Void>, so it can be handed to
	 * EventMulticaster.silent. It returns null because the type is Void.
	 */
	static class DigesterRun implements Callable<Void> {
		private Digester digester;
		private InputStream input;

		public DigesterRun(Digester digester, InputStream input) {
			this.digester = digester;
			this.input = input;
		}

		@Override
		public Void call() throws Exception {
			digester.parse(input);
			return null;
		}
	}
}
