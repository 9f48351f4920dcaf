package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.test.AbstractManagerTests;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * TrackerItemActionsMenuBuilderTests
 */
public class TrackerItemActionsMenuBuilderTests extends AbstractManagerTests {

	private TrackerItemActionsMenuBuilder trackerItemActionsMenuBuilder;

	/**
	 * Configures autowiring
	 */
	public TrackerItemActionsMenuBuilderTests() {
		// Mode 1 wires the builder under test through its setter by name.
		setAutowireMode(1);
	}

	/**
	 * The basic test
	 *
	 * @throws Exception if unexpected occurs
	 */
	public void testBasic() throws Exception {
		// The same checks run for a populated user and for a customer to cover two permission
		// sets.
		UserDto projectAdmin = findPopulatedUser();
		execTestForUser(projectAdmin);

		final UserDto customer = findPopulatedCustomer();
		execTestForUser(customer);
	}

	/**
	 * Generate a tracker item, create a http request and validates the result.
	 *
	 * @param user the given user
	 * @throws Exception if unexpected occurs
	 */
	private void execTestForUser(final UserDto user) throws Exception {
		// Parent is created first so the child can reference it; both get the layout of the
		// parent's tracker.
		final TrackerItemDto parentIssue = createIssue(user, null);
		final TrackerItemDto childIssue = createIssue(user, parentIssue);

		// Child is queued before its parent, so it is removed first during cleanup.
		garbage.add(childIssue);
		garbage.add(parentIssue);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, parentIssue.getTracker().getId(), null, Boolean.TRUE);
		request.setAttribute("layout", layout);

		List<TrackerItemDto> issues = new ArrayList<TrackerItemDto>();
		issues.add(parentIssue);
		issues.add(childIssue);

		for (TrackerItemDto issue : issues) {
			// Every key is asserted present, since disabled actions stay in the map rather than
			// being dropped.
			Map<String, ActionItem> menus = trackerItemActionsMenuBuilder.build(request, user, issue);

			// test menus
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.VIEW_DETAILS));

			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.ADD_COMMENT));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.ADD_ATTACHMENT));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.ADD_ASSOCIATION));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.ADD_LABEL));

			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.EDIT));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.ADD_SUBTASK));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.CUT));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.COPY));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.DELETE));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.NOTIFICATION));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.COPY_TO));
			assertTrue(menus.containsKey(TrackerItemActionsMenuBuilder.MOVE_TO));

			// new actions
			assertTrue(menus.containsKey("newTrackerItem"));
		}
	}

	/**
	 * Tests the permission on Tracker & Issues, The permissions are based on context not trackers!
	 *
	 * @throws Exception expected none
	 */
	public void testProjectAdminAndCustomerIssues() throws Exception {
		final UserDto projectAdmin = findPopulatedUser();
		final UserDto customer = findPopulatedCustomer();

		// Parent is created by the admin and the child by the customer, to compare menus of items
		// the customer did or didn't submit.
		final TrackerItemDto parentIssue = createIssue(projectAdmin, null);
		final TrackerItemDto childIssue = createIssue(customer, parentIssue);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(customer);
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTrackerAndStatus(customer, parentIssue.getTracker().getId(), null, Boolean.TRUE);
		request.setAttribute("layout", layout);

		// check menu for parent, that is created by admin
		parentIssue.setWritable(false);

		Map<String, ActionItem> parentMenus = trackerItemActionsMenuBuilder.build(request, customer, parentIssue);

		// new actions
		assertTrue(parentMenus.containsKey("newTrackerItem"));

		// it doesn't has EDIT right, that is (if ever have) part of the Tracker rights 
		ActionItem editItem = parentMenus.get(TrackerItemActionsMenuBuilder.EDIT);
		assertTrue(editItem == null || editItem.isDisabled());

		// New child items can be added in the context of this customer
		assertTrue(parentMenus.containsKey(TrackerItemActionsMenuBuilder.ADD_SUBTASK));

		// but it is not writable, so it can't be cut
		ActionItem action = parentMenus.get(TrackerItemActionsMenuBuilder.CUT);
		assertTrue(action == null || action.isDisabled());

		assertTrue(parentMenus.containsKey(TrackerItemActionsMenuBuilder.COPY));

		action = parentMenus.get(TrackerItemActionsMenuBuilder.DELETE);
		assertTrue(action == null || action.isDisabled());

		// it doesn't has delete and move permission

		assertTrue(parentMenus.containsKey(TrackerItemActionsMenuBuilder.NOTIFICATION));

		assertTrue(parentMenus.containsKey(TrackerItemActionsMenuBuilder.COPY_TO));
		action = parentMenus.get(TrackerItemActionsMenuBuilder.MOVE_TO);
		assertTrue(action == null || action.isDisabled());

		// check for the child item
		Map<String, ActionItem> childMenus = trackerItemActionsMenuBuilder.build(request, customer, childIssue);

		// test menus
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.VIEW_DETAILS));

		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.ADD_COMMENT));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.ADD_ATTACHMENT));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.ADD_ASSOCIATION));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.ADD_LABEL));

		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.EDIT));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.ADD_SUBTASK));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.CUT));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.COPY));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.DELETE));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.NOTIFICATION));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.COPY_TO));
		assertTrue(childMenus.containsKey(TrackerItemActionsMenuBuilder.MOVE_TO));

		// new actions
		assertTrue(childMenus.containsKey("newTrackerItem"));
	}

	/**
	 * Generate a tracker item.
	 *
	 * @param user the given user
	 * @param parent assigned parent
	 * @return a tracker item
	 * @throws Exception if unexpected occurs
	 */
	private TrackerItemDto createIssue(final UserDto user, final TrackerItemDto parent) throws Exception {
		// The issue is reloaded after creation so tests work on the stored state, including parent
		// and permissions.
		TrackerItemDto issue = TestObjectFactory.createTrackerItem();
		issue.setTracker(findPopulatedTracker());
		issue.setSubmitter(user);
		issue.setParent(parent);

		trackerItemManager.create(user, issue, null);

		TrackerItemDto foundIssue = trackerItemManager.findById(user, issue.getId());
		assertNotNull("Submitter: " + issue.getSubmitter() + " issue: " + issue.getId(), foundIssue);

		return foundIssue;
	}

	/**
	 * Sets trackerItemActionsMenuBuilder.
	 *
	 * @param trackerItemActionsMenuBuilder the trackerItemActionsMenuBuilder to set
	 */
	public void setTrackerItemActionsMenuBuilder(TrackerItemActionsMenuBuilder trackerItemActionsMenuBuilder) {
		this.trackerItemActionsMenuBuilder = trackerItemActionsMenuBuilder;
	}
}
