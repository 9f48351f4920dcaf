/*
 * Tests the association DAO by creating, updating, finding and deleting associations between
 * tracker items, and by creating association types that carry object filters. They also check that
 * the dependency lists loaded on tracker items match the stored associations. Each test builds its
 * own users, trackers and tracker items through the inherited DAOs and fixtures. onSetUp empties
 * the association store first. prepareDummy is called on each factory-made association before it
 * is created, so that its submitter user is persisted first.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssociationDaoTests extends AbstractProjectTrackerPersistenceTests {

    /**
     * Runs the inherited setup first, then removes every association so each test starts with none
     * left from earlier tests.
     */
    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        // Delete all AssociationDtos
        associationDao.deleteAll();
    }

    /**
     * Covers create, read, update and delete for a single association, then the item-based finder
     * and bulk delete on a second association.
     */
    public void testCrud() {
	    AssociationDto association = TestObjectFactory.createAssociation();
        prepareDummy(association);
		associationDao.create(association);

        AssociationDto association2 = associationDao.findById(association.getId());
        assertNotNull(association2);

        TrackerItemDto trackerItem = new TrackerItemDto();
        trackerItem.setSubmitter(getCustomer());
        trackerItem.setTracker(getBugTracker());
        trackerItemDao.create(trackerItem);
        // Points the association's from side at a newly created tracker item and changes the URL
        // so the update has values to write. The re-read below only asserts that the row still
        // exists, not the new values.
        association.setFromId(trackerItem.getId());
        association.setUrl("http://www.mynewurl.com");
		associationDao.update(association);

        AssociationDto association3 = associationDao.findById(association.getId());
        assertNotNull(association3);

        associationDao.delete(association.getId());
        assertNull(associationDao.findById(association.getId()));

	    // Uses a fresh association, because the first one was deleted above.
	    association = TestObjectFactory.createAssociation();
        prepareDummy(association);
		associationDao.create(association);

	    // The list must contain the created association, so the check depends on AssociationDto
	    // equality with the freshly loaded copies.
	    List<AssociationDto> found = associationDao.findByItem(association.getFromId(), association.getFromTypeId(), true);

	    assertNotNull(found);
	    assertTrue(found.contains(association));

	    // Deletes by a one-element list of from ids under the same type id. The association is
	    // then expected to be gone by id too.
	    associationDao.deleteByItems(PersistenceUtils.createSingleItemList(association.getFromId()), association.getFromTypeId(), true);
	    assertNull(associationDao.findById(association.getId()));
    }

	/**
	 * Tests CRUD operations of associaion types
	 */
	public void testTypeCrud() {
		// Create a simple associaton type:
		AssociationTypeDto simple = new AssociationTypeDto();
		// Scopes the type to the project group, and the reloaded type must report the same scope.
		simple.setScope(getProjectGroup());
		simple.setName("Simple Association");
		simple.setDescription("Test of a simple Association");

		associationDao.createType(simple);
		AssociationTypeDto check1 = associationDao.getTypeById(simple.getId());
        assertNotNull(check1);
		assertEquals(check1.getScope(), simple.getScope());

		List<ObjectFilterDto> filters = new ArrayList<ObjectFilterDto>(2);

		// The tracker filter passes null as its last argument, while the user filter passes
		// "Project Admin" to narrow the members it matches.
		ObjectFilterDto trackerFilter = new ObjectFilterDto(check1, EntityCache.TRACKER_TYPE, getProjectGroup(), null);
		ObjectFilterDto memberFilter = new ObjectFilterDto(check1, EntityCache.USER_TYPE, getProjectGroup(), "Project Admin");

		filters.add(trackerFilter);
		filters.add(memberFilter);

		check1.setDescription("Complex association type with filters");
		// The filters are set on the reloaded copy and saved with updateType. check2 is loaded
		// again so the asserts see the stored filters rather than the in-memory list.
		check1.setFilters(filters);

		associationDao.updateType(check1);
		AssociationTypeDto check2 = associationDao.getTypeById(check1.getId());

		assertNotNull(check2.getFilters());
		assertTrue(check2.getFilters().contains(trackerFilter));
		assertTrue(check2.getFilters().contains(memberFilter));

        // Tracker is OK for association filter
        TrackerDto target = getBugTracker();
        // Evaluates each stored filter as the project admin. The tracker filter must yield the bug
        // tracker, and the member filter must yield the admin user.
        Collection<? extends ReferableDto> trackers = entityReferenceManager.evaluateFilter(getProjectAdmin(), trackerFilter);

        assertNotNull(trackers);
        assertTrue(trackers.contains(target));

        // User is OK for association filter
        Collection<? extends ReferableDto> admins = entityReferenceManager.evaluateFilter(getProjectAdmin(), memberFilter);

        assertNotNull(admins);
        assertTrue(admins.contains(getProjectAdmin()));
	}

	/**
	 * Creates an association from item1 to item2 and checks findAll, findById, findByTrackerItem
	 * on both ends, and the type finders.
	 */
	public void testFinders() {
        TrackerItemDto item1 = TestObjectFactory.createTrackerItem();
        item1.setTracker(getBugTracker());
        item1.setSubmitter(getProjectAdmin());
        trackerItemDao.create(item1);
        garbage.add(item1);

        TrackerItemDto item2 = TestObjectFactory.createTrackerItem();
        item2.setTracker(getBugTracker());
        item2.setSubmitter(getCustomer());
        trackerItemDao.create(item2);
        garbage.add(item2);

        AssociationDto association_ = TestObjectFactory.createAssociation();
        association_.setSubmitter(getProjectAdmin());
        association_.setFromDto(item1);
        association_.setToDto(item2);
    	associationDao.create(association_);

    	List<AssociationDto> associations = associationDao.findAll();
    	assertTrue(associations.size() > 0);

    	// The first element of findAll need not be association_, so this only checks that findById
    	// round-trips whatever id comes first.
    	AssociationDto association = associations.get(0);
    	AssociationDto association2 = associationDao.findById(association.getId());
    	assertEquals(association2.getId(), association.getId());

        // Querying by the from id and by the to id must each return at least one association, so
        // the finder matches either end.
        List<AssociationDto> sourceAssociations = associationDao.findByTrackerItem(association_.getFromId(), true);
   		List<AssociationDto> targetAssociations = associationDao.findByTrackerItem(association_.getToId(), true);
    	assertTrue(sourceAssociations.size() > 0);
    	assertTrue(targetAssociations.size() > 0);

		assertFalse(associationDao.findTypes().isEmpty());
		List<AssociationTypeDto> accountAssociationTypes = associationDao.findTypes(GroupDto.ACCOUNT_GROUP);
		// Expects exactly five association types scoped to the account group.
		assertEquals(5, accountAssociationTypes.size());
    }

	/**
	 * Checks that a dependency is reported even when the two items live in different trackers.
	 */
	public void testTrackerItemAssociationAcrossTrackers() {
		TrackerItemDto referrer = new TrackerItemDto();
        referrer.setSubmitter(getCustomer());
		referrer.setTracker(getBugTracker());
        trackerItemDao.create(referrer);

        TrackerItemDto trackerItemDependsOn = new TrackerItemDto();
        trackerItemDependsOn.setSubmitter(getCustomer());
        TrackerDto referredTracker= createTracker("Bug2", -1);
        trackerItemDependsOn.setTracker(referredTracker);
        trackerItemDao.create(trackerItemDependsOn);

		AssociationDto association = TestObjectFactory.createAssociation();
        prepareDummy(association);
        association.setFromId(referrer.getId());
        association.setToId(trackerItemDependsOn.getId());
		associationDao.create(association);

        // Reloads the referrer so its dependency list comes from storage and not from the object
        // built above.
        TrackerItemDto trackerItem = trackerItemDao.findById(referrer.getId());
        List<TrackerItemDto> dependsOn = trackerItem.getDependency();
        assertEquals(1, dependsOn.size());
        TrackerItemDto dependent = dependsOn.get(0);
        assertEquals(trackerItemDependsOn.getId(), dependent.getId());
        // The helper must find and delete exactly the one association created here.
        assertEquals(1, deleteTrackerItemAssociations(referrer.getId()));
	}


	/**
	 * Same dependency check as above, but the target item has two assignees, so an item with
	 * several assignees must still appear once in the dependency list.
	 */
	public void testTrackerItemAssociationWithMulpileAssignee() {
		TrackerItemDto referrer = new TrackerItemDto();
        referrer.setSubmitter(getCustomer());
		referrer.setTracker(getBugTracker());
        trackerItemDao.create(referrer);

        List<UserDto> asignee = new ArrayList<UserDto>();
        asignee.add(getCustomer());
        asignee.add(getProjectAdmin());
        TrackerItemDto trackerItemDependsOn = new TrackerItemDto();
        trackerItemDependsOn.setSubmitter(getCustomer());
        trackerItemDependsOn.setTracker(getBugTracker());
        trackerItemDependsOn.setAssignedTo(asignee);
        trackerItemDao.create(trackerItemDependsOn);

        AssociationDto association = TestObjectFactory.createAssociation();
        prepareDummy(association);
        association.setFromId(referrer.getId());
        association.setToId(trackerItemDependsOn.getId());
		associationDao.create(association);

        TrackerItemDto trackerItem = trackerItemDao.findById(referrer.getId());
        List<TrackerItemDto> dependsOn = trackerItem.getDependency();
        assertEquals(1, dependsOn.size());
        TrackerItemDto dependent = dependsOn.get(0);
        assertEquals(trackerItemDependsOn.getId(), dependent.getId());
        assertEquals(1, deleteTrackerItemAssociations(referrer.getId()));
	}


    /**
     * Links sub1 and sub2 to base. Base must list both as dependencies and each sub must list
     * base, so getDependency covers both ends of an association.
     */
    public void testMultipleTrackerItemDependencies() {
		TrackerItemDto base = new TrackerItemDto();
        base.setSubmitter(getCustomer());
		base.setTracker(getBugTracker());
        base.setAssignedTo(PersistenceUtils.createSingleItemList(getCustomer()));
        trackerItemDao.create(base);

        TrackerItemDto sub1 = new TrackerItemDto();
        sub1.setSubmitter(getCustomer());
        sub1.setTracker(getBugTracker());
        List<UserDto> assignees = new ArrayList<UserDto>(2);
        assignees.add(getCustomer());
        assignees.add(getProjectAdmin());
        sub1.setAssignedTo(assignees);
        trackerItemDao.create(sub1);

		AssociationDto association = TestObjectFactory.createAssociation();
        prepareDummy(association);
        association.setFromId(sub1.getId());
        association.setToId(base.getId());
		associationDao.create(association);

        TrackerItemDto sub2 = new TrackerItemDto();
        sub2.setSubmitter(getCustomer());
        sub2.setTracker(getBugTracker());
        trackerItemDao.create(sub2);
		AssociationDto association2 = TestObjectFactory.createAssociation();
        prepareDummy(association2);
        association2.setFromId(sub2.getId());
        association2.setToId(base.getId());
		associationDao.create(association2);

        List<TrackerItemDto> items = new ArrayList<TrackerItemDto>(4);
        items.add(base);
        items.add(sub1);
        items.add(sub2);

		// Batch-loads all three items as the customer, replacing the local list with the reloaded
		// copies.
		items = trackerItemDao.findById(getCustomer(), items);
        assertEquals(3, items.size());
        for (TrackerItemDto item : items) {
            assertNotNull("Dependency is null", item.getDependency());
            if (item.equals(base)) {
                assertEquals("Wrong number of child dependencies", 2, item.getDependency().size());
                assertTrue("Sub1 dependency not found", item.getDependency().contains(sub1));
                assertTrue("Sub2 dependency not found", item.getDependency().contains(sub2));
            } else {
                assertEquals("Wrong number of base dependencies", 1, item.getDependency().size());
                assertTrue("Base dependency not found", item.getDependency().contains(base));
            }
        }
    }

    /**
     * Finds the item's associations with type id 9 and the true flag, deletes each by id, and
     * returns how many were found.
     */
    protected int deleteTrackerItemAssociations(Integer trackerItemId) {
        List<AssociationDto> associtions = associationDao.findByItem(trackerItemId, 9, true);
        for (AssociationDto assoc : associtions) {
            associationDao.delete(assoc.getId());
        }
        return associtions.size();
    }

	/**
	 * Passes as long as findByItems accepts the large id list from TestObjectFactory without
	 * throwing. Nothing is asserted about the result.
	 */
	public void testInClauseLimit() {
		associationDao.findByItems(TestObjectFactory.getLargeIdList(), 1, true);
	}

    /**
     * Persists the submitter that the factory put on the association and registers it in garbage.
     */
    protected void prepareDummy(AssociationDto association) {
        UserDto user = association.getSubmitter();
        userDao.create(user);
        garbage.add(user);
    }
}
