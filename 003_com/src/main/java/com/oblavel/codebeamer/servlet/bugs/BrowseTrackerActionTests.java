/*
 * Tests BrowseTrackerAction against a bug tracker that is seeded once per test class.
 * setUpBeforeClass creates four items and stores per-user tracker statistics for the project admin
 * and the customer in a static map. Each test first asserts the expected counts from those
 * statistics. It then runs the action as that user through executeAction and requires the returned
 * item list to match the same count. executeAction passes tracker_id, checks for a "success"
 * forward and reads the "items" request attribute that the action fills.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectTrackerPersistenceTests;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.EntityIndexer;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.struts.action.ActionForward;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests for {@link BrowseTrackerAction}.
 *
 */
public class BrowseTrackerActionTests extends AbstractProjectTrackerPersistenceTests {
	/**
	 * Filled once in setUpBeforeClass and only read by the tests; lookups use the user objects
	 * returned by getProjectAdmin and getCustomer, so those must equal the keys stored here.
	 */
	private static Map<UserDto, TrackerStatsDto> bugTrackerStatsByUser = new HashMap<UserDto, TrackerStatsDto>(4);
	

	@Override
	protected void setUpBeforeClass() throws Exception {
		// The superclass setup must run first, because it provides the project, bug tracker, users
		// and DAOs used below.
		super.setUpBeforeClass();
		
		// Every item comes from prepateItem, so it is in the bug tracker and submitted by the
		// project admin unless changed afterwards.
		TrackerItemDto parentItem = prepateItem();
		trackerItemDao.create(parentItem);
		
		TrackerItemDto subItem = prepateItem();
		// The sub-item hangs under the parent item and is one of the two items assigned to the
		// project admin.
		subItem.setParent(parentItem);
		subItem.setAssignedTo(PersistenceUtils.createSingleItemList(getProjectAdmin()));
		trackerItemDao.create(subItem);
		
		TrackerItemDto closedItem = prepateItem();
		// The one closed item: the admin's statistics are later asserted as 4 items in total, 1
		// closed and 3 open.
		closedItem.setStatus(new NamedDto(6, "Closed"));
		trackerItemDao.create(closedItem);
		
		TrackerItemDto customerItem = prepateItem();
		// The customer submits this item, and it is assigned to the project admin; the customer's
		// statistics count only this one item.
		customerItem.setSubmitter(getCustomer());
		customerItem.setAssignedTo(PersistenceUtils.createSingleItemList(getProjectAdmin()));
		trackerItemDao.create(customerItem);
		
		// The statistics cover a single tracker id, so exactly one entry is expected and the loop
		// stores just that entry under the admin.
		List<TrackerStatsDto> stats = trackerManager.getTrackerItemStatsByTracker(getProjectAdmin(), getProject(), PersistenceUtils.createSingleItemList(getBugTracker().getId()), 
				false);
		assertTrue(stats != null && stats.size() == 1);
		for (TrackerStatsDto stat : stats) {
			bugTrackerStatsByUser.put(getProjectAdmin(), stat);
		}
		
		stats = trackerManager.getTrackerItemStatsByTracker(getCustomer(), getProject(), PersistenceUtils.createSingleItemList(getBugTracker().getId()), 
				false);
		assertTrue(stats != null && stats.size() == 1);
		for (TrackerStatsDto stat : stats) {
			bugTrackerStatsByUser.put(getCustomer(), stat);
		}
	}
	
	/**
	 * The admin has 2 assigned items (the sub-item and the customer's item) and the customer has
	 * 0; the filtered browse must list the same numbers.
	 */
	public void testAssignedToUser() throws Exception {
		int assignedToProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getAssignedToUser();
		assertEquals(2, assignedToProjectAdmin);
		
		executeAssignedToUser(getProjectAdmin(), assignedToProjectAdmin);
		
		int assignedToCustomer = bugTrackerStatsByUser.get(getCustomer()).getAssignedToUser();
		assertEquals(0, assignedToCustomer);

		executeAssignedToUser(getCustomer(), assignedToCustomer);
	}
	
	/**
	 * Sets the onlyAssignedToUser request flag and checks that each listed item has the user as
	 * its first assignee; with 0 expected the loop checks nothing.
	 */
	private void executeAssignedToUser(UserDto user, int expectedItems) throws Exception {
		final MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		final MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		TrackerBrowseForm form = new TrackerBrowseForm();
		form.setTracker_id(getBugTracker().getId().toString());
		request.addParameter("onlyAssignedToUser", Boolean.TRUE.toString());
		
		PaginatedDtoList<TrackerItemDto> items = executeAction(request, response, form);
		assertEquals(expectedItems, items.getList().size());
		for (TrackerItemDto item : items.getList()) {
			List<UserDto> users = item.getAssignedTo();
			assertEquals(user, users.get(0));
		}
	}
	
