/*
 * Exercises the tracker item manager against a live persistence layer, using a populated user,
 * project and tracker that are loaded before each test. Most tests build their own tracker and
 * layout, write field permissions and defaults through the layout DAO, then create and update
 * items through the manager. They read results back through either the manager or the raw DAO.
 * Among the checks are field-level access rules, status and transition defaults, workflow field
 * updates, change and state history, notification mail headers, parent/child aggregation of hours
 * and custom fields, and layout inheritance between a template tracker and a derived tracker.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.mail.MimePriority;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemManagerTests extends AbstractManagerTests {

    private static final Logger logger = Logger.getLogger(TrackerItemManagerTests.class);
    /**
     * The acting user and the shared populated tracker are both reloaded by onSetUp before every
     * test. Tests that change this tracker's layout, such as the property-level security test,
     * must put it back, because later tests read the same tracker.
     */
    private UserDto user;
    private TrackerDto tracker;

    @Override
    protected void onSetUp() throws Exception {
        // The inherited setup runs before the two finders, so the user and tracker fields always
        // hold the instances loaded for the current test.
        super.onSetUp();
        user = findPopulatedUser();
        tracker = findPopulatedTracker();
    }

    /**
     * Renames a populated item, saves it through the manager with mock action data and reloads it
     * by id. The reload must show the acting user as modifier and a modifiedAt stamp less than
     * 10000 ms (10 seconds) before the current clock, so a slow update or a clock offset beyond
     * that fails the test.
     */
    public void testCrud() throws Exception {
        TrackerItemDto trackerItem = findPopulatedTrackerItem();

        trackerItem.setName(trackerItem.getName() + " modified");
        trackerItemManager.update(user, trackerItem, MockObjectFactory.createActionData());

        TrackerItemDto trackerItem2 = trackerItemManager.findById(user, trackerItem.getId());
        assertEquals("update() didn't update trackerItem.modifier",
            trackerItem2.getModifier().getId(), user.getId());
        assertTrue("update() didn't update trackerItem.modifiedAt",
            System.currentTimeMillis() - trackerItem2.getModifiedAt().getTime() < 10000);
    }

    /**
     * Calls findByOwnerAndOtherUser twice with the same user as owner and other user. The first
     * call passes no tracker list and the second passes every tracker of the populated project.
     * Each result must pass assertTrackerItemsOwner, so every returned item must be submitted by
     * the user or have the user as its first assignee.
     */
    public void testFinders() {
        ProjectDto project = findPopulatedProject();

        //Find by owner, other user
        List<TrackerItemDto> trackerItems = trackerItemManager.findByOwnerAndOtherUser(user, user, null);
        assertTrackerItemsOwner(trackerItems, user);

        //Find by tracker, owner, other user
        List<TrackerDto> trackerList = TrackerManager.getInstance().findByProject(user, project);
        List<TrackerItemDto> trackerItems2 = trackerItemManager.findByOwnerAndOtherUser(user, user, trackerList);
        assertTrackerItemsOwner(trackerItems2, user);
    }

    /**
     * Test that in case of an inaccessible field is defined
     * in the layout, this field can't be saved. And get the
     * old value in case when set by this bypass the permissions!
     */
    public void testPropertyLevelSecurity() throws Exception {
        // The milestone option is built only from these two ids and is never loaded, so the test
        // relies on the populated data holding a matching option.
        final int m1MilestoneId = 174;
        final int m1MilestoneLabelId = 30;

        //create a tracker item field which is not accessible
        TrackerChoiceOptionDto m1Milestone = new TrackerChoiceOptionDto();
        m1Milestone.setId(m1MilestoneId);
        m1Milestone.setLabelId(m1MilestoneLabelId);

        // The new item carries a milestone, a start date and estimated hours of 45.7. After
        // creation the milestone is expected to be gone while the hours survive.
        TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
        trackerItem.setTracker(tracker);
        trackerItem.setSubmitter(user);
        trackerItem.setMilestones(PersistenceUtils.createSingleItemList(m1Milestone));
        trackerItem.setStartDate(new Date());
        trackerItem.setEstimatedHours(new Double(45.7));

        // The fields are copied into a new list, so the layout object read here stays as it was
        // and can be written back unchanged in the finally block.
        TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
        List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());

        //create a locked CF
        TrackerLayoutLabelDto customField0 = new TrackerLayoutLabelDto(
            TrackerLayoutLabelDto.getCustomFieldId(0));
        customField0.setLabel("Not accessible");
        fields.add(customField0);

        // Custom field 0 is added to the basic layout, but no permission row is written for it.
        // The assertions below show that the manager then treats it as inaccessible and drops any
        // value for it on create.
        trackerLayoutDao.update(new TrackerLayoutDto(tracker, fields));

        // The finally block writes back the original layout even when an assertion fails, because
        // the populated tracker is shared with the other tests.
        try {
            trackerItem.setCustomField(0, "This field is defined but not accessible.");
            // Custom field 3 is not in the layout at all, and the assertions expect its value to
            // be kept on create and on read.
            trackerItem.setCustomField(3, "This is an undefined field without access control.");
            trackerItemManager.create(user, trackerItem, null);
            assertNotNull(trackerItem.getId());
            assertNotNull(trackerItem.getEstimatedHours());
            // A milestone list that comes back as null and one that comes back empty are both
            // accepted as the dropped value.
            assertTrue(trackerItem.getMilestones() == null || trackerItem.getMilestones().isEmpty());
            assertNull(trackerItem.getCustomField(0));
            assertNotNull(trackerItem.getCustomField(3));

            //modify the item by for bypassing the DAO for verifying that even those
            //type of changes are not saved in case of the field is hidden!
            trackerItem.setMilestones(PersistenceUtils.createSingleItemList(m1Milestone));
            trackerItem.setCustomField(0, "This is bypassed value");
            trackerItem.setCustomField(3, "But this you can update");
            trackerItemDao.update(trackerItem);

            //verify that even if it has a new value in the database, can't be accessed via manager
            TrackerItemDto trackerItem3 = trackerItemDao.findById(user, trackerItem.getId());
            assertNull(trackerItem3.getMilestones());
            assertNotNull(trackerItem3.getEstimatedHours());
            assertNotNull(trackerItem3.getCustomField(0));//in the DB this is changed!
            assertNotNull(trackerItem3.getCustomField(3));

            TrackerItemDto trackerItem4 = trackerItemManager.findById(user, trackerItem.getId());
            assertNotNull(trackerItem4.getId());
            assertEquals(trackerItem4.getName(), trackerItem.getName());
            assertNotNull(trackerItem4.getEstimatedHours());
            assertNull(trackerItem4.getMilestones());
            assertNull(trackerItem4.getCustomField(0));
            // Custom field 3 has no layout entry and therefore no permission row, so it stays
            // readable through the manager.
            assertNotNull(trackerItem4.getCustomField(3));//item without permission is always accessible
        } finally {
            //restore the original layout
            trackerLayoutDao.update(layout);
        }
    }

    /**
     * Creates a tracker without workflow and writes status-independent permission rows for the
     * Project Admin role, each with a default value. It then creates an item whose matching fields
     * are null and checks that every one of them is filled from its default.
     */
    public void testCreateDefaultValue() throws Exception {
        ProjectDto project = findPopulatedProject();
        RoleDto role = roleDao.findByNameAndGroupId("Project Admin", project.getGroupId());
        UserDto customer = findPopulatedCustomer();

        TrackerDto newTracker = TestObjectFactory.createTracker();
        newTracker.setProject(project);
        newTracker.setName("Transition Test " + TestObjectFactory.getRandomString(5));
        newTracker.setCreatedBy(user);
        // With workflow off, the rows below use a null status id, so they apply to the item
        // whatever its status.
        newTracker.setUsingWorkflow(false);
        trackerManager.create(user, newTracker, null);
        assertNotNull(newTracker.getId());
        assertTrue(newTracker.getId().intValue() > 0);
        garbage.add(newTracker);

        Integer trackerId = newTracker.getId();

        TrackerLayoutDto layout = trackerManager.getBasicLayout(newTracker.getId());
        assertNotNull(layout);

        // A new tracker has no custom field 0 in its layout. It must be added before a permission
        // row for it can take effect, and the reload below confirms that it was stored.
        TrackerLayoutLabelDto custom0 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
        assertNull(custom0);
        custom0 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
        custom0.setLabel("Custom 0");
        List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
        fields.add(custom0);
        trackerLayoutDao.update(new TrackerLayoutDto(newTracker, fields));

        layout = trackerManager.getBasicLayout(newTracker.getId());
        assertNotNull(layout);

        custom0 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
        assertNotNull(custom0);

        // Choice options of field 13 are read for the new tracker. At least four are required, and
        // the first one becomes the category default.
        List<TrackerChoiceOptionDto> categoryList = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(newTracker.getId(), 13);
        assertTrue(categoryList.size() > 3);
        TrackerChoiceOptionDto category1 = categoryList.get(0);

        // The tracker's current permissions are copied and five rows are put at the head of the
        // list: estimated hours "20", the first category by id, the customer by user id, priority
        // "2" and custom field 0 "undefined". All five are visible but not editable for the
        // Project Admin role.
        List<TrackerLayoutLabelDto> permissions = new ArrayList<TrackerLayoutLabelDto>(trackerManager.findTrackerLayoutPermissionsByTracker(newTracker));
        TrackerLayoutLabelDto label = new TrackerLayoutLabelDto(10);
        label.setRoleId(role.getId());
        label.setStatusId(null);
        label.setDefaultValue("20");
        label.setVisible(Boolean.TRUE);
        label.setEditable(Boolean.FALSE);
        permissions.add(0, label);
        label = new TrackerLayoutLabelDto(13);
        label.setRoleId(role.getId());
        label.setStatusId(null);
        label.setDefaultValue(category1.getId().toString());
        label.setVisible(Boolean.TRUE);
        label.setEditable(Boolean.FALSE);
        permissions.add(0, label);
        label = new TrackerLayoutLabelDto(5);
        label.setRoleId(role.getId());
        label.setStatusId(null);
        label.setDefaultValue(customer.getId().toString());
        label.setVisible(Boolean.TRUE);
        label.setEditable(Boolean.FALSE);
        permissions.add(0, label);
        label = new TrackerLayoutLabelDto(2);
        label.setRoleId(role.getId());
        label.setStatusId(null);
        label.setDefaultValue("2");
        label.setVisible(Boolean.TRUE);
        label.setEditable(Boolean.FALSE);
        permissions.add(0, label);
        label = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
        label.setRoleId(role.getId());
        label.setStatusId(null);
        label.setDefaultValue("undefined");
        label.setVisible(Boolean.TRUE);
        label.setEditable(Boolean.FALSE);
        permissions.add(0, label);
        // setPermissions receives the whole list, the loaded rows plus the five new ones.
        trackerLayoutDao.setPermissions(trackerId, permissions);

        // Each field that has a default is cleared here: estimated hours, categories, assignees,
        // named priority and custom field 0. Values set by the factory therefore cannot hide
        // whether a default was applied.
        TrackerItemDto trackerItem = TestObjectFactory.createTaskTrackerItem();
        trackerItem.setSubmitter(user);
        trackerItem.setTracker(newTracker);
        trackerItem.setEstimatedHours(null);
        trackerItem.setCategories(null);
        trackerItem.setAssignedTo(null);
        trackerItem.setNamedPriority(null);
        trackerItem.setCustomField(0, null);
        trackerItemManager.create(user, trackerItem, null);

        // Worked trace of the defaults. "20" becomes the Double 20.0. The category id string
        // resolves to the first category option. The customer id becomes the first assignee. "2"
        // comes back as priority 2. The custom field keeps the text "undefined".
        trackerItem = trackerItemManager.findById(user, trackerItem.getId());
        assertNotNull(trackerItem);
        assertEquals(new Double(20), trackerItem.getEstimatedHours());
        assertEquals(category1.getId(), ((TrackerChoiceOptionDto) trackerItem.getCategories().get(0)).getId());
        assertEquals(customer.getId(), ((UserDto) trackerItem.getAssignedTo().get(0)).getId());
        assertEquals("2", trackerItem.getPriority().toString());
        assertEquals("undefined", trackerItem.getCustomField(0));
    }

    /**
     * Builds a workflow tracker and finds its New→Verified, Verified→Resolved and Resolved→Closed
     * transitions. It writes role permissions per status, then walks one task through all three
     * transitions. Each step checks which submitted values the manager keeps, which it replaces by
     * defaults and which history entries it writes.
     */
    public void testTransitionDefaultValue() throws Exception {
        ProjectDto project = findPopulatedProject();
        RoleDto role = roleDao.findByNameAndGroupId("Project Admin", project.getGroupId());
        UserDto customer = findPopulatedCustomer();

        // One ActionData built from a mock request is reused for the tracker create and for every
        // item create and update in this test.
        ActionData actionData = new ActionData(MockObjectFactory.createHttpServletRequest());

        TrackerDto newTracker = TestObjectFactory.createTracker();
        newTracker.setProject(project);
        newTracker.setName("Transition Test " + TestObjectFactory.getRandomString(5));
        newTracker.setCreatedBy(user);
        newTracker.setUsingWorkflow(true);
        trackerManager.create(user, newTracker, actionData);
        assertNotNull(newTracker.getId());
        assertTrue(newTracker.getId().intValue() > 0);
        garbage.add(newTracker);

        Integer trackerId = newTracker.getId();

        // The choice options are keyed first by field id and then by an Object key. Statuses are
        // looked up by lower-case name, and priorities by the Integer values 1 to 5.
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions = trackerLayoutDao.getTrackerChoiceOptions(newTracker);
        Map<Object, TrackerChoiceOptionDto> statusOptions = choiceOptions.get(7);
        assertNotNull(statusOptions);
        TrackerChoiceOptionDto newStatus = statusOptions.get("new");
        assertNotNull(newStatus);
        TrackerChoiceOptionDto verifiedStatus = statusOptions.get("verified");
        assertNotNull(verifiedStatus);
        TrackerChoiceOptionDto resolvedStatus = statusOptions.get("resolved");
        assertNotNull(resolvedStatus);
        TrackerChoiceOptionDto closedStatus = statusOptions.get("closed");
        assertNotNull(closedStatus);
        
        Map<Object, TrackerChoiceOptionDto> priorities = choiceOptions.get(2);
        assertNotNull(priorities);
        TrackerChoiceOptionDto prio1 = priorities.get(1);
        TrackerChoiceOptionDto prio2 = priorities.get(2);
        TrackerChoiceOptionDto prio3 = priorities.get(3);
        TrackerChoiceOptionDto prio4 = priorities.get(4);
        TrackerChoiceOptionDto prio5 = priorities.get(5);
        assertNotNull(prio1);
        assertNotNull(prio2);
        assertNotNull(prio3);
        assertNotNull(prio4);
        assertNotNull(prio5);
        
        // The test requires at least four categories and uses the first three. Each of category1,
        // category2 and category3 becomes the expected value in a different step.
        List<TrackerChoiceOptionDto> categoryList = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(newTracker.getId(), 13);
        assertTrue(categoryList.size() > 3);
        TrackerChoiceOptionDto category1 = categoryList.get(0);
        TrackerChoiceOptionDto category2 = categoryList.get(1);
        TrackerChoiceOptionDto category3 = categoryList.get(2);

        List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(trackerId);
        WorkflowTransitionDto verifyTransition =null, resolveTransition = null, closeTransition = null;
        
        // Each transition is matched by its from and to status pair. If two transitions had the
        // same pair, the later one in the list would win, and the three assertions after the loop
        // fail if any pair is missing.
        for (WorkflowTransitionDto trans: transitions) {
            if (newStatus.equals(trans.getFromStatus()) && verifiedStatus.equals(trans.getToStatus())) {
                verifyTransition = trans;
            } else if (verifiedStatus.equals(trans.getFromStatus()) && resolvedStatus.equals(trans.getToStatus())) {
                resolveTransition = trans;
            } else if (resolvedStatus.equals(trans.getFromStatus()) && closedStatus.equals(trans.getToStatus())) {
                closeTransition = trans;
            }
        }

        assertNotNull(verifyTransition); assertNotNull(resolveTransition); assertNotNull(closeTransition);
        
        TrackerLayoutDto layout = trackerManager.getBasicLayout(newTracker.getId());
        assertNotNull(layout);

        // As in the create-default test, custom field 0 is absent on a new tracker and is added to
        // the layout before any permission row refers to it.
        TrackerLayoutLabelDto custom0 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
        assertNull(custom0);
        custom0 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
        custom0.setLabel("Custom 0");
        List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
        fields.add(custom0);
        trackerLayoutDao.update(new TrackerLayoutDto(newTracker, fields));

        layout = trackerManager.getBasicLayout(newTracker.getId());
        assertNotNull(layout);

        custom0 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
        assertNotNull(custom0);

        // Set permissions
        List<TrackerLayoutLabelDto> permissions = new ArrayList<TrackerLayoutLabelDto>(trackerManager.findTrackerLayoutPermissionsByTracker(newTracker));
        boolean verifySet = false, resolveSet = false, closeSet = false;
        // The else-if chain matches each loaded permission row against the first transition whose
        // target status equals the row's status. The three flags only prove that the loaded
        // permissions hold at least one row for the Verified, Resolved and Closed statuses.
        for (TrackerLayoutLabelDto label : permissions) {
            if (verifyTransition.getToStatusId().equals(label.getStatusId())) {
                verifyTransition.setGrantedToAssignee(Boolean.FALSE);
                verifyTransition.setGrantedToSubmitter(Boolean.TRUE);
                verifySet = true;
            } else if (resolveTransition.getToStatusId().equals(label.getStatusId())) {
                resolveTransition.setGrantedToAssignee(Boolean.FALSE);
                resolveTransition.setGrantedToSubmitter(Boolean.TRUE);
                resolveSet = true;
            } else if (closeTransition.getToStatusId().equals(label.getStatusId())) {
                closeTransition.setGrantedToAssignee(Boolean.FALSE);
                closeTransition.setGrantedToSubmitter(Boolean.TRUE);
                closeSet = true;
            }
        }
        assertTrue(verifySet); assertTrue(resolveSet); assertTrue(closeSet);
        
        // Set default field values and permissions for 'New' status
        TrackerLayoutLabelDto fieldPerm;
        // These three rows have a null status id, so they give the Project Admin role read-only
        // access to category, priority and estimated hours independent of the status. None of them
        // carries a default.
        fieldPerm = new TrackerLayoutLabelDto(13); // Category
        fieldPerm.setStatusId(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(2); // Priority
        fieldPerm.setStatusId(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);

        fieldPerm = new TrackerLayoutLabelDto(10); // Estimated Hours
        fieldPerm.setStatusId(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);

        fieldPerm = new TrackerLayoutLabelDto(10); // Estimated Hours
        // The verify transition starts at New, so these rows set the defaults an item gets when
        // created in New: 20 hours, the first category and priority 1. Assigned-to is hidden in
        // New.
        fieldPerm.setStatusId(verifyTransition.getFromStatusId());
        fieldPerm.setDefaultValue("20");
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(13); // Category
        fieldPerm.setStatusId(verifyTransition.getFromStatusId());
        fieldPerm.setDefaultValue(category1.getId().toString());  // this value should be kept later when updating!
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(2); // Priority
        fieldPerm.setStatusId(verifyTransition.getFromStatusId());
        fieldPerm.setDefaultValue("1");
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(5); // AssignedTo
        fieldPerm.setStatusId(verifyTransition.getFromStatusId()); 
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.FALSE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        // Default values of transition from 'New' to 'Verified':
        fieldPerm = new TrackerLayoutLabelDto(10); // Estimated Hours
        // Rows for the Verified status. Estimated hours is the only editable field, and category
        // is marked required. Every field gets a default that differs from the New defaults, so
        // the assertions after the update can tell which value came from where.
        fieldPerm.setStatusId(verifyTransition.getToStatusId());
        fieldPerm.setDefaultValue("20");
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(13); // Category
        fieldPerm.setStatusId(verifyTransition.getToStatusId());
        fieldPerm.setDefaultValue(category2.getId().toString());  // this value should be kept later when updating!
        fieldPerm.setRequired(Boolean.TRUE);    // we force this field here to test it later
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(5); // AssignedTo
        fieldPerm.setStatusId(verifyTransition.getToStatusId()); 
        fieldPerm.setDefaultValue(customer.getId().toString()); 
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(2); // Priority
        fieldPerm.setStatusId(verifyTransition.getToStatusId());
        fieldPerm.setDefaultValue("2");
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);

        fieldPerm = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0)); // CustomField0
        fieldPerm.setStatusId(verifyTransition.getToStatusId());
        fieldPerm.setDefaultValue("undefined");
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.FALSE);
        permissions.add(0, fieldPerm);
        
        // Default values of workflow transition from 'Verified' to 'Resolved':
        fieldPerm = new TrackerLayoutLabelDto(10); // Estimated Hours
        // Rows for the Resolved status. Every field is editable with no default, and Resolution is
        // required, so the manager must reject an update to Resolved that carries no resolution.
        fieldPerm.setStatusId(resolveTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(13); // Category
        fieldPerm.setStatusId(resolveTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(5); // AssignedTo
        fieldPerm.setStatusId(resolveTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(2); // Priority
        fieldPerm.setStatusId(resolveTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);

        fieldPerm = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0)); // CustomField0
        fieldPerm.setStatusId(resolveTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(15); // Resolution
        fieldPerm.setStatusId(resolveTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRequired(Boolean.TRUE);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);

        // Default values of workflow transition from 'Resolved' to 'Closed':
        fieldPerm = new TrackerLayoutLabelDto(10); // Estimated Hours
        // Rows for the Closed status. Every field is editable. Estimated hours carries a default
        // of "20", but the close step below submits 40, so the submitted value is expected to win.
        fieldPerm.setStatusId(closeTransition.getToStatusId());
        fieldPerm.setDefaultValue("20");
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(13); // Category
        fieldPerm.setStatusId(closeTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(5); // AssignedTo
        fieldPerm.setStatusId(closeTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);
        
        fieldPerm = new TrackerLayoutLabelDto(2); // Priority
        fieldPerm.setStatusId(closeTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);

        fieldPerm = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0)); // CustomField0
        fieldPerm.setStatusId(closeTransition.getToStatusId());
        fieldPerm.setDefaultValue(null);
        fieldPerm.setRoleId(role.getId());
        fieldPerm.setVisible(Boolean.TRUE);
        fieldPerm.setEditable(Boolean.TRUE);
        permissions.add(0, fieldPerm);

        trackerLayoutDao.setPermissions(trackerId, permissions);
        
        // The item starts in New with hours and categories cleared, so the New defaults fill them
        // in on create: 20.0 hours, category1 and priority 1.
        TrackerItemDto trackerItem = TestObjectFactory.createTaskTrackerItem();
        trackerItem.setSubmitter(user);
        trackerItem.setTracker(newTracker);
        trackerItem.setStatus(newStatus);
        trackerItem.setEstimatedHours(null);
        trackerItem.setCategories(null);
        
        trackerItemManager.create(user, trackerItem, actionData);

        // Verify initial default values
        trackerItem = trackerItemManager.findById(user, trackerItem.getId());
        assertNotNull(trackerItem);
        assertEquals("Initial status should be 'New'", newStatus, trackerItem.getStatus());
        assertEquals("'Estimated Hours' should be set to default value '20'", new Double(20), trackerItem.getEstimatedHours());
        assertNotNull(trackerItem.getCategories()); assertEquals(1, trackerItem.getCategories().size());
        assertEquals("'Category' should be set to default value", category1, trackerItem.getCategories().get(0));
        assertNotNull(trackerItem.getNamedPriority());
        assertEquals("'Priority' should be set to default 1", prio1, trackerItem.getNamedPriority());
  
        // Now modify the tracker item manually, change status to 'Verified'
        trackerItem = trackerItem.clone();
        trackerItem.setStatus(verifiedStatus);
        trackerItem.setNamedPriority(new NamedDto(Integer.valueOf(4), "Urgent"));
        trackerItem.setEstimatedHours(null);
        trackerItemManager.update(user, trackerItem, actionData);
        
        // Verify updated values
        trackerItem = trackerItemDao.findById(trackerItem.getId());
        assertNotNull(trackerItem.getStatus());
        assertEquals("'Status' should be 'Verified'", verifiedStatus, trackerItem.getStatus());
        // estimated hours was cleared manually and stays empty, despite of the default value 20
        assertNull("'Estimated Hours' should be null, despite of default value", trackerItem.getEstimatedHours());
        // Category retains its previous value
        assertNotNull(trackerItem.getCategories()); assertEquals(1, trackerItem.getCategories().size());
        assertEquals("'Category' should have retained it's previous " +
        		"value, although not editable and different default value (BUGS 25477, 25694)", category1, trackerItem.getCategories().get(0));
        // On verifying the transition, 'Assigned to' is set to its default value
        assertNotNull(trackerItem.getAssignedTo());
        assertEquals("'Assigned to' should be reset to default", customer.getId(), trackerItem.getAssignedTo().get(0).getId());
        // on verifying the transition, the manual changes to the priority during editing are discarded
        assertNotNull(trackerItem.getNamedPriority());
        assertEquals("'Priority' changes should be discarded", prio1, trackerItem.getNamedPriority());
        assertNotNull(trackerItem.getCustomField(0));
        assertEquals("'CustomField[0]' should be set to default value", "undefined", trackerItem.getCustomField(0));

        // change history should contain the following entries: Verify transition to change the
        // status, and default values for estimated hours and category
        List<TrackerItemHistoryEntryDto> history = trackerItemHistoryDao.findByItemId(user, trackerItem.getId());
        assertNotNull(history);
        assertEquals(4, history.size());
        
        // Only labels that have a branch are checked. An entry with any other label passes without
        // an assertion.
        for (TrackerItemHistoryEntryDto entry : history) {
            if (entry.getLabel().getId().intValue() == 7) {  // status
                assertEquals(newStatus.getName(), entry.getOldValue());
                assertEquals(verifiedStatus.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 10) { // estimated hours
                assertNull(entry.getNewValue());
                assertEquals("20.0", entry.getOldValue());
            } else if (entry.getLabel().getId().intValue() == 13) { // category
                assertNull(entry.getOldValue());
                assertEquals(category1.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 5) { // assigned to
                assertNull(entry.getOldValue());
                assertEquals(customer.getInterwikiLink(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(0)) { // custom field
                assertNull(entry.getOldValue());
                assertEquals("undefined", entry.getNewValue());
            }
        }

        // avoid equal milliseconds
        Thread.sleep(1000);
        
        // now we try to resolve the Task. All 'Resolve' fields should be editable and unset values, [Resolution] is required.
        trackerItem = trackerItem.clone();

        trackerItem.setStatus(resolvedStatus);
        trackerItem.setEstimatedHours(new Double(30));
        trackerItem.setCategories(PersistenceUtils.createSingleItemList(category2));
        trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(user));
        trackerItem.setNamedPriority(prio5);
        trackerItem.setCustomField(0, "test");

        // Resolution is required in Resolved and the item has none, so the manager is expected to
        // throw IllegalArgumentException. Any other exception type escapes the test.
        try {
            trackerItemManager.update(user, trackerItem, actionData);
            fail("Could resolve task without 'Resolution'");
        } catch(IllegalArgumentException ex) {
        }

        Map<Object, TrackerChoiceOptionDto> resolutions = choiceOptions.get(15);
        assertNotNull(resolutions);
        TrackerChoiceOptionDto fixed = resolutions.get("fixed");
        assertNotNull(fixed);
            
        // The same clone is retried with the "fixed" resolution, which satisfies the required
        // field.
        trackerItem.setResolutions(PersistenceUtils.createSingleItemList(fixed));
        trackerItemManager.update(user, trackerItem, actionData);

        // Verify that the defaults are NOT set for editable fields in the transition layout
        trackerItem = trackerItemDao.findById(trackerItem.getId());
        assertNotNull(trackerItem.getStatus());
        assertEquals("'Status' should be 'Resolved'", resolvedStatus, trackerItem.getStatus());
        assertNotNull(trackerItem.getEstimatedHours());
        assertEquals("'Estimated Hours' should be '30.0'", new Double(30), trackerItem.getEstimatedHours());
        assertNotNull(trackerItem.getCategories());
        assertEquals("'Category' should be '" + category2.getName() + "'", category2, trackerItem.getCategories().get(0));
        assertNotNull(trackerItem.getAssignedTo());
        assertEquals("'Assigned to' should be the owner", user.getId(), trackerItem.getAssignedTo().get(0).getId());
        assertNotNull(trackerItem.getNamedPriority());
        assertEquals("'Priority' should be '5'", prio5, trackerItem.getNamedPriority());
        assertNotNull(trackerItem.getResolutions());
        assertEquals("'Resolution' should be 'fixed'", fixed, trackerItem.getResolutions().get(0));
        assertNotNull(trackerItem.getCustomField(0));
        assertEquals("'CustomField[0]' should be 'test'", "test", trackerItem.getCustomField(0));
        
        // change history should contain the following entries: Verified -> Resolved / Resolution
        history = trackerItemHistoryDao.findByItemId(user, trackerItem.getId());
        assertNotNull(history);
        assertEquals(11, history.size());
        
        // Only the first six entries are inspected. The resolution entry has no branch, so if it
        // is among them it passes unchecked.
        for (TrackerItemHistoryEntryDto entry : history.subList(0, 6)) {
            if (entry.getLabel().getId().intValue() == 7) {  // status
                assertEquals(verifiedStatus.getName(), entry.getOldValue());
                assertEquals(resolvedStatus.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 10) { // estimated hours
                assertNull(entry.getOldValue());
                assertEquals("30.0", entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 13) { // category
                assertEquals(category1.getName(), entry.getOldValue());
                assertEquals(category2.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 5) { // assigned to
                assertEquals(customer.getInterwikiLink(), entry.getOldValue());
                assertEquals(user.getInterwikiLink(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 2) { // priority
                assertEquals(prio1.getName(), entry.getOldValue());
                assertEquals(prio5.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(0)) { // custom field
                assertEquals("undefined", entry.getOldValue());
                assertEquals("test", entry.getNewValue());
            }
        }

        Thread.sleep(1000);
        
        // Now we modify all editable fields and close the issue
        trackerItem = trackerItem.clone();

        // Every field is editable in Closed, so the new values must all be saved, including 40
        // hours despite the default of "20".
        trackerItem.setStatus(closedStatus);
        trackerItem.setEstimatedHours(new Double(40));
        trackerItem.setCategories(PersistenceUtils.createSingleItemList(category3));
        // Two assignees make the stored assigned-to value a list. Its history text is checked
        // below by splitting on ";".
        List<UserDto> assignees = new ArrayList<UserDto>(2);
        assignees.add(user);
        assignees.add(customer);
        trackerItem.setAssignedTo(assignees);
        trackerItem.setNamedPriority(prio4);
        trackerItem.setCustomField(0, "test again");

        trackerItemManager.update(user, trackerItem, actionData);
        
        // Verify that the modified values are saved
        trackerItem = trackerItemDao.findById(trackerItem.getId());
        assertNotNull(trackerItem.getStatus());
        assertEquals("'Status' should be 'Closed'", closedStatus, trackerItem.getStatus());
        assertNotNull(trackerItem.getEstimatedHours());
        assertEquals("'Estimated Hours' should be '40.0'", new Double(40), trackerItem.getEstimatedHours());
        assertNotNull(trackerItem.getCategories());
        assertEquals("'Category' should be '" + category3.getName() + "'", category3, trackerItem.getCategories().get(0));
        assertNotNull(trackerItem.getAssignedTo());
        assertTrue("'Assigned to' should contain user", trackerItem.getAssignedTo().contains(user));
        assertTrue("'Assigned to' should contain customer", trackerItem.getAssignedTo().contains(customer));
        assertNotNull(trackerItem.getNamedPriority());
        assertEquals("'Priority' should be 4", prio4, trackerItem.getNamedPriority());
        assertNotNull(trackerItem.getCustomField(0));
        assertEquals("'CustomField[0]' should be 'test again'", "test again", trackerItem.getCustomField(0));
        
        // Fields editable again, change history should contain the following entries: Resolved -> Closed
        history = trackerItemHistoryDao.findByItemId(user, trackerItem.getId());
        assertNotNull(history);
        assertEquals(17, history.size());
        
        for (TrackerItemHistoryEntryDto entry : history.subList(0, 6)) {
            if (entry.getLabel().getId().intValue() == 7) {  // status
                assertEquals(resolvedStatus.getName(), entry.getOldValue());
                assertEquals(closedStatus.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 10) { // estimated hours
                assertEquals("30.0", entry.getOldValue());
                assertEquals("40.0", entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 13) { // category
                assertEquals(category2.getName(), entry.getOldValue());
                assertEquals(category3.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == 5) { // assigned to
                assertEquals(user.getInterwikiLink(), entry.getOldValue());
                // The new value lists both users in an order that is not fixed, so it is split on
                // ";" and each link is looked up instead of comparing the whole string.
                String[] ids = entry.getNewValue().split(";");
                assertTrue(ArrayUtils.contains(ids, customer.getInterwikiLink()));
                assertTrue(ArrayUtils.contains(ids, user.getInterwikiLink()));
            } else if (entry.getLabel().getId().intValue() == 2) { // priority
                assertEquals(prio5.getName(), entry.getOldValue());
                assertEquals(prio4.getName(), entry.getNewValue());
            } else if (entry.getLabel().getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(0)) { // custom field
                assertEquals("test", entry.getOldValue());
                assertEquals("test again", entry.getNewValue());
            }
        }

    }

    /**
     * Test Transition field updates
     * @throws Exception
     */
    public void testTransitionFieldUpdates() throws Exception {
        // Attaches two field updates to a workflow transition: a mandatory resolution update and
        // an optional start date update. It checks how they affect the status layout and the
        // transition layout, how initialize applies them, and how later edits and invalid status
        // changes are treated.
        ProjectDto project = findPopulatedProject();
        
        // Create test tracker with workflow
        TrackerDto master = TestObjectFactory.createTracker();
        master.setProject(project);
        master.setName("Master");
        master.setKeyName("ROOT");
        master.setType(new TrackerTypeDto());
        master.getType().setId(6);
        master.setUsingWorkflow(true);
        master.setCreatedBy(user);
        
        ActionData actionData = MockObjectFactory.createActionData();
        // Create tracker with default transitions
        trackerManager.create(user, master, actionData);
        garbage.add(master);
        
        // Load workflows
        List<WorkflowTransitionDto> defaultTransitions = workflowTransitionDao.findByTrackerId(master.getId(), true);
        assertNotNull(defaultTransitions);
        assertFalse(defaultTransitions.isEmpty());
        for (WorkflowTransitionDto transition: defaultTransitions) {
            assertNotNull(transition);
            assertEquals(transition.getTracker(), master);
            assertTrue(transition.getRolesGranted() != null && !transition.getRolesGranted().isEmpty());
            assertTrue(transition.getFieldUpdates() != null && transition.getFieldUpdates().isEmpty());
        }
        
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValues = trackerManager.getTrackerChoiceOptions(master);
        assertNotNull("Tracker choice values not found", choiceValues);
        
        // find statuses
        Map<Object, TrackerChoiceOptionDto> statusValues = choiceValues.get(7);
        assertNotNull("Tracker status values not found", statusValues);
        TrackerChoiceOptionDto newStatus = statusValues.get("new");
        assertNotNull("Tracker status 'New' not found", newStatus);
        TrackerChoiceOptionDto verifiedStatus = statusValues.get("verified");
        assertNotNull("Tracker status 'Verified' not found", verifiedStatus);
        
        // find 'Verify' transition
        WorkflowTransitionDto verifyTrans = workflowTransitionDao.findByAlternateKey(master.getId(), newStatus.getId(), verifiedStatus.getId());
        assertNotNull("Tracker state transition 'Verify' not found", verifyTrans);
        assertEquals("Tracker state transition 'Verify' not found", "Verify", verifyTrans.getName());
        assertNull("Verify transition field updates should be not loaded yet", verifyTrans.getFieldUpdates());
        
        // Create and set field updates for transition
        Map<Object, TrackerChoiceOptionDto> resolutionValues = choiceValues.get(15);
        assertNotNull("Tracker resolution values not found", resolutionValues);
        TrackerChoiceOptionDto inDevelopment = resolutionValues.get("in development");
        assertNotNull("Tracker resolution 'In Development' not found", inDevelopment);
        
        // A required field update counts as mandatory. Its value is the resolution name, not the
        // option id.
        TrackerLayoutLabelDto resolutionUpdate = new TrackerLayoutLabelDto(15);
        resolutionUpdate.setDefaultValue(inDevelopment.getName());          // mandatory field update
        resolutionUpdate.setRequired(Boolean.TRUE);                         // will be set as required for context 'verified'
 
        // A field update that is not required counts as optional. The test expects "2" to give a
        // start date later than the current time.
        TrackerLayoutLabelDto startDateUpdate= new TrackerLayoutLabelDto(8);
        startDateUpdate.setDefaultValue(String.valueOf(2)); // optional field update to 'Tomorrow'
        startDateUpdate.setRequired(Boolean.FALSE);
        
        verifyTrans.setGrantedToSubmitter(Boolean.TRUE);                    // need to set this for unit test
        verifyTrans.setGrantedToAssignee(Boolean.TRUE);
        verifyTrans.setFieldUpdates(PersistenceUtils.createList(resolutionUpdate, startDateUpdate));
        
        // The transition is stored with its grant flags and field updates and then reloaded by
        // tracker and transition id, so the layouts below see the stored version.
        workflowTransitionDao.update(verifyTrans);

        verifyTrans = workflowTransitionDao.findById(master.getId(), verifyTrans.getId());
        assertNotNull("Updated Verify transition not found", verifyTrans);

        // Check layout permissions
        TrackerLayoutDto verifiedLayout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, master.getId(), verifiedStatus.getId(), Boolean.TRUE);
        assertNotNull("Tracker Layout for Verified status not found", verifiedLayout);
        
        TrackerLayoutLabelDto statusField = verifiedLayout.getField(7);
        assertNotNull("'Status' field not found", statusField);
        assertNull("'Status' field should not have a default value", statusField.getDefaultValue());

        TrackerLayoutLabelDto resolutionField = verifiedLayout.getField(15);
        assertNotNull("'Resolution' field not found", resolutionField);
        assertEquals("'Resolution' field should be editable", Boolean.TRUE, resolutionField.getEditable());
        assertNull("'Resolution' field should not have a default value", resolutionField.getDefaultValue());

        TrackerLayoutLabelDto startDateField = verifiedLayout.getField(8);
        assertNotNull("'Start date' field not found", startDateField);
        assertEquals("'Start date' field should be editable", Boolean.TRUE, startDateField.getEditable());
        assertNull("'Start date' field should not have a default value", startDateField.getDefaultValue());

        // Load permissions for Verify transition
        TrackerLayoutDto verifyTransLayout = trackerManager.findTrackerLayoutByTrackerAndTransition(user, master.getId(), verifyTrans, Boolean.TRUE);
        assertNotNull("Tracker Layout for Verify transition not found", verifyTransLayout);
        
        statusField = verifyTransLayout.getField(7);
        assertNotNull("'Status' field not found", statusField);
        assertNull("'Status' field should not have a default value", statusField.getDefaultValue());

        resolutionField = verifyTransLayout.getField(15);
        assertNotNull("'Resolution' field not found", resolutionField);
        assertEquals("'Resolution' field should not be editable, because a mandatory field update exists", Boolean.FALSE, resolutionField.getEditable());
        
        startDateField = verifyTransLayout.getField(8);
        assertNotNull("'Start date' field not found", startDateField);
        assertEquals("'Start date' field should be editable, because only a default field update exists", Boolean.TRUE, startDateField.getEditable());

        // Create a new test tracker item
        TrackerItemDto testItem = new TrackerItemDto();
        testItem.setTracker(master);
        testItem.setSubmittedAt(new Date());
        testItem.setSubmitter(user);
        testItem.setName("Transition field update test item");
        testItem.setDescription("Item to test transition field updates");
        testItem.setAssignedTo(PersistenceUtils.createSingleItemList(user));
        
        // Initialize and create the issue:
        trackerItemManager.initialize(user, testItem, verifyTransLayout.getFields(), null);
        assertEquals("TestItem status should be 'New'", newStatus, testItem.getStatus());
        trackerItemManager.create(user, testItem, MockObjectFactory.createActionData());
        assertEquals("TestItem status should be initially 'New'", newStatus, testItem.getStatus());
        assertNull("TestItem startDate should be initially 'Unset'", testItem.getStartDate());
        
        // Then initialize with transition field updates:
        trackerItemManager.initialize(user, testItem, verifyTransLayout.getFields(), verifyTrans);
        assertEquals("TestItem 'Status' should be initialized to 'Verified'", verifiedStatus, testItem.getStatus());
        assertTrue("TestItem 'Resolution' should be initialized to 'In Development'", testItem.getResolutions() != null && testItem.getResolutions().contains(inDevelopment));
        assertTrue("TestItem 'Start Date' should be initialized to 'Tomorrow'", testItem.getStartDate() != null && testItem.getStartDate().after(new Date()));
        
        // Do another edit
        Date startDate = new Date();
        TrackerChoiceOptionDto resolutionFixed = resolutionValues.get("fixed");
        assertNotNull("Tracker resolution 'Fixed' not found", resolutionFixed);
        // On update, the edited start date is kept because its field update is optional, while the
        // edited resolution is replaced because its field update is mandatory.
        testItem.setStartDate(startDate);                         // should be updated
        testItem.setResolutions(PersistenceUtils.createSingleItemList(resolutionFixed));     // should be reset to 'In Development', because mandatory field update
        
        trackerItemManager.update(user, testItem, MockObjectFactory.createActionData());
        
        assertEquals("TestItem status should be 'Verified'", verifiedStatus, testItem.getStatus());
        assertTrue("TestItem resolution update to 'Fixed' should be overwritten with mandatory field update to 'In Development'", testItem.getResolutions() != null && testItem.getResolutions().contains(inDevelopment));
        assertEquals("TestItem 'Start Date' should be changed as requested, because only default field update", startDate, testItem.getStartDate());
        
        // reverting status to 'Unset'should throw an exception
        try {
            // A null status is not a transition that leads out of Verified, so the update must
            // throw IllegalArgumentException.
            testItem.setStatus(null);
            trackerItemManager.update(user, testItem, MockObjectFactory.createActionData());
            fail("State transition to [Unset] should not be applicable for '" + testItem + "' in status " + verifiedStatus);
        } catch(IllegalArgumentException ex) {
            logger.info("Received expected exception: " + ex.getMessage());
        }
        
        // Create second test issue
        TrackerItemDto testItem2 = new TrackerItemDto();
        testItem2.setTracker(master);
        testItem2.setSubmittedAt(new Date());
        testItem2.setSubmitter(user);
        testItem2.setName("Transition field update test item");
        testItem2.setDescription("Item to test transition field updates");
        testItem2.setAssignedTo(PersistenceUtils.createSingleItemList(user));
        
        TrackerChoiceOptionDto resolvedStatus = statusValues.get("resolved");
        assertNotNull("Tracker status 'Resolved' not found", resolvedStatus);
        
        try {
            // Resolved cannot be reached from an unset status, so creating the item directly in
            // Resolved must throw.
            testItem2.setStatus(resolvedStatus); // this state is not directly reachable from 'Unset' status
            trackerItemManager.create(user, testItem2, MockObjectFactory.createActionData());
            fail("Initial status [Resolved] should not be applicable for new '" + testItem + "'");
        } catch(IllegalArgumentException ex) {
            logger.info("Received expected exception: " + ex.getMessage());
        }
        
        // With the status cleared, creation succeeds. initialize without a transition then reports
        // New, and an update with no further edits keeps New.
        testItem2.setStatus(null);
        trackerItemManager.create(user, testItem2, MockObjectFactory.createActionData());
        trackerItemManager.initialize(user, testItem2, verifyTransLayout.getFields(), null);
        assertEquals("TestItem2 status should be 'New'", newStatus, testItem2.getStatus());
        
        // So we are fine:
        trackerItemManager.update(user, testItem2, MockObjectFactory.createActionData());
        assertEquals("TestItem2 status should be changed to 'New'", newStatus, testItem2.getStatus());
    }

    /**
     * Creating a single item must leave exactly one entry in its state change history.
     */
    public void testEmptyStateChangeHistory() throws Exception {
        //create an item in 'new' state and check its state change history:
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        item.setSubmitter(user);
        item.setTracker(tracker);
        item.setPriority(1);
        item.setStartDate(new Date());
        trackerItemManager.create(user, item, null);

        List history = trackerItemManager.getStateChangeHistory(user, item.getId());
        assertEquals(1, history.size());
    }

    /**
     * Moves an item from New to Verified to Closed and checks that the state change history holds
     * three snapshots, labelled Submit, Edit and Edit. Each snapshot carries the status,
     * assignees, priority, dates and resolutions as they were at that point.
     */
    public void testStateChangeHistory() throws Exception {
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerManager.getTrackerChoiceOptions(tracker);

        // The status map is keyed by name here, as elsewhere. The closed status further down is
        // looked up with an Integer key in the same map.
        Map<Object, TrackerChoiceOptionDto> stati = choices.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
        assertNotNull("Tracker status options not found", stati);
        Map<Object, TrackerChoiceOptionDto> resolutions = choices.get(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
        assertNotNull("Tracker resolution options not found", resolutions);

        //create an item in 'new' state:
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        TrackerChoiceOptionDto statusNew = stati.get("new");
        assertNotNull("Tracker status 'New' not found", statusNew);
        item.setSubmitter(user);
        item.setTracker(tracker);
        item.setStatus(statusNew);
        item.setPriority(1);
        item.setStartDate(new Date());
        trackerItemManager.create(user, item, null);
        garbage.add(item);

        //change state to 'verified':
        Thread.sleep(1500);
        // A new user is created to act as assignee, and a Customer role in the project's group is
        // given to that user.
        UserDto assignee = TestObjectFactory.createUser();
        userDao.create(assignee);
        garbage.add(assignee);
        //give the assignee a customer role so that the tracker becomes visible:
        GroupDto projGroup = new GroupDto(tracker.getProject().getGroupId());
        RoleDto customer = roleDao.findByNameAndGroupId("Customer", projGroup.getId());
        groupUserRoleDao.create(new GroupUserRoleDto(projGroup, assignee, customer));

        // In one update the item gets a supervisor, an assignee, an assigned-at date, priority 2,
        // status Verified and resolution In Development. The second snapshot must show these
        // values.
        item.setSupervisors(PersistenceUtils.createSingleItemList(user));
        item.setAssignedTo(PersistenceUtils.createSingleItemList(assignee));
        item.setAssignedAt(new Date());
        item.setPriority(2);
        TrackerChoiceOptionDto verified = stati.get("verified");
        assertNotNull("Tracker status 'Verified' not found", verified);
        item.setStatus(verified);
        TrackerChoiceOptionDto inDevelopment = resolutions.get("in development");
        assertNotNull("Tracker resolution 'In Development' not found", inDevelopment);
        item.setResolutions(PersistenceUtils.createSingleItemList(inDevelopment));
        trackerItemManager.update(user, item, null);

        //change state to 'closed':
        Thread.sleep(1500);
        TrackerChoiceOptionDto closed = stati.get(6);
        assertNotNull("Tracker status 'Closed' not found", closed);
        item.setStatus(closed);
        TrackerChoiceOptionDto implemented = resolutions.get("implemented");
        assertNotNull("Tracker resolution 'Implemented' not found", implemented);
        item.setResolutions(PersistenceUtils.createSingleItemList(implemented));
        trackerItemManager.update(user, item, null);

        //verify state change history:
        List<TrackerItemHistoryEntryDto> history = trackerItemManager.getStateChangeHistory(user, item.getId());
        assertEquals(3, history.size());

        // The Submit snapshot shows the values from create: New, no assignee, priority 1, a start
        // date and no end date.
        TrackerItemHistoryEntryDto submit = history.get(0);
        TrackerItemDto state0 = submit.getTrackerItem();
        assertEquals("Submit", submit.getFieldName());
        assertNotNull("Initial status missing", state0.getStatus()); assertEquals("New", state0.getStatus().getName());
        assertNull("Unexpected AssignedTo", state0.getAssignedTo());
        assertEquals(Integer.valueOf(1), state0.getPriority());
        assertNotNull("Missing start date", state0.getStartDate());
        assertNull("Unexpected end date", state0.getEndDate());

        TrackerItemHistoryEntryDto edit1 = history.get(1);
        TrackerItemDto state1 = edit1.getTrackerItem();
        assertEquals("Edit", edit1.getFieldName());
        assertNotNull("Second status missing", state1.getStatus()); assertEquals("Verified", state1.getStatus().getName());
        assertNotNull("Missing AssignedTo", state1.getAssignedTo()); assertTrue("Wrong AssignedTo", state1.getAssignedTo().contains(assignee));
        assertEquals(Integer.valueOf(2), state1.getPriority());
        assertNotNull("Missing Resolution", state1.getResolutions()); assertFalse("Wrong Resolution", state1.getResolutions().isEmpty());
        assertEquals("In Development", state1.getResolutions().get(0).getName());

        // The last snapshot is again labelled "Edit" and shows Closed with the Implemented
        // resolution.
        TrackerItemHistoryEntryDto close = history.get(2);
        TrackerItemDto state2 = close.getTrackerItem();
        assertEquals("Edit", close.getFieldName());
        assertNotNull("Close status missing", state2.getStatus()); assertEquals("Closed", state2.getStatus().getName());
        assertNotNull("Missing Resolution", state2.getResolutions()); assertFalse("Wrong Resolution", state2.getResolutions().isEmpty());
        assertEquals("Implemented", state2.getResolutions().get(0).getName());
    }
    
    // Helpers

    protected static void assertTrackerItemsOwner(List<TrackerItemDto> trackerItems, UserDto owner) {
        // Checks are skipped entirely for a null owner, an owner without an id or a null list.
        // Each item passes if the owner submitted it or is the first of its assignees; later
        // assignees are not looked at.
        if (owner!=null && owner.getId()!=null && trackerItems!=null) {
            for (TrackerItemDto trackerItem: trackerItems) {
                boolean submittedBy = owner.getId().equals(trackerItem.getSubmitter().getId());
                boolean assignedTo = trackerItem.getAssignedTo()!=null && !trackerItem.getAssignedTo().isEmpty() && owner.getId().equals(trackerItem.getAssignedTo().get(0).getId());
                assertTrue(submittedBy || assignedTo);
            }
        }
    }

    /**
     * Creates and persists an item on the shared tracker with a milestone, a start date, 45.7
     * estimated hours and description format "W". The item is added to the inherited garbage list,
     * and the created instance, now carrying its new id, is returned.
     */
    private TrackerItemDto createTrackerItem() throws Exception {
        final int m1MilestoneId = 174;
        final int m1MilestoneLabelId = 30;

        TrackerChoiceOptionDto m1Milestone = new TrackerChoiceOptionDto();
        m1Milestone.setId(m1MilestoneId);
        m1Milestone.setLabelId(m1MilestoneLabelId);
        List milestones = PersistenceUtils.createSingleItemList(m1Milestone);

        TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
        trackerItem.setTracker(tracker);
        trackerItem.setSubmitter(user);
        trackerItem.setMilestones(milestones);
        trackerItem.setStartDate(new Date());
        trackerItem.setEstimatedHours(new Double(45.7));
        trackerItem.setDescriptionFormat("W");

        trackerItemManager.create(user, trackerItem, null);
        garbage.add(trackerItem);

        return trackerItem;
    }

    public void testTrackerItemDescriptionFormatChange() throws Exception {
        TrackerItemDto trackerItem = createTrackerItem();

        assertNotNull("The trackerItem is persistent", trackerItem.getId());

        // The empty format is set and read back on the local object first, so a later mismatch
        // must come from saving or reloading.
        String newDescriptionFormat = "";
        trackerItem.setDescriptionFormat(newDescriptionFormat);
        assertEquals(newDescriptionFormat, trackerItem.getDescriptionFormat());

        // The item's own submitter performs the update. The history check later expects that this
        // submitter equals the populated user, since createTrackerItem sets it that way.
        trackerItemManager.update(trackerItem.getSubmitter(), trackerItem, null);
        TrackerItemDto reloaded = trackerItemManager.findById(user, trackerItem.getId());

        assertEquals(trackerItem.getId(), reloaded.getId());
        assertEquals("new description format must be saved!", newDescriptionFormat, reloaded.getDescriptionFormat());

        // The loop does not stop at the first match, so every "Description Format" entry must
        // record "Wiki" to "Plain" with the populated user as submitter. changeFound only ensures
        // that at least one such entry exists.
        List<TrackerItemHistoryEntryDto> changes = trackerItemHistoryDao.findByItemId(trackerItem.getSubmitter(), trackerItem.getId());
        boolean changeFound = false;
        for (TrackerItemHistoryEntryDto history: changes) {
            if ("Description Format".equals(history.getFieldName())) {
                changeFound = true;
                assertEquals("Wiki", history.getOldValue());
                assertEquals("Plain", history.getNewValue());
                assertEquals(user, history.getSubmitter());
            }
        }
        assertTrue("History entry must be found for description-format change", changeFound);
    }

    public void testEmptyTrackerItemDescription() throws Exception {
        TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
        // When the status-independent defaults mark the entry for field 80 as required, a
        // non-required copy with no default is put at the head of the list and stored with
        // setStatusConfig. This happens before the item is created.
        TrackerLayoutLabelDto dfltDescr = layout.getDefaultsPerField(null).get(80);
        if (dfltDescr != null && Boolean.TRUE.equals(dfltDescr.getRequired())) {
            ArrayList<TrackerLayoutLabelDto> dflts = new ArrayList<TrackerLayoutLabelDto>(layout.getDefaultsPerField(null).values());
            dfltDescr = new TrackerLayoutLabelDto(80);
            dfltDescr.setTracker(tracker);
            dfltDescr.setDefaultValue(null);
            dfltDescr.setRequired(Boolean.FALSE);
            dflts.add(0, dfltDescr);
            trackerLayoutDao.setStatusConfig(tracker.getId(), null, true, dflts, null);
        }

        TrackerItemDto trackerItem = createTrackerItem();

        // The factory item must start with a non-blank description, so the null that is saved
        // afterwards is a real change. The reload must return null.
        assertFalse(StringUtils.isBlank(trackerItem.getDescription()));
        trackerItem.setDescription(null);
        trackerItemManager.update(user, trackerItem, null);
        trackerItem = trackerItemManager.findById(user, trackerItem.getId());
        assertNull(trackerItem.getDescription());
    }

    public void testNotificationOfAssignedAccount() throws Exception {
        TrackerItemDto trackerItem = createTrackerItem();

        // The test works on a clone of the populated customer. Its status is saved first so that
        // the finally block can write it back after the account is deactivated.
        UserDto assignedToUser = (UserDto) findPopulatedCustomer().clone();
        String status = assignedToUser.getStatus();
        assignedToUser.setActivated(true);
        userDao.update(assignedToUser);
        trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(assignedToUser));

        // Test notification for active assigned to
        trackerItem.setName("trc-issue " + TestObjectFactory.getRandomString());
        // The tracker's notification settings and the last captured message are both cleared
        // before the update. The checks below then expect exactly one recipient, the active
        // assignee's address.
        trackerDao.deleteNotificationsByTrackerId(tracker.getId());
        MailTransporter.clearLastMessage();
        trackerItemManager.update(user, trackerItem, MockObjectFactory.createActionData());
        MimeMessage message = MailTransporter.getLastMessage();
        assertNotNull("Exected that a notification email was sent", message);
        TrackerItemDto foundIssue = trackerItemDao.findById(trackerItem.getId());
        List foundAssignedToAccounts = foundIssue.getAssignedTo();
        assertEquals(1, foundAssignedToAccounts.size());
        UserDto foundAssignedToAccount = (UserDto)foundAssignedToAccounts.get(0);
        assertEquals(assignedToUser, foundAssignedToAccount);
        assertEquals(message.getAllRecipients().toString(), 1, message.getAllRecipients().length);
        InternetAddress recipient = ((InternetAddress) message.getAllRecipients()[0]);
        assertEquals(assignedToUser.getEmail(), recipient.toString());

        // Test notification for in-active assigned to
        try {
            // After deactivation the same kind of update must send no mail at all. The recipient
            // is worked out only to make the failure message readable.
            assignedToUser.setActivated(false);
            userDao.update(assignedToUser);
            trackerItem.setName("trc-issue " + TestObjectFactory.getRandomString());
            MailTransporter.clearLastMessage();
            trackerItemManager.update(user, trackerItem, MockObjectFactory.createActionData());
            message = MailTransporter.getLastMessage();
            recipient = message == null ? null : ((InternetAddress) message.getAllRecipients()[0]);
            assertNull(recipient + ";" + message, message);
        } finally {
            // The saved status is written back even when an assertion fails, since the customer is
            // populated data used by other tests.
            assignedToUser.setStatus(status);
            userDao.update(assignedToUser);
        }
    }

    public void testNotificationPriority() throws Exception {
        // prepare
        trackerDao.deleteNotificationsByTrackerId(tracker.getId());
        TrackerItemDto trackerItem = createTrackerItem();
        // make sure that assignedTo is different from the user
        UserDto admin = findPopulatedUser();
        // The first project member who is not the admin becomes the assignee, so a notification
        // can go to someone other than the acting user. If every member is the admin, the
        // factory's assignee stays.
        for (UserDto usr: findPopulatedProjectMembers()) {
            if (!admin.equals(usr)) {
                trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(usr));
                break;
            }
        }

        // The priorities are read from field 2 of the populated tracker and keyed by lower-case
        // name.
        Map<Object, TrackerChoiceOptionDto> priorities = trackerLayoutDao.getTrackerChoiceOptions(findPopulatedTracker())
                .get(2);

        // Set it to "highest" priority
        TrackerChoiceOptionDto highest = priorities.get("highest");
        trackerItem.setNamedPriority(highest);
        
        MailTransporter.clearLastMessage();
        trackerItemManager.update(user, trackerItem, MockObjectFactory.createActionData());

        // Check
        MimeMessage message = MailTransporter.getLastMessage();
        // Every header check runs only when a message was actually sent. Without mail, the test
        // passes without checking anything.
        if (message!=null) {
            assertEquals("1", message.getHeader("X-Priority", null));
            assertEquals("high", message.getHeader("Importance", null));
        }
        
        // Set it to "lowest" priority
        MailTransporter.clearLastMessage();
        TrackerChoiceOptionDto lowest = priorities.get("lowest");
        trackerItem.setNamedPriority(lowest);
        trackerItemManager.update(user, trackerItem, MockObjectFactory.createActionData());
        message = MailTransporter.getLastMessage();
        if (message!=null) {
        	// parse with false reads the generic priority header and must give LOWEST. With true
        	// it reads the Outlook-style header, which yields LOW.
        	MimePriority prio = MimePriority.parse(message, false);
        	assertEquals(MimePriority.LOWEST, prio);
        	prio = MimePriority.parse(message, true);
        	assertEquals("Since the outlook header field is 'low' for both 'lowest' and 'low', so the LOWEST will appear as LOW priority for outlook!", MimePriority.LOW, prio);
        }
        
        // Set it to "normal" priority
        TrackerChoiceOptionDto normal = priorities.get("normal");
        trackerItem.setNamedPriority(normal);
        MailTransporter.clearLastMessage();
        trackerItemManager.update(user, trackerItem, MockObjectFactory.createActionData());
        message = MailTransporter.getLastMessage();
        if (message!=null) {
        	// Normal priority must leave no priority information, so both parse modes return null.
        	assertNull(MimePriority.parse(message, false));
        	assertNull(MimePriority.parse(message, true));
        }
    }

    /**
     * Puts maximum values on estimated and spent hours and checks that an item over the limit is
     * rejected. It then builds a parent with two children and follows how the parent's aggregated
     * hours and the tracker statistics change through updates and deletions.
     */
    public void testAggregation() throws Exception {
        ProjectDto project = findPopulatedProject();
        
        // Create test tracker without workflow
        TrackerDto newTracker = TestObjectFactory.createTaskTracker();
        newTracker.setProject(project);
        newTracker.setName("Aggregation Test " + TestObjectFactory.getRandomString(5));
        newTracker.setCreatedBy(user);
        newTracker.setUsingWorkflow(false);

        trackerManager.create(user, newTracker, null);
        assertNotNull(newTracker.getId());
        assertTrue(newTracker.getId().intValue() > 0);
        garbage.add(newTracker);


        Integer trackerId = newTracker.getId();

        TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
        assertNotNull(layout);
        // The layout is cloned before it is changed, so the instance returned by getBasicLayout is
        // not modified in place before the DAO update.
        layout = (TrackerLayoutDto)layout.clone();
        
        // assign maxValue to estimated hours and spent hours
        TrackerLayoutLabelDto estimatedHours = layout.getField(10);
        assertNotNull(estimatedHours);
        assertNotNull(estimatedHours.getAggregationRuleId());
        estimatedHours.setMaxValue("24");
        
        TrackerLayoutLabelDto spentHours = layout.getField(11);
        assertNotNull(spentHours);
        assertNotNull(spentHours.getAggregationRuleId());
        spentHours.setMaxValue("48");
        trackerLayoutDao.update(layout);
        
        // reload
        layout = trackerManager.getBasicLayout(trackerId);
        assertNotNull(layout);
        estimatedHours = layout.getField(10);
        assertNotNull(estimatedHours);
        assertNotNull(estimatedHours.getAggregationRuleId());
        assertNotNull(estimatedHours.getMaxValue());
        spentHours = layout.getField(11);
        assertNotNull(spentHours);
        assertNotNull(spentHours.getAggregationRuleId());
        assertNotNull(spentHours.getMaxValue());

        // create a parent item with estimated hours exceeding max. value
        TrackerItemDto parentItem = TestObjectFactory.createTaskTrackerItem();
        parentItem.setSubmitter(user);
        parentItem.setTracker(newTracker);
        parentItem.setEstimatedHours(new Double(25.5));     // max. is 24
        parentItem.setCategories(null);
        parentItem.setAssignedTo(Arrays.asList(user));
        parentItem.setNamedPriority(null);
        
        // 25.5 is above the maximum of 24, so create must throw IllegalArgumentException. The same
        // object is then retried with 4.0.
        try {
            trackerItemManager.create(user, parentItem, null);
            fail("Should have failed, because estimated hours is > 24");
        } catch(IllegalArgumentException ex) {
        }
        // now with in-range value of 4
        parentItem.setEstimatedHours(new Double(4.0));     // max. is 24
        trackerItemManager.create(user, parentItem, null);
        parentItem = trackerItemManager.findById(user, parentItem.getId());
        assertNotNull(parentItem);

        TrackerItemDto childItem1 = TestObjectFactory.createTaskTrackerItem();
        childItem1.setSubmitter(user);
        childItem1.setTracker(newTracker);
        childItem1.setParent(parentItem);
        childItem1.setEstimatedHours(new Double(12.0));     // max. is 24

        trackerItemManager.create(user, childItem1, null);
        childItem1 = trackerItemManager.findById(user, childItem1.getId());
        assertNotNull(childItem1);
        // AssignedTo should be inherited from the parent item
        assertNotNull("AssignedTo should be inherited from parentItem", childItem1.getAssignedTo());
        // The child was created without assignees, so matching the parent's list shows that
        // assigned-to is inherited from the parent.
        assertEqualCollections(parentItem.getAssignedTo(), childItem1.getAssignedTo());

        parentItem = trackerItemManager.findById(user, parentItem.getId());
        assertNotNull(parentItem);
        assertTrue(parentItem.isAggregated());
        // With a single child, the parent's hours become the child's 12.0, replacing its own 4.0.
        assertEquals(childItem1.getEstimatedHours(), parentItem.getEstimatedHours());
        
        
        TrackerItemDto childItem2 = TestObjectFactory.createTaskTrackerItem();
        childItem2.setSubmitter(user);
        childItem2.setTracker(newTracker);
        childItem2.setParent(parentItem);
        childItem2.setEstimatedHours(new Double(16.0));     // max. is 24

        trackerItemManager.create(user, childItem2, null);
        childItem2 = trackerItemManager.findById(user, childItem2.getId());
        assertNotNull(childItem2);
        assertNotNull("AssignedTo should be inherited from parentItem", childItem2.getAssignedTo());

        parentItem = trackerItemManager.findById(user, parentItem.getId());
        assertNotNull(parentItem);
        assertTrue(parentItem.isAggregated());
        // 12.0 + 16.0 = 28.0. The check below confirms that this aggregated total may exceed the
        // maximum of 24, which only limits values entered directly.
        assertEquals(new Double(childItem1.getEstimatedHours().doubleValue() + childItem2.getEstimatedHours().doubleValue()), parentItem.getEstimatedHours());

        // aggregated values are allowed to exceed the constraints
        assertTrue("Aggregated estimated hours are allowed to exceed maxValue", parentItem.getEstimatedHours().doubleValue() > 24);
        
        
        // Now update first child item to out of range spent time
        childItem1 = childItem1.clone();
        // The clone is updated with 50 spent hours, over the maximum of 48, so the update must
        // throw. The same clone is then saved with 14.
        childItem1.setSpentHours(new Double(50));     // max. is 48
        
        try {
        trackerItemManager.update(user, childItem1, null);
            fail("Should have failed, because spent hours is > 48");
        } catch(IllegalArgumentException ex) {
        }
        
        // update it again setting it to in-range value
        childItem1.setSpentHours(new Double(14));
        trackerItemManager.update(user, childItem1, null);
        
        parentItem = trackerItemManager.findById(user, parentItem.getId());
        assertNotNull(parentItem);
        assertTrue(parentItem.isAggregated());
        assertEquals(childItem1.getSpentHours(), parentItem.getSpentHours());
        
        // test aggregation for all items in the tracker
        List<TrackerStatsDto> itemStats = trackerManager.getTrackerItemStatsByTracker(user, Collections.singletonList(trackerId), false);
        assertNotNull(itemStats);
        assertEquals(1, itemStats.size());
        assertEquals(new Double(28.0), itemStats.get(0).getEstimatedHours());
        assertEquals(childItem1.getSpentHours(), itemStats.get(0).getSpentHours());
        
        // now delete second child item
        trackerItemManager.delete(user, childItem2.getId(), null);

        // parent item should now get values from child item 1 (child item 2 deleted)
        parentItem = trackerItemManager.findById(user, parentItem.getId());
        assertNotNull(parentItem);
        assertTrue(parentItem.isAggregated());
        assertEquals(childItem1.getSpentHours(), parentItem.getSpentHours());
        assertEquals(childItem1.getEstimatedHours(), parentItem.getEstimatedHours());
        
        // now delete first child item
        trackerItemManager.delete(user, childItem1.getId(), null);

        // parent item should not be aggregated anymore, because all
        // child items were deleted explicitly:
        parentItem = trackerItemManager.findById(user, parentItem.getId());
        assertNotNull(parentItem);
        assertFalse(parentItem.isAggregated());
        
        itemStats = trackerManager.getTrackerItemStatsByTracker(user, Collections.singletonList(trackerId), false);
        assertNotNull(itemStats);
        assertEquals(1, itemStats.size());
        assertEquals(childItem1.getEstimatedHours(), itemStats.get(0).getEstimatedHours());
        assertEquals(childItem1.getSpentHours(), itemStats.get(0).getSpentHours());
    }

    /**
     * Builds two aggregating hierarchies, checks the level-wise parent list that the DAO returns,
     * overwrites the aggregated values directly in the database, and then refreshes the whole
     * tracker. The refresh must recompute the values that were aggregated before.
     */
    public void testUpdateAggregatedValuesInTracker() throws Exception {
        ProjectDto project = findPopulatedProject();
        
        // Create test tracker without workflow
        TrackerDto newTracker = TestObjectFactory.createTaskTracker();
        newTracker.setProject(project);
        newTracker.setName("Aggregation Test " + TestObjectFactory.getRandomString(5));
        newTracker.setCreatedBy(user);
        newTracker.setUsingWorkflow(false);

        trackerManager.create(user, newTracker, null);
        assertNotNull(newTracker.getId());
        assertTrue(newTracker.getId().intValue() > 0);
        garbage.add(newTracker);
        Integer trackerId = newTracker.getId();

        // initially, refresh should be possible on nothing
        trackerItemManager.updateAggregatedValuesInTracker(user, trackerId);
        
        // create two aggregatable parent issues with two children/grand children
        TrackerItemDto parentItem1 = TestObjectFactory.createTaskTrackerItem();
        parentItem1.setSubmitter(user);
        parentItem1.setTracker(newTracker);
        parentItem1.setCategories(null);
        parentItem1.setAssignedTo(Arrays.asList(user));
        parentItem1.setNamedPriority(null);
        trackerItemManager.create(user, parentItem1, null);
        
        TrackerItemDto childItem1 = TestObjectFactory.createTaskTrackerItem();
        childItem1.setSubmitter(user);
        childItem1.setTracker(newTracker);
        childItem1.setParent(parentItem1);
        childItem1.setEstimatedHours(new Double(12.0));
        childItem1.setSpentHours(new Double(6.0));
        trackerItemManager.create(user, childItem1, null);

        TrackerItemDto childItem2 = TestObjectFactory.createTaskTrackerItem();
        childItem2.setSubmitter(user);
        childItem2.setTracker(newTracker);
        childItem2.setParent(parentItem1);
        // no estimated/spent hours set, should be set to '0.' for aggregation!
        trackerItemManager.create(user, childItem2, null);

        TrackerItemDto grandChild1 = TestObjectFactory.createTaskTrackerItem();
        grandChild1.setSubmitter(user);
        grandChild1.setTracker(newTracker);
        grandChild1.setParent(childItem2);
        grandChild1.setEstimatedHours(new Double(2.5));
        grandChild1.setSpentHours(new Double(0.5));
        trackerItemManager.create(user, grandChild1, null);

        TrackerItemDto grandChild2 = TestObjectFactory.createTaskTrackerItem();
        grandChild2.setSubmitter(user);
        grandChild2.setTracker(newTracker);
        grandChild2.setParent(childItem2);
        grandChild2.setEstimatedHours(new Double(1.5));
        grandChild2.setSpentHours(new Double(0.25));
        trackerItemManager.create(user, grandChild2, null);

        // verify proper aggregation:
        childItem2 = trackerItemManager.findById(user, childItem2.getId());
        assertTrue(childItem2.isAggregated());
        assertEquals(new Double(4.0), childItem2.getEstimatedHours());
        assertEquals(new Double(0.75), childItem2.getSpentHours());

        parentItem1 = trackerItemManager.findById(user, parentItem1.getId());
        assertTrue(parentItem1.isAggregated());
        assertEquals(new Double(16.0), parentItem1.getEstimatedHours());
        assertEquals(new Double(6.75), parentItem1.getSpentHours());
        
        // create a second aggregatable parent issue 
        TrackerItemDto parentItem2 = TestObjectFactory.createTaskTrackerItem();
        parentItem2.setSubmitter(user);
        parentItem2.setTracker(newTracker);
        parentItem2.setParent(null);
        trackerItemManager.create(user, parentItem2, null);
        
        TrackerItemDto childItem3 = TestObjectFactory.createTaskTrackerItem();
        childItem3.setSubmitter(user);
        childItem3.setTracker(newTracker);
        childItem3.setParent(parentItem2);
        childItem3.setEstimatedHours(new Double(4.0));     
        childItem3.setSpentHours(new Double(2.0));
        trackerItemManager.create(user, childItem3, null);
        
        // verify child values are now applied as aggregated values to parent item
        parentItem2 = trackerItemManager.findById(user, parentItem2.getId());
        assertTrue(parentItem2.isAggregated());
        assertEquals(childItem3.getEstimatedHours(), parentItem2.getEstimatedHours());
        assertEquals(childItem3.getSpentHours(), parentItem2.getSpentHours());
        
        // check aggregation class structure
        List<List<Integer>> parentIdsPerLevel = trackerItemDao.findTrackerParentTaskHierarchy(trackerId);
        assertNotNull(parentIdsPerLevel);
        assertEquals(2, parentIdsPerLevel.size());
        
        List<Integer> rootIds = parentIdsPerLevel.get(0);
        assertEquals(2, rootIds.size());
        assertEquals(parentItem1.getId(), rootIds.get(0));
        assertEquals(parentItem2.getId(), rootIds.get(1));

        List<Integer> childIds = parentIdsPerLevel.get(1);
        assertNotNull(childIds);
        assertEquals(1, childIds.size());
        assertEquals(childItem2.getId(), childIds.get(0));
        
        // now modify aggregated values and update them
        childItem2.setModifier(user); childItem2.setAggregated(false);
        childItem2.setEstimatedHours(new Double(2));
        childItem2.setSpentHours(new Double(1));
        parentItem1.setModifier(user); parentItem1.setAggregated(false);
        parentItem1.setEstimatedHours(new Double(10));
        parentItem1.setSpentHours(new Double(5));
        parentItem2.setModifier(user); parentItem2.setAggregated(false);
        parentItem2.setEstimatedHours(new Double(0.5));
        parentItem2.setSpentHours(new Double(0.25));
        trackerItemDao.update(Arrays.asList(childItem2, parentItem1, parentItem2));
        
        // now force updating aggregated values in tracker
        trackerItemManager.updateAggregatedValuesInTracker(user, trackerId);
        
        // verify aggregation on all levels

        childItem2 = trackerItemManager.findById(user, childItem2.getId());
        assertTrue(childItem2.isAggregated());
        assertEquals(new Double(4.0), childItem2.getEstimatedHours());
        assertEquals(new Double(0.75), childItem2.getSpentHours());

        parentItem1 = trackerItemManager.findById(user, parentItem1.getId());
        assertTrue(parentItem1.isAggregated());
        assertEquals(new Double(16.0), parentItem1.getEstimatedHours());
        assertEquals(new Double(6.75), parentItem1.getSpentHours());
        
        parentItem2 = trackerItemManager.findById(user, parentItem2.getId());
        assertTrue(parentItem2.isAggregated());
        assertEquals(childItem3.getEstimatedHours(), parentItem2.getEstimatedHours());
        assertEquals(childItem3.getSpentHours(), parentItem2.getSpentHours());
    }

    /**
     * Adds two choice fields and a summed custom field to a template tracker's layout. A derived
     * tracker must inherit them, and a changed aggregation rule on the derived layout must be
     * honoured. Removing fields from the template must then remove their aggregation from the
     * derived tracker's items.
     */
    public void testUpdateTrackerLayout() throws Exception {
        ProjectDto project = findPopulatedProject();
        RoleDto role = roleDao.findByNameAndGroupId("Project Admin", project.getGroupId());
        
        // Create a new tracker for tracker layout test
        TrackerDto newTracker = TestObjectFactory.createTaskTracker();
        newTracker.setProject(project);
        newTracker.setName("Aggregation Test " + TestObjectFactory.getRandomString(5));
        newTracker.setCreatedBy(user);
        newTracker.setUsingWorkflow(false);

        trackerManager.create(user, newTracker, null);
        garbage.add(newTracker);

        TrackerLayoutDto layout = trackerManager.getBasicLayout(newTracker.getId());

        // now modify the layout: add some custom fields and lookups, etc.
        layout = (TrackerLayoutDto)layout.clone();

        TrackerLayoutLabelDto customChoice1 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
        customChoice1.setLabel("Preferences");
        layout.getFields().add(customChoice1);

        TrackerLayoutLabelDto customField1 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
        customField1.setLabel("Weight");
        customField1.setInputType(2);
        // The custom field aggregates with the rule named "Sum/Total", looked up for this field.
        // Its value is checked below as 3.5.
        customField1.setAggregationRuleId(RuleEngine.getInstance().getRule(AggregationRule.class, "Sum/Total", customField1).getId());
        layout.getFields().add(customField1);

        TrackerLayoutLabelDto customChoice2 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
        customChoice2.setLabel("Controllers");
        customChoice2.setAssocTypeId(5);
        layout.getFields().add(customChoice2);
        
        trackerManager.updateTrackerLayout(user, layout);
        
        // Now add field permissions for the new custom fields!
        List<TrackerLayoutLabelDto> permissions = new ArrayList<TrackerLayoutLabelDto>(trackerLayoutDao.findPermissionsByTracker(newTracker.getId()));
        for (TrackerLayoutLabelDto field: Arrays.asList(customChoice1, customField1, customChoice2)) {
            TrackerLayoutLabelDto fldperm = (TrackerLayoutLabelDto)field.clone();
            fldperm.setRoleId(role.getId());
            fldperm.setVisible(Boolean.TRUE);
            fldperm.setEditable(Boolean.TRUE);
            permissions.add(fldperm);
        }
        // finally store our new permissions
        trackerLayoutDao.setPermissions(newTracker.getId(), permissions);
        
        // Create a second tracker to reuse (inherit) the first tracker's layout
        TrackerDto derived1 = TestObjectFactory.createTaskTracker();
        derived1.setProject(project);
        derived1.setName("Derived tracker " + TestObjectFactory.getRandomString(5));
        derived1.setCreatedBy(user);
        derived1.setUsingWorkflow(false);
        derived1.setTemplateId(newTracker.getId());
        // The derived tracker gets the template id both on the object and as the extra argument to
        // create. The three new fields must then appear in its layout.
        trackerManager.create(user, derived1, null, newTracker.getId());
        garbage.add(derived1);
        
        // inherited things should be available in the derived tracker:
        layout = trackerManager.getBasicLayout(derived1.getId());
        
        customChoice1 = layout.getField(TrackerLayoutLabelDto.getChoiceFieldId(0));
        assertNotNull(customChoice1);
        customChoice2 = layout.getField(TrackerLayoutLabelDto.getChoiceFieldId(1));
        assertNotNull(customChoice2);

        customField1 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
        assertNotNull(customField1);
        assertNotNull(customField1.getAggregationRuleId());

        // Now modify the default aggregation rule of a field
        layout = (TrackerLayoutDto)layout.clone();
        TrackerLayoutLabelDto assignedTo = layout.getField(5);
        assertNotNull(assignedTo);
        assertNotNull(assignedTo.getAggregationRuleId());
        
        // The test requires the current assigned-to rule to differ from Intersection, so the
        // update below is a real change. It is applied only to the derived tracker's layout.
        AggregationRule intersectionRule = RuleEngine.getInstance().getRule(AggregationRule.class, "Intersection", assignedTo);
        assertNotNull(intersectionRule);
        assertFalse(assignedTo.getAggregationRuleId().equals(intersectionRule.getId()));

        assignedTo.setAggregationRuleId(intersectionRule.getId());
        trackerManager.updateTrackerLayout(user, layout);
        
        // Now create a new issue and verify the changed aggregation rule is used!
        TrackerItemDto parentItem1 = TestObjectFactory.createTaskTrackerItem();
        parentItem1.setSubmitter(user);
        parentItem1.setTracker(derived1);
        parentItem1.setCategories(null);
        parentItem1.setAssignedTo(Arrays.asList(user));
        parentItem1.setNamedPriority(null);
        trackerItemManager.create(user, parentItem1, null);
        
        TrackerItemDto childItem1 = TestObjectFactory.createTaskTrackerItem();
        childItem1.setSubmitter(user);
        childItem1.setTracker(derived1);
        childItem1.setParent(parentItem1);
        childItem1.setEstimatedHours(new Double(12.0));
        childItem1.setSpentHours(new Double(6.0));
        // Child 1 holds "0.5" but hangs directly under the parent, so it does not count toward
        // child 2's custom field total below.
        childItem1.setCustomField(0, "0.5");
        trackerItemManager.create(user, childItem1, null);

        TrackerItemDto childItem2 = TestObjectFactory.createTaskTrackerItem();
        childItem2.setSubmitter(user);
        childItem2.setTracker(derived1);
        childItem2.setParent(parentItem1);
        // no estimated/spent hours set, should be set to '0.' for aggregation!
        trackerItemManager.create(user, childItem2, null);

        TrackerItemDto grandChild1 = TestObjectFactory.createTaskTrackerItem();
        grandChild1.setSubmitter(user);
        grandChild1.setTracker(derived1);
        grandChild1.setParent(childItem2);
        grandChild1.setEstimatedHours(new Double(2.5));
        grandChild1.setSpentHours(new Double(0.5));
        grandChild1.setAssignedTo(Arrays.asList(user));
        grandChild1.setStartDate(PersistenceUtils.getToday(1));
        grandChild1.setEndDate(PersistenceUtils.getToday(2));
        grandChild1.setCustomField(0, "1.5");
        trackerItemManager.create(user, grandChild1, null);

        TrackerItemDto grandChild2 = TestObjectFactory.createTaskTrackerItem();
        grandChild2.setSubmitter(user);
        grandChild2.setTracker(derived1);
        grandChild2.setParent(childItem2);
        grandChild2.setEstimatedHours(new Double(1.5));
        grandChild2.setSpentHours(new Double(0.25));
        grandChild2.setStartDate(new Date());
        grandChild2.setEndDate(PersistenceUtils.getToday(4));
        grandChild2.setAssignedTo(userManager.findByProject(user, project.getId(), false));
        grandChild2.setCustomField(0, "2");
        trackerItemManager.create(user, grandChild2, null);

        // verify aggregated custom field value and start/end date:
        childItem2 = trackerItemManager.findById(user, childItem2.getId());
        // Worked sum for child 2: "1.5" + "2" = 3.5 from its two grandchildren. Its start and end
        // dates must also come from them.
        assertNotNull(childItem2); assertEquals("3.5", childItem2.getCustomField(0));
        assertNotNull(childItem2.getStartDate());
        assertNotNull(childItem2.getEndDate());

        // verify aggregated assigned to (intersection)
        assertEqualCollections(grandChild1.getAssignedTo(), childItem2.getAssignedTo());

        // now hide some previously visible field, custom field and lookup and check that the aggregation reacts accordingly
        layout = trackerManager.getBasicLayout(newTracker.getId());
        layout = (TrackerLayoutDto)layout.clone();
        // remove fields from layout:
        layout.getFields().remove(layout.getMapTable().remove(Integer.valueOf(9)));
        layout.getFields().remove(layout.getMapTable().remove(customChoice1.getId()));
        layout.getFields().remove(layout.getMapTable().remove(customChoice2.getId()));
        layout.getFields().remove(layout.getMapTable().remove(customField1.getId()));
        trackerManager.updateTrackerLayout(user, layout);

        // find the item again (since the object was cached, we need to flush the cache!)
        SessionCache.getInstance().removeAll(EntityCache.TRACKER_ITEM_TYPE);
        // Child 2 is reloaded after the flush, and the removed fields must no longer carry
        // aggregated values: end date and custom field 0 come back null.
        childItem2 = trackerItemManager.findById(user, childItem2.getId());
        // verify aggregated values, the removed fields are not visible in the parent anymore, so
        // should not be aggregated either!
        assertNotNull(childItem2);
        assertNull(childItem2.getEndDate());// not visible anymore
        assertNull(childItem2.getCustomField(0)); // the custom field is not visible anymore, so no aggregation needed
    }
}
