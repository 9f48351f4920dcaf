/*
 * Tests CopyMoveController through a subclass that overrides its lookup methods with fixed
 * in-memory trackers, projects, items and tracker types, so handleRequest runs without loading
 * data from storage. Each test sets request parameters for a source tracker and a comma-separated
 * list of item ids, calls handleRequest, and then checks the returned view name and either the
 * model contents or the session clipboard. onSetUp builds the user with id 123 and the mock
 * request and response; the test controller's overrides assert that the controller hands them back
 * this same user.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove.test;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveController;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;

/**
 * Tests the {@link CopyMoveController}
 *
 */
public class CopyMoveControllerTests extends AbstractCodeBeamerTests {

	/**
	 * Created by MockObjectFactory for the test user; the test methods fill its parameters, and
	 * testCMDBFiltering reuses it for two requests by overwriting tracker_id.
	 */
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;
	private UserDto user;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		user = TestObjectFactory.createUser();
		user.setId(new Integer(123));
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();
	}

	/**
	 * The form view and success view get distinct names so a test can tell from the view name
	 * alone whether the controller stayed on the input form or completed the action.
	 */
	private TestCopyMoveController createTestController() {
		TestCopyMoveController testController = new TestCopyMoveController();
		testController.setFormView("this-is-the-form-view");
		testController.setSuccessView("success-view");
		return testController;
	}

	/**
	 * With no submit parameter the controller only builds reference data. Trackers 1, 3 and 4
	 * belong to project 33 and tracker 2 to project 55, so both projects appear. All four trackers
	 * are non-category types, so every tracker except the source tracker 4 is offered as a target.
	 */
	public void testReferenceDataBuild() throws Exception {

		TestCopyMoveController testController = createTestController();

		// source
		request.setParameter("tracker_id", "" + testController.tracker4.getId());
		request.setParameter("task_id_list", "" + testController.issue1.getId() + "," + testController.issue2.getId());

		ModelAndView mv = testController.handleRequest(request, response);
		assertNotNull(mv);

		assertEquals("Only filtering, remain on input form!",
			testController.getFormView(), mv.getViewName());

		Map model = mv.getModel();

		// validate projects
		Set projects = (Set) model.get("projects");
		assertEqualCollections(new Object[]{testController.project1, testController.project2}, projects);

		// validate projectsTrackersMap
		Map projectsTrackersMap = (Map) model.get("projectsTrackersMap");
		assertEqualCollections(projects, projectsTrackersMap.keySet());

		// trackers for project 1
		List trackersForProject = (List) projectsTrackersMap.get(testController.project1);
		// Tracker 4 is among the trackers returned by findTrackersWhereUserCanAddItems, so this
		// checks that the controller itself drops the source tracker.
		assertFalse("projectsTrackersMap must not cointain the source tracker!", trackersForProject.contains(testController.tracker4));
		assertEqualCollections(new Object[]{testController.tracker1, testController.tracker3}, trackersForProject);

		// trackers for project 2
		trackersForProject = (List) projectsTrackersMap.get(testController.project2);
		assertEqualCollections(new Object[]{testController.tracker2}, trackersForProject);

		// validate selected tracker items
		List expectedIssues = Arrays.asList(new Object[]{testController.issue1, testController.issue2});
		assertEqualCollections(expectedIssues, (List) model.get("selectedTrackerItems"));

		// validate layout
		assertEquals(testController.layoutDto, model.get("trackerLayout"));

		// validate source tracker
		assertEquals(testController.tracker4, model.get("sourceTracker"));

		// validate tracker types
		List trackerTypes = (List) model.get("trackerTypes");
		// Matches exactly the list the stubbed findTrackerTypes returns when asked for
		// non-category types.
		assertEqualCollections(new Object[] {testController.trackerType1, testController.trackerType2}, trackerTypes);
	}

	/**
	 * Filtering on trackerType1 (id 2) keeps tracker1 and tracker3, which both have that type.
	 * Tracker2 has trackerType2 and is dropped, and tracker4 is excluded as the source.
	 */
	public void testTrackerTypeFilter() throws Exception {

		TestCopyMoveController testController = createTestController();
		request.setParameter("tracker_id", "" + testController.tracker4.getId());
		request.setParameter("task_id_list", "" + testController.issue1.getId() + "," + testController.issue2.getId());
		request.setParameter("trackerTypeFilter", "" + testController.trackerType1.getId());

		ModelAndView mv = testController.handleRequest(request, response);
		Map model = mv.getModel();

		assertEquals("Only filtering, remain on input form!",
			testController.getFormView(), mv.getViewName());

		Set matchingTrackers = extractTrackers(model);
		TrackerDto[] expectedTrackers = new TrackerDto[] {
				testController.tracker1, testController.tracker3 };
		assertEqualCollections(expectedTrackers, matchingTrackers);
	}

	/**
	 * Merges the tracker lists of all projects into one set, so the project grouping and list
	 * order are lost and only membership is compared.
	 */
	private Set extractTrackers(Map model) {
		// collect the trackers of all projects
		Map projectsTrackersMap = (Map) model.get("projectsTrackersMap");
		Set matchingTrackers = new HashSet();
		for (Iterator iTrackers = projectsTrackersMap.values().iterator(); iTrackers
				.hasNext();) {
			List trackers = (List) iTrackers.next();
			matchingTrackers.addAll(trackers);
		}
		return matchingTrackers;
	}

	/**
	 * A POST carrying submitPutToClipboard must end on the success view and leave a
	 * TrackerSelection in the session clipboard holding the source tracker id and the selected
	 * item ids.
	 */
	public void testPutToClipboard() throws Exception {

		TestCopyMoveController testController = createTestController();

		// source
		boolean copy = true;
		request.setParameter("tracker_id", "" + testController.tracker4.getId());
		request.setParameter("task_id_list", "" + testController.issue1.getId() + "," + testController.issue2.getId());
		request.setParameter("copying", "" + copy);
		request.setParameter("submitPutToClipboard", "anything");
		request.setMethod("POST");

		ModelAndView mv = testController.handleRequest(request, response);

		assertEquals("Must be successful",
			testController.getSuccessView(), mv.getViewName());

		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		// The clipboard stores a cut flag, so a copy request must leave isCut false; copy true is
		// compared with the negated flag.
		assertEquals("Copy flag must match", copy, !clipboard.isCut());
		assertNotNull(clipboard.getContents());

		TrackerSelection trackerSelection = (TrackerSelection) clipboard.getContents();
		// Both sides are turned into strings so the Integer id and the tracker id returned by the
		// selection compare by value.
		assertEquals("Source tracker must match", "" + testController.tracker4.getId(), "" + trackerSelection.getTracker_id());

		String[] expected = { "" + testController.issue1.getId(), "" + testController.issue2.getId()};
		assertEqualCollections(expected, new ArrayList(Arrays.asList(trackerSelection.getItems())));
	}

	/**
	 * Replaces the controller's data access with fixed objects: trackers with ids 1 to 4, projects
	 * with ids 33 and 55, and tracker types with ids 2, 3 and 101. Fields are public so the tests
	 * can read and change the fixtures.
	 */
	class TestCopyMoveController extends CopyMoveController {

		public TrackerDto tracker1;
		public TrackerDto tracker2;
		public TrackerDto tracker3;
		public TrackerDto tracker4;
		public ProjectDto project1;
		public ProjectDto project2;
		public TrackerLayoutDto layoutDto;
		public TrackerItemDto issue1;
		public TrackerItemDto issue2;
		public TrackerTypeDto trackerType1;
		public TrackerTypeDto trackerType2;
		private TrackerTypeDto trackerTypeCategory;

		public TestCopyMoveController() {
			tracker1 = TestObjectFactory.createTaskTracker();
			tracker1.setId(new Integer(1));

			tracker2 = TestObjectFactory.createTaskTracker();
			tracker2.setId(new Integer(2));

			tracker3 = TestObjectFactory.createTaskTracker();
			tracker3.setId(new Integer(3));

			tracker4 = TestObjectFactory.createTaskTracker();
			tracker4.setId(new Integer(4));

			project1 = TestObjectFactory.createProject();
			project1.setId(new Integer(33));

			project2 = TestObjectFactory.createProject();
			project2.setId(new Integer(55));

			tracker1.setProject(project1);
			tracker2.setProject(project2);
			tracker3.setProject(project1);
			tracker4.setProject(project1);

			layoutDto = TestObjectFactory.createTrackerLayout();
			layoutDto.setTracker(tracker1);

			issue1 = TestObjectFactory.createTrackerItem();
			issue1.setTracker(tracker4);

			issue2 = TestObjectFactory.createTrackerItem();
			issue2.setTracker(tracker4);

			trackerType1 = new TrackerTypeDto();
			trackerType1.setId(new Integer(2));
			trackerType2 = new TrackerTypeDto();
			trackerType2.setId(new Integer(3));
			
			// Returned by the stubbed manager only for category lookups; tests assign it to
			// trackers to make them category trackers.
			trackerTypeCategory = new TrackerTypeDto();
			trackerTypeCategory.setId(new Integer(101));

			tracker1.setType(trackerType1);
			tracker2.setType(trackerType2);
			tracker3.setType(trackerType1);
			tracker4.setType(trackerType2);

			// The stub answers category lookups with the single category type and every other
			// lookup with the two plain types.
			setTrackerManager(new TrackerManager() {
				@Override
				public List findTrackerTypes(boolean category) {
					if(category) {
						return new ArrayList(Arrays.asList(trackerTypeCategory));
					}
					return new ArrayList(Arrays.asList(trackerType1, trackerType2));
				}
			});

		}

		/**
		 * Returns the source tracker too, so the tests prove that the controller excludes it as a
		 * target.
		 */
		@Override
		protected List findTrackersWhereUserCanAddItems(final UserDto _user) {
			return new ArrayList(Arrays.asList(tracker1, tracker2, tracker3,
				tracker4));
		}

		@Override
		protected TrackerLayoutDto findTrackerLayoutByTracker(final UserDto _user,
			final Integer trackerId) {
			return layoutDto;
		}

		/**
		 * Checks that the controller passes the request user and the ids from task_id_list
		 * unchanged, in any order, before returning the two fixture items.
		 */
		@Override
		protected List loadSelectedTrackerItems(final UserDto _user,
			final String[] selectedTrackerIds) {
			assertEquals(user, _user);

			String[] expected = new String[]{"" + issue1.getId(), "" + issue2.getId()};
			CopyMoveControllerTests.assertEqualCollections(expected, Arrays.asList(selectedTrackerIds));
			return Arrays.asList(new Object[]{issue1, issue2});
		}

		/**
		 * Any id other than 1 to 4 fails the test, so a lookup of an unexpected tracker is caught
		 * at once.
		 */
		@Override
		protected TrackerDto findTrackerById(UserDto _user, Integer trackerId) {
			assertEquals(user, _user);

			if(trackerId.equals(tracker1.getId())) {
				return tracker1;
			}

			if(trackerId.equals(tracker2.getId())) {
				return tracker2;
			}

			if(trackerId.equals(tracker3.getId())) {
				return tracker3;
			}

			if(trackerId.equals(tracker4.getId())) {
				return tracker4;
			}
			fail("not expected");
			return null;
		}
	}

	/**
	 * Trackers 3 and 4 become category trackers. From non-category source tracker 1 only tracker2
	 * remains, since 3 and 4 are category and 1 is the source. From category source tracker 3 only
	 * tracker4 remains. The expected results follow the tracker named in tracker_id, even though
	 * both items still belong to tracker4.
	 */
	public void testCMDBFiltering() throws Exception {

		TestCopyMoveController testController = createTestController();

		// These type changes touch only this test's controller, because createTestController
		// builds new fixture objects on each call.
		testController.tracker3.setType(testController.trackerTypeCategory);
		testController.tracker4.setType(testController.trackerTypeCategory);

		request.setParameter("tracker_id", "" + testController.tracker1.getId());
		request.setParameter("task_id_list", "" + testController.issue1.getId() + "," + testController.issue2.getId());

		ModelAndView mv = testController.handleRequest(request, response);
		Map model = mv.getModel();

		assertEquals("Only filtering, remain on input form!",
			testController.getFormView(), mv.getViewName());

		Set matchingTrackers = extractTrackers(model);
		TrackerDto[] expectedTrackers = new TrackerDto[] {testController.tracker2 };
		assertEqualCollections(expectedTrackers, matchingTrackers);

		// The second request reuses the same request object; setParameter replaces the earlier
		// tracker_id value.
		request.setParameter("tracker_id", "" + testController.tracker3.getId());
		request.setParameter("task_id_list", "" + testController.issue1.getId() + "," + testController.issue2.getId());

		mv = testController.handleRequest(request, response);
		model = mv.getModel();

		assertEquals("Only filtering, remain on input form!",
			testController.getFormView(), mv.getViewName());

		matchingTrackers = extractTrackers(model);
		expectedTrackers = new TrackerDto[] {testController.tracker4};
		assertEqualCollections(expectedTrackers, matchingTrackers);
	}
}
