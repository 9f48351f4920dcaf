/*
 * Exercises the tracker persistence layer against a live store, through DAO fields that come from
 * the superclass. The simple tests use prepareDummyItem to build a user, project, tracker and item
 * chain. They then check create, find, update and delete, custom fields and notifications, and
 * check that finders accept a large id list without failing. testTrackerHierarchy builds three
 * projects whose trackers form a template chain, master to slave to slave2 to slave3. It checks
 * how permissions granted or denied on one tracker's group reach trackers that use it as a
 * template, with roles matched across projects by name. Nested try/finally blocks remove the
 * roles, users and projects it creates even when an assertion fails.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * JUnit test cases for {@link com.oblavel.codebeamer.persistence.dao.TrackerDao} persistence operations.
 */
public class TrackerDaoTests extends AbstractPersistenceTests {

	public TrackerDaoTests() {}

	/**
	 * Takes one tracker through its whole lifecycle. It reads the tracker back and saves a changed
	 * copy. It then checks that every bean property except class and type survives the round trip,
	 * and finally deletes the tracker and expects it and the submitter's items in it to be gone.
	 */
	public void testCrud() {
		// create tracker (via item)
		final TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummyItem(item);

		final TrackerDto tracker = item.getTracker();

		// Built before the delete so that the final findByUser lookup is limited to this tracker's
		// id.
		List<Integer> trackerIds = PersistenceUtils.createSingleItemList(tracker.getId());

		// retrieve existing tracker
		TrackerDto tracker2 = trackerDao.findById(tracker.getId());
		assertNotNull(tracker.getId());
		assertEquals(tracker2.getName(), tracker.getName());

		// update it
		tracker2 = (TrackerDto) tracker2.clone();
		tracker2.setName("My new bugtracker");
		tracker2.setDescription("It stores further bugs.");
		tracker2.setUsingWorkflow(true);
		trackerDao.update(tracker2);

		// retrieve the change
		TrackerDto tracker3 = trackerDao.findById(tracker2.getId());

		// check that the two are the same
		assertBeanEquals(tracker2, tracker3, "class", "type");

		// remove the tracker, must be also from the notification table
		trackerDao.delete(tracker3.getId());
		// findById is expected to return null, not throw, for an id that no longer exists.
		assertNull(trackerDao.findById(tracker3.getId()));

		// check removal from notification
		assertEquals(0, trackerItemDao.findByUser(item.getSubmitter(), trackerIds, 0).size());
	}

	/**
	 * Only checks that the statistics query runs for a newly created tracker. Its result is not
	 * asserted.
	 */
	public void testFinder() {
		// create tracker (via item)
		final TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummyItem(item);

		// Find recent tracker items 
		trackerDao.findTrackerStatsLastDays(PersistenceUtils.createSingleItemList(item.getTracker().getId()));
	}

	/**
	 * This test and the three InClauseLimit tests after it pass if the call accepts the long id
	 * list from TestObjectFactory without throwing. No results are checked.
	 */
	public void testFindByProjIdInClauseLimit() {
		trackerDao.findByProjectIds(TestObjectFactory.getLargeIdList());
	}

	public void testFindByIdInClauseLimit() {
		trackerDao.findById(TestObjectFactory.getLargeIdList());
	}

	public void testTrackerStatsInClauseLimit() {
		trackerDao.findTrackerStatsLastDays(TestObjectFactory.getLargeIdList());
	}

	public void testDeleteUserDataInClauseLimit() {
		trackerDao.deleteNotificationConfigByProjectIdAndUsersNotIn(new Integer(2000), TestObjectFactory.getLargeIdList());
	}

	public void testDeleteNotificationsByTrackerId() {
		final TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummyItem(item);

		// A freshly prepared item is expected to yield a non-empty notification map when both
		// filter arguments are null. This gives the delete below real rows to remove.
		Map<Integer, List<TrackerNotificationDto>> notif = trackerDao.findTrackerItemNotifications(PersistenceUtils.createSingleItemList(item), null, null);
		assertFalse(notif.isEmpty());

		// Nothing is asserted after the delete, so this part only proves the call succeeds for a
		// tracker that has notifications.
		trackerDao.deleteNotificationsByTrackerId(item.getTracker().getId());
	}

