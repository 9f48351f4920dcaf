/*
 * Adds tracker helpers on top of the project test setup. They create trackers in the current
 * project, give them an access group with default workflow permissions, and remove their items.
 * One bug tracker is created lazily and shared by all subclasses through a static field until
 * teardown deletes it.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Collection;
import java.util.List;

public abstract class AbstractProjectTrackerPersistenceTests extends AbstractProjectPersistenceTests {
    private static TrackerDto bugTracker = null;

    @Override
    public void tearDownAfterClass() throws Exception {
        // The superclass teardown runs first, so the projects are deleted before the bug tracker.
        super.tearDownAfterClass();

        if (bugTracker != null) {
            trackerDao.delete(bugTracker.getId());
            bugTracker = null;
        }
    }

    protected TrackerDto getBugTracker() {
        // Created on first use with type 2 and its access group, then reused.
        if (bugTracker == null) {
            bugTracker = createTracker("Bugs", 2);
            setupTrackerAcl(bugTracker);
        }

        return bugTracker;
    }

    protected TrackerDto createTracker(String name) {
    	// -1 fails the typeId > 0 check, so no type is set on the tracker.
    	return createTracker (name, -1);
    }

    protected TrackerDto createTracker(String name, int typeId) {
        TrackerDto tracker = TestObjectFactory.createTracker();
        if (typeId > 0) {
            TrackerTypeDto type = new TrackerTypeDto();
            type.setId(typeId);
            tracker.setType(type);
        }
        tracker.setProject(getProject());
        tracker.setName(name);
        tracker.setCreatedBy(getCustomer());
        boolean useWorkflow = true;
        tracker.setUsingWorkflow(useWorkflow);
        trackerDao.create(tracker);
        this.assertNotNull(tracker.getId());
        assertTrue(tracker.getId().intValue() > 0);

        // Verify the trackerLayout for status field exists for the created tracker
        List choiceList = trackerLayoutDao.findStatusOptionsByTracker(tracker.getId());
        this.assertNotNull(choiceList);
        this.assertFalse(choiceList.isEmpty());

        return tracker;
    }

    protected GroupDto setupTrackerAcl(TrackerDto tracker) {
        // Creates a type 3 group for the tracker's project and the tracker. Default workflow
        // transition permissions are applied for that group's roles only when the tracker uses a
        // workflow.
        GroupDto trackerGroup = Acl.createGroup(tracker.getProject().getId(), 3, tracker.getId(), null);

        if (tracker.isUsingWorkflow()) {
            // Set the default workflow transitions permissions
            Collection roles = Acl.getGroupRoles(trackerGroup);
            workflowTransitionDao.setDefaultTrackerTransitionPermissions(tracker.getId(), roles);
        }

        return trackerGroup;
    }

    protected void clearTracker(TrackerDto tracker) {
        if (tracker != null) {
            // A null tracker is ignored; otherwise all of its items are deleted in one call.
            List trackerItemList = trackerItemDao.findByTracker(tracker.getId());
            trackerItemDao.delete(trackerItemList);
        }
    }
}
