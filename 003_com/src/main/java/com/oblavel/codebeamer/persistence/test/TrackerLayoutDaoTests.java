/*
 * Exercises the tracker layout DAO against a database: storing layouts with per-role and
 * per-workflow-status field permissions, reading them back filtered by roles, replacing choice
 * options, rejecting an invalid update, caching read-only basic layouts, inheriting layouts
 * through template trackers, and storing default and required values. Most tests build their input
 * with prepareDummy, which fills a layout with cloned labels for every role and workflow node and
 * keeps each one by a random draw. LayoutStatistic then counts the distinct visible and editable
 * label ids of that input, so the expected sizes never depend on what the DAO returns. The DAO
 * fields, the shared bug tracker, the fixture roles and the garbage list are inherited from the
 * base class.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Test methods follow the JUnit 3 convention of public void test* methods, with assertions
 * inherited from the base class. prepareDummy always attaches layouts to the one shared bug
 * tracker, so a test that writes a layout for it leaves that data behind unless it resets the
 * tracker.
 */
public class TrackerLayoutDaoTests extends AbstractProjectTrackerPersistenceTests {
	private static final Logger logger = Logger.getLogger(TrackerLayoutDaoTests.class);

	private static final String DUMMY_TRACKER_LABEL = "Dummy tracker label";
	/**
	 * Second workflow target node next to null. Permissions prepared for it carry status id 4, and
	 * testCrud queries this status with a role that does not exist to get an empty layout back.
	 */
	private static final Integer DUMMY_WORKFLOW_ID = new Integer(4);
	/**
	 * Number of label ids, 0 to 99, prepared per role. In testPerformance it is also the number of
	 * roles created, giving 100 roles × 100 labels × 2 nodes = 20000 candidate entries.
	 */
	private static final int FIELDS_TO_PREPARE = 100;
	/**
	 * Key prefixes shared by the test input and fetchDefaultAndRequiredValues. A label with id 12
	 * yields the keys defaultValue.12 and requiredValue.12, so input and fetched maps can be
	 * compared per label.
	 */
	private static final String defaultValueKey = "defaultValue.";
	private static final String requiredValueKey = "requiredValue.";

