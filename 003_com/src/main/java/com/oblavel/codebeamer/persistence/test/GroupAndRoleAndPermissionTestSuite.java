package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.security.acl.test.AclTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Groups the DAO tests for users, groups, roles and permissions together with the ACL tests.
 */
public class GroupAndRoleAndPermissionTestSuite {

	/**
	 * This test will just setup the test suite (list all test files for this suite).
	 * 
	 * @return the test suite
	 */
	public static Test suite () {
		TestSuite suite = new TestSuite(GroupAndRoleAndPermissionTestSuite.class.getName());
		addTest(suite);
		return suite;
	}
	
	/**
	 * Runs in the order added; independent tests do not need any particular order.
	 */
	private static void addTest(TestSuite suite) {
		suite.addTestSuite(PermissionDaoTests.class);
		suite.addTestSuite(UserDaoTests.class);
		suite.addTestSuite(GroupDaoTests.class);
		suite.addTestSuite(RoleDaoTests.class);
		suite.addTestSuite(GroupRolePermissionDaoTests.class);
		suite.addTestSuite(GroupUserRoleDaoTests.class);

		suite.addTestSuite(AclTests.class);
	}
}
