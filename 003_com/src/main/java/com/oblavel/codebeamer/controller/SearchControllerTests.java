/*
 * Drives the search controller through mock HTTP requests and checks the SearchResults object it
 * puts in the model under "searchResults". Class setup creates five labels owned by the populated
 * user, deletes that user's working sets and rebuilds the whole search index once; class teardown
 * deletes the labels again. Each test method builds POST requests from the parameters filter,
 * searchOn, ownerPattern, createdAtFrom, projIds and advanced, passes them to handleRequest and
 * reads the typed result lists. Date bounds are built with IdentifiableDtoIndexer.dateToString and
 * nextDay, so a creation date is expected to match and the following day is expected to exclude
 * the entity. The controller field is used unchecked, so setController must have run before any
 * request test.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.test.EntityIndexerTester;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Unit test of {@link SearchController}
 */
public class SearchControllerTests extends AbstractControllerTests {

	/**
	 * Used only by the tracker item comment test, which logs the id and summary of each hit before
	 * checking it.
	 */
	private static final Logger logger = Logger.getLogger(SearchControllerTests.class);

	/*
	 * We are going to run this test suite in populated mode
	 */
	private static final boolean populateData = true;

	/**
	 * Static so that the list filled in setUpBeforeClass is seen by testSearchForLabels and
	 * emptied by tearDownAfterClass, whichever instance runs them. Each entry has been persisted,
	 * so getId is non-null and can build the "#id" filter.
	 */
	private static List<LabelDto> labels;

	/**
	 * Stays null until setController is called; every request test calls handleRequest on it
	 * directly.
	 */
	private SearchController controller = null;

	/**
	 * Populates the test data if this test suite runs in populated mode
	 */
	@Override
	protected void populateData() throws Exception {
		// With the constant false the superclass population is skipped; the constant is true here,
		// so the method always delegates.
		if (!populateData) {
			return;
		}
		// Populates the shared entities that the findPopulated... lookups in the tests return.
		super.populateData();
	}

	@Override
	protected void setUpBeforeClass() throws Exception {
		// The superclass setup runs first so the populated user exists before it is looked up and
		// set as label creator.
		super.setUpBeforeClass();
		// The same user is later the logged-in user of every request test, so the labels belong to
		// the user who searches for them.
		UserDto user = findPopulatedUser();
		labels = new ArrayList<LabelDto>();
		// Creates exactly five labels; each is stored through entityLabelDao before it is added,
		// so the list never holds an entity without an id.
		for (int i = 0; i < 5; i++) {
			LabelDto label = TestObjectFactory.createLabel();
			label.setCreatedBy(user);
			entityLabelDao.createLabel(label);
			labels.add(label);
		}
        // Every working set found for the populated user is deleted by id; a null or empty result
        // skips the loop.
        List<WorkingSetDto> workingSets = workingSetDao.findAll(findPopulatedUser());
        if(workingSets!=null&&!workingSets.isEmpty()) {
            for (WorkingSetDto item : workingSets) {
                workingSetDao.delete(item.getId());
            }
        }
		
		// The index is wiped and rebuilt after the labels are created, so they are present when
		// everything is indexed; swapping the order would leave them out of this rebuild.
		EntityIndexerTester indexer = new EntityIndexerTester();
		indexer.deleteAllDocuments();
		indexer.indexAll();
		// Fails the whole class setup if indexing produced no documents, instead of letting each
		// search test fail on its own.
		assertTrue(indexer.numDocs()>0);
	}

	@Override
	protected void tearDownAfterClass() throws Exception {
		// The null check lets teardown run when setup failed before the list was created; clearing
		// the reference afterwards keeps a second teardown from deleting the same ids again.
		if (labels!=null) {
			for (LabelDto label: labels) {
				entityLabelDao.deleteLabel(label.getId());
			}
			labels = null;
		}
		// The superclass teardown runs last, the reverse of the setup order.
		super.tearDownAfterClass();
	}

