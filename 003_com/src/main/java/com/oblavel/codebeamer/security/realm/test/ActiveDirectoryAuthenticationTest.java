/*
 * Runs one login through JNDIAuthentication with its built-in directory settings and checks that a
 * user comes back whose name equals the login name given.
 */
package com.oblavel.codebeamer.security.realm.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import junit.framework.TestCase;

public class ActiveDirectoryAuthenticationTest extends TestCase {

	public final void testLogin() throws Exception {
		JNDIAuthentication ada = new JNDIAuthentication();
		String userName = "sample_user";
		String password = "<password>";
		UserDto user = ada.login(userName, password);
		assertNotNull(user);
		assertEquals(userName, user.getName());
	}
}