	/**
	 * Expected submitted counts are 2 for the admin and 1 for the customer; the browse filtered by
	 * submitter must list the same number of items.
	 */
	public void testSubmittedByUser() throws Exception {
		int submittedByProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getSubmittedByUser();
		assertEquals(2, submittedByProjectAdmin);
		executeSubmittedByUser(getProjectAdmin(), submittedByProjectAdmin);
		
		int submittedByCustomer = bugTrackerStatsByUser.get(getCustomer()).getSubmittedByUser();
		assertEquals(1, submittedByCustomer);
		executeSubmittedByUser(getCustomer(), submittedByCustomer);
	}
	
	private void executeSubmittedByUser(UserDto user, int expectedItems) throws Exception {
		final MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		final MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		TrackerBrowseForm form = new TrackerBrowseForm();
		form.setTracker_id(getBugTracker().getId().toString());
		request.addParameter("onlySubmittedByUser", Boolean.TRUE.toString());
		
		PaginatedDtoList<TrackerItemDto> items = executeAction(request, response, form);
		assertEquals(expectedItems, items.getList().size());
		for (TrackerItemDto item : items.getList()) {
			assertEquals(user, item.getSubmitter());
		}
	}
	
	/**
	 * A plain browse with no filter parameter is expected to list only open items: 3 of the
	 * admin's 4 items and the customer's single item.
	 */
	public void testAll() throws Exception {
		
		int allForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getAllItems();
		assertEquals(4, allForProjectAdmin);
		assertEquals(1, bugTrackerStatsByUser.get(getProjectAdmin()).getClosedBugs().intValue());
		
		int allOpenForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getOpenItems();
		assertEquals(3, allOpenForProjectAdmin);
		executeAllOpenForUser(getProjectAdmin(), allOpenForProjectAdmin);
		
		assertEquals(0, bugTrackerStatsByUser.get(getCustomer()).getClosedBugs().intValue());
		int allOpenForCustomer = bugTrackerStatsByUser.get(getCustomer()).getOpenItems();
		assertEquals(1, allOpenForCustomer);
		executeAllOpenForUser(getCustomer(), allOpenForCustomer);
	}
	
	/**
	 * No filter parameter is set, so the count check plus the not-closed check on every item show
	 * that the default listing leaves out closed items.
	 */
	private void executeAllOpenForUser(UserDto user, int expectedItems) throws Exception {
		final MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		final MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		TrackerBrowseForm form = new TrackerBrowseForm();
		form.setTracker_id(getBugTracker().getId().toString());
		
		PaginatedDtoList<TrackerItemDto> items = executeAction(request, response, form);
		assertEquals(expectedItems, items.getList().size());
		for (TrackerItemDto item : items.getList()) {
			assertFalse(item.isClosed());
		}
	}
	
	public void testAllItemsView() throws Exception {
		int allForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getAllItems();
		assertEquals(4, allForProjectAdmin);
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_ALL_ITEMS, allForProjectAdmin);
		