	/**
	 * Test that we can detect multiple search on targets
	 */
	public void testFormBindingSearchOn() {
		// Binding-only test: each block binds a fresh SearchForm with ServletRequestDataBinder
		// under the name "searchForm" and never calls the controller.
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		// The filter value only has to be present; it is never searched for.
		request.addParameter("filter", TestObjectFactory.createNotExistingPattern("xy123"));
		// A plain searchOn parameter of 1 must come back unchanged from getSearchOn.
		request.addParameter("searchOn", Integer.toString(1));
		SearchForm form  = new SearchForm();
		ServletRequestDataBinder binder = new ServletRequestDataBinder(form, "searchForm");
		binder.bind(request);
		assertEquals(1, form.getSearchOn());
		request = MockObjectFactory.createHttpServletRequest();
		int searchOn = 68;
		request.addParameter("filter", TestObjectFactory.createNotExistingPattern("xyabc"));
		// The value arrives through the searchOnArtifact parameter instead of searchOn and must
		// still be reported by getSearchOn.
		request.addParameter("searchOnArtifact", Integer.toString(searchOn));
		form  = new SearchForm();
		binder = new ServletRequestDataBinder(form, "searchForm");
		binder.bind(request);
		// Compared as hex strings, so a failure prints the bit pattern: 68 is expected as "44".
		assertEquals(Integer.toHexString(searchOn), Integer.toHexString(form.getSearchOn()));
		// No ownerPattern parameter was sent, so the bound property stays null.
		assertNull(form.getOwnerPattern());

		request = MockObjectFactory.createHttpServletRequest();
		request.addParameter("filter", TestObjectFactory.createNotExistingPattern("xyabc"));
		form  = new SearchForm();
		binder = new ServletRequestDataBinder(form, "searchForm");
		binder.bind(request);
		// With only a filter and no searchOn-style parameter, the form must report 63743, hex
		// "f8ff", the same value testSearchAllHits sends explicitly.
		assertEquals(Integer.toHexString(63743), Integer.toHexString(form.getSearchOn()));
		request = MockObjectFactory.createHttpServletRequest();
		String filterPattern = TestObjectFactory.createNotExistingPattern("fpt");
		String ownerPattern = TestObjectFactory.createNotExistingPattern("opt");
		// Five spaces on each side of both values; the assertions below require that binding trims
		// them to the bare patterns.
		request.addParameter("filter", "     "+filterPattern+"     ");
		request.addParameter("ownerPattern", "     "+ownerPattern+"     ");
		form  = new SearchForm();
		binder = new ServletRequestDataBinder(form, "searchForm");
		binder.bind(request);
		assertEquals(filterPattern, form.getFilter());
		assertEquals(ownerPattern, form.getOwnerPattern());
	}

	/**
	 * Tests a POST http request for search form and running the search.
	 */
	public void testSearchForUsers() throws Exception {
		// Runs three user searches as the populated user: by exact name, by a name that matches
		// nothing, and by "#" plus the user id.
		UserDto user = findPopulatedUser();

		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		// One response object is reused for all three requests in this test.
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		// do a search
		request.setMethod("POST");
		request.addParameter("filter", user.getName());
		request.addParameter("searchOn", Integer.toString(1));
		request.addParameter("advanced", "true");
		// The advanced flag is sent on the name and id searches but not on the no-match search.
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<UserDto> users = getSearchResults(mav).getUsers();
		// The populated user's name must match exactly one user, and that user must be equal to
		// the logged-in one.
		assertEquals(1, users.size());
		UserDto foundUser = users.get(0);
		assertEquals(user, foundUser);
		// test with invalid name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		// A pattern from createNotExistingPattern must find no user; the result list may be null
		// or empty, and both are accepted.
		request.addParameter("filter", TestObjectFactory.createNotExistingPattern("usr"));
		request.addParameter("searchOn", Integer.toString(1));
		mav = controller.handleRequest(request, response);
		users = getSearchResults(mav).getUsers();
		assertTrue(users==null || users.isEmpty());
		// test with valid ID
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		// A filter made of "#" followed by an id is the id lookup form every test in this class
		// uses.
		request.addParameter("filter", "#"+user.getId().toString());
		request.addParameter("searchOn", Integer.toString(1));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		users = getSearchResults(mav).getUsers();
		// test if the user search is really working
		int foundById = 0;
		// Counts matching ids instead of checking size, so other users among the hits are allowed
		// but the target may appear only once.
		for (UserDto usr: users) {
			if (user.getId().equals(usr.getId())) {
				foundById++;
			}
		}
		assertEquals(1, foundById);
	}

