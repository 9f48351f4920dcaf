/*
 * Exercises the workflow transition DAO against the persistence layer, using the project, roles,
 * users, bug tracker and DAOs that the superclass provides. The first test runs a create, read,
 * update, delete cycle plus the finders. The second builds a template tracker and checks how its
 * transitions are inherited, overloaded and copied: a tracker made from it, a custom transition,
 * and a tracker without a template. The last test asks the tracker item manager which transitions
 * a customer may take on a new bug. Within each method the steps depend on one another, because
 * later asserts read back state written by earlier calls, so reordering them breaks the checks.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Collection;
import java.util.List;

/**
 * Tests for the workflow transition DAO.
 */
public class WorkflowTransitionDaoTests extends AbstractProjectTrackerPersistenceTests {

	/**
	 * When a transition with the same alternate key is already stored, it is reused instead of
	 * created, so the test never inserts a second row for that key and the steps below always work
	 * on a stored row with an id.
	 */
	public void testCrudAndFinders() {
		WorkflowTransitionDto transition = TestObjectFactory.createWorkflowTransition();
		prepareDummy(transition);
		//1. Create
		WorkflowTransitionDto transition2 = workflowTransitionDao.findByAlternateKey(transition);
		if (transition2 == null) {
			workflowTransitionDao.create(transition);
		} else {
			transition = transition2;
		}
		//2. Read
		transition2 = workflowTransitionDao.findById(transition.getTracker().getId(), transition.getId());
		assertNotNull(transition2.getId());
		assertEquals(transition.getId(), transition2.getId());
		// The comparison leaves out the tracker, both statuses, the granted roles and the field
		// updates; only the remaining bean properties must match the stored row.
		assertBeanEquals(transition, transition2,
				/*exclude*/ "tracker", "fromStatus", "toStatus", "rolesGranted", "fieldUpdates");
		//3. Update
		transition2.setGrantedToSubmitter(Boolean.TRUE);
		transition2.setGrantedToAssignee(Boolean.TRUE);
		// Both grant flags are switched on before the update, so the re-read below can only match
		// if the update actually persisted them.
		workflowTransitionDao.update(transition2);
		//4. Read again for verification
		WorkflowTransitionDto transition3 = workflowTransitionDao.findById(transition2.getTracker().getId(),
				transition2.getId());
		assertBeanEquals(transition2, transition3,
				/*exclude*/ "tracker", "fromStatus", "toStatus", "rolesGranted", "fieldUpdates");
		//5. Finders
		transition = TestObjectFactory.createWorkflowTransition(); //new object
		prepareDummy(transition);
		transition2 = workflowTransitionDao.findByAlternateKey(
				transition.getTracker().getId(), transition.getFromStatusId(), transition.getToStatusId());
		assertNotNull(transition2);
		assertEquals(transition.getFromStatusId(), transition2.getFromStatusId());
		assertEquals(transition.getToStatusId(), transition2.getToStatusId());
		List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(
				transition.getTracker().getId(), transition.getFromStatusId());
		// Other transitions of the tracker may start from the same status, so only a lower bound
		// on the list size is checked; contains depends on WorkflowTransitionDto equality.
		assertTrue(transitions.size() >= 1);
		assertTrue(transitions.contains(transition2));
		//6. Delete
		workflowTransitionDao.delete(transition3.getTracker().getId(), transition3.getId());
		// After deletion by tracker id and transition id, findById returns null rather than
		// throwing.
		assertNull(workflowTransitionDao.findById(transition3.getTracker().getId(), transition3.getId()));
	}

