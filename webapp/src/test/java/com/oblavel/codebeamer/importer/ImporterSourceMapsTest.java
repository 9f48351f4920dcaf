package com.oblavel.codebeamer.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.oblavel.codebeamer.importer.bugzilla.Importer;
import com.oblavel.codebeamer.importer.bugzilla.dao.BugzillaDaoImpl;
import com.oblavel.codebeamer.importer.bugzilla.dao.QueryIdProvider;
import com.oblavel.codebeamer.importer.mantis.MantisDao;
import com.oblavel.codebeamer.importer.mantis.MantisImporter;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestDatabase;

/**
 * The legacy importers read their source databases (the stand-ins stubs/sql/bugzilla-source.sql and
 * mantis-source.sql on MariaDB) through their own MyBatis configurations, pointed at scratch databases.
 */
public class ImporterSourceMapsTest {

	private static TestDatabase bugzilla;
	private static TestDatabase mantis;

	@BeforeAll
	public static void loadSources() throws Exception {
		bugzilla = load(new TestDatabase().create(), "bugzilla-source.sql");
		mantis = load(new TestDatabase(new TestDatabase().getName() + "m").create(), "mantis-source.sql");
	}

	@AfterAll
	public static void dropSources() throws Exception {
		bugzilla.drop();
		mantis.drop();
	}

	static TestDatabase load(TestDatabase db, String script) throws Exception {
		String sql = new String(Files.readAllBytes(Paths.get("..", "stubs", "sql", script)), StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection(db.getUrl(), TestDatabase.getUser(), TestDatabase.getPassword());
				Statement s = c.createStatement()) {
			for (String command : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
				if (!command.trim().isEmpty()) {
					s.execute(command);
				}
			}
		}
		return db;
	}

	private static SqlSession open(String resource, Class<?> base, String charset, String prefix, TestDatabase db) throws Exception {
		Properties settings = new Properties();
		settings.setProperty(prefix + ".url", db.getUrl());
		settings.setProperty(prefix + ".username", TestDatabase.getUser());
		settings.setProperty(prefix + ".password", TestDatabase.getPassword());
		return new SqlSessionFactoryBuilder().build(new InputStreamReader(base.getResourceAsStream(resource), charset), settings).openSession();
	}

	/** The importer on the session of /mybatis-config.xml, pointed at the scratch database. */
	private static class SourceImporter extends Importer {
		private final SqlSession session;
		private final QueryIdProvider queryIdProvider;

		SourceImporter(SqlSession session) {
			this.session = session;
			this.queryIdProvider = new QueryIdProvider(this);
		}

		@Override
		public SqlSession getSqlSession() {
			return session;
		}

		@Override
		public QueryIdProvider getQueryIdProvider() {
			return queryIdProvider;
		}
	}

	@Test
	public void bugzillaBugsBecomeTrackerItems() throws Exception {
		try (SqlSession session = open("/mybatis-config.xml", Importer.class, "UTF-8", "bugzilla", bugzilla)) {
			SourceImporter importer = new SourceImporter(session);
			List<UserDto> users = BugzillaDaoImpl.getInstance().findAllUsers(importer);
			assertEquals("ann.smith@example.org/Ann Smith/activated, bob@example.org/R. Bob Jones/activated, old.user@example.org/Old User/disabled",
					users.stream().map(u -> u.getName() + "/" + u.getFirstName() + "/" + u.getStatus()).reduce((a, b) -> a + ", " + b).get());
			for (UserDto user : users) {
				importer.getUsersMap().put(user.getName(), user);
			}

			ProjectDto product = new ProjectDto();
			product.setName("Widgets");
			assertEquals(List.of("Engine", "User interface"), BugzillaDaoImpl.getInstance().findAllCategories(importer, product));
			TrackerDto tracker = new TrackerDto();
			tracker.setProject(product);
			List<TrackerItemDto> items = BugzillaDaoImpl.getInstance().findAllBugsData(importer, tracker);

			assertEquals(3, items.size());
			TrackerItemDto first = items.get(0);
			assertEquals("Engine stops when cold", first.getName());
			assertEquals("1", Importer.getBugzillaId(first));
			assertEquals(Integer.valueOf(1), first.getPriority());
			assertEquals("ann.smith@example.org", first.getSubmitter().getName());
			assertEquals("bob@example.org", ((UserDto) first.getAssignedTo().get(0)).getName());
			assertEquals(2, BugzillaDaoImpl.getInstance().findAllCommentsForBug(importer, "1").size());
			assertEquals(1, BugzillaDaoImpl.getInstance().findAllAttachmentsForBug(importer, "1").size());
		}
	}

	@Test
	public void resolvedBugKeepsItsComponentAndResolution() throws Exception {
		try (SqlSession session = open("/mybatis-config.xml", Importer.class, "UTF-8", "bugzilla", bugzilla)) {
			SourceImporter importer = new SourceImporter(session);
			ProjectDto product = new ProjectDto();
			product.setName("Widgets");
			TrackerDto tracker = new TrackerDto();
			tracker.setProject(product);
			TrackerChoiceOptionDto userInterface = new TrackerChoiceOptionDto(tracker, Integer.valueOf(13), Integer.valueOf(2), "User interface");
			TrackerChoiceOptionDto fixed = new TrackerChoiceOptionDto(tracker, Integer.valueOf(15), Integer.valueOf(1), "FIXED");
			importer.getCategoriesMap().put("user interface", userInterface);
			importer.getResolutionsMap().put("fixed", fixed);

			// bug 2: component "User interface", resolved as FIXED
			TrackerItemDto resolved = (TrackerItemDto) BugzillaDaoImpl.getInstance().findAllBugsData(importer, tracker).get(1);
			assertEquals(List.of(userInterface), resolved.getCategories());
			assertEquals(List.of(fixed), resolved.getResolutions());
		}
	}

	@Test
	public void mantisBugsCarryTheirSourceValues() throws Exception {
		try (SqlSession session = open("mantis-sqlmap.xml", MantisImporter.class, "ISO-8859-1", "mantis", mantis)) {
			MantisDao dao = new MantisDao(session);
			List<TrackerItemDto> bugs = dao.findProjectBugs(dao.findAllProjects().get(0).getId());

			assertEquals(3, bugs.size());
			TrackerItemDto first = bugs.get(0);
			assertEquals("Gadget overheats", first.getName());
			assertEquals(Integer.valueOf(1), first.getSubmitter().getId());
			assertEquals(Integer.valueOf(40), first.getNamedPriority().getId());
			assertEquals("Hardware", first.getCategories().get(0).getName());
			assertEquals(Integer.valueOf(2), first.getAssignedTo().get(0).getId());
			// a bug without handler has nobody assigned
			assertEquals(0, bugs.get(1).getAssignedTo().size());

			List<TrackerItemRevisionDto> history = dao.findBugHistory(2);
			assertEquals(1, history.size());
			assertEquals(2, history.get(0).getChanges().size());
			assertEquals(List.of("Linux"), dao.findProjectFieldChoices(1, "os"));
			assertNull(dao.findAllUsers().get(1).getFirstName());
		}
	}
}
