/*
 * Tests the navigation history DAO against the test database, using accounts, projects and DAOs
 * from the persistence test base class. testCrud takes one user's history through create,
 * duplicate create, size-limited reads, truncation, deletion by entity and deletion by user,
 * switching setHistorySize between a small limit and 9999 to see either the capped or the fuller
 * list. testFindRecentlyVisitedEntities records visits through History.add, checks after each
 * visit that the project heads the user's recent projects, then checks the per-type map from
 * findRecentlyVisitedEntities for two users. testFindRecentlyVisitedProjects uses an inner builder
 * that feeds a DAO subclass in-memory entities and minute-spaced visit dates to check newest-first
 * project order.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.NavigationHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NavigationHistoryDaoTests extends AbstractProjectTrackerPersistenceTests {

	/**
	 * Written to only by the builder's visit, to log each history entry it creates.
	 */
	private static final Logger log = Logger.getLogger(NavigationHistoryDaoTests.class);

	/**
	 * A fresh account is used so the user's history starts empty; entity id 5 and type id 6 are
	 * only base values that the size loop below offsets from.
	 */
	public void testCrud() {
		UserDto user = createAccount();

		NavigationHistoryDto history = new NavigationHistoryDto();
		history.setUser(user);

		Integer entityId = new Integer(5);
		Integer entityTypeId = new Integer(6);
		history.setEntityId(entityId);
		history.setEntityTypeId(entityTypeId);

		List<NavigationHistoryDto> userHistory = navigationHistoryDao.findByUserId(user.getId());
		assertNotNull(userHistory);
		assertTrue(userHistory.isEmpty());

		navigationHistoryDao.create(history);
		assertEquals(history, history);

		// Find it
		userHistory = navigationHistoryDao.findByUserId(user.getId());
		assertEquals(1, userHistory.size());

		// Attempt to put item already in History (nothing occurs)
		navigationHistoryDao.create(history);
		userHistory = navigationHistoryDao.findByUserId(user.getId());
		assertEquals(1, userHistory.size());
		// The DAO hands back its own loaded instance, so the entry matches the created one by
		// equality, not by identity.
		assertNotSame(history, userHistory.get(0));
		assertEquals(history, userHistory.get(0));

		// Other Find
		userHistory = navigationHistoryDao.findByUserId(user.getId(), entityTypeId, null);
		assertTrue(userHistory.isEmpty());

		userHistory = navigationHistoryDao.findByUserId(user.getId(), entityTypeId, entityId);
		assertTrue(userHistory.isEmpty());

		// HistorySize
		int historySize = 5;
		// Ten more creates with distinct ids, e.g. i=0 gives entity 6 and type 7, i=9 gives entity
		// 15 and type 16, so none repeats the first entry; eleven rows exist, yet the read returns
		// only historySize of them.
		navigationHistoryDao.setHistorySize(historySize);
		for (int i = 0; i < 10; i++) {
			history.setEntityId(new Integer(entityId.intValue() + i + 1));
			history.setEntityTypeId(new Integer(entityTypeId.intValue() + i + 1));
			navigationHistoryDao.create(history);
		}
		userHistory = navigationHistoryDao.findByUserId(user.getId());
		assertEquals(historySize, userHistory.size());

		// Find "full" history ...
		navigationHistoryDao.setHistorySize(9999);
		List<NavigationHistoryDto> fullUserHistory = navigationHistoryDao.findByUserId(user.getId());
		// With the large limit more than five rows come back, showing the extra rows were stored
		// and only cut off on read.
		assertTrue(fullUserHistory.size() > historySize);

		// Truncating history ...
		navigationHistoryDao.setHistorySize(historySize);
		navigationHistoryDao.truncateByUserId(user.getId());
		navigationHistoryDao.setHistorySize(9999);
		List<NavigationHistoryDto> fullUserHistory2 = navigationHistoryDao.findByUserId(user.getId());
		assertTrue(fullUserHistory2.size() < fullUserHistory.size());

		// Test delete
		if (!fullUserHistory2.isEmpty()) {
			NavigationHistoryDto lastUserHistory = fullUserHistory2.get(0);
			navigationHistoryDao.delete(PersistenceUtils.createSingleItemList(lastUserHistory.getEntityTypeId()),
					PersistenceUtils.createSingleItemList(lastUserHistory.getEntityId()));

			List<NavigationHistoryDto> fullUserHistory3 = navigationHistoryDao.findByUserId(user.getId());
			assertEquals(1, fullUserHistory2.size() - fullUserHistory3.size());
		}

		// Delete and check
		navigationHistoryDao.deleteByUserId(user.getId());
		userHistory = navigationHistoryDao.findByUserId(user.getId());
		assertTrue(userHistory.isEmpty());
	}

	/**
	 * Builds a small artifact tree, test containing docs containing hello.txt and readme, plus two
	 * artifacts created with kinds 6 and 5, then records visits by the project admin and the
	 * customer.
	 */
	public void testFindRecentlyVisitedEntities() {
		UserDto admin = getProjectAdmin();
		UserDto customer = getCustomer();

		ArtifactDto testDir = createDirectory("test", null, getProject(), admin);
		ArtifactDto docsDir = createDirectory("docs", testDir, getProject(), admin);
		ArtifactDto hello = createFile("hello.txt", docsDir, getProject(), admin);
		ArtifactDto readme = createFile("readme", docsDir, getProject(), admin);
		ArtifactDto wiki = createArtifact(6, "testwiki", null, getProject(), admin);
		ArtifactDto report = createArtifact(5, "showbugs", null, getProject(), admin);

		// both project and directory visited by admin
		History.add(admin, 2, getProject().getId(), getProject().getId());
		asssertLastRecentProject(getProject(), admin);
		History.add(admin, 5, docsDir.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), admin);
		// The pause sits between the admin's first type-5 visit (docsDir) and the later ones,
		// keeping docsDir's entry older; with the limit 2 below, the admin's three type-5 visits
		// are expected to come back as only testDir and hello.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore) { }

		History.add(admin, 5, testDir.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), admin);
		History.add(admin, 5, hello.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), admin);
		History.add(admin, 52, wiki.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), admin);
		History.add(admin, 51, report.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), admin);

		// Customer visited a directory and a readme file
		History.add(customer, 5, docsDir.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), customer);
		History.add(customer, 5, readme.getId(), getProject().getId());
		asssertLastRecentProject(getProject(), customer);

		// tracker items tests...
		TrackerDto tracker = getBugTracker();
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setTracker(tracker);
		item.setSubmitter(customer);
		// The item is persisted before its visits so History.add gets a real id; the customer is
		// its submitter and both users visit it.
		trackerItemDao.create(item);

		History.add(admin, 3, tracker.getId(), tracker.getProject().getId());
		asssertLastRecentProject(getProject(), admin);
		History.add(admin, 9, item.getId(), item.getProject().getId());
		asssertLastRecentProject(getProject(), admin);

		History.add(customer, 9, item.getId(), item.getProject().getId());
		asssertLastRecentProject(getProject(), customer);

		List<? extends ReferableDto> hist;

		Map<Integer, List<? extends ReferableDto>> adminHistory =
				navigationHistoryDao.findRecentlyVisitedEntities(admin, getProject().getId(), 2);
		assertEquals(5, adminHistory.size());

		// Any type key outside the listed cases fails the test, and each listed case checks both
		// the entry count and the exact entities under that type.
		for (Map.Entry<Integer, List<? extends ReferableDto>> entry : adminHistory.entrySet()) {
			Integer type = entry.getKey();
			hist = entry.getValue();

			switch (type.intValue()) {
			case 2:
				// project was found for admin
				assertEquals(1, hist.size());
				assertTrue(hist.contains(getProject()));
				break;
			case 5:
				// admin used both the directory and the file
				assertEquals(2, hist.size());
				assertTrue(hist.contains(testDir));
				assertTrue(hist.contains(hello));
				break;
			case 51:
				// admin uses this report
				assertEquals(1, hist.size());
				assertTrue(hist.contains(report));
				break;
			case 52:
				// admin uses this wiki
				assertEquals(1, hist.size());
				assertTrue(hist.contains(wiki));
				break;
			case 3:
				// admin uses this tracker
				assertEquals(1, hist.size());
				assertTrue(hist.contains(tracker));
				break;
			case 9:
				// admin uses this tracker item
				assertEquals(1, hist.size());
				assertTrue(hist.contains(item));
				break;
			default:
				fail("History entry type <" + type + "> not expected");
			}
		}

		// Forum and post tests

		// the first visited post of this thread
		ForumDto forum = TestObjectFactory.createForum();
		forum.setProject(getProject());
		forum.setCreatedBy(getProjectAdmin());
		forumDao.create(forum);
		// We have to grant customer
		Acl.createGroup(forum.getProject().getId(), 4, forum.getId(), null);

		ForumPostDto post = new ForumPostDto();
		post.setForum(forum);
		post.setSubmitter(getCustomer());
		post.setSubject("Opening post to this wonderful forum");
		post.setDescription("I need to emphasize that this is a very important issue.");
		post.setThreadId(new Integer(-1));
		forumPostDao.create(post);

		// The customer's visits fall under four type ids (5, 9, 4 and 11), which is the map size
		// asserted below.
		History.add(customer, 4, forum.getId(), forum.getProject().getId());
		asssertLastRecentProject(getProject(), customer);
		History.add(customer, 11, post.getId(), post.getProject().getId());
		asssertLastRecentProject(getProject(), customer);

		Map<Integer, List<? extends ReferableDto>> custHistory =
				navigationHistoryDao.findRecentlyVisitedEntities(customer, getProject().getId(), 2);
		assertEquals(4, custHistory.size());

		for (Map.Entry<Integer, List<? extends ReferableDto>> entry : custHistory.entrySet()) {
			Integer type = entry.getKey();
			hist = entry.getValue();

			switch (type.intValue()) {
			case 4:
				assertEquals(1, hist.size());
				assertTrue(hist.contains(forum));
				break;
			case 11:
				assertEquals(1, hist.size());
				assertTrue(hist.contains(post));
				break;
			case 5:
				assertEquals(2, hist.size());
				assertTrue(hist.contains(docsDir));
				assertTrue(hist.contains(readme));
				break;
			case 9:
				// customer's tracker item
				assertEquals(1, hist.size());
				assertTrue(hist.contains(item));
				break;
			default:
				fail("History entry type <" + type + "> not expected");
			}
		}
	}

	/**
	 * Fetches up to 10 recent projects for the user and requires the first to equal the test
	 * project; get(0) throws on an empty list, and trimToNull returns null for a blank name, so
	 * empty or whitespace names fail the assertNotNull.
	 */
	private void asssertLastRecentProject(ProjectDto project, UserDto user) {
		List<ProjectDto> recentProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, 10);
		ProjectDto lastProject = recentProjects.get(0);
		assertEquals("findRecentlyVisitedProjects doesn't work", getProject(), lastProject);
		assertNotNull(StringUtils.trimToNull(lastProject.getName()));
		assertEquals(getProject().getName(), lastProject.getName());
	}

	/**
	 * Sets up three projects with one in-memory wiki page each and a DAO whose resolveDtos reads a
	 * local map instead of loading rows, so visits need no stored wiki pages; build must run
	 * before visit because it sets the user, calendar and DAO.
	 */
	class FindRecentlyVisitedProjectsTestBuilder {
		UserDto user;
		ProjectDto projectA, projectB, projectC;
		WikiPageDto wikiHomeOfProjectA, wikiHomeOfProjectB, wikiHomeOfProjectC;
		NavigationHistoryDao testNavigationHistoryDao;
		/**
		 * Keyed by id and holding both projects and wiki pages; an id missing from it resolves to
		 * a null element.
		 */
		private Map<Integer, NamedDto> entities = new HashMap<Integer, NamedDto>();
		/**
		 * Wiki page ids count up from 0 in creation order.
		 */
		private int idgen = 0;
		/**
		 * Starts at build time and moves forward one minute per visit.
		 */
		private Calendar cal;

		public void build() {
			user = getProjectAdmin();
			cal = Calendar.getInstance();

			projectA = createProject("A");
			projectB = createProject("B");
			projectC = createProject("C");

			wikiHomeOfProjectA = createWikiPage(projectA);
			wikiHomeOfProjectB = createWikiPage(projectB);
			wikiHomeOfProjectC = createWikiPage(projectC);
			testNavigationHistoryDao = new NavigationHistoryDaoImpl() {
				@Override
				protected List<? extends NamedDto> resolveDtos(UserDto _user, Integer type, List<Integer> ids) {
					List<NamedDto> result = new ArrayList<NamedDto>();
					for (Integer id : ids) {
						result.add(entities.get(id));
					}
					return result;
				}
			};
			ControllerUtils.autoWire(testNavigationHistoryDao, getApplicationContext());
		}

		Integer nextId() {
			// Post-increment returns the current value first, so the first page gets 0 and the
			// second 1.
			return idgen++;
		}

		private void addEntity(NamedDto identifiable) {
			entities.put(identifiable.getId(), identifiable);
		}

		ProjectDto createProject(String name) {
			ProjectDto project = createProjectAndSetupAcl().getProject();
			garbage.add(project);
			addEntity(project);
			return project;
		}

		private WikiPageDto createWikiPage(ProjectDto project) {
			WikiPageDto wiki = new WikiPageDto();
			wiki.setId(nextId());
			wiki.setName("Wiki page for project " + project.getName());
			wiki.setProject(project);
			addEntity(wiki);
			return wiki;
		}

		/**
		 * Advances the calendar before stamping each entry, so visits made in order A, B, C get
		 * dates one, two and three minutes after build, always strictly increasing; each entry
		 * uses type 5 and the wiki page's project id.
		 */
		public void visit(WikiPageDto wiki) {
			cal.add(Calendar.MINUTE, 1);
			NavigationHistoryDto history = new NavigationHistoryDto();
			history.setUser(user);
			history.setEntityTypeId(5);
			history.setEntityId(wiki.getId());
			history.setDate(cal.getTime());
			history.setProjectId(wiki.getProject().getId());
			log.info("Creating new history entry for:" + wiki + " with date:" + history.getDate());
			testNavigationHistoryDao.create(history);
			garbage.add(history);
		}
	}

	public void testFindRecentlyVisitedProjects() {
		FindRecentlyVisitedProjectsTestBuilder builder = new FindRecentlyVisitedProjectsTestBuilder();
		builder.build();
		builder.visit(builder.wikiHomeOfProjectA);
		builder.visit(builder.wikiHomeOfProjectB);
		builder.visit(builder.wikiHomeOfProjectC);
		List<ProjectDto> recentProjects = builder.testNavigationHistoryDao.findRecentlyVisitedProjects(builder.user,
				100);
		// More than three entries are allowed and only the first three are checked, newest first:
		// C, B, then A.
		assertTrue(recentProjects.size() >= 3);
		assertEquals(builder.projectC, recentProjects.get(0));
		assertEquals(builder.projectB, recentProjects.get(1));
		assertEquals(builder.projectA, recentProjects.get(2));
	}
}