	public void testCustomFields() {
		final TrackerItemDto item = TestObjectFactory.createTrackerItem();
		// Initialize item w/ set of custom fields
		prepareDummyItem(item);
		// Sets three indices spread far apart, starting at 0, so the values stored and reloaded
		// cover a wide range of positions.
		item.setCustomField(0, "Hallo");
		item.setCustomField(32768, "Ihr");
		item.setCustomField(65335, "da");

		assertNotNull(item.getCustomField());
		assertEquals(3, item.getCustomField().size());

		// Setting null on an index that was never set adds no entry. The size stays 3, and both 13
		// and the unused 999 read back as null.
		item.setCustomField(13, null);
		assertEquals(3, item.getCustomField().size());
		assertNull(item.getCustomField(13));
		assertNull(item.getCustomField(999));

		// Persists the fields so the reload below checks that they survive the store, not just the
		// in-memory object.
		trackerItemDao.update(item);

		TrackerItemDto check = trackerItemDao.findById(item.getId());
		assertNotNull(check.getCustomField());
		assertEquals(3, check.getCustomField().size());
		assertEquals("Hallo", check.getCustomField(0));
		assertEquals("Ihr", check.getCustomField(32768));
		assertEquals("da", check.getCustomField(65335));

		// Setting null on an index that holds a value removes it, so the count drops from 3 to 2.
		check.setCustomField(65335, null);
		assertEquals(2, check.getCustomField().size());

		// Joins the remaining values with single spaces. The expected "Hallo Ihr" requires
		// iteration to return index 0 before 32768.
		StringBuffer buf = new StringBuffer();
		for (Iterator<String> it = check.getCustomField().values().iterator(); it.hasNext();) {
			buf.append(it.next());
			if (it.hasNext()) {
				buf.append(" ");
			}
		}
		assertEquals("Hallo Ihr", buf.toString());
	}