	/**
	 * Tests label finder functionality
	 */
	public void testSearchForLabels() throws Exception {
		// Mirrors the user test for labels with searchOn 2048: search by name, by a non-existing
		// name and by "#id", all as the populated user.
		UserDto user = findPopulatedUser();
		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		// do a search
		request.setMethod("POST");
		// Uses the first label created in setUpBeforeClass, which exists only while this class
		// runs.
		request.addParameter("filter", labels.get(0).getName());
		request.addParameter("searchOn", Integer.toString(2048));
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<LabelDto> foundLabels = getSearchResults(mav).getLabels();
		assertNotNull(foundLabels);
		// Exactly one hit is required, so the label's name must be unique among the labels the
		// search can see.
		assertEquals(1, foundLabels.size());
		LabelDto foundLabel = foundLabels.get(0);
		assertEquals(labels.get(0), foundLabel);
		// test with invalid name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", TestObjectFactory.createNotExistingPattern("label"));
		request.addParameter("searchOn", Integer.toString(2048));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		foundLabels = getSearchResults(mav).getLabels();
		// Null and empty lists are both accepted as "nothing found".
		assertTrue(foundLabels==null || foundLabels.isEmpty());
		// test with valid ID
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		// The id search must also return exactly one label, whose id is then compared with the
		// created one.
		request.addParameter("filter", "#"+labels.get(0).getId().toString());
		request.addParameter("searchOn", Integer.toString(2048));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		foundLabels = getSearchResults(mav).getLabels();
		assertNotNull(foundLabels);
		assertEquals(1, foundLabels.size());
		//test if the label search is really working
		assertEquals(labels.get(0).getId(), foundLabels.get(0).getId());
	}

	/**
	 * Returns whatever the model holds under "searchResults", or null when the key is missing; the
	 * tests with an unknown owner expect exactly that null.
	 */
	private SearchResults getSearchResults(ModelAndView mav) {
		SearchResults result = (SearchResults) mav.getModel().get("searchResults");
		return result;
	}

	/**
	 * Test project search
	 */
	public void testSearchForProjects() throws Exception {
		// Project search with searchOn 2: by name, by a non-existing name, by "#id", by owner
		// alone, by name plus owner, and by name plus a creation date bound.
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// The project name is reused as the filter in several requests below.
		String name = project.getName();
		// do a search by name pattern
		request.setMethod("POST");
		request.addParameter("filter", name);
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<ProjectDto> projects = getSearchResults(mav).getProjects();
		// The message includes the found list, so a failure shows which extra projects matched.
		assertEquals("Matching projects: "+projects,1, projects.size());
		ProjectDto foundProject = projects.get(0);
		assertEquals(project, foundProject);
		// test with invalid name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", TestObjectFactory.createNotExistingPattern("proj"));
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		projects = getSearchResults(mav).getProjects();
		assertTrue(projects==null||projects.isEmpty());
		// test with valid ID
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", "#"+project.getId().toString());
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		projects = getSearchResults(mav).getProjects();
		assertEquals("Matching projects: "+projects,1, projects.size());
		//test user name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		// Owner only, no filter: only non-emptiness is checked, since the user may own more
		// projects than this one.
		request.addParameter("ownerPattern", user.getName());
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		projects = getSearchResults(mav).getProjects();
		// test if the owner search is really working
		assertFalse(projects.isEmpty());
		//test both name and user name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		// Name plus owner must narrow the hits to exactly one project.
		request.addParameter("filter", name);
		request.addParameter("ownerPattern", user.getName());
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		projects = getSearchResults(mav).getProjects();
		assertEquals(1,projects.size());
		//test created at from
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", name);
		// A lower bound equal to the project's own creation date must still return it, so the
		// bound includes that date at the precision dateToString writes.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(project.getCreatedAt()));
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		projects = getSearchResults(mav).getProjects();
		assertEquals(1,projects.size());
		//test created at from the day after creation
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", name);
		// Moving the bound one day later, from the creation day to the next one, must return no
		// project.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(nextDay(project.getCreatedAt())));
		request.addParameter("searchOn", Integer.toString(2));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		projects = getSearchResults(mav).getProjects();
		assertTrue(projects==null||projects.isEmpty());
	}

