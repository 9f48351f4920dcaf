/*
 * Tests the tracker view DAO against the persistence layer: create, read, update and delete with
 * and without a field layout, the finders filtered by owner, tracker and view type, name lookups
 * where a private view hides a public one of the same name, and views inherited by a tracker built
 * from a template. Each test adds what it creates to the inherited garbage list.
 * prepareDummyTrackerView turns a factory view into a public tracker view on the bug tracker.
 * testFinders deletes every existing view first, so its counts cover only the views it creates.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Arrays;
import java.util.List;

public class TrackerViewDaoTests extends AbstractProjectTrackerPersistenceTests {

	public void testCrud() {
		TrackerViewDto trackerView = TestObjectFactory.createTrackerView();
		// The view has no owner, so it is public.
		prepareDummyTrackerView(trackerView);

		// -- create
		trackerViewDao.create(trackerView);
		garbage.add(trackerView);

		// -- read
		TrackerViewDto view1 = trackerViewDao.findById(trackerView.getId());
		assertBeanEquals(trackerView, view1, "predicate");

		// -- delete
		trackerViewDao.delete(trackerView.getId());

		// -- create with layout
		List<TrackerLayoutLabelDto> fields = trackerLayoutDao.findDefaultLayoutByTracker(trackerView.getEntityId());
		// Creating with a field list stores it as the view's layout, and findLayout returns one
		// entry per stored field.
		trackerViewDao.create(trackerView, fields);

		List<Integer> layout1 = trackerViewDao.findLayout(trackerView);
		assertEquals(fields.size(), layout1.size());

		// -- update
		trackerView.setRawCriteria("7,e,!6");

		trackerViewDao.update(trackerView);
		view1 = trackerViewDao.findById(trackerView.getId());
		assertBeanEquals(trackerView, view1, "predicate");

		TrackerItemDto item1 = new TrackerItemDto();
		item1.setTracker(getBugTracker());
		item1.setStatus(new NamedDto(6, "Closed"));	//This item violates the criteria: its status is 6
		assertFalse(view1.evaluate(item1));

		item1.setStatus(new NamedDto(1, "New"));
		assertTrue(view1.evaluate(item1));

		// -- update layout
		List<TrackerLayoutLabelDto> fields1 = fields.subList(0, 4);
		// After this update the stored layout holds only those four fields.
		trackerViewDao.update(trackerView, fields1);

		layout1 = trackerViewDao.findLayout(trackerView);
		assertEquals(fields1.size(), layout1.size());
	}

	/**
	 * Clearing all views first makes the counts below exact: trackerView is public (no user) and
	 * trackerView1 belongs to the project admin.
	 */
	public void testFinders() {
		List<TrackerViewDto> allExisting = trackerViewDao.findAll();
		for (TrackerViewDto view : allExisting) {
			trackerViewDao.delete(view.getId());
			assertNull(trackerViewDao.findById(view.getId()));
		}

		TrackerViewDto trackerView = TestObjectFactory.createTrackerView();
		prepareDummyTrackerView(trackerView);
		trackerViewDao.create(trackerView);
		garbage.add(trackerView);
		
		TrackerViewDto trackerView1 = TestObjectFactory.createTrackerView();
		prepareDummyTrackerView(trackerView1);
		trackerView1.setUser(getProjectAdmin());
		trackerViewDao.create(trackerView1);
		garbage.add(trackerView1);

		// The admin sees both views, their own private view plus the public one.
		List<TrackerViewDto> all = trackerViewDao.findAll(getProjectAdmin());
		assertEquals(2, all.size());

		// trackerView's user is null, so this lookup returns only the public view.
		assertEquals(1, trackerViewDao.findAll(trackerView.getUser()).size());
		assertEquals(2, trackerViewDao.findAll(trackerView1.getUser()).size());

		assertEquals(1, trackerViewDao.findAll(trackerView.getUser(), null, null).size());
		// A null entity or type argument adds no filter on that column, as these counts show.
		assertEquals(2, trackerViewDao.findAll(getProjectAdmin(), trackerView.getEntityId(), null).size());
		assertEquals(1, trackerViewDao.findAll(trackerView.getUser(), trackerView.getEntityId(), null).size());
		assertEquals(2, trackerViewDao.findAll(getProjectAdmin(), null, trackerView.getTypeId()).size());
		assertEquals(1, trackerViewDao.findAll(trackerView.getUser(), null, trackerView.getTypeId()).size());
		assertEquals(1, trackerViewDao.findAll(trackerView.getUser(), trackerView.getEntityId(), trackerView.getTypeId()).size());

		// With no user and no filters only the single public view is returned.
		List<TrackerViewDto> all2 = trackerViewDao.findAll(null, null, null);
		assertEquals(1, all2.size());
		assertEquals(trackerView, all2.get(0));
		
		// Clearing the owner makes trackerView1 public, so the unfiltered lookup afterwards
		// matches the admin's earlier count of 2.
		trackerView1.setUser(null);
		trackerViewDao.update(trackerView1);
		
		List<TrackerViewDto> all3 = trackerViewDao.findAll(null, null, null);
		assertEquals(all.size(), all3.size());
	}

	/**
	 * A user's private view takes precedence over a public view with the same name on the same
	 * tracker and type, while other users still get the public one.
	 */
	public void testPublicPrivate() {
		UserDto user = getCustomer();
		TrackerDto tracker = getBugTracker();

		TrackerViewDto publicView = new TrackerViewDto();
		publicView.setUser(null);	//public
		publicView.setEntityId(tracker.getId());
		publicView.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		publicView.setName("TestView");
		trackerViewDao.create(publicView);
		garbage.add(publicView);

		TrackerViewDto found = trackerViewDao.findByName(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, publicView.getName());
		assertEquals(publicView, found);

		TrackerViewDto found2 = trackerViewDao.findByName(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, publicView.getName());
		// A repeated lookup returns the identical instance, so findByName results are cached.
		assertSame(found, found2);

		TrackerViewDto privateView = new TrackerViewDto();
		privateView.setUser(user);
		privateView.setEntityId(tracker.getId());
		privateView.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		privateView.setName("TestView");	//Note: the same name
		trackerViewDao.create(privateView);
		garbage.add(privateView);

		// Now that the customer owns a view with this name, it hides the public one for them.
		found = trackerViewDao.findByName(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, publicView.getName());
		assertEquals(privateView, found);

		// The project admin has no private view of this name, so they get the public one.
		found2 = trackerViewDao.findByName(getProjectAdmin(), tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, publicView.getName());
		assertEquals(publicView, found2);

		//Let's have an other view
		TrackerViewDto publicView2 = new TrackerViewDto();
		publicView2.setUser(null);	//public
		publicView2.setEntityId(tracker.getId());
		publicView2.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		publicView2.setName("TestView2");
		trackerViewDao.create(publicView2);
		garbage.add(publicView2);

		// findByNames resolves each name the same way findByName does: the customer gets the
		// private TestView and the public TestView2.
		List<TrackerViewDto> foundList = trackerViewDao.findByNames(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, Arrays.asList(publicView.getName(), publicView2.getName()));
		assertEqualCollections(Arrays.asList(privateView, publicView2), foundList);
		// The first element is the same instance findByName returned for the customer.
		assertSame(found, foundList.get(0));	//the cached object

		foundList = trackerViewDao.findByNames(getProjectAdmin(), tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, Arrays.asList(publicView.getName(), publicView2.getName()));
		assertEqualCollections(Arrays.asList(publicView, publicView2), foundList);
	}

	/**
	 * A tracker created with another tracker as its template sees that tracker's views, and its
	 * own views hide inherited ones of the same name.
	 */
	public void testHierarchy() throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		UserDto user = getCustomer();
		TrackerDto tracker = getBugTracker();

		TrackerViewDto firstView = new TrackerViewDto();
		firstView.setEntityId(tracker.getId());
		firstView.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		firstView.setName("FirstView");
		trackerViewDao.create(firstView);
		garbage.add(firstView);

		//-------------------------------------------------------------

		TrackerViewDto secondView = new TrackerViewDto();
		secondView.setEntityId(tracker.getId());
		secondView.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		secondView.setName("SecondView");
		trackerViewDao.create(secondView);
		garbage.add(secondView);

		//-------------------------------------------------------------

		List<TrackerViewDto> trackerViews = trackerViewDao.findAll(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE);
		assertEqualCollections(Arrays.asList(firstView, secondView), trackerViews);

		//-------------------------------------------------------------
		
		TrackerDto slave = (TrackerDto) tracker.clone();
		slave.setId(null);
		slave.setName("Slave");
		slave.setKeyName("Level1");
		// The template id links the new tracker to the bug tracker, whose id is also passed as the
		// last argument to create.
		slave.setTemplateId(tracker.getId());	//mark the slave tracker that is 'inherits' the selected parent tracker
		trackerManager.create(getProjectAdmin(), slave, null, tracker.getId());

		garbage.add(slave);

		// The new tracker has no views yet, so its list equals the parent's two views.
		List<TrackerViewDto> slaveViews = trackerViewDao.findAll(getProjectAdmin(), slave.getId(), TrackerViewDto.TRACKER_VIEW_TYPE);
		assertEqualCollections(trackerViews, slaveViews);

		//-------------------------------------------------------------
		
		TrackerViewDto thirdView = new TrackerViewDto();
		thirdView.setEntityId(slave.getId());
		thirdView.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		// Reusing the second view's name makes this view hide the inherited one on the derived
		// tracker.
		thirdView.setName(secondView.getName());	//Note: the same name as the 2nd view in the hierarchy
		trackerViewDao.create(thirdView);
		garbage.add(thirdView);

		TrackerViewDto foundSecond = trackerViewDao.findByName(user, slave.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, secondView.getName());
		assertEquals(thirdView, foundSecond);

		// The first name resolves to the inherited view and the second to the derived tracker's
		// own view.
		slaveViews = trackerViewDao.findByNames(user, slave.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, Arrays.asList(firstView.getName(), secondView.getName()));
		assertEqualCollections(Arrays.asList(firstView, thirdView), slaveViews);
		// Index 1 belongs to the second requested name, and it is the same instance findByName
		// returned.
		assertSame(foundSecond, slaveViews.get(1));

		// Giving the project admin ownership makes the view private to the admin, so the customer
		// falls back to the inherited secondView.
		thirdView.setUser(getProjectAdmin());
		trackerViewDao.update(thirdView);

		foundSecond = trackerViewDao.findByName(user, slave.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, secondView.getName());
		assertEquals(secondView, foundSecond);
	}

	/**
	 * Only owner, tracker and view type are set; all other fields keep the values the test object
	 * factory gave them.
	 */
	private void prepareDummyTrackerView(TrackerViewDto view) {
		view.setUser(null);
		view.setEntityId(getBugTracker().getId());
		view.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
	}

}
