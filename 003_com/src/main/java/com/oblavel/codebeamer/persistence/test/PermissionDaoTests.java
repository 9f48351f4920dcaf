/*
 * Tests permissionDao create, read, update and delete and its finders against the permission rows
 * in the test database. testCrud first deletes any permission already stored under the test name,
 * so a rerun does not meet the row from an earlier run. testFinders checks list and group lookups,
 * that repeated findById calls return the same instance, and that null, empty and unknown keys
 * give null or are dropped from results. checkList and checkItem validate the fields of each
 * returned permission.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PermissionDaoTests extends AbstractPersistenceTests {

	private static final Logger log = Logger.getLogger(PermissionDaoTests.class);

	public void testCrud() {
		PermissionDto newPermission = new PermissionDto();
		newPermission.setGroupTypeId(new Integer(2));
		newPermission.setName("my_permission");
		newPermission.setDescription("New description");
		newPermission.setDetails("New details");
		newPermission.setInUse(Boolean.TRUE);

		PermissionDto permission = permissionDao.findByName(newPermission.getName());
		if (permission != null) {
			assertNotNull(permission.getId());
			permissionDao.delete(permission.getId());
		}

		// create
		newPermission.setId(null);
		permissionDao.create(newPermission);
		assertNotNull(newPermission.getId());
		assertTrue(newPermission.getId().intValue() > 0);
		assertTrue(newPermission.getInUse().booleanValue());

		// find it
		permission = permissionDao.findById(newPermission.getId());
		assertNotNull(permission.getId());
		assertBeanEquals(newPermission, permission);

		// modify name
		String newPermissionName = "xy123456";
		permission.setName(newPermissionName);
		permissionDao.update(permission);

		PermissionDto permissionAfterUpdate = permissionDao.findById(permission.getId());
		// An equal but distinct instance is expected after update, whereas two plain reads in
		// testFinders expect the very same instance.
		assertEquals(permission, permissionAfterUpdate);
		assertNotSame(permission, permissionAfterUpdate);

		permission = permissionDao.findByName(newPermissionName);
		assertNotNull(permission);
		assertNotNull(permission.getId());

		// set notInUse
		permission.setInUse(Boolean.FALSE);
		permissionDao.update(permission);

		assertNotNull(permissionDao.findByName(newPermissionName));

		// delete it
		permissionDao.delete(permission.getId());
		assertNull(permissionDao.findById(permission.getId()));
		assertNull(permissionDao.findByName(newPermissionName));
		assertNull(permissionDao.findByName(permission.getName()));

	}

	public void testFinders() {
		// list
		List allItems = permissionDao.findAll();
		checkList(allItems);

		// findByIds (all)
		List ids = TestObjectFactory.shuffleIdSet(allItems);
		// findById given a list returns as many items as the full list holds.
		List ids2 = permissionDao.findById(ids);
		assertEquals(allItems.size(), ids2.size());

		// get existing id
		PermissionDto acccountAdminPermission = permissionDao.findByName("account_admin");
		assertNotNull(acccountAdminPermission);
		assertNotNull(acccountAdminPermission.getId());

		// check if is cached
		PermissionDto accPerm1 = permissionDao.findById(acccountAdminPermission.getId());
		PermissionDto accPerm2 = permissionDao.findById(acccountAdminPermission.getId());
		assertSame(accPerm1, accPerm2);

		// findBy Group id
		int[] groupTypeId = { 1, 2, 3, 4, 5 };
		// Each group type id from 1 to 5 must have at least one permission with valid fields.
		for (int i = 0; i < groupTypeId.length; i++) {
			Integer grpTypeId = new Integer(groupTypeId[i]);
			List groupPermissions = permissionDao.findByGroupTypeId(grpTypeId);

			log.info("Testing groupTypeId[" + i + "]: " + grpTypeId);
			checkList(groupPermissions);
		}

		// findByIds (one by one)
		List permissions = permissionDao.findById(allItems);
		assertEquals(allItems.size(), permissions.size());

		//findByIds
		permissions = new ArrayList();
		permissions.add(acccountAdminPermission.getId());
		permissions.add(new Integer(99999));
		// One known id and one unknown id together must still give a non-empty result.
		List result = permissionDao.findById(permissions);
		assertFalse(result.isEmpty());

		// Finds non-existing one by one
		assertNull(permissionDao.findById(new Integer(99999)));
		assertNull(permissionDao.findByName("-------"));

		PermissionDto permission = permissionDao.findByName(acccountAdminPermission.getName());
		checkItem(permission);
		assertEquals(acccountAdminPermission, permission);

		// get existing name
		permission = permissionDao.findByName(acccountAdminPermission.getName());
		checkItem(permission);
		assertEquals(acccountAdminPermission, permission);

		//NPE check
		assertNull(permissionDao.findByName((String) null));
		assertNull(permissionDao.findByName(""));
		assertNull(permissionDao.findByName("#"));
		assertNull(permissionDao.findById((Integer) null));

		// get collection existing names
		List names = new ArrayList();
		names.add(acccountAdminPermission.getName());
		names.add(acccountAdminPermission.getName());
		names.add("--- NEVER EVER ---");
		names.add(null);

		// The duplicated name, the unknown name and the null together yield exactly one
		// permission.
		result = permissionDao.findById(names);
		assertEquals(1, result.size());
	}

	private void checkList(List items) {
		assertNotNull(items);
		assertFalse(items.isEmpty());
		log.info("Found " + items.size() + " permissions");

		Iterator it = items.iterator();
		while (it.hasNext()) {
			checkItem((PermissionDto) it.next());
		}
	}

	private void checkItem(PermissionDto permission) {
		assertNotNull(permission);
		assertNotNull(permission.getId());
		// The permission named any only needs a non-null id; every other one needs a positive id
		// and non-blank name, description and details, with toString as the failure message.
		if (!"any".equals(permission.getName())) {
			assertTrue(permission.toString(), permission.getId().intValue() > 0);
			assertTrue(permission.toString(), StringUtils.isNotBlank(permission.getName()));
			assertTrue(permission.toString(), StringUtils.isNotBlank(permission.getDescription()));
			assertTrue(permission.toString(), StringUtils.isNotBlank(permission.getDetails()));
		}
	}
}