	/**
	 * The master tracker gets default transitions, then permissions and field updates are edited
	 * on two of them. A tracker in a second project with the master as template inherits them,
	 * gains its own Reset transition and overloads one inherited transition. A tracker without a
	 * template gets copies instead. Finally the overload is made equal to its master again.
	 */
	public void testTransitionInheritanceAndOverloading() {
		UserDto admin = getProjectAdmin();
		ProjectDto project1 = getProject();
		GroupDto proj1Group = getProjectGroup();
		RoleDto proj1Admin = getProjectAdminRole();
		//Create tracker
		TrackerDto master = TestObjectFactory.createTracker();
		master.setProject(project1);
		master.setName("Master");
		master.setKeyName("ROOT");
		master.setType(new TrackerTypeDto());
		master.getType().setId(6);
		master.setUsingWorkflow(true);
		master.setCreatedBy(admin);
		trackerDao.create(master);
		garbage.add(master);
		// A group tied to the new tracker and its project is created right after the tracker and
		// queued in garbage like the tracker itself.
		GroupDto masterGroup = new GroupDto(null, 3, master.getId(), project1.getId());
		groupDao.create(masterGroup);
		garbage.add(masterGroup);
		// With the flag true, field updates come back already loaded; the later calls with false
		// return them as null until getFieldUpdates is called on each transition.
		List<WorkflowTransitionDto> defaultTransitions = workflowTransitionDao.findByTrackerId(master.getId(), true);
		assertNotNull(defaultTransitions);
		// A new workflow tracker already has default transitions, although none was created
		// explicitly.
		assertFalse(defaultTransitions.isEmpty());
		//no explicit permissions
		for (WorkflowTransitionDto transition : defaultTransitions) {
			assertNotNull(transition);
			assertEquals(transition.getTracker(), master);
			// Default transitions start with empty, non-null role and field-update lists.
			assertTrue(transition.getRolesGranted() != null && transition.getRolesGranted().isEmpty());
			assertTrue(transition.getFieldUpdates() != null && transition.getFieldUpdates().isEmpty());
		}
		//Set permissions
		Collection<RoleDto> defaultRoles = Acl.getGroupRoles(proj1Group);
		assertFalse(defaultRoles.isEmpty());
		assertTrue(defaultRoles.contains(proj1Admin));
		assertTrue(defaultRoles.contains(getProjectCustomerRole()));
		// Every role of the project group is granted on each default transition of the master in
		// one call, which is why the first transition must contain them all.
		workflowTransitionDao.setDefaultTrackerTransitionPermissions(master.getId(), defaultRoles);
		//first transition effects
		WorkflowTransitionDto first = workflowTransitionDao.findById(master.getId(),
				defaultTransitions.get(0).getId());
		assertNotNull(first);
		assertTrue(first.getRolesGranted() != null && first.getRolesGranted().containsAll(defaultRoles));
		first.setGrantedToAssignee(true);
		// The roles are replaced by the single admin role, so the re-read must report exactly one
		// role, not the defaults granted above.
		first.setRolesGranted(PersistenceUtils.createSingleItemList(proj1Admin));
		// field 15: resolution
		TrackerLayoutLabelDto resolutionUpdate = new TrackerLayoutLabelDto(15);
		resolutionUpdate.setDefaultValue("In Development");
		resolutionUpdate.setRequired(true);
		// field 8: start date
		TrackerLayoutLabelDto startDateUpdate = new TrackerLayoutLabelDto(8);
		// Default values are stored as strings, here "2".
		startDateUpdate.setDefaultValue(String.valueOf(2));
		startDateUpdate.setRequired(false);
		first.setFieldUpdates(PersistenceUtils.createList(new TrackerLayoutLabelDto[]{resolutionUpdate, startDateUpdate}));
		workflowTransitionDao.update(first);
		//re-read after saving
		WorkflowTransitionDto first2 = workflowTransitionDao.findById(master.getId(), first.getId());
		assertNotNull(first2);
		assertNotNull(first2.getRolesGranted());
		assertEquals(1, first2.getRolesGranted().size());
		assertTrue(first2.getRolesGranted().contains(proj1Admin));
		// findById does not load field updates; getFieldUpdates loads them, stores the list on the
		// given transition and returns that same list, as assertSame confirms.
		assertNull(first2.getFieldUpdates());
		List<TrackerLayoutLabelDto> fieldUpdates = workflowTransitionDao.getFieldUpdates(first2);
		assertNotNull(fieldUpdates);
		assertSame(fieldUpdates, first2.getFieldUpdates());
		assertEquals(2, fieldUpdates.size());
		assertTrue(fieldUpdates.contains(resolutionUpdate));
		assertTrue(fieldUpdates.contains(startDateUpdate));
		// This second resolution update is used only on the Closed transition below, so its value
		// can later tell the Closed transition's updates apart from the first transition's.
		TrackerLayoutLabelDto resolutionUpdate2 = new TrackerLayoutLabelDto(15);
		resolutionUpdate2.setDefaultValue("Implemented");
		resolutionUpdate2.setRequired(true);
		//Update: master transition changes
		defaultTransitions = workflowTransitionDao.findByTrackerId(master.getId(), true);
		for (WorkflowTransitionDto transition : defaultTransitions) {
			assertNotNull(transition);
			// Only the edited first transition has field updates (two); every other default
			// transition still has none.
			if (transition.getId().equals(first2.getId())) {
				assertEquals(2, transition.getFieldUpdates().size());
			} else {
				assertEquals(0, transition.getFieldUpdates().size());
			}
			// The Closed transition is matched by name, ignoring case, and loses both grant flags,
			// keeping only the admin role and one resolution update.
			if ("Closed".equalsIgnoreCase(transition.getName())) {
				transition.setGrantedToSubmitter(Boolean.FALSE);
				transition.setGrantedToAssignee(Boolean.FALSE);
				transition.setRolesGranted(PersistenceUtils.createSingleItemList(proj1Admin));
				transition.setFieldUpdates(PersistenceUtils.createSingleItemList(resolutionUpdate2));
			}
		}
		// insupd writes the whole list back in one call, so transitions left unchanged by the loop
		// are written with their current values too.
		workflowTransitionDao.insupd(master.getId(), defaultTransitions);
		//re-read: verify
		defaultTransitions = workflowTransitionDao.findByTrackerId(master.getId(), true);
		for (WorkflowTransitionDto transition : defaultTransitions) {
			assertNotNull(transition);
			if (transition.getId().equals(first2.getId())) {
				assertEquals(2, transition.getFieldUpdates().size());
				continue;
			}
			if ("Closed".equalsIgnoreCase(transition.getName())) {
				assertEquals(Boolean.FALSE, transition.getGrantedToSubmitter());
				assertEquals(Boolean.FALSE, transition.getGrantedToAssignee());
				assertEquals(1, transition.getRolesGranted().size());
				assertEquals(1, transition.getFieldUpdates().size());
				continue;
			}
			// Every transition other than the first and Closed still has the default grant to the
			// submitter set to TRUE.
			assertEquals(Boolean.TRUE, transition.getGrantedToSubmitter());
			assertEquals(0, transition.getFieldUpdates().size());
		}
		//Create slave and let the master and slave project differ on roles!
		createProjectAndSetupAcl();
		ProjectDto project2 = getProject();
		RoleDto proj2Admin = getProjectAdminRole();
		RoleDto proj2Customer = getProjectCustomerRole();
		assertFalse(proj2Admin.equals(proj1Admin));
		TrackerDto slave = TestObjectFactory.createTracker();
		slave.setProject(project2);
		// Setting the master as template is what makes this tracker inherit the master's
		// transitions.
		slave.setTemplateId(master.getId());
		slave.setName("Slave");
		slave.setKeyName("SLV");
		slave.setType(new TrackerTypeDto());
		slave.getType().setId(6);
		slave.setUsingWorkflow(true);
		slave.setCreatedBy(admin);
		trackerDao.create(slave);
		garbage.add(slave);
		GroupDto slaveGroup = new GroupDto(null, 3, slave.getId(), project2.getId());
		groupDao.create(slaveGroup);
		garbage.add(slaveGroup);
		//Get inherited defaults
		List<WorkflowTransitionDto> slaveTransitions = workflowTransitionDao.findByTrackerId(slave.getId(), true);
		assertNotNull(slaveTransitions);
		assertEquals(defaultTransitions.size(), slaveTransitions.size());
		for (WorkflowTransitionDto transition : slaveTransitions) {
			assertNotNull(transition);
			// Inherited transitions are matched by their from and to status pair. The master's
			// admin role shows up as the second project's admin role, so roles are mapped into the
			// inheriting project.
			if (IdentifiableDto.equals(transition.getFromStatus(),
					first2.getFromStatus()) && IdentifiableDto.equals(transition.getToStatus(), first2.getToStatus())) {
				assertEquals(2, transition.getFieldUpdates().size());
				assertEquals(Boolean.TRUE, transition.getGrantedToAssignee());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				continue;
			}
			if ("Closed".equalsIgnoreCase(transition.getName())) {
				assertEquals(Boolean.FALSE, transition.getGrantedToSubmitter());
				assertEquals(Boolean.FALSE, transition.getGrantedToAssignee());
				assertEquals(1, transition.getRolesGranted().size());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				assertEquals(1, transition.getFieldUpdates().size());
				continue;
			}
			assertEquals(Boolean.TRUE, transition.getGrantedToSubmitter());
			assertEquals(0, transition.getFieldUpdates().size());
		}
		//Create new transition within the slave tracker: it will not have parent transition
		WorkflowTransitionDto resetTrans = new WorkflowTransitionDto();
		resetTrans.setTracker(slave);
		resetTrans.setFromStatus(new NamedDto(Integer.valueOf(5), "Verify"));
		resetTrans.setToStatus(new NamedDto(Integer.valueOf(2), "New"));
		resetTrans.setName("Reset");
		resetTrans.setGrantedToSubmitter(Boolean.TRUE);
		resetTrans.setGrantedToAssignee(Boolean.TRUE);
		resetTrans.setRolesGranted(PersistenceUtils.createSingleItemList(proj2Admin));
		TrackerLayoutLabelDto resolutionReset = new TrackerLayoutLabelDto(15);
		// The default value is the literal string "null", not a Java null.
		resolutionReset.setDefaultValue("null");
		resolutionReset.setRequired(true);
		resetTrans.setFieldUpdates(PersistenceUtils.createSingleItemList(resolutionReset));
		workflowTransitionDao.create(resetTrans);
		assertNotNull(resetTrans.getId());
		//(Re)Get inherited defaults + a record for new transition
		slaveTransitions = workflowTransitionDao.findByTrackerId(slave.getId(), false);
		// The slave now lists the inherited defaults plus exactly one extra row, the Reset
		// transition.
		assertEquals(defaultTransitions.size() + 1, slaveTransitions.size());
		// Counting Reset hits checks that the custom transition appears exactly once.
		int resetCount = 0;
		for (WorkflowTransitionDto transition : slaveTransitions) {
			assertNotNull(transition);
			if (IdentifiableDto.equals(transition.getFromStatus(),
					first2.getFromStatus()) && IdentifiableDto.equals(transition.getToStatus(), first2.getToStatus())) {
				assertEquals(Boolean.TRUE, transition.getGrantedToAssignee());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				assertNull(transition.getFieldUpdates());
				workflowTransitionDao.getFieldUpdates(transition);
				assertNotNull(transition.getFieldUpdates());
				assertEquals(2, transition.getFieldUpdates().size());
				assertTrue(transition.getFieldUpdates().contains(resolutionUpdate));
				assertTrue(transition.getFieldUpdates().contains(startDateUpdate));
				continue;
			}
			if ("Closed".equalsIgnoreCase(transition.getName())) {
				assertEquals(Boolean.FALSE, transition.getGrantedToSubmitter());
				assertEquals(Boolean.FALSE, transition.getGrantedToAssignee());
				assertEquals(1, transition.getRolesGranted().size());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				assertNull(transition.getFieldUpdates());
				workflowTransitionDao.getFieldUpdates(transition);
				assertNotNull(transition.getFieldUpdates());
				assertEquals(1, transition.getFieldUpdates().size());
				assertTrue(transition.getFieldUpdates().contains(resolutionUpdate2));
				continue;
			}
			if ("Reset".equals(transition.getName())) {
				assertTrue(IdentifiableDto.equals(slave, transition.getTracker()));
				assertTrue(IdentifiableDto.equals(transition.getFromStatus(), resetTrans.getFromStatus()));
				assertTrue(IdentifiableDto.equals(transition.getToStatus(), resetTrans.getToStatus()));
				assertNull(transition.getFieldUpdates());
				workflowTransitionDao.getFieldUpdates(transition);
				assertNotNull(transition.getFieldUpdates());
				assertEquals(1, transition.getFieldUpdates().size());
				assertTrue(transition.getFieldUpdates().contains(resolutionReset));
				resetCount++;
				continue;
			}
			assertEquals(Boolean.TRUE, transition.getGrantedToSubmitter());
			assertNull(transition.getFieldUpdates());
			workflowTransitionDao.getFieldUpdates(transition);
			assertNotNull(transition.getFieldUpdates());
			assertEquals(0, transition.getFieldUpdates().size());
		}
		assertEquals(1, resetCount);
		//Overload a first non-link transition within the Slave
		WorkflowTransitionDto first3 = workflowTransitionDao.findById(slave.getId(), first2.getId());
		assertNotNull(first3);
		assertEquals(master, first3.getTracker());
		first3.setTracker(slave);
		first3.setRolesGranted(PersistenceUtils.createSingleItemList(proj2Customer));
		TrackerLayoutLabelDto startDateUpdate3 = new TrackerLayoutLabelDto(8);
		startDateUpdate3.setDefaultValue(String.valueOf(1));
		startDateUpdate3.setRequired(true);
		first3.setFieldUpdates(PersistenceUtils.createSingleItemList(startDateUpdate3));
		// Calling create on an inherited transition after pointing it at the slave stores a
		// separate overload row with a new id; the master row is left as it was.
		workflowTransitionDao.create(first3); //<- yes, CREATE! And an overload will be created
		assertNotNull(first3.getId());
		assertFalse(first3.getId().equals(first2.getId()));
		// Afterwards, a lookup in the slave by the master transition id resolves to the overload:
		// the overload's id and the slave as tracker.
		WorkflowTransitionDto first3_ = workflowTransitionDao.findById(slave.getId(), first2.getId());
		assertNotNull(first3_);
		assertEquals(first3_.getId(), first3.getId());
		assertEquals(slave, first3_.getTracker());
		resetCount = 0;
		slaveTransitions = workflowTransitionDao.findByTrackerId(slave.getId(), true);
		// The overload takes the inherited transition's place instead of adding a row, so the
		// count stays at defaults plus Reset.
		assertEquals(defaultTransitions.size() + 1, slaveTransitions.size());
		for (WorkflowTransitionDto transition : slaveTransitions) {
			assertNotNull(transition);
			if (IdentifiableDto.equals(transition.getFromStatus(),
					first3.getFromStatus()) && IdentifiableDto.equals(transition.getToStatus(), first3.getToStatus())) {
				assertEquals(first3.getId(), transition.getId());
				assertEquals(slave, transition.getTracker());
				assertEquals(Boolean.TRUE, transition.getGrantedToAssignee());
				assertEquals(1, transition.getRolesGranted().size());
				assertTrue(transition.getRolesGranted().contains(proj2Customer));
				assertNotNull(transition.getFieldUpdates());
				assertEquals(1, transition.getFieldUpdates().size());
				assertTrue(transition.getFieldUpdates().contains(startDateUpdate3));
				TrackerLayoutLabelDto update = transition.getFieldUpdates().get(0);
				assertEquals(startDateUpdate3.getDefaultValue(), update.getDefaultValue());
				assertEquals(Boolean.TRUE, update.getRequired());
				//The overloaded master transition keeps its own field updates
				WorkflowTransitionDto overloaded = workflowTransitionDao.findById(master.getId(), transition.getId());
				assertNotNull(overloaded);
				assertEquals(first2.getId(), overloaded.getId());
				List<TrackerLayoutLabelDto> overloadedUpdates = workflowTransitionDao.getFieldUpdates(overloaded);
				assertNotNull(overloadedUpdates);
				assertEquals(2, overloadedUpdates.size());
				for (TrackerLayoutLabelDto overloadedUpdate : overloadedUpdates) {
					// For field 8 the master still has its value "2" and is not required, while
					// the overload holds "1" and is required.
					if (overloadedUpdate.getId().intValue() == 8) {
						assertEquals(startDateUpdate.getDefaultValue(), overloadedUpdate.getDefaultValue());
						assertEquals(Boolean.FALSE, overloadedUpdate.getRequired());
					}
				}
				continue;
			}
			if ("Closed".equalsIgnoreCase(transition.getName())) {
				assertEquals(Boolean.FALSE, transition.getGrantedToSubmitter());
				assertEquals(Boolean.FALSE, transition.getGrantedToAssignee());
				assertEquals(1, transition.getRolesGranted().size());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				assertNotNull(transition.getFieldUpdates());
				assertEquals(1, transition.getFieldUpdates().size());
				assertTrue(transition.getFieldUpdates().contains(resolutionUpdate2));
				continue;
			}
			if ("Reset".equals(transition.getName())) {
				assertTrue(IdentifiableDto.equals(slave, transition.getTracker()));
				assertTrue(IdentifiableDto.equals(transition.getFromStatus(), resetTrans.getFromStatus()));
				assertTrue(IdentifiableDto.equals(transition.getToStatus(), resetTrans.getToStatus()));
				// Because this list was read with the flag true, Reset's field updates are already
				// present without calling getFieldUpdates.
				assertNotNull(transition.getFieldUpdates());
				assertEquals(1, transition.getFieldUpdates().size());
				assertTrue(transition.getFieldUpdates().contains(resolutionReset));
				resetCount++;
				continue;
			}
			assertEquals(Boolean.TRUE, transition.getGrantedToSubmitter());
			assertNotNull(transition.getFieldUpdates());
			assertEquals(0, transition.getFieldUpdates().size());
		}
		assertEquals(1, resetCount);
		//New non-slave tracker --> no implicit inheritance
		TrackerDto third = TestObjectFactory.createTracker();
		third.setProject(project2);
		third.setTemplateId(null); //<- no template means no inheritance
		third.setName("Third");
		third.setKeyName("TRD");
		third.setType(new TrackerTypeDto());
		third.getType().setId(6);
		third.setUsingWorkflow(true);
		third.setCreatedBy(admin);
		trackerDao.create(third);
		garbage.add(third);
		GroupDto thirdGroup = new GroupDto(null, 3, third.getId(), project2.getId());
		groupDao.create(thirdGroup);
		garbage.add(thirdGroup);
		//test copying from master
		workflowTransitionDao.copyTransitions(master.getId(), third.getId(), new RoleMapper(project2.getId()));
		List<WorkflowTransitionDto> thirdTransitions = workflowTransitionDao.findByTrackerId(third.getId(), true);
		// The copy has as many transitions as the master's defaults, with the same grant flags and
		// field-update counts as the inherited view.
		assertEquals(defaultTransitions.size(), thirdTransitions.size());
		for (WorkflowTransitionDto transition : thirdTransitions) {
			assertNotNull(transition);
			if (IdentifiableDto.equals(transition.getFromStatus(),
					first2.getFromStatus()) && IdentifiableDto.equals(transition.getToStatus(), first2.getToStatus())) {
				assertEquals(2, transition.getFieldUpdates().size());
				assertEquals(Boolean.TRUE, transition.getGrantedToAssignee());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				continue;
			}
			if ("Closed".equalsIgnoreCase(transition.getName())) {
				assertEquals(Boolean.FALSE, transition.getGrantedToSubmitter());
				assertEquals(Boolean.FALSE, transition.getGrantedToAssignee());
				assertEquals(1, transition.getRolesGranted().size());
				assertTrue(transition.getRolesGranted().contains(proj2Admin));
				assertEquals(1, transition.getFieldUpdates().size());
				continue;
			}
			assertEquals(Boolean.TRUE, transition.getGrantedToSubmitter());
			assertEquals(0, transition.getFieldUpdates().size());
		}
		//Reset ALL transitions for this tracker
		workflowTransitionDao.deleteByTrackerId(third.getId());
		thirdTransitions = workflowTransitionDao.findByTrackerId(third.getId(), false);
		assertEquals(0, thirdTransitions.size());
		// Copying from the slave takes its whole effective list, including the overload and Reset,
		// so the count matches the slave's list of defaults plus one.
		workflowTransitionDao.copyTransitions(slave.getId(), third.getId(), null); //<-null means no role mapping
		thirdTransitions = workflowTransitionDao.findByTrackerId(third.getId(), false);
		assertEquals(slaveTransitions.size(), thirdTransitions.size());
		//make the overload equal to the master transition again: the master transition is found afterwards
		first3.setGrantedToSubmitter(first2.getGrantedToSubmitter());
		first3.setGrantedToAssignee(first2.getGrantedToAssignee());
		first3.setRolesGranted(PersistenceUtils.createList(new RoleDto[]{proj2Admin}));
		TrackerLayoutLabelDto startDateUpdate3_ = new TrackerLayoutLabelDto(8);
		startDateUpdate3_.setDefaultValue(startDateUpdate.getDefaultValue());
		startDateUpdate3_.setRequired(startDateUpdate.getRequired());
		first3.setFieldUpdates(PersistenceUtils.createList(new TrackerLayoutLabelDto[]{resolutionUpdate,
				startDateUpdate3_}));
		workflowTransitionDao.update(first3);
		first3_ = workflowTransitionDao.findById(slave.getId(), first2.getId());
		assertNotNull(first3_);
		assertEquals(first3_.getId(), first2.getId());
		assertEquals(master, first3_.getTracker());
		//Revert custom transition
		workflowTransitionDao.delete(slave.getId(), resetTrans.getId());
		//(Re)Get inherited defaults: should be equal to default pre-created
		slaveTransitions = workflowTransitionDao.findByTrackerId(slave.getId(), false);
		assertEquals(defaultTransitions.size(), slaveTransitions.size());
	}