	/**
	 * Creates a layout, checks the role-filtered reads against counts from LayoutStatistic, adds
	 * one more label, then deletes everything. With a null workflow id, LayoutStatistic counts
	 * only the entries whose status id is null, so the expected counts cover that status alone.
	 */
	public void testCrud() throws Exception {

		TrackerLayoutDto layout = TestObjectFactory.createTrackerLayout();
		List<RoleDto> roles = getDefaultRoles();
		prepareDummy(layout, roles, getDefaultWorkflowTargetNodeIds());
		trackerLayoutDao.create(layout);
		// create stores the field definitions, and setPermissions stores the per-role visible and
		// editable flags of the same list. Both run before any read by role.
		trackerLayoutDao.setPermissions(layout.getTracker().getId(), layout.getFields());

		// Expected counts come from the input list, taken before any read, so they stay
		// independent of what the DAO returns.
		LayoutStatistic layoutStatisticInput = new LayoutStatistic(layout, null, roles);

		// Now look for the stuff again
		TrackerLayoutDto visibleFieldsLayout = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), roles, Boolean.TRUE);
		assertEquals(layout.getTracker().getId(), visibleFieldsLayout.getTracker().getId());
		assertEquals("wrong number visible fields", layoutStatisticInput.getNumberOfVisible(), visibleFieldsLayout.getFields().size());
		// Requires strictly fewer editable than visible ids. A label is visible when the draw is
		// divisible by 3 (or its id is 7), and it is editable only when the same draw is also
		// divisible by 4.
		assertTrue("too many editable fields", layoutStatisticInput.getNumberOfVisible() > layoutStatisticInput.getNumberOfEditable());

		// Recounting the returned labels checks that they carry the same visible and editable
		// flags, not just the same number of rows.
		LayoutStatistic layoutStatisticOutput = new LayoutStatistic(visibleFieldsLayout, null, roles);
		assertEquals(layoutStatisticInput.getNumberOfVisible(), layoutStatisticOutput.getNumberOfVisible());
		assertEquals(layoutStatisticInput.getNumberOfEditable(), layoutStatisticOutput.getNumberOfEditable());

		// Now look for the editable fields only
		TrackerLayoutDto editableFieldsLayout = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), roles, Boolean.FALSE);
		assertEquals("wrong number editable fields", layoutStatisticInput.getNumberOfEditable(), editableFieldsLayout.getFields().size());

		// With an empty role list no permission row can match, so the expected result is a layout
		// that is non-null but has an empty field list.
		TrackerLayoutDto layout5 = trackerLayoutDao.findByTrackerAndStatusAndRoles(layout.getTracker().getId(), null, Collections.EMPTY_LIST,
		    Boolean.TRUE);
		assertNotNull(layout5);
		assertTrue(layout5.getFields().isEmpty());

		// Role id 99999 is taken to be absent, so even the populated DUMMY_WORKFLOW_ID status
		// yields no fields.
		List<RoleDto> nonExistingRoles = PersistenceUtils.<RoleDto> createSingleItemList(new RoleDto(Integer.valueOf(99999), "NoSuchRole"));
		layout5 = trackerLayoutDao.findByTrackerAndStatusAndRoles(layout.getTracker().getId(), DUMMY_WORKFLOW_ID, nonExistingRoles, Boolean.TRUE);
		assertNotNull(layout5);
		assertTrue(layout5.getFields().isEmpty());

		List<TrackerLayoutLabelDto> fields = layout.getFields();
		TrackerLayoutLabelDto newField = TestObjectFactory.createTrackerLayoutLabel();
		newField.setTracker(layout.getTracker());
		// Pick an id that obviously does not exist
		int maxLabelId = 0;
		for (TrackerLayoutLabelDto label : layout.getFields()) {
			maxLabelId = Math.max(maxLabelId, label.getId().intValue());
		}
		newField.setId(new Integer(maxLabelId + 1));

		// The customer role is one of the queried roles and the status is null, and the assertion
		// below expects this label to add exactly one visible field.
		newField.setRoleId(getProjectCustomerRole().getId());
		newField.setStatusId(null);
		fields.add(newField);

		// create and setPermissions run again on the same layout object, now holding the extra
		// label. The next read expects the old visible count plus one.
		trackerLayoutDao.create(layout);
		trackerLayoutDao.setPermissions(layout.getTracker().getId(), layout.getFields());

		TrackerLayoutDto layout6 = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), roles, Boolean.TRUE);
		assertEquals(layout.getTracker().getId(), layout6.getTracker().getId());
		assertEquals(layoutStatisticInput.getNumberOfVisible() + 1, layout6.getFields().size());

		// Deletes the tracker's layout data. Afterwards the finder still returns a layout object
		// with an empty, non-null field list, and no permission rows remain.
		trackerLayoutDao.delete(layout.getTracker().getId());

		TrackerLayoutDto empty = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), roles, Boolean.TRUE);
		assertNotNull(empty);
		assertNotNull(empty.getFields());
		assertTrue(empty.getFields().isEmpty());

		assertEquals(0, trackerLayoutDao.findPermissionsByTracker(layout.getTracker().getId()).size());
		// Resets the shared bug tracker that prepareDummy attached this layout to, so the
		// following tests do not see its labels.
		trackerDao.reset(layout.getTracker(), true, true, true, true);
	}

	/**
	 * Reads and replaces choice options of fields in the bug tracker. It depends on fixture data:
	 * field 7 starts with 6 options and field 13 with 9.
	 */
	@SuppressWarnings("unchecked")
	public void testTrackerFieldChoices() {
		TrackerDto tracker = getBugTracker();
		// The map is keyed by field id, with an inner map of options per field.
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerChoices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		assertNotNull(trackerChoices);
		assertFalse(trackerChoices.isEmpty());

		TrackerLayoutLabelDto status = new TrackerLayoutLabelDto(7);
		status.setTracker(tracker);
		List<TrackerChoiceOptionDto> statusChoices = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), status.getId());
		assertNotNull(statusChoices);
		assertEquals(6, statusChoices.size());

		TrackerLayoutLabelDto category = new TrackerLayoutLabelDto(13);
		category.setTracker(tracker);

		List<TrackerChoiceOptionDto> categories = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), category.getId());
		assertNotNull(categories);
		assertEquals(9, categories.size());

		List<TrackerChoiceOptionDto> newStates = new ArrayList<TrackerChoiceOptionDto>(6);
		newStates.add(new TrackerChoiceOptionDto(tracker, status.getId(), Integer.valueOf(1), "New", Boolean.TRUE, Integer.valueOf(1)));
		newStates.add(new TrackerChoiceOptionDto(tracker, status.getId(), Integer.valueOf(2), "Unconfirmed", Boolean.TRUE, Integer.valueOf(2)));
		newStates.add(new TrackerChoiceOptionDto(tracker, status.getId(), Integer.valueOf(3), "Verified", Boolean.TRUE, Integer.valueOf(3)));
		newStates.add(new TrackerChoiceOptionDto(tracker, status.getId(), Integer.valueOf(4), "Resolved", Boolean.TRUE, Integer.valueOf(4)));
		newStates.add(new TrackerChoiceOptionDto(tracker, status.getId(), Integer.valueOf(5), "Reopened", Boolean.TRUE, Integer.valueOf(5)));
		newStates.add(new TrackerChoiceOptionDto(tracker, status.getId(), Integer.valueOf(6), "Closed", Boolean.TRUE, Integer.valueOf(6)));
		// setTrackerFieldChoices replaces the field's option set with the given list. The re-read
		// must hold the same six options in any order.
		trackerLayoutDao.setTrackerFieldChoices(status, newStates);

		statusChoices = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), status.getId());
		assertEqualCollections(newStates, statusChoices); // reordering may appear

		// Remove categories
		trackerLayoutDao.setTrackerFieldChoices(category, null);
		// A null option list clears all options of the field, and the re-read returns an empty,
		// non-null list.
		categories = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), category.getId());
		assertNotNull(categories);
		assertTrue(categories.isEmpty());

		// Set some categories
		List<TrackerChoiceOptionDto> newCategories = new ArrayList<TrackerChoiceOptionDto>(3);
		newCategories.add(new TrackerChoiceOptionDto(tracker, category.getId(), Integer.valueOf(1), "Client", Boolean.TRUE, Integer.valueOf(1)));
		newCategories.add(new TrackerChoiceOptionDto(tracker, category.getId(), Integer.valueOf(2), "Server", Boolean.TRUE, Integer.valueOf(2)));
		// After clearing, setting two options gives exactly those two back.
		trackerLayoutDao.setTrackerFieldChoices(category, newCategories);

		categories = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), category.getId());
		assertNotNull(categories);
		assertEqualCollections(newCategories, categories); // reordering may appear
	}

	/**
	 * Checks that a failing update leaves the stored layout unchanged. The field count read before
	 * the failed update must match the count read after it.
	 */
	public void testRobustness() throws Exception {
		// Establish tracker layout
		TrackerLayoutDto layout = TestObjectFactory.createTrackerLayout();
		List<RoleDto> roles = getDefaultRoles();
		prepareDummy(layout, roles, getDefaultWorkflowTargetNodeIds());
		trackerLayoutDao.create(layout);
		trackerLayoutDao.setPermissions(layout.getTracker().getId(), layout.getFields());

		// Erase the roles (null = find-all/generic)
		TrackerLayoutDto found1 = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), null, null);
		// With null roles and a null visibility flag the read is not filtered by role. Its size
		// becomes checkFieldCnt, the reference value for the end of the test.
		assertNotNull(found1);
		assertFalse(found1.getFields().isEmpty());
		int checkFieldCnt = found1.getFields().size();

		// fields is the live list of found1, so adding to it changes the layout that is passed to
		// update.
		List<TrackerLayoutLabelDto> fields = found1.getFields();
		TrackerLayoutLabelDto newField = TestObjectFactory.createTrackerLayoutLabel();
		newField.setTracker(found1.getTracker());
		// Pick an id that obviously does not exist
		int maxLabelId = 0;
		for (TrackerLayoutLabelDto label : fields) {
			maxLabelId = Math.max(maxLabelId, label.getId().intValue());
		}
		newField.setId(new Integer(maxLabelId + 1));

		newField.setRoleId(getProjectCustomerRole().getId());
		newField.setStatusId(null);
		newField.setLabel(null); // should trigger error on save.
		fields.add(newField);

		// Now erase the stuff with a tracker layout that nulls label
		try {
			// Either update or setPermissions is expected to throw because of the null label. The
			// assertion at the end then checks that the extra label was not stored.
			trackerLayoutDao.update(found1);
			trackerLayoutDao.setPermissions(found1.getTracker().getId(), found1.getFields());
			fail("Should not be here");
		} catch (Throwable ex) {
			// ignored
		}

		// Should still be the same as before
		TrackerLayoutDto found2 = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), null, null);
		assertNotNull(found2);
		// An equal count shows that the label with the null text did not end up in the stored
		// layout.
		assertEquals(checkFieldCnt, found2.getFields().size());
	}

	/**
	 * Checks that getBasicLayout and getTrackerChoiceOptions return cached, read-only objects,
	 * that a clone of the layout stays writable, and that deleting a tracker drops its cached
	 * options.
	 */
	public void testLayoutCaching() throws Exception {
		// Establish tracker layout
		TrackerLayoutDto layout = TestObjectFactory.createTrackerLayout();
		List<RoleDto> roles = getDefaultRoles();
		prepareDummy(layout, roles, getDefaultWorkflowTargetNodeIds());
		// Only create is called here. The basic layout is compared with the input only by tracker
		// id and by the key set of the field map.
		trackerLayoutDao.create(layout);

		// fetch layout for cache
		TrackerLayoutDto basic = trackerLayoutDao.getBasicLayout(layout.getTracker().getId());
		assertNotNull(basic);
		assertEquals(basic.getTracker().getId(), layout.getTracker().getId());
		assertEquals(basic.getMapTable().keySet(), layout.getMapTable().keySet());

		// fetch again, but same
		TrackerLayoutDto cached = trackerLayoutDao.getBasicLayout(layout.getTracker().getId());
		// assertSame, not assertEquals: the second call must return the very same instance, which
		// is what shows the layout is cached.
		assertSame("Basic TrackerLayout not cached", basic, cached);

		// basic layout should be unmodifiable
		try {
			// Read-only is checked at four levels, each in its own try block: the layout, its
			// field list, its field map and a single field. Each must throw
			// UnsupportedOperationException.
			basic.setTracker(layout.getTracker());
			fail("Basic layout should be read-only");
		} catch (UnsupportedOperationException ex) {
			// ignored
		}

		// even its field list
		try {
			basic.getFields().remove(0);
			fail("Basic field list should be read-only");
		} catch (UnsupportedOperationException ex) {
			// ignored
		}

		// even its field map
		try {
			basic.getMapTable().remove(TrackerItemFieldHandler.STATUS_LABEL_ID);
			fail("Basic field map should be read-only");
		} catch (UnsupportedOperationException ex) {
			// ignored
		}

		// even its fields
		try {
			basic.getField(TrackerItemFieldHandler.STATUS_LABEL_ID).setLabel("My Status");
			fail("Basic fields should be read-only");
		} catch (UnsupportedOperationException ex) {
			// ignored
		}

		// clone can still be altered
		TrackerLayoutDto copy = (TrackerLayoutDto) cached.clone();
		copy.setTracker(null);
		copy.getField(TrackerItemFieldHandler.STATUS_LABEL_ID).setLabel("My Status");
		copy.getFields().clear();

		// A new tracker gets its own cached option map, which deleting that tracker at the end
		// removes.
		TrackerDto tracker = createTracker("Special bugs");

		// read the choice options
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		assertNotNull(choices);
		assertFalse(choices.isEmpty());

		// map should not be modifiable
		try {
			choices.remove(TrackerItemFieldHandler.STATUS_LABEL_ID);
			fail("tracker choice options map should be read-only");
		} catch (UnsupportedOperationException ex) {
		}

		// even its components, like the status
		Map<Object, TrackerChoiceOptionDto> status = choices.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		// Inside a field's option map, options are looked up by an Object key. The status map is
		// read with the string key "closed" below.
		assertNotNull("Status choices not found", status);

		// should not be modifable either
		try {
			status.remove("closed");
			fail("status choices map should be read-only");
		} catch (UnsupportedOperationException ex) {
		}

		// and even its components, like a closed status
		TrackerChoiceOptionDto closed = status.get("closed");
		assertNotNull("Closed status not found", closed);

		// the choice option should not be modifiable at all
		try {
			// The read-only rule reaches down to single cached option objects.
			closed.setName("Finished");
			fail("Cached choice options should be read-only");
		} catch (UnsupportedOperationException ex) {
		}

		// read again, should be same
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> repeat = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		// A second read returns the identical map instance while the tracker exists.
		assertSame("Tracker choice options map not cached", choices, repeat);

		// delete tracker
		trackerDao.delete(tracker.getId());

		// now options should have been flushed
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> empty = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		// After the tracker is deleted, a new and empty map is returned instead of the cached one.
		assertNotSame("Tracker choice options map not cached", empty, repeat);
		assertTrue(empty.isEmpty());
	}

	/**
	 * Builds the template chain master, then slave in project 1, then slave2 in project 2. It
	 * checks how field settings and role permissions are inherited, overridden per child and kept
	 * apart from the parent. Each created entity is added to garbage in creation order.
	 */
	public void testHierarchicalLayout() {
		TrackerDto master = TestObjectFactory.createTaskTracker();
		// The test user is looked up by name and must already exist in the fixture data. It is
		// given both new roles in each project below.
		UserDto bond = userDao.findByName("bond");
		ProjectDto project1 = master.getProject();
		project1.setCreatedBy(bond);
		project1.setName("Master project");
		projectDao.create(project1);
		garbage.add(project1);

		// add master project group
		GroupDto proj1Group = new GroupDto(null, 2, project1.getId());
		proj1Group.setProjectId(project1.getId());
		groupDao.create(proj1Group);
		garbage.add(proj1Group);

		// Two new roles instead of the fixture roles, so at first they have no permission rows at
		// all, as the null check for the admin row confirms.
		RoleDto proj1Admin = new RoleDto();
		proj1Admin.setName("Project Admin");
		proj1Admin.setDescription("Master project admin");
		proj1Admin.setDetails("None");
		roleDao.create(proj1Admin);
		garbage.add(proj1Admin);

		RoleDto proj1Customer = new RoleDto();
		proj1Customer.setName("Customer");
		proj1Customer.setDescription("Master project customer");
		proj1Customer.setDetails("None");
		roleDao.create(proj1Customer);
		garbage.add(proj1Customer);

		// Connect bond to project Master
		groupUserRoleDao.create(new GroupUserRoleDto(proj1Group, bond, proj1Admin));
		groupUserRoleDao.create(new GroupUserRoleDto(proj1Group, bond, proj1Customer));

		// Hierarchical tracker setup
		master.setName("Master");
		master.setKeyName("ROOT");
		master.setCreatedBy(bond);
		trackerDao.create(master);
		garbage.add(master);

		// add master tracker group
		GroupDto masterGroup = new GroupDto(null, new Integer(3), master.getId(), project1.getId());
		groupDao.create(masterGroup);
		garbage.add(masterGroup);

		// getBasicLayout returns the cached read-only layout, so it is cloned before any field is
		// edited.
		TrackerLayoutDto masterLayout = trackerLayoutDao.getBasicLayout(master.getId());

		// no defaults per status and field yet
		assertNull(masterLayout.getDefaultsPerStatusAndField());

		masterLayout = (TrackerLayoutDto) masterLayout.clone();
		// Field 32 exists in the newly created task tracker. Its settings are changed on the
		// writable clone.
		TrackerLayoutLabelDto supervisors = masterLayout.getField(32);
		assertNotNull(supervisors);
		supervisors.setLabel("Master Supervisors");
		supervisors.setTitle("Masters");
		supervisors.setMultipleSelection(Boolean.TRUE);
		supervisors.setRequired(Boolean.TRUE);
		supervisors.setDefaultValue(String.valueOf(bond.getId()));

		// The new tracker has no field for custom number 10 yet, so a new label with that field id
		// is created and appended.
		TrackerLayoutLabelDto undefined10 = masterLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNull(undefined10);
		undefined10 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(10));
		undefined10.setLabel("Testdate");
		undefined10.setTitle("Tested at");
		undefined10.setInputType(3);
		undefined10.setDefaultValue(String.valueOf(2));
		masterLayout.getFields().add(undefined10);
		trackerLayoutDao.update(masterLayout);
		trackerLayoutDao.setDefaultValues(master.getId(), masterLayout.getFields()); // Let tracker layout know these defaults
		// Reads the stored permission rows for a null status. Neither new role has a row for
		// custom field 10 yet.
		Collection<TrackerLayoutLabelDto> unset_perms = trackerLayoutDao.findPermissionsByTracker(master.getId(), null);

		// projectAdmin has none defined
		TrackerLayoutLabelDto admin_undefined10 = findRoleFieldPermission(unset_perms, TrackerLayoutLabelDto.getCustomFieldId(10), proj1Admin.getId());
		assertNull(admin_undefined10);

		// set it explicitly
		List<TrackerLayoutLabelDto> unset_perm_list = new ArrayList<TrackerLayoutLabelDto>(unset_perms);
		admin_undefined10 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(10));
		admin_undefined10.setTracker(master);
		admin_undefined10.setRoleId(proj1Admin.getId());
		admin_undefined10.setVisible(Boolean.TRUE);
		admin_undefined10.setEditable(Boolean.TRUE);
		unset_perm_list.add(admin_undefined10);

		TrackerLayoutLabelDto customer_undefined10 = findRoleFieldPermission(unset_perms, TrackerLayoutLabelDto.getCustomFieldId(10), proj1Customer.getId());
		assertNull(customer_undefined10);
		// The customer row starts as a clone of the admin row. Only the role and the editable flag
		// are then changed.
		customer_undefined10 = (TrackerLayoutLabelDto) admin_undefined10.clone();
		customer_undefined10.setRoleId(proj1Customer.getId());
		customer_undefined10.setEditable(Boolean.FALSE); // let Customer see, but not edit
		unset_perm_list.add(customer_undefined10);

		// customer should be permitted to see and edit the core field
		TrackerLayoutLabelDto customer_supervisors = findRoleFieldPermission(unset_perms, 32, proj1Customer.getId());
		// The row is added only when none exists, so the list never holds two rows for the same
		// field and role.
		if (customer_supervisors == null) {
			customer_supervisors = new TrackerLayoutLabelDto(32);
			customer_supervisors.setTracker(master);
			customer_supervisors.setRoleId(proj1Customer.getId());
			customer_supervisors.setVisible(Boolean.TRUE);
			customer_supervisors.setEditable(Boolean.TRUE);
			unset_perm_list.add(customer_supervisors);
		}

		// Now if the edits are in place, these labels should appear
		trackerLayoutDao.setStatusConfig(master.getId(), null, true, null, unset_perm_list);

		// The admin read has a null visibility argument and is expected to return every field of
		// the edited layout, as the size comparison shows.
		TrackerLayoutDto unsetAdminMasterLayout = trackerLayoutDao.findByTrackerAndStatusAndRoles(master.getId(), null,
		    PersistenceUtils.<RoleDto> createSingleItemList(proj1Admin), null);
		assertEquals(masterLayout.getFields().size(), unsetAdminMasterLayout.getFields().size());

		supervisors = unsetAdminMasterLayout.getField(32);
		assertNotNull(supervisors);
		assertEquals("Master Supervisors", supervisors.getLabel());
		assertEquals("Masters", supervisors.getTitle());
		assertEquals(Boolean.TRUE, supervisors.getMultipleSelection());
		assertEquals(Boolean.TRUE, supervisors.getRequired());
		assertEquals(String.valueOf(bond.getId()), supervisors.getDefaultValue());

		undefined10 = unsetAdminMasterLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNotNull(undefined10);
		assertEquals("Testdate", undefined10.getLabel());
		assertEquals("Tested at", undefined10.getTitle());
		assertEquals(3, undefined10.getInputType());
		assertEquals(String.valueOf(2), undefined10.getDefaultValue());
		assertEquals(Boolean.TRUE, undefined10.getVisible());
		assertEquals(Boolean.TRUE, undefined10.getEditable());

		// read the same tracker, but different role; should be filtered
		TrackerLayoutDto unsetCustomerMasterLayout = trackerLayoutDao.findByTrackerAndStatusAndRoles(master.getId(), null,
		    PersistenceUtils.<RoleDto> createSingleItemList(proj1Customer), Boolean.TRUE);
		// Boolean.TRUE restricts the read to fields the customer can see, which must be fewer than
		// all fields.
		assertTrue(masterLayout.getFields().size() > unsetCustomerMasterLayout.getFields().size());

		undefined10 = unsetCustomerMasterLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNotNull(undefined10);
		assertEquals("Testdate", undefined10.getLabel());
		assertEquals("Tested at", undefined10.getTitle());
		assertEquals(3, undefined10.getInputType());
		assertEquals(String.valueOf(2), undefined10.getDefaultValue());
		assertEquals(Boolean.TRUE, undefined10.getVisible());
		assertEquals(Boolean.FALSE, undefined10.getEditable()); // edit shut off

		supervisors = unsetCustomerMasterLayout.getField(32);
		assertNotNull(supervisors);
		assertEquals(Boolean.TRUE, supervisors.getVisible());
		assertEquals(Boolean.TRUE, supervisors.getEditable());

		// Create slave
		TrackerDto slave = (TrackerDto) master.clone();
		slave.setName("Slave");
		slave.setKeyName("Level1");
		slave.setTemplateId(master.getId());
		trackerDao.create(slave);
		garbage.add(slave);

		// add slave tracker group
		GroupDto slaveGroup = new GroupDto(null, new Integer(3), slave.getId(), project1.getId());
		groupDao.create(slaveGroup);
		garbage.add(slaveGroup);

		// Slave should have slave fields
		masterLayout = trackerLayoutDao.getBasicLayout(master.getId());
		supervisors = masterLayout.getField(32);
		undefined10 = masterLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));

		TrackerLayoutDto slaveLayout = trackerLayoutDao.getBasicLayout(slave.getId());
		// The field lists are equal, but the checks below show that the slave gets its own field
		// objects, bound to the slave tracker.
		assertEquals(masterLayout.getFields(), slaveLayout.getFields());

		TrackerLayoutLabelDto supervisors_ = slaveLayout.getField(32);
		TrackerLayoutLabelDto undefined10_ = slaveLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNotSame(supervisors, supervisors_);
		assertEquals(slave, supervisors_.getTracker());
		assertNotSame(undefined10, undefined10_);
		assertEquals(slave, undefined10_.getTracker());

		// Modify slave and check that master keeps its own settings
		TrackerLayoutLabelDto undefined10__ = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(10));
		undefined10__.setTracker(slave);
		undefined10__.setRequired(Boolean.FALSE);
		undefined10__.setDefaultValue("null"); // check for copy-out defaults

		TrackerLayoutLabelDto customer_undefined10_ = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(10));
		customer_undefined10_.setTracker(slave);
		customer_undefined10_.setRoleId(proj1Customer.getId());
		customer_undefined10_.setVisible(Boolean.TRUE);
		customer_undefined10_.setEditable(Boolean.TRUE);
		// Writes the slave's field override and the customer permission. Field 32 is left alone,
		// so the bean comparison expects it to match master in every property except class,
		// tracker and trackerId.
		trackerLayoutDao.setStatusConfig(slave.getId(), null, true, PersistenceUtils.<TrackerLayoutLabelDto> createSingleItemList(undefined10__),
		    PersistenceUtils.<TrackerLayoutLabelDto> createSingleItemList(customer_undefined10_));
		assertBeanEquals(trackerLayoutDao.getBasicLayout(master.getId()).getField(32), trackerLayoutDao.getBasicLayout(slave.getId()).getField(32),
		    new String[] { "class", "tracker", "trackerId" });

		// check admin layout
		masterLayout = trackerLayoutDao.findByTrackerAndStatusAndRoles(master.getId(), null, PersistenceUtils.<RoleDto> createSingleItemList(proj1Admin), null);

		supervisors = masterLayout.getField(32);
		undefined10 = masterLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		// Master keeps its own default of 2 after the slave override.
		assertEquals(String.valueOf(2), undefined10.getDefaultValue());

		slaveLayout = trackerLayoutDao.findByTrackerAndStatusAndRoles(slave.getId(), null, PersistenceUtils.<RoleDto> createSingleItemList(proj1Admin), null);

		supervisors_ = slaveLayout.getField(32);
		undefined10_ = slaveLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNotSame(undefined10, undefined10_);
		// The slave default written as the string "null" reads back as a real null.
		assertNull(undefined10_.getDefaultValue());

		// Defaults should NOT be mirrored
		assertEquals(undefined10.getLabel(), undefined10_.getLabel());
		assertSame(undefined10.getTitle(), undefined10_.getTitle());
		assertEquals(undefined10.getInputType(), undefined10_.getInputType());

		// Boolean.FALSE read for the customer in the slave. Custom field 10 is present and
		// editable because of the customer permission set on the slave.
		TrackerLayoutDto unsetCustomerSlaveLayout = trackerLayoutDao.findByTrackerAndStatusAndRoles(slave.getId(), null,
		    PersistenceUtils.<RoleDto> createSingleItemList(proj1Customer), Boolean.FALSE);
		assertTrue(slaveLayout.getFields().size() > unsetCustomerSlaveLayout.getFields().size());
		undefined10__ = unsetCustomerSlaveLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNotNull(undefined10__);
		assertEquals(undefined10.getLabel(), undefined10__.getLabel());
		assertEquals(undefined10.getTitle(), undefined10__.getTitle());
		assertEquals(undefined10.getInputType(), undefined10__.getInputType());
		assertEquals(String.valueOf(2), undefined10.getDefaultValue());
		assertNull(undefined10__.getDefaultValue());
		assertEquals(Boolean.TRUE, undefined10__.getVisible());
		assertEquals(Boolean.TRUE, undefined10__.getEditable());

		// find tracker ids where user bond has rights
		Set<Integer> trackerIds = trackerLayoutDao.findTrackerIdsWhereUserHasFieldPermission(bond, project1.getId(), undefined10__.getId(), null, Boolean.TRUE, Boolean.TRUE);
		assertNotNull(trackerIds);
		assertEquals(2, trackerIds.size());
		assertTrue(trackerIds.contains(master.getId()));
		assertTrue(trackerIds.contains(slave.getId()));

		// modify a slave's field: choice fields
		slaveLayout = trackerLayoutDao.getBasicLayout(slave.getId());
		// The cached field list is read-only, so the new field is added to a copy, and the copy is
		// saved through a new TrackerLayoutDto.
		List<TrackerLayoutLabelDto> slaveFields = new ArrayList<TrackerLayoutLabelDto>(slaveLayout.getFields());
		TrackerLayoutLabelDto slaveChoiceField = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(99));
		slaveChoiceField.setLabel("Slave choice");
		slaveFields.add(slaveChoiceField);
		trackerLayoutDao.update(new TrackerLayoutDto(slave, slaveFields));

		// check new field
		slaveLayout = trackerLayoutDao.getBasicLayout(slave.getId());
		slaveChoiceField = slaveLayout.getField(TrackerLayoutLabelDto.getChoiceFieldId(99));
		assertNotNull(slaveChoiceField);

		// add new field options
		TrackerChoiceOptionDto slaveOption1 = new TrackerChoiceOptionDto(slave, slaveChoiceField.getId(), Integer.valueOf(1), "Slave 1", Boolean.TRUE, Integer.valueOf(1));
		TrackerChoiceOptionDto slaveOption2 = new TrackerChoiceOptionDto(slave, slaveChoiceField.getId(), Integer.valueOf(2), "Slave 2", Boolean.TRUE, Integer.valueOf(2));
		// Gives the slave-only choice field two options. After the field is removed below, its
		// options must be gone as well.
		trackerLayoutDao.setTrackerFieldChoices(slaveChoiceField, Arrays.asList(slaveOption1, slaveOption2));

		// check the new choices
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> slaveChoiceOptions = trackerLayoutDao.getTrackerChoiceOptions(slave);
		assertNotNull(slaveChoiceOptions.get(slaveChoiceField.getId()));

		// now remove the new field
		slaveFields = new ArrayList<TrackerLayoutLabelDto>(slaveLayout.getFields());
		slaveFields.remove(slaveChoiceField);
		// Updating with the list minus the field removes the field from the stored layout.
		trackerLayoutDao.update(new TrackerLayoutDto(slave, slaveFields));

		// check the field was really removed
		slaveLayout = trackerLayoutDao.getBasicLayout(slave.getId());
		assertNull(slaveLayout.getField(slaveChoiceField.getId()));

		// check that its options also got deleted
		slaveChoiceOptions = trackerLayoutDao.getTrackerChoiceOptions(slave);
		assertNull(slaveChoiceOptions.get(slaveChoiceField.getId()));

		// Create second slave in split out project
		ProjectDto project2 = (ProjectDto) project1.clone();
		project2.setName("Slave project");
		project2.setKeyName("SLV" + project1.getKeyName());
		projectDao.create(project2);
		garbage.add(project2);

		// add slave project group
		GroupDto proj2Group = new GroupDto(null, 2, project2.getId());
		proj2Group.setProjectId(project2.getId());
		groupDao.create(proj2Group);
		garbage.add(proj2Group);

		RoleDto proj2Admin = new RoleDto();
		proj2Admin.setName("Project Admin");
		proj2Admin.setDescription("Slave project admin");
		proj2Admin.setDetails("None");
		roleDao.create(proj2Admin);
		garbage.add(proj2Admin);

		RoleDto proj2Customer = new RoleDto();
		proj2Customer.setName("Customer");
		proj2Customer.setDescription("Master project customer");
		proj2Customer.setDetails("None");
		roleDao.create(proj2Customer);
		garbage.add(proj2Customer);

		// Connect bond to project Slave
		groupUserRoleDao.create(new GroupUserRoleDto(proj2Group, bond, proj2Admin));
		groupUserRoleDao.create(new GroupUserRoleDto(proj2Group, bond, proj2Customer));

		// Add second level tracker in project 2
		TrackerDto slave2 = (TrackerDto) slave.clone();
		slave2.setProject(project2);
		slave2.setName("Slave");
		slave2.setKeyName("Level2");
		// The template is slave, not master, so slave2 is expected to pick up slave's overrides.
		slave2.setTemplateId(slave.getId());
		trackerDao.create(slave2);
		garbage.add(slave2);
		GroupDto slave2Group = new GroupDto(null, new Integer(3), slave2.getId(), project2.getId());
		groupDao.create(slave2Group);
		garbage.add(slave2Group);

		// Query customer layout: fields should have inherited everything from level1 (not level0)
		masterLayout = trackerLayoutDao.getBasicLayout(master.getId());
		supervisors = masterLayout.getField(32);
		undefined10 = masterLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));

		TrackerLayoutDto unsetCustomerSlave2Layout = trackerLayoutDao.findByTrackerAndStatusAndRoles(slave2.getId(), null,
		    PersistenceUtils.<RoleDto> createSingleItemList(proj2Customer), Boolean.TRUE);
		// The slave2 customer layout equals the slave customer layout, which shows that the
		// level-1 overrides (null default, editable) reached level 2.
		assertEquals(unsetCustomerSlaveLayout.getFields(), unsetCustomerSlave2Layout.getFields());

		undefined10__ = unsetCustomerSlave2Layout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNotNull(undefined10__);
		assertEquals(undefined10.getLabel(), undefined10__.getLabel());
		assertSame(undefined10.getTitle(), undefined10__.getTitle());
		assertEquals(undefined10.getInputType(), undefined10__.getInputType());
		assertNull(undefined10__.getDefaultValue());
		assertEquals(Boolean.TRUE, undefined10__.getVisible());
		assertEquals(Boolean.TRUE, undefined10__.getEditable());

		// shut off customer rights
		TrackerLayoutLabelDto customer_undefined10__ = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(10));
		customer_undefined10__.setTracker(slave2);
		customer_undefined10__.setRoleId(proj2Customer.getId());
		customer_undefined10__.setVisible(Boolean.FALSE);
		customer_undefined10__.setEditable(Boolean.FALSE);
		trackerLayoutDao.setStatusConfig(slave2.getId(), null, true, null, PersistenceUtils.<TrackerLayoutLabelDto> createSingleItemList(customer_undefined10__));
		unsetCustomerSlave2Layout = trackerLayoutDao.findByTrackerAndStatusAndRoles(slave2.getId(), null,
		    PersistenceUtils.<RoleDto> createSingleItemList(proj2Customer), Boolean.TRUE);
		undefined10__ = unsetCustomerSlave2Layout.getField(TrackerLayoutLabelDto.getCustomFieldId(10));
		assertNull(undefined10__);

		// check that supervisors are still visible
		TrackerLayoutLabelDto customer_supervisor__ = unsetCustomerSlave2Layout.getField(32);
		assertNotNull(customer_supervisor__);
		assertEquals(Boolean.TRUE, customer_supervisor__.getVisible());

		// parent permissions should be unchanged
		Collection<TrackerLayoutLabelDto> slavePermission = trackerLayoutDao.getParentPermissions(slave2.getId(), null);
		assertNotNull(slavePermission);
		undefined10_ = findRoleFieldPermission(slavePermission, TrackerLayoutLabelDto.getCustomFieldId(10), proj2Customer.getId());
		assertNotNull(undefined10_);
		assertEquals(Boolean.TRUE, undefined10_.getVisible());
		assertEquals(Boolean.TRUE, undefined10_.getEditable());

		// all trackers should be found over all projects
		trackerIds = trackerLayoutDao.findTrackerIdsWhereUserHasFieldPermission(bond, null, undefined10_.getId(), null, Boolean.TRUE, Boolean.TRUE);
		assertNotNull(trackerIds);
		assertEquals(3, trackerIds.size());
		assertTrue(trackerIds.contains(master.getId()));
		assertTrue(trackerIds.contains(slave.getId()));
		assertTrue(trackerIds.contains(slave2.getId()));
	}

	/**
	 * Linear search that returns the first row matching both the field id and the role id. It
	 * returns null for a null or empty collection or for a null role id, and rows without a role
	 * never match. Each row's id is unboxed, so it must not be null.
	 */
	protected TrackerLayoutLabelDto findRoleFieldPermission(Collection<TrackerLayoutLabelDto> permissions, int fieldId, Integer roleId) {
		if (permissions != null && !permissions.isEmpty() && roleId != null) {
			for (TrackerLayoutLabelDto permission : permissions) {
				if (permission.getId().intValue() == fieldId && (roleId.equals(permission.getRoleId()))) {
					return permission;
				}
			}
		}
		return null;
	}

	/**
	 * Customer role first, then admin role, both from the base fixtures. testCrud and
	 * testRobustness hand this same list to prepareDummy and the readers.
	 */
	private List<RoleDto> getDefaultRoles() {
		List<RoleDto> roles = new ArrayList<RoleDto>(2);
		roles.add(getProjectCustomerRole());
		roles.add(getProjectAdminRole());
		return roles;
	}

	/**
	 * Two workflow target nodes, null and DUMMY_WORKFLOW_ID, so every role gets one set of labels
	 * with status null and one with status 4.
	 */
	private List<Integer> getDefaultWorkflowTargetNodeIds() {
		List<Integer> workflowTargetNodeIds = new ArrayList<Integer>();
		workflowTargetNodeIds.add(null);
		workflowTargetNodeIds.add(DUMMY_WORKFLOW_ID);
		return workflowTargetNodeIds;
	}

	/**
	 * Creates 100 new roles and prepares permissions for each of them on 100 fields and two
	 * workflow nodes. A single role-filtered read must then finish in under 800 ms.
	 */
	public void testPerformance() throws Exception {
		// Establish a tracker layout with a large number of roles
		TrackerLayoutDto layout = TestObjectFactory.createTrackerLayout();
		List<RoleDto> roles = new ArrayList<RoleDto>();
		for (int i = 0; i < FIELDS_TO_PREPARE; ++i) {
			RoleDto role = new RoleDto();
			// Each role gets a random name, which is also used as its description and details.
			String roleName = "role " + TestObjectFactory.getRandomString();

			role.setName(roleName);
			role.setDescription(roleName);
			role.setDetails(roleName);
			roleDao.create(role);

			roles.add(role);
		}
		prepareDummy(layout, roles, getDefaultWorkflowTargetNodeIds());
		trackerLayoutDao.create(layout);
		trackerLayoutDao.setPermissions(layout.getTracker().getId(), layout.getFields());

		// Only the finder call is timed. Setup and counting fall outside the measured interval.
		long startTime = System.currentTimeMillis();
		TrackerLayoutDto visibleFieldsLayout = trackerLayoutDao.findByTrackerAndRoles(layout.getTracker().getId(), roles, Boolean.TRUE);
		long endTime = System.currentTimeMillis();
		logger.info("Query took " + NumberFormat.getInstance().format(endTime - startTime) + " ms. and retrieved " + visibleFieldsLayout.getFields().size()
		    + " records");
		assertFalse(visibleFieldsLayout.getFields().isEmpty());
		LayoutStatistic layoutStatisticInput = new LayoutStatistic(layout, null, roles);
		assertEquals("wrong number visible fields", layoutStatisticInput.getNumberOfVisible(), visibleFieldsLayout.getFields().size());
		// Editable ids are a subset of visible ids, because prepareDummyPermission sets editable
		// only on labels it keeps as visible. If the check fails, the message reports both counts.
		assertTrue("more editable fields (" + layoutStatisticInput.getNumberOfEditable() + ") than visible (" + layoutStatisticInput.getNumberOfVisible() +
		    ")", layoutStatisticInput.getNumberOfVisible() >= layoutStatisticInput.getNumberOfEditable());

		// check if the query runs fairly quickly
		assertTrue("Query was too slow, it took " + NumberFormat.getInstance().format(endTime - startTime) + " ms.", (endTime - startTime) < 800);
	}

	/**
	 * Sets random defaults and required flags on labels for one workflow node and the admin role,
	 * and records them under keys per status id. It then stores them and checks that the cached
	 * layout's per-field defaults give the same number of keys for each status.
	 */
	public void testFindTrackerDefaultAndRequiredValues() throws Exception {
		TrackerLayoutDto layout = TestObjectFactory.createTrackerLayout();
		// Only the null node is prepared, so every label has status id null and
		// transitionDependentData gets a single null key, which HashMap allows.
		List<Integer> workflowTargetNodeIds = new ArrayList<Integer>(1);
		workflowTargetNodeIds.add(null);
		prepareDummy(layout, PersistenceUtils.<RoleDto> createSingleItemList(getProjectAdminRole()), workflowTargetNodeIds);
		Map<Integer, Map<String, Object>> transitionDependentData = new HashMap<Integer, Map<String, Object>>();
		for (TrackerLayoutLabelDto label : layout.getFields()) {
			// as default and required are set per field anyway, nullifying it for this test is easier
			label.setDefaultValue(null);
			label.setRequired(null);

			// Expected values are grouped by status id, with a TreeMap per status to hold the
			// keys.
			Map<String, Object> data = transitionDependentData.get(label.getStatusId());
			if (data == null) {
				transitionDependentData.put(label.getStatusId(), data = new TreeMap<String, Object>());
			}

			// A label gets a random default when nextRandomInt() % 3 == 0, and, by a separate
			// draw, a required flag under the same condition.
			if (TestObjectFactory.nextRandomInt() % 3 == 0) {
				String key = defaultValueKey + label.getId();
				String dv = TestObjectFactory.getRandomString();
				data.put(key, dv);
				label.setDefaultValue(dv);
			}
			if (TestObjectFactory.nextRandomInt() % 3 == 0) {
				String key = requiredValueKey + label.getId();
				data.put(key, Boolean.TRUE);
				label.setRequired(Boolean.TRUE);
			}
		}
		// The map is non-empty even when no draw hits, because each status gets its entry before
		// the draws.
		assertFalse(transitionDependentData.isEmpty());

		trackerLayoutDao.create(layout);
		// setDefaultValues stores the defaults and required flags that the basic layout then
		// exposes through getDefaultsPerField.
		trackerLayoutDao.setDefaultValues(layout.getTracker().getId(), layout.getFields());
		Map<Integer, Map<String, Object>> fetchedData = new HashMap<Integer, Map<String, Object>>(transitionDependentData.size());
		for (Integer workflowTargetNodeId : transitionDependentData.keySet()) {
			fetchDefaultAndRequiredValues(fetchedData, layout.getTracker().getId(), workflowTargetNodeId);
		}
		// Every status with prepared data must appear in the fetched data.
		// fetchDefaultAndRequiredValues creates an entry only when getDefaultsPerField returns at
		// least one label.
		assertEquals(transitionDependentData.keySet().size(), fetchedData.keySet().size());
		for (Integer workflowTargetNodeId : transitionDependentData.keySet()) {
			Map<String, Object> inputData = transitionDependentData.get(workflowTargetNodeId);
			Map<String, Object> outputData = fetchedData.get(workflowTargetNodeId);
			// Only key counts are compared, not the stored values.
			assertEquals("Workflow-node-id:" + workflowTargetNodeId, inputData.keySet().size(), outputData.keySet().size());
		}
	}

	/**
	 * setDefaultValue keeps values up to 255 characters and cuts longer ones, so 257 '*' become
	 * 255. Blank or null input turns into null.
	 */
	public void testDefaultValueTruncation() {
		TrackerLayoutLabelDto dto = new TrackerLayoutLabelDto();
		String value = TestObjectFactory.getRandomString();
		dto.setDefaultValue(value);
		assertEquals(value, dto.getDefaultValue());

		int valueLength = 257;
		value = StringUtils.repeat("*", valueLength);
		assertEquals(valueLength, value.length());
		dto.setDefaultValue(value);
		assertEquals(255, dto.getDefaultValue().length());

		dto.setDefaultValue("    ");
		assertNull(dto.getDefaultValue());

		dto.setDefaultValue(null);
		assertNull(dto.getDefaultValue());
	}

	private void fetchDefaultAndRequiredValues(Map<Integer, Map<String, Object>> fetchedData, Integer trackerId, Integer workflowId) {
		// Collects the defaults and required flags of the cached basic layout for one workflow id
		// into fetchedData, using the same key prefixes as the test input. Blank defaults and
		// required flags that are not TRUE are skipped. Nothing is added when the tracker has no
		// basic layout.
		TrackerLayoutDto ld = trackerLayoutDao.getBasicLayout(trackerId);
		if (ld != null) {
			for (TrackerLayoutLabelDto label : ld.getDefaultsPerField(workflowId).values()) {
				Map<String, Object> data = fetchedData.get(workflowId);
				if (data == null) {
					fetchedData.put(workflowId, data = new TreeMap<String, Object>());
				}
				if (StringUtils.isNotBlank(label.getDefaultValue())) {
					String key = defaultValueKey + label.getId();
					data.put(key, label.getDefaultValue());
				}
				if (Boolean.TRUE.equals(label.getRequired())) {
					String key = requiredValueKey + label.getId();
					data.put(key, Boolean.TRUE);
				}
			}
		}
	}

	/*
	 * This will have each dummy label appear in bugs, data for each 'role/workflow'
	 * so that we can then do performance/correctness checks on the data retrieved.
	 */
	protected void prepareDummy(TrackerLayoutDto layout, List<RoleDto> roles, List<Integer> workflowTargetNodeIds) throws Exception {
		// The layout is always attached to the shared bug tracker, and its field list is replaced,
		// so anything the caller put in the layout is discarded.
		TrackerDto tracker = getBugTracker();
		// Flush the tracker layout first
		layout.setTracker(tracker);
		// 800 is only the starting capacity. With 100 roles in testPerformance the list grows well
		// beyond it.
		layout.setFields(new ArrayList<TrackerLayoutLabelDto>(800));

		for (RoleDto role : roles) {
			// create permissions for all available labels_id's
			List<TrackerLayoutLabelDto> defaultFields = new ArrayList<TrackerLayoutLabelDto>(FIELDS_TO_PREPARE);
			for (int i = 0; i < FIELDS_TO_PREPARE; ++i) {
				TrackerLayoutLabelDto layoutLabel = TestObjectFactory.createTrackerLayoutLabel();
				layoutLabel.setTracker(tracker);
				layoutLabel.setId(i);
				defaultFields.add(layoutLabel);
			}

			// For each workflow node the templates are cloned again, so every role and node pair
			// gets its own label objects. With 2 roles and 2 nodes that makes 400 candidates.
			for (Integer workflowTargetNodeId : workflowTargetNodeIds) {
				prepareDummyPermission(layout.getFields(), defaultFields, tracker, role.getId(), workflowTargetNodeId);
			}
		}
	}

	/*
	 * Tack on permissions for one particular (role + workflow) combination.
	 */
	protected void prepareDummyPermission(List<TrackerLayoutLabelDto> fields, List<TrackerLayoutLabelDto> defaultFields, TrackerDto tracker, Integer roleId,
	    Integer workflowId) throws Exception {

		// Each template is cloned before it is changed, so the same templates can be reused for
		// the next workflow node.
		for (TrackerLayoutLabelDto label : defaultFields) {
			label = (TrackerLayoutLabelDto) label.clone();
			label.setStatusId(workflowId);
			label.setTracker(tracker);
			label.setRoleId(roleId);

			// only visible fields are added; some of these are also editable
			int randomInt = TestObjectFactory.nextRandomInt();
			boolean visible = (7 == label.getId() || randomInt % 3 == 0);
			if (visible) {
				boolean editable = visible && (randomInt % 4 == 0);
				label.setRequired((randomInt % 5) == 0);
				// Editable stays null for fields where isEditableAtAll is false, whatever the
				// draw.
				label.setEditable(TrackerLayoutLabelDto.isEditableAtAll(label.getId()) ? Boolean.valueOf(editable) : null);
				label.setVisible(Boolean.TRUE);
				// The label text gets a random suffix, so every kept label has a non-null text.
				label.setLabel(DUMMY_TRACKER_LABEL + " " + TestObjectFactory.getRandomString());
				// Labels that are not visible are dropped entirely rather than stored as
				// invisible.
				fields.add(label);
			}
		}
	}

	/*
	 * Helper - counts the visible and editable fields of the given roles and workflow status.
	 */
	static class LayoutStatistic {
		/**
		 * Sets of distinct label ids. A label visible for several roles counts only once: id 5
		 * visible for both the customer and the admin role adds 1, not 2.
		 */
		private Set<Integer> labelVisible = new HashSet<Integer>();
		private Set<Integer> labelEditable = new HashSet<Integer>();

		/**
		 * Keeps the rows whose role is null or among the given roles and whose status matches
		 * workflowId. With a null workflowId, only rows with a null status count. The counts are
		 * fixed at construction, so later changes to the layout do not update them.
		 */
		LayoutStatistic(TrackerLayoutDto layout, Integer workflowId, List<?> roles) {
			// grabIds turns the role objects into their ids for the contains check.
			List<Integer> roleIds = PersistenceUtils.grabIds(roles);
			for (TrackerLayoutLabelDto label : layout.getFields()) {
				Integer roleId = label.getRoleId();

				// The first status test covers a null workflowId matching a null status. The
				// second compares non-null ids by value.
				if ((roleId == null || roleIds.contains(roleId)) &&
				    (workflowId == label.getStatusId() || (workflowId != null && workflowId.equals(label.getStatusId())))) {

					if (Boolean.TRUE.equals(label.getVisible())) {
						labelVisible.add(label.getId());
						logger.trace("Visible role: " + label.getRoleId() + " label-id: " + label.getId() + " workflow-id: " + workflowId + ", "
						    + labelVisible.size());
					}
					if (Boolean.TRUE.equals(label.getEditable())) {
						labelEditable.add(label.getId());
						logger.trace("Editable role: " + label.getRoleId() + " label-id: " + label.getId() + " workflow-id: " + workflowId + ", "
						    + labelEditable.size());
					}
				}
			}
			logger.info((getVisibleLabels().size() + " visible and " + getEditableLabels().size() + " editable fields"));
		}

		/**
		 * Returns a sorted copy, so callers can neither change the internal set nor depend on hash
		 * order.
		 */
		public List<Integer> getVisibleLabels() {
			List<Integer> list = new ArrayList<Integer>(labelVisible);
			Collections.sort(list);
			return list;
		}

		public List<Integer> getEditableLabels() {
			List<Integer> list = new ArrayList<Integer>(labelEditable);
			Collections.sort(list);
			return list;
		}

		/**
		 * Distinct visible ids. This is the number the DAO's field list size is compared with.
		 */
		public int getNumberOfVisible() {
			return labelVisible.size();
		}

		public int getNumberOfEditable() {
			return labelEditable.size();
		}
	}
}