	/**
	 * Returns a new Date one calendar day later in the default time zone; adding to DAY_OF_YEAR
	 * also rolls the year, so December 31 becomes January 1.
	 */
	protected Date nextDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		return cal.getTime();
	}

	/**
	 * Test tracker item search
	 */
	public void testSearchForTrackerItems() throws Exception {
		// Tracker item search with searchOn 4, combining name, project restriction, id, submitter
		// id, an unknown owner and creation date bounds.
		UserDto user = findPopulatedUser();
		TrackerItemDto trackerItem = findPopulatedTrackerItem();
		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		String pattern = trackerItem.getName();
		// do a search by pattern
		request.setMethod("POST");
		request.addParameter("filter", pattern);
		// projIds limits the search to the item's own project; the loop below checks that every
		// hit belongs to that project.
		request.addParameter("projIds", trackerItem.getTracker().getProject().getId().toString());
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<TrackerItemDto> items = getSearchResults(mav).getTrackerItems();
		assertFalse(items.isEmpty());
		assertTrue("Didn't find issue: "+trackerItem, items.contains(trackerItem));
		// Each hit's name must contain the pattern as a case-sensitive substring.
		for (TrackerItemDto item: items) {
			assertEquals(trackerItem.getProject(), item.getProject());
			assertTrue(item.getName().contains(pattern));
		}
		assertTrue(items.contains(trackerItem));
		// test with valid ID
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", "#"+trackerItem.getId().toString());
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getTrackerItems();
		assertFalse(items.isEmpty());
		assertTrue("Didn't find issue: "+trackerItem, items.contains(trackerItem));
		//test user name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", trackerItem.getName());
		// For tracker items the owner is given as the submitter's numeric id, not as a user name.
		request.addParameter("ownerPattern", trackerItem.getSubmitter().getId().toString());
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getTrackerItems();
		// test if the tracker item name search is really working
		assertFalse(items.isEmpty());
		assertTrue("Didn't find issue: "+trackerItem, items.contains(trackerItem));
		//test existing name but non-existing user name
		request = MockObjectFactory.createHttpServletRequest(user);
		// A fresh response is created for this request.
		response = MockObjectFactory.createHttpServletResponse();
		request.setMethod("POST");
		request.addParameter("filter", trackerItem.getName());
		// Integer.MAX_VALUE is used as an owner id that no user has; the controller then returns
		// its form view with the binding check at count 1 and no "searchResults" entry, unlike the
		// empty-list result of a search that simply has no hits.
		request.addParameter("ownerPattern", String.valueOf(Integer.MAX_VALUE));
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		assertViewNameAndBinding(mav, mav.getViewName(), controller.getCommandName(), 1);
		assertNull(getSearchResults(mav));
		//test search by create date
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", trackerItem.getName());
		// The item's submission time is the lower bound, so the item itself must still be found.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(trackerItem.getSubmittedAt()));
		request.addParameter("projIds", trackerItem.getTracker().getProject().getId().toString());
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getTrackerItems();
		assertFalse(items.isEmpty());
		//test search by create date for a date in the future
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", trackerItem.getName());
		// A lower bound of tomorrow lies after every item created so far, so no hit is expected.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(nextDay(new Date())));
		request.addParameter("projIds", trackerItem.getTracker().getProject().getId().toString());
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getTrackerItems();
		assertTrue(items==null||items.isEmpty());
	}

	/**
	 * Test tracker item search by comments
	 */
	public void testSearchForTrackerItemComments() throws Exception {
		// Searches comment text with a non-ASCII filter and no advanced flag, first alone and then
		// with the populated user's id as owner and a fixed earliest creation date.
		UserDto user = findPopulatedUser();
		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// do a search by used language term
		request.setMethod("POST");
		// Every hit's summary must contain "@webservice", which ties the hits to the populated
		// items whose comments hold these words.
		request.addParameter("filter", "m\u00FCnchen d\u00FCsseldorf");
		request.addParameter("searchOn", Integer.toString(4));
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<TrackerItemDto> items = getSearchResults(mav).getTrackerItems();
		assertFalse(items.isEmpty());
		for (TrackerItemDto item: items) {
			// Logs each hit before the assertion so a failing item can be identified.
			logger.info("Found item (id: "+item.getId()+") summary: "+item.getName());
			// Found the comment
			assertTrue(item.getName().toLowerCase().indexOf("@webservice")>0);
		}

		// filter by owner and create date
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", "m\u00FCnchen d\u00FCsseldorf");
		request.addParameter("searchOn", Integer.toString(4));
		// The owner is given as the user id, as in the other tracker item owner filters.
		request.addParameter("ownerPattern", findPopulatedUser().getId().toString());
		request.addParameter("createdAtFrom", "2007-10-01");
		mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		items = getSearchResults(mav).getTrackerItems();
		assertFalse(items.isEmpty());
	}

	/**
	 * Test tracker item search by attachments
	 */
	public void testSearchForTrackerItemAttachments() throws Exception {
		// Checks that attachment text is searched in the default mode but not by the advanced
		// tracker item search.
		UserDto user = findPopulatedUser();
		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// do a search by used language term
		request.setMethod("POST");
		// Without the advanced flag this phrase must find at least one tracker item.
		String descriptionPattern = "word document as an attachment";
		request.addParameter("filter", descriptionPattern);
		request.addParameter("searchOn", Integer.toString(4));
		ModelAndView mav = controller.handleRequest(request, response);
		List<TrackerItemDto> items = getSearchResults(mav).getTrackerItems();
		assertFalse(items.isEmpty());

		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();

		// search by pattern in the first defined tracker item description
		// and make sure it does not return attachment entries.
		String bodyPattern = "Vögel";

		request.setMethod("POST");
		// The same searchOn 4 with advanced set to true must find nothing for the description
		// pattern.
		request.addParameter("filter", bodyPattern);
		request.addParameter("searchOn", Integer.toString(4));
		request.addParameter("advanced", Boolean.TRUE.toString());
		mav = controller.handleRequest(request, response);
		List<TrackerItemDto> foundItems = getSearchResults(mav).getTrackerItems();
		// The ids are collected only to put them in the failure message.
		List<Integer> foundIds = PersistenceUtils.grabIds(foundItems);
		assertTrue("Found tracker item ids:"+foundIds.toString(), foundItems==null || foundItems.isEmpty());

		// do a search by used language term
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();
		request.setMethod("POST");
		request.addParameter("filter", bodyPattern);
		// Repeats the pattern search with searchOn 12 and no advanced flag.
		request.addParameter("searchOn", Integer.toString(12));
		mav = controller.handleRequest(request, response);
		for (TrackerItemDto item: items) {
			// do not find the attachment
			assertTrue(item.getName().toLowerCase().indexOf("@webservice")>0);
		}
	}

	/**
	 * Test document search
	 */
	public void testSearchForArtifacts() throws Exception {
		// Document search with searchOn 64, restricted to the artifact's project, then by "#id",
		// by owner id, by an unknown owner and by a later creation date.
		UserDto user = findPopulatedUser();
		ArtifactDto artifact = findPopulatedArtifact();
		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", artifact.getName());
		// Restricts the search to the artifact's project; every hit must be in that project.
		request.addParameter("projIds", artifact.getProject().getId().toString());
		request.addParameter("searchOn", Integer.toString(64));
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<ArtifactDto> items = getSearchResults(mav).getDocuments();
		assertFalse(items.isEmpty());
		// Each hit must have exactly the artifact's name, a stricter check than the substring test
		// used for tracker items.
		for (ArtifactDto doc: items) {
			assertEquals(artifact.getProject(), doc.getProject());
			assertEquals(artifact.getName(), doc.getName());
		}
		// test with valid ID
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", "#"+artifact.getId().toString());
		request.addParameter("searchOn", Integer.toString(64));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getDocuments();
		assertFalse(items.isEmpty());
		assertTrue("Didn't find artifact: "+artifact, items.contains(artifact));
		//test user name
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", artifact.getName());
		// The owner filter takes the artifact owner's id as a string.
		request.addParameter("ownerPattern", artifact.getOwner().getId().toString());
		request.addParameter("searchOn", Integer.toString(64));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getDocuments();
		// test if the artifact owner search is really working
		assertFalse(items.isEmpty());
		assertTrue("Didn't find artifact: "+artifact, items.contains(artifact));
		//test existing name but non-existing user name
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();
		request.setMethod("POST");
		request.addParameter("filter", artifact.getName());
		// As with tracker items, an owner id no user has must yield the form view and no results
		// in the model.
		request.addParameter("ownerPattern", String.valueOf(Integer.MAX_VALUE));
		request.addParameter("searchOn", Integer.toString(64));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		assertViewNameAndBinding(mav, mav.getViewName(), controller.getCommandName(), 1);
		assertNull(getSearchResults(mav));
		//test search by create date
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", artifact.getName());
		// A bound one day after the artifact's creation must exclude it within its project.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(nextDay(artifact.getCreatedAt())));
		request.addParameter("projIds", artifact.getProject().getId().toString());
		request.addParameter("searchOn", Integer.toString(64));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getDocuments();
		assertTrue(items==null||items.isEmpty());
	}

	/**
	 * Test search for personal wiki page
	 */
	public void testSearchForPersonalWikiPage() throws Exception {
		// Looks up the populated user's personal wiki page through the document result list, with
		// searchOn 65.
		UserDto user = findPopulatedUser();
		WikiPageDto wikiPage = findPopulatedPersonalWikiPage();
		// Reindexes the artifacts on top of the class-level full index before searching for the
		// wiki page.
		EntityIndexerTester indexer = new EntityIndexerTester();
		// now index the artifacts
		indexer.indexArtifacts();
		// create search parameters for searching document
		String searchOn = Integer.toString(65);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		// do a search
		request.setMethod("POST");
		request.addParameter("filter", wikiPage.getName());
		request.addParameter("searchOn", searchOn);
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<ArtifactDto> items = getSearchResults(mav).getDocuments();
		// The message carries the page's name, id, deleted and readable flags, so a miss can be
		// traced to a page that is hidden or unreadable.
		String msg = "No hit for wiki-page: "+wikiPage.getName()+", id: "+wikiPage.getId()+", deleted: "+wikiPage.isDeleted()+" readable: "+wikiPage.isReadable();
		assertFalse(msg, items.isEmpty());
		// The wiki page is looked for in the list from getDocuments, so this relies on its equals
		// matching the returned entry.
		assertTrue(msg, items.contains(wikiPage));
		// now do search by page id
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", "#"+wikiPage.getId().toString());
		request.addParameter("searchOn", searchOn);
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getDocuments();
		assertTrue(msg, items.contains(wikiPage));
		//test search by create date
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		request.addParameter("filter", wikiPage.getName());
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(nextDay(wikiPage.getCreatedAt())));
		request.addParameter("searchOn", searchOn);
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		items = getSearchResults(mav).getDocuments();
		// A creation bound one day after the page was created must remove it from the results.
		assertTrue(items==null||items.isEmpty());
	}

	/**
	 * Test forum search
	 */
	public void testSearchForForumPosts() throws Exception {
		UserDto user = findPopulatedUser();
		// Lowercase pattern; subjects are lowercased before being compared with it.
		String openGermanPattern = "öffnen";

		// login as a user
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", openGermanPattern);
		request.addParameter("searchOn", Integer.toString(16));
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<ForumPostDto> items = getSearchResults(mav).getForumPosts();
		assertNotNull(items);
		assertFalse(items.isEmpty());
		// Remembers the submission time of the first hit and uses it as the date bound in the next
		// two requests.
		Date submittedAt = null;
		for (ForumPostDto post: items) {
			if (submittedAt==null) {
				submittedAt = post.getSubmittedAt();
			}
			// Every hit's lowercased subject must contain the pattern.
			assertTrue(post.getSubject().toLowerCase().indexOf(openGermanPattern)!=-1);
		}
		// now search it by author
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", openGermanPattern);
		request.addParameter("ownerPattern", user.getName());
		// Author plus the first hit's submission time must still find posts, so that bound
		// includes the post.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(submittedAt));
		request.addParameter("searchOn", Integer.toString(16));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		List<ForumPostDto> posts = getSearchResults(mav).getForumPosts();
		assertFalse(posts.isEmpty());
		// now search with a creation date after the post
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", openGermanPattern);
		request.addParameter("ownerPattern", user.getName());
		// The next day as lower bound must exclude every post.
		request.addParameter("createdAtFrom", IdentifiableDtoIndexer.dateToString(nextDay(submittedAt)));
		request.addParameter("searchOn", Integer.toString(16));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		posts = getSearchResults(mav).getForumPosts();
		assertTrue(posts==null||posts.isEmpty());
		// search by text in the first defined forum post
		// and make sure it do not return forum posts entries
		// containing attachment with matching term
		String attachmentPattern = "yellow cell";

		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		// With searchOn 16 and advanced set, the attachment phrase must find no post.
		request.addParameter("filter", "yellow cell");
		request.addParameter("searchOn", Integer.toString(16));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		posts = getSearchResults(mav).getForumPosts();
		assertTrue(posts==null || posts.isEmpty());
		// now search attachments
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", "yellow cell");
		// Repeats the attachment phrase with searchOn 48 and only checks that a view name comes
		// back.
		request.addParameter("searchOn", Integer.toString(48));
		request.addParameter("advanced", "true");
		mav = controller.handleRequest(request, response);
		assertNotNull(mav.getViewName());
		for (ForumPostDto post: items) {
			assertTrue(post.getSubject().toLowerCase().indexOf(openGermanPattern)!=-1);
		}
	}

	/**
	 * Test advanced search capabilities of all options
	 */
	public void testSearchAllHits() throws Exception {
		// Sends searchOn 63743, the value the form reports when no searchOn is given, and checks
		// that the combined hit list agrees with the per-type counts.
		UserDto user = findPopulatedUser();
		// login
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// search for all
		String descriptionPattern = "bond";
		request.setMethod("POST");
		request.addParameter("filter", descriptionPattern);
		// The value is passed in decimal; 63743 is "f8ff" in hex, as asserted in the binding test.
		request.addParameter("searchOn", Integer.toString(63743));
		request.addParameter("advanced", "true");
		ModelAndView mav = controller.handleRequest(request, response);
		SearchResults results = getSearchResults(mav);
		assertNotNull(results);
		// getAllHits must not be empty, so at least one entity type matched "bond".
		List<BaseDto> items = results.getAllHits();
		assertFalse(items.isEmpty());
		// Adds the ten per-type counts; for example 2 documents plus 3 tracker items and zero
		// elsewhere gives 5, which getMatches must also report.
		int size = results.getDocumentCount() + results.getBuildCount() + results.getForumPostCount() + results.getLabelCount()
				+ results.getProjectCount() + results.getSourceCommitCount() + results.getSourceFileCount() + results.getSymbolCount()
				+ results.getTrackerItemCount() + results.getUserCount();
		// make sure the search result matches the count
		assertEquals(results.getMatches(), size);
	}

	/**
	 * Sets current controller
	 *
	 * @param controller
	 */
	public void setController(SearchController controller) {
		// Must be called before any request test; nothing in this class assigns the field
		// otherwise.
		this.controller = controller;
	}
}
