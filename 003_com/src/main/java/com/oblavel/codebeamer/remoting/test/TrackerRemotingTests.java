/*
 * Exercises the tracker part of a remote API through the `api` client and `token` inherited from
 * AbstractRemotingTests, checking each returned DTO with JUnit-style asserts. testCrud takes one
 * tracker through create, read, template copy, update and delete, so its steps depend on running
 * in that order. The finder, stats, layout and reference-value tests instead read trackers already
 * on the server, picked through findRandomProject or findRandomTracker. testUsdaExample builds a
 * tracker by hand rather than through TestObjectFactory and only checks that the server gives it a
 * positive id.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TrackerRemotingTests extends AbstractRemotingTests {

	@SuppressWarnings("unchecked")
	public void testCrud() throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Creating the Tracker for the test
		TrackerDto tracker = TestObjectFactory.createTracker();
		// A tracker needs a project before it can be created, and the base-class lookup supplies a
		// random one.
		tracker.setProject(findRandomProject());
		// The returned DTO replaces the local one so that the server-assigned id is available for
		// every later read.
		tracker = api.createTracker(token, tracker);

		// Reading back the Tracker
		TrackerDto tracker2 = api.findTrackerById(token, tracker.getId());
		assertNotNull(tracker2.getId());
		assertEquals(tracker.getId(), tracker2.getId());
		assertEquals(tracker.getName(), tracker2.getName());

		// creating a tracker from template
		TrackerDto tracker4 = TestObjectFactory.createTracker();
		// The copy takes the project of the tracker read back, so it lands in the same project as
		// its template.
		tracker4.setProject(tracker2.getProject());
		// Name and key are kept in locals so that the read-back below can check the copy kept
		// them.
		String name = tracker4.getName();
		String key = tracker4.getKeyName();
		tracker4.setName(name);
		tracker4.setKeyName(key);
		// The first tracker's id serves as the template, and the returned DTO carries the new
		// tracker's id.
		tracker4 = api.createTrackerFromTemplate(token, tracker4, tracker.getId());

		// Reading back the Tracker
		TrackerDto tracker5 = api.findTrackerById(token, tracker4.getId());
		assertEquals(tracker5.getName(), name);
		assertEquals(tracker5.getKeyName(), key);

		// Updating the Tracker:
		tracker.setName("remotetracker" + TestObjectFactory.getRandomString());
		// Only the name differs from what the server holds, and the read-back below compares both
		// id and name.
		api.updateTracker(token, tracker);

		// Reading back the Tracker:
		TrackerDto tracker3 = api.findTrackerById(token, tracker.getId());
		assertEquals(tracker.getId(), tracker3.getId());
		assertEquals(tracker.getName(), tracker3.getName());

		// Deleting the Tracker:
		api.deleteTracker(token, tracker.getId());
		// A deleted tracker is expected to come back as null from findTrackerById rather than
		// raising an error.
		assertNull(api.findTrackerById(token, tracker.getId()));

		// Deleting the Tracker created from template:
		api.deleteTracker(token, tracker5.getId());
		assertNull(api.findTrackerById(token, tracker.getId()));
	}

	public void testFinders() throws AccessRightsException {
		findRandomProject();

		// Test "findAllTrackers()" and "findTrackerById(...)" methods:
		TrackerDto[] trackers = api.findAllTrackers(token);
		// At least one tracker must exist, because the first entry is used as the sample for the
		// id lookup.
		assertTrue(trackers.length > 0);
		TrackerDto tracker = trackers[0];
		TrackerDto tracker2 = api.findTrackerById(token, tracker.getId());
		assertEquals(tracker.getId(), tracker2.getId());

		// Test "findTrackersByProject(...)" method:
		trackers = api.findTrackersByProject(token, tracker.getProject().getId());
		assertTrue(trackers.length > 0);
	}

	public void testStats() throws AccessRightsException {
		ProjectDto project = findRandomProject();

		TrackerDto[] trackers = api.findTrackersByProject(token, project.getId());
		assertTrue(trackers.length > 0);

		// Each tracker of the project gets its own stats request, so a project with 4 trackers
		// makes 4 remote calls.
		for (int i = 0; i < trackers.length; i++) {
			TrackerStatsDto trackerStats = api.findStatsByTrackerId(token, trackers[i].getId());

			assertEquals(trackers[i].getId(), trackerStats.getTracker().getId());
			// The counts are Integer objects, and zero passes, so only negative values fail.
			assertTrue(trackerStats.getOpenItems().intValue() >= 0);
			assertTrue(trackerStats.getClosedBugs().intValue() >= 0);
			assertTrue(trackerStats.getSubscribers().intValue() >= 0);
			assertNotNull(trackerStats.getSubscribedByUser());
		}
	}

	@SuppressWarnings("unchecked")
	public void testLayout() throws AccessRightsException {
		TrackerDto tracker = findRandomTracker();

		TrackerLayoutDto layout = api.findTrackerLayout(token, tracker.getId());
		List fields = layout.getFields();
		assertEquals(layout.getTracker().getId(), tracker.getId());
		// The layout must hold at least one field, or the loop below would test nothing.
		assertTrue(fields.size() > 0);

		Iterator it = fields.iterator();
		while (it.hasNext()) {
			// The List is raw, which is why the unchecked warning is suppressed, so each element
			// is cast to TrackerLayoutLabelDto by hand.
			TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) it.next();
			assertNotNull(field.getId());
			assertFalse(StringUtils.isBlank(field.getLabel()));

			// Each field gets its own options request, and a field with no options yields an empty
			// array that skips the inner loop.
			TrackerChoiceOptionDto[] options = api.findTrackerChoiceOptions(token, tracker.getId(), field.getId());

			for (int i = 0; i < options.length; i++) {
				assertNotNull(options[i].getId());
				assertEquals(tracker.getId(), options[i].getTracker().getId());
				// Each option must point back to both the tracker and the field it was requested
				// for.
				assertEquals(field.getId(), options[i].getLabelId());
				assertFalse(StringUtils.isBlank(options[i].getName()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void testFindPossibleReferenceFieldValues() throws AccessRightsException {
		TrackerDto tracker = findRandomTracker();
		TrackerLayoutDto layout = api.findTrackerLayout(token, tracker.getId());
		List fields = layout.getFields();
		Iterator it = fields.iterator();

		while (it.hasNext()) {
			TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) it.next();

			try {
				ReferableDto[] referenceValues = api
						.findPossibleReferenceFieldValues(token, tracker.getId(), field.getId());

				// A non-null array is required only for dynamic-choice fields, and a normal return
				// for any other field fails the test. fail raises an assertion error rather than
				// IllegalArgumentException, so the catch below does not swallow it.
				if (field.isDynamicChoice()) {
					assertNotNull(referenceValues);
				} else {
					fail("Should have thrown an IllegalArgumentException for non-dynamic choice fields!");
				}
			} catch (IllegalArgumentException ex) {
				// An IllegalArgumentException is accepted silently for non-dynamic fields and
				// fails the test only for dynamic ones.
				if (field.isDynamicChoice()) {
					fail("Should not throw an illegalArgumentException for dynamic choices");
				}
			}
		}
	}

	public void testUsdaExample() throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final TrackerDto newTracker = new TrackerDto();

        final ProjectDto project = findRandomProject();
		newTracker.setProject(project);
		newTracker.setVisible(Boolean.TRUE);
		newTracker.setName("Sample");
		newTracker.setKeyName("SMP");
		// The creator is copied from the project, so no separate user lookup is needed.
		newTracker.setCreatedBy(newTracker.getProject().getCreatedBy());
		newTracker.setDescription("Description");
		newTracker.setUsingWorkflow(true);

		final TrackerTypeDto tt = new TrackerTypeDto();
		// Only the id of the type is set, and the rest of the TrackerTypeDto stays empty.
		tt.setId(new Integer(1));

		newTracker.setType(tt);
		newTracker.setOldAfterDays(new Integer(5));

		final TrackerDto newTackerAfterInsertion = api.createTracker(token, newTracker);
		assertNotNull(newTackerAfterInsertion);
        assertNotNull(newTackerAfterInsertion.getId());
        // The server must give the new tracker an id above zero, so a missing or zero id counts as
        // a failed insert.
        assertTrue(newTackerAfterInsertion.getId().intValue() > 0);
	}

}