		int allForCustomer = bugTrackerStatsByUser.get(getCustomer()).getAllItems();
		assertEquals(1, allForCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_ALL_ITEMS, allForCustomer);
	}
	
	/**
	 * With the advanced view and a view_id parameter, one of the predefined TrackerViewManager
	 * views is chosen; the listed items are returned, although the callers only rely on the count
	 * assertion.
	 */
	private List<TrackerItemDto> executeItemsView(UserDto user, Integer viewId, int expectedItems) throws Exception {
		final MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		final MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("view_id", String.valueOf(viewId));
		
		TrackerBrowseForm form = new TrackerBrowseForm();
		form.setTracker_id(getBugTracker().getId().toString());
		form.setAdvancedView(true);
		PaginatedDtoList<TrackerItemDto> items = executeAction(request, response, form);
		assertEquals(expectedItems, items.getList().size());
		
		return items.getList();
	}
	
	public void testOpenItemsView() throws Exception {
		int allOpenForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getOpenItems();
		assertEquals(3, allOpenForProjectAdmin);
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_OPEN, allOpenForProjectAdmin);
		
		int allOpenForCustomer = bugTrackerStatsByUser.get(getCustomer()).getOpenItems();
		assertEquals(1, allOpenForCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_OPEN, allOpenForCustomer);
	}
	
	public void testAssignedToMeView() throws Exception {
		int allAssignedToProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getAssignedToUser();
		assertEquals(2, allAssignedToProjectAdmin);
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_ASSIGNED_TO_ME, allAssignedToProjectAdmin);
		
		int allAssignedToCustomer = bugTrackerStatsByUser.get(getCustomer()).getAssignedToUser();
		assertEquals(0, allAssignedToCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_ASSIGNED_TO_ME, allAssignedToCustomer);
	}
	
	public void testSubmittedByMeView() throws Exception {
		int allSubmittedByProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getSubmittedByUser();
		assertEquals(2, allSubmittedByProjectAdmin);
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_SUBMITTED_BY_ME, allSubmittedByProjectAdmin);
		
		int allSubmittedByCustomer = bugTrackerStatsByUser.get(getCustomer()).getSubmittedByUser();
		assertEquals(1, allSubmittedByCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_SUBMITTED_BY_ME, allSubmittedByCustomer);
	}
	
	/**
	 * No item is expected in the resolved-recently view for either user.
	 */
	public void testResolvedRecentlyView() throws Exception {
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_RESOLVED_RECENTLY, 0);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_RESOLVED_RECENTLY, 0);
	}

	/**
	 * This view, like the most-important and updated-recently views below, is expected to show
	 * exactly the user's open items: 3 for the admin and 1 for the customer.
	 */
	public void testSubmittedRecentlyView() throws Exception {
		int allOpenForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getOpenItems();
		assertEquals(3, allOpenForProjectAdmin);
		
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_SUBMITTED_RECENTLY, allOpenForProjectAdmin);
		
		int allOpenForCustomer = bugTrackerStatsByUser.get(getCustomer()).getOpenItems();
		assertEquals(1, allOpenForCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_SUBMITTED_RECENTLY, allOpenForCustomer);
	}
	
	public void testMostImportantView() throws Exception {
		int allOpenForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getOpenItems();
		assertEquals(3, allOpenForProjectAdmin);
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_MOST_IMPORTANT, allOpenForProjectAdmin);
		
		int allOpenForCustomer = bugTrackerStatsByUser.get(getCustomer()).getOpenItems();
		assertEquals(1, allOpenForCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_MOST_IMPORTANT, allOpenForCustomer);
	}
	
	public void testUpdatedRecentlyView() throws Exception {
		int allOpenForProjectAdmin = bugTrackerStatsByUser.get(getProjectAdmin()).getOpenItems();
		assertEquals(3, allOpenForProjectAdmin);
		executeItemsView(getProjectAdmin(), TrackerViewManager.ATV_UPDATED_RECENTLY, allOpenForProjectAdmin);
		
		int allOpenForCustomer = bugTrackerStatsByUser.get(getCustomer()).getOpenItems();
		assertEquals(1, allOpenForCustomer);
		executeItemsView(getCustomer(), TrackerViewManager.ATV_UPDATED_RECENTLY, allOpenForCustomer);
	}
	
	public void testFilteredView() throws Exception {
		// The 2000 is only the initial capacity; 450 clones are added.
		final List<TrackerItemDto> bulkItems = new ArrayList<TrackerItemDto>(2000);
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
		
		final int bulkSize = 450;
		for (int i = 0; i < bulkSize; i++) {
			// Each clone shares the tracker and submitter and gets a distinct random name that
			// contains "filter", so each one can match the text filter below.
			final TrackerItemDto bulkItem = item.clone();
			bulkItem.setName("Test item filter " + TestObjectFactory.getRandomString());
			bulkItems.add(bulkItem);
		}
		trackerItemDao.create(bulkItems);
		
		final MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		final MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		
		// The new items are indexed before the browse, so the trackerFilter text search can find
		// them.
		new TestIndexer(request.getServletContext()).indexTrackerItems();
		
		request.setParameter("view_id", String.valueOf(TrackerViewManager.ATV_ALL_ITEMS));
		TrackerBrowseForm form = new TrackerBrowseForm();
		form.setTracker_id(getBugTracker().getId().toString());
		form.setTrackerFilter("filter");
		form.setAdvancedView(true);
		PaginatedDtoList<TrackerItemDto> items = executeAction(request, response, form);
		// getFullListSize counts all matches, not just the current page; the page itself may hold
		// fewer than 450 items.
		assertEquals(bulkSize, items.getFullListSize()); 
	}
	
	/**
	 * The tracker id is sent both in the form and as a request parameter; the action must return
	 * the "success" forward, and the result is read from the "items" request attribute.
	 */
	protected PaginatedDtoList<TrackerItemDto> executeAction(final MockHttpServletRequest request, final MockHttpServletResponse response, TrackerBrowseForm form) throws Exception {
		request.addParameter("tracker_id", form.getTracker_id());
		BrowseTrackerAction action = new BrowseTrackerAction();
		ActionForward forwarder = executeStrutsAction(action, MockObjectFactory.createMockStrutsActionMapping(), form, request, response);
		assertEquals("success", forwarder.getName());
		PaginatedDtoList<TrackerItemDto> items = (PaginatedDtoList<TrackerItemDto>)request.getAttribute("items");
		return items;
	}

	/**
	 * Builds an unsaved item in the bug tracker with the project admin as submitter; callers
	 * adjust it and then persist it with trackerItemDao.create.
	 */
	protected TrackerItemDto prepateItem() {
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
		return item;
	}
	
	/**
	 * Exposes {@link EntityIndexer#indexTrackerItems()} to the tests.
	 *
	 */
	protected class TestIndexer extends EntityIndexer {

		public TestIndexer(ServletContext servletContext) {
			super(servletContext);
		}

		/**
		 * Declared public and only delegates to the superclass, so testFilteredView can start
		 * tracker item indexing directly.
		 */
		@Override
		public void indexTrackerItems() throws IOException {
			super.indexTrackerItems();
		}
	}
}