	/**
	 * The customer submits a new item into the bug tracker, which uses a workflow. The tracker
	 * item manager must then offer that user at least one transition for the item.
	 */
	public void testTrackerItemTransitions() {
		//Get tracker item with granted transitions
		UserDto user = getCustomer();
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setSubmitter(user);
		item.setTracker(getBugTracker());
		trackerItemDao.create(item);
		assertNotNull(item.getId());
		// The item is re-read in the customer's context to check that its tracker has workflow
		// switched on.
		TrackerItemDto item2 = trackerItemDao.findById(user, item.getId());
		assertNotNull(item2);
		assertTrue(item2.getTracker().isUsingWorkflow());
		List<WorkflowTransitionDto> transitionsGranted = trackerItemManager.getAvailableTransitions(user, item);
		assertFalse(transitionsGranted.isEmpty());
	}

	//--------------- HELPERS --------------------------------------
	protected void prepareDummy(WorkflowTransitionDto transition) {
		// Every dummy transition is bound to the bug tracker and granted only the project customer
		// role, so both objects built in the first test share the same tracker and role.
		TrackerDto tracker = getBugTracker();
		transition.setTracker(tracker);
		transition.setRolesGranted(PersistenceUtils.createSingleItemList(getProjectCustomerRole()));
	}
}