	/**
	 * Builds a chain of template trackers across three projects and checks hierarchy lookups, role
	 * mapping by name, and permission inheritance, including explicit denials. Each block asserts
	 * on the state left by the blocks before it, so steps cannot be reordered or removed without
	 * changing later expected counts.
	 */
	public void testTrackerHierarchy() {
		// Read before anything is created; only non-null is required, since other tests may
		// already have added templates.
		GroupHierarchy templates = trackerDao.getTrackerTemplateHierarchy();
		assertNotNull(templates);
		// create master tracker
		TrackerDto master = TestObjectFactory.createTaskTracker();
		// look up test user
		UserDto bond = userDao.findByName("bond");
		// create foreign key project and roles
		ProjectDto project1 = master.getProject();
		project1.setCreatedBy(bond);
		project1.setName("Master project");
		// The project is created first so that its id exists for the groups and roles below.
		projectDao.create(project1);
		try {
			// A project-level group of type 2. The same number is later used as the outer key for
			// project permissions in findProjectObjectPermissionsByMember.
			GroupDto proj1Group = new GroupDto(null, 2, project1.getId());
			proj1Group.setProjectId(project1.getId());
			groupDao.create(proj1Group);
			RoleDto proj1Admin = new RoleDto();
			proj1Admin.setName("Project Admin");
			proj1Admin.setDescription("Master project admin");
			proj1Admin.setDetails("None");
			roleDao.create(proj1Admin);
			RoleDto proj1Customer = new RoleDto();
			proj1Customer.setName("Customer");
			proj1Customer.setDescription("Master project customer");
			proj1Customer.setDetails("None");
			roleDao.create(proj1Customer);
			// The four permissions are looked up by name and reused as grant and deny targets for
			// the rest of the test.
			PermissionDto seeOwn = permissionDao.findByName("issue_view");
			PermissionDto editOwn = permissionDao.findByName("issue_edit");
			PermissionDto seeAll = permissionDao.findByName("issue_view_not_own");
			PermissionDto editAll = permissionDao.findByName("issue_edit_not_own");
			try {
				// The user holds both roles in project 1. findByProjectId is expected to return
				// both roles once they are assigned in the project's group.
				groupUserRoleDao.create(new GroupUserRoleDto(proj1Group, bond, proj1Admin));
				groupUserRoleDao.create(new GroupUserRoleDto(proj1Group, bond, proj1Customer));
				List<RoleDto> proj1Roles = roleDao.findByProjectId(project1.getId());
				assertNotNull(proj1Roles);
				assertTrue(proj1Roles.contains(proj1Admin));
				assertTrue(proj1Roles.contains(proj1Customer));
				// continue set up of master tracker
				master.setName("Master");
				master.setKeyName("ROOT");
				master.setCreatedBy(bond);
				// Master is created with no template id, so it is the root of the chain.
				trackerDao.create(master);
				// create user group of project level for master tracker
				GroupDto masterGroup = new GroupDto(null, new Integer(3), master.getId(), project1.getId());
				groupDao.create(masterGroup);
				// assign four permissions to masterGroup: 2 for every role
				List<GroupRolePermissionDto> masterPermissions = new ArrayList<GroupRolePermissionDto>(4);
				masterPermissions.add(new GroupRolePermissionDto(masterGroup, proj1Admin, seeAll, true));
				masterPermissions.add(new GroupRolePermissionDto(masterGroup, proj1Admin, editAll, true));
				masterPermissions.add(new GroupRolePermissionDto(masterGroup, proj1Customer, seeOwn, true));
				masterPermissions.add(new GroupRolePermissionDto(masterGroup, proj1Customer, editOwn, true));
				groupRolePermissionDao.create(masterPermissions);
				// get master tracker permissions
				GroupHierarchy.Node masterNode = trackerDao.getTrackerInHierarchy(master.getId());
				// A root tracker has no node until another tracker uses it as a template. Its root
				// template is itself and it has no next template.
				assertNull(masterNode); // master isn't in inheritance hierarchy
				Integer templateId = trackerDao.getRootTemplateId(master.getId());
				assertEquals(master.getId(), templateId);
				templateId = trackerDao.getNextTemplateId(master.getId());
				assertNull(templateId);
				// All four grants come back, each mapped to exactly the one role it was granted
				// to.
				Map<PermissionDto, Set<RoleDto>> permissions = groupRolePermissionDao.findGrantedPermissions(masterGroup);
				assertEquals(4, permissions.size());
				Set<RoleDto> seeAllGranted = permissions.get(seeAll);
				assertNotNull(seeAllGranted);
				assertEquals(1, seeAllGranted.size());
				assertTrue(seeAllGranted.contains(proj1Admin));
				Set<RoleDto> editOwnGranted = permissions.get(editOwn);
				assertNotNull(editOwnGranted);
				assertEquals(1, editOwnGranted.size());
				assertTrue(editOwnGranted.contains(proj1Customer));
				// create another item template, both projects use this too
				TrackerDto slave = (TrackerDto) master.clone();
				slave.setName("Slave");
				slave.setKeyName("Level1");
				slave.setTemplateId(master.getId());
				trackerDao.create(slave);
				GroupDto slaveGroup = new GroupDto(null, new Integer(3), slave.getId(), project1.getId());
				groupDao.create(slaveGroup);
				// check general template hierarchy properties
				templates = trackerDao.getTrackerTemplateHierarchy();
				assertTrue(templates.size() >= 2); // other tests may add/delete templates
				// see how slave (templateId==master) is in hierarchy
				GroupHierarchy.Node slaveNode = trackerDao.getTrackerInHierarchy(slave.getId());
				assertNotNull(slaveNode);
				assertEquals(slaveNode.getId(), slaveGroup.getId());
				assertEquals(2, slaveNode.getLevel());
				assertEquals(master.getId(), slaveNode.getParentId());
				// see slave's parent
				masterNode = trackerDao.getTrackerInHierarchy(master.getId());
				assertNotNull(masterNode);
				assertEquals(masterNode.getId(), masterGroup.getId());
				// assertSame requires the hierarchy to hand out one shared node object per
				// tracker, not copies.
				assertSame(masterNode, slaveNode.getParent());
				// slave's template hierarchy is exactly as master's
				templateId = trackerDao.getNextTemplateId(slave.getId());
				assertEquals(master.getId(), templateId);
				templateId = trackerDao.getRootTemplateId(slave.getId());
				assertEquals(master.getId(), templateId);
				// verify that master is the template of slave
				assertTrue(trackerDao.isTemplateOfTracker(master.getId(), slave.getId()));
				assertFalse(trackerDao.isTemplateOfTracker(slave.getId(), master.getId()));
				// find its children
				List<Integer> children = trackerDao.getTrackersUsingTemplate(master.getId());
				assertNotNull(children);
				assertEquals(1, children.size());
				assertTrue(children.contains(slave.getId()));
				// verify children->root template project ids
				Collection<Integer> projIds = trackerDao.getTemplateProjectIds(slave.getId());
				assertNotNull(projIds);
				assertEquals(1, projIds.size());
				assertTrue(projIds.contains(project1.getId()));
				// test inherited permissions on slave and get all 4 permissions
				Map<PermissionDto, Set<RoleDto>> slavePermissions = groupRolePermissionDao.findGrantedPermissions(slaveGroup);
				assertEquals(4, slavePermissions.size());
				Set<RoleDto> editAllGranted = slavePermissions.get(editAll);
				assertNotNull(editAllGranted);
				assertEquals(1, editAllGranted.size());
				assertTrue(editAllGranted.contains(proj1Admin));
				Set<RoleDto> seeOwnGranted = slavePermissions.get(seeOwn);
				assertNotNull(seeOwnGranted);
				assertEquals(1, seeOwnGranted.size());
				assertTrue(seeOwnGranted.contains(proj1Customer));
				// Bond permissions (global)
				Collection<GroupRolePermissionDto> bondRoles = groupRolePermissionDao.findUserGroupPermissions(bond, slaveGroup,
						null, true);
				assertNotNull(bondRoles);
				assertEquals(4, bondRoles.size());
				// create second master project using same tracker template
				ProjectDto project2 = (ProjectDto) project1.clone();
				project2.setName("Slave project");
				project2.setKeyName("SLV" + project1.getKeyName());
				projectDao.create(project2);
				try {
					GroupDto proj2Group = new GroupDto(null, 2, project2.getId());
					proj2Group.setProjectId(project2.getId());
					groupDao.create(proj2Group);
					// Deliberately named like project 1's admin role. Matching by name is what
					// carries master's admin grants into project 2.
					RoleDto proj2Admin = new RoleDto();
					proj2Admin.setName("Project Admin");
					proj2Admin.setDescription("Slave project admin");
					proj2Admin.setDetails("None");
					roleDao.create(proj2Admin);
					try {
						groupUserRoleDao.create(new GroupUserRoleDto(proj2Group, bond, proj2Admin));
						List<RoleDto> proj2Roles = roleDao.findByProjectId(project2.getId());
						assertNotNull(proj2Roles);
						assertTrue(proj2Roles.contains(proj2Admin));
						// Roles belong to their project: project 2 does not list project 1's
						// admin.
						assertFalse(proj2Roles.contains(proj1Admin));
						// tracker template clone
						TrackerDto slave2 = (TrackerDto) slave.clone();
						slave2.setProject(project2);
						slave2.setName("Slave");
						slave2.setKeyName("Level2");
						slave2.setTemplateId(slave.getId());
						trackerDao.create(slave2);
						GroupDto slave2Group = new GroupDto(null, new Integer(3), slave2.getId(), project2.getId());
						groupDao.create(slave2Group);
						// template hierarchy properties for items of project2
						// see how slave2 gets deeper level
						GroupHierarchy.Node slaveNode2 = trackerDao.getTrackerInHierarchy(slave2.getId());
						assertNotNull(slaveNode2);
						assertEquals(3, slaveNode2.getLevel());
						assertEquals(slave.getId(), slaveNode2.getParentId());
						// slave relation doesn't change
						templateId = trackerDao.getNextTemplateId(slave2.getId());
						assertEquals(slave.getId(), templateId);
						templateId = trackerDao.getRootTemplateId(slave2.getId());
						assertEquals(master.getId(), templateId);
						// verify that master is the ancestor template of slave2 too
						assertTrue(trackerDao.isTemplateOfTracker(master.getId(), slave2.getId()));
						assertTrue(trackerDao.isTemplateOfTracker(slave.getId(), slave2.getId()));
						// find different sets of children
						children = trackerDao.getTrackersUsingTemplate(master.getId());
						assertNotNull(children);
						assertEquals(1, children.size());
						assertTrue(children.contains(slave.getId()));
						children = trackerDao.getTrackersUsingTemplate(slave.getId());
						assertNotNull(children);
						assertEquals(1, children.size());
						assertTrue(children.contains(slave2.getId()));
						// verify children->root template project ids
						projIds = trackerDao.getTemplateProjectIds(slave2.getId());
						assertNotNull(projIds);
						assertEquals(2, projIds.size());
						assertTrue(projIds.contains(project1.getId()));
						assertTrue(projIds.contains(project2.getId()));
						// verify child->root template hierarchy structure
						// slave2, slave, master
						List<Integer> templateIds = trackerDao.getTemplateTrackerIds(slave2.getId());
						assertNotNull(templateIds);
						assertEquals(slave2.getId(), templateIds.get(0));
						assertEquals(slave.getId(), templateIds.get(1));
						assertEquals(master.getId(), templateIds.get(2));
						// translate slave roles into master roles
						Collection<RoleDto> masterRoles = trackerDao.mapRolesToTemplateRoles(slave2.getId(), proj2Roles);
						assertNotNull(masterRoles);
						assertTrue(masterRoles.contains(proj1Admin));
						assertFalse(masterRoles.contains(proj1Customer));
						// test new RoleMapper class
						RoleMapper roleMapper = new RoleMapper(project2.getId());
						assertEquals(proj2Roles.size() * 2, roleMapper.size()); // ID index + Name index
						RoleDto admin = roleMapper.getRole("Project Admin");
						assertNotNull(admin);
						assertEquals(proj2Admin, admin);
						admin = roleMapper.getRole(proj2Admin); // ID included in proj2Roles returns itself
						assertEquals(proj2Admin, admin);
						admin = roleMapper.getRole(proj1Admin); // ID not in proj2Roles should match Name only
						assertEquals(proj2Admin, admin);
						assertEquals(proj2Roles.size() * 2, roleMapper.size());
						admin = roleMapper.getRole(proj1Admin.getId()); // getting by ID
						assertEquals(proj2Admin, admin);
						assertEquals(proj2Roles.size() * 2 + 1, roleMapper.size()); // ID added
						RoleDto customer = roleMapper.getRole("Customer"); // no match
						assertNull(customer);
						assertEquals(proj2Roles.size() * 2 + 1, roleMapper.size());
						customer = roleMapper.getRole(proj1Customer.getId()); // match fails to give Name
						assertNull(customer);
						assertEquals(proj2Roles.size() * 2 + 2, roleMapper.size()); // ID still added
						// tracker inheritance
						slaveNode = trackerDao.getTrackerInHierarchy(slave.getId());
						assertNotNull(slaveNode);
						// The hierarchy node can be found by group id or by a type 3 group for the
						// tracker, and both are expected to give the same object as
						// getTrackerInHierarchy.
						GroupHierarchy groupHierarchy = trackerDao.getGroupHierarchy();
						GroupHierarchy.Node slaveNode_ = groupHierarchy.getNode(slaveGroup.getId());
						assertSame(slaveNode, slaveNode_);
						GroupHierarchy.Node slaveNode__ = groupHierarchy.getNode(new GroupDto(null, 3, slave.getId()));
						assertSame(slaveNode, slaveNode__);
						// get slave2 inherited permissions
						Map<PermissionDto, Set<RoleDto>> slave2Permissions = groupRolePermissionDao.findGrantedPermissions(slave2Group);
						// The admin grant from master reaches project 2's admin role by name.
						// Master's customer grants find no customer role in project 2, so seeOwn
						// is absent.
						assertEquals(2, slave2Permissions.size()); // inherited custom + 1 local default
						editAllGranted = slave2Permissions.get(editAll);
						assertNotNull(editAllGranted);
						assertEquals(1, editAllGranted.size());
						assertTrue(editAllGranted.contains(proj2Admin)); // proj2 role
						seeOwnGranted = slave2Permissions.get(seeOwn);
						assertNull(seeOwnGranted);
						// bond's inheritance
						bondRoles = groupRolePermissionDao.findUserGroupPermissions(bond, slave2Group, null, true);
						assertNotNull(bondRoles);
						assertEquals(2, bondRoles.size());
						// check bond's created/edited items remain shown by aliasing version
						Collection<GroupDto> foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond,
								new Integer(3), null, PersistenceUtils.createSingleItemList(editAll), true);
						assertNotNull(foundTrackerGroups);
						assertTrue(foundTrackerGroups.contains(masterGroup));
						assertTrue(foundTrackerGroups.contains(slaveGroup));
						assertTrue(foundTrackerGroups.contains(slave2Group));
						// editOwn comes only from the customer role, which the user holds just in
						// project 1, so slave2Group is missing.
						foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3), null,
								PersistenceUtils.createSingleItemList(editOwn), true);
						assertNotNull(foundTrackerGroups);
						assertTrue(foundTrackerGroups.contains(masterGroup));
						assertTrue(foundTrackerGroups.contains(slaveGroup));
						assertFalse(foundTrackerGroups.contains(slave2Group)); // no deeper inheritance of editOwn
						// Passing a project id limits results to that project's tracker groups:
						// only slave2 for project 2, and master plus slave for project 1.
						foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3),
								project2.getId(), PersistenceUtils.createSingleItemList(editAll), true);
						assertNotNull(foundTrackerGroups);
						assertEquals(1, foundTrackerGroups.size());
						assertTrue(foundTrackerGroups.contains(slave2Group)); // only 2nd project
						foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3),
								project1.getId(), PersistenceUtils.createSingleItemList(editAll), true);
						assertNotNull(foundTrackerGroups);
						assertEquals(2, foundTrackerGroups.size()); // master+slave
						assertTrue(foundTrackerGroups.contains(masterGroup));
						assertTrue(foundTrackerGroups.contains(slaveGroup));
						assertFalse(foundTrackerGroups.contains(slave2Group));
						// dummy user test
						RoleDto proj2Customer = new RoleDto();
						proj2Customer.setName("Customer");
						proj2Customer.setDescription("Master project customer");
						proj2Customer.setDetails("None");
						roleDao.create(proj2Customer);
						try {
							groupUserRoleDao.create(new GroupUserRoleDto(proj2Group, bond, proj2Customer));
							groupRolePermissionDao.create(new GroupRolePermissionDto(slaveGroup, proj1Customer, editOwn, false));
							// reload permissions of user on slave2 group
							bondRoles = groupRolePermissionDao.findUserGroupPermissions(bond, slave2Group, null, true);
							assertNotNull(bondRoles);
							// The denial on slave carries down to slave2, so none of the three
							// permissions the user has there is editOwn, even with a customer role
							// in project 2.
							assertEquals(3, bondRoles.size());
							// user can't have what has been explicitly forbidden
							for (GroupRolePermissionDto grp : bondRoles) {
								assertFalse(editOwn.equals(grp.getPermission()));
							}
							// it's slaveGroup who has been denied EDITOWN so slave2Group gets removed from list
							foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3),
									project2.getId(), PersistenceUtils.createSingleItemList(editOwn), true);
							assertNotNull(foundTrackerGroups);
							assertTrue(foundTrackerGroups.isEmpty());
							// grant EDITOWN to project2 customer on slave2
							groupRolePermissionDao.create(new GroupRolePermissionDto(slave2Group, proj2Customer, editOwn, true));
							foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3),
									null, PersistenceUtils.createSingleItemList(editOwn), true);
							assertNotNull(foundTrackerGroups);
							assertTrue(foundTrackerGroups.contains(masterGroup));
							assertTrue(foundTrackerGroups.contains(slave2Group)); // added project2Customer
							// remove dummy user role => removes dummy permissions
							groupUserRoleDao.delete(proj2Group.getId(), PersistenceUtils.createSingleItemList(bond),
									PersistenceUtils.createSingleItemList(proj2Customer));
							// add non-role alias test
							UserDto hugo = TestObjectFactory.createUser();
							hugo.setName("hugo");
							userDao.create(hugo);
							try {
								// A second user gets the project 2 customer role, so slave2's
								// explicit editOwn grant now applies to that user only.
								groupUserRoleDao.create(new GroupUserRoleDto(proj2Group, hugo, proj2Customer)); // Hugo EDITOWN for
																												// slave2
								// bond no longer has the customer role on project2
								foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3),
										null, PersistenceUtils.createSingleItemList(editOwn), true);
								assertNotNull(foundTrackerGroups);
								assertTrue(foundTrackerGroups.contains(masterGroup));
								assertFalse(foundTrackerGroups.contains(slave2Group));
								// empty second project case: we can't get plain editOwn for project2
								foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(bond, new Integer(3),
										project2.getId(), PersistenceUtils.createSingleItemList(editOwn), true);
								assertNotNull(foundTrackerGroups);
								assertTrue(foundTrackerGroups.isEmpty());
								// hugo's case on second project: we can get only his own
								foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(hugo, new Integer(3),
										null, PersistenceUtils.createSingleItemList(editOwn), true);
								assertEquals(1, foundTrackerGroups.size());
								assertTrue(foundTrackerGroups.contains(slave2Group)); // only Hugo's slave2
								// add third project group and role, third slave
								ProjectDto project3 = (ProjectDto) project2.clone();
								project3.setName("MI6");
								project3.setKeyName("MI6" + project2.getKeyName());
								projectDao.create(project3);
								try {
									GroupDto proj3Group = new GroupDto(null, 2, project3.getId());
									proj3Group.setProjectId(project3.getId());
									groupDao.create(proj3Group);
									RoleDto proj3Admin = new RoleDto();
									proj3Admin.setName("Project Admin");
									proj3Admin.setDescription("MI6 project admin");
									proj3Admin.setDetails("Secret Service");
									roleDao.create(proj3Admin);
									try {
										// create a new user and give him the project admin role
										// for project MI6 and the template tracker Top Secret
										UserDto james = TestObjectFactory.createUser();
										james.setName("james");
										userDao.create(james);
										try {
											// The project_admin permission is granted on the
											// project group itself. It is checked later under the
											// type 2 key of findProjectObjectPermissionsByMember.
											groupRolePermissionDao.create(new GroupRolePermissionDto(proj3Group, proj3Admin,
													Acl.findPermission("project_admin"), true));
											groupUserRoleDao.create(new GroupUserRoleDto(proj3Group, james, proj3Admin));
											// Cloned from slave, then moved to project 3 with
											// slave2 as its template.
											TrackerDto slave3 = (TrackerDto) slave.clone();
											slave3.setProject(project3);
											slave3.setName("Top Secret");
											slave3.setKeyName("XXX");
											slave3.setTemplateId(slave2.getId());
											trackerDao.create(slave3);
											GroupDto slave3Group = new GroupDto(null, new Integer(3), slave3.getId(), project3.getId());
											groupDao.create(slave3Group);
											// MI6 projectAdmin on slave3 is alias for slave2Group.editAll
											foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(james,
													new Integer(3), null, PersistenceUtils.createSingleItemList(editAll), true);
											assertEquals(1, foundTrackerGroups.size());
											assertTrue(foundTrackerGroups.contains(slave3Group));
											// deny editAll to project2 admin on slave2
											groupRolePermissionDao.create(new GroupRolePermissionDto(slave2Group, proj2Admin, editAll,
													false));
											Map<PermissionDto, Set<RoleDto>> slave3Permissions = groupRolePermissionDao.findGrantedPermissions(slave3Group);
											// master grants only 1 to him at the moment
											assertEquals(1, slave3Permissions.size());
											assertTrue(slave3Permissions.keySet().contains(seeAll));
											assertTrue(slave3Permissions.get(seeAll).contains(proj3Admin));
											// no junior permissions remained for him
											foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(james,
													new Integer(3), null, PersistenceUtils.createSingleItemList(editAll), true);
											assertTrue(foundTrackerGroups.isEmpty());
											// he may still see own of anybody's
											foundTrackerGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(james,
													new Integer(3), null, PersistenceUtils.createSingleItemList(seeAll), true);
											assertEquals(1, foundTrackerGroups.size());
											assertTrue(foundTrackerGroups.contains(slave3Group));
											// check permissions inherited by role from groups for a user.
											Collection<GroupRolePermissionDto> gurs = groupRolePermissionDao.findUserGroupPermissions(
													james, slave3Group, null, true);
											assertTrue("Inherited permissions not found", (gurs != null) && (!gurs.isEmpty()));
											// TreeSet sorts by natural order, so PermissionDto
											// must be Comparable or add throws ClassCastException.
											Set<PermissionDto> perms = new TreeSet<PermissionDto>();
											for (GroupRolePermissionDto gur : gurs) {
												perms.add(gur.getPermission());
											}
											assertTrue("Inherited " + seeAll + " permissions not found", perms.contains(seeAll));
											assertFalse(perms.contains(editAll));
											perms.clear();
											// same check for objects
											gurs = groupRolePermissionDao.findUserObjectPermissions(james, 3,
													PersistenceUtils.createSingleItemList(slave3), null, true);
											assertTrue("Inherited permissions not found", (gurs != null) && (!gurs.isEmpty()));
											for (GroupRolePermissionDto gur : gurs) {
												perms.add(gur.getPermission());
											}
											assertTrue("Inherited " + seeAll + " permissions not found", perms.contains(seeAll));
											assertFalse(perms.contains(editAll));
											perms.clear();
											// limit to just seeAll permission to test more abstracted inheritance
											gurs = groupRolePermissionDao.findUserGroupPermissions(james, slave3Group,
													PersistenceUtils.createSingleItemList(seeAll), true);
											assertTrue("Inherited permissions not found", (gurs != null) && (gurs.size() == 1));
											perms = new TreeSet<PermissionDto>();
											for (GroupRolePermissionDto gur : gurs) {
												perms.add(gur.getPermission());
											}
											assertTrue("Inherited " + seeAll + " permissions not found", perms.contains(seeAll));
											// roles with SEEALL on slave3, inherited from the master
											List<RoleDto> rolesThatCanSeeAll = groupRolePermissionDao.findRolesByGroupAndPermission(
													slave3Group.getId(), seeAll);
											assertTrue("No roles found with " + seeAll + " permissions on " + slave3, (rolesThatCanSeeAll != null) && (!rolesThatCanSeeAll.isEmpty()));
											assertTrue(rolesThatCanSeeAll.contains(proj3Admin));
											Map<RoleDto, List<PermissionDto>> rolesThatCanSeeAll2 = groupRolePermissionDao.getGroupRolesWithPermissions(slave3Group, PersistenceUtils.createList(new PermissionDto[]{seeAll, editAll}));
											assertTrue("No roles found with " + seeAll + " permissions on " + slave3, (rolesThatCanSeeAll2 != null) && (!rolesThatCanSeeAll2.isEmpty()));
											assertTrue(rolesThatCanSeeAll2.containsKey(proj3Admin));
											// test method findProjectObjectPermissionsByMember
											Map<Integer, Map<Integer, List<PermissionDto>>> permittedObjects = groupRolePermissionDao.findProjectObjectPermissionsByMember(james, project3.getId(), null, james.getId(), true);
											assertNotNull(permittedObjects);
											Map<Integer, List<PermissionDto>> projPerms = permittedObjects.get(2);
											assertNotNull(projPerms);
											assertTrue(projPerms.containsKey(project3.getId()));
											assertTrue(projPerms.get(project3.getId()).contains(Acl.findPermission("project_admin")));
											Map<Integer, List<PermissionDto>> trackerPerms = permittedObjects.get(3);
											assertNotNull(trackerPerms);
											assertTrue(trackerPerms.containsKey(slave3.getId()));
											List<PermissionDto> slave3Perms = trackerPerms.get(slave3.getId());
											assertTrue("Inherited " + seeAll + " permissions not found", slave3Perms.contains(seeAll));
											assertFalse(slave3Perms.contains(editAll));
											// test method findProjectObjectPermissionsByRole
											permittedObjects = groupRolePermissionDao.findProjectObjectPermissionsByRole(james, project3.getId(), Collections.singletonList(3), proj3Admin.getId());
											assertNotNull(permittedObjects);
											assertFalse(permittedObjects.containsKey(Integer.valueOf(2)));
											trackerPerms = permittedObjects.get(3);
											assertNotNull(trackerPerms);
											assertTrue(trackerPerms.containsKey(slave3.getId()));
											slave3Perms = trackerPerms.get(slave3.getId());
											assertTrue("Inherited " + seeAll + " permissions not found", slave3Perms.contains(seeAll));
											assertFalse(slave3Perms.contains(editAll));
										} finally {
											// clean up user case
											userDao.delete(james);
										}
									} finally {
										// Each finally removes what its own try created, innermost
										// first, so later objects are deleted before the objects
										// they were built on.
										roleDao.delete(proj3Admin.getId());
									}
								} finally {
									projectDao.delete(project3.getId());
								}
							} finally {
								userDao.delete(hugo);
							}
						} finally {
							roleDao.delete(proj2Customer.getId());
						}
					} finally {
						roleDao.delete(proj2Admin.getId());
					}
				} finally {
					projectDao.delete(project2.getId());
				}
			} finally {
				roleDao.delete(proj1Customer.getId());
				roleDao.delete(proj1Admin.getId());
			}
		} finally {
			// Project 1 was created first and is deleted last, after every nested block has
			// cleaned up.
			projectDao.delete(project1.getId());
		}
	}

	/**
	 * Creates the submitter, project, tracker and item in that order. Each object refers to the
	 * one before it, and the tests read ids from these objects after create.
	 */
	protected void prepareDummyItem(TrackerItemDto item) {

		userDao.create(item.getTracker().getProject().getCreatedBy());
		projectDao.create(item.getTracker().getProject());
		trackerDao.create(item.getTracker());
		trackerItemDao.create(item);
	}
}
